/*
 * Runs the server-side behaviour of a lightning character's abilities and builds its Character
 * definition. useAbility dispatches on the ability id to the cast methods. Those methods find
 * targets, send damage through dealLightningDamage and register timed effects in static maps keyed
 * by player or target UUID. The effects only advance when the external server tick calls
 * tickCharges, tickStormShield, tickStormOrbs, tickStormDome, tickStormStepCharges and
 * tickWrathOfHeavens. Without those calls, stacks never decay, orbs never fly or explode, and
 * speed or regen changes are never undone. Stacks added through dealLightningDamage share one
 * slow, freeze and double-damage state across all abilities, and each such hit may jump once to a
 * neighbour through tryConduct.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.entity.LightningChainSegmentEntity;
import com.lanletix.sealedsouls.entity.StormOrbEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Abilities for the Громовержец (Thunderlord) — pure lightning mage.
 *
 * <ul>
 *   <li><b>Статический заряд</b> — stacks on targets: 2+ slows, 5 briefly freezes the target and
 *       doubles the next lightning hit on it.</li>
 *   <li><b>Громовой щит</b> (passive) — regenerating 6-point shield; whoever breaks it is shocked.</li>
 *   <li><b>Проводник</b> (passive) — 40% chance to chain a lightning hit to the nearest enemy.</li>
 *   <li><b>Удар молнии</b> — bolt on the aimed target that applies one stack.</li>
 *   <li><b>Цепная молния</b> — bolts chain through up to 5 nearby enemies; each gets a stack.</li>
 *   <li><b>Громовой шар</b> — lightning orb launched; explodes on impact for AOE + stacks.</li>
 *   <li><b>Громовой купол</b> — dome of electricity that damages and stacks mobs inside and blocks
 *       projectiles (the caster gets speed and mana regen while inside).</li>
 *   <li><b>Штормовой шаг</b> — charged dash along the look direction, damaging and stacking
 *       enemies in the path.</li>
 *   <li><b>Гнев небес</b> (ult) — hover and rain waves of lightning on nearby enemies.</li>
 * </ul>
 */
public class ThunderlordAbilities {
    /**
     * Fixed modifier id for the charge slow; using one id lets applyStackEffects and tickCharges
     * find and remove exactly this modifier on any target.
     */
    private static final net.minecraft.resources.ResourceLocation CHARGE_SLOW_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "thunderlord_charge_slow");
    /**
     * Modifier id for the dome speed boost; tickStormDome removes it every tick and re-adds it
     * only while the owner stands inside the dome.
     */
    private static final net.minecraft.resources.ResourceLocation DOME_SPEED_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "thunderlord_dome_speed");
    /**
     * Modifier id for the hover slowdown; useWrathOfHeavens adds it and endHover removes it.
     */
    private static final net.minecraft.resources.ResourceLocation WRATH_HOVER_SPEED_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "thunderlord_wrath_hover_speed");

    // Static charge stacks are stored per-target: {stacks, lastHitTick} — fall-off resets stack count
    private record ChargeData(int stacks, long lastHitTick) {
    }

    /**
     * Stack state per target UUID. addCharge creates or refreshes entries, applyStackEffects drops
     * an entry on reaching 5 stacks, and tickCharges drops it after 100 ticks without a new stack.
     */
    private static final Map<UUID, ChargeData> CHARGES = new ConcurrentHashMap<>();

    /** UUIDs whose NEXT hit should do double damage (stack 5 → fulfill). */
    private static final java.util.Set<UUID> DOUBLE_NEXT_HIT = ConcurrentHashMap.newKeySet();


    /** Current static charge stacks on the target. */
    public static int getStacks(LivingEntity target) {
        // A missing entry reads as zero stacks. That is also the state right after a target
        // reaches 5 stacks, because that entry is removed.
        ChargeData data = CHARGES.get(target.getUUID());
        return data != null ? data.stacks() : 0;
    }

    //region Damage helper

    /** Apply a stack; update the lastHit tick. */
    private static void addCharge(ServerLevel level, LivingEntity target, int amount) {
        // Stacks are capped at 5: a target with 4 stacks that takes +2 from the orb explosion ends
        // at 5, not 6.
        ChargeData existing = CHARGES.get(target.getUUID());
        int newStacks = Math.min(5, (existing != null ? existing.stacks() : 0) + amount);
        // The tick is refreshed on every call, so each new stack restarts the 100-tick decay
        // window checked in tickCharges.
        CHARGES.put(target.getUUID(), new ChargeData(newStacks, level.getGameTime()));
    }

    /** Apply the slow at 2+ stacks and the freeze / double-damage flag at 5 stacks. */
    private static void applyStackEffects(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        // Reads the count just written by addCharge, so callers run addCharge on the same target
        // first.
        int stacks = getStacks(target);
        AttributeInstance speedAttr = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // The old slow is removed before anything else, so a repeated call does not try to add
            // a second modifier under the same id, and a target below 2 stacks is left without the
            // slow.
            speedAttr.removeModifier(CHARGE_SLOW_ID);
            if (stacks >= 2) {
                // -0.20 with ADD_MULTIPLIED_TOTAL multiplies the final speed by 0.8; for example
                // 0.1 becomes 0.08.
                speedAttr.addTransientModifier(new AttributeModifier(CHARGE_SLOW_ID,
                        -0.20,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // Stack 5: freeze for 1.5s + flag double damage on the next hit
        if (stacks >= 5) {
            // Near-freeze via extreme slowness
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 250, false, false));
            // The flag outlives the stack entry removed below. dealLightningDamage consumes it,
            // and tickCharges clears it only if the target gets a fresh stack entry that then
            // decays.
            DOUBLE_NEXT_HIT.add(target.getUUID());
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    target.getX(), target.getY() + target.getBbHeight() / 2, target.getZ(),
                    20, 0.3, 0.4, 0.3, 0.15);
            // Clear the charge slow now that we're at the freeze threshold
            if (speedAttr != null) {
                speedAttr.removeModifier(CHARGE_SLOW_ID);
            }
            // Removing the entry resets the count to zero. The next hit therefore starts a new
            // cycle and, with no stacks, gets the doubling but not the 10% charged bonus.
            CHARGES.remove(target.getUUID());
        }
    }

    /**
     * Tick stack decay: stacks (and their slow) fall off after 5s without a new stack.
     */
    public static void tickCharges(ServerLevel level) {
        // Early exit keeps the common no-stacks case from walking the map every tick.
        if (CHARGES.isEmpty()) return;
        // 100 ticks at 20 ticks per second is the 5-second idle window, measured from the
        // lastHitTick written by addCharge.
        long now = level.getGameTime();
        java.util.Iterator<Map.Entry<UUID, ChargeData>> it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ChargeData> entry = it.next();
            // 5 секунд без нового стака — стаки спадают
            if (now - entry.getValue().lastHitTick() > 100) {
                // The lookup only finds entities in this level. For targets elsewhere or already
                // gone, the modifier is left as is and only the map entries are dropped.
                Entity entity = level.getEntity(entry.getKey());
                if (entity instanceof LivingEntity living) {
                    AttributeInstance speedAttr = living.getAttribute(Attributes.MOVEMENT_SPEED);
                    if (speedAttr != null) speedAttr.removeModifier(CHARGE_SLOW_ID);
                }
                // A pending double-damage flag is cleared together with the decayed stacks.
                DOUBLE_NEXT_HIT.remove(entry.getKey());
                // Removing through the iterator keeps the loop going while entries are dropped.
                it.remove();
            }
        }
    }

    /**
     * Shared hit path for most lightning damage. It returns 0 and does nothing for the owner, a
     * dead target, an ally or a non-server level. Otherwise it scales the damage, calls hurt, adds
     * stacks, applies stack effects and tries conduction. Example: base 6 on a target with 1 stack
     * gives 6.6; on a flagged target with no stacks it gives 12. The returned value is the scaled
     * amount passed to hurt, not what the target actually lost.
     */
    private static float dealLightningDamage(ServerPlayer owner, LivingEntity target, float baseDamage, int stacksToAdd) {
        if (target == owner || !target.isAlive()) return 0f;
        // Allies are never hit — see {@link com.lanletix.sealedsouls.combat.AttackTargetFilter}.
        if (isAlly(owner, target)) return 0f;
        if (!(owner.level() instanceof ServerLevel level)) return 0f;
        // The 10% bonus is applied before the doubling, so a flagged target that has since gained
        // stacks takes 6 × 1.1 × 2 = 13.2 from a base of 6.
        float dmg = baseDamage;
        // Заряд 1+: +10% урона по заряженной цели.
        if (getStacks(target) >= 1) dmg *= 1.1f;
        // Заряд 5: следующий удар = двойной урон (по целям под зарядом 5).
        if (DOUBLE_NEXT_HIT.remove(target.getUUID())) dmg *= 2.0f;
        // hurt runs before the new stacks are added, so the bonus above reflects only earlier
        // hits. The boolean result of hurt is ignored, so stacks are added even when the hit was
        // refused.
        target.hurt(AbilityDamage.magic(target, owner), dmg);
        addCharge(level, target, stacksToAdd);
        applyStackEffects(level, owner, target);
        // Conduction is tried on every hit sent through here, including chain links, orb zaps and
        // wrath bolts. tryConduct calls hurt directly, so a conducted bolt never conducts again.
        tryConduct(owner, target, level);
        return dmg;
    }

    //endregion

    //region Passive: Проводник

    /**
     * Attempt to chain a lightning bolt onto a nearby enemy from a struck target. 40% chance,
     * grants a stack on the new target.
     */
    private static void tryConduct(ServerPlayer owner, LivingEntity source, ServerLevel level) {
        // nextFloat is in [0, 1); the method continues only for values up to 0.40, which is about
        // a 40% chance.
        if (level.getRandom().nextFloat() > 0.40f) return;
        // An 8-block box has a 4-block half-extent. The starting bestDistSqr of 16 then narrows it
        // to a 4-block sphere, which drops the box corners.
        AABB bounds = AABB.ofSize(source.position(), 8, 8, 8);
        LivingEntity nearest = null;
        double bestDistSqr = 16.0;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e != owner && e != source && e.isAlive() && !isAlly(owner, e))) {
            double distSqr = candidate.position().distanceToSqr(source.position());
            // With <=, a later candidate at exactly the same distance replaces an earlier one.
            if (distSqr <= bestDistSqr) {
                bestDistSqr = distSqr;
                nearest = candidate;
            }
        }
        if (nearest == null) return;
        // A flat 2 damage through hurt skips the charged bonus and does not consume a
        // double-damage flag on the new target.
        nearest.hurt(AbilityDamage.magic(nearest, owner), 2.0f);
        addCharge(level, nearest, 1);
        // The new target still gets a stack and its effects, so a conducted bolt can push it to
        // the 5-stack freeze.
        applyStackEffects(level, owner, nearest);
        // The arc runs between the mid-body points of the struck target and the neighbour.
        spawnArc(level, midBodyPos(source), midBodyPos(nearest));
    }

    //endregion

    //region Passive: Громовой щит — восстанавливает миниатюрный щит когда сломан
    private static final int STORM_SHIELD_AMOUNT = 6;
    /**
     * 240 ticks at 20 ticks per second is the 12-second wait before the shield returns.
     */
    private static final int STORM_SHIELD_REGEN_TICKS = 240; // 12s
    /**
     * Pending regen tick per player; no entry means no regen is scheduled. Both tickStormShield
     * and onStormShieldBroken write to it.
     */
    private static final java.util.Map<java.util.UUID, Long> STORM_SHIELD_NEXT_REGEN = new ConcurrentHashMap<>();

    /** Call from server tick. */
    public static void tickStormShield(ServerPlayer player) {
        // Players of other characters return here and never get a timer entry.
        if (!isThunderlord(player)) return;
        long now = player.level().getGameTime();
        // Any shield counts, not only one this passive granted. While a shield exists, the pending
        // regen is dropped and starts over once the shield is gone.
        if (ShieldManager.hasShield(player)) {
            STORM_SHIELD_NEXT_REGEN.remove(player.getUUID());
            return;
        }
        long nextRegen = STORM_SHIELD_NEXT_REGEN.getOrDefault(player.getUUID(), -1L);
        // The first shieldless tick with no schedule starts the wait; at tick 1000 the shield
        // would return at tick 1240.
        if (nextRegen < 0) {
            STORM_SHIELD_NEXT_REGEN.put(player.getUUID(), now + STORM_SHIELD_REGEN_TICKS);
            return;
        }
        // Until the scheduled tick arrives, the method only waits.
        if (now < nextRegen) return;
        // After granting, the schedule is removed. The next shieldless tick then starts a new
        // wait, unless onStormShieldBroken has already set one.
        ShieldManager.addShield(player, STORM_SHIELD_AMOUNT, 999_999);
        STORM_SHIELD_NEXT_REGEN.remove(player.getUUID());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    /**
     * Hook when the storm shield breaks — deal 3 dmg to the breaking attacker, stagger them,
     * and schedule the next regen.
     */
    public static void onStormShieldBroken(ServerPlayer player, LivingEntity attacker) {
        // Setting the timer here means tickStormShield finds a schedule already present and only
        // waits, so the shield returns 240 ticks after it broke.
        STORM_SHIELD_NEXT_REGEN.put(player.getUUID(), player.level().getGameTime() + STORM_SHIELD_REGEN_TICKS);
        // A null attacker only schedules the regen and gets no retaliation.
        if (attacker != null) {
            attacker.hurt(AbilityDamage.magic(attacker, player), 3.0f);
            // 40 ticks of Slowness with amplifier 1, i.e. 2 seconds at level II.
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, attacker.getX(), attacker.getY() + 0.5, attacker.getZ(), 14, 0.3, 0.4, 0.3, 0.1);
            }
        }
    }
    //endregion

    //region Active: Удар молнии

    private static boolean useLightningStrike(ServerPlayer player, Ability ability) {
        // 1.2 is the aim half-width. findAlignedTarget does not filter allies, so the ally check
        // is made below.
        LivingEntity target = findAlignedTarget(player, ability.getRange(), 1.2);
        // On a miss, the bolt lands where the look ray meets a block collider, or at full range in
        // open air.
        Vec3 impactPos = target != null ? target.position() : getLookPosition(player, ability.getRange());
        // The visual plays before the miss and ally checks, so a bolt appears even when the cast
        // is refused for an ally.
        spawnLightningVisual(player, impactPos);

        if (target == null) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.lightning_miss"), true);
            // A miss still returns true; only the ally case returns false.
            return true;
        }
        if (isAlly(player, target)) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.common.cant_hit_ally"),
                    true);
            return false;
        }
        // Water or rain replaces the base damage with 9 instead of adding to it; the magic bonus
        // is added on top in both cases.
        float baseDamage = target.isInWaterOrRain() ? 9.0f : ability.getBaseDamage();
        baseDamage += DamageCalculator.getMagicDamageBonus(player);
        float dealt = dealLightningDamage(player, target, baseDamage, 1);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.45f, 1.2f);
        // dealt is truncated for the message, so 6.6 shows as 6.
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.lightning_hit", (int) dealt), true);
        return true;
    }

    //endregion

    //region Active: Цепная молния

    private static boolean useChainLightning(ServerPlayer player, Ability ability) {
        // Wider 1.5 half-width than the single strike. If the nearest aligned entity is an ally,
        // the cast fails even when enemies stand behind it.
        LivingEntity first = findAlignedTarget(player, ability.getRange(), 1.5);
        if (first == null || isAlly(player, first)) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.common.no_target"), true);
            return false;
        }

        // Five jumps after the first target, so the chain holds at most six entities.
        final int extraJumps = 5;
        List<LivingEntity> chain = new ArrayList<>();
        Set<UUID> hit = new HashSet<>();
        chain.add(first);
        hit.add(first.getUUID());
        Vec3 lastPos = first.position();
        for (int i = 0; i < extraJumps; i++) {
            // Each jump searches 8 blocks around the previous link's feet, not around the first
            // target, so the chain can walk away from the cast point.
            LivingEntity next = findNearestUnhit(player, lastPos, 8.0, hit);
            if (next == null) break;
            chain.add(next);
            hit.add(next.getUUID());
            lastPos = next.position();
        }

        // All links are chosen before any damage is dealt. A link that dies earlier in this loop,
        // for example from conduction, is skipped by dealLightningDamage's alive check but still
        // gets its arc.
        float magicBonus = DamageCalculator.getMagicDamageBonus(player);
        Vec3 previousPos = midBodyPos(player);
        for (int i = 0; i < chain.size(); i++) {
            LivingEntity entity = chain.get(i);
            // Damage drops by 1 per link, with a floor of 1 before the magic bonus. A base of 7
            // gives 7, 6, 5, 4, 3, 2 for six links; a base of 2 gives 2, 1, 1, and so on.
            float perJumpDamage = Math.max(1, ability.getBaseDamage() - i) + magicBonus;
            dealLightningDamage(player, entity, perJumpDamage, 1);
            if (player.level() instanceof ServerLevel level) {
                // The arcs run player → first → second and onward, each starting where the
                // previous one ended.
                spawnArc(level, previousPos, midBodyPos(entity));
            }
            previousPos = midBodyPos(entity);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_1, SoundSource.PLAYERS, 1.0f, 1.5f);
        // The count in the message includes the first target.
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.chain_lightning", chain.size()), true);
        return true;
    }

    //endregion

    //region Active: Громовой шар — физический снаряд, взрыв при попадании

    /** Internal per-orb physics data. */
    private static final class OrbData {
        Vec3 pos; // last known position (synced from the entity each tick)
        /** Per-tick velocity (blocks/tick). Multiply by 20 for blocks/second. */
        final Vec3 velocity;
        /**
         * Fixed launch point; tickStormOrbs measures range expiry as the straight-line distance
         * from here.
         */
        final Vec3 start;
        final java.util.UUID owner;
        final float damage;
        /**
         * Taken from the ability range at cast time.
         */
        final double maxDistance;
        /**
         * Stays null when the cast happened outside a server level; tickStormOrbs then drops the
         * orb on its first pass.
         */
        StormOrbEntity entity; // rendered sphere + collision hitbox
        /**
         * Starts at 0, so the first tick after launch always emits a bolt.
         */
        long nextEscortTick; // next tick at which we emit an escort bolt
        final java.util.Set<java.util.UUID> seekZapped = new java.util.HashSet<>(); // mobs auto-zapped this run

        /**
         * start is set from the same pos, so pos can move while start stays at the launch point.
         */
        OrbData(Vec3 pos, Vec3 velocity, java.util.UUID owner, float damage, double maxDistance) {
            this.pos = pos;
            this.velocity = velocity;
            this.start = pos;
            this.owner = owner;
            this.damage = damage;
            this.maxDistance = maxDistance;
        }
    }

    /**
     * A copy-on-write list: tickStormOrbs iterates a snapshot, so it removes orbs with
     * ORBS.remove, because the snapshot iterator does not support remove.
     */
    private static final List<OrbData> ORBS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Storm orb flight speed (blocks per tick). Lower = slower. */
    private static final double STORM_ORB_SPEED = 0.6;
    /** Ticks between escort bolt emissions around the flying sphere. */
    private static final long STORM_ORB_ESCORT_INTERVAL_TICKS = 3;
    /** Auto-zap radius around the orb (blocks). */
    private static final double STORM_ORB_SEEK_RADIUS = 5.0;

    /**
     * Adds the orb to ORBS, spawns the entity facing its flight direction and gives it the
     * per-tick velocity. Damage is fixed at cast time, including the magic bonus the player has at
     * that moment.
     */
    private static boolean useStormOrb(ServerPlayer player, Ability ability) {
        Vec3 origin = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        float damage = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        // 0.6 blocks per tick, which is 12 blocks per second at 20 ticks per second.
        Vec3 velocity = direction.scale(STORM_ORB_SPEED);

        OrbData orb = new OrbData(origin, velocity, player.getUUID(), damage, ability.getRange());
        ORBS.add(orb);
        if (player.level() instanceof ServerLevel level) {
            // The entity is only created on a server level; otherwise orb.entity stays null.
            StormOrbEntity entity = new StormOrbEntity(com.lanletix.sealedsouls.entity.ModEntities.STORM_ORB.get(), level);
            float[] rot = velocityToRotation(velocity);
            entity.moveTo(origin.x, origin.y, origin.z, rot[0], rot[1]);
            entity.setDeltaMovement(velocity);
            level.addFreshEntity(entity);
            orb.entity = entity;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2, SoundSource.PLAYERS, 1.0f, 1.3f);
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.storm_orb"), true);
        return true;
    }

    /** Convert velocity direction to entity yaw/pitch (degrees). */
    private static float[] velocityToRotation(Vec3 velocity) {
        // Horizontal length of the velocity, used as the adjacent side for the pitch angle.
        double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Yaw from the x and z components: velocity (0, 0, 0.6) gives 0°, and (0.6, 0, 0) gives
        // 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
        // Pitch from the vertical component: straight up, (0, 0.6, 0), gives horizontal 0 and
        // pitch 90°.
        float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, horizontal));
        return new float[]{yaw, pitch};
    }

    /** Called every server tick. Tracks orb positions and resolves hits. */
    public static void tickStormOrbs(ServerLevel level) {
        // Early exit when no orb is in flight.
        if (ORBS.isEmpty()) return;
        long now = level.getGameTime();
        java.util.Iterator<OrbData> it = ORBS.iterator();
        while (it.hasNext()) {
            OrbData orb = it.next();
            // The owner is looked up server-wide. An offline owner, a missing entity or a dead
            // entity discards the orb without an explosion.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(orb.owner);
            if (owner == null || orb.entity == null || !orb.entity.isAlive()) {
                if (orb.entity != null) orb.entity.discard();
                ORBS.remove(orb);
                continue;
            }

            // Travel through space — but clip to blocks so walls absorb the orb
            Vec3 prevPos = orb.pos;
            // The entity's current position is the new point. The segment from the previously
            // recorded position is ray-traced against block colliders, so a wall crossed within
            // one tick still stops the orb.
            Vec3 nextPos = orb.entity.position();
            net.minecraft.world.phys.BlockHitResult blockHit = level.clip(new net.minecraft.world.level.ClipContext(
                    prevPos, nextPos,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    owner));
            boolean hitBlock = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK;
            // On a block hit, the orb's position becomes the collision point, so seek, probe and
            // explosion below all use that point.
            orb.pos = hitBlock ? blockHit.getLocation() : nextPos;
            if (hitBlock) {
                // Snap the entity to the block-collision point so players see the orb stop
                orb.entity.setPos(orb.pos.x, orb.pos.y, orb.pos.z);
            }

            // Emit escort bolts periodically — small jagged strands around the sphere
            if (now >= orb.nextEscortTick) {
                // One escort bolt every 3 ticks.
                orb.nextEscortTick = now + STORM_ORB_ESCORT_INTERVAL_TICKS;
                spawnStormOrbEscortBolt(level, orb);
            }

            // Auto-zap nearby hostiles — every nearby mob is hit exactly once
            AABB seekBox = AABB.ofSize(orb.pos, STORM_ORB_SEEK_RADIUS * 2, STORM_ORB_SEEK_RADIUS * 2, STORM_ORB_SEEK_RADIUS * 2);
            // A 10-block box plus the distance check below gives a 5-block sphere. Each entity is
            // zapped at most once per orb, for half the orb damage, e.g. 3.5 from 7 before the
            // charged bonus.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, seekBox,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                if (orb.seekZapped.contains(e.getUUID())) continue;
                if (e.position().distanceTo(orb.pos) > STORM_ORB_SEEK_RADIUS) continue;
                // The UUID is recorded before damage, so the entity is not zapped again on later
                // ticks even if the hit returned 0.
                orb.seekZapped.add(e.getUUID());
                dealLightningDamage(owner, e, orb.damage * 0.5f, 1);
                spawnArc(level, orb.pos, midBodyPos(e));
            }

            // Detect collision with any entity inside a 1.2m box around the orb
            LivingEntity hitEntity = null;
            // Any living non-ally in a 1.2 box triggers the explosion, and the search stops at the
            // first one found. That entity takes no separate damage; it is within the 4-block
            // blast radius, so the explosion hits it.
            AABB probe = AABB.ofSize(orb.pos, 1.2, 1.2, 1.2);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, probe,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                hitEntity = e;
                break;
            }

            // Expiry — hit an entity OR hit a block OR traveled too far
            boolean traveledTooFar = orb.pos.distanceTo(orb.start) >= orb.maxDistance;
            // All three triggers lead to the same explosion, including running out of range in
            // mid-air.
            if (hitEntity != null || hitBlock || traveledTooFar) {
                explodeStormOrb(level, owner, orb);
                if (orb.entity != null) orb.entity.discard();
                ORBS.remove(orb);
            }
        }
    }

    /** A single jagged bolt radiating from the sphere, pointing outward/forward. */
    private static void spawnStormOrbEscortBolt(ServerLevel level, OrbData orb) {
        // A near-zero velocity falls back to +Z, so normalize is never given a zero vector.
        Vec3 dir = orb.velocity.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : orb.velocity.normalize();
        // Random offsets of up to ±0.4 on each axis, plus 0.6 blocks ahead in the flight
        // direction, set the far end of the bolt.
        double ox = (level.getRandom().nextDouble() - 0.5) * 0.8;
        double oy = (level.getRandom().nextDouble() - 0.5) * 0.8;
        double oz = (level.getRandom().nextDouble() - 0.5) * 0.8;
        Vec3 boltPos = orb.pos.add(ox, oy, oz).add(dir.scale(0.6));
        spawnLightningChainSegments(level, orb.pos, boltPos);
    }

    /** Final explosion — AOE damage and knockback within 4 blocks, AOE shock visuals. */
    private static void explodeStormOrb(ServerLevel level, ServerPlayer owner, OrbData orb) {
        // Blast radius in blocks, used for the query box, the distance check and the visual burst
        // length.
        final double radius = 4.0;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, orb.pos.x, orb.pos.y, orb.pos.z,
                40, 1.5, 1.5, 1.5, 0.3);
        // Lightning fan — bolts radiating outward from the orb position
        spawnLightningBurst(level, orb.pos, radius, 10);
        level.playSound(null, orb.pos.x, orb.pos.y, orb.pos.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.75f, 1.4f);

        // An 8-block box plus the distance check gives a 4-block sphere.
        AABB blast = AABB.ofSize(orb.pos, radius * 2, radius * 2, radius * 2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, blast,
                le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
            if (e.position().distanceTo(orb.pos) > radius) continue;
            // Full orb damage and 2 stacks; entities already zapped during flight are hit again
            // here.
            dealLightningDamage(owner, e, orb.damage, 2);
            Vec3 push = e.position().subtract(orb.pos);
            // An entity standing exactly on the blast point is pushed along +X so normalize gets a
            // non-zero vector.
            if (push.lengthSqr() < 1.0E-4) push = new Vec3(1, 0, 0);
            push = push.normalize();
            // Sets horizontal speed 0.8 along the push direction and a fixed 0.35 upward,
            // replacing any motion, including knockback applied by the hurt call above.
            e.setDeltaMovement(push.x * 0.8, 0.35, push.z * 0.8);
            // hurtMarked makes the server send the new motion to the client.
            e.hurtMarked = true;
        }
    }

    //endregion

    //region Active: Громовой купол

    private static final class DomeData {
        /**
         * Fixed at the caster's position at cast time; the dome does not follow the player.
         */
        final Vec3 center;
        final double radius;
        final long expireTick;
        long nextTickDamage;
        long nextTickCharge;
        final java.util.UUID owner;
        /**
         * Kept so blocksProjectile ignores domes in other dimensions that share coordinates.
         */
        final net.minecraft.resources.ResourceKey<Level> dimension;

        DomeData(Vec3 center, double radius, long expireTick, long now, java.util.UUID owner,
                 net.minecraft.resources.ResourceKey<Level> dimension) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.expireTick = expireTick;
            // The first damage pulse comes 20 ticks after casting, and the first stack round 40
            // ticks after.
            this.nextTickDamage = now + 20;
            this.nextTickCharge = now + 40;
            this.owner = owner;
        }
    }

    /**
     * One dome per owner UUID; recasting replaces the previous dome.
     */
    private static final Map<UUID, DomeData> ACTIVE_DOMES = new ConcurrentHashMap<>();
    /**
     * The owner's mana regen before the dome boost. An entry exists only while the boost is
     * applied, and it is what gets restored.
     */
    private static final Map<UUID, Double> DOME_REGEN_BACKUP = new ConcurrentHashMap<>();

    /**
     * Duration is 120 ticks, i.e. 6 seconds; the radius comes from the ability range.
     */
    private static boolean useStormDome(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        ACTIVE_DOMES.put(player.getUUID(), new DomeData(player.position(), ability.getRange(), now + 120, now, player.getUUID(),
                player.level().dimension()));
        if (player.level() instanceof ServerLevel level) {
            // The perimeter particles are drawn once at cast, not on every tick.
            spawnDomeShell(level, player.position(), ability.getRange());
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.6f);
        }
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.storm_dome"), true);
        return true;
    }

    /** Returns true if the projectile is inside any active storm dome. */
    public static boolean blocksProjectile(Entity projectile) {
        // Early exit when no dome is active.
        if (ACTIVE_DOMES.isEmpty()) return false;
        for (DomeData dome : ACTIVE_DOMES.values()) {
            if (!projectile.level().dimension().equals(dome.dimension)) continue;
            // Expired entries stay in the map until the owner's tickStormDome removes them, so
            // expiry is checked here too.
            if (projectile.level().getGameTime() >= dome.expireTick) continue;
            // Any player's dome counts. The test is the projectile's position against a sphere
            // around the dome centre.
            if (projectile.position().distanceTo(dome.center) <= dome.radius) return true;
        }
        return false;
    }

    /** Tick: owner gets +20% speed and +50% mana regen while inside the dome. Mobs damaged + stacked. */
    public static void tickStormDome(ServerPlayer player) {
        UUID uuid = player.getUUID();
        DomeData dome = ACTIVE_DOMES.get(uuid);
        long now = player.level().getGameTime();
        // Called for any player on each tick. With no dome, or an expired one, it clears the speed
        // modifier and restores the regen snapshot, so nothing from the dome stays behind.
        if (dome == null || now >= dome.expireTick) {
            if (dome != null) ACTIVE_DOMES.remove(uuid);
            AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speedAttr != null) speedAttr.removeModifier(DOME_SPEED_ID);
            Double backup = DOME_REGEN_BACKUP.remove(uuid);
            if (backup != null) PlayerStatsData.setManaRegen(player, backup);
            return;
        }
        // Sphere test from the owner's feet to the fixed centre.
        boolean inside = player.position().distanceTo(dome.center) <= dome.radius;
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // Removed every tick and re-added only while inside, so stepping out drops the boost
            // on the next tick.
            speedAttr.removeModifier(DOME_SPEED_ID);
            if (inside) {
                // ADD_MULTIPLIED_BASE adds 20% of base speed; base 0.1 gains 0.02.
                speedAttr.addTransientModifier(new AttributeModifier(DOME_SPEED_ID,
                        0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
        if (inside) {
            // Snapshot the base regen so we can restore exactly when leaving the dome
            if (!DOME_REGEN_BACKUP.containsKey(uuid)) {
                DOME_REGEN_BACKUP.put(uuid, PlayerStatsData.getManaRegen(player));
            }
            // Always computed from the snapshot, not the current value, so repeated ticks don't
            // compound: a snapshot of 2.0 gives 3.0 on every tick.
            PlayerStatsData.setManaRegen(player, DOME_REGEN_BACKUP.get(uuid) * 1.5);
        } else {
            // Left the dome but it hasn't expired — restore now so we don't keep boosted regen
            Double backup = DOME_REGEN_BACKUP.remove(uuid);
            // Leaving the dome restores the snapshot and removes it; re-entering takes a fresh
            // snapshot.
            if (backup != null) PlayerStatsData.setManaRegen(player, backup);
        }
        // Damage and stacks need a server level; the speed and regen changes above do not.
        if (!(player.level() instanceof ServerLevel level)) return;

        if (now >= dome.nextTickDamage) {
            dome.nextTickDamage = now + 20;
            // 3 plus 30% of the magic bonus; a bonus of 10 gives 6. This damage uses hurt
            // directly, so it gets no charged bonus, consumes no double-damage flag and triggers
            // no conduction.
            float dmg = 3.0f + DamageCalculator.getMagicDamageBonus(player) * 0.3f;
            // Over a 6-second dome this fires at +20, +40, +60, +80 and +100 ticks, five pulses,
            // because the tick at +120 takes the expiry branch.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(dome.center, dome.radius * 2, dome.radius * 2, dome.radius * 2),
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                if (e.position().distanceTo(dome.center) > dome.radius) continue;
                e.hurt(AbilityDamage.magic(e, player), dmg);
                // Tiny dome lightning visuals
                spawnArc(level, dome.center.add(0, 1.0, 0), midBodyPos(e));
            }
        }
        if (now >= dome.nextTickCharge) {
            // Stack rounds fire at +40 and +80 ticks only, two per dome, for the same expiry
            // reason.
            dome.nextTickCharge = now + 40;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(dome.center, dome.radius * 2, dome.radius * 2, dome.radius * 2),
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                if (e.position().distanceTo(dome.center) > dome.radius) continue;
                addCharge(level, e, 1);
                // Dome stacks run the same effects as lightning hits, so a target can reach the
                // 5-stack freeze from dome rounds alone.
                applyStackEffects(level, player, e);
            }
        }
        // Atmospheric sparks across the dome
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, dome.center.x, dome.center.y + 1, dome.center.z,
                2, dome.radius * 0.6, 1.0, dome.radius * 0.6, 0.02);
    }

    //endregion

    //region Active: Штормовой шаг — рывок на зарядах

    private static final int STORM_STEP_MAX_CHARGES = 3;
    /**
     * 240 ticks is 12 seconds per restored charge.
     */
    private static final long STORM_STEP_CHARGE_REGEN_TICKS = 240; // 12s per charge
    /**
     * No entry means a full 3 charges.
     */
    private static final Map<UUID, Integer> STORM_STEP_CHARGES = new ConcurrentHashMap<>();
    /**
     * Tick of the next charge regen; no entry means nothing is regenerating.
     */
    private static final Map<UUID, Long> STORM_STEP_NEXT_CHARGE = new ConcurrentHashMap<>();

    public static int getStormStepCharges(net.minecraft.world.entity.player.Player player) {
        // Players who have never dashed read as full.
        return STORM_STEP_CHARGES.getOrDefault(player.getUUID(), STORM_STEP_MAX_CHARGES);
    }

    /** Call from server tick — restores one charge per 12s. */
    public static void tickStormStepCharges(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Long next = STORM_STEP_NEXT_CHARGE.get(uuid);
        // With nothing pending, the method does nothing, which covers full charges.
        if (next == null) return;
        long now = player.level().getGameTime();
        if (now < next) return;
        // Adds one charge, capped at 3. If all three were used at tick 0, charges return at 240,
        // 480 and 720.
        int charges = Math.min(STORM_STEP_MAX_CHARGES, STORM_STEP_CHARGES.getOrDefault(uuid, STORM_STEP_MAX_CHARGES) + 1);
        STORM_STEP_CHARGES.put(uuid, charges);
        // While still below full, the next regen is scheduled from now; at full, the schedule is
        // removed.
        if (charges < STORM_STEP_MAX_CHARGES) STORM_STEP_NEXT_CHARGE.put(uuid, now + STORM_STEP_CHARGE_REGEN_TICKS);
        else STORM_STEP_NEXT_CHARGE.remove(uuid);
        // The client is updated on every gained charge.
        sendStormStepChargesSync(player);
    }

    /** Send the current charge state to the client for the HUD indicator. */
    private static void sendStormStepChargesSync(ServerPlayer player) {
        UUID uuid = player.getUUID();
        int charges = STORM_STEP_CHARGES.getOrDefault(uuid, STORM_STEP_MAX_CHARGES);
        Long next = STORM_STEP_NEXT_CHARGE.get(uuid);
        // -1 in the packet means no regen is pending.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.lanletix.sealedsouls.network.SyncStormStepChargesPacket(
                        charges, STORM_STEP_MAX_CHARGES,
                        next != null ? next : -1L,
                        (int) STORM_STEP_CHARGE_REGEN_TICKS));
    }

    private static boolean useStormStep(ServerPlayer player, Ability ability) {
        // Needs a server level for the collision test and entity queries, so it fails early
        // otherwise.
        if (!(player.level() instanceof ServerLevel level)) return false;
        UUID uuid = player.getUUID();
        int charges = STORM_STEP_CHARGES.getOrDefault(uuid, STORM_STEP_MAX_CHARGES);
        if (charges <= 0) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.no_charges_storm_step"), true);
            return false;
        }
        // Mana is only spent after the charge check has passed.
        if (!PlayerStatsData.consumeMana(player, ability.getManaCost())) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.common.not_enough_mana"), true);
            return false;
        }
        boolean wasFull = charges >= STORM_STEP_MAX_CHARGES;
        STORM_STEP_CHARGES.put(uuid, charges - 1);
        // The regen timer is started only when a dash leaves the charges full; otherwise one is
        // already pending from an earlier dash.
        if (wasFull) STORM_STEP_NEXT_CHARGE.put(uuid, player.level().getGameTime() + STORM_STEP_CHARGE_REGEN_TICKS);
        sendStormStepChargesSync(player);
        // Find the farthest safe position
        Vec3 origin = player.position();
        Vec3 direction = player.getLookAngle().normalize();
        double maxDistance = ability.getRange();
        AABB playerBox = player.getBoundingBox();
        double travelDistance = 0;
        double step = 0.2;
        // Scans from full range back toward the player in 0.2 steps and keeps the first spot where
        // the player's box is collision-free. The path between is not checked, so free space
        // beyond an obstacle is accepted. If nothing fits, travelDistance stays 0.
        for (double d = maxDistance; d >= 0; d -= step) {
            Vec3 candidate = origin.add(direction.scale(d));
            AABB candidateBox = playerBox.move(candidate.subtract(origin));
            if (level.noCollision(player, candidateBox)) {
                travelDistance = d;
                break;
            }
        }
        Vec3 destination = origin.add(direction.scale(travelDistance));
        float damage = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        Set<UUID> hit = new HashSet<>();
        // The path is sampled about once per block: a travel of 7.4 gives 7 samples spaced about
        // 1.06 blocks apart, and a travel of 0 gives 1 sample at the origin.
        int samples = Math.max(1, (int) Math.round(travelDistance));
        for (int i = 1; i <= samples; i++) {
            Vec3 samplePos = origin.add(direction.scale(travelDistance * i / samples));
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(samplePos, 1.6, 1.6, 1.6),
                    le -> le.isAlive() && le != player && !isAlly(player, le))) {
                // The hit set limits each entity to one hit per dash, even when several sample
                // boxes overlap it.
                if (!hit.add(e.getUUID())) continue;
                dealLightningDamage(player, e, damage, 1);
            }
        }
        // The arc is drawn at half the player's height, from the start point to the destination.
        spawnArc(level, origin.add(0, player.getBbHeight() * 0.5, 0), destination.add(0, player.getBbHeight() * 0.5, 0));
        // The teleport happens after path damage, so damage from the hits is resolved while the
        // player is still at the origin.
        player.teleportTo(destination.x, destination.y, destination.z);
        // Clearing fallDistance keeps the dash from adding to fall damage.
        player.fallDistance = 0;
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, true)); // 3s +20% speed
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.6f);
        level.playSound(null, destination.x, destination.y, destination.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.4f, 1.8f);
        return true;
    }

    //endregion

    //region Ultimate: Гнев небес

    /**
     * Per-player Wrath of Heavens data — tracks where the hover was cast, the hover altitude,
     * the next strike wave tick, kills during the ult and per-target consecutive-wave hit streaks.
     */
    private static final class WrathData {
        /**
         * Cast position; tickHover derives the altitude from it, while waves centre on the owner's
         * current position instead.
         */
        final Vec3 center;
        /**
         * Hover height is 4 blocks above the cast position.
         */
        final double hoverY;
        final long expireTick;
        long nextWaveTick;
        final java.util.UUID owner;
        /**
         * The cast tick is the base for the shortened cooldown in finalizeWrath.
         */
        final long castTick;
        int killCount = 0;
        /**
         * Per-target streak of consecutive waves with hits; strikeWave resets it at 3 and drops
         * targets missed in a wave.
         */
        final Map<UUID, Integer> consecutiveHits = new HashMap<>();

        WrathData(Vec3 center, long expireTick, long nextWaveTick, UUID owner, long castTick) {
            this.center = center;
            this.hoverY = center.y + 4.0;
            this.expireTick = expireTick;
            this.nextWaveTick = nextWaveTick;
            this.owner = owner;
            this.castTick = castTick;
        }
    }

    /**
     * One wrath per player UUID; recasting replaces the entry and its streaks and kill count.
     */
    private static final Map<java.util.UUID, WrathData> ACTIVE_WRATH = new ConcurrentHashMap<>();

    private static boolean useWrathOfHeavens(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        // Lasts 160 ticks, i.e. 8 seconds. The first wave comes 5 ticks after casting, then one
        // every 30 ticks: +5, +35, +65, +95, +125 and +155, six waves if the owner stays online.
        ACTIVE_WRATH.put(player.getUUID(), new WrathData(player.position(), now + 160, now + 5, player.getUUID(), now));
        // Invisibility + levitation for the duration of the wrath
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0, false, false));
        // Gravity stays off until endHover, and tickHover steers vertical motion in the meantime.
        player.setNoGravity(true);
        // Initial 0.5 upward kick; tickHover limits the climb on later ticks.
        player.setDeltaMovement(player.getDeltaMovement().x, 0.5, player.getDeltaMovement().z);
        // hurtMarked sends the changed motion to the client.
        player.hurtMarked = true;
        player.fallDistance = 0f;
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // Removed first so a recast does not try to add the same modifier id twice. -0.55 with
            // ADD_MULTIPLIED_TOTAL leaves 45% of speed.
            speedAttr.removeModifier(WRATH_HOVER_SPEED_ID);
            // Transient modifier — removed in endHover when the wrath ends
            speedAttr.addTransientModifier(new AttributeModifier(WRATH_HOVER_SPEED_ID,
                    -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 0.5f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1, player.getZ(),
                    60, 1.0, 1.0, 1.0, 0.3);
        }
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.wrath_of_heavens"), true);
        return true;
    }

    /** Tick: hover the owner at center.y + 4, strike every 1.5s. 6 bolts spray across a 20m radius
     * each wave; 3 consecutive wave hits on the same mob freeze it (stun slowness).
     * 3+ kills inside the ult shorten its cooldown. */
    public static void tickWrathOfHeavens(ServerLevel level) {
        // Early exit when no wrath is active.
        if (ACTIVE_WRATH.isEmpty()) return;
        long now = level.getGameTime();
        java.util.Iterator<Map.Entry<java.util.UUID, WrathData>> it = ACTIVE_WRATH.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<java.util.UUID, WrathData> entry = it.next();
            WrathData wrath = entry.getValue();
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(wrath.owner);
            if (owner == null) continue; // keep the entry so the hover is ended once the owner is back
            // Expiry is checked before hover and waves, so the expiring tick neither pulls nor
            // strikes. An owner who returns after expiry is ended on the first tick back.
            if (now >= wrath.expireTick) {
                endHover(owner);
                finalizeWrath(level, owner, wrath);
                it.remove();
                continue;
            }
            // The hover runs on every live tick, not only on wave ticks.
            tickHover(owner, wrath);
            if (now < wrath.nextWaveTick) continue;
            // Scheduled from the current tick; the next wave is 30 ticks after this one.
            wrath.nextWaveTick = now + 30; // every 1.5s
            strikeWave(level, owner, wrath);
        }
    }

    /** Pin the owner near hoverY: soft proportional pull (max 0.6 m/tick ascent, max 0.4 m/tick descent)
     * so the takeoff boost can't rocket the player upward. Fall distance is cleared each tick so the
     * hover never causes fall damage. */
    private static void tickHover(ServerPlayer owner, WrathData wrath) {
        Vec3 motion = owner.getDeltaMovement();
        double diff = wrath.hoverY - owner.getY();
        double targetVy;
        // Pull is half the height gap, capped at 0.6 up and 0.4 down. A gap of 4 gives 0.6, a gap
        // of 1 gives 0.5 and a gap of -2 gives -0.4. Within ±0.3 the vertical speed is zeroed,
        // which keeps the player steady.
        if (diff > 0.3) targetVy = Math.min(0.6, diff * 0.5);
        else if (diff < -0.3) targetVy = Math.max(-0.4, diff * 0.5);
        else targetVy = 0;
        // Horizontal motion is kept, so the player can still drift sideways at the slowed speed.
        owner.setDeltaMovement(motion.x, targetVy, motion.z);
        owner.hurtMarked = true;
        // Cleared on every tick so the hover never builds fall distance.
        owner.fallDistance = 0f;
    }

    private static void endHover(ServerPlayer owner) {
        // Guard for a missing player.
        if (owner == null) return;
        // Gravity is restored before the speed modifier is removed. fallDistance is cleared again
        // so the drop after the hover starts from zero.
        owner.setNoGravity(false);
        owner.fallDistance = 0f;
        AttributeInstance speedAttr = owner.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.removeModifier(WRATH_HOVER_SPEED_ID);
    }

    /**
     * Strike wave — 6 bolts aimed at random enemies within 20m of the owner; bolts without a
     * target land at random points in that radius. Each bolt hits everything within 2m.
     */
    private static void strikeWave(ServerLevel level, ServerPlayer owner, WrathData wrath) {
        boolean raining = level.isRaining();
        // Rain raises the base from 8 to 11, and the magic bonus is added to either.
        float boltDamage = (raining ? 11.0f : 8.0f) + DamageCalculator.getMagicDamageBonus(owner);
        double impactRadius = 2.0;
        double stormRadius = 20.0;
        // The storm centres on the owner's position at each wave, not on the cast position.
        final Vec3 stormCenter = owner.position();
        AABB bounds = AABB.ofSize(stormCenter, stormRadius * 2, stormRadius * 2, stormRadius * 2);
        // A 40-block box plus the distance filter gives a 20-block sphere of candidate targets.
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e.isAlive() && e != owner
                        && !isAlly(owner, e)
                        && e.position().distanceTo(stormCenter) <= stormRadius));
        // The shuffle is seeded with the game time, so which candidates a wave picks depends on
        // the tick. With fewer than 6 candidates, the remaining bolts land at random points.
        java.util.Collections.shuffle(candidates, new java.util.Random(level.getGameTime()));

        int boltCount = 6;
        java.util.Set<UUID> hitThisWave = new java.util.HashSet<>();
        for (int i = 0; i < boltCount; i++) {
            Vec3 strikePos;
            LivingEntity target = i < candidates.size() ? candidates.get(i) : null;
            if (target != null) {
                strikePos = target.position();
            } else {
                // Random point on a flat disc at the owner's height. Distance is uniform in [0,
                // 20), so points land more often near the centre than per area.
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double dist = level.getRandom().nextDouble() * stormRadius;
                strikePos = stormCenter.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
            }
            // Every bolt is drawn as an arc from the owner's mid-body to the strike point.
            spawnArc(level, midBodyPos(owner), strikePos);

            // Each bolt damages everything within 2 blocks of its strike point, so one bolt can
            // hit several entities.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(strikePos, impactRadius * 2, impactRadius * 2, impactRadius * 2),
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                if (e.position().distanceTo(strikePos) > impactRadius) continue;
                // Each bolt adds 2 stacks; three hits in a row reach 5 stacks before the streak
                // freeze below.
                dealLightningDamage(owner, e, boltDamage, 2);
                hitThisWave.add(e.getUUID());
                // Every bolt that catches the entity adds one, so two overlapping bolts in one
                // wave count twice. Hits in waves 1, 2 and 3 give a streak of 3, which applies a
                // 60-tick near-freeze and resets the count to 0.
                int streak = wrath.consecutiveHits.merge(e.getUUID(), 1, Integer::sum);
                if (streak >= 3) {
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 250, false, false));
                    wrath.consecutiveHits.put(e.getUUID(), 0);
                }
                // A kill is counted when the entity is dead right after this hit. Dead entities
                // are excluded from later queries, so each death counts once; deaths from
                // conduction are not counted.
                if (!e.isAlive()) wrath.killCount++;
            }
        }
        // Drop streak counters for targets that didn't get hit this wave
        wrath.consecutiveHits.keySet().removeIf(uuid -> !hitThisWave.contains(uuid));
        level.playSound(null, stormCenter.x, stormCenter.y, stormCenter.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.9f, 1.2f);
    }

    private static void finalizeWrath(ServerLevel level, ServerPlayer owner, WrathData wrath) {
        // Guard for a missing owner.
        if (owner == null) return;
        if (wrath.killCount >= 3) {
            // With 3 or more kills, the cooldown end is written as 1260 ticks, i.e. 63 seconds,
            // after the cast tick.
            long newEndTick = wrath.castTick + 1260;
            com.lanletix.sealedsouls.data.PlayerSessionData.setCooldown(owner, "wrath_of_heavens", newEndTick);
            // The same end tick is sent to the client so the displayed cooldown matches.
            com.lanletix.sealedsouls.character.AbilityManager.syncCooldownToPlayer(owner, "wrath_of_heavens", newEndTick);
            owner.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("msg.sealedsouls.thunderlord.wrath_cooldown_reduced"), true);
        }
    }

    //endregion

    //region Visuals & helpers

    /** Sky bolt at the impact point plus a thunder sound. */
    private static void spawnLightningVisual(ServerPlayer player, Vec3 pos) {
        // Needs a server level to spawn the entity and play sound.
        if (!(player.level() instanceof ServerLevel level)) return;
        spawnSkyBolt(level, pos);
        level.playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    /**
     * Spawns a {@link LightningChainSegmentEntity} from 16 blocks above the impact point down to it.
     */
    private static void spawnSkyBolt(ServerLevel level, Vec3 impactPos) {
        // The bolt starts 16 blocks straight above the impact point.
        Vec3 top = impactPos.add(0, 16, 0);
        spawnLightningChainSegments(level, top, impactPos);
    }

    /** Spawns a lightning segment between two world points. */
    private static void spawnArc(ServerLevel level, Vec3 from, Vec3 to) {
        // Same segment as used elsewhere, under the name used for entity-to-entity arcs.
        spawnLightningChainSegments(level, from, to);
    }

    /** Spawn a LightningChainSegmentEntity slanted between two arbitrary world points (any direction). */
    private static void spawnLightningChainSegments(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 diff = to.subtract(from);
        // Points closer than 0.001 blocks produce no segment, so a zero-length bolt is never
        // spawned.
        if (diff.lengthSqr() < 1.0E-6) return;
        LightningChainSegmentEntity segment = new LightningChainSegmentEntity(
                com.lanletix.sealedsouls.entity.ModEntities.LIGHTNING_CHAIN_SEGMENT.get(), level);
        // The segment sits at the start point; setEndOffset takes the end relative to it, not in
        // world coordinates.
        segment.moveTo(from.x, from.y, from.z, 0, 0);
        segment.setEndOffset(diff);
        level.addFreshEntity(segment);
    }

    /**
     * Spawn a fan of lightning bolts radiating outward from a center point — randomized direction
     * sphere so the orb explosion looks like a storm bursting. Used by the Громовой шар detonation.
     */
    private static void spawnLightningBurst(ServerLevel level, Vec3 center, double radius, int rayCount) {
        for (int i = 0; i < rayCount; i++) {
            // Random direction in a box; the vertical part is scaled by 0.6 before normalizing.
            Vec3 dir = new Vec3(level.getRandom().nextDouble() - 0.5,
                    (level.getRandom().nextDouble() - 0.5) * 0.6,   // flatten vertical so bolts stay near horizon
                    level.getRandom().nextDouble() - 0.5);
            // A near-zero random vector falls back to +X so normalize always has a direction.
            if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            // Length is 60–100% of the radius; a radius of 4 gives bolts of 2.4 to 4.0 blocks.
            double len = radius * (0.6 + level.getRandom().nextDouble() * 0.4);
            spawnLightningChainSegments(level, center, center.add(dir.scale(len)));
        }
    }

    /**
     * Particles only, no entity: 40 points 9° apart on the radius, drawn at heights 0.1 and 2.0
     * above the centre.
     */
    private static void spawnDomeShell(ServerLevel level, Vec3 center, double radius) {
        // Spawn shell as a thin ring of sparks at the perimeter
        int points = 40;
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, center.y + 0.1, z, 1, 0, 0, 0, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, center.y + 2.0, z, 1, 0, 0, 0, 0.0);
        }
    }

    /** Tight-aim — nearest mob along the crosshair. */
    private static LivingEntity findAlignedTarget(ServerPlayer player, double range, double halfWidth) {
        Vec3 origin = player.getEyePosition();
        Vec3 forward = player.getLookAngle().normalize();
        // The search box is the player's bounding box inflated by the full range on every side.
        AABB bounds = player.getBoundingBox().inflate(range);
        LivingEntity best = null;
        double bestProj = Double.MAX_VALUE;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e != player && e.isAlive())) {
            // Measured from the eye to the candidate's feet position.
            Vec3 toEntity = candidate.position().subtract(origin);
            double proj = toEntity.dot(forward);
            // A projection of 0 or less means behind the player, and anything past the range is
            // too far ahead.
            if (proj <= 0 || proj > range) continue;
            // Perpendicular distance from the aim line by Pythagoras; max(0) keeps rounding from
            // giving a negative root.
            double perp = Math.sqrt(Math.max(0, toEntity.lengthSqr() - proj * proj));
            // The allowed offset grows with target size: half-width 1.2 and a 0.6-wide mob accept
            // up to 1.5 blocks off the line.
            if (perp > halfWidth + candidate.getBbWidth() / 2.0) continue;
            // Picks the entity nearest along the aim, not the most centred one. Allies are not
            // filtered, so callers check that themselves.
            if (proj < bestProj) {
                bestProj = proj;
                best = candidate;
            }
        }
        return best;
    }

    private static LivingEntity findNearestUnhit(ServerPlayer player, Vec3 from, double radius, Set<UUID> exclude) {
        AABB bounds = AABB.ofSize(from, radius * 2, radius * 2, radius * 2);
        LivingEntity nearest = null;
        // Starting at radius squared limits the result to a sphere and drops the corners of the
        // query box.
        double bestDistSqr = radius * radius;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                e -> e != player && e.isAlive() && !exclude.contains(e.getUUID()) && !isAlly(player, e))) {
            double distSqr = candidate.position().distanceToSqr(from);
            // With <=, a later candidate at exactly the same distance replaces an earlier one.
            if (distSqr <= bestDistSqr) {
                bestDistSqr = distSqr;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static Vec3 getLookPosition(ServerPlayer player, double range) {
        Vec3 origin = player.getEyePosition();
        Vec3 end = origin.add(player.getLookAngle().scale(range));
        // Only block colliders stop the ray; fluids are ignored, so a miss can land under water.
        BlockHitResult hit = player.level().clip(new ClipContext(
                origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // With no block in the way, the point is at full range along the look direction.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    private static Vec3 midBodyPos(LivingEntity entity) {
        // 55% of bounding-box height is used as the arc attachment point for every entity.
        return entity.position().add(0, entity.getBbHeight() * 0.55, 0);
    }

    /**
     * {@code true} when {@code entity} must NOT be hit by Thunderlord spells. Resolved through the
     * shared {@link com.lanletix.sealedsouls.combat.AttackTargetFilter}.
     */
    private static boolean isAlly(Player player, LivingEntity entity) {
        // Every ally check in this class delegates here, so all abilities share one target rule.
        return com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, entity);
    }

    private static boolean isThunderlord(Player player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        // A player with no character gives null and is not treated as this character; the
        // comparison ignores case.
        return characterId != null && characterId.equalsIgnoreCase("thunderlord");
    }

    public static boolean useAbility(Player player, Ability ability) {
        Level world = player.level();
        // Client-side calls return false so effects only run on the server.
        if (world.isClientSide()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // Passive ids and unknown ids fall through to default and return false; passives act only
        // through the tick and hook methods.
        return switch (ability.getId()) {
            case "lightning_strike" -> useLightningStrike(serverPlayer, ability);
            case "chain_lightning" -> useChainLightning(serverPlayer, ability);
            case "storm_orb" -> useStormOrb(serverPlayer, ability);
            case "storm_dome" -> useStormDome(serverPlayer, ability);
            case "storm_step" -> useStormStep(serverPlayer, ability);
            case "wrath_of_heavens" -> useWrathOfHeavens(serverPlayer, ability);
            default -> false;
        };
    }
    //endregion

    // =====================================================================================
    // Character definition
    // =====================================================================================

    public static Character create() {
        // "storm_shield" has no case in useAbility; its effect comes from tickStormShield and
        // onStormShieldBroken.
        Ability passive1 = new Ability(
                "storm_shield",
                "Громовой щит",
                "Всегда есть временный щит на 6 урона (восстанавливается каждые 12с). "
                        + "При поломке щита враг, сломавший его, получает 3 урона и замедление на 2с.",
                0, AbilityType.PASSIVE);

        // "conductor" has no case in useAbility; its effect comes from tryConduct inside
        // dealLightningDamage.
        Ability passive2 = new Ability(
                "conductor",
                "Проводник",
                "Если молния попадает по врагу, с шансом 40% она перекидывается "
                        + "на ближайшего врага в радиусе 4 блоков, нанося 2 урона и 1 стак «Статического заряда».",
                0, AbilityType.PASSIVE);

        Ability lightningStrike = new Ability(
                "lightning_strike",
                "Удар молнии",
                "Призывает молнию на врага. §c6§7 урона (§c9§7 если враг в воде/под дождём) и 1 стак «Статического заряда». "
                        + "Если у цели уже 5 стаков — §c12§7 урона и паралич.",
                4, AbilityType.ACTIVE, 30, 16, false, DamageType.MAGIC, 6.0f);

        Ability chainLightning = new Ability(
                "chain_lightning",
                "Цепная молния",
                "Молния прыгает по врагам (первый — §c7§7, дальше на 1 меньше). До 5 прыжков "
                        + "в радиусе 8 блоков. Каждый получает 1 стак заряда.",
                10, AbilityType.ACTIVE, 60, 16, false, DamageType.MAGIC, 7.0f);

        Ability stormOrb = new Ability(
                "storm_orb",
                "Грозовой шар",
                "Шар молний летит по прямой 30 блоков (бьёт молнией любого врага в 5 блоках по пути). "
                        + "При попадании взрывается (радиус 4): §c7§7 урона, 2 стака заряда, "
                        + "отбрасывает на 3 блока.",
                12, AbilityType.ACTIVE, 70, 30, false, DamageType.MAGIC, 7.0f);

        Ability stormDome = new Ability(
                "storm_dome",
                "Громовой купол",
                "Купол молний (радиус 5) на 6с: враги внутри получают §c3§7 урона/сек и 1 стак заряда "
                        + "каждые 2с, снаряды не проходят. Громовержец внутри: +20% скорости, +50% реген маны.",
                20, AbilityType.ACTIVE, 100, 5, false, DamageType.MAGIC, 3.0f);

        Ability stormStep = new Ability(
                "storm_step",
                "Штормовой шаг",
                "3 заряда, восстановление 1 заряда за 12с. Громовержец сам на миг становится "
                        + "молнией — мгновенный рывок до 10 блоков по направлению взгляда. "
                        + "Все враги на пути получают §c4§7 урона и 1 стак заряда. "
                        + "После рывка +20% скорости на 3с.",
                12, AbilityType.ACTIVE, 40, 10, false, DamageType.MAGIC, 4.0f);

        Ability wrathOfHeavens = new Ability(
                "wrath_of_heavens",
                "Гнев небес",
                "Ультимейт: взлетает на 4 блока и парит 8с (медленно движется в стороны), "
                        + "из него во все стороны бьют молнии. Каждые 1.5с — 6 разрядов по §c8§7 урона "
                        + "(§c11§7 под дождём) и 2 стака заряда. 3 удара подряд по одной цели — паралич 3с. "
                        + "3 убийства за время ульты — КД сокращается на 30%.",
                90, AbilityType.ULTIMATE, 250, 20, false, DamageType.MAGIC, 8.0f);

        // Arrays.asList gives a fixed-size list in this order: the two passives first, then the
        // actives, then the ultimate.
        List<Ability> abilities = Arrays.asList(
                passive1, passive2, lightningStrike, chainLightning,
                stormOrb, stormDome, stormStep, wrathOfHeavens
        );

        // "thunderlord" is the id that isThunderlord compares against, ignoring case.
        return new Character(
                "thunderlord",
                "Громовержец",
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/thunderlord.png"),
                abilities,
                "Маг молний, повелевающий грозой и статическим электричеством",
                "Каждый его жест разрывает небо громом",
                20,
                3,
                280,
                0,
                CharacterClass.MAGE,
                4.0
        );
    }
}
