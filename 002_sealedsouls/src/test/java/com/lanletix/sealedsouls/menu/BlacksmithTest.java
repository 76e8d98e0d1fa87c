/*
 * Opens the blacksmith NPC's BlacksmithMenu and exercises the actions it applies to the item in
 * its main slot: upgrade, rarity and property rerolls, repair and reforge. The NPC is placed once
 * for the class, and before each test the menu is reopened with a cleared inventory. Items are
 * moved in with the same client-side slot clicks the screen sends. Actions are sent as
 * BlacksmithActionPacket and checked by their printed message, by the item read from
 * menu.getMainItem() and by the star essence left in PlayerLevelData. Essence is set high so that
 * only the case under test can fail for lack of it.
 */
package com.lanletix.sealedsouls.menu;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.button;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.NpcPlacing;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.gear.GearInstance;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.network.BlacksmithActionPacket;

import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The blacksmith NPC's workbench and its actions on an accessory or worn gear in the main slot. */
class BlacksmithTest {
    /**
     * Shared by every test in the class and placed only on the first setup.
     */
    private static TraderNpcEntity blacksmith;
    private BlacksmithMenu menu;

    @BeforeEach
    void openTheWorkbench() {
        // Closing any open menu and clearing the inventory gives each test an empty bench and a
        // known hotbar. Talking to the NPC must then open its screen before the menu is taken.
        if (blacksmith == null) blacksmith = NpcPlacing.place("blacksmith_npc_spawner", 0);
        player().closeContainer();
        player().getInventory().clearContent();
        String out = NpcPlacing.talk(0);
        assertTrue(out.contains("[screen] BlacksmithMenuScreen"), out);
        menu = (BlacksmithMenu) player().containerMenu;
    }

    /** Shift-clicks hotbar slot 0 into the bench, as the screen does. */
    private void shiftClickFirstHotbarSlot() {
        // Menu slot 30 is the player's hotbar slot 0 in this menu's numbering, and QUICK_MOVE is
        // the shift-click.
        TestGame.client().gameMode.handleInventoryMouseClick(menu.containerId, 30, 0, ClickType.QUICK_MOVE, TestGame.client().player);
    }

    @Test
    void upgradeAndRarityRerollChangeTheOrbAndTakeEssence() {
        run("/sealedsouls accessory give Player free rare orb_moon", "/sealedsouls levelsystem set essence 100000");
        shiftClickFirstHotbarSlot();
        // The cost is read before the upgrade because it may depend on the upgrade level.
        long cost = AccessoryItem.readInstance(menu.getMainItem()).getUpgradeCost();

        String out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_UPGRADE));
        assertTrue(out.contains("Upgraded to +1."), out);
        assertEquals(1, AccessoryItem.readInstance(menu.getMainItem()).getUpgradeLevel());
        assertEquals(100000 - cost, PlayerLevelData.get(player()).getStarEssence());

        // The tier is read before the reroll because the reroll is priced on the old tier, and the
        // new rarity may differ.
        int tier = AccessoryItem.readInstance(menu.getMainItem()).getRarity().getTier();
        out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_REROLL_RARITY));
        assertTrue(out.contains("New rarity: "), out);
        AccessoryInstance rerolled = AccessoryItem.readInstance(menu.getMainItem());
        assertEquals(1, rerolled.getUpgradeLevel(), "the level survives the reroll");
        // Essence must drop by the upgrade cost plus BASE_REROLL_RARITY_COST times the old tier.
        assertEquals(100000 - cost - BlacksmithActionPacket.BASE_REROLL_RARITY_COST * tier, PlayerLevelData.get(player()).getStarEssence());

        player().closeContainer();
        assertTrue(player().getInventory().items.stream().anyMatch(s -> s.getItem() instanceof AccessoryItem),
                "the bench gives the orb back when closed");
    }

    @Test
    void rerollingAToolsPropertiesKeepsHowManyAreNotMiningOnes() {
        run("/give Player minecraft:iron_pickaxe", "/give Player minecraft:nether_star 3", "/sealedsouls levelsystem set essence 100000");
        ItemStack pickaxe = player().getInventory().getItem(0);
        // The pickaxe gets one non-mining property and two mining ones. After each reroll exactly
        // one property that is not a mining mechanic must remain.
        GearInstance gear = GearManager.roll(pickaxe, Rarity.ANCIENT);
        gear.clearProperties();
        gear.addProperty(ItemProperty.PRIMAL_FORCE);
        gear.addProperty(ItemProperty.DIG_AREA_3);
        gear.addProperty(ItemProperty.MINERS_FORTUNE);
        GearManager.writeInstance(pickaxe, gear);
        shiftClickFirstHotbarSlot();
        // The stars go onto the Stabilizer Star slot, so no re-roll can break.
        for (int slot : new int[] {31, BlacksmithMenu.STAR_SLOT}) {
            // Slot 31 is hotbar slot 1, where the three stars sit beside the pickaxe. The first
            // PICKUP lifts them and the second drops them on STAR_SLOT.
            TestGame.client().gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.PICKUP, TestGame.client().player);
        }

        for (int i = 1; i <= 3; i++) {
            String out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_REROLL_PROPERTIES));
            assertTrue(out.contains("Properties re-rolled."), out);
            Set<ItemProperty> properties = GearManager.readInstance(menu.getMainItem()).getProperties();
            assertEquals(1, properties.stream().filter(p -> !p.isMiningMechanic()).count(), "re-roll " + i + ": " + properties);
            assertTrue(properties.size() <= 3, "one property plus at most a dig area and Miner's Fortune: " + properties);
        }
        // Three rerolls use up the three stars.
        assertTrue(menu.getSlot(BlacksmithMenu.STAR_SLOT).getItem().isEmpty(), "each re-roll used a star");
    }

    @Test
    void aSwordWornOnAZombieIsRepairedAtTheBench() {
        // The setup opened the bench, and it is closed here so the player can attack.
        player().closeContainer();
        run("/give Player minecraft:iron_sword", "/sealedsouls levelsystem set essence 100000", "turn 180 0", "spawn minecraft:zombie",
                "press key.attack", "release key.attack");
        ItemStack sword = player().getMainHandItem();
        assertTrue(sword.isDamaged(), "a hit wears the sword");
        NpcPlacing.talk(0);
        menu = (BlacksmithMenu) player().containerMenu;
        // Holding sneak turns the following click into a shift-click made through the screen.
        run("press key.sneak");
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) client().screen;
        Slot hotbar0 = menu.slots.get(30);
        float scale = 1.33F; // the screen draws its panel scaled up to fit, at most by this
        // Clicks the centre of the 16-pixel slot in screen coordinates. For example, a GUI left of
        // 100 and a slot x of 8 give (100 + 8 + 8) × 1.33, which is 154.
        click((int) ((screen.getGuiLeft() + hotbar0.x + 8) * scale), (int) ((screen.getGuiTop() + hotbar0.y + 8) * scale));
        run("release key.sneak", "screen"); // the frame relabels Upgrade as Repair for worn gear
        AbstractWidget repair = button(Component.translatable("gui.sealedsouls.blacksmith.repair").getString());
        // Clicks the middle of the repair button, scaled the same way as the slot.
        String out = click((int) ((repair.getX() + repair.getWidth() / 2) * scale), (int) ((repair.getY() + repair.getHeight() / 2) * scale));
        assertTrue(out.contains("Repaired."), out);
        assertEquals(0, menu.getMainItem().getDamageValue());
        assertTrue(PlayerLevelData.get(player()).getStarEssence() < 100000, "the repair is paid in essence");
        // Removes zombies within eight blocks so they do not stay in the shared world.
        level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(8), z -> true).forEach(Zombie::discard);
    }

    @Test
    void emptySlotTooLittleEssenceAndMismatchedDonorAreRefused() {
        // Nothing has been moved into the bench yet, so its main slot is empty.
        String out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_UPGRADE));
        assertTrue(out.contains("Put an item in the blacksmith's slot."), out);

        run("/sealedsouls accessory give Player free rare orb_moon", "/sealedsouls levelsystem set essence 1");
        shiftClickFirstHotbarSlot();
        out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_UPGRADE));
        assertTrue(out.contains("Not enough star essence"), out);
        assertEquals(0, AccessoryItem.readInstance(menu.getMainItem()).getUpgradeLevel());
        // The refused upgrade leaves both the level and the single essence untouched.
        assertEquals(1, PlayerLevelData.get(player()).getStarEssence());

        run("/sealedsouls accessory give Player free epic orb_moon", "/sealedsouls levelsystem set essence 100000");
        shiftClickFirstHotbarSlot();
        // The main slot already holds the rare orb, so the epic one goes to the donor slot.
        assertEquals(1, menu.getReforgeDonors().size(), "the second orb lands on the donor slot");
        out = TestGame.sendToServer(new BlacksmithActionPacket(BlacksmithActionPacket.ACTION_REFORGE));
        assertTrue(out.contains("Donor orbs must match the material and rarity."), out);
        // The refused reforge charges no essence.
        assertEquals(100000, PlayerLevelData.get(player()).getStarEssence());
    }
}
