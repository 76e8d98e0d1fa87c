/*
 * Drives the /sealedsouls item setrarity and addstat commands against whatever the shared test
 * player holds in the main hand, then reads the result back from that stack. Gear is read with
 * GearManager and accessories with AccessoryItem, so both kinds of item are covered. Refusals are
 * matched on the output text that run returns, and after a refusal the held item must be left as
 * it was.
 */
package com.lanletix.sealedsouls.gear;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** /sealedsouls item setrarity|addstat on the held item. */
class ItemCommandsTest {

    /**
     * Empties the inventory, puts the stack in the main hand and returns what the main hand then
     * holds, so later reads and writes go to the held stack.
     */
    private static ItemStack hold(ItemStack stack) {
        ServerPlayer p = TestGame.player();
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return p.getMainHandItem();
    }

    @Test
    void setRarityAndAddStatRewriteTheHeldGear() {
        ItemStack sword = hold(new ItemStack(Items.IRON_SWORD));
        // The sword is rolled common with upgrade level 2, so the test can see that changing the
        // rarity keeps the level.
        GearInstance rolled = GearManager.roll(sword, Rarity.COMMON);
        rolled.setUpgradeLevel(2);
        GearManager.writeInstance(sword, rolled);

        // Both commands run in one call, and their two messages are checked together in the
        // combined output.
        String out = run("/sealedsouls item setrarity epic", "/sealedsouls item addstat luck 2.5");
        GearInstance gear = GearManager.readInstance(TestGame.player().getMainHandItem());
        assertEquals(Rarity.EPIC, gear.getRarity());
        assertEquals(2, gear.getUpgradeLevel());
        assertEquals(2.5, gear.getBonusStats().get(StatType.LUCK));
        assertTrue(out.contains("Rarity set to Epic.") && out.contains("Added Luck: 2.5."), out);
    }

    @Test
    void setRarityKeepsAnAccessorysMaterialAndSlot() {
        // With the hand empty, the given accessory is expected in the main hand, where the
        // following commands act on it.
        hold(ItemStack.EMPTY);
        run("/sealedsouls accessory give Player 2 rare orb_bone", "/sealedsouls item setrarity legendary",
                "/sealedsouls item addstat crit_chance 3");
        AccessoryInstance piece = AccessoryItem.readInstance(TestGame.player().getMainHandItem());
        assertEquals(Rarity.LEGENDARY, piece.getRarity());
        assertEquals("orb_bone", piece.getMaterial());
        // The slot group given as 2 in the give command must still have id "2" after the rarity
        // change.
        assertEquals("2", piece.getSlotGroup().getId());
        assertEquals(3.0, piece.getBonusStats().get(StatType.CRIT_CHANCE));
    }

    @Test
    void unknownRarityOrStatEmptyHandAndPlainItemsAreRefused() {
        ItemStack sword = hold(new ItemStack(Items.IRON_SWORD));
        GearManager.roll(sword, Rarity.RARE);
        String out = run("/sealedsouls item setrarity shiny", "/sealedsouls item addstat charisma 2");
        assertTrue(out.contains("Unknown rarity: shiny") && out.contains("Unknown stat: charisma"), out);
        // Neither refused command may change the sword, so it keeps the rare rarity it was rolled
        // with.
        assertEquals(Rarity.RARE, GearManager.readInstance(TestGame.player().getMainHandItem()).getRarity());

        hold(ItemStack.EMPTY);
        assertTrue(run("/sealedsouls item setrarity epic").contains("Hold an item in your main hand."));
        hold(new ItemStack(Items.STICK));
        // A stick is refused by addstat, and no gear data may end up on it.
        assertTrue(run("/sealedsouls item addstat luck 1").contains("This item can't have stats."));
        assertNull(GearManager.readInstance(TestGame.player().getMainHandItem()));
    }
}
