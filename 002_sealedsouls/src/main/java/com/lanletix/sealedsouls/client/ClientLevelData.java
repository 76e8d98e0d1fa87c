/*
 * Caches each player's essence, level, points and stat levels in four maps keyed by UUID, with
 * defaults for players not yet seen. setLevelData and clear change all four maps together and then
 * run the single registered listener. setLevel changes only the level map and does not run it.
 */
package com.lanletix.sealedsouls.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Client-side cache of players' level, points, stats and essence. */
public class ClientLevelData {

    private static final Map<UUID, Long> PLAYER_ESSENCE = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_LEVELS = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_POINTS = new HashMap<>();
    private static final Map<UUID, Map<String, Integer>> PLAYER_STATS = new HashMap<>();

    /**
     * One listener at most: setting another replaces the first, and null turns notification off.
     */
    private static Runnable updateListener = null;

    /** Replace the whole cached record for a player. */
    public static void setLevelData(UUID playerUUID, long essence, int level, int points,
                                   Map<String, Integer> stats) {
        PLAYER_ESSENCE.put(playerUUID, essence);
        PLAYER_LEVELS.put(playerUUID, level);
        PLAYER_POINTS.put(playerUUID, points);
        PLAYER_STATS.put(playerUUID, stats);
        if (updateListener != null) updateListener.run();
    }

    /** Update only the level. */
    public static void setLevel(UUID playerUUID, int level) {
        PLAYER_LEVELS.put(playerUUID, level);
    }

    public static long getEssence(UUID playerUUID) {
        return PLAYER_ESSENCE.getOrDefault(playerUUID, 0L);
    }

    public static int getLevel(UUID playerUUID) {
        // Unknown players read as level 1, whereas essence, points and stats default to 0.
        return PLAYER_LEVELS.getOrDefault(playerUUID, 1);
    }

    public static int getPoints(UUID playerUUID) {
        return PLAYER_POINTS.getOrDefault(playerUUID, 0);
    }

    public static int getStatLevel(UUID playerUUID, String statId) {
        Map<String, Integer> stats = PLAYER_STATS.get(playerUUID);
        if (stats == null) return 0;
        return stats.getOrDefault(statId, 0);
    }

    public static Map<String, Integer> getAllStats(UUID playerUUID) {
        // For an unknown player this returns a fresh empty map that is never stored, so writing to
        // it changes nothing cached.
        return PLAYER_STATS.getOrDefault(playerUUID, new HashMap<>());
    }

    /**
     * Drops the player from all four maps, so later reads fall back to the defaults.
     */
    public static void clear(UUID playerUUID) {
        PLAYER_ESSENCE.remove(playerUUID);
        PLAYER_LEVELS.remove(playerUUID);
        PLAYER_POINTS.remove(playerUUID);
        PLAYER_STATS.remove(playerUUID);
        if (updateListener != null) updateListener.run();
    }

    public static void setUpdateListener(Runnable listener) {
        updateListener = listener;
    }
}
