/*
 * Runs the trading screen for an NPC trader, with two payment slots, one result slot and the
 * player's 36 inventory slots. The client builds it from a buffer holding the trader's entity id
 * and its offer list. Picking an offer through a menu button hands back the current payments,
 * fills the payment slots from the inventory on the server, and refreshes the result preview. For
 * offers that pay out an item, taking the preview from the result slot uses up the payment and the
 * trader's stock. Offers that pay out essence show no preview and are sold on the spot when a
 * payment or result slot is clicked.
 */
package com.lanletix.sealedsouls.menu;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.level.StarEssenceHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class TraderTradeMenu extends AbstractContainerMenu {

    /**
     * These match the order in which the constructor adds slots, so menu slot ids 0 to 2 are the
     * trade slots and 3 to 38 are the player inventory.
     */
    public static final int PAYMENT_SLOT = 0;
    public static final int PAYMENT2_SLOT = 1;
    public static final int RESULT_SLOT = 2;

    private final Player player;
    private final int traderEntityId;
    private final List<TradeOffer> trades;

    /**
     * Both values are synced to the client; -1 in selectedIndex means no offer is picked, and -1
     * in availableStock means nothing is picked or the offer is not backed by stock.
     */
    private final DataSlot selectedIndex = DataSlot.standalone();
    private final DataSlot availableStock = DataSlot.standalone();

    /**
     * Payment items live only in this menu, so returnPayments gives them back when the offer
     * changes or the menu closes.
     */
    private final Container paymentContainer = new SimpleContainer(2);
    private final ResultContainer resultContainer = new ResultContainer();

    public TraderTradeMenu(int windowId, Inventory playerInv, int traderEntityId, List<TradeOffer> trades) {
        super(ModMenuTypes.TRADER_TRADE.get(), windowId);
        this.player = playerInv.player;
        this.traderEntityId = traderEntityId;
        // Falling back to an empty list lets the size checks in the selection and lookup code work
        // without null checks.
        this.trades = trades != null ? trades : new ArrayList<>();

        // Each slot is registered first and then set to -1, so the first synced state is no
        // selection.
        this.addDataSlot(this.selectedIndex);
        this.selectedIndex.set(-1);
        this.addDataSlot(this.availableStock);
        this.availableStock.set(-1);

        // Any item may be placed here; whether it matches the offer is checked later by recompute
        // and the essence auto-sell.
        this.addSlot(new Slot(this.paymentContainer, 0, 158, 30) {
            @Override public boolean mayPlace(ItemStack stack) { return true; }
        });
        this.addSlot(new Slot(this.paymentContainer, 1, 188, 30) {
            @Override public boolean mayPlace(ItemStack stack) { return true; }
        });
        this.addSlot(new TraderResultSlot(this.resultContainer, 238, 30));

        // The main inventory rows use inventory indices 9 to 35 and the hotbar uses 0 to 8, added
        // after them; for example, row 1, col 2 maps to index 20, drawn at x 168, y 118.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 132 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 132 + col * 18, 158));
        }
    }

    /**
     * The buffer must hold the entity id, then the offer count, then each encoded offer, in the
     * same order the server wrote them.
     */
    public static TraderTradeMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        int size = buf.readVarInt();
        List<TradeOffer> trades = new ArrayList<>(size);
        for (int i = 0; i < size; i++) trades.add(TradeOffer.decode(buf));
        return new TraderTradeMenu(windowId, playerInv, entityId, trades);
    }

    public List<TradeOffer> getTrades() { return this.trades; }
    public int getSelectedIndex() { return this.selectedIndex.get(); }
    public int getAvailableStock() { return this.availableStock.get(); }

    private TradeOffer getSelectedOffer() {
        int idx = this.selectedIndex.get();
        // A value of -1 or any stale index outside the list gives null, and callers treat null as
        // no trade.
        return (idx >= 0 && idx < this.trades.size()) ? this.trades.get(idx) : null;
    }

    private TraderNpcEntity getTrader() {
        // The trader is found again by id on every call, so a despawned entity, or one that is not
        // a trader, gives null.
        Entity entity = this.player.level().getEntity(this.traderEntityId);
        return entity instanceof TraderNpcEntity trader ? trader : null;
    }

    /**
     * Sells one batch of cost items for essence taken from the trader's collected pool; it only
     * applies to offers with an item cost and an essence result. For example, with a cost of 8
     * items for 5 essence and 20 items in slot 0, one call takes 8 items, leaves 12, and gives 5
     * essence.
     */
    private void processAutoSellForEssence(Player player) {
        TradeOffer offer = getSelectedOffer();
        if (offer == null || offer.getResultType() != TradeCurrency.ESSENCE) return;
        if (offer.getCostType() != TradeCurrency.ITEM) return;
        if (!cost2Fulfilled(offer)) return;

        PlayerLevelData levelData = PlayerLevelData.get(player);
        TraderNpcEntity trader = getTrader();
        if (levelData == null || trader == null) return;

        ItemStack payment = this.paymentContainer.getItem(PAYMENT_SLOT);
        if (payment.isEmpty()) return;
        if (payment.getItem() != offer.getCostItem()) return;
        if (payment.getCount() < offer.getCostItemCount()) return;

        // The trader pays out of essence it has collected; if the pool is too small, the player
        // gets a message and nothing is used up.
        if (trader.getCollectedEssence() < offer.getResultEssence()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(
                        Component.translatable("message.sealedsouls.trader.not_enough_trader_essence",
                                offer.getResultEssence(), trader.getCollectedEssence()), true);
            }
            return;
        }

        depositPayment(trader, payment, offer.getCostItemCount());
        if (offer.isHasCost2()) {
            depositPayment(trader, this.paymentContainer.getItem(PAYMENT2_SLOT), offer.getCost2ItemCount());
        }
        levelData.addStarEssence(offer.getResultEssence());
        trader.addCollectedEssence(-offer.getResultEssence());
        // The client copy of the essence value is stale until it is synced here.
        StarEssenceHandler.syncEssence(player, levelData);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.sealedsouls.trader.essence_gained", offer.getResultEssence()), true);
        }
    }

    /**
     * Takes up to the given amount from the given stack in place; the stack is the container's own
     * stack, so shrinking it empties the slot as well. For example, asking for 8 when the slot
     * holds 5 takes 5.
     */
    private void depositPayment(TraderNpcEntity trader, ItemStack slotStack, int amount) {
        if (amount <= 0 || slotStack.isEmpty()) return;
        ItemStack taken = slotStack.copy();
        taken.setCount(Math.min(amount, slotStack.getCount()));
        slotStack.shrink(taken.getCount());
        if (trader == null) return;
        // If the trader's stock will not accept the items, they drop as an item entity at the
        // trader's position.
        if (!trader.depositStock(taken) && !taken.isEmpty()) {
            ItemEntity itemEntity = new ItemEntity(trader.level(), trader.getX(), trader.getY(), trader.getZ(), taken);
            trader.level().addFreshEntity(itemEntity);
        }
    }

    /**
     * Adds up the counts of every stock stack holding the given item, across all of the trader's
     * stock slots.
     */
    private int countStock(TraderNpcEntity trader, Item item) {
        int total = 0;
        var stock = trader.getStock();
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack s = stock.getItem(i);
            if (!s.isEmpty() && s.getItem() == item) total += s.getCount();
        }
        return total;
    }

    private void returnPayments(Player player) {
        for (int i = 0; i < 2; i++) {
            ItemStack leftover = this.paymentContainer.getItem(i);
            if (!leftover.isEmpty()) {
                // The slot is cleared before the items are handed over, so they cannot end up both
                // in the slot and in the inventory; whatever does not fit in the inventory is
                // dropped at the player.
                this.paymentContainer.setItem(i, ItemStack.EMPTY);
                if (!player.getInventory().add(leftover)) {
                    player.drop(leftover, false);
                }
            }
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // An id outside the offer list is rejected and leaves the current selection as it was.
        if (id < 0 || id >= this.trades.size()) return false;
        this.selectedIndex.set(id);
        // Leftovers are returned immediately to the player when switching trades
        returnPayments(player);
        // Auto-fill with items from player inventory
        if (!player.level().isClientSide()) {
            // The auto-fill runs only on the server; the client sees the filled slots through the
            // normal container sync.
            autoFillPayment(player, this.trades.get(id));
        }
        recompute();
        return true;
    }

    /**
     * Each payment slot is filled with up to one full stack, not just the cost amount, so an offer
     * costing 8 of an item that stacks to 64 pulls up to 64 from a player holding 100.
     */
    private void autoFillPayment(Player player, TradeOffer offer) {
        if (offer.getCostType() == TradeCurrency.ITEM) {
            int cap = offer.getCostItem().getDefaultInstance().getMaxStackSize();
            takeFromInventory(player, offer.getCostItem(), cap, PAYMENT_SLOT);
        }
        if (offer.isHasCost2()) {
            int cap = offer.getCost2Item().getDefaultInstance().getMaxStackSize();
            takeFromInventory(player, offer.getCost2Item(), cap, PAYMENT2_SLOT);
        }
    }

    /**
     * Goes through the inventory in index order, merges matching stacks into one stack, and
     * shrinks each source; if nothing matches, the slot is left untouched.
     */
    private void takeFromInventory(Player player, Item item, int amount, int slot) {
        Inventory inv = player.getInventory();
        int remaining = amount;
        ItemStack gathered = ItemStack.EMPTY;
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty() || stack.getItem() != item) continue;
            int take = Math.min(remaining, stack.getCount());
            if (gathered.isEmpty()) {
                gathered = stack.copy();
                gathered.setCount(take);
            } else {
                gathered.grow(take);
            }
            stack.shrink(take);
            remaining -= take;
        }
        if (!gathered.isEmpty()) {
            // This overwrites the slot, which is only safe because clickMenuButton has already
            // emptied it through returnPayments.
            this.paymentContainer.setItem(slot, gathered);
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Refreshing first makes the result slot reflect the current payments before the click
        // acts on it.
        recompute();
        super.clicked(slotId, button, clickType, player);
        // Auto-sell for essence trades: process immediately when player clicks a payment or result slot
        if (!player.level().isClientSide() && (slotId == PAYMENT_SLOT || slotId == PAYMENT2_SLOT || slotId == RESULT_SLOT)) {
            processAutoSellForEssence(player);
        }
        recompute();
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before each sync keeps the preview and availableStock up to date while the
        // inventory changes on other ticks.
        recompute();
        super.broadcastChanges();
    }

    /**
     * An offer without a second cost always passes; otherwise slot 1 must hold the right item in
     * at least the required count.
     */
    private boolean cost2Fulfilled(TradeOffer offer) {
        if (!offer.isHasCost2()) return true;
        ItemStack payment2 = this.paymentContainer.getItem(PAYMENT2_SLOT);
        return !payment2.isEmpty()
                && payment2.getItem() == offer.getCost2Item()
                && payment2.getCount() >= offer.getCost2ItemCount();
    }

    private void recompute() {
        TradeOffer offer = getSelectedOffer();
        if (offer == null) {
            this.resultContainer.setItem(0, ItemStack.EMPTY);
            this.availableStock.set(-1);
            return;
        }

        // Stock is counted only on the server; the client reads the value synced through the data
        // slot.
        if (!this.player.level().isClientSide()) {
            if (offer.isRequiresStock()) {
                TraderNpcEntity trader = getTrader();
                this.availableStock.set(trader != null ? countStock(trader, offer.getResultItem()) : 0);
            } else {
                this.availableStock.set(-1);
            }
        }

        // Essence result: sold immediately on click, no result preview.
        if (offer.getResultType() == TradeCurrency.ESSENCE) {
            this.resultContainer.setItem(0, ItemStack.EMPTY);
            return;
        }

        // Item result: check payment
        boolean fulfilled;
        // An item cost is checked against slot 0; an essence cost is checked against the player's
        // star essence instead.
        if (offer.getCostType() == TradeCurrency.ITEM) {
            ItemStack payment = this.paymentContainer.getItem(PAYMENT_SLOT);
            fulfilled = !payment.isEmpty()
                    && payment.getItem() == offer.getCostItem()
                    && payment.getCount() >= offer.getCostItemCount();
        } else {
            PlayerLevelData levelData = PlayerLevelData.get(this.player);
            fulfilled = levelData != null && levelData.getStarEssence() >= offer.getCostEssence();
        }
        fulfilled = fulfilled && cost2Fulfilled(offer);
        if (!fulfilled) {
            this.resultContainer.setItem(0, ItemStack.EMPTY);
            return;
        }

        ItemStack preview;
        if (offer.isRequiresStock()) {
            TraderNpcEntity trader = getTrader();
            preview = trader != null ? trader.peekStock(offer.getResultItem(), offer.getResultItemCount()) : null;
            // A null from peekStock, or a missing trader, leaves the result slot empty, so there
            // is nothing to take.
            if (preview == null) preview = ItemStack.EMPTY;
        } else {
            preview = offer.buildResultStack();
        }
        this.resultContainer.setItem(0, preview);
    }

    /**
     * Called from the result slot's onTake on the server. It collects the cost first, either
     * moving essence from player to trader or depositing items, then the second cost, then removes
     * the result from the trader's stock.
     */
    private void consumeOnTake(Player player) {
        TradeOffer offer = getSelectedOffer();
        if (offer == null || player.level().isClientSide()) return;

        TraderNpcEntity trader = getTrader();

        // Essence cost moves from the player to the trader; item cost is deposited into the trader's stock
        if (offer.getCostType() == TradeCurrency.ESSENCE) {
            PlayerLevelData levelData = PlayerLevelData.get(player);
            if (levelData != null) {
                levelData.spendStarEssence(offer.getCostEssence());
                StarEssenceHandler.syncEssence(player, levelData);
                if (trader != null) trader.addCollectedEssence(offer.getCostEssence());
            }
        } else {
            depositPayment(trader, this.paymentContainer.getItem(PAYMENT_SLOT), offer.getCostItemCount());
        }
        if (offer.isHasCost2()) {
            depositPayment(trader, this.paymentContainer.getItem(PAYMENT2_SLOT), offer.getCost2ItemCount());
        }

        // Decrement trader stock for stock-backed offers
        if (offer.isRequiresStock() && trader != null) {
            trader.takeStock(offer.getResultItem(), offer.getResultItemCount());
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        if (index == RESULT_SLOT) {
            // Result items go into the player inventory, filling from the hotbar end first;
            // onQuickCraft passes along how many were moved.
            if (!this.moveItemStackTo(original, 3, this.slots.size(), true)) return ItemStack.EMPTY;
            slot.onQuickCraft(original, copy);
        } else if (index == PAYMENT_SLOT || index == PAYMENT2_SLOT) {
            if (!this.moveItemStackTo(original, 3, this.slots.size(), false)) return ItemStack.EMPTY;
        } else {
            // Inventory items can only go into the two payment slots, because the end index 2 is
            // exclusive and so leaves out the result slot.
            if (!this.moveItemStackTo(original, 0, 2, false)) return ItemStack.EMPTY;
        }

        if (original.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning empty when nothing moved tells the caller to stop repeating the shift-click.
        if (original.getCount() == copy.getCount()) return ItemStack.EMPTY;
        // For the result slot this triggers consumeOnTake, so a shift-click pays just like a
        // normal pickup.
        slot.onTake(player, original);

        if (!player.level().isClientSide()) {
            processAutoSellForEssence(player);
        }
        recompute();

        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        TraderNpcEntity trader = getTrader();
        // The menu stays open only while the trader is alive and within 64 blocks; the squared
        // distance is compared against 4096.
        return trader != null && trader.isAlive() && trader.distanceToSqr(player) <= 64.0 * 64.0;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Payments are returned only on the server; the client's copy of the container is simply
        // dropped.
        if (!player.level().isClientSide()) returnPayments(player);
    }

    private class TraderResultSlot extends Slot {
        TraderResultSlot(Container container, int x, int y) {
            super(container, 0, x, y);
        }

        /**
         * The result slot is output only, so nothing can be placed into it by hand.
         */
        @Override public boolean mayPlace(ItemStack stack) { return false; }

        @Override
        public boolean mayPickup(Player player) {
            if (getItem().isEmpty()) return false;
            TradeOffer offer = getSelectedOffer();
            if (offer == null) return false;
            if (!cost2Fulfilled(offer)) return false;
            // The player's essence balance is checked again, because it may have changed since
            // recompute built the preview.
            if (offer.getCostType() == TradeCurrency.ESSENCE) {
                PlayerLevelData levelData = PlayerLevelData.get(player);
                return levelData != null && levelData.getStarEssence() >= offer.getCostEssence();
            }
            return true;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            // The payment is taken before the base pickup runs, and recompute afterwards rebuilds
            // the preview for the next trade.
            consumeOnTake(player);
            super.onTake(player, stack);
            recompute();
        }
    }
}
