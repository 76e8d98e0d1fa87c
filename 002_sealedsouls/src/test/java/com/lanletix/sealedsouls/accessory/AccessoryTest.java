/*
 * Drives accessories through AccessoryActionPacket as the equipment screen would send it, and
 * through sealedsouls commands. The tests check server state in PlayerAccessoryData and
 * PlayerLevelData and the client mirrors in ClientAccessoryData and ClientLevelData. The
 * BeforeEach hook empties slots 1 through 10 and the inventory so each test starts from nothing,
 * and inventoryIndexOfAccessory finds the stack to equip. Resonance set bonuses are measured by
 * letting the hurt player hit a fresh zombie and reading the health regained.
 */
package com.lanletix.sealedsouls.accessory;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.network.AccessoryActionPacket;
import com.lanletix.sealedsouls.network.AccessoryActionPacket.Action;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Accessories through the equipment screen's packets; resonance set bonuses. */
class AccessoryTest {

    @BeforeEach
    void emptySlotsAndInventory() {
        // Unequipping puts the accessory back into the inventory (as the first test shows), so the
        // inventory is cleared only after all ten slots are emptied.
        for (int slot = 1; slot <= 10; slot++) run("/sealedsouls accessory unequip Player " + slot);
        player().getInventory().clearContent();
    }

    private static int inventoryIndexOfAccessory() {
        // Returns the index of the first accessory stack, or -1 when there is none; the last test
        // relies on -1.
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) {
            if (player().getInventory().getItem(i).getItem() instanceof AccessoryItem) return i;
        }
        return -1;
    }

    private static AccessoryInstance equipped(AccessorySlot slot) {
        // Null when the slot is empty.
        return PlayerAccessoryData.get(player()).getEquipped().get(slot);
    }

    @Test
    void equipUpgradeAndUnequipFromTheEquipmentScreen() {
        // The essence is set far above any single upgrade cost so the upgrade can't be refused for
        // lack of funds.
        run("/sealedsouls accessory give Player 1 rare orb_moon", "/sealedsouls levelsystem set essence 100000");
        int index = inventoryIndexOfAccessory();
        assertTrue(index >= 0, "give put an accessory in the inventory");

        // EQUIP names an inventory index and a target slot; UPGRADE and UNEQUIP act on the slot
        // alone and pass -1 as the index.
        TestGame.sendToServer(new AccessoryActionPacket(Action.EQUIP, index, AccessorySlot.SLOT_1));
        assertEquals("orb_moon", equipped(AccessorySlot.SLOT_1).getMaterial());
        assertTrue(player().getInventory().getItem(index).isEmpty(), "the item is consumed into the slot");
        assertNotNull(ClientAccessoryData.getEquipped(player().getUUID(), AccessorySlot.SLOT_1), "synced to the client");

        // The cost is read before upgrading because the level changes afterwards; the server and
        // client essence must both end at 100000 - cost.
        long cost = equipped(AccessorySlot.SLOT_1).getUpgradeCost();
        String out = TestGame.sendToServer(new AccessoryActionPacket(Action.UPGRADE, -1, AccessorySlot.SLOT_1));
        assertEquals(1, equipped(AccessorySlot.SLOT_1).getUpgradeLevel(), out);
        assertEquals(100000 - cost, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(100000 - cost, ClientLevelData.getEssence(player().getUUID()));

        TestGame.sendToServer(new AccessoryActionPacket(Action.UNEQUIP, -1, AccessorySlot.SLOT_1));
        assertNull(equipped(AccessorySlot.SLOT_1));
        // The stack returns to the inventory and keeps upgrade level 1 on the item itself.
        ItemStack back = player().getInventory().getItem(inventoryIndexOfAccessory());
        assertEquals(1, AccessoryItem.readInstance(back).getUpgradeLevel(), "the upgrade stays on the item");
    }

    @Test
    void slotGroupsAndUpgradeCostAreEnforced() {
        run("/sealedsouls accessory give Player free rare");
        int index = inventoryIndexOfAccessory();
        // A refused equip leaves the slot empty and the stack at its index; the same stack is then
        // accepted in SLOT_7.
        String out = TestGame.sendToServer(new AccessoryActionPacket(Action.EQUIP, index, AccessorySlot.SLOT_2));
        assertTrue(out.contains("This accessory can't go in that slot."), out);
        assertNull(equipped(AccessorySlot.SLOT_2));
        assertFalse(player().getInventory().getItem(index).isEmpty());

        TestGame.sendToServer(new AccessoryActionPacket(Action.EQUIP, index, AccessorySlot.SLOT_7));
        long cost = equipped(AccessorySlot.SLOT_7).getUpgradeCost();
        // One essence short of the cost: the upgrade is refused, the level stays 0 and the balance
        // stays at cost - 1.
        run("/sealedsouls levelsystem set essence " + (cost - 1));
        out = TestGame.sendToServer(new AccessoryActionPacket(Action.UPGRADE, -1, AccessorySlot.SLOT_7));
        assertTrue(out.contains("Not enough star essence (need " + cost + ")."), out);
        assertEquals(0, equipped(AccessorySlot.SLOT_7).getUpgradeLevel());
        assertEquals(cost - 1, PlayerLevelData.get(player()).getStarEssence());
    }

    @Test
    void setBonusActsFromItsThresholdOn() {
        // Three pieces are one short of the first tier, so there is no lifesteal and healOnHit
        // returns 0.
        String out = run("/sealedsouls accessory giveset Player orb_blood epic 3");
        assertTrue(out.contains("Gave 3 pieces"), out);
        assertFalse(AccessoryResonance.hasMechanic(player(), "lifesteal"), "3 pieces are under the 4-piece tier");
        assertEquals(0.0, healOnHit(), 1e-4);

        // The resonance listing must show the 4-piece lifesteal at 5 percent but not the 6-piece
        // kill_heal tier.
        out = run("/sealedsouls accessory giveset Player orb_blood epic 4", "/sealedsouls accessory resonance");
        assertTrue(out.contains("[4] §flifesteal {percent=5.0}"), out);
        assertFalse(out.contains("kill_heal"), "the 6-piece tier is not reached: " + out);
        float[] hit = new float[2];
        float healed = healOnHit(hit);
        // For example, a hit that takes 6 health from the zombie should heal the player 0.3.
        assertEquals(hit[0] * 0.05F, healed, 1e-3, "5 % of the damage dealt heals the attacker");
    }

    private static float healOnHit() {
        return healOnHit(new float[2]);
    }

    /** The player, hurt, hits a fresh zombie once; returns health regained and puts the damage dealt in hit[0]. */
    private static float healOnHit(float[] hit) {
        // Takes the first living zombie within 5 blocks; the previous call discarded its own
        // zombie, so this is the fresh one.
        run("spawn minecraft:zombie");
        LivingEntity zombie = TestGame.level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5),
                LivingEntity::isAlive).get(0);
        // Health is pinned at 5 so there is room to heal, and the gain is read as health - 5.
        player().setHealth(5.0F);
        float zombieBefore = zombie.getHealth();
        player().attack(zombie);
        hit[0] = zombieBefore - zombie.getHealth();
        float healed = player().getHealth() - 5.0F;
        zombie.discard();
        return healed;
    }

    @Test
    void unknownMaterialOrSlotIsRefused() {
        // Three refused commands: an unknown material, slot 11 (outside 1 to 10), and an upgrade
        // of slot 0. The combined output must hold all three messages, and no accessory may reach
        // the inventory.
        String out = run("/sealedsouls accessory give Player 1 rare orb_nothing",
                "/sealedsouls accessory give Player 11 rare", "/sealedsouls accessory upgrade Player 0");
        assertTrue(out.contains("Unknown material: orb_nothing"), out);
        assertTrue(out.contains("Invalid arguments."), out);
        assertTrue(out.contains("Unknown slot."), out);
        assertEquals(-1, inventoryIndexOfAccessory());
    }
}
