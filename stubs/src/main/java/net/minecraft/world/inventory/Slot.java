// Stand-in for Minecraft 1.21.1: Slot (one container slot shown in a menu)
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** Index of this slot in its menu (set by addSlot). */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public void onQuickCraft(ItemStack oldStack, ItemStack newStack) {
        int n = newStack.getCount() - oldStack.getCount();
        if (n > 0) onQuickCraft(newStack, n);
    }

    protected void onQuickCraft(ItemStack stack, int amount) {}

    protected void onSwapCraft(int numItemsCrafted) {}

    protected void checkTakeAchievements(ItemStack stack) {}

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }

    public void setByPlayer(ItemStack newStack, ItemStack oldStack) { set(newStack); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() { container.setChanged(); }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    public boolean mayPickup(Player player) { return true; }

    public boolean isActive() { return true; }

    public boolean isHighlightable() { return true; }

    public boolean isFake() { return false; }

    public int getContainerSlot() { return slot; }

    public boolean isSameInventory(Slot other) { return container == other.container; }

    public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }

    /** Removes up to count (at most decrement) if the player may take it. */
    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        count = Math.min(count, decrement);
        ItemStack removed = remove(count);
        if (removed.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, removed);
        return Optional.of(removed);
    }

    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> taken = tryRemove(count, decrement, player);
        taken.ifPresent(s -> onTake(player, s));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) { return safeInsert(stack, stack.getCount()); }

    /** Puts up to increment items of the stack here; returns what is left of it. */
    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack current = getItem();
        int n = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - current.getCount());
        if (n <= 0) return stack;
        if (current.isEmpty()) {
            setByPlayer(stack.split(n));
        } else if (ItemStack.isSameItemSameComponents(current, stack)) {
            stack.shrink(n);
            current.grow(n);
            setByPlayer(current);
        }
        return stack;
    }
}
