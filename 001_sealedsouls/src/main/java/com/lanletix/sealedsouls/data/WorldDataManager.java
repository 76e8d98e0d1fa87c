package com.lanletix.sealedsouls.data;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Central accessor for the per-world SavedData that backs all player state.
 *
 * All player-state SavedData lives on the overworld regardless of which
 * dimension the player is currently in.
 *
 * For client-side callers (where there is no ServerLevel), the player-based
 * helpers return {@code null}.
 */
public class WorldDataManager {

    // ==================== Per-player State ====================

    public static WorldLevelData getLevelData(Player player) {
        ServerLevel overworld = overworldOf(player);
        return overworld != null ? WorldLevelData.get(overworld) : null;
    }

    public static WorldLevelData getLevelData(ServerLevel level) {
        return WorldLevelData.get(level.getServer().overworld());
    }

    public static WorldCharacterData getCharacterData(Player player) {
        ServerLevel overworld = overworldOf(player);
        return overworld != null ? WorldCharacterData.get(overworld) : null;
    }

    public static WorldCharacterData getCharacterData(ServerLevel level) {
        return WorldCharacterData.get(level.getServer().overworld());
    }

    public static WorldAccessoryData getAccessoryData(Player player) {
        ServerLevel overworld = overworldOf(player);
        return overworld != null ? WorldAccessoryData.get(overworld) : null;
    }

    public static WorldAccessoryData getAccessoryData(ServerLevel level) {
        return WorldAccessoryData.get(level.getServer().overworld());
    }

    // ==================== Server-wide State ====================

    public static WorldClanData getClanData(Player player) {
        ServerLevel overworld = overworldOf(player);
        return overworld != null ? WorldClanData.get(overworld) : null;
    }

    public static WorldClanData getClanData(ServerLevel level) {
        return WorldClanData.get(level.getServer().overworld());
    }

    // ==================== Helpers ====================

    private static ServerLevel overworldOf(Player player) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        return level.getServer().overworld();
    }

}
