package com.lanletix.sealedsouls.summon;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.character.CorpseLordAbilities;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.AttackTargetMode;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Manages summoned minions for the Corpse Lord character.
 * 
 * - Owner, slots, mode and lifetime are stored on the summoned entity
 * - Summons can be restored from the level and get their AI rebuilt
 * - Only targets that pass the owner's attack target filter are attacked
 */
public class SummonManager {
    
    // Map: Player UUID -> Set of summons
    private static final Map<UUID, Set<LivingEntity>> PLAYER_SUMMONS = new HashMap<>();
    
    // Map: Summon UUID -> Slots used
    private static final Map<UUID, Integer> SUMMON_SLOTS = new HashMap<>();
    
    // Map: Summon UUID -> Expiry time (milliseconds)
    private static final Map<UUID, Long> SUMMON_EXPIRE_TIME = new HashMap<>();
    
    // Map: Summon UUID -> Mode
    private static final Map<UUID, SummonMode> SUMMON_MODES = new HashMap<>();
    
    // Map: Summon UUID -> Owner UUID (reverse lookup)
    private static final Map<UUID, UUID> SUMMON_OWNERS = new HashMap<>();
    
    // Constants
    private static final double TELEPORT_DISTANCE = 30.0;
    /**
     * Distances are in blocks. TELEPORT_DISTANCE must stay larger than FOLLOW_DISTANCE and
     * DEFENSIVE_RANGE, or the summon would teleport before it ever walks back.
     */
    private static final double FOLLOW_DISTANCE = 15.0;
    /**
     * FindTargetGoal skips targets farther than this from the owner, while shouldAttack requires
     * them to be strictly closer.
     */
    private static final double DEFENSIVE_RANGE = 8.0; // Range for DEFENSIVE mode
    private static final double ATTACK_RANGE = 20.0; // Range for melee summons
    private static final double BOW_RANGE = 32.0; // Range for ranged summons
    
    // ==================== TARGET FILTERING (delegiert an AttackTargetFilter) ====================
    
    /**
     * Gibt den aktuellen AttackTargetMode für den Owner zurück
     */
    public static AttackTargetMode getAttackTargetMode(UUID ownerUUID) {
        return AttackTargetFilter.getMode(ownerUUID);
    }
    
    /**
     * Setzt den AttackTargetMode für den Owner
     */
    public static void setAttackTargetMode(Player owner, AttackTargetMode mode) {
        AttackTargetFilter.setMode(owner, mode);
    }
    
    /**
     * Prüft ob ein Target gemäß dem AttackTargetMode des Owners angegriffen werden darf.
     */
    private static boolean passesAttackTargetFilter(UUID ownerUUID, LivingEntity target) {
        return AttackTargetFilter.passesFilter(ownerUUID, target);
    }
    
    /**
     * Prüft ob der Entity-Typ des Targets grundsätzlich angegriffen werden darf
     */
    private static boolean isValidTarget(LivingEntity entity) {
        return AttackTargetFilter.isEligibleEntityType(entity);
    }
    
    // ==================== CUSTOM AI GOALS ====================
    
    /**
     * Custom Melee Attack Goal for summons
     */
    public static class MeleeAttackGoal extends Goal {
        /**
         * Replaces the vanilla melee goal. It only attacks while shouldAttack agrees, so mode
         * changes stop an attack on the next check.
         */
        private final Mob mob;
        private final double speedModifier;
        private LivingEntity target;
        private int attackCooldown;
        
        public MeleeAttackGoal(Mob mob, double speedModifier) {
            this.mob = mob;
            this.speedModifier = speedModifier;
            this.attackCooldown = 0;
            // Holding MOVE and LOOK keeps the look-around goals at lower priority from running
            // while it is active.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        
        @Override
        public boolean canUse() {
            // The goal never picks its own target; it only acts on the target set by
            // FindTargetGoal, setTarget or the owner's combat events.
            target = mob.getTarget();
            return target != null && target.isAlive() && 
                   shouldAttack(mob, target);
        }
        
        @Override
        public boolean canContinueToUse() {
            return target != null && target.isAlive() && 
                   shouldAttack(mob, target);
        }
        
        @Override
        public void start() {
            if (target != null) {
                mob.getNavigation().moveTo(target, speedModifier);
            }
        }
        
        @Override
        public void tick() {
            if (target != null && target.isAlive()) {
                mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
                
                // Check if in melee range (compared against the squared distance)
                double distance = mob.distanceToSqr(target);
                // This is compared against the squared distance, so melee reaches about 1.41
                // blocks (sqrt 2).
                double attackRange = 2.0; // Close enough for melee
                
                if (distance <= attackRange) {
                    // In range - attack
                    if (--attackCooldown <= 0) {
                        mob.doHurtTarget(target);
                        attackCooldown = 20; // 1 second cooldown
                    }
                } else {
                    // Move closer
                    mob.getNavigation().moveTo(target, speedModifier);
                    attackCooldown = 0;
                }
            } else {
                // A dead target is cleared here so FindTargetGoal can pick a new one.
                mob.setTarget(null);
            }
        }
        
        @Override
        public void stop() {
            mob.getNavigation().stop();
            target = null;
            attackCooldown = 0;
        }
    }
    
    /**
     * Custom Ranged Attack Goal for summoned skeletons
     * Makes skeletons stop at distance and shoot arrows
     */
    public static class RangedAttackGoal extends Goal {
        /**
         * Handles ranged combat for skeleton summons. It backs off under 3 blocks, closes in
         * beyond attackRadius, and holds still and shoots in between.
         */
        private final Skeleton skeleton;
        private final double speedModifier;
        private final float attackRadius;
        private int attackCooldown;
        private int seeTime;
        private boolean strafingClockwise;
        private boolean strafingBackwards;
        private int strafingTime;
        
        public RangedAttackGoal(Skeleton skeleton, double speedModifier, float attackRadius) {
            this.skeleton = skeleton;
            this.speedModifier = speedModifier;
            this.attackRadius = attackRadius;
            this.attackCooldown = 0;
            this.seeTime = 0;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        
        @Override
        public boolean canUse() {
            LivingEntity target = skeleton.getTarget();
            if (target == null || !target.isAlive()) {
                return false;
            }
            
            // Check if we should attack
            if (!shouldAttack(skeleton, target)) {
                return false;
            }
            
            // Don't use ranged if in PASSIVE mode or watching (STAY) mode
            SummonMode mode = SUMMON_MODES.getOrDefault(skeleton.getUUID(), SummonMode.AGGRESSIVE);
            if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY) {
                return false;
            }
            
            // Use bow range instead of attack range
            double distance = skeleton.distanceTo(target);
            // Starting needs more than 2 blocks of distance, but continuing has no lower bound.
            // Once started, the goal keeps running up close and uses the back-off branch instead.
            return distance <= BOW_RANGE && distance > 2.0; // Don't shoot if too close
        }
        
        @Override
        public boolean canContinueToUse() {
            LivingEntity target = skeleton.getTarget();
            if (target == null || !target.isAlive()) {
                return false;
            }
            
            // Check if we should still attack
            if (!shouldAttack(skeleton, target)) {
                return false;
            }
            
            // Stop if switched to PASSIVE or STAY mode
            SummonMode mode = SUMMON_MODES.getOrDefault(skeleton.getUUID(), SummonMode.AGGRESSIVE);
            if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY) {
                return false;
            }
            
            double distance = skeleton.distanceTo(target);
            // Keep going if within bow range
            return distance <= BOW_RANGE;
        }
        
        @Override
        public void start() {
            // Don't move towards target, stay still to shoot
            skeleton.getNavigation().stop();
            this.attackCooldown = 0;
            this.seeTime = 0;
        }
        
        @Override
        public void tick() {
            LivingEntity target = skeleton.getTarget();
            if (target == null) return;
            
            double distance = skeleton.distanceTo(target);
            boolean canSee = skeleton.getSensing().hasLineOfSight(target);
            
            if (canSee) {
                // seeTime counts consecutive ticks with line of sight and resets to 0 whenever
                // sight is lost.
                this.seeTime++;
            } else {
                this.seeTime = 0;
            }
            
            // Only act once the target has been visible for a few ticks
            if (this.seeTime < 5) {
                return;
            }
            
            // Look at target
            skeleton.getLookControl().setLookAt(target, 30.0F, 30.0F);
            
            this.strafingTime--;
            if (this.strafingTime <= 0) {
                // Re-rolls to a value from 20 to 49 ticks.
                this.strafingTime = 20 + skeleton.getRandom().nextInt(30);
                this.strafingClockwise = !this.strafingClockwise;
                this.strafingBackwards = !this.strafingBackwards;
            }
            
            // Too close (< 3 blocks)
            if (distance < 3.0) {
                // Move away while keeping eye on target
                skeleton.getNavigation().moveTo(
                    skeleton.getX() - (target.getX() - skeleton.getX()),
                    skeleton.getY(),
                    skeleton.getZ() - (target.getZ() - skeleton.getZ()),
                    this.speedModifier
                );
                return;
            }
            
            // Move closer if too far (> attack radius)
            if (distance > this.attackRadius) {
                skeleton.getNavigation().moveTo(target, this.speedModifier);
                return;
            }
            
            // In range - stop and shoot!
            skeleton.getNavigation().stop();
            
            // The cooldown only counts down on in-range ticks without a shot. A shot at tick t is
            // followed by the next at t+21. Backing off or approaching pauses the countdown.
            if (this.attackCooldown <= 0) {
                skeleton.performRangedAttack(target, 1.0F);
                this.attackCooldown = 20; // 1 second cooldown
            } else {
                this.attackCooldown--;
            }
        }
        
        @Override
        public void stop() {
            this.skeleton.getNavigation().stop();
            this.attackCooldown = 0;
            this.seeTime = 0;
        }
    }
    
    /**
     * Custom Find Target Goal - picks the nearest visible target that is not friendly
     * Respects the AttackTargetMode for controlling which targets are valid
     * and respects Team/Clan ally relationships.
     */
    public static class FindTargetGoal extends Goal {
        /**
         * Selects targets for a summon. It never attacks by itself; the attack goals act on
         * whatever target it sets.
         */
        private final Mob mob;
        private final double range;
        private final UUID ownerUUID;
        private LivingEntity target;
        private int cooldown;
        
        public FindTargetGoal(Mob mob, UUID ownerUUID, double range) {
            this.mob = mob;
            this.ownerUUID = ownerUUID;
            this.range = range;
            this.cooldown = 0;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }
        
        @Override
        public boolean canUse() {
            // A living target is kept until it dies or is replaced elsewhere. This goal does not
            // switch to a closer one.
            if (mob.getTarget() != null && mob.getTarget().isAlive()) {
                return false; // Already has target
            }
            
            // Pre-decrement, so the first call scans at once. After that a scan happens on every
            // 10th call while the summon has no target.
            if (--cooldown > 0) {
                return false; // On cooldown
            }
            
            cooldown = 10; // Check every 0.5 seconds
            
            target = findNearestValidTarget();
            return target != null;
        }
        
        @Override
        public void start() {
            if (target != null) {
                mob.setTarget(target);
            }
        }
        
        @Override
        public boolean canContinueToUse() {
            LivingEntity current = mob.getTarget();
            // This only checks that the target is alive. Mode checks are left to the attack goals
            // through shouldAttack.
            return current != null && current.isAlive();
        }
        
        /**
         * Picks the closest candidate by squared distance. Squaring keeps the order and avoids a
         * square root.
         */
        private LivingEntity findNearestValidTarget() {
            LivingEntity nearest = null;
            double nearestDist = Double.MAX_VALUE;
            
            // Get owner
            Player owner = mob.level().getPlayerByUUID(ownerUUID);
            // If the owner is not in the same level, the summon never acquires targets on its own.
            if (owner == null) return null;
            
            // Get summon mode
            SummonMode mode = SUMMON_MODES.getOrDefault(mob.getUUID(), SummonMode.AGGRESSIVE);
            
            // NEUTRAL mode doesn't auto-target
            if (mode == SummonMode.NEUTRAL) {
                return null;
            }
            
            // Search for valid targets
            for (LivingEntity entity : mob.level().getEntitiesOfClass(
                    LivingEntity.class,
                    mob.getBoundingBox().inflate(range),
                    e -> e != mob && e.isAlive()
            )) {
                // NEVER target other summons
                if (isSummon(entity)) continue;
                
                // Check the owner's attack target filter
                boolean passesFilter = passesAttackTargetFilter(ownerUUID, entity);
                
                // DEFENSIVE mode: only target entities near the owner that pass the filter
                if (mode == SummonMode.DEFENSIVE) {
                    double distToOwner = entity.distanceTo(owner);
                    if (distToOwner > DEFENSIVE_RANGE || !passesFilter) {
                        continue;
                    }
                }
                
                // For AGGRESSIVE/DEFAULT modes, still check the filter
                if ((mode == SummonMode.AGGRESSIVE || mode == SummonMode.DEFAULT) && !passesFilter) {
                    continue;
                }
                
                // Don't target friendly entities (owner, own summons, Team/Clan allies)
                if (isFriendlyTarget(mob, entity)) continue;
                
                // Line of sight check
                if (!mob.hasLineOfSight(entity)) continue;
                
                double dist = mob.distanceToSqr(entity);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = entity;
                }
            }
            
            return nearest;
        }
        
        @Override
        public void stop() {
            // Clearing the target here also drops targets set by setTarget or owner combat events
            // whenever this goal stops.
            mob.setTarget(null);
            mob.getNavigation().stop();
            target = null;
            cooldown = 0;
        }
    }
    
    /**
     * Entfernt ALLE Default Goals und ersetzt sie mit custom Goals,
     * damit vanilla AI die Summons nicht übersteuert.
     */
    public static void resetAI(Mob mob, Player player, UUID playerUUID) {
        // Rebuilds the summon's AI from scratch; the player argument is not read.
        if (mob == null) return;
        
        // Clear ALL existing goals
        mob.targetSelector.getAvailableGoals().clear();
        mob.goalSelector.getAvailableGoals().clear();
        
        // Add basic goals (float, look)
        mob.goalSelector.addGoal(0, new FloatGoal(mob));
        mob.goalSelector.addGoal(7, new LookAtPlayerGoal(mob, Player.class, 8.0F));
        mob.goalSelector.addGoal(8, new RandomLookAroundGoal(mob));
        
        // Add custom attack goals
        if (mob instanceof Skeleton skeleton) {
            // Skeleton: Use ranged attack
            mob.goalSelector.addGoal(1, new RangedAttackGoal(skeleton, 1.0D, 15.0F));
        } else {
            // Zombie/Husk: Use melee attack
            mob.goalSelector.addGoal(1, new MeleeAttackGoal(mob, 1.0D));
        }
        
        // Add custom target goal
        mob.targetSelector.addGoal(1, new FindTargetGoal(mob, playerUUID, 20.0D));
        
        // Reset aggressive state
        mob.setAggressive(true);
        // Clearing the target forces a fresh pick under the new goals, so no target from the old
        // AI carries over.
        mob.setTarget(null);
    }
    
    // ==================== PERSISTENCE ====================
    
    /**
     * Restore summons from the summoned entities in the level
     * and rebuild their AI.
     */
    public static void loadSummons(ServerLevel level) {
        // Everything runs in one try block. An exception stops the restore for all remaining
        // players and is only logged.
        try {
            SealedSouls.LOGGER.info("=== LOADING SUMMONS ===");
            
            int totalRestored = 0;
            
            // Find ALL summoned entities in this level
            List<LivingEntity> allSummons = new java.util.ArrayList<>();
            // A box of ±30,000,000 on every axis covers the whole world area, but only entities
            // that are currently loaded are returned.
            allSummons.addAll(level.getEntitiesOfClass(
                    com.lanletix.sealedsouls.entity.SummonedZombie.class,
                    new net.minecraft.world.phys.AABB(-30e6, -30e6, -30e6, 30e6, 30e6, 30e6)
            ));
            allSummons.addAll(level.getEntitiesOfClass(
                    com.lanletix.sealedsouls.entity.SummonedSkeleton.class,
                    new net.minecraft.world.phys.AABB(-30e6, -30e6, -30e6, 30e6, 30e6, 30e6)
            ));
            allSummons.addAll(level.getEntitiesOfClass(
                    com.lanletix.sealedsouls.entity.SummonedHusk.class,
                    new net.minecraft.world.phys.AABB(-30e6, -30e6, -30e6, 30e6, 30e6, 30e6)
            ));
            
            SealedSouls.LOGGER.info("Found {} summoned entities in world", allSummons.size());
            
            // For each player, restore their summons
            for (net.minecraft.world.entity.player.Player player : level.players()) {
                UUID playerUUID = player.getUUID();
                int restored = 0;
                
                for (LivingEntity entity : allSummons) {
                    UUID ownerUUID = null;
                    int slots = 1; // Default
                    SummonMode mode = SummonMode.AGGRESSIVE; // Default
                    int lifeTicks = 0; // Default
                    int maxLifeTicks = 0; // Default
                    int duration = 0; // Default
                    
                    // Read owner and state from the summoned entity
                    if (entity instanceof com.lanletix.sealedsouls.entity.SummonedZombie zombie) {
                        ownerUUID = zombie.getOwnerUUID();
                        slots = zombie.getSlots();
                        lifeTicks = zombie.getLifeTicks();
                        maxLifeTicks = zombie.getMaxLifeTicks();
                        duration = zombie.getDuration();
                        try {
                            // The mode is stored as an enum constant name. An unknown name throws,
                            // so it falls back to AGGRESSIVE, the same as a fresh summon.
                            mode = SummonMode.valueOf(zombie.getMode());
                        } catch (Exception e) {
                            mode = SummonMode.AGGRESSIVE;
                        }
                    } else if (entity instanceof com.lanletix.sealedsouls.entity.SummonedSkeleton skeleton) {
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
                    } else if (entity instanceof com.lanletix.sealedsouls.entity.SummonedHusk husk) {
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
                        // Restore to memory maps
                        PLAYER_SUMMONS.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(entity);
                        SUMMON_OWNERS.put(entity.getUUID(), playerUUID);
                        SUMMON_SLOTS.put(entity.getUUID(), slots);
                        SUMMON_MODES.put(entity.getUUID(), mode);
                        
                        // AI komplett neu aufbauen: ersetzt vanilla Goals durch custom Goals
                        if (entity instanceof Mob mob) {
                            // Needed after every load so the restored summon runs the custom goals
                            // again, even if it was saved with different ones.
                            resetAI(mob, player, playerUUID);
                            
                            // Ensure custom name is visible
                            entity.setCustomName(
                                    Component.translatable("message.sealedsouls.summon.owned_name",
                                                           player.getName(), entity.getName())
                            );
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
    
    // ==================== PUBLIC API ====================
    
    /**
     * Fügt einen Summon hinzu, speichert seine Daten auf der Entity
     * und baut seine AI neu auf.
     */
    public static void addSummon(Player player, LivingEntity summon, int durationSeconds, int slots) {
        // Summon state only exists on the server. Client-side calls are ignored.
        if (!(player.level() instanceof ServerLevel)) {
            SealedSouls.LOGGER.warn("Cannot add summon: not a server level");
            return;
        }
        
        UUID playerUUID = player.getUUID();
        UUID summonUUID = summon.getUUID();
        
        // Check if already registered
        if (PLAYER_SUMMONS.containsKey(playerUUID) && PLAYER_SUMMONS.get(playerUUID).contains(summon)) {
            SealedSouls.LOGGER.warn("Summon already exists: {}", summon.getName().getString());
            return;
        }
        
        // Calculate expiry time
        long expireTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        
        // Store owner and state on the entity
        if (summon instanceof com.lanletix.sealedsouls.entity.SummonedZombie zombie) {
            zombie.setOwner(playerUUID);
            zombie.setSlots(slots);
            // Written as the enum constant name so loadSummons can parse it back with
            // SummonMode.valueOf.
            zombie.setMode("AGGRESSIVE");
            zombie.setDuration(durationSeconds);
            // Converted at 20 ticks per second; 60 seconds is 1200 ticks.
            zombie.setLifeTicks(durationSeconds * 20);
            zombie.setMaxLifeTicks(durationSeconds * 20);
        } else if (summon instanceof com.lanletix.sealedsouls.entity.SummonedSkeleton skeleton) {
            skeleton.setOwner(playerUUID);
            skeleton.setSlots(slots);
            skeleton.setMode("AGGRESSIVE");
            skeleton.setDuration(durationSeconds);
            skeleton.setLifeTicks(durationSeconds * 20);
            skeleton.setMaxLifeTicks(durationSeconds * 20);
        } else if (summon instanceof com.lanletix.sealedsouls.entity.SummonedHusk husk) {
            husk.setOwner(playerUUID);
            husk.setSlots(slots);
            husk.setMode("AGGRESSIVE");
            husk.setDuration(durationSeconds);
            husk.setLifeTicks(durationSeconds * 20);
            husk.setMaxLifeTicks(durationSeconds * 20);
        }
        
        PLAYER_SUMMONS.computeIfAbsent(playerUUID, k -> new HashSet<>()).add(summon);
        SUMMON_SLOTS.put(summonUUID, slots);
        SUMMON_EXPIRE_TIME.put(summonUUID, expireTime);
        SUMMON_MODES.put(summonUUID, SummonMode.AGGRESSIVE);
        SUMMON_OWNERS.put(summonUUID, playerUUID);
        
        // AI komplett neu aufbauen
        if (summon instanceof Mob mob) {
            resetAI(mob, player, playerUUID);
        }
        
        SealedSouls.LOGGER.info("✅ Added summon: {} ({} slots), total: {}", 
                                summon.getName().getString(), slots, getSummonCount(player));
    }
    
    /**
     * Entfernt einen Summon aus dem Manager
     */
    public static void removeSummon(Player player, LivingEntity summon) {
        // A null player or summon is logged and ignored.
        if (player == null || summon == null) {
            SealedSouls.LOGGER.warn("removeSummon: player or summon is null!");
            return;
        }
        
        UUID playerUUID = player.getUUID();
        UUID summonUUID = summon.getUUID();
        
        // Remove from all maps
        if (PLAYER_SUMMONS.containsKey(playerUUID)) {
            // Only the given player's set is searched. The UUID maps below are cleared even if the
            // summon belongs to someone else.
            PLAYER_SUMMONS.get(playerUUID).remove(summon);
            
            // Clean up empty sets
            if (PLAYER_SUMMONS.get(playerUUID).isEmpty()) {
                PLAYER_SUMMONS.remove(playerUUID);
            }
        }
        
        SUMMON_SLOTS.remove(summonUUID);
        SUMMON_EXPIRE_TIME.remove(summonUUID);
        SUMMON_MODES.remove(summonUUID);
        SUMMON_OWNERS.remove(summonUUID);
        
        // Nur aus dem Manager entfernen, die Entity selbst bleibt bestehen
        SealedSouls.LOGGER.info("🗑️ Removed summon from manager: {}", summon.getName().getString());
    }
    
    /**
     * Entfernt einen Summon direkt (ohne Player-Objekt)
     */
    public static void removeSummonDirect(LivingEntity summon) {
        // Unregisters a summon without knowing its owner.
        if (summon == null) return;
        
        UUID summonUUID = summon.getUUID();
        Player owner = getSummonOwner(summon);
        
        // If the owner is in the summon's level, the summon is only unregistered and the entity
        // stays. Otherwise it is also killed below.
        if (owner != null) {
            removeSummon(owner, summon);
        } else {
            // Owner nicht in der Welt, trotzdem aus Maps entfernen
            SUMMON_SLOTS.remove(summonUUID);
            SUMMON_EXPIRE_TIME.remove(summonUUID);
            SUMMON_MODES.remove(summonUUID);
            SUMMON_OWNERS.remove(summonUUID);
            
            // Remove from player summons
            for (Map.Entry<UUID, Set<LivingEntity>> entry : PLAYER_SUMMONS.entrySet()) {
                if (entry.getValue().remove(summon)) {
                    // Clean up empty set
                    if (entry.getValue().isEmpty()) {
                        PLAYER_SUMMONS.remove(entry.getKey());
                    }
                    // A summon is in at most one owner's set, so the scan stops at the first hit.
                    // Breaking also avoids continuing to iterate after removing an entry from the
                    // map.
                    break;
                }
            }
            
            if (summon.isAlive()) {
                summon.remove(Entity.RemovalReason.KILLED);
            }
        }
    }
    
    /**
     * Clears all summons for a player
     * SAFE: Creates copy before iterating to avoid ConcurrentModificationException
     */
    public static void clearSummons(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        // CRITICAL: Create copy of set before iterating!
        List<LivingEntity> summonsCopy = new ArrayList<>(PLAYER_SUMMONS.get(playerUUID));
        
        for (LivingEntity summon : summonsCopy) {
            removeSummon(player, summon);
        }
    }
    
    /**
     * Tick all summons of a player
     * Removes expired or dead summons and keeps the rest near the owner
     */
    public static void tickSummons(Player player) {
        // Runs once per call for one owner. Expiry uses wall-clock milliseconds, not ticks.
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        
        // Collect removals first to avoid ConcurrentModificationException
        // when removing dead/expired summons during iteration
        List<LivingEntity> toRemove = new ArrayList<>();
        
        // First pass: Check which summons need removal
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            UUID summonUUID = summon.getUUID();
            
            // Check expiry
            Long expireTime = SUMMON_EXPIRE_TIME.get(summonUUID);
            // Expiry is checked before liveness, so a summon that is both expired and dead is
            // handled once.
            if (expireTime != null && currentTime > expireTime) {
                toRemove.add(summon);
                continue;
            }
            
            // Check if still alive
            if (!summon.isAlive()) {
                toRemove.add(summon);
                continue;
            }
            
            // Check distance to player
            checkSummonState(player, summon);
        }
        
        // Second pass: Remove invalid summons
        for (LivingEntity summon : toRemove) {
            // Notify the Corpse Lord abilities about the lost summon (expired or dead)
            CorpseLordAbilities.onSummonDeath(player, summon);
            
            // Now safe to remove from entity and data structures
            if (summon.isAlive()) {
                // Expired summons are still alive and are discarded here. Dead ones only need
                // unregistering.
                summon.remove(Entity.RemovalReason.KILLED);
            }
            removeSummon(player, summon);
        }
    }
    
    /**
     * Check summon state (position, following, etc.)
     * Nutzt die aktuelle Spieler-Position für Teleport und Folgen.
     */
    private static void checkSummonState(Player owner, LivingEntity summon) {
        if (owner == null || summon == null) {
            return;
        }
        
        SummonMode mode = SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);
        
        // STAY: Niemals bewegen!
        if (mode == SummonMode.STAY) {
            if (summon instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            return;
        }
        
        // DEFENSIVE: Bleibe in Range zum Owner
        if (mode == SummonMode.DEFENSIVE) {
            double distance = owner.distanceTo(summon);
            
            // Zu weit weg → Teleport
            if (distance > TELEPORT_DISTANCE) {
                // Lands 2 blocks along the owner's look direction at the owner's height. An owner
                // at (0,64,0) looking along +x puts the summon at (2,64,0).
                Vec3 teleportPos = owner.position().add(
                        owner.getLookAngle().scale(2)
                );
                summon.teleportTo(teleportPos.x, owner.getY(), teleportPos.z);
                return;
            }
            
            // Zu weit vom Owner → zurückkehren (aber nicht angreifen)
            if (distance > DEFENSIVE_RANGE) {
                if (summon instanceof Mob mob) {
                    mob.getNavigation().moveTo(owner, 1.0);
                }
            }
            return;
        }
        
        double distance = owner.distanceTo(summon);
        
        // Too far away - teleport
        if (distance > TELEPORT_DISTANCE) {
            Vec3 teleportPos = owner.position().add(
                    owner.getLookAngle().scale(2)
            );
            summon.teleportTo(teleportPos.x, owner.getY(), teleportPos.z);
            return;
        }
        
        // Far away - follow
        if (distance > FOLLOW_DISTANCE) {
            if (summon instanceof Mob mob) {
                mob.getNavigation().moveTo(owner, 1.0);
            }
        }
    }
    
    // ==================== MODE SETTERS ====================
    
    public static void setDefault(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.DEFAULT;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_default"),
                true
        );
    }

    public static void setAggressive(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.AGGRESSIVE;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop(); // Pathfinding stoppen für sofortige Reaktion
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_aggressive"),
                true
        );
    }
    
    public static void setPassive(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.PASSIVE;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop(); // Pathfinding stoppen für sofortige Reaktion
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_passive"),
                true
        );
    }
    
    public static void setNeutral(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.NEUTRAL;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop(); // Pathfinding stoppen für sofortige Reaktion
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_neutral"),
                true
        );
    }
    
    public static void setDefensive(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.DEFENSIVE;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.summon.mode_defensive_ranged"),
                true
        );
    }
    
    public static void setFollow(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.FOLLOW;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop(); // Pathfinding stoppen für sofortige Reaktion
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_follow"),
                true
        );
    }
    
    public static void setStay(Player player) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.STAY;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            // Stop pathfinding immediately
            if (summon instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
        
        player.displayClientMessage(
                Component.translatable("command.sealedsouls.summon.mode_stay"),
                true
        );
    }
    
    /**
     * Summons that would treat the target as friendly keep their previous mode and target and
     * trigger one warning each. The final confirmation is sent even if every summon was skipped.
     */
    public static void setTarget(Player player, LivingEntity target) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        SummonMode mode = SummonMode.TARGET;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            // Check if target is friendly
            if (isFriendlyTarget(summon, target)) {
                player.displayClientMessage(
                        Component.translatable("message.sealedsouls.summon.cannot_attack_ally"),
                        true
                );
                continue;
            }
            
            SUMMON_MODES.put(summon.getUUID(), mode);
            
            // Set attack target
            if (summon instanceof Mob mob) {
                mob.setTarget(target);
                // A speed factor of 1.2 makes the summons rush the ordered target faster than the
                // 1.0 used when following.
                mob.getNavigation().moveTo(target, 1.2);
            }
        }
        
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.summon.attack_orders_given"),
                true
        );
    }
    
    /**
     * Called when player attacks something - summons assist unless passive/stay/neutral
     */
    public static void onPlayerAttack(Player player, LivingEntity target) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        if (target == null) {
            return;
        }
        
        // Redirect each summon
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SummonMode mode = getSummonMode(summon);
            
            // Only agro-mobs if NOT in passive/stay/neutral mode
            if (mode != SummonMode.PASSIVE && mode != SummonMode.STAY && mode != SummonMode.NEUTRAL) {
                // Check if target is friendly (avoid friendly fire)
                if (isFriendlyTarget(summon, target)) {
                    continue;
                }
                
                // Set target for this summon
                if (summon instanceof Mob mob) {
                    mob.setTarget(target);
                    mob.getNavigation().moveTo(target, 1.2);
                }
            }
        }
    }
    
    /**
     * Called when player is damaged - summons defend unless passive/stay
     * Only targets valid target types that pass the filter
     */
    public static void onPlayerDamaged(Player player, LivingEntity attacker) {
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return;
        }
        
        if (attacker == null) {
            return;
        }
        
        // Check if attacker is a valid target type
        if (!isValidTarget(attacker)) {
            return;
        }
        
        // Check against the owner's attack target filter
        if (!passesAttackTargetFilter(playerUUID, attacker)) {
            return;
        }
        
        // Redirect each summon
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            SummonMode mode = getSummonMode(summon);
            
            // Only agro-mobs if NOT in passive/stay mode
            if (mode != SummonMode.PASSIVE && mode != SummonMode.STAY) {
                // Check if attacker is friendly (avoid friendly fire)
                if (isFriendlyTarget(summon, attacker)) {
                    continue;
                }
                
                // Set target for this summon
                if (summon instanceof Mob mob) {
                    mob.setTarget(attacker);
                    mob.getNavigation().moveTo(attacker, 1.2);
                }
            }
        }
    }
    
    /**
     * Check if target is friendly (other summon or owner-related)
     * Uses Team/Clan integration
     */
    public static boolean isFriendlyTarget(LivingEntity summon, LivingEntity target) {
        if (summon == null || target == null) {
            return false;
        }
        
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        if (ownerUUID == null) {
            return false;
        }
        
        // Don't target owner
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return true;
        }
        
        // Don't target other summons of the same owner
        if (isSummon(target)) {
            UUID targetOwnerUUID = SUMMON_OWNERS.get(target.getUUID());
            if (targetOwnerUUID != null && targetOwnerUUID.equals(ownerUUID)) {
                return true;
            }
        }
        
        // Players: check team/clan relationship
        Player owner = summon.level().getPlayerByUUID(ownerUUID);
        if (owner == null) {
            return false;
        }
        
        // Clan alliances are checked only on a server level. Elsewhere only team alliances count.
        net.minecraft.server.level.ServerLevel serverLevel = summon.level() instanceof net.minecraft.server.level.ServerLevel sl ? sl : null;
        
        if (target instanceof Player targetPlayer) {
            // Check team/clan alliance
            return com.lanletix.sealedsouls.team.TeamManager.areAllies(owner, targetPlayer) ||
                   (serverLevel != null && com.lanletix.sealedsouls.clan.ClanManager.areAllies(owner, targetPlayer, serverLevel));
        }
        
        // Don't attack mobs owned by allies (via TamableAnimal)
        if (target instanceof TamableAnimal tamable && tamable.getOwner() != null) {
            if (tamable.getOwner().getUUID().equals(ownerUUID)) {
                return true; // Same owner
            }
            
            // Check team/clan alliance for tamed mobs
            if (tamable.getOwner() instanceof Player ownerPlayer) {
                return com.lanletix.sealedsouls.team.TeamManager.areAllies(owner, ownerPlayer) ||
                       (serverLevel != null && com.lanletix.sealedsouls.clan.ClanManager.areAllies(owner, ownerPlayer, serverLevel));
            }
        }
        
        // Also check OwnableEntity (TamableAnimal implements it, but just in case)
        if (target instanceof OwnableEntity ownable && ownable.getOwner() != null) {
            if (ownable.getOwner().getUUID().equals(ownerUUID)) {
                return true; // Same owner
            }
            
            // Check team/clan alliance
            if (ownable.getOwner() instanceof Player ownerPlayer) {
                return com.lanletix.sealedsouls.team.TeamManager.areAllies(owner, ownerPlayer) ||
                       (serverLevel != null && com.lanletix.sealedsouls.clan.ClanManager.areAllies(owner, ownerPlayer, serverLevel));
            }
        }
        
        return false;
    }
    
    /**
     * Check if summon should attack target based on mode
     * Also checks if target type is valid (passes AttackTargetFilter)
     * IMPORTANT: Summons should NEVER attack their owner!
     */
    public static boolean shouldAttack(LivingEntity summon, LivingEntity target) {
        if (summon == null || target == null) {
            return false;
        }
        
        // Check if target is valid type (hostile mobs, etc.)
        if (!isValidTarget(target)) {
            return false;
        }
        
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        
        // Check against the owner's attack target filter
        if (ownerUUID != null && !passesAttackTargetFilter(ownerUUID, target)) {
            return false;
        }
        
        // ===== CRITICAL: NEVER attack the owner! =====
        if (ownerUUID != null && target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return false;
        }
        
        SummonMode mode = SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);
        
        // PASSIVE, STAY: Never attack
        if (mode == SummonMode.PASSIVE || mode == SummonMode.STAY) {
            return false;
        }
        
        // NEUTRAL: Never attack
        if (mode == SummonMode.NEUTRAL) {
            return false;
        }
        
        // TARGET: Only this specific target
        if (mode == SummonMode.TARGET) {
            // In TARGET mode only the mob's current target qualifies. Any other entity passed in
            // returns false.
            if (summon instanceof Mob mob) {
                LivingEntity targetEntity = mob.getTarget();
                if (targetEntity != null && targetEntity.getUUID().equals(target.getUUID())) {
                    return !isFriendlyTarget(summon, target);
                }
            }
            return false;
        }
        
        // DEFENSIVE: Attack only if target is near the owner and is hostile mob or player
        if (mode == SummonMode.DEFENSIVE) {
            // The owner must be in the summon's level; otherwise DEFENSIVE never attacks.
            Player owner = summon.level().getPlayerByUUID(ownerUUID);
            
            // Check if target is a hostile mob or player
            boolean isThreat = target instanceof net.minecraft.world.entity.monster.Monster ||
                             target instanceof net.minecraft.world.entity.monster.Enemy ||
                             target instanceof Player;
            
            if (owner != null && isThreat) {
                double distToOwner = target.distanceTo(owner);
                // This is a strict comparison: a target exactly 8 blocks from the owner is not
                // attacked.
                if (distToOwner < DEFENSIVE_RANGE) {
                    // Check if target is friendly
                    return !isFriendlyTarget(summon, target);
                }
            }
            return false;
        }
        
        // AGGRESSIVE/DEFAULT/FOLLOW: Attack target unless friendly
        return !isFriendlyTarget(summon, target);
    }
    
    // ==================== QUERIES ====================
    
    /**
     * Get number of slots used by a player's summons
     */
    public static int getUsedSlots(Player player) {
        // A null player or a player without summons uses 0 slots.
        if (player == null) return 0;
        
        UUID playerUUID = player.getUUID();
        
        if (!PLAYER_SUMMONS.containsKey(playerUUID)) {
            return 0;
        }
        
        int totalSlots = 0;
        for (LivingEntity summon : PLAYER_SUMMONS.get(playerUUID)) {
            // Summons without a slot entry count as 1. Summons using 2 and 3 slots give 5.
            int slots = SUMMON_SLOTS.getOrDefault(summon.getUUID(), 1);
            totalSlots += slots;
        }
        return totalSlots;
    }
    
    /**
     * Get number of summons for a player
     */
    public static int getSummonCount(Player player) {
        if (player == null) return 0;
        
        UUID playerUUID = player.getUUID();
        return PLAYER_SUMMONS.getOrDefault(playerUUID, Collections.emptySet()).size();
    }
    
    /**
     * Get all summons for a player
     */
    public static Set<LivingEntity> getSummons(Player player) {
        // Returns the internal set itself, or an immutable empty set. Adding or removing summons
        // while iterating the result throws ConcurrentModificationException.
        UUID playerUUID = player.getUUID();
        return PLAYER_SUMMONS.getOrDefault(playerUUID, Collections.emptySet());
    }
    
    /**
     * Get slots for a specific summon
     */
    public static int getSlots(UUID summonUUID) {
        return SUMMON_SLOTS.getOrDefault(summonUUID, 1);
    }
    
    /**
     * Check if entity is a managed summon
     */
    public static boolean isSummon(LivingEntity entity) {
        // Only in-memory registration counts. A summoned entity not yet restored by loadSummons is
        // not a summon here.
        if (entity == null) return false;
        return SUMMON_OWNERS.containsKey(entity.getUUID());
    }
    
    /**
     * Get summon's owner, or null if the owner is not in the summon's level
     */
    public static Player getSummonOwner(LivingEntity summon) {
        if (summon == null) return null;
        
        UUID ownerUUID = SUMMON_OWNERS.get(summon.getUUID());
        if (ownerUUID == null) return null;
        
        // Returns null when the owner is offline or in another level.
        return summon.level().getPlayerByUUID(ownerUUID);
    }
    
    /**
     * Get summon's current mode
     */
    public static SummonMode getSummonMode(LivingEntity summon) {
        return SUMMON_MODES.getOrDefault(summon.getUUID(), SummonMode.AGGRESSIVE);
    }
    
    /**
     * Get player's targeted entity
     */
    public static LivingEntity getPlayerTarget(Player player, double range) {
        // The block ray is cast first to cap the entity search. With a wall 5 blocks away,
        // maxDistSqr is 25 and entities behind the wall are skipped. With no block hit, 20 blocks
        // gives 400.
        HitResult hitResult = player.pick(range, 1.0f, false);
        Vec3 eye = player.getEyePosition(1.0f);
        double maxDistSqr = hitResult.getType() != HitResult.Type.MISS
                ? hitResult.getLocation().distanceToSqr(eye) : range * range;
        Vec3 look = player.getViewVector(1.0f).scale(range);
        EntityHitResult entityHitResult = ProjectileUtil.getEntityHitResult(player, eye, eye.add(look),
                player.getBoundingBox().expandTowards(look).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), maxDistSqr);
        if (entityHitResult != null) {
            hitResult = entityHitResult;
        }
        
        // A block hit or a non-living entity hit gives null.
        if (hitResult instanceof EntityHitResult entityHit) {
            Entity entity = entityHit.getEntity();
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        
        return null;
    }
    
    // ==================== ENUMS ====================
    
    public enum SummonMode {
        DEFAULT,      // Behaves like aggressive
        AGGRESSIVE,   // Default mode - attacks any valid target
        PASSIVE,      // Doesn't attack - just follows
        NEUTRAL,      // Doesn't attack or pick targets on its own
        DEFENSIVE,    // Attacks only enemies near the owner
        TARGET,       // Attacks specific target
        FOLLOW,       // Follows the player
        STAY          // Stays in place
    }
}
