/*
 * Keeps per-player progression (star essence, level, unspent points and per-stat counters) in one
 * world-level SavedData, keyed by player UUID. The get method obtains the shared instance from the
 * server level's data storage, either building it empty or restoring it through load. Lookups
 * create a default record on first use. Each mutator edits that record in place and calls
 * setDirty, so that save later writes the whole map back as an NBT list of compound tags.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.level.StatType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Глобальные данные уровней игроков (работает на сервере)
 */
public class WorldLevelData extends SavedData {
    private static final String DATA_NAME = "sealedsouls_level_data";

    // Данные игроков на сервере (persistent)
    private final Map<UUID, PlayerLevelInfo> playerData = new HashMap<>();

    /**
     * Информация об уровне игрока
     */
    public static class PlayerLevelInfo {
        public long starEssence = 0L;
        public int level = 1;
        public int availablePoints = 0;
        /**
         * Keyed by StatType id; the constructor seeds every current StatType at 0, so reads
         * normally find a value even before any stat is raised.
         */
        public final Map<String, Integer> stats = new HashMap<>();

        public PlayerLevelInfo() {
            // Инициализируем все статы
            for (StatType stat : StatType.values()) {
                stats.put(stat.getId(), 0);
            }
        }
    }

    /**
     * computeIfAbsent builds the instance through the no-arg constructor when no stored data
     * exists, or through load when it does, and then caches it for this data name.
     */
    public static WorldLevelData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(WorldLevelData::new, WorldLevelData::load),
                DATA_NAME
        );
    }

    // API методы

    public PlayerLevelInfo getPlayerData(Player player) {
        return getPlayerData(player.getUUID());
    }

    public PlayerLevelInfo getPlayerData(UUID uuid) {
        // The lookup itself creates and stores a default record (level 1, 0 essence, 0 points) but
        // does not call setDirty, so a record created only by reading is persisted only once some
        // later change marks the data dirty.
        return playerData.computeIfAbsent(uuid, k -> new PlayerLevelInfo());
    }

    public void addStarEssence(Player player, long amount) {
        PlayerLevelInfo info = getPlayerData(player);
        info.starEssence += amount;
        setDirty();
    }

    public void spendStarEssence(Player player, long amount) {
        PlayerLevelInfo info = getPlayerData(player);
        // Clamped at zero: with 30 essence, spending 50 leaves 0 rather than -20.
        info.starEssence = Math.max(0, info.starEssence - amount);
        setDirty();
    }

    public boolean levelUp(Player player) {
        PlayerLevelInfo info = getPlayerData(player);
        long cost = getExperienceForNextLevel(info.level);

        // When essence is short, the method returns before any field or the dirty flag changes.
        if (info.starEssence < cost) {
            return false;
        }

        info.starEssence -= cost;
        info.level++;
        // Each successful level-up grants 3 unspent points; the cost is deducted first, and any
        // leftover essence carries over.
        info.availablePoints += 3;
        setDirty();
        return true;
    }

    /**
     * availablePoints is left unchanged here; only the stat counter is incremented by 1.
     */
    public void increaseStat(Player player, StatType stat) {
        PlayerLevelInfo info = getPlayerData(player);
        int current = info.stats.getOrDefault(stat.getId(), 0);
        info.stats.put(stat.getId(), current + 1);
        setDirty();
    }

    /**
     * Zeroes every stat without returning spent points to availablePoints, unlike redistribute.
     */
    public void resetStats(Player player) {
        PlayerLevelInfo info = getPlayerData(player);
        for (StatType stat : StatType.values()) {
            info.stats.put(stat.getId(), 0);
        }
        setDirty();
    }

    /**
     * Полный сброс всех данных игрока (уровень, звёздная эссенция, характеристики)
     */
    public void resetAll(Player player) {
        PlayerLevelInfo info = getPlayerData(player);
        info.starEssence = 0;
        info.level = 1;
        info.availablePoints = 0;
        for (StatType stat : StatType.values()) {
            info.stats.put(stat.getId(), 0);
        }
        setDirty();
    }

    /**
     * Перераспределить очки характеристик (вернуть все потраченные очки в доступные)
     * @return количество возвращённых очков
     */
    public int redistribute(Player player) {
        // Example: stats of 2 and 3 with 1 available point give totalSpent 5, all stats become 0,
        // and availablePoints becomes 6.
        PlayerLevelInfo info = getPlayerData(player);

        // Считаем сколько очков потрачено
        int totalSpent = 0;
        for (StatType stat : StatType.values()) {
            totalSpent += info.stats.getOrDefault(stat.getId(), 0);
        }

        // Сбрасываем статы
        for (StatType stat : StatType.values()) {
            info.stats.put(stat.getId(), 0);
        }

        // Возвращаем очки
        info.availablePoints += totalSpent;
        setDirty();

        return totalSpent;
    }

    public long getExperienceForNextLevel(int level) {
        // The cost grows slightly faster than linearly and is truncated toward zero: level 1 gives
        // 45*1+55 = 100; level 2 gives 45*2.099+55 ≈ 149.5, returned as 149.
        return (long) (45.0 * Math.pow(level, 1.07) + 55);
    }

    // NBT сериализация

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Each player becomes one compound with UUID, StarEssence, Level, AvailablePoints and a
        // nested Stats compound, all collected under the "Players" list that load reads back.
        ListTag playersList = new ListTag();

        for (Map.Entry<UUID, PlayerLevelInfo> entry : playerData.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("UUID", entry.getKey());

            PlayerLevelInfo info = entry.getValue();
            playerTag.putLong("StarEssence", info.starEssence);
            playerTag.putInt("Level", info.level);
            playerTag.putInt("AvailablePoints", info.availablePoints);

            // Статы
            CompoundTag statsTag = new CompoundTag();
            for (Map.Entry<String, Integer> statEntry : info.stats.entrySet()) {
                statsTag.putInt(statEntry.getKey(), statEntry.getValue());
            }
            playerTag.put("Stats", statsTag);

            playersList.add(playerTag);
        }

        tag.put("Players", playersList);
        return tag;
    }

    public static WorldLevelData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldLevelData data = new WorldLevelData();
        // Type 10 is the NBT compound tag id, so only compound entries of the list are returned.
        ListTag playersList = tag.getList("Players", 10);

        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.getCompound(i);
            UUID uuid = playerTag.getUUID("UUID");

            PlayerLevelInfo info = new PlayerLevelInfo();
            info.starEssence = playerTag.getLong("StarEssence");
            // A missing key reads as 0, so a record without Level loads with level 0, not the
            // default 1.
            info.level = playerTag.getInt("Level");
            info.availablePoints = playerTag.getInt("AvailablePoints");

            // Статы
            CompoundTag statsTag = playerTag.getCompound("Stats");
            // Only ids of the current StatType values are read, and absent ones read as 0; stat
            // keys saved under other ids are dropped.
            for (StatType stat : StatType.values()) {
                info.stats.put(stat.getId(), statsTag.getInt(stat.getId()));
            }

            data.playerData.put(uuid, info);
        }

        return data;
    }
}
