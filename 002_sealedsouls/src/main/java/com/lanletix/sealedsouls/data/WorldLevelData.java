/*
 * Keeps per-player leveling state (Star Essence, level, unspent points and per-stat allocations)
 * in one world-wide saved-data object keyed by player UUID. Callers get the instance through
 * get(ServerLevel), which loads it from the level's data storage or creates it empty. Each mutator
 * looks up or creates the player's record, changes it, then calls setDirty so the storage later
 * writes it back through save. The level-up cost comes from PlayerLevelData.costForLevel.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.level.StatType;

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

public class WorldLevelData extends SavedData {

	private static final String DATA_NAME = "sealedsouls_level_data";

	/**
	 * Records are created on first lookup, so merely reading a player's data also adds an entry.
	 */
	private final Map<UUID, PlayerLevelInfo> playerData = new HashMap<>();

	public static class PlayerLevelInfo {
		public long starEssence = 0;
		public int level = 1;
		public int availablePoints = 0;
		public final Map<String, Integer> stats = new HashMap<>();

		/**
		 * Seeds every StatType id with 0, so stat lookups find a key from the start.
		 */
		public PlayerLevelInfo() {
			for (StatType stat : StatType.values()) {
				stats.put(stat.getId(), 0);
			}
		}
	}

	public PlayerLevelInfo getPlayerData(Player player) {
		return getPlayerData(player.getUUID());
	}

	public PlayerLevelInfo getPlayerData(UUID uuid) {
		// A record created here is not marked dirty; it reaches disk only after some mutator calls
		// setDirty.
		return playerData.computeIfAbsent(uuid, k -> new PlayerLevelInfo());
	}

	public void addStarEssence(Player player, long amount) {
		PlayerLevelInfo info = getPlayerData(player);
		info.starEssence += amount;
		setDirty();
	}

	public void spendStarEssence(Player player, long amount) {
		PlayerLevelInfo info = getPlayerData(player);
		// Clamped at zero rather than going negative: 40 essence minus 100 leaves 0.
		info.starEssence = Math.max(0, info.starEssence - amount);
		setDirty();
	}

	public boolean levelUp(Player player) {
		PlayerLevelInfo info = getPlayerData(player);
		long cost = getExperienceForNextLevel(info.level);
		// With too little essence nothing changes and no dirty mark is set; the caller sees false.
		if (info.starEssence < cost)
			return false;
		info.starEssence -= cost;
		info.level++;
		// Each successful level grants 3 unspent points.
		info.availablePoints += 3;
		setDirty();
		return true;
	}

	public void grantLevel(Player player, int amount) {
		PlayerLevelInfo info = getPlayerData(player);
		info.level += amount;
		// Same 3-points-per-level rate as levelUp, but no essence is charged, so 2 levels add 6
		// points.
		info.availablePoints += 3 * amount;
		setDirty();
	}

	public void setLevel(Player player, int level) {
		PlayerLevelInfo info = getPlayerData(player);
		// Only the level changes; points already granted stay, and values below 1 become 1.
		info.level = Math.max(1, level);
		setDirty();
	}

	public void setPoints(Player player, int points) {
		PlayerLevelInfo info = getPlayerData(player);
		info.availablePoints = Math.max(0, points);
		setDirty();
	}

	public void increaseStat(Player player, StatType stat) {
		PlayerLevelInfo info = getPlayerData(player);
		int current = info.stats.getOrDefault(stat.getId(), 0);
		info.stats.put(stat.getId(), current + 1);
		setDirty();
	}

	public void resetStats(Player player) {
		PlayerLevelInfo info = getPlayerData(player);
		for (StatType stat : StatType.values()) {
			info.stats.put(stat.getId(), 0);
		}
		setDirty();
	}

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
	 * Redistribute every allocated stat level back into available points,
	 * without touching Star Essence or the player's level. Returns the number
	 * of points that were redistributed (i.e. what was returned to the pool).
	 */
	public int redistribute(Player player) {
		PlayerLevelInfo info = getPlayerData(player);
		int totalSpent = 0;
		for (StatType stat : StatType.values()) {
			// Summed before the reset loop clears the stats, e.g. allocations of 2, 0 and 5 return
			// 7 points to the pool.
			totalSpent += info.stats.getOrDefault(stat.getId(), 0);
		}
		for (StatType stat : StatType.values()) {
			info.stats.put(stat.getId(), 0);
		}
		info.availablePoints += totalSpent;
		setDirty();
		return totalSpent;
	}

	/**
	 * Cost to level up from the given level (cost to go level -> level+1).
	 * Single source of truth shared with PlayerLevelData — 45*L^1.07 + 55.
	 */
	public long getExperienceForNextLevel(int level) {
		return PlayerLevelData.costForLevel(level);
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag playersList = new ListTag();
		for (Map.Entry<UUID, PlayerLevelInfo> entry : playerData.entrySet()) {
			CompoundTag playerTag = new CompoundTag();
			// Each player is stored as one compound in the "Players" list, with stats nested under
			// "Stats" by id.
			playerTag.putUUID("UUID", entry.getKey());
			PlayerLevelInfo info = entry.getValue();
			playerTag.putLong("StarEssence", info.starEssence);
			playerTag.putInt("Level", info.level);
			playerTag.putInt("AvailablePoints", info.availablePoints);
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
		ListTag playersList = tag.getList("Players", Tag.TAG_COMPOUND);
		for (int i = 0; i < playersList.size(); i++) {
			CompoundTag playerTag = playersList.getCompound(i);
			UUID uuid = playerTag.getUUID("UUID");
			PlayerLevelInfo info = new PlayerLevelInfo();
			info.starEssence = playerTag.getLong("StarEssence");
			info.level = playerTag.getInt("Level");
			info.availablePoints = playerTag.getInt("AvailablePoints");
			CompoundTag statsTag = playerTag.getCompound("Stats");
			// Only current StatType ids are read back. An id missing from the tag comes back as 0,
			// and stored ids no longer in the enum are dropped.
			for (StatType stat : StatType.values()) {
				info.stats.put(stat.getId(), statsTag.getInt(stat.getId()));
			}
			data.playerData.put(uuid, info);
		}
		return data;
	}

	public static WorldLevelData get(ServerLevel level) {
		// The factory uses the no-arg constructor when nothing is stored under DATA_NAME, and load
		// when a saved copy exists.
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(WorldLevelData::new, WorldLevelData::load),
				DATA_NAME
		);
	}

}
