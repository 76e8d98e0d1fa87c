package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.level.StatType;

import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class PlayerLevelData {

	private final Player player;
	private final WorldLevelData worldData;
	private final WorldLevelData.PlayerLevelInfo info;

	public PlayerLevelData(Player player) {
		this.player = player;
		this.worldData = WorldDataManager.getLevelData(player);
		this.info = worldData != null ? worldData.getPlayerData(player) : null;
	}

	public long getStarEssence() {
		return this.info != null ? this.info.starEssence : 0L;
	}

	public int getLevel() {
		// Feature flag: with player leveling disabled, everyone stays at level 1
		if (!Config.playerLeveling()) return 1;
		return this.info != null ? this.info.level : 1;
	}

	/** Available allocation points. */
	public int getAvailablePoints() {
		return this.info != null ? this.info.availablePoints : 0;
	}

	/** Raw allocated level for a stat. Always 0 when player leveling is disabled. */
	public int getStatLevel(StatType stat) {
		if (this.info == null || !Config.playerLeveling()) return 0;
		return this.info.stats.getOrDefault(stat.getId(), 0);
	}

	/**
	 * Assigned stat levels. Empty when player leveling is disabled.
	 */
	public Map<String, Integer> getStats() {
		return this.info != null && Config.playerLeveling() ? this.info.stats : Map.of();
	}

	public void addStarEssence(long amount) {
		if (this.worldData != null)
			this.worldData.addStarEssence(this.player, amount);
	}

	public void spendStarEssence(long amount) {
		if (this.worldData != null)
			this.worldData.spendStarEssence(this.player, amount);
	}

	public boolean levelUp() {
		if (!Config.playerLeveling() || this.worldData == null)
			return false;
		return this.worldData.levelUp(this.player);
	}

	public void grantLevel(int amount) {
		if (this.worldData != null)
			this.worldData.grantLevel(this.player, amount);
	}

	public void setLevel(int level) {
		if (this.worldData != null)
			this.worldData.setLevel(this.player, level);
	}

	public void setPoints(int points) {
		if (this.worldData != null)
			this.worldData.setPoints(this.player, points);
	}

	public void addAvailablePoints(int points) {
		if (this.info != null) {
			this.info.availablePoints += points;
			this.worldData.setDirty();
		}
	}

	public void spendPoints(int points) {
		if (this.info != null) {
			this.info.availablePoints = Math.max(0, this.info.availablePoints - points);
			this.worldData.setDirty();
		}
	}

	public void increaseStat(StatType stat) {
		if (this.worldData != null && Config.playerLeveling())
			this.worldData.increaseStat(this.player, stat);
	}

	public void resetStats() {
		if (this.worldData != null)
			this.worldData.resetStats(this.player);
	}

	public void resetAll() {
		if (this.worldData != null)
			this.worldData.resetAll(this.player);
	}

	/**
	 * Redistribute every allocated stat level back into available points,
	 * without touching Star Essence or the player's level. Returns the number
	 * of points that were redistributed (i.e. what was returned to the pool).
	 */
	public int redistribute() {
		return this.worldData != null ? this.worldData.redistribute(this.player) : 0;
	}

	public long getExperienceForNextLevel() {
		return costForLevel(getLevel());
	}

	/**
	 * Cost to level up from the given level (cost to go level -> level+1).
	 * Single source of truth shared with WorldLevelData — 45*L^1.07 + 55.
	 */
	public static long costForLevel(int level) {
		return (long) (45.0 * Math.pow(level, 1.07) + 55.0);
	}

	public void save() {
		if (this.worldData != null)
			this.worldData.setDirty();
	}

	public static PlayerLevelData get(Player player) {
		if (player == null || player.level().isClientSide())
			return null;
		return new PlayerLevelData(player);
	}

}
