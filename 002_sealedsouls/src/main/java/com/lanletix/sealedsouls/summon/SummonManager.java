/*
 * Tracks each player's summoned mobs in static maps keyed by UUID: members per owner, slot cost,
 * wall-clock expiry, behaviour mode and owner. It also drives their combat and follow behaviour
 * through custom AI goals. addSummon or loadSummons registers an entity and calls resetAI, which
 * installs FindTargetGoal as the only target goal plus a melee or ranged attack goal and
 * FollowOwnerGoal. FindTargetGoal scores nearby candidates with targetScore and sets the mob's
 * target, and the attack goals pursue it only while shouldAttack still allows it. tickSummons,
 * called per player, expires, removes or leashes summons, and the mode commands and owner hit/hurt
 * hooks rewrite modes and targets in the same shared maps that the goals read every tick.
 */
package com.lanletix.sealedsouls.summon;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.character.CorpseLordAbilities;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.AttackTargetMode;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.entity.SwarmDroneEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Summon management system.
 * Works with the entity types SummonedZombie, SummonedSkeleton, SummonedHusk.
 */
public class SummonManager {

    /**
     * Owner UUID to that owner's summon entities. removeSummon and removeSummonDirect drop an
     * owner's entry once its set is empty, so containsKey doubles as "has any summons".
     * targetScore also iterates it to count allies on a target.
     */
    private static final Map<UUID, Set<LivingEntity>> PLAYER_SUMMONS = new HashMap<>();
    /**
     * Slot cost per summon UUID, written by addSummon and loadSummons. getUsedSlots and getSlots
     * fall back to 1 when an entry is absent.
     */
    private static final Map<UUID, Integer> SUMMON_SLOTS = new HashMap<>();
    /**
     * Expiry per summon UUID in System.currentTimeMillis milliseconds, written only by addSummon.
     * A summon with no entry is never expired by tickSummons' time check.
     */
    private static final Map<UUID, Long> SUMMON_EXPIRE_TIME = new HashMap<>();
    /**
     * Behaviour mode per summon UUID. Every read uses getOrDefault with AGGRESSIVE, so an
     * unregistered mob behaves as AGGRESSIVE. FindTargetGoal can rewrite an entry from TARGET back
     * to AGGRESSIVE.
     */
    private static final Map<UUID, SummonMode> SUMMON_MODES = new HashMap<>();
    /**
     * Summon UUID to owner UUID. Having a key here is exactly what isSummon tests, and
     * isFriendlyTarget and shouldAttack use it to find the owner.
     */
    private static final Map<UUID, UUID> SUMMON_OWNERS = new HashMap<>();

    // Constants for teleport distances
    private static final double TELEPORT_DISTANCE = 30.0;
    // AI tuning
    private static final double FOLLOW_DISTANCE = 15.0;
    private static final double DEFENSIVE_RANGE = 8.0;    // DEFENSIVE mode: engage radius around the owner and follow distance.
    private static final double ATTACK_RANGE = 20.0;      // target scan radius around the summon.
    private static final double BOW_RANGE = 32.0;         // ranged goal gives up on targets farther than this.
    private static final double LEASH_RANGE = 24.0;       // targets farther than this from the owner are ignored.
    private static final int RETARGET_INTERVAL = 20;      // re-evaluation interval while a target is held (ticks).
    /**
     * Example: if the held target scores 10, a challenger must score below 6 (10 - 4) to replace
     * it. A challenger at 7 leaves the current target in place.
     */
    private static final double RETARGET_HYSTERESIS = 4.0; // a fresh target must score this much better to steal a valid one.
    private static final double SCORE_THREAT_TO_OWNER = 12.0;  // bonus for targets attacking the owner
    private static final double SCORE_OWNER_FOCUS = 8.0;       // soft coordination bonus toward what the owner last attacked
    private static final double SCORE_THREAT_TO_ALLY = 5.0;    // bonus for targets attacking one of the owner's summons
    private static final double SCORE_LOW_HP = 4.0;            // finish what's nearly dead
    private static final double SCORE_PER_ALLY_ON_TARGET = 4.0; // soft swarming: prefer lonely targets, don't pile on
    /**
     * Compared against the owner's tickCount minus the tick of its last-hurt-by record, so the 100
     * ticks run on the owner's own counter.
     */
    private static final int OWNER_HURT_MEMORY_TICKS = 100;    // how long "this mob hurt the owner" counts (~5s)
    private static final long OWNER_FOCUS_TICKS = 100L;        // the owner's attack order stays valid this long
    /**
     * Counts consecutive melee ticks in which the squared distance did not drop by more than 0.25.
     * Any such drop, or being in swing range, resets the count.
     */
    private static final int STUCK_TICKS = 60;                 // melee: ~3s with no progress -> the target is out of reach
    private static final long UNREACHABLE_MEMORY_TICKS = 100L; // retarget block: ~5s
    private static final double FOLLOW_START = 6.0;            // idle re-approach to the owner starts here
    private static final double FOLLOW_STOP = 3.0;             // ...and stops here
    private static final double KITE_MIN = 5.0;                // ranged: retreat below this distance
    private static final int MELEE_INTERVAL = 20;              // melee swing cadence, 1s
    private static final int BOW_INTERVAL = 20;                // ranged shot cadence, 1s

    /**
     * The mode lives in SUMMON_MODES, and the summon entities also store it as a string.
     * loadSummons parses that string back with valueOf and falls back to AGGRESSIVE on a bad
     * value.
     */
    public enum SummonMode {
        DEFAULT,    // same targeting as AGGRESSIVE
        AGGRESSIVE, // attack valid targets on sight
        PASSIVE,    // attack nothing
        NEUTRAL,    // attack nothing
        DEFENSIVE,  // attack threats near the owner, stay close
        TARGET,     // attack the assigned target
        FOLLOW,     // same targeting as AGGRESSIVE
        STAY        // stand still
    }

    /**
     * Both accessors delegate to AttackTargetFilter, which keeps the mode per owner, so one
     * setting covers all of that player's summons.
     */
    public static AttackTargetMode getAttackTargetMode(UUID ownerUUID) {
        return AttackTargetFilter.getMode(ownerUUID);
    }

    public static void setAttackTargetMode(Player owner, AttackTargetMode mode) {
        AttackTargetFilter.setMode(owner, mode);
    }

    /**
     * Per-owner filter check, applied in shouldAttack only when the summon has a recorded owner,
     * and in onPlayerDamaged.
     */
    private static boolean passesAttackTargetFilter(UUID ownerUUID, LivingEntity target) {
        return AttackTargetFilter.passesFilter(ownerUUID, target);
    }

    /**
     * Type-level eligibility, checked first in shouldAttack and in onPlayerDamaged before any
     * owner-specific rule.
     */
    private static boolean isValidTarget(LivingEntity entity) {
        return AttackTargetFilter.isEligibleEntityType(entity);
    }

    // Soft coordination + stuck guard (entity id / expiry per owner and per mob)
    private static final Map<UUID, long[]> OWNER_FOCUS = new HashMap<>();
    /**
     * Each mob UUID maps to one {entity id, expiry game tick} pair. Marking a second target
     * replaces the first, so a mob remembers only its latest unreachable target.
     */
    private static final Map<UUID, long[]> UNREACHABLE = new HashMap<>();
    /**
     * Used with integer division in scaleDurationByMana. Example: 149 max mana gives 149 / 50 = 2
     * extra seconds, and anything below 50 gives none.
     */
    private static final int MANA_PER_EXTRA_SECOND = 50;

    /**
     * True only while the entity id matches the one stored by onPlayerAttack and the level's game
     * time is still before the stored expiry (hit time + 100 ticks).
     */
    private static boolean isOwnerFocus(Player owner, LivingEntity e) {
        long[] f = OWNER_FOCUS.get(owner.getUUID());
        return f != null && f[0] == e.getId() && owner.level().getGameTime() < f[1];
    }

    /**
     * Same shape as isOwnerFocus but keyed per mob, so one summon giving up on a target does not
     * stop its allies from choosing it.
     */
    private static boolean isUnreachable(Mob mob, LivingEntity e) {
        long[] u = UNREACHABLE.get(mob.getUUID());
        return u != null && u[0] == e.getId() && mob.level().getGameTime() < u[1];
    }

    /** Flags the target out-of-reach for this mob + drops it, forcing a fresh retarget. */
    private static void markUnreachable(Mob mob, LivingEntity e) {
        // The expiry is the current game time + 100 ticks. Clearing the target and stopping
        // navigation ends the melee goal through canContinueToUse. Until expiry, isUnreachable
        // keeps both attack goals' canUse and FindTargetGoal's scan from picking this entity
        // again.
        UNREACHABLE.put(mob.getUUID(), new long[]{e.getId(), mob.level().getGameTime() + UNREACHABLE_MEMORY_TICKS});
        mob.setTarget(null);
        mob.getNavigation().stop();
    }

    /**
     * Compares the owner's UUID with the recorded owner. An entity that is not a registered summon
     * maps to null, so the result is false.
     */
    private static boolean isOwnSummonOf(Player owner, LivingEntity e) {
        return owner.getUUID().equals(SUMMON_OWNERS.get(e.getUUID()));
    }

    /**
     * Being in a different level always counts as beyond the leash. Otherwise squared distances
     * are compared, so 24 blocks becomes 576, which avoids a square root.
     */
    private static boolean beyondLeash(Player owner, LivingEntity e) {
        return e.level() != owner.level() || e.distanceToSqr(owner) > LEASH_RANGE * LEASH_RANGE;
    }

    // =================== COMBAT AI ===================

    /**
     * Lower = better. Distance is the base, adjusted for threats to the owner or its
     * summons, the owner's current focus, low health and how many allies already engage it.
     */
    private static double targetScore(Mob mob, Player owner, LivingEntity e) {
        // Starts from the straight-line distance. Example: a zombie 10 blocks away that targets
        // the owner, is below 30% health and already has two other summons on it scores 10 - 12 -
        // 4 + 2 x 4 = 2. A lower score is better, so it beats an untouched mob 5 blocks away
        // scoring 5.
        double score = Math.sqrt(mob.distanceToSqr(e));
        // Only a Mob's current target counts as its victim. Other living entities can still count
        // as owner threats through the owner's last-hurt-by record below.
        LivingEntity victim = e instanceof Mob m ? m.getTarget() : null;
        boolean hurtOwner = owner.getLastHurtByMob() == e
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < OWNER_HURT_MEMORY_TICKS;
        // Threat to the owner and threat to an ally are exclusive branches, so a mob can get at
        // most one of the 12 or 5 bonuses.
        if (victim == owner || hurtOwner) {
            score -= SCORE_THREAT_TO_OWNER;
        } else if (victim != null && isOwnSummonOf(owner, victim)) {
            score -= SCORE_THREAT_TO_ALLY;
        }
        if (isOwnerFocus(owner, e)) score -= SCORE_OWNER_FOCUS;
        // The low-health bonus applies strictly below 30% of max health. Example: max 20 means
        // health under 6.
        if (e.getHealth() < e.getMaxHealth() * 0.3F) score -= SCORE_LOW_HP;
        int alliesOnIt = 0;
        // Counts every other summon of the same owner whose current target is e, adding 4 per ally
        // so the group spreads over several targets. This mob's own targeting is excluded.
        for (LivingEntity ally : PLAYER_SUMMONS.getOrDefault(owner.getUUID(), Collections.emptySet())) {
            if (ally != mob && ally instanceof Mob am && am.getTarget() == e) alliesOnIt++;
        }
        return score + alliesOnIt * SCORE_PER_ALLY_ON_TARGET;
    }

    /** Melee pursuit. Swings on its own cooldown and gives up on a target that stops
     *  getting closer. */
    public static class MeleeAttackGoal extends Goal {
        /**
         * The goal can only run on a target already set by FindTargetGoal, a command or an owner
         * hook. It never picks one itself.
         */
        private final Mob mob;
        private final double speedModifier;
        private LivingEntity target;
        /**
         * attackCooldown is not reset in start, so a swing cooldown carries over when the goal
         * restarts on a new target. repathTimer throttles navigation to every 10 ticks.
         */
        private int attackCooldown, repathTimer, stuckTicks;
        /**
         * Closest squared distance reached so far in this pursuit. start resets it to
         * Double.MAX_VALUE, so the first tick always counts as progress.
         */
        private double bestDistSqr;

        /**
         * MOVE and LOOK flags make this goal exclude FollowOwnerGoal and the idle look goals while
         * it runs. It sits at priority 1, so it preempts them.
         */
        public MeleeAttackGoal(Mob mob, double speedModifier) {
            this.mob = mob;
            this.speedModifier = speedModifier;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Caches the mob's current target for the run. A target this mob has marked
            // unreachable is refused until its memory expires.
            target = mob.getTarget();
            return target != null && target.isAlive()
                    && shouldAttack(mob, target) && !isUnreachable(mob, target);
        }

        @Override
        public boolean canContinueToUse() {
            // Identity comparison with the mob's target ends the goal as soon as anything swaps or
            // clears that target, including markUnreachable, FindTargetGoal or a mode command.
            return target != null && target.isAlive()
                    && mob.getTarget() == target && shouldAttack(mob, target);
        }

        @Override
        public void start() {
            // Paths immediately. repathTimer 0 also makes the first tick's predecrement reach -1,
            // so that tick re-paths as well.
            mob.getNavigation().moveTo(target, speedModifier);
            repathTimer = 0;
            stuckTicks = 0;
            bestDistSqr = Double.MAX_VALUE;
        }

        @Override
        public void tick() {
            mob.getLookControl().setLookAt(target, 30f, 30f);
            if (attackCooldown > 0) attackCooldown--;
            // Within swing range the mob attacks at most once per 20 ticks. It returns early, so
            // it neither re-paths nor advances the stuck counter while parked next to the target.
            if (mob.isWithinMeleeAttackRange(target)) {
                stuckTicks = 0; // parked for attacking is not stuck
                if (attackCooldown <= 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    mob.doHurtTarget(target);
                    attackCooldown = MELEE_INTERVAL;
                }
                return;
            }
            // Re-issuing the path every 10 ticks follows a moving target without recomputing a
            // path on every tick.
            if (--repathTimer <= 0) {
                mob.getNavigation().moveTo(target, speedModifier);
                repathTimer = 10;
            }
            // Stuck detection: no progress toward the target for STUCK_TICKS -> it's out of
            // reach. Stop chasing it and force a retarget.
            double d = mob.distanceToSqr(target);
            // The 0.25 margin is in squared blocks. Example: after reaching 16 (4 blocks), the mob
            // must get below 15.75 to count as progress. 60 consecutive ticks without that marks
            // the target unreachable.
            if (d < bestDistSqr - 0.25) {
                bestDistSqr = d;
                stuckTicks = 0;
            } else if (++stuckTicks >= STUCK_TICKS) {
                markUnreachable(mob, target);
            }
        }

        @Override
        public void stop() {
            // Stopping navigation keeps the mob from finishing the old path after the goal ends,
            // and clearing the field drops the reference.
            mob.getNavigation().stop();
            target = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Running tick on every game tick keeps cooldowns, repath timers and the stuck counter
            // measured in real ticks.
            return true;
        }
    }

    /** Ranged kiting: strafe and shoot within the attack radius, close in otherwise. */
    public static class RangedAttackGoal extends Goal {
        private final Skeleton skeleton;
        private final double speedModifier;
        /**
         * Inside this radius the skeleton stands, strafes and shoots, and outside it the skeleton
         * paths closer. resetAI passes 15.
         */
        private final float attackRadius;
        /**
         * seeTime and unseenTicks count consecutive ticks with and without line of sight.
         * strafingTime counts in-range ticks toward a possible direction flip, and -1 marks "not
         * strafing yet".
         */
        private int attackCooldown, seeTime, unseenTicks, repathTimer, strafingTime;
        private boolean strafingClockwise, strafingBackwards;

        public RangedAttackGoal(Skeleton skeleton, double speedModifier, float attackRadius) {
            this.skeleton = skeleton;
            this.speedModifier = speedModifier;
            this.attackRadius = attackRadius;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Gives up on targets more than 32 blocks away (true distance, not squared), besides the
         * shouldAttack and mode checks.
         */
        private boolean usable(LivingEntity target) {
            if (target == null || !target.isAlive() || !shouldAttack(skeleton, target)) return false;
            SummonMode mode = SUMMON_MODES.getOrDefault(skeleton.getUUID(), SummonMode.AGGRESSIVE);
            if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY) return false;
            return skeleton.distanceTo(target) <= BOW_RANGE;
        }

        @Override
        public boolean canUse() {
            // As in the melee goal, a target this skeleton has marked unreachable is refused at
            // start.
            LivingEntity target = skeleton.getTarget();
            return usable(target) && !isUnreachable(skeleton, target);
        }

        @Override
        public boolean canContinueToUse() {
            // Checks whatever target the skeleton holds now. tick also re-reads it, so a retarget
            // by FindTargetGoal switches targets without restarting the goal.
            return usable(skeleton.getTarget());
        }

        @Override
        public void start() {
            // strafingTime -1 lets the first in-range tick increment it to 0, starting a fresh
            // 20-tick cycle.
            seeTime = 0;
            unseenTicks = 0;
            repathTimer = 0;
            strafingTime = -1;
        }

        @Override
        public void tick() {
            // Read again each tick because another goal or a command may have changed or cleared
            // it since canContinueToUse.
            LivingEntity target = skeleton.getTarget();
            if (target == null) return;
            double distance = skeleton.distanceTo(target);
            boolean canSee = skeleton.getSensing().hasLineOfSight(target);
            if (attackCooldown > 0) attackCooldown--;

            // Track line of sight; give up on the target after a long time without it.
            if (canSee) {
                seeTime++;
                unseenTicks = 0;
            } else {
                seeTime = 0;
                // 120 consecutive ticks without sight gives up on the target. Any tick with sight
                // resets the count.
                if (++unseenTicks >= 120) {
                    markUnreachable(skeleton, target); // 6s with no line of sight
                    return;
                }
            }

            // Inclusive check: a target at exactly the attack radius counts as in range.
            if (canSee && !(distance > this.attackRadius)) {
                skeleton.getNavigation().stop();
                // Periodically maybe flip the strafe direction
                if (++strafingTime >= 20) {
                    if (skeleton.getRandom().nextFloat() < 0.3F) {
                        strafingClockwise = !strafingClockwise;
                    }
                    strafingTime = 0;
                }
                // Back off with hysteresis: retreat below KITE_MIN, stop retreating past
                // 0.75x the attack radius.
                if (distance < KITE_MIN) {
                    strafingBackwards = true;
                } else if (distance > this.attackRadius * 0.75F) {
                    strafingBackwards = false;
                }
                // Forward or backward input of 0.5 plus sideways 0.5, with each sign picked by the
                // two flags.
                skeleton.getMoveControl().strafe((float)(strafingBackwards ? -0.5 : 0.5),
                        (float)(strafingClockwise ? 0.5 : -0.5));
                skeleton.lookAt(target, 30f, 30f);
                // The skeleton needs 5 consecutive ticks of sight before shooting, then 20 ticks
                // between shots. A blocked shot flips the strafe side and retries after 5 ticks.
                if (seeTime >= 5 && attackCooldown <= 0) {
                    if (hasClearShot(skeleton, target)) {
                        skeleton.performRangedAttack(target, 1.0f);
                        attackCooldown = BOW_INTERVAL;
                    } else {
                        // Sidestep instead of shooting through a friendly
                        strafingClockwise = !strafingClockwise;
                        attackCooldown = 5;
                    }
                }
            } else {
                // Out of range or out of sight: close distance
                if (--repathTimer <= 0) {
                    skeleton.getNavigation().moveTo(target, speedModifier);
                    repathTimer = 10;
                }
                strafingTime = -1;
                skeleton.getLookControl().setLookAt(target, 30f, 30f);
            }
        }

        @Override
        public void stop() {
            // Zeroes the strafe input set during tick so the skeleton does not keep sidestepping
            // after the goal ends.
            skeleton.getNavigation().stop();
            skeleton.getMoveControl().strafe(0f, 0f);
            seeTime = 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }
    }

    /** True unless a friendly entity stands in the line from shooter to target. */
    private static boolean hasClearShot(Mob shooter, LivingEntity target) {
        // The segment runs from the shooter's eyes to the centre of the target's box. Candidates
        // come from the box spanning both points, grown by 1 block. Only entities isFriendlyTarget
        // accepts can block, and each one's box is grown by 0.3 before the clip test, so hostile
        // bystanders never block a shot.
        Vec3 from = shooter.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        AABB area = new AABB(from, to).inflate(1.0);
        for (LivingEntity e : shooter.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != shooter && e != target && e.isAlive())) {
            if (isFriendlyTarget(shooter, e)
                    && e.getBoundingBox().inflate(0.3).clip(from, to).isPresent()) {
                return false;
            }
        }
        return true;
    }

    /** The summon's target acquisition: scores nearby candidates and sets the best one. */
    public static class FindTargetGoal extends Goal {
        private final Mob mob;
        private final double range;
        private final UUID ownerUUID;
        /**
         * Starts at 0, so the first canUse decrements to -1 and scans at once.
         */
        private int cooldown;

        public FindTargetGoal(Mob mob, UUID ownerUUID, double range) {
            this.mob = mob;
            this.ownerUUID = ownerUUID;
            this.range = range;
            // Only the TARGET flag is set, so the goal runs in the target selector without
            // competing for movement or looking.
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Scan often while idle, less often while a target is held.
            if (--cooldown > 0) return false;
            // Example: with no target the next scan is 10 ticks away, with a target 20. The delay
            // is set before every early return, so scans stay throttled even when the owner is
            // missing.
            cooldown = mob.getTarget() == null ? 10 : RETARGET_INTERVAL;
            Player owner = mob.level().getPlayerByUUID(ownerUUID);
            // The owner must be a player in the mob's own level. Otherwise nothing is scanned or
            // dropped.
            if (owner == null) return false;
            SummonMode mode = SUMMON_MODES.getOrDefault(mob.getUUID(), SummonMode.AGGRESSIVE);

            LivingEntity current = mob.getTarget();
            // In TARGET mode no scan runs. When the assigned target is gone or dead, the mode
            // falls back to AGGRESSIVE and the target is cleared, so normal scanning resumes on
            // the next cycle.
            if (mode == SummonMode.TARGET) {
                // Explicit order: don't second-guess it, but fall back to AGGRESSIVE once
                // the target is gone
                if (current == null || !current.isAlive()) {
                    // Only the map entry changes here, and the mode string stored on the entity is
                    // left as it is.
                    SUMMON_MODES.put(mob.getUUID(), SummonMode.AGGRESSIVE);
                    mob.setTarget(null);
                }
                return false;
            }
            // These modes never acquire targets here, and targets they already hold are not
            // dropped by this goal.
            if (mode == SummonMode.NEUTRAL || mode == SummonMode.PASSIVE
                    || mode == SummonMode.STAY) {
                return false;
            }

            // Drop a current target that is dead, no longer attackable or beyond the leash
            if (current != null && (!current.isAlive()
                    || !shouldAttack(mob, current) || beyondLeash(owner, current))) {
                // Dropping first means the hysteresis check below is skipped, so the best
                // candidate is taken directly.
                mob.setTarget(null);
                current = null;
            }
            LivingEntity best = null;
            double bestScore = Double.MAX_VALUE;
            // Candidates must be within the owner's leash, reachable and in sight
            for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class,
                    mob.getBoundingBox().inflate(range),
                    e -> e != mob && e.isAlive())) {
                // Every registered summon, whatever its owner, is excluded from automatic
                // targeting.
                if (isSummon(e) || !shouldAttack(mob, e) || beyondLeash(owner, e)) continue;
                if (isUnreachable(mob, e) || !mob.getSensing().hasLineOfSight(e)) continue;
                // Only candidates passing every gate are scored, and the lowest score wins.
                double s = targetScore(mob, owner, e);
                if (s < bestScore) {
                    bestScore = s;
                    best = e;
                }
            }
            // When the best candidate is already the current target, nothing changes.
            if (best != null && best != current) {
                // A fresh target must be decisively better before a valid one is dropped
                if (current == null || bestScore < targetScore(mob, owner, current) - RETARGET_HYSTERESIS) {
                    mob.setTarget(best);
                }
                // canUse always returns false, so start and tick never run and all of the goal's
                // work is the side effect of setting the target.
                return false; // the scan itself sets the target; the goal never runs
            }
            return false;
        }
    }

    /** Walk back to the owner when the summon has nothing to do, re-pathing every 10 ticks. */
    public static class FollowOwnerGoal extends Goal {
        private final Mob mob;
        private final UUID ownerUUID;
        /**
         * Re-read from the level by every mayFollow call and cleared in stop, so tick always uses
         * the copy fetched in the same tick's check.
         */
        private Player owner;
        private int repathTimer;

        public FollowOwnerGoal(Mob mob, UUID ownerUUID) {
            this.mob = mob;
            this.ownerUUID = ownerUUID;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Any held target blocks following, leaving movement to the attack goals. STAY blocks it
         * too. DEFENSIVE and every other mode follow as long as the owner is present and not a
         * spectator.
         */
        private boolean mayFollow() {
            if (mob.getTarget() != null) return false; // combat goals own the legs
            SummonMode mode = SUMMON_MODES.getOrDefault(mob.getUUID(), SummonMode.AGGRESSIVE);
            if (mode == SummonMode.STAY) return false;
            owner = mob.level().getPlayerByUUID(ownerUUID);
            return owner != null && !owner.isSpectator();
        }

        // Hysteresis: start approaching past FOLLOW_START, stop at FOLLOW_STOP.
        @Override
        public boolean canUse() {
            // Squared comparison: following starts beyond 36 (6 blocks).
            return mayFollow() && mob.distanceToSqr(owner) > FOLLOW_START * FOLLOW_START;
        }

        @Override
        public boolean canContinueToUse() {
            // Following continues until within 9 (3 blocks). The gap between 6 and 3 keeps the
            // goal from starting and stopping every tick at one distance.
            return mayFollow() && mob.distanceToSqr(owner) > FOLLOW_STOP * FOLLOW_STOP;
        }

        @Override
        public void start() {
            // 0 makes the first tick's predecrement reach -1 and path at once.
            repathTimer = 0; // path on the first tick
        }

        @Override
        public void tick() {
            mob.getLookControl().setLookAt(owner, 10f, mob.getMaxHeadXRot());
            if (--repathTimer <= 0) {
                repathTimer = 10;
                // Catch-up jog past 10 blocks, a plain walk otherwise.
                double speed = mob.distanceToSqr(owner) > 100.0 ? 1.25 : 1.0;
                mob.getNavigation().moveTo(owner, speed);
            }
        }

        @Override
        public void stop() {
            // Ends any leftover path to the owner when a target appears or the owner comes within
            // 3 blocks.
            mob.getNavigation().stop();
            owner = null;
        }
    }

    // AI REGISTRATION

    public static void resetAI(Mob mob, Player player, UUID playerUUID) {
        // Clears every goal the entity's own type registered, then installs this class's set. In
        // the goal selector, lower numbers win. The attack goal (1) and follow goal (2) share MOVE
        // and LOOK, so combat preempts following, and both preempt the idle look goals at 7 and 8.
        if (mob == null) return;
        
        // Clear old goals/targets
        mob.targetSelector.getAvailableGoals().clear();
        mob.goalSelector.getAvailableGoals().clear();
        
        // Add basic AI
        mob.goalSelector.addGoal(0, new FloatGoal(mob));
        // Idle head movement while combat/follow goals are idle
        mob.goalSelector.addGoal(7, new LookAtPlayerGoal(mob, Player.class, 8F));
        mob.goalSelector.addGoal(8, new RandomLookAroundGoal(mob));
        
        // Movement towards targets
        if (mob instanceof Skeleton) {
            mob.goalSelector.addGoal(1, new RangedAttackGoal((Skeleton) mob, 1.0D, 15.0f));
        } else {
            mob.goalSelector.addGoal(1, new MeleeAttackGoal(mob, 1.0D));
        }

        // Follow owner (lower priority)
        mob.goalSelector.addGoal(2, new FollowOwnerGoal(mob, playerUUID));
        
        // Find targets
        mob.targetSelector.addGoal(1, new FindTargetGoal(mob, playerUUID, ATTACK_RANGE));
        
        // Mark as aggressive and start without a target.
        mob.setAggressive(true);
        // Starting without a target lets FindTargetGoal choose the first one under this class's
        // rules.
        mob.setTarget(null);
    }

    // =================== SUMMON LOADING (ONLY FOR NEW ENTITY TYPES) ===================

    public static void loadSummons(ServerLevel level) {
        // Re-registers summons already in the level after a load. Any exception is logged and the
        // method returns, so the world load continues. The ±30,000,000 box covers the full world
        // extent, and getEntitiesOfClass only finds entities currently loaded.
        try {
            SealedSouls.LOGGER.info("=== LOADING SUMMONS ===");
            int totalRestored = 0;
            
            // Get ALL summoned entities from the entire level
            List<LivingEntity> allSummons = new ArrayList<>();
            allSummons.addAll(level.getEntitiesOfClass(SummonedZombie.class, 
                new AABB(-30000000, -30000000, -30000000, 
                         30000000, 30000000, 30000000)));
            allSummons.addAll(level.getEntitiesOfClass(SummonedSkeleton.class, 
                new AABB(-30000000, -30000000, -30000000, 
                         30000000, 30000000, 30000000)));
            allSummons.addAll(level.getEntitiesOfClass(SummonedHusk.class, 
                new AABB(-30000000, -30000000, -30000000, 
                         30000000, 30000000, 30000000)));
            
            SealedSouls.LOGGER.info("Found {} summoned entities in world", allSummons.size());
            
            // For each player, restore their summons
            for (Player player : level.players()) {
                UUID playerUUID = player.getUUID();
                int restored = 0;
                
                for (LivingEntity entity : allSummons) {
                    UUID ownerUUID = null;
                    // Defaults used when an entity matches none of the three types. ownerUUID
                    // stays null, so such an entity is never registered.
                    int slots = 1;
                    SummonMode mode = SummonMode.AGGRESSIVE;
                    int lifeTicks = 0;
                    int maxLifeTicks = 0;
                    int duration = 0;

                    if (entity instanceof SummonedZombie zombie) {
                        ownerUUID = zombie.getOwnerUUID();
                        slots = zombie.getSlots();
                        lifeTicks = zombie.getLifeTicks();
                        maxLifeTicks = zombie.getMaxLifeTicks();
                        duration = zombie.getDuration();
                        try {
                            // valueOf throws for an unknown or null name, and both cases are
                            // caught and fall back to AGGRESSIVE.
                            mode = SummonMode.valueOf(zombie.getMode());
                        } catch (Exception e) {
                            mode = SummonMode.AGGRESSIVE;
                        }
                    } else if (entity instanceof SummonedSkeleton skeleton) {
                        ownerUUID = skeleton.getOwnerUUID();
                        slots = skeleton.getSlots();
                        lifeTicks = skeleton.getLifeTicks();
                        maxLifeTicks = skeleton.getMaxLifeTicks();
                        duration = skeleton.getDuration();
                        try {
                            mode = SummonMode.valueOf(skeleton.getMode());
                        } catch (Exception e) {
                            mode = SummonMode.AGGRESSIVE;
                        }
                    } else if (entity instanceof SummonedHusk husk) {
                        ownerUUID = husk.getOwnerUUID();
                        slots = husk.getSlots();
                        lifeTicks = husk.getLifeTicks();
                        maxLifeTicks = husk.getMaxLifeTicks();
                        duration = husk.getDuration();
                        try {
                            mode = SummonMode.valueOf(husk.getMode());
                        } catch (Exception e) {
                            mode = SummonMode.AGGRESSIVE;
                        }
                    }
                    
                    // Check if this summon belongs to this player
                    if (ownerUUID != null && ownerUUID.equals(playerUUID) && entity.isAlive()) {
                        PLAYER_SUMMONS.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(entity);
                        SUMMON_OWNERS.put(entity.getUUID(), playerUUID);
                        SUMMON_SLOTS.put(entity.getUUID(), slots);
                        SUMMON_MODES.put(entity.getUUID(), mode);
                        
                        // Reset AI for restored summon
                        if (entity instanceof Mob mob) {
                            resetAI(mob, player, playerUUID);
                            // The translatable name takes the owner's name and the entity's
                            // current name as arguments and stays visible above the summon.
                            entity.setCustomName(Component.translatable(
                                "message.sealedsouls.summon.owned_name",
                                player.getName(),
                                entity.getName()
                            ));
                            entity.setCustomNameVisible(true);
                            restored++;
                        }
                    }
                }
                
                if (restored > 0) {
                    SealedSouls.LOGGER.info("Restored {} summons for player {}", restored, player.getName().getString());
                    totalRestored += restored;
                }
            }
            
            SealedSouls.LOGGER.info("✅ Restored {} summons total", totalRestored);
            SealedSouls.LOGGER.info("=== LOAD COMPLETE ===");
            
        } catch (Exception e) {
            SealedSouls.LOGGER.error("Error loading summons: ", e);
        }
    }

    // =================== SUMMON MANAGEMENT ===================

    public static void addSummon(Player player, LivingEntity summon, int durationSeconds, int slots) {
        // Registration runs only on the server side, and a client-side call just logs and returns.
        if (!(player.level() instanceof ServerLevel)) {
            SealedSouls.LOGGER.warn("Cannot add summon: not a server level");
            return;
        }
        
        UUID playerUUID = player.getUUID();
        UUID summonUUID = summon.getUUID();
        
        // Duplicate check by set membership. Re-adding the same entity is refused, so its duration
        // and slots are not reset.
        if (PLAYER_SUMMONS.containsKey(playerUUID) && PLAYER_SUMMONS.get(playerUUID).contains(summon)) {
            SealedSouls.LOGGER.warn("Summon already exists: {}", summon.getName().getString());
            return;
        }

        // The duration is scaled by accessories before both clocks below are derived from it.
        durationSeconds = AccessoryMechanics.scaleSummonDuration(player, durationSeconds);
        // Example: 30 scaled seconds gives an expiry of now + 30000 ms. tickSummons removes the
        // summon after that wall-clock time.
        long expireTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        
        // Set owner and basic data for new entity types
        if (summon instanceof SummonedZombie zombie) {
            zombie.setOwner(playerUUID);
            zombie.setSlots(slots);
            zombie.setMode("AGGRESSIVE");
            zombie.setDuration(durationSeconds);
            // The entity also gets a tick budget of seconds x 20, for example 30 s gives 600
            // ticks, alongside the wall-clock expiry in the map.
            zombie.setLifeTicks(durationSeconds * 20);
            zombie.setMaxLifeTicks(durationSeconds * 20);
        } else if (summon instanceof SummonedSkeleton skeleton) {
            skeleton.setOwner(playerUUID);
            skeleton.setSlots(slots);
            skeleton.setMode("AGGRESSIVE");
            skeleton.setDuration(durationSeconds);
            skeleton.setLifeTicks(durationSeconds * 20);
            skeleton.setMaxLifeTicks(durationSeconds * 20);
        } else if (summon instanceof SummonedHusk husk) {
            husk.setOwner(playerUUID);
            husk.setSlots(slots);
            husk.setMode("AGGRESSIVE");
            husk.setDuration(durationSeconds);
            husk.setLifeTicks(durationSeconds * 20);
            husk.setMaxLifeTicks(durationSeconds * 20);
        }
        
        // Every registration map is filled. Mode starts as AGGRESSIVE, so FindTargetGoal begins
        // scanning at once.
        PLAYER_SUMMONS.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(summon);
        SUMMON_SLOTS.put(summonUUID, slots);
        SUMMON_EXPIRE_TIME.put(summonUUID, expireTime);
        SUMMON_MODES.put(summonUUID, SummonMode.AGGRESSIVE);
        SUMMON_OWNERS.put(summonUUID, playerUUID);

        // Accessory health scaling is applied before AI reset, for every summon type including
        // drones.
        AccessoryMechanics.applySummonHealth(player, summon);
        
        // SwarmDroneEntity keeps its own AI
        if (summon instanceof Mob mob && !(summon instanceof SwarmDroneEntity)) {
            resetAI(mob, player, playerUUID);
        }
        
        // getSummonCount already includes this summon, since registration happened above.
        SealedSouls.LOGGER.info("✅ Added summon: {} ({} slots), total: {}", 
            summon.getName().getString(), slots, getSummonCount(player));
    }

    /**
     * Unregisters only and leaves the entity in the world. tickSummons and removeSummonDirect
     * discard the entity themselves.
     */
    public static void removeSummon(Player player, LivingEntity summon) {
        if (player == null || summon == null) {
            SealedSouls.LOGGER.warn("removeSummon: player or summon is null!");
            return;
        }
        
        UUID playerUUID = player.getUUID();
        UUID summonUUID = summon.getUUID();
        
        // Removing the empty set keeps the rule that an owner key exists only while that owner has
        // summons.
        if (PLAYER_SUMMONS.containsKey(playerUUID)) {
            PLAYER_SUMMONS.get(playerUUID).remove(summon);
            if (PLAYER_SUMMONS.get(playerUUID).isEmpty()) {
                PLAYER_SUMMONS.remove(playerUUID);
            }
        }
        
        SUMMON_SLOTS.remove(summonUUID);
        SUMMON_EXPIRE_TIME.remove(summonUUID);
        SUMMON_MODES.remove(summonUUID);
        SUMMON_OWNERS.remove(summonUUID);
        
        SealedSouls.LOGGER.info("🗑️ Removed summon from manager: {}", summon.getName().getString());
    }

    /**
     * Works without knowing the owner. If the owner is a player in the summon's level, the call
     * delegates to removeSummon and returns there. Only the ownerless path reaches the entity
     * removal at the end.
     */
    public static void removeSummonDirect(LivingEntity summon) {
        if (summon == null) return;
        UUID summonUUID = summon.getUUID();
        Player owner = getSummonOwner(summon);
        
        if (owner != null) {
            removeSummon(owner, summon);
            return;
        }

        SUMMON_SLOTS.remove(summonUUID);
        SUMMON_EXPIRE_TIME.remove(summonUUID);
        SUMMON_MODES.remove(summonUUID);
        SUMMON_OWNERS.remove(summonUUID);
        
        // Searches every owner's set because the owner could not be resolved. Breaking right after
        // the removal means the entry-set iterator is not advanced after the map changed.
        for (Map.Entry<UUID, Set<LivingEntity>> entry : PLAYER_SUMMONS.entrySet()) {
            if (entry.getValue().remove(summon)) {
                if (entry.getValue().isEmpty()) {
                    PLAYER_SUMMONS.remove(entry.getKey());
                }
                break;
            }
        }
        
        // Dead or already removed entities are not removed a second time.
        if (summon.isAlive()) {
            summon.remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Unregisters every summon of the player but leaves the entities in the world.
     */
    public static void clearSummons(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        // Iterates over a copy because removeSummon mutates the set and can remove it from the map
        // mid-loop.
        for (LivingEntity summon : new ArrayList<>(PLAYER_SUMMONS.get(playerUUID))) {
            removeSummon(player, summon);
        }
    }

    /**
     * Expects one call per player. Expired and dead summons are gathered first and removed after
     * the loop, since removing them while iterating the live set would break the iteration.
     */
    public static void tickSummons(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        long currentTime = System.currentTimeMillis();
        
        List<LivingEntity> toRemove = new ArrayList<>();
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            UUID summonUUID = summon.getUUID();
            
            Long expireTime = SUMMON_EXPIRE_TIME.get(summonUUID);
            // The check is in wall-clock milliseconds, so it advances even when the server skips
            // ticks. A summon with no expiry entry only leaves through death.
            if (expireTime != null && currentTime > expireTime) {
                toRemove.add(summon);
                continue;
            }
            
            if (!summon.isAlive()) {
                toRemove.add(summon);
                continue;
            }
            
            // Only summons that are alive and not expired get leash and mode upkeep.
            checkSummonState(player, summon);
        }
        
        for (LivingEntity summon : toRemove) {
            // The death hook runs for both expired and dead summons before the entity is discarded
            // and unregistered.
            CorpseLordAbilities.onSummonDeath(player, summon);
            if (summon.isAlive()) {
                summon.remove(Entity.RemovalReason.KILLED);
            }
            removeSummon(player, summon);
        }
    }

    /**
     * Per-tick leash upkeep by mode. STAY stops navigation every call. DEFENSIVE teleports back
     * beyond 30 blocks and walks back beyond 8. Every other mode only teleports beyond 30 and then
     * clears the target.
     */
    private static void checkSummonState(Player owner, LivingEntity summon) {
        if (owner == null || summon == null) return;

        // Swarm drones have their own AI and range system — don't interfere
        if (summon instanceof SwarmDroneEntity) return;

        SummonMode mode = SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);
        
        // Navigation is stopped on each call, so paths set by commands or hooks do not move a
        // staying summon.
        if (mode == SummonMode.STAY) {
            if (summon instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            return;
        }
        
        if (mode == SummonMode.DEFENSIVE) {
            double distance = owner.distanceTo(summon);
            if (distance > TELEPORT_DISTANCE) {
                // The spot is 2 blocks along the owner's look vector with Y forced to the owner's
                // feet. Example: an owner looking straight up lands the summon almost on the
                // owner's own x and z.
                Vec3 teleportPos = owner.position().add(owner.getLookAngle().scale(2.0));
                summon.teleportTo(teleportPos.x, owner.getY(), teleportPos.z);
            } else if (distance > DEFENSIVE_RANGE) {
                if (summon instanceof Mob mob) {
                    mob.getNavigation().moveTo(owner, 1.0D);
                }
            }
            return;
        }

        double distance = owner.distanceTo(summon);
        if (distance > TELEPORT_DISTANCE) {
            Vec3 teleportPos = owner.position().add(owner.getLookAngle().scale(2.0));
            summon.teleportTo(teleportPos.x, owner.getY(), teleportPos.z);

            // After a teleport the target is cleared so FindTargetGoal rescans from the new spot.
            // A TARGET-mode summon therefore drops its order back to AGGRESSIVE on the next scan.
            if (summon instanceof Mob mob) mob.setTarget(null);
        }
    }

    // =================== COMMAND CONTROL ===================

    public static void setDefault(Player player) {
        // Every mode command follows the same pattern: do nothing without summons, set the mode
        // for all of the player's summons, clear targets and paths so the new mode starts fresh,
        // then show an action-bar message.
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;

        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.DEFAULT);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }

        player.displayClientMessage(Component.translatable(
                "command.sealedsouls.summon.mode_default"), true);
    }

    /**
     * Same pattern as setDefault, with AGGRESSIVE. FindTargetGoal picks targets again on its next
     * scan.
     */
    public static void setAggressive(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.AGGRESSIVE);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "command.sealedsouls.summon.mode_aggressive"), true);
    }

    /**
     * PASSIVE blocks shouldAttack, so both attack goals stop. FollowOwnerGoal still runs.
     */
    public static void setPassive(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.PASSIVE);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "command.sealedsouls.summon.mode_passive"), true);
    }

    /**
     * NEUTRAL blocks shouldAttack and scanning just like PASSIVE, and onPlayerAttack and
     * onPlayerDamaged skip it as well.
     */
    public static void setNeutral(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.NEUTRAL);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "command.sealedsouls.summon.mode_neutral"), true);
    }

    /**
     * Besides the mode change, checkSummonState then keeps these summons within 8 blocks, and
     * shouldAttack only allows threats near the owner.
     */
    public static void setDefensive(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.DEFENSIVE);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "message.sealedsouls.summon.mode_defensive_ranged"), true);
    }

    /**
     * FOLLOW targets like AGGRESSIVE in every shown check. Only the mode name and the message
     * differ.
     */
    public static void setFollow(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.FOLLOW);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "command.sealedsouls.summon.mode_follow"), true);
    }

    /**
     * checkSummonState then stops navigation every tick, and FollowOwnerGoal and both attack goals
     * refuse to run.
     */
    public static void setStay(Player player) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), SummonMode.STAY);
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "command.sealedsouls.summon.mode_stay"), true);
    }

    /**
     * Summons for which the target is friendly are skipped, and the refusal message repeats for
     * each of them. The orders message is sent even if every summon was skipped.
     */
    public static void setTarget(Player player, LivingEntity target) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            if (isFriendlyTarget(summon, target)) {
                player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.summon.cannot_attack_ally"), true);
                continue;
            }
            
            // TARGET mode makes shouldAttack accept only this exact target and stops
            // FindTargetGoal from replacing it until it dies or is cleared.
            SUMMON_MODES.put(summon.getUUID(), SummonMode.TARGET);
            if (summon instanceof Mob mob) {
                mob.setTarget(target);
                mob.getNavigation().moveTo(target, 1.2);
            }
        }
        
        player.displayClientMessage(Component.translatable(
            "message.sealedsouls.summon.attack_orders_given"), true);
    }

    /**
     * Called when the owner hits something. The hit is remembered as the owner's focus for 100
     * game ticks. Summons that hold no target and may fight adopt it when it is within the owner's
     * leash, and summons already fighting only feel the 8-point focus bonus in targetScore.
     */
    public static void onPlayerAttack(Player player, LivingEntity target) {
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        
        if (target == null) return;
        
        // Ignore hits on the player's own summons
        if (isSummon(target) && isOwnSummonOf(player, target)) return;
        // Record the owner's attack order (soft coordination) and auto-engage idle summons
        OWNER_FOCUS.put(playerUUID, new long[]{target.getId(), player.level().getGameTime() + OWNER_FOCUS_TICKS});
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SummonMode mode = getSummonMode(summon);
            if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY
                    || mode == SummonMode.NEUTRAL || isFriendlyTarget(summon, target)) continue;
            // The attack goals still check shouldAttack before acting on the adopted target, and
            // FindTargetGoal drops it on its next scan if it fails.
            if (summon instanceof Mob mob && mob.getTarget() == null && !beyondLeash(player, target)) {
                mob.setTarget(target);
            }
        }
    }

    /** Hurt reflex: summons jump the owner's attacker, with the same target filter and
     *  leash gates as auto-aggro (passive and staying summons stay out of it). */
    public static void onPlayerDamaged(Player player, LivingEntity attacker) {
        // Called when the owner takes damage. Unlike onPlayerAttack, summons already holding a
        // target are redirected too, unless they are busy with another live mob that is itself
        // targeting the owner.
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return;
        if (attacker == null) return;
        if (!isValidTarget(attacker)) return;
        if (!passesAttackTargetFilter(playerUUID, attacker)) return;
        if (beyondLeash(player, attacker)) return;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SummonMode mode = getSummonMode(summon);
            if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY
                    || mode == SummonMode.NEUTRAL || isFriendlyTarget(summon, attacker)) continue;
            if (summon instanceof Mob mob) {
                // Don't leave the owner's fight to come swat a distractor
                LivingEntity current = mob.getTarget();
                // Example: a summon fighting a zombie that targets the owner ignores a skeleton
                // shooting the owner. A summon fighting something else switches to the skeleton.
                boolean busyWithThreat = current != null && current.isAlive() && current != attacker
                        && current instanceof Mob cm && cm.getTarget() == player;
                if (!busyWithThreat) mob.setTarget(attacker);
            }
        }
    }

    // =================== UTILITY METHODS ===================

    public static boolean isFriendlyTarget(LivingEntity summon, LivingEntity target) {
        // Checks in order: the owner, the owner's other summons, allied players by team or clan,
        // then tamed or owned creatures of the owner or of an allied player. A summon with no
        // recorded owner has no friends.
        if (summon == null || target == null) return false;
        
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        if (ownerUUID == null) return false;
        
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return true;
        }
        
        if (isSummon(target)) {
            UUID targetOwnerUUID = SUMMON_OWNERS.get(target.getUUID());
            if (targetOwnerUUID != null && targetOwnerUUID.equals(ownerUUID)) {
                return true;
            }
        }
        
        // Ally checks need the owner as a player in the summon's level. If the owner is absent,
        // only the two UUID checks above can return true.
        Player owner = summon.level().getPlayerByUUID(ownerUUID);
        if (owner == null) return false;

        // Ally players: team or clan mates are off-limits
        ServerLevel serverLevel = summon.level() instanceof ServerLevel sl ? sl : null;
        if (target instanceof Player targetPlayer) {
            return TeamManager.areAllies(owner, targetPlayer)
                    || (serverLevel != null && ClanManager.areAllies(owner, targetPlayer, serverLevel));
        }

        // A tamable with a non-player owner who is not this owner falls through to the
        // OwnableEntity check below.
        if (target instanceof TamableAnimal tamable && tamable.getOwner() != null) {
            if (tamable.getOwner().getUUID().equals(ownerUUID)) return true;
            if (tamable.getOwner() instanceof Player ownerPlayer) {
                return TeamManager.areAllies(owner, ownerPlayer)
                        || (serverLevel != null && ClanManager.areAllies(owner, ownerPlayer, serverLevel));
            }
        }
        if (target instanceof OwnableEntity ownable && ownable.getOwner() != null) {
            if (ownable.getOwner().getUUID().equals(ownerUUID)) return true;
            if (ownable.getOwner() instanceof Player ownerPlayer) {
                return TeamManager.areAllies(owner, ownerPlayer)
                        || (serverLevel != null && ClanManager.areAllies(owner, ownerPlayer, serverLevel));
            }
        }

        return false;
    }

    /**
     * The central gate used by both attack goals and FindTargetGoal. It checks type eligibility
     * and the owner's filter, excludes the owner, then applies mode rules. DEFAULT, AGGRESSIVE and
     * FOLLOW reach the final friendliness check.
     */
    public static boolean shouldAttack(LivingEntity summon, LivingEntity target) {
        if (summon == null || target == null) return false;

        if (!isValidTarget(target)) return false;
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        // Summons with no recorded owner skip the filter and the owner exclusion, leaving only the
        // type and mode rules.
        if (ownerUUID != null && !passesAttackTargetFilter(ownerUUID, target)) return false;

        // Never target the owner player via AI or auto-aggro.
        if (ownerUUID != null && target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return false;
        }

        SummonMode mode = SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);

        if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY) return false;
        if (mode == SummonMode.NEUTRAL) return false;

        // In TARGET mode only the mob's current target, matched by UUID, may be attacked. Every
        // other entity is refused, which keeps the summon on its order.
        if (mode == SummonMode.TARGET) {
            if (summon instanceof Mob mob) {
                LivingEntity targetEntity = mob.getTarget();
                if (targetEntity != null && targetEntity.getUUID().equals(target.getUUID())) {
                    return !isFriendlyTarget(summon, target);
                }
            }
            return false;
        }

        // Example: a monster 7.5 blocks from the owner may be attacked, while one at 8.0 may not
        // because the comparison is strict. Threats also include players, and non-threats are
        // always refused.
        if (mode == SummonMode.DEFENSIVE) {
            Player owner = summon.level().getPlayerByUUID(ownerUUID);
            boolean isThreat = target instanceof Monster || target instanceof Enemy || target instanceof Player;
            if (owner != null && isThreat) {
                double distToOwner = target.distanceTo(owner);
                if (distToOwner < DEFENSIVE_RANGE) return !isFriendlyTarget(summon, target);
            }
            return false;
        }

        return !isFriendlyTarget(summon, target);
    }

    /**
     * Sums slot costs, with 1 for any summon lacking an entry. Example: summons costing 1 and 3
     * give 4.
     */
    public static int getUsedSlots(Player player) {
        if (player == null) return 0;
        UUID playerUUID = player.getUUID();
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) return 0;
        
        int totalSlots = 0;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            int slots = SUMMON_SLOTS.getOrDefault(summon.getUUID(), 1);
            totalSlots += slots;
        }
        return totalSlots;
    }

    /**
     * Counts entities, not slots.
     */
    public static int getSummonCount(Player player) {
        if (player == null) return 0;
        UUID playerUUID = player.getUUID();
        return PLAYER_SUMMONS.getOrDefault(playerUUID, Collections.emptySet()).size();
    }

    /**
     * Example: base 30 seconds with 240 max mana gives 30 + 240 / 50 = 34 seconds.
     */
    public static int scaleDurationByMana(Player player, int baseSeconds) {
        int maxMana = PlayerStatsData.getMaxMana(player);
        return baseSeconds + (maxMana / MANA_PER_EXTRA_SECOND); // 100 mana → 2 extra seconds
    }

    /**
     * Returns the map's own set rather than a copy, so removals show through. With no summons it
     * returns the immutable Collections.emptySet.
     */
    public static Set<LivingEntity> getSummons(Player player) {
        UUID playerUUID = player.getUUID();
        return PLAYER_SUMMONS.getOrDefault(playerUUID, Collections.emptySet());
    }

    /**
     * Unknown summons count as 1 slot, matching getUsedSlots.
     */
    public static int getSlots(UUID summonUUID) {
        return SUMMON_SLOTS.getOrDefault(summonUUID, 1);
    }

    /**
     * True for a summon of any owner, based only on the UUID being registered.
     */
    public static boolean isSummon(LivingEntity entity) {
        if (entity == null) return false;
        return SUMMON_OWNERS.containsKey(entity.getUUID());
    }

    /**
     * Returns null when the summon is unregistered or when its owner is not a player in the
     * summon's level.
     */
    public static Player getSummonOwner(LivingEntity summon) {
        if (summon == null) return null;
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        if (ownerUUID == null) return null;
        return summon.level().getPlayerByUUID(ownerUUID);
    }

    /**
     * Unregistered entities read as AGGRESSIVE, matching the default used everywhere else.
     */
    public static SummonMode getSummonMode(LivingEntity summon) {
        return SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);
    }

    /**
     * Delegates to TargetUtil with the given range.
     */
    public static LivingEntity getPlayerTarget(Player player, double range) {
        return TargetUtil.lookedAt(player, range);
    }

}
