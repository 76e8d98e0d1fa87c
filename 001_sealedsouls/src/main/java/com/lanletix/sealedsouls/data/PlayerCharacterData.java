/*
 * Pairs a player with the character store that WorldDataManager provides and forwards reads and
 * writes of the selected character id to it; a static lookup also reads the overworld store
 * directly for any player on a server level.
 */
package com.lanletix.sealedsouls.data;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Convenience facade for querying and mutating a player's character selection.
 * Delegates to {@link WorldCharacterData} living on the overworld.
 */
public class PlayerCharacterData {

    private final Player player;
    private final WorldCharacterData worldData;

    public PlayerCharacterData(Player player) {
        this.player = player;
        this.worldData = WorldDataManager.getCharacterData(player);
    }

    public String getSelectedCharacter() {
        // Without a store this returns an empty string, but a player with no stored entry gets
        // null from the map instead.
        if (worldData == null) return "";
        return worldData.getCharacter(player);
    }

    public void setSelectedCharacter(String characterId) {
        if (worldData == null) return;
        worldData.setCharacter(player, characterId);
    }

    /**
     * Has the same effect as save: it only flags the store dirty.
     */
    public void sync() {
        if (worldData != null) worldData.setDirty();
    }

    public void save() {
        if (worldData != null) worldData.setDirty();
    }

    public static PlayerCharacterData get(Player player) {
        if (player == null || player.level().isClientSide()) return null;
        return new PlayerCharacterData(player);
    }

    /**
     * Look up the character ID for any online player (server-side only).
     */
    public static String getCharacterForPlayer(Player target) {
        if (target == null || target.level().isClientSide()) return null;
        if (!(target.level() instanceof ServerLevel level)) return null;

        // Goes straight to the overworld's store rather than through WorldDataManager, whatever
        // dimension the target is in.
        WorldCharacterData worldData = WorldCharacterData.get(level.getServer().overworld());
        return worldData.getCharacter(target);
    }

}
