package com.lanletix.sealedsouls.client.gui;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.button;
import static com.lanletix.sealedsouls.client.gui.ScreensTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.entity.trader.TraderNpcItems;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Job 49: the trader's trade/config/picker/stock screens and the blacksmith's, opened by talking to the NPC. */
class NpcScreensTest {

    private static TraderNpcEntity npc() {
        BlockPos at = player().blockPosition().east(2); // starts the game before its registries are read
        return ModEntities.TRADER_NPC.get().spawn(level(), at, MobSpawnType.COMMAND);
    }

    private static void talkTo(TraderNpcEntity npc) {
        client().setScreen(null);
        npc.interact(player(), InteractionHand.MAIN_HAND);
    }

    @Test
    void traderConfigPicksAnItemSavesTheTradeAndOpensStorageWhileCustomersGetTheTradeScreen() {
        TraderNpcEntity npc = npc();
        player().getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(TraderNpcItems.TRADER_EDIT_TOOL.get()));
        talkTo(npc);
        assertTrue(client().screen instanceof TraderConfigScreen);
        click(button(Component.translatable("gui.sealedsouls.trader_config.add_trade").getString()));
        click(button(Component.translatable("gui.sealedsouls.button.select").getString())); // the sold item (a new trade costs essence)
        assertTrue(client().screen instanceof TraderItemPickerScreen);
        click(client().screen.width / 2 - 105 + 12 + 9, client().screen.height / 2 - 105 + 44 + 9); // first slot
        assertTrue(client().screen instanceof TraderConfigScreen);
        String out = click(button(Component.translatable("gui.sealedsouls.button.save").getString()));
        assertTrue(out.contains("[packet] sealedsouls:trader_save_config -> server"), out);
        List<TradeOffer> trades = npc.encodeTrades();
        assertEquals(1, trades.size());
        assertEquals(Items.DIAMOND, trades.get(0).getResultItem());

        out = click(button(Component.translatable("gui.sealedsouls.trader_config.storage").getString()));
        assertTrue(out.contains("[screen] TraderStockScreen"), out);

        player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        talkTo(npc);
        assertTrue(client().screen instanceof TraderTradeScreen);
    }

    @Test
    void blacksmithScreenShowsTheServersRefusalForAnEmptySlot() {
        TraderNpcEntity npc = npc();
        npc.setRole(TraderNpcEntity.NpcRole.BLACKSMITH);
        talkTo(npc);
        assertTrue(client().screen instanceof BlacksmithMenuScreen);
        AbstractWidget upgrade = button(Component.translatable("gui.sealedsouls.blacksmith.upgrade").getString());
        float scale = 1.33F; // the screen draws its 220x190 panel scaled up to fit, at most by this
        click((int) ((upgrade.getX() + upgrade.getWidth() / 2) * scale), (int) ((upgrade.getY() + upgrade.getHeight() / 2) * scale));
        assertTrue(client().renderScreen().contains(
                Component.translatable("message.sealedsouls.blacksmith.empty_hand").getString()));
    }
}
