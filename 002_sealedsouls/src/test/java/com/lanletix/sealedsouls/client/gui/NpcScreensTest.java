/*
 * Opens the NPC screens by placing an NPC and talking to it, then clicks through them as a player
 * would. For the trader, the owner holding the edit tool gets the config screen. There the owner
 * picks the sold item, saves the trade and opens storage. Without the tool in hand, the same NPC
 * opens the trade screen. For the blacksmith, the test clicks upgrade with nothing to upgrade and
 * expects the server's refusal in the rendered text.
 */
package com.lanletix.sealedsouls.client.gui;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.button;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.NpcPlacing;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The trader's trade/config/picker/stock screens and the blacksmith's, opened by talking to the NPC. */
class NpcScreensTest {

    @Test
    void traderConfigPicksAnItemSavesTheTradeAndOpensStorageWhileCustomersGetTheTradeScreen() {
        TraderNpcEntity npc = NpcPlacing.place("trader_npc_spawner", 0);
        // Gives three diamonds and the edit tool, then selects hotbar slot 2, so the tool is in
        // hand when talking.
        run("/give Player minecraft:diamond 3", "/give Player sealedsouls:trader_edit_tool", "press key.hotbar.2", "release key.hotbar.2");
        NpcPlacing.talk(0);
        assertTrue(client().screen instanceof TraderConfigScreen);
        click(button(Component.translatable("gui.sealedsouls.trader_config.add_trade").getString()));
        click(button(Component.translatable("gui.sealedsouls.button.select").getString())); // the sold item (a new trade costs essence)
        assertTrue(client().screen instanceof TraderItemPickerScreen);
        // On a screen 320 wide this clicks x = 160 - 105 + 12 + 9 = 76, with y worked out the same
        // way from the height.
        click(client().screen.width / 2 - 105 + 12 + 9, client().screen.height / 2 - 105 + 44 + 9); // first slot
        assertTrue(client().screen instanceof TraderConfigScreen);
        String out = click(button(Component.translatable("gui.sealedsouls.button.save").getString()));
        assertTrue(out.contains("[packet] sealedsouls:trader_save_config -> server"), out);
        // Reads the trades back from the entity, so a single diamond trade shows that the save
        // packet reached the server.
        List<TradeOffer> trades = npc.encodeTrades();
        assertEquals(1, trades.size());
        assertEquals(Items.DIAMOND, trades.get(0).getResultItem());

        out = click(button(Component.translatable("gui.sealedsouls.trader_config.storage").getString()));
        assertTrue(out.contains("[screen] TraderStockScreen"), out);

        run("press key.inventory", "release key.inventory", "press key.hotbar.1", "release key.hotbar.1"); // close, hold the diamonds
        NpcPlacing.talk(0);
        // With the diamonds in hand instead of the tool, talking gives the customer's trade
        // screen.
        assertTrue(client().screen instanceof TraderTradeScreen);
    }

    @Test
    void blacksmithScreenShowsTheServersRefusalForAnEmptySlot() {
        NpcPlacing.place("blacksmith_npc_spawner", 180);
        NpcPlacing.talk(180);
        assertTrue(client().screen instanceof BlacksmithMenuScreen);
        AbstractWidget upgrade = button(Component.translatable("gui.sealedsouls.blacksmith.upgrade").getString());
        float scale = 1.33F; // the screen draws its 220x190 panel scaled up to fit, at most by this
        // Widget positions are in the panel's unscaled space, so the centre is scaled and
        // truncated: a centre at (120, 90) is clicked at (159, 119).
        click((int) ((upgrade.getX() + upgrade.getWidth() / 2) * scale), (int) ((upgrade.getY() + upgrade.getHeight() / 2) * scale));
        assertTrue(client().renderScreen().contains(
                Component.translatable("message.sealedsouls.blacksmith.empty_hand").getString()));
    }
}
