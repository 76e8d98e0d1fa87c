package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessorySlot;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side cache for accessory data per player.
 */
public class ClientAccessoryData {
    private static final Map<UUID, Map<AccessorySlot, AccessoryInstance>> EQUIPPED = new HashMap<>();
    private static Runnable updateListener = null;

    public static void setData(UUID playerUUID, Map<AccessorySlot, AccessoryInstance> equipped) {
        EQUIPPED.put(playerUUID, equipped);
        // Notify listener of the change
        if (updateListener != null) {
            updateListener.run();
        }
    }

    public static Map<AccessorySlot, AccessoryInstance> getEquipped(UUID playerUUID) {
        return EQUIPPED.getOrDefault(playerUUID, new EnumMap<>(AccessorySlot.class));
    }

    /**
     * Get the currently equipped accessory for a specific slot.
     *
     * @param playerUUID The player's UUID
     * @param slot The slot to query
     * @return The AccessoryInstance if equipped, null otherwise
     */
    public static AccessoryInstance getEquipped(UUID playerUUID, AccessorySlot slot) {
        return getEquipped(playerUUID).get(slot);
    }

    public static void clear(UUID playerUUID) {
        EQUIPPED.remove(playerUUID);
        if (updateListener != null) {
            updateListener.run();
        }
    }

    /**
     * Set a listener to be notified when accessory data is updated or cleared.
     */
    public static void setUpdateListener(Runnable listener) {
        updateListener = listener;
    }
}
