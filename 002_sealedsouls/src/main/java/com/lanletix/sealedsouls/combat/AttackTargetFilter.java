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
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;

/**
 * Static utility that manages per-player attack target mode settings and provides
 * helper methods for classifying mobs and filtering eligible targets.
 */
public class AttackTargetFilter {

    private static final Map<UUID, AttackTargetMode> MODES = new HashMap<>();

    /**
     * Returns the mode for the given player UUID, defaulting to {@link AttackTargetMode#NEUTRAL_UP}.
     */
    public static AttackTargetMode getMode(UUID ownerUUID) {
        return MODES.getOrDefault(ownerUUID, AttackTargetMode.NEUTRAL_UP);
    }

    /**
     * Sets the attack target mode for the given owner, only if both owner and mode are not null.
     */
    public static void setMode(Player owner, AttackTargetMode mode) {
        if (owner == null || mode == null) return;
        MODES.put(owner.getUUID(), mode);
    }

    /**
     * Returns true if the entity is hostile (implements Enemy or is a Monster).
     */
    public static boolean isHostileMob(LivingEntity entity) {
        return entity instanceof Monster
                || entity instanceof Enemy;
    }

    /**
     * Returns true if the entity implements NeutralMob (Enderman, etc.).
     */
    public static boolean isNeutralMob(LivingEntity entity) {
        return entity instanceof NeutralMob;
    }

    /**
     * Returns true if the entity is not a player, and is neither hostile nor neutral.
     */
    public static boolean isPeacefulMob(LivingEntity entity) {
        return !(entity instanceof Player)
                && !isHostileMob(entity)
                && !isNeutralMob(entity);
    }

    /**
     * Returns true if the entity is a caster-type mob: Witch, Evoker, or Illusioner.
     */
    public static boolean isCasterMob(LivingEntity entity) {
        return entity instanceof Witch
                || entity instanceof Evoker
                || entity instanceof Illusioner;
    }

    /**
     * Determines whether the given target entity passes the filter for the provided owner UUID,
     * based on the owner's current AttackTargetMode.
     */
    public static boolean passesFilter(UUID ownerUUID, LivingEntity target) {
        return switch (getMode(ownerUUID)) {
            case PLAYERS_ONLY -> target instanceof Player;
            case HOSTILE_ONLY -> isHostileMob(target);
            case NEUTRAL_UP -> !isPeacefulMob(target);
            case ALL -> true;
        };
    }

    /**
     * Returns true if the entity is a player or a mob; other entity categories are filtered out.
     */
    public static boolean isEligibleEntityType(LivingEntity entity) {
        if (entity == null) return false;
        // Exclude non-player, non-mob entities
        if (entity instanceof Player) return true;
        return entity instanceof Mob;
    }

    /**
     * Returns true when the target should be skipped: it is the caster, not a player or mob, an
     * ally through team/clan, a tamed/owned companion of the caster or of an ally through
     * team/clan, or rejected by the caster's attack target filter.
     *
     * <p>The clan check needs a ServerLevel, which is resolved from the caster's level; on the
     * client side the clan check is skipped.</p>
     */
    public static boolean shouldSkip(Player caster, LivingEntity entity) {
        if (caster == null || entity == null) return true;
        if (entity == caster) return true;
        if (!isEligibleEntityType(entity)) return true;

        ServerLevel serverLevel = caster.level() instanceof ServerLevel sl ? sl : null;

        if (entity instanceof Player targetPlayer) {
            if (TeamManager.areAllies(caster, targetPlayer)) return true;
            if (serverLevel != null && ClanManager.areAllies(caster, targetPlayer, serverLevel)) return true;
        } else {
            Player owner = getTamedOwner(entity);
            if (owner != null) {
                if (owner.getUUID().equals(caster.getUUID())) return true;
                if (TeamManager.areAllies(caster, owner)) return true;
                if (serverLevel != null && ClanManager.areAllies(caster, owner, serverLevel)) return true;
            }
        }

        return !passesFilter(caster.getUUID(), entity);
    }

    /** Returns the owning player of a tamed/owned mob (wolf, horse, etc.), or null. */
    private static Player getTamedOwner(LivingEntity entity) {
        if (entity instanceof TamableAnimal tamable
                && tamable.getOwner() instanceof Player owner) {
            return owner;
        }
        if (entity instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof Player owner) {
            return owner;
        }
        return null;
    }
}
