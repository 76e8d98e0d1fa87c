/*
 * Holds every clan by name plus a reverse index from member UUID to clan name, and persists them
 * as level saved data. Only the clans are written to disk; load rebuilds the index from each
 * clan's member list, and putClan does the same when a clan is stored. addMember and removeMember
 * touch only the index, not the Clan objects.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.clan.Clan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData storing all clans server-wide.
 * Stored in the given level's data storage.
 */
public class WorldClanData extends SavedData {

    private static final String DATA_NAME = "sealedsouls_clans";

    private final Map<String, Clan> clans = new HashMap<>();
    /**
     * A reverse index that answers membership lookups without scanning every clan.
     */
    private final Map<UUID, String> playerClans = new HashMap<>();

    public Map<String, Clan> getClans() {
        // The live map is returned; changes made through it skip setDirty, so call markDirty after
        // them.
        return clans;
    }

    public Clan getClan(String name) {
        return clans.get(name);
    }

    public Clan getPlayerClan(UUID playerUUID) {
        String name = playerClans.get(playerUUID);
        return name != null ? clans.get(name) : null;
    }

    public String getPlayerClanName(UUID playerUUID) {
        return playerClans.get(playerUUID);
    }

    public boolean isInAnyClan(UUID playerUUID) {
        return playerClans.containsKey(playerUUID);
    }

    public void putClan(Clan clan) {
        // A clan with the same name replaces the stored one, and its members' index entries are
        // set to this name, but members of the replaced clan who are missing from the new list
        // keep their entries.
        clans.put(clan.getName(), clan);
        for (UUID member : clan.getMembers()) {
            playerClans.put(member, clan.getName());
        }
        setDirty();
    }

    public void removeClan(String name) {
        Clan clan = clans.remove(name);
        if (clan != null) {
            for (UUID member : clan.getMembers()) {
                // The two-argument remove drops an entry only if it still points to this clan, so
                // a member already indexed under another clan keeps that link.
                playerClans.remove(member, name);
            }
        }
        setDirty();
    }

    public void addMember(String clanName, UUID playerUUID) {
        playerClans.put(playerUUID, clanName);
        setDirty();
    }

    public void removeMember(UUID playerUUID) {
        playerClans.remove(playerUUID);
        setDirty();
    }

    /** Call this when a clan's data changes without a structural change. */
    public void markDirty() {
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag clansList = new ListTag();
        for (Clan clan : clans.values()) {
            clansList.add(clan.save());
        }
        tag.put("Clans", clansList);
        return tag;
    }

    public static WorldClanData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldClanData data = new WorldClanData();
        ListTag clansList = tag.getList("Clans", Tag.TAG_COMPOUND);

        for (int i = 0; i < clansList.size(); i++) {
            // Clan.load decides the name and members, and a later clan with a repeated name
            // overwrites an earlier one in the map.
            Clan clan = Clan.load(clansList.getCompound(i));
            data.clans.put(clan.getName(), clan);
            for (UUID member : clan.getMembers()) {
                data.playerClans.put(member, clan.getName());
            }
        }

        return data;
    }

    public static WorldClanData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldClanData::new, WorldClanData::load),
                DATA_NAME
        );
    }

}
