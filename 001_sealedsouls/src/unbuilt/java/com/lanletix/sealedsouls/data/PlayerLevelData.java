/*
 * Pairs a player with the level store that WorldDataManager provides and snapshots that player's
 * info record at construction. Getters read the record directly, with defaults (level 1, and zero
 * essence, points and stats) when it is missing. Essence, level-up, stat and reset changes go
 * through the store's own methods, while the two point methods edit the record in place and mark
 * the store dirty.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.level.StatType;

import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Convenience facade for reading and mutating a player's level/stat data.
 * All persistent state lives in {@link WorldLevelData} on the overworld.
 */
public class PlayerLevelData {

    private final Player player;
    private final WorldLevelData worldData;
    /**
     * Captured once, so a long-lived instance keeps reading this same object.
     */
    private final WorldLevelData.PlayerLevelInfo info;

    public PlayerLevelData(Player player) {
        this.player = player;
        this.worldData = WorldDataManager.getLevelData(player);
        this.info = worldData != null ? worldData.getPlayerData(player) : null;
    }

    public long getStarEssence() {
        return info != null ? info.starEssence : 0;
    }

    public int getLevel() {
        return info != null ? info.level : 1;
    }

    public int getAvailablePoints() {
        return info != null ? info.availablePoints : 0;
    }

    public int getStatLevel(StatType stat) {
        if (info == null) return 0;
        return info.stats.getOrDefault(stat.getId(), 0);
    }

    public Map<String, Integer> getStats() {
        return info != null ? info.stats : Map.of();
    }

    public void addStarEssence(long amount) {
        if (worldData == null) return;
        worldData.addStarEssence(player, amount);
    }

    public void spendStarEssence(long amount) {
        if (worldData == null) return;
        worldData.spendStarEssence(player, amount);
    }

    public boolean levelUp() {
        if (worldData == null) return false;
        return worldData.levelUp(player);
    }

    public void addAvailablePoints(int points) {
        // A non-null record implies that the store was found, so worldData cannot be null here.
        if (info == null) return;
        info.availablePoints += points;
        worldData.setDirty();
    }

    public void spendPoints(int points) {
        if (info == null) return;
        // Clamped at zero: spending 5 with 3 available leaves 0, not -2.
        info.availablePoints = Math.max(0, info.availablePoints - points);
        worldData.setDirty();
    }

    public void increaseStat(StatType stat) {
        if (worldData == null) return;
        worldData.increaseStat(player, stat);
    }

    public void resetStats() {
        if (worldData == null) return;
        worldData.resetStats(player);
    }

    public void resetAll() {
        if (worldData == null) return;
        worldData.resetAll(player);
    }

    public int redistribute() {
        if (worldData == null) return 0;
        return worldData.redistribute(player);
    }

    public long getExperienceForNextLevel() {
        int currentLevel = getLevel();
        // Cost grows slightly faster than linearly and is truncated: level 1 gives 45 + 55 = 100,
        // and level 10 gives 45 × 11.75 + 55 ≈ 583.7, so 583.
        return (long) (45 * Math.pow(currentLevel, 1.07) + 55);
    }

    public void save() {
        if (worldData != null) worldData.setDirty();
    }

    public static PlayerLevelData get(Player player) {
        if (player == null || player.level().isClientSide()) return null;
        return new PlayerLevelData(player);
    }

}
