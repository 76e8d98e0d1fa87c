/*
 * Keeps a server-wide map from player UUID to selected character id and persists it as level saved
 * data under a fixed name. Writes accept only ids that CharacterRegistry knows, and loading drops
 * any stored id the registry no longer knows, so the map holds only ids that were registered when
 * they were put in.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.character.CharacterRegistry;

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

public class WorldCharacterData extends SavedData {

    private static final String DATA_NAME = "sealedsouls_character_data";

    private final Map<UUID, String> playerCharacters = new HashMap<>();

    // ==================== Accessors ====================

    public void setCharacter(Player player, String characterId) {
        // Null or empty clears the selection; an id CharacterRegistry does not know leaves any
        // earlier selection untouched, yet the data is still marked dirty.
        if (characterId == null || characterId.isEmpty()) {
            playerCharacters.remove(player.getUUID());
        } else if (CharacterRegistry.hasCharacter(characterId)) {
            playerCharacters.put(player.getUUID(), characterId);
        }
        setDirty();
    }

    public String getCharacter(Player player) {
        return playerCharacters.get(player.getUUID());
    }

    public String getCharacter(UUID uuid) {
        return playerCharacters.get(uuid);
    }

    public void removeCharacter(Player player) {
        playerCharacters.remove(player.getUUID());
        setDirty();
    }

    // ==================== NBT ====================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag playersList = new ListTag();
        for (Map.Entry<UUID, String> entry : playerCharacters.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            // Each entry becomes a compound with UUID and Character keys inside the Players list,
            // which is the shape load reads back.
            playerTag.putUUID("UUID", entry.getKey());
            playerTag.putString("Character", entry.getValue());
            playersList.add(playerTag);
        }
        tag.put("Players", playersList);
        return tag;
    }

    public static WorldCharacterData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldCharacterData data = new WorldCharacterData();
        ListTag playersList = tag.getList("Players", Tag.TAG_COMPOUND);

        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.getCompound(i);
            UUID uuid = playerTag.getUUID("UUID");
            String character = playerTag.getString("Character");

            // Entries whose character is no longer registered are not kept in memory, so later
            // saves do not write them.
            if (CharacterRegistry.hasCharacter(character)) {
                data.playerCharacters.put(uuid, character);
            }
        }

        return data;
    }

    public static WorldCharacterData get(ServerLevel level) {
        // Returns the instance already cached in this level's data storage, or loads it from the
        // file named by DATA_NAME, or else creates an empty one.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldCharacterData::new, WorldCharacterData::load),
                DATA_NAME
        );
    }

}
