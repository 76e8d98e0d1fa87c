package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.network.SyncAccessoryPacket;
import com.lanletix.sealedsouls.network.SyncLevelDataPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Service class for accessory management operations.
 * <p>
 * Handles equip, unequip, upgrade and stat aggregation logic.
 * Server-side only.
 */
public class AccessoryManager {

    // ========================
    // Give Accessory
    // ========================

    /**
     * Create a new AccessoryInstance and add it as an inventory item.
     */
    public static AccessoryInstance give(ServerPlayer player, AccessorySlotGroup group,
                                          AccessoryFocus focus, Rarity rarity) {
        AccessoryInstance instance = AccessoryFactory.create(group, focus, rarity);
        var item = ModItems.getItem(group, focus);
        net.minecraft.world.item.ItemStack stack = AccessoryItem.createStack(item, instance);

        // Add to player inventory
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        return instance;
    }

    // ========================
    // Equip
    // ========================

    /**
     * Equip an accessory from the given inventory slot into a specific accessory slot.
     * A previously equipped accessory is returned to the inventory.
     * Returns false if the item is invalid or does not fit the slot.
     */
    public static boolean equip(ServerPlayer player, int inventorySlotIndex, AccessorySlot slot) {
        Inventory inv = player.getInventory();

        // Validate inventory slot index
        if (inventorySlotIndex < 0 || inventorySlotIndex >= inv.getContainerSize()) {
            return false;
        }

        ItemStack stack = inv.getItem(inventorySlotIndex);
        if (stack.isEmpty() || !(stack.getItem() instanceof AccessoryItem accItem)) {
            player.sendSystemMessage(Component.literal("§cВ этом слоте инвентаря нет аксессуара."));
            return false;
        }

        // Validate compatibility
        if (!slot.accepts(accItem.getSlotGroup())) {
            player.sendSystemMessage(Component.literal("§cЭтот предмет нельзя надеть в этот слот."));
            return false;
        }

        AccessoryInstance instance = AccessoryItem.readInstance(stack);
        if (instance == null) {
            return false;
        }

        // Check if slot is occupied
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return false;

        AccessoryInstance previous = data.getEquipped().get(slot);

        // Remove item from inventory
        inv.removeItem(inventorySlotIndex, 1);

        // If there was a previously equipped item, return it to inventory
        if (previous != null) {
            returnToInventoryOrDrop(player, previous);
        }

        // Equip the new item
        data.equip(slot, instance);
        data.save();

        // Recalculate stats
        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);

        return true;
    }

    // ========================
    // Unequip
    // ========================

    /**
     * Unequip an accessory from a slot and return it to player's inventory.
     * Returns false if the slot is empty.
     */
    public static boolean unequip(ServerPlayer player, AccessorySlot slot) {
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return false;

        AccessoryInstance removed = data.unequip(slot);
        if (removed == null) {
            return false;
        }

        data.save();

        // Return to inventory
        returnToInventoryOrDrop(player, removed);

        // Recalculate stats
        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);

        return true;
    }

    // ========================
    // Upgrade
    // ========================

    /**
     * Upgrade an accessory (equipped or inventory item).
     * Uses Star Essence from the player.
     */
    public static boolean upgrade(ServerPlayer player, Integer inventorySlotIndex, AccessorySlot equippedSlot) {
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return false;

        AccessoryInstance instance;
        ItemStack invStack = null;
        if (equippedSlot != null) {
            instance = data.getEquipped().get(equippedSlot);
        } else if (inventorySlotIndex != null) {
            Inventory inv = player.getInventory();
            if (inventorySlotIndex < 0 || inventorySlotIndex >= inv.getContainerSize()) {
                return false;
            }
            invStack = inv.getItem(inventorySlotIndex);
            instance = AccessoryItem.readInstance(invStack);
        } else {
            return false;
        }

        if (instance == null) {
            player.sendSystemMessage(Component.literal("§cАксессуар не найден."));
            return false;
        }

        long cost = instance.getUpgradeCost();
        PlayerLevelData levelData = PlayerLevelData.get(player);

        if (levelData == null || levelData.getStarEssence() < cost) {
            player.sendSystemMessage(Component.literal("§cНедостаточно звёздной эссенции (нужно " + cost + ")."));
            return false;
        }

        // Spend star essence
        levelData.spendStarEssence(cost);
        instance.setUpgradeLevel(instance.getUpgradeLevel() + 1);

        // Save the modified instance
        if (equippedSlot != null) {
            data.equip(equippedSlot, instance);
            data.save();
        } else {
            AccessoryItem.writeInstance(invStack, instance);
        }

        player.sendSystemMessage(Component.literal("§a" + instance.getFocus().getRuName() +
                " (" + instance.getRarity().getRuName() + ") улучшен до +" + instance.getUpgradeLevel() + "!"));

        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);

        // Also sync level data since essence changed
        syncLevelData(player, levelData);

        return true;
    }

    // ========================
    // Stat Aggregation
    // ========================

    /**
     * Calculate total contribution of ALL equipped accessories for a specific stat.
     */
    public static double getTotalStatBonus(Player player, StatType type) {
        if (player == null || player.level().isClientSide()) return 0;
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return 0;

        double total = 0;
        for (AccessoryInstance instance : data.getEquipped().values()) {
            total += instance.getTotalContribution(type);
        }
        return total;
    }

    // ========================
    // Sync
    // ========================

    /**
     * Sync all equipped accessory data to the client.
     */
    public static void sync(ServerPlayer player) {
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return;

        SyncAccessoryPacket packet = new SyncAccessoryPacket(
                player.getUUID(), data.getEquipped()
        );
        PacketDistributor.sendToPlayer(player, packet);
    }

    // ========================
    // Helpers
    // ========================

    private static void returnToInventoryOrDrop(ServerPlayer player, AccessoryInstance instance) {
        var item = ModItems.getItem(instance.getSlotGroup(), instance.getFocus());
        net.minecraft.world.item.ItemStack stack = AccessoryItem.createStack(item, instance);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static void syncLevelData(ServerPlayer player, PlayerLevelData data) {
        SyncLevelDataPacket packet = new SyncLevelDataPacket(
                player.getUUID(),
                data.getStarEssence(),
                data.getLevel(),
                data.getAvailablePoints(),
                data.getStats()
        );
        PacketDistributor.sendToPlayer(player, packet);
    }
}
