package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.ModAttachments;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class PlayerSessionData {

	private static final String PASSIVE_COOLDOWN = "passive_cooldown";
	private static final String COOLDOWNS_KEY = "cooldowns";
	/**
	 * Safety cap: any cooldown remaining longer than ~24h of ticks is treated
	 * as a corrupt timestamp and cleared.
	 */
	private static final long MAX_PLAUSIBLE_COOLDOWN_TICKS = 20L * 60 * 60 * 24;
	private static final String EFFECTS_KEY = "effects";
	private static final String SHIELD_KEY = "shield";

	private static CompoundTag getTag(Player player) {
		CompoundTag tag = player.getData(ModAttachments.SESSION_DATA.get());
		if (tag == null) {
			tag = new CompoundTag();
			player.setData(ModAttachments.SESSION_DATA.get(), tag);
		}
		return tag;
	}

	public static void setPassiveCooldown(Player player, long endTimeMillis) {
		getTag(player).putLong(PASSIVE_COOLDOWN, endTimeMillis);
	}

	public static long getPassiveCooldown(Player player) {
		return getTag(player).getLong(PASSIVE_COOLDOWN);
	}

	public static boolean isPassiveOnCooldown(Player player) {
		return player.level().getGameTime() < getPassiveCooldown(player);
	}

	// ---------------------------------------------------------------------
	// Ability cooldowns — stored as absolute game-time end ticks in a
	// separate "cooldowns" sub-tag (abilityId -> endGameTime), apart from
	// effect durations, which live in their own "effects" sub-tag and are
	// cleared separately (clearEffects vs clearCooldowns).
	// ---------------------------------------------------------------------

	public static void setCooldown(Player player, String abilityId, long endGameTick) {
		CompoundTag root = getTag(player);
		CompoundTag cooldowns = root.getCompound(COOLDOWNS_KEY);
		cooldowns.putLong(abilityId, endGameTick);
		root.put(COOLDOWNS_KEY, cooldowns);
	}

	public static long getCooldown(Player player, String abilityId) {
		long endTick = getTag(player).getCompound(COOLDOWNS_KEY).getLong(abilityId);
		if (endTick <= 0) {
			return 0;
		}
		long now = player.level().getGameTime();
		// A stored end-tick absurdly far in the future is treated as corrupt —
		// clean it up rather than lock the ability forever.
		if (endTick - now > MAX_PLAUSIBLE_COOLDOWN_TICKS) {
			CompoundTag root = getTag(player);
			CompoundTag cooldowns = root.getCompound(COOLDOWNS_KEY);
			cooldowns.remove(abilityId);
			root.put(COOLDOWNS_KEY, cooldowns);
			return 0;
		}
		return endTick;
	}

	public static boolean isOnCooldown(Player player, String abilityId) {
		return player.level().getGameTime() < getCooldown(player, abilityId);
	}

	/**
	 * Remaining cooldown in seconds (for HUD display). 0 = ready. Never negative,
	 * so a missing/short timestamp can never report a bogus positive remainder.
	 */
	public static float getCooldownRemaining(Player player, String abilityId) {
		long endTime = getCooldown(player, abilityId);
		if (endTime == 0) {
			return 0;
		}
		long remaining = endTime - player.level().getGameTime();
		return Math.max(0, remaining / 20.0f);
	}

	public static void clearCooldowns(Player player) {
		getTag(player).remove(COOLDOWNS_KEY);
	}

	public static void setEffect(Player player, String effectId, int stacks, int duration) {
		CompoundTag root = getTag(player);
		CompoundTag effects = root.getCompound(EFFECTS_KEY);
		CompoundTag eff = new CompoundTag();
		eff.putInt("stacks", stacks);
		eff.putInt("duration", duration);
		effects.put(effectId, eff);
		root.put(EFFECTS_KEY, effects);
	}

	public static CompoundTag getEffect(Player player, String effectId) {
		CompoundTag effects = getTag(player).getCompound(EFFECTS_KEY);
		return effects.contains(effectId) ? effects.getCompound(effectId) : null;
	}

	public static void removeEffect(Player player, String effectId) {
		CompoundTag root = getTag(player);
		CompoundTag effects = root.getCompound(EFFECTS_KEY);
		effects.remove(effectId);
		if (effects.isEmpty()) {
			root.remove(EFFECTS_KEY);
		} else {
			root.put(EFFECTS_KEY, effects);
		}
	}

	public static Set<String> getEffectIds(Player player) {
		return getTag(player).getCompound(EFFECTS_KEY).getAllKeys();
	}

	public static void clearEffects(Player player) {
		getTag(player).remove(EFFECTS_KEY);
	}

	/** Tick-based: absolute gameTime when Fury expires. 0 = inactive. */
	public static void setFuryEndTime(Player player, long endTimeTicks) {
		getTag(player).putLong("fury_end", endTimeTicks);
	}

	/** Tick-based: returns 0 if not raging. */
	public static long getFuryEndTime(Player player) {
		return getTag(player).getLong("fury_end");
	}

	/** Tick-based: absolute gameTime when Glacier shield expires. 0 = inactive. */
	public static void setGlacierShieldEndTime(Player player, long endTimeTicks) {
		getTag(player).putLong("glacier_shield_end", endTimeTicks);
	}

	public static long getGlacierShieldEndTime(Player player) {
		return getTag(player).getLong("glacier_shield_end");
	}

	public static void setShield(Player player, int amount, int max, int durationTicks) {
		CompoundTag root = getTag(player);
		CompoundTag shield = root.getCompound(SHIELD_KEY);
		shield.putInt("amount", amount);
		shield.putInt("max", max);
		shield.putInt("duration", durationTicks);
		root.put(SHIELD_KEY, shield);
	}

	public static int getShieldAmount(Player player) {
		CompoundTag shield = getTag(player).getCompound(SHIELD_KEY);
		return shield.getInt("amount");
	}

	public static int getShieldMax(Player player) {
		CompoundTag shield = getTag(player).getCompound(SHIELD_KEY);
		return shield.getInt("max");
	}

	public static int getShieldDuration(Player player) {
		CompoundTag shield = getTag(player).getCompound(SHIELD_KEY);
		return shield.getInt("duration");
	}

	public static void setShieldAmount(Player player, int amount) {
		CompoundTag root = getTag(player);
		CompoundTag shield = root.getCompound(SHIELD_KEY);
		shield.putInt("amount", Math.max(0, amount));
		root.put(SHIELD_KEY, shield);
	}

	/**
	 * Decrements the shield's remaining duration; when it hits zero (or the shield
	 * is already empty) the whole shield tag is cleared.
	 */
	public static void tickShieldDuration(Player player) {
		CompoundTag root = getTag(player);
		CompoundTag shield = root.getCompound(SHIELD_KEY);
		if (shield.isEmpty()) {
			return;
		}
		int dur = shield.getInt("duration") - 1;
		shield.putInt("duration", dur);
		if (dur <= 0 || shield.getInt("amount") <= 0) {
			root.remove(SHIELD_KEY);
		} else {
			root.put(SHIELD_KEY, shield);
		}
	}

	public static void clearShield(Player player) {
		getTag(player).remove(SHIELD_KEY);
	}

	public static boolean hasShield(Player player) {
		CompoundTag shield = getTag(player).getCompound(SHIELD_KEY);
		return shield.getInt("amount") > 0;
	}

}
