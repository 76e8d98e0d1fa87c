/*
 * Checks that switching to the Swarm replaces the worn chestplate with a launcher bound by Curse
 * of Binding. The launcher starts with 16 ammo, which drops when ability 1 is used. Switching to
 * Vulcan then takes the launcher away, along with any spare one in the inventory.
 */
package com.lanletix.sealedsouls.weapon;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

/** The Swarm Launcher worn by the Swarm. */
class SwarmLauncherTest {

    @Test
    void swarmWearsABoundLauncherMirroringAmmoAndLosesItOnSwitch() {
        ServerPlayer p = TestGame.player();
        // An iron chestplate is worn first so that the switch has to move it to the inventory.
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        run("/sealedsouls setcharacter swarm", "tick 10");
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        assertTrue(SwarmLauncherItem.isLauncher(chest));
        assertTrue(chest.getEnchantments().keySet().stream().anyMatch(h -> h.is(Enchantments.BINDING_CURSE)));
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.is(Items.IRON_CHESTPLATE)), "old chestplate moved to the bag");
        assertEquals(16, SwarmLauncherItem.getAmmo(chest));

        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        run("press key.sealedsouls.ability_1", "release key.sealedsouls.ability_1", "tick 5");
        assertTrue(SwarmLauncherItem.getAmmo(p.getItemBySlot(EquipmentSlot.CHEST)) < 16, "ammo mirrored");

        // A spare bound launcher is put in the bag so the switch is seen to remove strays as well.
        p.getInventory().add(SwarmLauncherItem.createBound(TestGame.level()));
        run("/sealedsouls setcharacter vulcan", "tick 10");
        assertFalse(SwarmLauncherItem.isLauncher(p.getItemBySlot(EquipmentSlot.CHEST)));
        assertFalse(p.getInventory().items.stream().anyMatch(SwarmLauncherItem::isLauncher), "strays purged");
    }
}
