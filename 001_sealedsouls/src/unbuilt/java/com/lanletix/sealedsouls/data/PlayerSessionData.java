/*
 * Stores short-lived combat state for a player in one CompoundTag attached through
 * ModAttachments.SESSION_DATA: a passive cooldown, per-ability cooldowns, stacked effects, end
 * times for fury and a glacier shield, and a shield with amount, max and duration. Every accessor
 * goes through getTag, which creates and attaches an empty tag on first use. Cooldown end times
 * are compared against the level's game time, and a missing value reads as 0, which counts as
 * already expired.
 */
package com.lanletix.sealedsouls.data;

import com.lanletix.sealedsouls.ModAttachments;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Session state stored in ModAttachments.SESSION_DATA.
 * Holds passive cooldown, ability cooldowns, status effects and shields.
 */
public class PlayerSessionData {

    private static final String PASSIVE_COOLDOWN = "passive_cooldown";
    private static final String COOLDOWNS_KEY = "cooldowns";
    private static final String EFFECTS_KEY = "effects";
    private static final String SHIELD_KEY = "shield";

    /**
     * The other methods write into the returned tag in place and call setData only here.
     */
    private static CompoundTag getTag(Player player) {
        CompoundTag tag = player.getData(ModAttachments.SESSION_DATA.get());
        if (tag == null) {
            tag = new CompoundTag();
            player.setData(ModAttachments.SESSION_DATA.get(), tag);
        }
        return tag;
    }

    // ==================== Passive ====================

    public static void setPassiveCooldown(Player player, long endTimeMillis) {
        getTag(player).putLong(PASSIVE_COOLDOWN, endTimeMillis);
    }

    public static long getPassiveCooldown(Player player) {
        return getTag(player).getLong(PASSIVE_COOLDOWN);
    }

    public static boolean isPassiveOnCooldown(Player player) {
        // Compares game-time ticks to the stored value, so an end of 1200 means the cooldown holds
        // while game time is below 1200.
        return player.level().getGameTime() < getPassiveCooldown(player);
    }

    // ==================== Ability Cooldowns ====================

    public static void setCooldown(Player player, String abilityId, long endTimeMillis) {
        CompoundTag root = getTag(player);
        // getCompound hands back a fresh empty tag when the key is absent, so the put after
        // writing is what attaches a newly created cooldowns compound.
        CompoundTag cooldowns = root.getCompound(COOLDOWNS_KEY);
        cooldowns.putLong(abilityId, endTimeMillis);
        root.put(COOLDOWNS_KEY, cooldowns);
    }

    public static long getCooldown(Player player, String abilityId) {
        return getTag(player).getCompound(COOLDOWNS_KEY).getLong(abilityId);
    }

    public static boolean isOnCooldown(Player player, String abilityId) {
        return player.level().getGameTime() < getCooldown(player, abilityId);
    }

    public static float getCooldownRemaining(Player player, String abilityId) {
        long endTime = getCooldown(player, abilityId);
        // Zero means no cooldown was set for this ability, or it was cleared.
        if (endTime == 0) return 0f;

        long remaining = endTime - player.level().getGameTime();
        // Converts ticks to seconds at 20 per second: an end of 1000 at game time 900 gives 100 /
        // 20 = 5.0, and past ends clamp to 0.
        return Math.max(0f, remaining / 20f);
    }

    public static void clearCooldowns(Player player) {
        getTag(player).remove(COOLDOWNS_KEY);
    }

    // ==================== Status Effects ====================

    public static void setEffect(Player player, String effectId, int stacks, int duration) {
        CompoundTag root = getTag(player);
        CompoundTag effects = root.getCompound(EFFECTS_KEY);
        CompoundTag eff = new CompoundTag();
        eff.putInt("stacks", stacks);
        eff.putInt("duration", duration);
        // Overwrites any earlier entry for this id, replacing both stacks and duration.
        effects.put(effectId, eff);
        root.put(EFFECTS_KEY, effects);
    }

    public static CompoundTag getEffect(Player player, String effectId) {
        CompoundTag effects = getTag(player).getCompound(EFFECTS_KEY);
        // Returns null when absent rather than the empty tag getCompound would give, so callers
        // can tell that an effect is missing.
        return effects.contains(effectId) ? effects.getCompound(effectId) : null;
    }

    public static void removeEffect(Player player, String effectId) {
        CompoundTag root = getTag(player);
        CompoundTag effects = root.getCompound(EFFECTS_KEY);
        effects.remove(effectId);
        // Removes the effects key entirely once the last effect is gone, instead of leaving an
        // empty compound.
        if (effects.isEmpty()) {
            root.remove(EFFECTS_KEY);
        } else {
            root.put(EFFECTS_KEY, effects);
        }
    }

    public static Set<String> getEffectIds(Player player) {
        // Gives an empty set when no effects are stored, since the missing compound reads as
        // empty.
        return getTag(player).getCompound(EFFECTS_KEY).getAllKeys();
    }

    public static void clearEffects(Player player) {
        getTag(player).remove(EFFECTS_KEY);
    }

    // ==================== Fury ====================

    public static void setFuryEndTime(Player player, long endTimeTicks) {
        getTag(player).putLong("fury_end", endTimeTicks);
    }

    public static long getFuryEndTime(Player player) {
        return getTag(player).getLong("fury_end");
    }

    // ==================== Shield ====================

    public static void setGlacierShieldEndTime(Player player, long endTimeTicks) {
        getTag(player).putLong("glacier_shield_end", endTimeTicks);
    }

    public static long getGlacierShieldEndTime(Player player) {
        return getTag(player).getLong("glacier_shield_end");
    }

    public static void setShield(Player player, int amount, int max, int durationTicks) {
        CompoundTag root = getTag(player);
        // Reuses an existing shield compound and overwrites its three values.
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
        // Negative amounts are stored as 0, which hasShield reports as no shield.
        shield.putInt("amount", Math.max(0, amount));
        root.put(SHIELD_KEY, shield);
    }

    public static void tickShieldDuration(Player player) {
        CompoundTag root = getTag(player);
        CompoundTag shield = root.getCompound(SHIELD_KEY);
        if (shield.isEmpty()) return;
        // Counts down one tick per call; with duration 1 the value becomes 0 and the shield is
        // removed on this call.
        int dur = shield.getInt("duration") - 1;
        shield.putInt("duration", dur);
        // A depleted amount also ends the shield early, whatever duration remains.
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
