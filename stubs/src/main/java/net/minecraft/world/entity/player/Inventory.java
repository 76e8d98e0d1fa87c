// Stand-in for Minecraft 1.21.1: the player's Inventory (36 main + 4 armor + 1 offhand; slots 0-35, 36-39, 40)
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stores the 36 main, 4 armor and 1 offhand stacks in three lists, addressed as one 41-slot
 * container (main 0-35, armor 36-39, offhand 40). Slot numbering, the fill order in add and the
 * NBT slot codes follow Minecraft's inventory. The comments below note where this stub acts
 * otherwise.
 */
public class Inventory implements Container {
    public static final int POP_TIME_DURATION = 5;
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public static final int[] ALL_ARMOR_SLOTS = new int[]{0, 1, 2, 3};
    public static final int[] HELMET_SLOT_ONLY = new int[]{3};

    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public static int getSelectionSize() { return SELECTION_SIZE; }

    public static boolean isHotbarSlot(int index) { return index >= 0 && index < 9; }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return -1;
    }

    public int findSlotMatchingUnusedItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(stack, s) && !s.isDamaged() && !s.isEnchanted() && !s.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) return i;
        }
        return -1;
    }

    public int getSuitableHotbarSlot() {
        for (int i = 0; i < 9; i++) {
            int j = (selected + i) % 9;
            if (items.get(j).isEmpty()) return j;
        }
        // With no empty hotbar slot this keeps the selected slot. Minecraft first searches the
        // hotbar again from the selected slot for a stack that is not enchanted, and picks that
        // one before falling back to the selected slot.
        return selected;
    }

    public void setPickedItem(ItemStack stack) {
        int i = findSlotMatchingItem(stack);
        if (isHotbarSlot(i)) {
            selected = i;
        } else if (i == -1) {
            selected = getSuitableHotbarSlot();
            if (!items.get(selected).isEmpty()) {
                int free = getFreeSlot();
                if (free != -1) items.set(free, items.get(selected));
            }
            items.set(selected, stack);
        } else {
            pickSlot(i);
        }
    }

    public void pickSlot(int index) {
        selected = getSuitableHotbarSlot();
        ItemStack s = items.get(selected);
        items.set(selected, items.get(index));
        items.set(index, s);
    }

    public void swapPaint(double direction) {
        int i = (int) Math.signum(direction);
        selected -= i;
        while (selected < 0) selected += 9;
        while (selected >= 9) selected -= 9;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    /** Ticks every item (inventoryTick). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    /** Adds the stack (it is shrunk by what fit): onto matching stacks, then the first empty slot. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                items.set(slot, stack.copyAndClear());
                items.get(slot).setPopTime(POP_TIME_DURATION);
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            if (slot == -1) stack.setCount(addResource(stack));
            else stack.setCount(addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack cur = getItem(slot);
        if (cur.isEmpty()) {
            cur = stack.copyWithCount(0);
            setItem(slot, cur);
        }
        int room = Math.min(getMaxStackSize(cur) - cur.getCount(), count);
        if (room <= 0) return count;
        count -= room;
        cur.grow(room);
        cur.setPopTime(POP_TIME_DURATION);
        return count;
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    /** Puts the stack back into the inventory; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        // sendPacket is ignored here. In Minecraft, when it is true and the owner is a server
        // player, each stack put back also sends that player a slot-update packet.
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            if (room <= 0) break;
            add(slot, stack.split(room));
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = listFor(slot);
        int i = indexIn(slot);
        if (list == null || list.get(i).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = list.get(i).split(amount);
        if (list.get(i).isEmpty()) list.set(i, ItemStack.EMPTY);
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        int i = indexIn(slot);
        ItemStack s = list.get(i);
        if (s.isEmpty()) return ItemStack.EMPTY;
        list.set(i, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < 36) return items;
        if (slot < 40) return armor;
        if (slot == 40) return offhand;
        return null;
    }

    private static int indexIn(int slot) {
        if (slot < 36) return slot;
        if (slot < 40) return slot - 36;
        return 0;
    }

    @Override
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    public ItemStack getArmor(int index) { return armor.get(index); }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    public Component getName() { return Component.translatable("container.inventory"); }

    public Component getDisplayName() { return getName(); }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    @Override
    public void setChanged() { timesChanged++; }

    public int getTimesChanged() { return timesChanged; }

    /**
     * Always true here. Minecraft's returns false once the owning player is removed or the viewing
     * player is more than 8 blocks away.
     */
    @Override
    public boolean stillValid(Player player) { return true; }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (predicate.test(s)) return true;
        return false;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    /** Slot of an equipment slot in this container (armor 36-39, offhand 40, mainhand = selected). */
    public static int standInSlotFor(EquipmentSlot slot, int selected) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    /** NBT: list of {Slot: byte, ...stack} (main 0-35, armor 100-103, offhand 150). */
    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) saveSlot(list, items.get(i), i);
        for (int i = 0; i < armor.size(); i++) saveSlot(list, armor.get(i), 100 + i);
        for (int i = 0; i < offhand.size(); i++) saveSlot(list, offhand.get(i), 150 + i);
        return list;
    }

    private void saveSlot(ListTag list, ItemStack stack, int slot) {
        if (stack.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.putByte("Slot", (byte) slot);
        // Stacks are written with a null registry access, where Minecraft passes the player's
        // registries; load likewise parses with null.
        list.add(stack.save(null, tag));
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(null, tag);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, stack);
        }
    }
}
