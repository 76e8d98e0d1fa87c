// Stand-in for Minecraft 1.21.1: SimpleContainer (a container backed by a plain item list)
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = NonNullList.of(ItemStack.EMPTY, stacks);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) out.add(s);
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = items.get(slot).split(amount);
        // Replaces an emptied stack with ItemStack.EMPTY, while in Minecraft the split leaves the
        // zero-count stack in the slot.
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    public ItemStack removeItemType(Item item, int amount) {
        ItemStack result = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0; i--) {
            ItemStack s = getItem(i);
            if (s.getItem().equals(item)) {
                int n = amount - result.getCount();
                ItemStack part = s.split(n);
                result.grow(part.getCount());
                if (result.getCount() == amount) break;
            }
        }
        if (!result.isEmpty()) setChanged();
        return result.isEmpty() ? ItemStack.EMPTY : result;
    }

    /** Adds the stack: onto matching stacks first, then into empty slots. Returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        moveItemToOccupiedSlotsWithSameType(rest);
        if (rest.isEmpty()) return ItemStack.EMPTY;
        moveItemToEmptySlots(rest);
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.isEmpty() || ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) return true;
        }
        return false;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Returns EMPTY for an out-of-range slot, where Minecraft's list lookup throws.
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Silently ignores an out-of-range slot and notifies no listener then, where Minecraft
        // writes to the list and throws.
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public void setChanged() {
        // Notifies over a copy, so a listener may add or remove listeners during the call;
        // Minecraft iterates the live list.
        if (listeners != null) for (ContainerListener l : new ArrayList<>(listeners)) l.containerChanged(this);
    }

    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }

    public NonNullList<ItemStack> getItems() { return items; }

    @Override
    public String toString() { return items.toString(); }

    /** Loads the list form written by createTag (replacing the contents). */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) addItem(s);
        }
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) list.add(s.save(registries));
        return list;
    }

    private void moveItemToEmptySlots(ItemStack stack) {
        for (int i = 0; i < size; i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.copyAndClear());
                return;
            }
        }
    }

    private void moveItemToOccupiedSlotsWithSameType(ItemStack stack) {
        for (int i = 0; i < size; i++) {
            ItemStack s = getItem(i);
            if (ItemStack.isSameItemSameComponents(s, stack)) {
                int room = Math.min(getMaxStackSize(s), s.getMaxStackSize()) - s.getCount();
                int n = Math.min(stack.getCount(), room);
                if (n > 0) {
                    s.grow(n);
                    stack.shrink(n);
                    setChanged();
                }
                if (stack.isEmpty()) return;
            }
        }
    }
}
