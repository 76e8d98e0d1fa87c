package com.lanletix.sealedsouls.entity;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.NpcPlacing;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.menu.TraderStockMenu;
import com.lanletix.sealedsouls.network.TraderCollectEssencePacket;
import com.lanletix.sealedsouls.network.TraderOpenStockPacket;
import com.lanletix.sealedsouls.network.TraderSaveConfigPacket;
import com.lanletix.sealedsouls.network.TraderTradePacket;

import java.util.List;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 44 (issue 8): the trader NPC placed, configured, stocked, traded with, and its essence collected. */
class TraderNpcTest {

    private static int diamonds() {
        return player().getInventory().countItem(Items.DIAMOND);
    }

    @Test
    void theOwnersStockIsWhatItsTradesSellAndTheEssenceIsCollected() {
        TraderNpcEntity trader = NpcPlacing.place("trader_npc_spawner", 0);
        run("/give Player sealedsouls:trader_edit_tool");
        String out = NpcPlacing.talk(0);
        assertTrue(out.contains("[packet] sealedsouls:trader_sync -> client"), "the owner with the tool gets the configurator: " + out);

        TradeOffer offer = new TradeOffer();
        offer.setCostType(TradeCurrency.ESSENCE);
        offer.setCostEssence(50);
        offer.setResultType(TradeCurrency.ITEM);
        offer.setResultFromStack(new ItemStack(Items.DIAMOND, 2));
        out = TestGame.sendToServer(new TraderSaveConfigPacket(trader.getId(), "", "Gem Seller", true, List.of(offer)));
        assertTrue(out.contains("Trader saved."), out);
        assertTrue(trader.getTrades().get(0).isRequiresStock(), "an item trade saved with the plain tool sells from stock");

        run("/give Player minecraft:diamond 3");
        out = TestGame.sendToServer(new TraderOpenStockPacket(trader.getId()));
        assertTrue(out.contains("[screen] TraderStockScreen"), out);
        TraderStockMenu stockMenu = (TraderStockMenu) player().containerMenu;
        int hotbar1 = TraderStockMenu.STOCK_SIZE + 27 + 1; // the diamonds, beside the tool in hand
        TestGame.client().gameMode.handleInventoryMouseClick(stockMenu.containerId, hotbar1, 0, ClickType.QUICK_MOVE, TestGame.client().player);
        player().closeContainer();
        assertEquals(3, trader.getStock().countItem(Items.DIAMOND), "the stock holds what was put in");
        assertEquals(0, diamonds());

        run("/sealedsouls levelsystem set essence 120");
        TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertEquals(2, diamonds());
        assertEquals(70, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(1, trader.getStock().countItem(Items.DIAMOND));
        assertEquals(50, trader.getCollectedEssence());

        out = TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertTrue(out.contains("Out of stock."), out);
        run("/sealedsouls levelsystem set essence 10");
        out = TestGame.sendToServer(new TraderTradePacket(trader.getId(), 0));
        assertTrue(out.contains("You can't pay for this trade."), out);
        assertEquals(2, diamonds());
        assertEquals(10, PlayerLevelData.get(player()).getStarEssence());

        out = TestGame.sendToServer(new TraderCollectEssencePacket(trader.getId()));
        assertTrue(out.contains("Collected 50 star essence."), out);
        assertEquals(60, PlayerLevelData.get(player()).getStarEssence());
        assertEquals(0, trader.getCollectedEssence());
    }
}
