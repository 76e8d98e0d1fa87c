/*
 * Turns some monsters into elites when they join a server level, multiplying their health and
 * damage and giving each one affix whose behavior is spread across several event handlers. The
 * affix id and a rolled flag live in the mob's persistent data, while the static ELITES map holds
 * unsaved runtime state per mob. onJoin and the operator command both reach makeElite, which sets
 * stats and then calls activate to fill the map, add goals and sync the affix to tracking clients.
 * onLevelTick drives the timed passives and prunes removed mobs. The damage, death, drops and
 * experience handlers read the affix back from persistent data and apply its on-hit, on-death and
 * loot effects.
 */
package com.lanletix.sealedsouls.elite;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.boss.IsoldeMinion;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.network.SyncEliteAffixPacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.worldevent.WorldEvents;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Tracks elite affixes: a chance for a monster to roll one, permanent stat boosts, and a unique
 * passive driven from {@link #ELITES}. A roll happens once per mob the first time it joins a
 * level, and is saved in persistent data so it survives saving/reloading. The roll is skipped
 * for mobs near any respawn point.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class EliteManager {

    /** Fallback chance for a newly seen mob to roll an affix, used when the config spec hasn't loaded. */
    private static final double ELITE_CHANCE = 0.06;
    /** How many times more likely elites are during a crimson moon. */
    private static final double MOON_ELITE_MULT = 2.0;
    /** Share of crimson-moon elites that roll the crimson breed. */
    private static final double MOON_CRIMSON_SHARE = 0.4;
    /** Chance an elite drops an Orb of the Crimson Moon during the live event. */
    private static final double MOON_CRIMSON_ORB_CHANCE = 0.25;
    /** Lifesteal fraction of the crimson breed. */
    private static final float CRIMSON_LIFESTEAL = 0.25f;
    /** Radius (blocks) around a dying crimson elite in which monsters are healed. */
    private static final double CRIMSON_HEAL_RADIUS = 6.0;
    /** Fraction of a healed monster's max health restored when a crimson elite dies. */
    private static final float CRIMSON_HEAL_FRACTION = 0.3f;

    /**
     * Target multiplier for max health. makeElite stores it minus one as an ADD_MULTIPLIED_TOTAL
     * modifier, so a mob with 20 max health and no other modifiers ends at 20 × 6 = 120, and
     * makeElite then refills health to that value.
     */
    private static final double HEALTH_MULT = 6.0;
    /**
     * Attack damage multiplier, applied the same way as HEALTH_MULT: an amount of 1.0 doubles the
     * total, so 3 damage becomes 6 when nothing else modifies it.
     */
    private static final double DAMAGE_MULT = 2.0;

    /** Chance an elite drops one of its sphere's orbs. */
    private static final double ORB_DROP_CHANCE = 0.5;

    /** Radius (blocks) around a respawn point within which a mob won't roll to be elite. */
    private static final double SPAWN_SAFE_RADIUS = 24.0;

    // Shining
    private static final int SHINING_INTERVAL = 60;
    /**
     * The elite's bounding box is inflated by this many blocks on every side, so the search area
     * is a box rather than a sphere.
     */
    private static final int SHINING_RADIUS = 8;
    /**
     * Each pulse heals an ally by this share of the ally's own max health, e.g. 1.6 on a 20-health
     * monster.
     */
    private static final float SHINING_HEAL_FRACTION = 0.08f;
    // Thunder Storm
    private static final int STORM_INTERVAL = 240;
    /**
     * Maximum distance, measured with distanceTo, from the Storm elite to its target.
     */
    private static final int STORM_RANGE = 14;
    /**
     * Share of the elite's attack damage dealt by each bolt. attackDamage floors the damage at 3,
     * so an elite with 12 damage hits for 7.2, and one below 3 still hits for 1.8.
     */
    private static final double STORM_DAMAGE_FRACTION = 0.6;
    // Blooming
    private static final float BLOOM_REGEN_FRACTION = 0.02f;
    // Venomous
    private static final int VENOM_HIT_TICKS = 100;
    /**
     * Lifetime of the poison cloud a Venomous elite leaves on death: 120 ticks is six seconds at
     * 20 ticks per second.
     */
    private static final int VENOM_CLOUD_TICKS = 120;
    private static final float VENOM_CLOUD_RADIUS = 3.0f;
    // Whirling
    private static final int WHIRL_RADIUS = 8;
    // Lunar
    private static final int LUNAR_INVIS_TICKS = 20;
    /**
     * Ticks from one Lunar flicker until the next can start. With 20 ticks of invisibility, this
     * leaves at least 60 visible ticks between flickers.
     */
    private static final int LUNAR_COOLDOWN = 80;
    // Fiery / Frozen / Sea
    private static final int FIERY_FIRE_SECONDS = 4;
    private static final int FROZEN_SLOW_TICKS = 60;
    /**
     * Amplifiers count from zero, so 1 gives Slowness II.
     */
    private static final int FROZEN_SLOW_AMP = 1;
    /**
     * Used in onIncomingDamage for hits from a Sea elite that is itself in water, e.g. 8 becomes
     * 12.
     */
    private static final float SEA_WATER_DAMAGE_MULT = 1.5f;
    /**
     * Strength passed to knockback on each Sea hit that deals damage.
     */
    private static final double SEA_KNOCKBACK = 1.0;
    // Shadow
    private static final int SHADOW_INTERVAL = 140;
    /**
     * Upper bound for the Shadow jump. tickElite also needs the target at least 4 blocks away, so
     * the jump only fires between 4 and 20 blocks.
     */
    private static final int SHADOW_RANGE = 20;
    // Bone
    private static final int BONE_INTERVAL = 160;
    /**
     * Cap on living minions counted within 32 blocks of the Bone elite. summonSkeleton skips a
     * summon when the count is at or above it.
     */
    private static final int BONE_MAX_MINIONS = 3;
    /**
     * Distance below which KeepDistanceGoal makes a Bone elite back away from its target.
     */
    private static final double BONE_KEEP_DISTANCE = 8.0;
    // Bloody
    private static final float BLOOD_LIFESTEAL = 0.5f;
    // Void
    private static final int VOID_INTERVAL = 120;
    /**
     * Void pull reach. The same 4-block minimum as Shadow applies, so targets closer than that are
     * not pulled.
     */
    private static final int VOID_RANGE = 14;
    /**
     * Length of the velocity set on the pulled target, before a 0.3 upward lift is added.
     */
    private static final double VOID_PULL = 1.2;
    // Draconic
    private static final int DRAGON_INTERVAL = 240;
    private static final int DRAGON_RANGE = 16;
    // Wandering
    private static final double WANDER_SPEED_BONUS = 0.3;
    /**
     * Only used for Wandering elites that are also RangedAttackMob; melee Wandering elites get no
     * retreat goal.
     */
    private static final double WANDER_KEEP_DISTANCE = 6.0;

    /** Modifier ids for the permanent stat bonuses. */
    private static final ResourceLocation ID_HEALTH = rl("elite_health");
    /**
     * Fixed ids let addPermanent remove and re-add the same modifier, so applying an affix to a
     * mob that is already elite replaces the bonus instead of stacking it.
     */
    private static final ResourceLocation ID_DAMAGE = rl("elite_damage");
    private static final ResourceLocation ID_SPEED = rl("elite_speed");

    /** Persistent tag holding the rolled affix id. */
    private static final String KEY_AFFIX = "sealedsouls_elite";
    /**
     * Set once a mob has been considered, elite or not, so onJoin decides each mob at most once,
     * even across chunk reloads. Bone minions get it preset.
     */
    private static final String KEY_ROLLED = "sealedsouls_elite_rolled";
    /** Persistent tag on a skeleton summoned by a Bone elite: the master's UUID string. */
    private static final String KEY_MINION_OF = "sealedsouls_elite_minion_of";

    /** Active elites and their per-elite passive state (cooldowns keyed by entity tick count). */
    private static final Map<PathfinderMob, State> ELITES = new HashMap<>();

    /**
     * Unsaved per-elite data. activate builds a fresh instance each time, so Lunar timers start
     * from zero again whenever a mob is re-registered.
     */
    private static final class State {
        final EliteAffix affix;
        /**
         * Mob tickCount at which Lunar may flicker again. It starts at 0, so the first damaging
         * hit always triggers it.
         */
        int lunarCooldownUntil;
        /**
         * Mob tickCount at which the current invisibility window ends, or 0 when none is active.
         */
        int lunarInvisibleUntil;

        State(EliteAffix affix) {
            this.affix = affix;
        }
    }

    /**
     * Only static handlers and state live here.
     */
    private EliteManager() {
    }

    /**
     * Uses the same "sealedsouls" namespace as the subscriber's mod id.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("sealedsouls", path);
    }

    /** The affix this mob rolled, or {@code null} if it isn't an elite. */
    @Nullable
    public static EliteAffix getAffix(LivingEntity entity) {
        // Checks for the key first, so a mob without one is reported as non-elite without looking
        // up an id.
        return entity.getPersistentData().contains(KEY_AFFIX)
                ? EliteAffix.byId(entity.getPersistentData().getString(KEY_AFFIX)) : null;
    }

    /** Applies an elite affix (stat boosts + passive) to a mob. */
    public static void makeElite(PathfinderMob mob, EliteAffix affix) {
        // The rolled flag is set here too, so a mob made elite by the command is not rolled again
        // later. The affix id is what getAffix and every handler read back.
        mob.getPersistentData().putBoolean(KEY_ROLLED, true);
        mob.getPersistentData().putString(KEY_AFFIX, affix.getId());

        // ADD_MULTIPLIED_TOTAL multiplies by (1 + amount), so subtract one from the target multiplier.
        addPermanent(mob, Attributes.MAX_HEALTH, ID_HEALTH, HEALTH_MULT - 1.0);
        addPermanent(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE, DAMAGE_MULT - 1.0);
        // Only Wandering gets the speed bonus. For every other affix, any old speed modifier is
        // removed, so turning a Wandering elite into another affix drops its extra speed.
        if (affix == EliteAffix.WANDERING) {
            addPermanent(mob, Attributes.MOVEMENT_SPEED, ID_SPEED, WANDER_SPEED_BONUS);
        } else if (mob.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            mob.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(ID_SPEED);
        }
        // Without this refill the mob would keep its old health under the new cap, e.g. 20 of 120.
        mob.setHealth(mob.getMaxHealth());
        activate(mob, affix);
    }

    /**
     * LOW priority makes this listener run after normal-priority listeners of the same join event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored, because rolling and all elite state live on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only Monster instances qualify, and a Monster is a PathfinderMob, which makeElite and
        // activate require.
        if (!(event.getEntity() instanceof Monster mob)) {
            return;
        }
        // Checked before the rolled flag, because a saved elite also carries that flag and would
        // otherwise return early without being re-registered.
        EliteAffix existing = getAffix(mob);
        if (existing != null) {
            // Already elite (chunk reload): re-register in the runtime map.
            activate(mob, existing);
            return;
        }
        if (mob.getPersistentData().getBoolean(KEY_ROLLED)) {
            return; // rolled before and wasn't an elite
        }
        // The flag is stored before the exclusion and chance checks, so a mob that fails any of
        // them stays ordinary even if the config or moon state changes later.
        mob.getPersistentData().putBoolean(KEY_ROLLED, true);

        // Bosses can't be elite. Neither can summons or Isolde's minions.
        if (MobLevelManager.isBoss(mob) || SummonManager.isSummon(mob) || mob instanceof IsoldeMinion) {
            return;
        }
        // A Bone elite's summoned skeleton must stay an ordinary mob.
        if (mob.getPersistentData().contains(KEY_MINION_OF)) {
            return;
        }
        if (!Config.on(Config.ENABLE_ELITES)) {
            return;
        }
        // The config percent becomes a probability, e.g. 6 becomes 0.06.
        double base = Config.SPEC.isLoaded() ? Config.ELITE_CHANCE_PERCENT.get() / 100.0 : ELITE_CHANCE;
        // A crimson moon doubles the chance, e.g. 0.06 becomes 0.12. A result at or above 1 makes
        // every remaining eligible monster elite.
        double chance = base * (WorldEvents.isCrimsonMoon(level) ? MOON_ELITE_MULT : 1.0);
        // nextDouble is in [0, 1), so a chance of 0 never passes.
        if (mob.getRandom().nextDouble() >= chance) {
            return;
        }
        // Keep elites away from any respawn point.
        if (nearRespawnPoint(level, mob.position())) {
            return;
        }
        makeElite(mob, rollAffix(level, mob));
    }

    /**
     * Picks a mob's elite affix. During a crimson moon a share of elites comes out as the crimson
     * breed; the rest roll from the general pool, which never holds the crimson breed and only
     * holds Draconic in the End.
     */
    private static EliteAffix rollAffix(ServerLevel level, Monster mob) {
        // At a 6% base under the moon, 0.12 × 0.4 = 4.8% of eligible monsters come out Crimson,
        // and 7.2% roll from the pool.
        if (WorldEvents.isCrimsonMoon(level) && mob.getRandom().nextDouble() < MOON_CRIMSON_SHARE) {
            return EliteAffix.CRIMSON;
        }
        boolean end = level.dimension() == Level.END;
        List<EliteAffix> pool = new ArrayList<>();
        // The pool is rebuilt on each call from all constants, minus Crimson everywhere and minus
        // Draconic outside the End.
        for (EliteAffix affix : EliteAffix.values()) {
            if (affix == EliteAffix.DRACONIC && !end) {
                continue;
            }
            if (affix == EliteAffix.CRIMSON) {
                continue; // the moon breed is only ever rolled under the moon
            }
            pool.add(affix);
        }
        // Every affix left in the pool is equally likely.
        return pool.get(mob.getRandom().nextInt(pool.size()));
    }

    /** Whether a position sits within {@link #SPAWN_SAFE_RADIUS} of the world spawn or a player's respawn point. */
    private static boolean nearRespawnPoint(ServerLevel level, Vec3 pos) {
        // Squared distances avoid a square root: 24 blocks gives a threshold of 576.
        double r2 = SPAWN_SAFE_RADIUS * SPAWN_SAFE_RADIUS;
        // The world spawn only counts in the Overworld. getCenter measures from the block's
        // middle, so the safe zone is a 24-block sphere around it.
        if (level.dimension() == Level.OVERWORLD && level.getSharedSpawnPos().getCenter().distanceToSqr(pos) < r2) {
            return true;
        }
        // Only online players are scanned, and a respawn point only counts if its dimension
        // matches this level.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Null when the player has no respawn point set, hence the check below.
            BlockPos respawn = player.getRespawnPosition();
            if (respawn != null && player.getRespawnDimension() == level.dimension()
                    && respawn.getCenter().distanceToSqr(pos) < r2) {
                return true;
            }
        }
        return false;
    }

    /** Registers an elite at runtime: map entry + AI goal + passives, and clears any old glow or color team. */
    private static void activate(PathfinderMob mob, EliteAffix affix) {
        // put replaces any earlier State for the same mob, so re-applying an affix resets the
        // Lunar timers rather than adding a second entry.
        ELITES.put(mob, new State(affix));
        mob.setGlowingTag(false);
        leaveColorTeam(mob);
        // A duration of -1 makes the effect infinite, and ambient and visible are both false, so
        // it shows no particles.
        if (affix == EliteAffix.FIERY) {
            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
        }
        // Priority 0 places the retreat goal ahead of goals registered with higher numbers. The
        // goal is not saved, which is why activate adds it again on each reload.
        if (affix == EliteAffix.BONE) {
            mob.goalSelector.addGoal(0, new KeepDistanceGoal(mob, BONE_KEEP_DISTANCE));
        } else if (affix == EliteAffix.WANDERING && mob instanceof RangedAttackMob) {
            // Only ranged Wandering elites retreat to keep a gap; melee ones rely on the speed
            // bonus alone.
            mob.goalSelector.addGoal(0, new KeepDistanceGoal(mob, WANDER_KEEP_DISTANCE));
        }
        // Tell tracking clients which affix this mob has.
        PacketDistributor.sendToPlayersTrackingEntity(mob, new SyncEliteAffixPacket(mob.getId(), affix.getId()));
    }

    /** Syncs the affix to a player who starts tracking an elite. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The affix is read from persistent data, so any tracked living entity with a stored id is
        // synced, whether or not it is in ELITES.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity living) {
            EliteAffix affix = getAffix(living);
            if (affix != null) {
                PacketDistributor.sendToPlayer(player, new SyncEliteAffixPacket(living.getId(), affix.getId()));
            }
        }
    }

    /** Removes the entity from an elite color team, if it is on one. */
    private static void leaveColorTeam(Entity mob) {
        Scoreboard scoreboard = mob.level().getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(mob.getScoreboardName());
        // Only teams whose name starts with "ss_elite_" are left, so a mob on any other team keeps
        // it.
        if (team != null && team.getName().startsWith("ss_elite_")) {
            scoreboard.removePlayerFromTeam(mob.getScoreboardName(), team);
        }
    }

    /**
     * Fires once per server level per tick, while ELITES holds elites from every level. The level
     * check below makes each elite tick only during its own level's event.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // An explicit iterator lets removed mobs be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<PathfinderMob, State>> it = ELITES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PathfinderMob, State> entry = it.next();
            PathfinderMob mob = entry.getKey();
            // Every removed mob leaves the map. Team cleanup happens only when the removal reason
            // destroys the entity (killed or discarded). Unloaded mobs come back through onJoin,
            // which re-registers them.
            if (mob.isRemoved()) {
                if (mob.getRemovalReason() != null && mob.getRemovalReason().shouldDestroy()) {
                    leaveColorTeam(mob);
                }
                it.remove();
                continue;
            }
            // Mobs that are dead but not yet removed stay in the map and simply skip ticking.
            if (mob.level() != level || !mob.isAlive()) {
                continue;
            }
            tickElite(level, mob, entry.getValue());
        }
    }

    /**
     * Timed passives fire when the mob's own tickCount is a multiple of the interval. A Shining
     * elite pulses at 60, 120, 180 and so on, so elites created at different times act out of
     * step.
     */
    private static void tickElite(ServerLevel level, PathfinderMob mob, State state) {
        int t = mob.tickCount;
        // May be null. validTarget rejects null for every affix that needs a target.
        LivingEntity target = mob.getTarget();
        switch (state.affix) {
            // Shining
            case SHINING -> {
                if (t % SHINING_INTERVAL == 0) {
                    // Skips the elite itself and allies already at full health.
                    for (Monster ally : level.getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(SHINING_RADIUS),
                            m -> m != mob && m.isAlive() && m.getHealth() < m.getMaxHealth())) {
                        ally.heal(ally.getMaxHealth() * SHINING_HEAL_FRACTION);
                        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, ally.getX(), ally.getY() + ally.getBbHeight(), ally.getZ(), 5, 0.3, 0.3, 0.3, 0.0);
                    }
                    level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + 1, mob.getZ(), 12, 1.5, 0.5, 1.5, 0.02);
                }
            }
            // Thunder Storm
            case STORM -> {
                // Storm is the only affix that also needs line of sight.
                if (t % STORM_INTERVAL == 0 && validTarget(mob, target, STORM_RANGE) && mob.hasLineOfSight(target)) {
                    ThunderlordAbilities.boltBetween(level, mob.getEyePosition(), target.position().add(0, target.getBbHeight() / 2, 0));
                    // indirectMagic names the elite as both direct and causing entity, so the hit
                    // is credited to it.
                    target.hurt(mob.damageSources().indirectMagic(mob, mob), (float) (attackDamage(mob) * STORM_DAMAGE_FRACTION));
                }
            }
            // Blooming
            case BLOOMING -> {
                // Heals 2% of max every 20 ticks, e.g. 2.4 per second on a 120-health elite, or
                // 10% over five seconds.
                if (t % 20 == 0 && mob.getHealth() < mob.getMaxHealth()) {
                    mob.heal(mob.getMaxHealth() * BLOOM_REGEN_FRACTION);
                    level.sendParticles(ParticleTypes.CHERRY_LEAVES, mob.getX(), mob.getY() + 1, mob.getZ(), 3, 0.4, 0.5, 0.4, 0.0);
                }
            }
            // Whirling
            case WHIRLING -> {
                if (t % 20 == 0) {
                    for (Monster ally : level.getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(WHIRL_RADIUS), LivingEntity::isAlive)) {
                        ally.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 0, false, true));
                    }
                    level.sendParticles(ParticleTypes.CLOUD, mob.getX(), mob.getY() + 0.2, mob.getZ(), 6, 1.5, 0.1, 1.5, 0.02);
                }
            }
            // Lunar: clear the invisibility window once it has passed.
            case LUNAR -> {
                // Bookkeeping only. The invisibility effect ends by itself after its duration.
                if (state.lunarInvisibleUntil != 0 && t >= state.lunarInvisibleUntil) {
                    state.lunarInvisibleUntil = 0;
                }
            }
            // Shadow
            case SHADOW -> {
                // The 4-block minimum stops the jump when the elite is already close.
                if (t % SHADOW_INTERVAL == 0 && validTarget(mob, target, SHADOW_RANGE) && mob.distanceTo(target) >= 4) {
                    teleportBehind(level, mob, target);
                }
            }
            // Bone
            case BONE -> {
                // Bone summons on schedule even without a target; the minion is aggroed only if
                // one exists.
                if (t % BONE_INTERVAL == 0) {
                    summonSkeleton(level, mob);
                }
            }
            // Void
            case VOID -> {
                if (t % VOID_INTERVAL == 0 && validTarget(mob, target, VOID_RANGE) && mob.distanceTo(target) >= 4) {
                    // Points from the target toward the elite. An elite due east pulls with
                    // velocity (1.2, 0.3, 0).
                    Vec3 pull = mob.position().subtract(target.position()).normalize().scale(VOID_PULL).add(0, 0.3, 0);
                    target.setDeltaMovement(pull);
                    // Marks the entity so the server sends the new velocity to clients, which
                    // players need because their movement is handled client-side.
                    target.hurtMarked = true;
                    level.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + 1, target.getZ(), 40, 0.4, 0.6, 0.4, 0.6);
                    level.playSound(null, target.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.6f);
                }
            }
            // Draconic
            case DRACONIC -> {
                if (t % DRAGON_INTERVAL == 0 && validTarget(mob, target, DRAGON_RANGE)) {
                    AreaEffectCloud cloud = new AreaEffectCloud(level, target.getX(), target.getY(), target.getZ());
                    cloud.setOwner(mob);
                    cloud.setParticle(ParticleTypes.DRAGON_BREATH);
                    cloud.setRadius(2.5f);
                    cloud.setDuration(80);
                    cloud.setWaitTime(10);
                    // HARM with duration 1 acts as instant damage on whoever is inside the cloud
                    // after the 10-tick wait, for up to 80 ticks.
                    cloud.addEffect(new MobEffectInstance(MobEffects.HARM, 1, 0));
                    level.addFreshEntity(cloud);
                    level.playSound(null, target.blockPosition(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 0.8f, 1.0f);
                }
            }
            // Affixes without timed behavior, and those handled only in the damage or death
            // events, land here.
            default -> {
            }
        }
    }

    /**
     * Also checks the level before distanceTo, and excludes creative and spectator players.
     */
    private static boolean validTarget(PathfinderMob mob, @Nullable LivingEntity target, double range) {
        return target != null && target.isAlive() && target.level() == mob.level()
                && mob.distanceTo(target) <= range
                && !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /**
     * Floors the value at 3, and uses 3 when the mob has no attack damage attribute.
     */
    private static double attackDamage(LivingEntity mob) {
        AttributeInstance attr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        return attr != null ? Math.max(3.0, attr.getValue()) : 3.0;
    }

    private static void teleportBehind(ServerLevel level, PathfinderMob mob, LivingEntity target) {
        // A pitch of 0 gives the target's horizontal facing. Subtracting two of it lands two
        // blocks behind the target, at its feet height.
        Vec3 look = Vec3.directionFromRotation(0, target.getYRot());
        Vec3 dest = target.position().subtract(look.scale(2));
        // The mob's box is shifted to the destination and checked for collisions. If the spot is
        // blocked, the jump is dropped silently until the next multiple of 140 ticks.
        if (!level.noCollision(mob, mob.getBoundingBox().move(dest.subtract(mob.position())))) {
            return;
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 1, mob.getZ(), 20, 0.3, 0.6, 0.3, 0.02);
        mob.teleportTo(dest.x, dest.y, dest.z);
        // Turns the mob to face the target's eyes right away, so it arrives facing its target.
        mob.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        level.sendParticles(ParticleTypes.LARGE_SMOKE, dest.x, dest.y + 1, dest.z, 20, 0.3, 0.6, 0.3, 0.02);
        level.playSound(null, mob.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8f, 0.5f);
    }

    /** Bone elite: keep a small cap of temporary skeleton minions around it (aggroed to its target). */
    private static void summonSkeleton(ServerLevel level, PathfinderMob master) {
        // This UUID string is the link between master and minion, stored under KEY_MINION_OF.
        String masterId = master.getUUID().toString();
        // Only minions within 32 blocks count, so minions that stray farther free a slot for a new
        // summon.
        int alive = level.getEntitiesOfClass(Skeleton.class, master.getBoundingBox().inflate(32),
                s -> s.isAlive() && masterId.equals(s.getPersistentData().getString(KEY_MINION_OF))).size();
        if (alive >= BONE_MAX_MINIONS) {
            return;
        }
        // create may return null; the summon is then skipped.
        Skeleton skeleton = EntityType.SKELETON.create(level);
        if (skeleton == null) {
            return;
        }
        // Picks a random point on a 2-block circle around the master. If the skeleton would
        // collide there, this interval's summon is dropped.
        double angle = master.getRandom().nextDouble() * Math.PI * 2;
        skeleton.moveTo(master.getX() + Math.cos(angle) * 2, master.getY(), master.getZ() + Math.sin(angle) * 2, master.getYRot(), 0);
        if (!level.noCollision(skeleton)) {
            return;
        }
        // Tags are written before addFreshEntity, so onJoin sees both when the skeleton joins and
        // leaves it an ordinary mob.
        skeleton.getPersistentData().putString(KEY_MINION_OF, masterId);
        // Mark the minion "already rolled" so the join handler doesn't elite it.
        skeleton.getPersistentData().putBoolean(KEY_ROLLED, true);
        // MOB_SUMMONED reason with the local difficulty, letting the skeleton get its normal
        // equipment.
        skeleton.finalizeSpawn(level, level.getCurrentDifficultyAt(skeleton.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        if (master.getTarget() != null) {
            skeleton.setTarget(master.getTarget());
        }
        level.addFreshEntity(skeleton);
        level.sendParticles(ParticleTypes.SOUL, skeleton.getX(), skeleton.getY() + 0.5, skeleton.getZ(), 15, 0.3, 0.5, 0.3, 0.02);
        level.playSound(null, skeleton.blockPosition(), SoundEvents.SKELETON_AMBIENT, SoundSource.HOSTILE, 1.0f, 0.7f);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The check is on the attacker being in water, not the victim. Projectile hits count too,
        // since getEntity gives the shooter.
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && getAffix(attacker) == EliteAffix.SEA && attacker.isInWater()) {
            event.setAmount(event.getAmount() * SEA_WATER_DAMAGE_MULT);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Zero-damage hits trigger nothing, neither Lunar nor on-hit effects.
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) {
            return;
        }
        // Lunar: flicker invisible for a moment when struck.
        if (victim instanceof PathfinderMob victimMob) {
            State state = ELITES.get(victimMob);
            // Uses the runtime map, so only registered Lunar elites flicker. A hit at tick 100
            // hides the mob until 120, and the next flicker is possible from tick 180.
            if (state != null && state.affix == EliteAffix.LUNAR && victimMob.tickCount >= state.lunarCooldownUntil) {
                victimMob.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, LUNAR_INVIS_TICKS, 0, false, false));
                state.lunarInvisibleUntil = victimMob.tickCount + LUNAR_INVIS_TICKS;
                state.lunarCooldownUntil = victimMob.tickCount + LUNAR_COOLDOWN;
                ((ServerLevel) victim.level()).sendParticles(ParticleTypes.END_ROD, victim.getX(), victim.getY() + 1, victim.getZ(), 15, 0.3, 0.6, 0.3, 0.03);
            }
        }
        // getEntity is the causing entity, so arrows from a Venomous or Frozen elite apply their
        // effect too.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        EliteAffix affix = getAffix(attacker);
        if (affix == null) {
            return;
        }
        switch (affix) {
            case VENOMOUS -> victim.addEffect(new MobEffectInstance(MobEffects.POISON, VENOM_HIT_TICKS, 0), attacker);
            case FIERY -> victim.igniteForSeconds(FIERY_FIRE_SECONDS);
            case FROZEN -> victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FROZEN_SLOW_TICKS, FROZEN_SLOW_AMP), attacker);
            // knockback pushes opposite the given vector, so passing attacker minus victim drives
            // the victim away from the attacker.
            case SEA -> victim.knockback(SEA_KNOCKBACK, attacker.getX() - victim.getX(), attacker.getZ() - victim.getZ());
            // Lifesteal uses the final damage after reductions: 10 dealt heals a Bloody elite by 5
            // and a Crimson one by 2.5.
            case BLOODY -> attacker.heal(event.getNewDamage() * BLOOD_LIFESTEAL);
            case CRIMSON -> attacker.heal(event.getNewDamage() * CRIMSON_LIFESTEAL);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        EliteAffix affix = getAffix(dead);
        // Checked before any effect runs, so non-elites and client-side deaths are ignored.
        if (!(dead.level() instanceof ServerLevel level) || affix == null) {
            return;
        }
        leaveColorTeam(dead);
        // Crimson: on death, heal nearby monsters.
        if (affix == EliteAffix.CRIMSON) {
            // The elite itself is dead and excluded by isAlive. Each living monster in the box
            // regains 30% of its own max health.
            for (Monster m : level.getEntitiesOfClass(Monster.class, dead.getBoundingBox().inflate(CRIMSON_HEAL_RADIUS), LivingEntity::isAlive)) {
                m.heal(m.getMaxHealth() * CRIMSON_HEAL_FRACTION);
            }
            // The particle spread is 40% of the heal radius, i.e. 2.4 blocks.
            level.sendParticles(new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.1f), 2.0f), dead.getX(), dead.getY() + 1, dead.getZ(), 60, CRIMSON_HEAL_RADIUS * 0.4, 0.8, CRIMSON_HEAL_RADIUS * 0.4, 0.02);
        }
        // Venomous: leave a lingering poison cloud.
        if (affix == EliteAffix.VENOMOUS) {
            // The cloud has no owner, so its poison is not credited to anyone.
            AreaEffectCloud cloud = new AreaEffectCloud(level, dead.getX(), dead.getY(), dead.getZ());
            cloud.setRadius(VENOM_CLOUD_RADIUS);
            cloud.setDuration(VENOM_CLOUD_TICKS);
            cloud.setWaitTime(0);
            cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
            level.addFreshEntity(cloud);
        }
        // Bone: its temporary minions fade with it.
        if (affix == EliteAffix.BONE) {
            String masterId = dead.getUUID().toString();
            // Searches 48 blocks, wider than the 32 used when counting. Minions beyond 48 blocks
            // are not found and stay.
            for (Skeleton s : level.getEntitiesOfClass(Skeleton.class, dead.getBoundingBox().inflate(48),
                    s -> masterId.equals(s.getPersistentData().getString(KEY_MINION_OF)))) {
                level.sendParticles(ParticleTypes.SOUL, s.getX(), s.getY() + 1, s.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
                // discard removes the skeletons without a death, so they fire no death, drop or
                // experience events.
                s.discard();
            }
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }
        // Bone minions drop nothing at all.
        if (dead.getPersistentData().contains(KEY_MINION_OF)) {
            // Runs before the affix check and regardless of the killer, so minions drop nothing
            // under any killer.
            event.getDrops().clear();
            return;
        }
        EliteAffix affix = getAffix(dead);
        if (affix == null) {
            return;
        }
        // Only a player, or a summon whose owner is resolved, counts as the killer. Kills by
        // anything else give no orb.
        Player killer = killerOf(event.getSource().getEntity());
        if (killer == null || !Config.on(Config.ENABLE_SPHERE_DROPS)) {
            return;
        }
        // Half of qualifying kills drop an accessory.
        if (dead.getRandom().nextDouble() >= ORB_DROP_CHANCE) {
            return;
        }
        // Each orb in the affix's list is equally likely.
        String[] orbs = affix.getOrbs();
        String material = orbs[dead.getRandom().nextInt(orbs.length)];
        // During a crimson moon some elite drops become the crimson moon orb.
        if (WorldEvents.isCrimsonMoon(dead.level()) && dead.getRandom().nextDouble() < MOON_CRIMSON_ORB_CHANCE) {
            // Under the moon a quarter of drops use this material, so 0.5 × 0.25 = 12.5% of
            // qualifying kills give it.
            material = "orb_crimson_moon";
        }
        // The killer's luck feeds both the rarity roll and the accessory itself.
        double luck = killer.getAttributeValue(Attributes.LUCK);
        Rarity rarity = GearFactory.rollRarity(MobLevelManager.getLevel(dead), luck);
        // nextInt is passed as a bound-to-index function for the random slot group.
        AccessorySlotGroup group = AccessorySlotGroup.random(dead.getRandom()::nextInt);
        event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(),
                AccessoryItem.createStack(AccessoryFactory.create(group, rarity, luck, material))));
    }

    /** No experience from a Bone elite's minions. */
    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        // Paired with onDrops, so a minion's death yields neither items nor experience.
        if (event.getEntity().getPersistentData().contains(KEY_MINION_OF)) {
            event.setDroppedExperience(0);
        }
    }

    /**
     * Resolves the killing entity to a player: the player itself, or a summon's owner. Anything
     * else gives null.
     */
    @Nullable
    private static Player killerOf(@Nullable Entity source) {
        if (source instanceof Player player) {
            return player;
        }
        if (source instanceof LivingEntity living && SummonManager.isSummon(living)) {
            return SummonManager.getSummonOwner(living);
        }
        return null;
    }

    private static void addPermanent(LivingEntity mob, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing by id first makes repeated calls replace the modifier rather than add a second
        // one.
        instance.removeModifier(id);
        instance.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Wandering / Bone keep-distance goal: when the mob's target is alive and within
     * {@code distance} blocks, pick a spot away from it and move there.
     */
    private static final class KeepDistanceGoal extends Goal {
        private final PathfinderMob mob;
        private final double distance;

        KeepDistanceGoal(PathfinderMob mob, double distance) {
            this.mob = mob;
            this.distance = distance;
            // The MOVE flag keeps other MOVE goals from running while the mob retreats.
            this.setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = mob.getTarget();
            return target != null && target.isAlive() && mob.distanceTo(target) < distance;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends once the path is done, the target dies or the gap reaches distance. canUse can
            // then start a fresh retreat.
            return this.canUse() && !mob.getNavigation().isDone();
        }

        @Override
        public void start() {
            LivingEntity target = mob.getTarget();
            if (target == null) {
                return;
            }
            // Searches up to 16 blocks horizontally and 7 vertically for a spot away from the
            // target. If it finds none, the mob does not move this time.
            Vec3 away = DefaultRandomPos.getPosAway(mob, 16, 7, target.position());
            if (away != null) {
                mob.getNavigation().moveTo(away.x, away.y, away.z, 1.25);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /sealedsouls elite <affix>, limited to permission level 2, with suggestions
        // drawn from every affix id.
        event.getDispatcher().register(Commands.literal("sealedsouls")
                .then(Commands.literal("elite")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("affix", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(EliteAffix.values()).map(EliteAffix::getId), builder))
                                .executes(ctx -> {
                                    // Fails for sources that are not players, such as the console.
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    EliteAffix affix = EliteAffix.byId(StringArgumentType.getString(ctx, "affix"));
                                    if (affix == null) {
                                        ctx.getSource().sendFailure(Component.translatable("commands.sealedsouls.elite.unknown"));
                                        return 0;
                                    }
                                    // Looks up to 32 blocks for a Monster. Anything that is not a
                                    // Monster, or no hit at all, leads to the no_target failure.
                                    LivingEntity target = TargetUtil.lookedAt(player, 32, e -> e instanceof Monster);
                                    if (target instanceof Monster mob) {
                                        // Uses the same path as a natural roll, so an existing
                                        // elite has its stats re-applied and its affix replaced.
                                        makeElite(mob, affix);
                                        ctx.getSource().sendSuccess(() -> Component.translatable(
                                                "commands.sealedsouls.elite.done", Component.translatable(affix.getTranslationKey())), true);
                                        return 1;
                                    }
                                    ctx.getSource().sendFailure(Component.translatable("commands.sealedsouls.elite.no_target"));
                                    return 0;
                                }))));
    }
}
