/*
 * Checks, in a running game driven by TestGame, that weapons and tools get a gear roll when they
 * are picked up, crafted or equipped on a mob, and what that roll does. Each test builds its
 * stack, then lets the game tick or posts an event. It reads the roll back with
 * GearManager.readInstance and compares it with the tooltip, the item's durability, the wearer's
 * attack damage attribute or the blocks that were broken. The player, level and inventory are
 * shared across tests, so tests that put an item in the player's hand empty it again at the end,
 * and the mob test discards its zombie.
 */
package com.lanletix.sealedsouls.gear;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatType;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Gear rolls on pick-up and on mobs, its tooltip, the attribute mirroring and the dig area. */
class GearTest {

    @Test
    void pickedUpGearRollsARarityShownInItsTooltip() {
        // The inventory is emptied first, so the only iron sword found afterwards is the one
        // dropped here.
        player().getInventory().clearContent();
        level().addFreshEntity(new ItemEntity(level(), player().getX(), player().getY(), player().getZ(),
                new ItemStack(Items.IRON_SWORD)));
        // Two ticks let the item entity dropped at the player's position be picked up before the
        // inventory is searched.
        run("tick 2");
        ItemStack sword = player().getInventory().items.stream().filter(s -> s.is(Items.IRON_SWORD)).findFirst().orElseThrow();
        GearInstance rolled = GearManager.readInstance(sword);
        assertNotNull(rolled, "the picked-up sword got a rarity");

        String tooltip = sword.getTooltipLines(Item.TooltipContext.EMPTY, player(), TooltipFlag.Default.NORMAL).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
        Rarity rarity = rolled.getRarity();
        // The tooltip must hold the translated rarity name followed by " T" and the tier, so a
        // tier 3 rarity shows its name and then " T3".
        assertTrue(tooltip.contains(Component.translatable(rarity.getTranslationKey()).getString() + " T" + rarity.getTier()), tooltip);
    }

    @Test
    void craftingRollsTheDurabilityFromTheBaseNotOnTopOfAnEarlierRoll() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // The sword starts with an epic roll. If crafting stacked its durability on this earlier
        // roll, its maximum damage would exceed a fresh roll's.
        GearManager.roll(sword, Rarity.EPIC);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player(), sword, new SimpleContainer(9)));
        // The rarity is read back after the event, and the fresh sword is rolled at whatever
        // rarity the crafted one ended with.
        Rarity rarity = GearManager.readInstance(sword).getRarity();
        ItemStack fresh = new ItemStack(Items.IRON_SWORD);
        // A fresh sword rolled at that same rarity gives the durability expected from the base
        // item alone.
        GearManager.roll(fresh, rarity);
        assertEquals(fresh.getMaxDamage(), sword.getMaxDamage(), "the crafted roll at " + rarity.getId() + " kept the epic bonus");
    }

    @Test
    void heldWeaponMirrorsItsPhysicalDamageOntoAttackDamage() {
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Four ticks run before the commands edit the held sword, and the closing tick lets the
        // player's attributes catch up with the edited stats.
        run("tick 4", "/sealedsouls item setrarity epic", "/sealedsouls item addstat physical_damage 7", "tick 1");
        GearInstance instance = GearManager.readInstance(player().getMainHandItem());
        double mirrored = instance.getTotalContribution(StatType.PHYSICAL_DAMAGE);
        // The value is at least 7 because the added 7 comes on top of whatever physical damage the
        // epic roll already gave.
        assertTrue(mirrored >= 7.0);
        AttributeModifier modifier = player().getAttribute(Attributes.ATTACK_DAMAGE)
                .getModifier(ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_physical_damage"));
        assertNotNull(modifier, "the rolled damage is on the attack damage attribute");
        assertEquals(mirrored, modifier.amount(), 1e-9);
        // Emptying the hand keeps the sword and its modifier from carrying into later tests that
        // share this player.
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void digAreaBreaksTheBlocksAroundTheMinedOne() {
        player().getInventory().clearContent();
        run("/give Player minecraft:iron_pickaxe");
        ItemStack pickaxe = player().getMainHandItem();
        GearInstance instance = GearManager.roll(pickaxe, Rarity.EPIC);
        instance.addProperty(ItemProperty.DIG_AREA_3);
        // writeInstance stores the edited instance, with DIG_AREA_3 added, on the held pickaxe.
        GearManager.writeInstance(pickaxe, instance);

        // The mined block is the one directly below the player's feet.
        BlockPos mined = player().blockPosition().below();
        run("turn 0 90", "press key.attack", "release key.attack", "turn 0 0"); // looking straight down: the area lies in the floor's plane
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // All nine blocks of the 3x3 centred on the mined block, from -1 to 1 on both x
                // and z, must be air.
                assertTrue(level().getBlockState(mined.offset(dx, 0, dz)).isAir(), "broken at " + dx + "," + dz);
            }
        }
        // Two blocks out along x is outside the 3x3, so it must still be the stone of the floor.
        assertTrue(level().getBlockState(mined.offset(2, 0, 0)).is(Blocks.STONE), "outside the 3x3 stays");
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aMobsNewGearIsRolledAndAppliedToIt() {
        run("spawn minecraft:zombie");
        // The zombie just spawned is taken as the first one within five blocks of the player's
        // bounding box.
        Zombie zombie = level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), z -> true).get(0);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        // One tick lets the game handle the newly equipped sword before its roll is read.
        run("tick 1");
        GearInstance rolled = GearManager.readInstance(zombie.getMainHandItem());
        assertNotNull(rolled, "the zombie's sword got a rarity");
        List<AttributeModifier> gear = zombie.getAttribute(Attributes.ATTACK_DAMAGE).getModifiers().stream()
                .filter(m -> m.id().getPath().startsWith("mob_gear") || m.id().getPath().startsWith("gear_")).toList();
        assertTrue(!gear.isEmpty(), "its gear raises its attack damage");
        // Discarding the zombie keeps it out of later tests' entity searches.
        zombie.discard();
    }
}
