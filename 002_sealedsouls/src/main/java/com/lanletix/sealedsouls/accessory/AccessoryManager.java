package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.level.StatDisplayUtil;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.network.SyncAccessoryPacket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side service for accessories and their sockets.
 *
 * <p>There are two kinds of "holding" here:
 * <ul>
 *   <li><b>In the inventory</b> the item stays a plain, rarity-coloured {@link AccessoryItem}.</li>
 *   <li><b>Socketed</b> into a {@link AccessorySlot} the item is <em>consumed</em> and its
 *       {@link AccessoryInstance} moves into {@link PlayerAccessoryData}, after which
 *       {@link StatApplier} re-applies the player's stats.</li>
 * </ul>
 */
public class AccessoryManager {

    // ==================== Gaining ====================

    /** Gives an accessory of the default material. */
    public static AccessoryInstance give(ServerPlayer player, AccessorySlotGroup slotGroup, Rarity rarity) {
        return give(player, slotGroup, rarity, "orb_wanderer");
    }

    public static AccessoryInstance give(ServerPlayer player, AccessorySlotGroup slotGroup,
                                         Rarity rarity, String material) {
        AccessoryInstance instance = AccessoryFactory.create(slotGroup, rarity, 0.0, material);
        ItemStack stack = AccessoryItem.createStack(instance);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        return instance;
    }

    // ==================== Equip / Unequip (inventory HUB) ====================

    /**
     * Socket the accessory item at {@code inventorySlotIndex} into {@code slot}.
     * Validates the slot's group against the item's slot group, then moves the instance
     * from the item into {@link PlayerAccessoryData} and consumes the stack. A previously
     * socketed part in that slot is returned to the inventory (dropped at feet when full).
     */
    public static boolean equip(ServerPlayer player, int inventorySlotIndex, AccessorySlot slot) {
        Inventory inv = player.getInventory();
        if (inventorySlotIndex < 0 || inventorySlotIndex >= inv.getContainerSize()) return false;

        ItemStack itemStack = inv.getItem(inventorySlotIndex);
        if (itemStack.isEmpty() || !(itemStack.getItem() instanceof AccessoryItem)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.no_item_in_slot"));
            return false;
        }

        // Socketability check.
        if (!slot.accepts(AccessoryItem.slotGroupOf(itemStack))) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.cannot_equip_here"));
            return false;
        }

        // The instance contains all needed info — consume the stack and move to persistence.
        AccessoryInstance instance = AccessoryItem.readInstance(itemStack);
        if (instance == null) return false;

        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return false;

        AccessoryInstance previous = data.getEquipped().get(slot);

        inv.removeItem(inventorySlotIndex, 1);
        if (previous != null) returnToInventoryOrDrop(player, previous);

        data.equip(slot, instance);
        data.save();

        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);
        return true;
    }

    /**
     * Pull the accessory out of {@code slot}, rebuild the item stack and put it back in
     * the inventory (dropped at feet when full), then re-apply stats.
     */
    public static boolean unequip(ServerPlayer player, AccessorySlot slot) {
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return false;

        AccessoryInstance instance = data.unequip(slot);
        if (instance == null) return false;
        data.save();

        returnToInventoryOrDrop(player, instance);

        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);
        return true;
    }

    /** Rebuilds an equippable item stack from an instance and gives it back to the player. */
    private static void returnToInventoryOrDrop(ServerPlayer player, AccessoryInstance instance) {
        ItemStack stack = AccessoryItem.createStack(instance);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    // ==================== Upgrading ====================

    /**
     * Spends Star Essence to raise an accessory's upgrade level.
     * The target is either a socketed part (pass {@code equippedSlot}, {@code inventorySlotIndex} null)
     * or an item-accessory left in the inventory (pass {@code inventorySlotIndex}, {@code equippedSlot} null).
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
            if (inventorySlotIndex < 0 || inventorySlotIndex >= inv.getContainerSize()) return false;
            invStack = inv.getItem(inventorySlotIndex);
            instance = AccessoryItem.readInstance(invStack);
        } else {
            return false;
        }
        if (instance == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.not_found"));
            return false;
        }
        if (instance.getUpgradeLevel() >= instance.getMaxUpgrade()) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.max_upgrade", instance.getMaxUpgrade()));
            return false;
        }

        long cost = instance.getUpgradeCost();
        PlayerLevelData levelData = PlayerLevelData.get(player);
        if (levelData == null || levelData.getStarEssence() < cost) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.not_enough_essence", cost));
            return false;
        }

        levelData.spendStarEssence(cost);
        instance.setUpgradeLevel(instance.getUpgradeLevel() + 1);

        // Persist the stronger instance: socketed part stays socketed; inventory item re-stamped.
        if (equippedSlot != null) {
            data.equip(equippedSlot, instance);
            data.save();
        } else {
            AccessoryItem.writeInstance(invStack, instance);
        }

        player.sendSystemMessage(Component.translatable("message.sealedsouls.accessory.upgraded",
                Component.translatable(AccessoryMaterials.get(instance.getMaterial()).getNameKey()),
                Component.translatable(instance.getRarity().getTranslationKey()),
                instance.getUpgradeLevel()));

        StatApplier.applyStats(player);
        player.containerMenu.broadcastChanges();
        sync(player);
        syncLevelData(player, levelData);
        return true;
    }

    private static void syncLevelData(ServerPlayer player, PlayerLevelData levelData) {
        com.lanletix.sealedsouls.network.SyncLevelDataPacket packet =
                new com.lanletix.sealedsouls.network.SyncLevelDataPacket(
                        player.getUUID(), levelData.getStarEssence(), levelData.getLevel(),
                        levelData.getAvailablePoints(), levelData.getStats());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, packet);
    }

    // ==================== Stats ====================

    /**
     * Total contribution of {@code type} summed over every socketed accessory.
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

    /**
     * Total contribution of a slot-capacity stat summed over socketed accessories, each
     * part's value converted to slots by {@link StatDisplayUtil#slotsFromItem}.
     */
    public static double getTotalSlotBonus(Player player, StatType type) {
        if (player == null || player.level().isClientSide()) return 0;
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return 0;

        double total = 0;
        for (AccessoryInstance instance : data.getEquipped().values()) {
            total += StatDisplayUtil.slotsFromItem(instance.getTotalContribution(type),
                    instance.getRarity(), instance.getSlotGroup());
        }
        return total;
    }

    /**
     * Total property contribution of {@code type} summed over socketed accessories plus
     * the set bonuses in force.
     */
    public static double getTotalPropertyBonus(Player player, StatType type) {
        if (player == null || player.level().isClientSide()) return 0;
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return 0;

        double total = 0;
        for (AccessoryInstance instance : data.getEquipped().values()) {
            total += instance.getPropertyContribution(type);
        }
        total += com.lanletix.sealedsouls.accessory.AccessoryResonance.statBonus(player, type);
        return total;
    }

    // ==================== Sync ====================

    public static void sync(ServerPlayer player) {
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return;
        SyncAccessoryPacket packet = new SyncAccessoryPacket(player.getUUID(), data.getEquipped());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, packet);
    }
}
