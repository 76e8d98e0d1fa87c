/*
 * Wraps one player together with the accessory store that WorldDataManager returns for them, so
 * callers can read, equip and unequip slots without touching the store; every method falls back to
 * an empty or null result when no store was found.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessorySlot;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Convenience facade for querying and mutating a player's accessory data.
 * Delegates to {@link WorldAccessoryData} living on the overworld.
 */
public class PlayerAccessoryData {

    private final Player player;
    private final WorldAccessoryData worldData;

    public PlayerAccessoryData(Player player) {
        this.player = player;
        this.worldData = WorldDataManager.getAccessoryData(player);
    }

    public Map<AccessorySlot, AccessoryInstance> getEquipped() {
        // When a store exists, the map returned is the store's own per-player map, so edits made
        // through it change saved state without marking it dirty.
        return worldData != null ? worldData.getEquipped(player) : new EnumMap<>(AccessorySlot.class);
    }

    public void equip(AccessorySlot slot, AccessoryInstance instance) {
        if (worldData != null) worldData.setEquipped(player, slot, instance);
    }

    public AccessoryInstance unequip(AccessorySlot slot) {
        return worldData != null ? worldData.removeEquipped(player, slot) : null;
    }

    public void save() {
        if (worldData != null) worldData.setDirty();
    }

    public static PlayerAccessoryData get(Player player) {
        if (player == null || player.level().isClientSide()) return null;
        return new PlayerAccessoryData(player);
    }

}
