package com.lanletix.sealedsouls.combat;

/**
 * Per-player attack-target filter mode.
 * <p>
 * Decides which entity classes the caster's skills will damage. Allies (team, clan,
 * and tamed-ally checks) are always skipped regardless of mode.
 */
public enum AttackTargetMode {
    /** Non-friendly players only. */
    PLAYERS_ONLY,
    /** Every non-friendly player and mob. */
    ALL,
    /** Default: hostile + neutral mobs + non-friendly players. Peaceful mobs skipped. */
    NEUTRAL_UP,
    /** Hostile mobs ({@link net.minecraft.world.entity.monster.Monster} / {@link net.minecraft.world.entity.monster.Enemy}) only. */
    HOSTILE_ONLY
}
