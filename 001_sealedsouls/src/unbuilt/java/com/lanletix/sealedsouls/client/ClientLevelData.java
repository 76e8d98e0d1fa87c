package com.lanletix.sealedsouls.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Клиентское хранилище данных о levels игрока.
 */
public class ClientLevelData {
    
    // UUID игрока -> Essence
    private static final Map<UUID, Long> PLAYER_ESSENCE = new HashMap<>();
    
    // UUID игрока -> Soul Level
    private static final Map<UUID, Integer> PLAYER_LEVELS = new HashMap<>();
    
    // UUID игрока -> Skill Points
    private static final Map<UUID, Integer> PLAYER_POINTS = new HashMap<>();
    
    // UUID игрока -> (stat_id -> level)
    private static final Map<UUID, Map<String, Integer>> PLAYER_STATS = new HashMap<>();
    
    // Callback при изменении данных
    private static Runnable updateListener = null;
    
    /**
     * Обновить все данные игрока.
     */
    public static void setLevelData(UUID playerUUID, long essence, int level, int points, Map<String, Integer> stats) {
        PLAYER_ESSENCE.put(playerUUID, essence);
        PLAYER_LEVELS.put(playerUUID, level);
        PLAYER_POINTS.put(playerUUID, points);
        PLAYER_STATS.put(playerUUID, stats);
        
        // Уведомляем слушателя об изменении данных
        if (updateListener != null) {
            updateListener.run();
        }
    }
    
    /**
     * Получить essence игрока.
     */
    public static long getEssence(UUID playerUUID) {
        return PLAYER_ESSENCE.getOrDefault(playerUUID, 0L);
    }
    
    /**
     * Получить level игрока.
     */
    public static int getLevel(UUID playerUUID) {
        return PLAYER_LEVELS.getOrDefault(playerUUID, 1);
    }
    
    /**
     * Получить очки прокачки.
     */
    public static int getPoints(UUID playerUUID) {
        return PLAYER_POINTS.getOrDefault(playerUUID, 0);
    }
    
    /**
     * Получить уровень конкретного stat.
     */
    public static int getStatLevel(UUID playerUUID, String statId) {
        Map<String, Integer> stats = PLAYER_STATS.get(playerUUID);
        if (stats == null) {
            return 0;
        }
        return stats.getOrDefault(statId, 0);
    }
    
    /**
     * Получить все статы игрока.
     */
    public static Map<String, Integer> getAllStats(UUID playerUUID) {
        return PLAYER_STATS.getOrDefault(playerUUID, new HashMap<>());
    }
    
    /**
     * Очистить данные игрока.
     */
    public static void clear(UUID playerUUID) {
        PLAYER_ESSENCE.remove(playerUUID);
        PLAYER_LEVELS.remove(playerUUID);
        PLAYER_POINTS.remove(playerUUID);
        PLAYER_STATS.remove(playerUUID);
        
        // Уведомляем слушателя об очистке данных
        if (updateListener != null) {
            updateListener.run();
        }
    }
    
    /**
     * Установить слушатель обновлений данных.
     */
    public static void setUpdateListener(Runnable listener) {
        updateListener = listener;
    }
}
