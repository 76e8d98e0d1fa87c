package com.lanletix.sealedsouls.entity;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.button;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.NpcPlacing;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.menu.TraderStockMenu;
import com.lanletix.sealedsouls.menu.TraderTradeMenu;
import com.lanletix.sealedsouls.network.TraderCollectEssencePacket;
import com.lanletix.sealedsouls.network.TraderTradePacket;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The trader NPC placed, configured on its screen, stocked, traded with, and its essence collected. */
class TraderNpcTest {

    /** Closes the screen and takes the first slot in hand, where {@link NpcPlacing#place} gives the next trader. */
    @AfterEach
    void putAway() {
        run("key 256", "press key.hotbar.1", "release key.hotbar.1");
    }

    private static int diamonds() {
        return player().getInventory().countItem(Items.DIAMOND);
    }

    /** Clicks the setup screen's box of that placeholder, empties it with Backspace and types the text. */
    private static void typeInto(String placeholderKey, String text) {
        EditBox box = (EditBox) button(Component.translatable(placeholderKey).getString());
        click(box);
        // Presses Backspace once per character the box held at the start, e.g. three presses for
        // "abc".
        for (int i = box.getValue().length(); i > 0; i--) run("key 259");
        run("type " + text);
    }

    private static String clickButton(String key) {
        return click(button(Component.translatable(key).getString()));
    }

    /**
     * Places a trader that way and, holding the plain tool, saves on its setup screen one trade selling the given
     * diamonds, of which the player gets that many first, for that much essence.
     */
    private static TraderNpcEntity diamondTrader(int yaw, int diamonds, String price, String count) {
        // Each test places its trader in its own direction: yaw 0, 90 or 180.
        TraderNpcEntity trader = NpcPlacing.place("trader_npc_spawner", yaw);
        // The diamonds end up in the first hotbar slot, the index used below, and hotbar 2 selects
        // the tool.
        run("/give Player minecraft:diamond " + diamonds, "/give Player sealedsouls:trader_edit_tool", "press key.hotbar.2", "release key.hotbar.2");
        String out = NpcPlacing.talk(yaw);
        assertTrue(out.contains("[packet] sealedsouls:trader_sync -> client"), "the owner with the tool gets the configurator: " + out);
        clickButton("gui.sealedsouls.trader_config.add_trade");
        clickButton("gui.sealedsouls.button.select"); // the sold item (a new trade costs essence)
        // The point is the screen centre offset by (-84, -52).
        click(client().screen.width / 2 - 105 + 12 + 9, client().screen.height / 2 - 105 + 44 + 9); // the diamonds
        typeInto("gui.sealedsouls.trader_config.price_placeholder", price);
        typeInto("gui.sealedsouls.trader_config.result_placeholder", count);
        out = clickButton("gui.sealedsouls.button.save");
        assertTrue(out.contains("Trader saved."), out);
        return trader;
    }

    @Test
    void theOwnersStockIsWhatItsTradesSellAndTheEssenceIsCollected() {
        TraderNpcEntity trader = diamondTrader(0, 3, "50", "2");
        TradeOffer offer = trader.getTrades().get(0);
        assertEquals(50, offer.getCostEssence());
        assertEquals(2, offer.getResultItemCount());
        assertTrue(offer.isRequiresStock(), "an item trade saved with the plain tool sells from stock");

        // Depositing 30 of 150 leaves 120 with the player and 30 in the trader.
        run("/sealedsouls levelsystem set essence 150");
        typeInto("gui.sealedsouls.trader_config.amount_placeholder", "30");
        String out = clickButton("gui.sealedsouls.button.deposit");
        assertTrue(out.contains("Deposited 30 star essence."), out);
        assertEquals(30, trader.getCollectedEssence());
        assertEquals(120, PlayerLevelData.get(player()).getStarEssence());

        out = clickButton("gui.sealedsouls.trader_config.storage");
        assertTrue(out.contains("[screen] TraderStockScreen"), out);
        TraderStockMenu stockMenu = (TraderStockMenu) player().containerMenu;
        // The stock slots come first, then the 27 main inventory slots, so this index is the first
        // hotbar slot.
        int hotbar0 = TraderStockMenu.STOCK_SIZE + 27; // the diamonds, beside the tool in hand
        // The quick move sends the whole stack of 3 diamonds into the stock.
        client().gameMode.handleInventoryMouseClick(stockMenu.containerId, hotbar0, 0, ClickType.QUICK_MOVE, client().player);
        player().closeContainer();
        assertEquals(3, trader.getStock().countItem(Items.DIAMOND), "the stock holds what was put in");
        assertEquals(0, diamonds());

        // One trade: the player's essence goes 120 → 70 and their diamonds 0 → 2. The stock goes 3
        // → 1 and the collected essence 30 → 80.
        TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertEquals(2, diamonds());
        assertEquals(70, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(1, trader.getStock().countItem(Items.DIAMOND));
        assertEquals(80, trader.getCollectedEssence());

        // One diamond is left for a 2-diamond trade, so the trade is refused. The same happens
        // with 10 essence against a price of 50, and nothing changes.
        out = TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertTrue(out.contains("Out of stock."), out);
        run("/sealedsouls levelsystem set essence 10");
        out = TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertTrue(out.contains("You can't pay for this trade."), out);
        assertEquals(2, diamonds());
        assertEquals(10, PlayerLevelData.get(player()).getStarEssence());

        // Collecting gives 10 + 80 = 90 and empties the trader's store.
        out = TestGame.sendToServer(new TraderCollectEssencePacket(trader.getId()));
        assertTrue(out.contains("Collected 80 star essence."), out);
        assertEquals(90, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(0, trader.getCollectedEssence());
    }

    /** An essence-priced trade shows its result only while the player's essence pays for it. */
    @Test
    void aShiftClickOnTheResultBuysOnlyWhatTheEssencePays() {
        // Six diamonds are stock for three trades of 2 each.
        TraderNpcEntity trader = diamondTrader(90, 6, "50", "2");
        clickButton("gui.sealedsouls.trader_config.storage");
        TraderStockMenu stockMenu = (TraderStockMenu) player().containerMenu;
        int hotbar0 = TraderStockMenu.STOCK_SIZE + 27; // the diamonds, beside the tool in hand
        client().gameMode.handleInventoryMouseClick(stockMenu.containerId, hotbar0, 0, ClickType.QUICK_MOVE, client().player);
        run("key 256");
        assertEquals(6, trader.getStock().countItem(Items.DIAMOND), "stock for three trades");

        // 60 essence pays one trade of 50. Hotbar 1 is empty now, so the tool is no longer in
        // hand.
        run("/sealedsouls levelsystem set essence 60", "press key.hotbar.1", "release key.hotbar.1"); // one trade's worth; the tool put away
        String out = NpcPlacing.talk(90);
        assertTrue(out.contains("[screen] TraderTradeScreen"), "a player without the tool gets the trade menu: " + out);
        TraderTradeMenu menu = (TraderTradeMenu) player().containerMenu;
        client().gameMode.handleInventoryButtonClick(menu.containerId, 0);
        // The game checks mayPickup once, then moves the result again as long as the same item comes back.
        TestGame.printed(() -> client().gameMode.handleInventoryMouseClick(menu.containerId, TraderTradeMenu.RESULT_SLOT, 0, ClickType.QUICK_MOVE, client().player));
        // After one trade 10 essence is left, short of a second 50, and the stock is 6 - 2 = 4.
        assertEquals(2, diamonds(), "one trade, the one the essence pays");
        assertEquals(10, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(4, trader.getStock().countItem(Items.DIAMOND));
        assertTrue(menu.getSlot(TraderTradeMenu.RESULT_SLOT).getItem().isEmpty(), "no result shown that the essence can't pay");
    }

    /** A stack saves at most 99 items, but a trade may sell or ask more. */
    @Test
    void aTradeOfMoreThan99ItemsSurvivesTheTradersSaveAndLoad() {
        TraderNpcEntity trader = diamondTrader(180, 1, "50", "200"); // the setup screen allows up to 6400
        // Saved with its chunk and read back as the game does it (EntityType.create(tag, level): create, then load).
        CompoundTag saved = new CompoundTag();
        // save returns false when nothing was written, which would make the load below
        // meaningless.
        assertTrue(trader.save(saved));
        // A new entity of the same type is loaded from the tag, not the original.
        TraderNpcEntity loaded = (TraderNpcEntity) trader.getType().create(TestGame.level());
        loaded.load(saved);
        assertEquals(200, loaded.getTrades().get(0).getResultItemCount());
        assertEquals(50, loaded.getTrades().get(0).getCostEssence());
    }
}
