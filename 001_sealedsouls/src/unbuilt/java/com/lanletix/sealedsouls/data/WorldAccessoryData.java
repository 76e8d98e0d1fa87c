/*
 * Keeps, for each player UUID, a map from accessory slot to equipped AccessoryInstance and
 * persists it as level saved data. Reads go through getEquipped, which creates and stores an empty
 * slot map for any player not yet seen, so lookups never return null. save writes every stored
 * player, including empty maps, and load rebuilds the nested maps from the same list layout.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessorySlot;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldAccessoryData extends SavedData {

    private static final String DATA_NAME = "sealedsouls_accessory_data";

    /**
     * Inner maps are EnumMaps, so slots iterate in enum order when saved.
     */
    private final Map<UUID, Map<AccessorySlot, AccessoryInstance>> equippedByPlayer = new HashMap<>();

    // ==================== Equipped ====================

    public Map<AccessorySlot, AccessoryInstance> getEquipped(Player player) {
        return getEquipped(player.getUUID());
    }

    public Map<AccessorySlot, AccessoryInstance> getEquipped(UUID uuid) {
        // The map handed out is the stored one, so changes callers make to it are written whenever
        // the data is next saved, but they do not mark the data dirty by themselves.
        return equippedByPlayer.computeIfAbsent(uuid, k -> new EnumMap<>(AccessorySlot.class));
    }

    public void setEquipped(Player player, AccessorySlot slot, AccessoryInstance instance) {
        getEquipped(player).put(slot, instance);
        setDirty();
    }

    public AccessoryInstance removeEquipped(Player player, AccessorySlot slot) {
        AccessoryInstance removed = getEquipped(player).remove(slot);
        // Removing an empty slot changes nothing and leaves the dirty flag alone.
        if (removed != null) setDirty();
        return removed;
    }

    // ==================== NBT ====================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag playersList = new ListTag();
        for (var entry : equippedByPlayer.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("UUID", entry.getKey());

            ListTag equippedList = new ListTag();
            for (var eq : entry.getValue().entrySet()) {
                CompoundTag eqTag = eq.getValue().toNbt();
                // The slot name is added to the instance's own NBT, so load reads the instance
                // data and the slot from one compound.
                eqTag.putString("Slot", eq.getKey().name());
                equippedList.add(eqTag);
            }
            playerTag.put("Equipped", equippedList);
            playersList.add(playerTag);
        }
        tag.put("Players", playersList);
        return tag;
    }

    public static WorldAccessoryData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldAccessoryData data = new WorldAccessoryData();
        ListTag playersList = tag.getList("Players", Tag.TAG_COMPOUND);

        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.getCompound(i);
            UUID uuid = playerTag.getUUID("UUID");

            Map<AccessorySlot, AccessoryInstance> equipped = new EnumMap<>(AccessorySlot.class);
            ListTag equippedList = playerTag.getList("Equipped", Tag.TAG_COMPOUND);
            for (int j = 0; j < equippedList.size(); j++) {
                CompoundTag eqTag = equippedList.getCompound(j);
                // valueOf throws for a slot name that does not match any AccessorySlot constant,
                // which aborts this load.
                AccessorySlot slot = AccessorySlot.valueOf(eqTag.getString("Slot"));
                equipped.put(slot, AccessoryInstance.fromNbt(eqTag));
            }
            // A player saved with an empty Equipped list comes back with an empty map rather than
            // being absent.
            data.equippedByPlayer.put(uuid, equipped);
        }

        return data;
    }

    public static WorldAccessoryData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldAccessoryData::new, WorldAccessoryData::load),
                DATA_NAME
        );
    }

}
