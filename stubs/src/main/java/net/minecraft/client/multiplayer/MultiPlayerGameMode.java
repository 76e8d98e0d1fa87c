// Stand-in for Minecraft 1.21.1: client game mode; menu clicks, item use, interactions, attacks and block breaking go straight to the server player
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    private AbstractContainerMenu serverMenu(int containerId) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp == null || sp.containerMenu == null || sp.containerMenu.containerId != containerId) return null;
        return sp.containerMenu;
    }

    /** Applies the click to the server player's open menu, then syncs it back to the client's menu. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu == null) return;
        ServerPlayer sp = minecraft.getServerPlayer();
        menu.clicked(slotId, button, clickType, sp);
        menu.broadcastChanges();
    }

    /** Presses a menu button on the server side (ServerboundContainerButtonClickPacket). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = serverMenu(containerId);
        if (menu == null) return;
        ServerPlayer sp = minecraft.getServerPlayer();
        if (menu.stillValid(sp) && menu.clickMenuButton(sp, buttonId)) menu.broadcastChanges();
    }

    /** Uses the item in that hand on the server (ServerboundUseItemPacket → Item.use). */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp == null) return InteractionResult.PASS;
        ItemStack stack = sp.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.use(sp.level(), sp, hand);
        if (result.getObject() != stack) sp.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Interacts with the entity on the server (ServerboundInteractPacket interact → Entity.interact). */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ServerPlayer sp = minecraft.getServerPlayer();
        return sp == null ? InteractionResult.PASS : target.interact(sp, hand);
    }

    /** Uses the item in that hand on the block looked at (ServerboundUseItemOnPacket → ItemStack.useOn). */
    public InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp == null || sp.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        return sp.getItemInHand(hand).useOn(new UseOnContext(sp, hand, hit));
    }

    /** Breaks the block at once (ServerboundPlayerActionPacket START_DESTROY_BLOCK, the whole dig in one go). */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ServerPlayer sp = minecraft.getServerPlayer();
        return sp != null && sp.gameMode.destroyBlock(pos);
    }

    /** Lets go of the item being used (ServerboundPlayerActionPacket RELEASE_USE_ITEM). */
    public void releaseUsingItem(Player player) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp != null) sp.releaseUsingItem();
    }

    /** Attacks the entity on the server (ServerboundInteractPacket attack). */
    public void attack(Player player, Entity target) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp != null) sp.attack(target);
    }

    public GameType getPlayerMode() {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp == null) return GameType.SURVIVAL;
        return sp.isCreative() ? GameType.CREATIVE : sp.isSpectator() ? GameType.SPECTATOR : GameType.SURVIVAL;
    }

    public boolean hasExperience() { return true; }

    public boolean hasInfiniteItems() { return getPlayerMode() == GameType.CREATIVE; }

    public boolean isDestroying() { return false; }
}
