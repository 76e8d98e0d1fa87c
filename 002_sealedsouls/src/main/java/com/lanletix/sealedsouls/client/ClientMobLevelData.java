package com.lanletix.sealedsouls.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side cache of mob levels and affixes (entity ID → value). */
public class ClientMobLevelData {

    private static final Map<Integer, Integer> LEVELS = new ConcurrentHashMap<>();

    /** Store a mob's level. */
    public static void setLevel(int entityId, int level) {
        LEVELS.put(entityId, level);
    }

    public static Integer getLevel(int entityId) {
        return LEVELS.get(entityId);
    }

    /* ---------- Affixes ---------- */

    private static final Map<Integer, String> AFFIXES = new ConcurrentHashMap<>();

    /** Store a mob's affix. */
    public static void setAffix(int entityId, String affixId) {
        AFFIXES.put(entityId, affixId);
    }

    public static String getAffix(int entityId) {
        return AFFIXES.get(entityId);
    }

    /** Drop a mob's cached data. */
    public static void remove(int entityId) {
        AFFIXES.remove(entityId);
        LEVELS.remove(entityId);
    }

    /** Drop all cached data. */
    public static void clear() {
        LEVELS.clear();
        AFFIXES.clear();
    }
}
