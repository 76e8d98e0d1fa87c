package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.world.entity.player.Player;

/**
 * Shared helper for cooldowns measured in ticks.
 */
public final class AbilityChargeUtil {

    private AbilityChargeUtil() {
    }

    /**
     * Applies the player's Cooldown Reduction stat to a duration: {@code Math.round(baseTicks * (1 - cdr))}.
     *
     * @param player    the caster
     * @param baseTicks the duration before any reduction
     * @return the reduced duration, never less than 1 tick
     */
    public static long applyCooldownReduction(Player player, long baseTicks) {
        double cdMultiplier = 1.0 - PlayerStatsData.getCooldownReduction(player);
        return Math.max(1L, Math.round(baseTicks * cdMultiplier));
    }
}
