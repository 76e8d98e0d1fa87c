package com.lanletix.sealedsouls.combat;

import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side store of each player's target-filter mode plus the shared predicate used
 * by every skill that selects entities to damage.
 * <p>
 * Storage is in-memory: {@code Map<UUID, AttackTargetMode>} keyed by player UUID.
 * Defaults to {@link AttackTargetMode#NEUTRAL_UP} when no entry is present.
 */
public class AttackTargetFilter {

    private static final Map<UUID, AttackTargetMode> MODES = new HashMap<>();

    public static AttackTargetMode getMode(UUID ownerUUID) {
        return MODES.getOrDefault(ownerUUID, AttackTargetMode.NEUTRAL_UP);
    }

    public static void setMode(Player owner, AttackTargetMode mode) {
        if (owner == null || mode == null) return;
        MODES.put(owner.getUUID(), mode);
    }

    /** Hostile mobs — {@link Monster} or any {@link Enemy} marker. */
    public static boolean isHostileMob(LivingEntity entity) {
        return entity instanceof Monster || entity instanceof Enemy;
    }

    /** Neutral mobs — {@link NeutralMob}. */
    public static boolean isNeutralMob(LivingEntity entity) {
        return entity instanceof NeutralMob;
    }

    /** Peaceful mobs — anything not a player, hostile, or neutral. */
    public static boolean isPeacefulMob(LivingEntity entity) {
        return !(entity instanceof Player)
            && !isHostileMob(entity)
            && !isNeutralMob(entity);
    }

    /** Whether an entity passes the active mode's filter for the caster. Bypasses ally checks. */
    public static boolean passesFilter(UUID ownerUUID, LivingEntity target) {
        AttackTargetMode mode = getMode(ownerUUID);
        return switch (mode) {
            case PLAYERS_ONLY -> target instanceof Player;
            case ALL -> true;
            case NEUTRAL_UP -> !isPeacefulMob(target);
            case HOSTILE_ONLY -> isHostileMob(target);
        };
    }

    /** True if the given entity is something skills are even allowed to consider hitting. */
    public static boolean isEligibleEntityType(LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof Player) return true;
        return entity instanceof Mob;
    }

    /**
     * Full guard for any AoE/target-selection loop. Returns {@code true} if the entity
     * should be skipped (ally, self, or filtered out by the active mode).
     */
    public static boolean shouldSkip(Player caster, LivingEntity entity) {
        if (caster == null || entity == null) return true;
        if (entity == caster) return true;
        if (!isEligibleEntityType(entity)) return true;

        ServerLevel level = caster.level() instanceof ServerLevel sl ? sl : null;

        if (entity instanceof Player player) {
            if (TeamManager.areAllies(caster, player)) return true;
            if (level != null && ClanManager.areAllies(caster, player, level)) return true;
        } else {
            Player owner = getTamedOwner(entity);
            if (owner != null) {
                if (owner.getUUID().equals(caster.getUUID())) return true;
                if (TeamManager.areAllies(caster, owner)) return true;
                if (level != null && ClanManager.areAllies(caster, owner, level)) return true;
            }
        }

        return !passesFilter(caster.getUUID(), entity);
    }

    /** Returns the {@link Player} owner of a tamed entity, or {@code null} if not owned by a player. */
    private static Player getTamedOwner(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamable
                && tamable.getOwner() instanceof Player player) {
            return player;
        }
        if (entity instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof Player player) {
            return player;
        }
        return null;
    }
}
