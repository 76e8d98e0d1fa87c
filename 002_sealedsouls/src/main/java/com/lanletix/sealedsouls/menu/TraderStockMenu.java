/*
 * Builds a chest-like menu over a trader's stock container. The constructor lays out 27 stock
 * slots, then the player's main inventory and hotbar, and quickMoveStack shift-clicks items
 * between the two groups. On the server the stock container is passed in. On the client,
 * fromNetwork reads the trader's entity id and uses an empty container of the same size, which the
 * menu's slot sync fills. stillValid ends the menu once that trader is gone, dead or more than 8
 * blocks away.
 */
package com.lanletix.sealedsouls.menu;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The trader's stock chest: its 27 stock slots above the player's inventory. Items put here are what
 * stock-backed trades sell.
 */
public class TraderStockMenu extends AbstractContainerMenu {

    public static final int STOCK_SIZE = 27;

    private final Player player;
    private final int traderEntityId;
    private final Container stock;

    public TraderStockMenu(int windowId, Inventory playerInv, int traderEntityId, Container stock) {
        super(ModMenuTypes.TRADER_STOCK.get(), windowId);
        this.player = playerInv.player;
        this.traderEntityId = traderEntityId;
        this.stock = stock;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(stock, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 27-53 map to player inventory indices 9-35, the main rows. For
                // example, row 1, col 0 is menu slot 36 and inventory index 18.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 142));
        }
    }

    public static TraderStockMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        return new TraderStockMenu(windowId, playerInv, buf.readVarInt(), new SimpleContainer(STOCK_SIZE));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        // Items from stock slots go to the player slots, starting from the end (hotbar side
        // first). Items from player slots go into the stock, starting from its first slot.
        if (index < STOCK_SIZE) {
            if (!this.moveItemStackTo(original, STOCK_SIZE, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(original, 0, STOCK_SIZE, false)) {
            return ItemStack.EMPTY;
        }

        if (original.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        Entity entity = this.player.level().getEntity(this.traderEntityId);
        return entity instanceof TraderNpcEntity trader && trader.isAlive() && trader.distanceToSqr(player) <= 8.0 * 8.0;
    }
}
