// Stand-in for Minecraft 1.21.1: AbstractContainerMenu (slots, data slots, carried stack, vanilla-like clicks)
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds slots, data slots and the carried stack and runs clicks much as Minecraft does, but
 * nothing goes over the network and no listeners or item click overrides take part.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final MenuType<?> menuType;
    public final int containerId;
    private int stateId;

    /**
     * Stand-in: the other side's menu for the same container id (client menu for a server menu).
     * broadcastChanges() copies slot stacks, data slots and the carried stack into it.
     */
    public AbstractContainerMenu standInPeer;

    /** Stand-in: true for a client-side menu (MenuType.create marks them); its broadcastChanges() does not push. */
    public boolean standInClientSide;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size(); }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> list = NonNullList.create();
        for (Slot s : slots) list.add(s.getItem());
        return list;
    }

    /** Stand-in: number of data slots. */
    public int standInDataCount() { return dataSlots.size(); }

    /** Stand-in: value of data slot i. */
    public int standInGetData(int i) { return dataSlots.get(i).get(); }

    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public int getStateId() { return stateId; }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Copies the slots, data slots and carried stack into the peer menu (the stand-in's sync to the client). */
    public void broadcastChanges() {
        // No container listeners are told of changed slots or data, unlike Minecraft, whose
        // broadcastChanges also notifies each listener added to the menu.
        for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag();
        AbstractContainerMenu peer = standInPeer;
        if (peer == null || peer == this || standInClientSide) return;
        int n = Math.min(slots.size(), peer.slots.size());
        for (int i = 0; i < n; i++) {
            Slot mine = slots.get(i);
            Slot theirs = peer.slots.get(i);
            // A slot over the very same container slot (the shared player inventory) needs no copy.
            if (theirs.container == mine.container && theirs.getContainerSlot() == mine.getContainerSlot()) continue;
            ItemStack mineStack = mine.getItem();
            if (!ItemStack.matches(mineStack, theirs.getItem())) theirs.set(mineStack.copy());
        }
        int d = Math.min(dataSlots.size(), peer.dataSlots.size());
        for (int i = 0; i < d; i++) {
            int v = dataSlots.get(i).get();
            if (peer.dataSlots.get(i).get() != v) peer.setData(i, v);
        }
        if (!ItemStack.matches(carried, peer.carried)) peer.carried = carried.copy();
        peer.stateId = stateId;
    }

    public void broadcastFullState() { broadcastChanges(); }

    public void sendAllDataToRemote() { broadcastChanges(); }

    /**
     * Does nothing here, so broadcastChanges still copies into the peer between these calls; in
     * Minecraft these two switch the pushing of changes to the client off and back on.
     */
    public void suppressRemoteUpdates() {}

    public void resumeRemoteUpdates() {}

    public boolean clickMenuButton(Player player, int id) { return false; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Exceptions from doClick reach the caller unchanged here, whereas Minecraft wraps them in
        // a crash report naming the menu, slot, button and click type.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                ItemStack held = carried;
                // No item click overrides run before this, unlike Minecraft, where a stack such as
                // a bundle can take over a click made on it or with it.
                if (inSlot.isEmpty()) {
                    if (!held.isEmpty()) {
                        int n = action == ClickAction.PRIMARY ? held.getCount() : 1;
                        setCarried(slot.safeInsert(held, n));
                    }
                } else if (slot.mayPickup(player)) {
                    if (held.isEmpty()) {
                        int n = action == ClickAction.PRIMARY ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            setCarried(taken);
                            slot.onTake(player, taken);
                        });
                    } else if (slot.mayPlace(held)) {
                        if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                            int n = action == ClickAction.PRIMARY ? held.getCount() : 1;
                            setCarried(slot.safeInsert(held, n));
                        } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                            setCarried(inSlot);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                        slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(taken -> {
                            held.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
                    }
                }
                slot.setChanged();
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack hot = inventory.getItem(button);
            ItemStack cur = slot.getItem();
            if (!hot.isEmpty() || !cur.isEmpty()) {
                if (hot.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, cur);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, cur);
                    }
                } else if (cur.isEmpty()) {
                    if (slot.mayPlace(hot)) {
                        int max = slot.getMaxStackSize(hot);
                        if (hot.getCount() > max) {
                            slot.setByPlayer(hot.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(hot);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(hot)) {
                    int max = slot.getMaxStackSize(hot);
                    if (hot.getCount() > max) {
                        slot.setByPlayer(hot.split(max));
                        slot.onTake(player, cur);
                        if (!inventory.add(cur)) player.drop(cur, true);
                    } else {
                        inventory.setItem(button, cur);
                        slot.setByPlayer(hot);
                        slot.onTake(player, cur);
                    }
                }
            }
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) {
                ItemStack s = slot.getItem();
                setCarried(s.copyWithCount(s.getMaxStackSize()));
            }
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack taken = slot.safeTake(n, Integer.MAX_VALUE, player);
            if (!taken.isEmpty()) player.drop(taken, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            if (!carried.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        if (s.hasItem() && canItemQuickReplace(s, carried, true) && s.mayPickup(player) && canTakeItemForPickAll(carried, s)) {
                            ItemStack st = s.getItem();
                            if (pass != 0 || st.getCount() != st.getMaxStackSize()) {
                                ItemStack taken = s.safeTake(st.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
        }
        // QUICK_CRAFT (dragging) is not supported by the stand-in.
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public boolean canDragTo(Slot slot) { return true; }

    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    /** Gives the carried stack back to the player (or drops it). */
    public void removed(Player player) {
        // Runs for any player, whereas Minecraft does this only for server players and also drops
        // the stack when that player has disconnected.
        if (!carried.isEmpty()) {
            if (player.isAlive()) {
                player.getInventory().placeItemBackInInventory(carried);
            } else {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            // Items go back to any live player, whereas Minecraft drops them for a disconnected
            // server player and places nothing back on the client side.
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(s);
            else player.drop(s, false);
        }
    }

    public void slotsChanged(Container container) { broadcastChanges(); }

    public void setCarried(ItemStack stack) { this.carried = stack; }

    public ItemStack getCarried() { return carried; }

    /** Moves the stack into slots [start, end) (reversed if asked): onto matching stacks, then empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int total = target.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }

    public static int getRedstoneSignalFromContainer(Container container) {
        if (container == null) return 0;
        float f = 0.0F;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) f += (float) s.getCount() / (float) container.getMaxStackSize(s);
        }
        f /= (float) container.getContainerSize();
        return (int) Math.floor(f * 14.0F) + (f > 0 ? 1 : 0);
    }
}
