// Stand-in for Minecraft 1.21.1: a chest's 27-slot inventory.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.List;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final List<ItemStack> items = new ArrayList<>();

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        for (int i = 0; i < 27; i++) items.add(ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }
    /**
     * Out-of-range slots give EMPTY here; Minecraft's chest throws.
     */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < items.size()) items.set(slot, stack); }
    @Override public void setChanged() {}
    /**
     * Always true here; Minecraft requires the chest to still be present and the player within
     * reach.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }
}
