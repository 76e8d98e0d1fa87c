package com.lanletix.sealedsouls.menu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The blacksmith's workbench: the item to work on, the reforge donors and a Stabilizer Star
 * (a nether star) above the player's inventory. The work itself is done by {@code BlacksmithActionPacket}
 * on the server's menu; whatever is left in the bench goes back to the player when it closes.
 */
public class BlacksmithMenu extends AbstractContainerMenu {

    public static final int MAIN_SLOT = 0;
    public static final int DONOR_SLOT = 1;
    public static final int STAR_SLOT = 2;
    private static final int BENCH_SIZE = 3;

    private final Container bench = new SimpleContainer(BENCH_SIZE);

    public BlacksmithMenu(int windowId, Inventory playerInv) {
        super(ModMenuTypes.BLACKSMITH.get(), windowId);

        this.addSlot(new Slot(this.bench, MAIN_SLOT, 26, 13));
        this.addSlot(new Slot(this.bench, DONOR_SLOT, 12, 49));
        this.addSlot(new Slot(this.bench, STAR_SLOT, 40, 49) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.NETHER_STAR); }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 29 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 29 + col * 18, 158));
        }
    }

    public static BlacksmithMenu fromNetwork(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        buf.readVarInt(); // the blacksmith NPC's entity id
        return new BlacksmithMenu(windowId, playerInv);
    }

    /** The item being worked on (live stack: changes write straight into the bench). */
    public ItemStack getMainItem() {
        return this.bench.getItem(MAIN_SLOT);
    }

    /** Orbs melted into the main one by a reforge. */
    public List<ItemStack> getReforgeDonors() {
        ItemStack donor = this.bench.getItem(DONOR_SLOT);
        return donor.isEmpty() ? List.of() : List.of(donor);
    }

    public void consumeReforgeDonors() {
        this.bench.setItem(DONOR_SLOT, ItemStack.EMPTY);
    }

    /** Uses up one Stabilizer Star; true if there was one. */
    public boolean consumeStabilizerStar() {
        ItemStack star = this.bench.getItem(STAR_SLOT);
        if (star.isEmpty()) return false;
        star.shrink(1);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        if (index < BENCH_SIZE) {
            if (!this.moveItemStackTo(original, BENCH_SIZE, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(original, 0, BENCH_SIZE, false)) {
            return ItemStack.EMPTY;
        }

        if (original.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player.level().isClientSide()) return;
        for (int i = 0; i < BENCH_SIZE; i++) {
            ItemStack leftover = this.bench.getItem(i);
            if (!leftover.isEmpty()) {
                this.bench.setItem(i, ItemStack.EMPTY);
                if (!player.getInventory().add(leftover)) {
                    player.drop(leftover, false);
                }
            }
        }
    }
}
