/*
 * Exercises /sealedsouls accessory through console lines: giving, equipping, upgrading and
 * unequipping pieces, bulk sets and resonance counts, and refusals of bad arguments or missing
 * rights. Each test starts from fresh(), because the shared game would otherwise carry equipped
 * pieces, essence and items from one test into the next. Results are checked on the server record
 * (PlayerAccessoryData), on the client copy (ClientAccessoryData) and in the printed chat.
 */
package com.lanletix.sealedsouls.accessory;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerLevelData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /sealedsouls accessory. */
class AccessoryCommandsTest {

    /**
     * This resets the level system, unequips all slots and empties the inventory, so a test starts
     * with nothing equipped or held.
     */
    private static ServerPlayer fresh() {
        ServerPlayer p = TestGame.player();
        run("/sealedsouls levelsystem reset");
        for (AccessorySlot slot : AccessorySlot.values()) AccessoryManager.unequip(p, slot);
        p.getInventory().clearContent();
        return p;
    }

    @Test
    void giveEquipUpgradeUnequipThroughCommands() {
        ServerPlayer p = fresh();
        // The 1000 essence pays for the single upgrade; list prints the equipped summary checked
        // below.
        String out = run("/sealedsouls accessory give Player 1 rare orb_void", "/sealedsouls accessory equip Player 1",
                "/sealedsouls levelsystem give essence 1000", "/sealedsouls accessory upgrade Player 1",
                "/sealedsouls accessory list");
        // This reads the client copy, so the checks also prove the equipped piece was synced.
        AccessoryInstance equipped = ClientAccessoryData.getEquipped(p.getUUID(), AccessorySlot.SLOT_1);
        assertEquals("orb_void", equipped.getMaterial());
        assertEquals(Rarity.RARE, equipped.getRarity());
        assertEquals(1, equipped.getUpgradeLevel());
        // Equipping takes the given item out of the inventory.
        assertTrue(p.getInventory().isEmpty(), "the socketed item is consumed");
        assertTrue(out.contains("Slot 1: Void Orb (Rare) +1"), out);

        run("/sealedsouls accessory unequip Player 1");
        assertNull(ClientAccessoryData.getEquipped(p.getUUID(), AccessorySlot.SLOT_1));
        // Unequipping puts the piece back in inventory slot 0, and it keeps its +1 upgrade.
        assertEquals(1, AccessoryItem.readInstance(p.getInventory().getItem(0)).getUpgradeLevel());
    }

    @Test
    void slotGroupsAndEssenceGateEquipAndUpgrade() {
        ServerPlayer p = fresh();
        // The piece is given for slot 2, so equipping it into slot 4 finds no matching item. With
        // only 10 essence, which is below the upgrade cost, the upgrade is refused.
        String out = run("/sealedsouls accessory give Player 2 epic", "/sealedsouls accessory equip Player 4",
                "/sealedsouls accessory equip Player 2", "/sealedsouls levelsystem give essence 10",
                "/sealedsouls accessory upgrade Player 2");
        AccessoryInstance piece = PlayerAccessoryData.get(p).getEquipped().get(AccessorySlot.SLOT_2);
        assertTrue(out.contains("No matching accessory in your inventory."), out);
        assertNull(PlayerAccessoryData.get(p).getEquipped().get(AccessorySlot.SLOT_4));
        assertTrue(out.contains("Not enough star essence (need " + piece.getUpgradeCost() + ")"), out);
        // A refused upgrade leaves the level at 0.
        assertEquals(0, piece.getUpgradeLevel());

        long cost = piece.getUpgradeCost();
        run("/sealedsouls levelsystem give essence " + cost);
        run("/sealedsouls accessory upgrade Player 2");
        // Paying exactly the cost on top of the 10 already held leaves 10. For example, a cost of
        // 500 gives a balance of 510, which drops back to 10, so an upgrade spends exactly its
        // cost.
        assertEquals(10, PlayerLevelData.get(p).getStarEssence());
        assertEquals(1, PlayerAccessoryData.get(p).getEquipped().get(AccessorySlot.SLOT_2).getUpgradeLevel());
    }

    @Test
    void giveSetEquipsPiecesAndResonanceCountsThem() {
        ServerPlayer p = fresh();
        // giveset equips four epic frost pieces directly, with no inventory step, and resonance
        // prints the count for each material.
        String out = run("/sealedsouls accessory giveset Player orb_frost epic 4", "/sealedsouls accessory resonance");
        assertEquals(4, PlayerAccessoryData.get(p).getEquipped().size());
        assertEquals(4, AccessoryResonance.counts(PlayerAccessoryData.get(p).getEquipped().values()).get("orb_frost"));
        assertTrue(out.contains("Frost Orb§7: 4"), out);
        // Four matching pieces activate two resonance effects.
        assertEquals(2, AccessoryResonance.active(p).size());
    }

    @Test
    void unknownRarityMaterialSlotAndOthersAccessoriesAreRefused() {
        ServerPlayer p = fresh();
        run("join Eve");
        // This covers an unknown rarity, an unknown material, slot 11, and Eve acting on Player
        // and on herself without rights.
        String out = run("/sealedsouls accessory give Player 1 shiny", "/sealedsouls accessory give Player 1 rare orb_nothing",
                "/sealedsouls accessory unequip Player 11", "as Eve /sealedsouls accessory list Player",
                "as Eve /sealedsouls accessory give Eve 1 rare");
        assertTrue(out.contains("Invalid arguments."), out);
        assertTrue(out.contains("Unknown material: orb_nothing"), out);
        assertTrue(out.contains("Unknown slot."), out);
        // Eve's command is rejected at the command level, so no accessory list of Player is
        // printed.
        assertTrue(out.contains("[chat:Eve] Unknown command or insufficient permissions"), out);
        assertFalse(out.contains("Accessories of Player"), out);
        // Neither inventory gains anything, so no refused command handed out an item.
        assertTrue(p.getInventory().isEmpty());
        assertTrue(TestGame.player("Eve").getInventory().isEmpty());
    }
}
