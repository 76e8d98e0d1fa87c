/*
 * Applies the accessory resonance mechanics and artifact effects to server-side combat. Per-player
 * transient state is kept in static collections keyed by player UUID. Four event hooks read
 * mechanic values through AccessoryResonance and update that state: incoming damage at highest
 * priority, dealt damage after it lands, deaths, and a once-a-second player tick. Public methods
 * let other systems read multipliers, or report ability casts, mana spent, heals, new summons and
 * double jumps. Damage this class deals itself goes through hurtInternal, which raises a flag the
 * damage hooks check, so it never feeds back into them.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.AbilityManager;
import com.lanletix.sealedsouls.character.AbilityType;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.team.TeamManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.damagesource.IReductionFunction;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Combat behaviour of the accessory effects. Mechanic values are read through
 * {@link AccessoryResonance#mechanic}. All hooks are global events keyed by the player UUID.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class AccessoryMechanics {

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private AccessoryMechanics() {}

    /** Mechanic ids this class resolves. */
    public static final Set<String> IMPLEMENTED = Set.of(
            "dodge_chance", "post_dodge_damage",
            "lifesteal", "kill_heal",
            "slow_on_ability", "bonus_vs_slowed",
            "ally_regen_aura",
            "chain_lightning", "chain_extra_targets",
            "summon_health", "summon_damage", "summon_death_explosion", "summon_duration",
            "ignite_on_hit", "bonus_vs_burning",
            "every_nth_bonus",
            "ult_cdr_per_mana", "post_ult_discount",
            "poison_on_hit", "bonus_vs_poisoned",
            "water_mobility", "water_mana_discount",
            "backstab", "stealth", "boss_damage", "boss_damage_taken",
            "true_share", "hsin_basic_discount", "hsin_answer_gain",
            "ally_heal_shield", "charges_plus_one", "area_damage",
            "true_pierce_shields", "double_jump", "dash_range", "hsin_beam_pierce");

    /** Game time until which the post-dodge damage bonus lasts. */
    private static final Map<UUID, Long> POST_DODGE_UNTIL = new ConcurrentHashMap<>();
    /**
     * Holds the UUIDs of players who dodged a hit and whose dodge no caller has taken yet.
     * onIncomingDamage adds an entry on each successful dodge, and a set keeps several dodges
     * before consumption as a single armed dodge.
     */
    private static final Set<UUID> DODGE_ARMED = ConcurrentHashMap.newKeySet();

    /** Take the armed dodge, if any. */
    public static boolean consumeDodge(Player player) {
        // Set.remove returns true only if the id was present, so each armed dodge is taken at most
        // once; later calls return false until another dodge arms it.
        return DODGE_ARMED.remove(player.getUUID());
    }

    /**
     * Holds the game tick until which post_ult_discount applies. onAbilityUsed writes it after an
     * ultimate and manaCostMultiplier reads it; expired entries stay but fail the time comparison.
     */
    private static final Map<UUID, Long> POST_ULT_UNTIL = new ConcurrentHashMap<>();
    /** counters for the every_nth_bonus mechanic - server thread only */
    private static final Map<UUID, Integer> HIT_COUNTER = new ConcurrentHashMap<>();
    /**
     * Holds mana spent that has not yet added up to a full ult_cdr_per_mana step, carried between
     * calls of onManaSpent.
     */
    private static final Map<UUID, Integer> MANA_SPENT = new ConcurrentHashMap<>();
    /**
     * Counts abilities cast since the last whirl; it is cleared when the whirl fires or when no
     * whirl artifact is equipped.
     */
    private static final Map<UUID, Integer> ABILITY_COUNTER = new ConcurrentHashMap<>();

    /** stacking fury: {stacks, until-gametime} - server thread only */
    private static final Map<UUID, long[]> FURY = new ConcurrentHashMap<>();
    /** last server-observed position, for the standing-still effects */
    private static final Map<UUID, Vec3> LAST_POS = new ConcurrentHashMap<>();
    /** {tick, ability hits in that tick} for the area_damage mechanic - server thread only */
    private static final Map<UUID, long[]> AREA_HITS = new ConcurrentHashMap<>();

    /** true while we hurt entities ourselves, so our own damage never re-triggers mechanics */
    private static boolean internal;

    /** duration of the fury stacks */
    private static final int FURY_SECONDS = 5;
    /** abilities cast before the whirl triggers */
    private static final int WHIRL_EVERY = 5;
    /**
     * This is how far the player's bounding box grows for the whirl hit search; the visual ring
     * uses half of it.
     */
    private static final double WHIRL_RADIUS = 4.0;
    /** reach of each chain lightning bounce */
    private static final double CHAIN_RADIUS = 6.0;
    /** movement per second below this counts as standing still */
    private static final double STILL_EPSILON_SQR = 0.04;
    /**
     * A fixed id lets onPlayerTick remove last second's water modifier before adding the current
     * one, so the modifiers never pile up.
     */
    private static final ResourceLocation WATER_MOD_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "resonance_water_mobility");
    /**
     * A fixed id lets applySummonHealth replace an earlier bonus on the same summon instead of
     * stacking a second one.
     */
    private static final ResourceLocation SUMMON_HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "resonance_summon_health");
    /**
     * This is the shield lifetime passed to ShieldManager.addShield for ally_heal_shield.
     */
    private static final int ALLY_SHIELD_SECONDS = 6;
    /**
     * The shield cap is a fraction of the ally's max health; for example, 20 max health gives a
     * cap of 6 shield.
     */
    private static final float ALLY_SHIELD_CAP = 0.3F;
    /** most fury stacks a player can hold */
    private static final int FURY_MAX_STACKS = 5;

    /** Forget a player's transient state. */
    public static void clearPlayerState(UUID id) {
        // Removes the player's entry from every per-player collection of the class; for a player
        // with no state each remove does nothing.
        POST_DODGE_UNTIL.remove(id);
        POST_ULT_UNTIL.remove(id);
        HIT_COUNTER.remove(id);
        MANA_SPENT.remove(id);
        ABILITY_COUNTER.remove(id);
        FURY.remove(id);
        LAST_POS.remove(id);
        DODGE_ARMED.remove(id);
        AREA_HITS.remove(id);
    }

    // ==================================================================
    // ==== Query API

    /**
     * The artifact effects of this player's equipped accessories, summed per effect.
     */
    public static Map<ArtifactEffect, Double> artifactEffects(Player player) {
        // An empty map is returned on the client, for a null player or without accessory data, so
        // a get on the result returns null for any effect not equipped.
        Map<ArtifactEffect, Double> map = new EnumMap<>(ArtifactEffect.class);
        if (player == null || player.level().isClientSide()) {
            return map;
        }
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) {
            return map;
        }
        for (AccessoryInstance i : data.getEquipped().values()) {
            if (i == null || i.getArtifactEffect() == null) {
                continue;
            }
            // Accessories with the same effect add up; for example, FURY 4 on one and FURY 6 on
            // another give FURY 10.
            map.merge(i.getArtifactEffect(), i.getArtifactEffectValue(), Double::sum);
        }
        return map;
    }

    /** Multiplier on ability mana cost, from the post-ult and water discounts. 1.0 = no change. */
    public static double manaCostMultiplier(Player player) {
        if (player == null || player.level().isClientSide()) {
            return 1.0;
        }
        // The two discounts multiply rather than add: 20 percent post-ult and 30 percent water
        // give 0.8 × 0.7 = 0.56, not 0.5.
        double mult = 1.0;
        Long until = POST_ULT_UNTIL.get(player.getUUID());
        if (until != null && player.level().getGameTime() < until) {
            mult *= 1.0 - AccessoryResonance.mechanic(player, "post_ult_discount", "percent") / 100.0;
        }
        // Rain counts as well as standing in water.
        if (player.isInWaterOrRain()) {
            mult *= 1.0 - AccessoryResonance.mechanic(player, "water_mana_discount", "percent") / 100.0;
        }
        // The clamp keeps cost from going negative; for example, a single 150 percent discount
        // gives -0.5, which becomes 0.
        return Math.max(0.0, mult);
    }

    /** Dash distance multiplier from dash_range. 1.0 = no change. */
    public static double dashRange(ServerPlayer player) {
        // The percent is added to 1; for example, 25 gives a multiplier of 1.25.
        return 1.0 + AccessoryResonance.mechanic(player, "dash_range", "percent") / 100.0;
    }

    /** Extra ability charges: one with charges_plus_one. */
    public static int extraCharges(Player player) {
        // Only the presence of the mechanic matters, so stacking it never gives more than one
        // extra charge.
        return AccessoryResonance.hasMechanic(player, "charges_plus_one") ? 1 : 0;
    }

    /** Summon lifetime in seconds, stretched by summon_duration. */
    public static int scaleSummonDuration(Player player, int seconds) {
        double pct = AccessoryResonance.mechanic(player, "summon_duration", "percent");
        // For example, 10 seconds with 25 percent gives Math.round(12.5) = 13; a zero or negative
        // percent returns the input unchanged.
        return pct > 0 ? (int) Math.round(seconds * (1.0 + pct / 100.0)) : seconds;
    }

    /**
     * Whether this hit on a player goes past both shields: the attacker has true_pierce_shields
     * and the hit carries true damage (a marked true hit, or true_share on the attacker).
     */
    public static boolean truePiercesShields(DamageSource source, Player victim) {
        // Damage not caused by a player, and a player hurting themselves, never pierce shields.
        if (!(source.getEntity() instanceof Player attacker) || attacker == victim) {
            return false;
        }
        if (!AccessoryResonance.hasMechanic(attacker, "true_pierce_shields")) {
            return false;
        }
        // Either a hit the victim carries as a marked true hit, or any positive true_share on the
        // attacker, is enough.
        return FeelUtil.isMarkedTrueHit(victim)
                || AccessoryResonance.mechanic(attacker, "true_share", "percent") > 0;
    }

    // ==================================================================
    // ==== Called by other systems

    /**
     * Heals an ally for {@code amount}; with ally_heal_shield a share of the heal also becomes a
     * short shield, capped at {@link #ALLY_SHIELD_CAP} of the ally's max health.
     */
    public static void healAlly(Player healer, LivingEntity ally, float amount) {
        // The heal always happens; the shield is only an extra on top of it.
        ally.heal(amount);
        double pct = AccessoryResonance.mechanic(healer, "ally_heal_shield", "percent");
        if (pct <= 0) {
            return;
        }
        // The cap is truncated to an int; for example, 25 max health × 0.3 = 7.5 gives 7.
        int cap = (int) (ally.getMaxHealth() * ALLY_SHIELD_CAP);
        // The shield is limited to the room left under the cap. For example, a heal of 10 at 50
        // percent gives 5, but with a cap of 6 and 3 shield already held only 3 is added. An ally
        // already above the cap gets a negative result, and nothing is added.
        int shield = Math.min((int) Math.round(amount * pct / 100.0), cap - ShieldManager.getShieldAmount(ally));
        if (shield > 0) {
            ShieldManager.addShield(ally, shield, ALLY_SHIELD_SECONDS);
        }
    }

    /** Raises a new summon's max health by summon_health and fills it. */
    public static void applySummonHealth(Player player, LivingEntity summon) {
        double pct = AccessoryResonance.mechanic(player, "summon_health", "percent");
        AttributeInstance health = summon.getAttribute(Attributes.MAX_HEALTH);
        // Returns before touching the attribute when there is no bonus or the summon has no max
        // health attribute.
        if (pct <= 0 || health == null) {
            return;
        }
        health.removeModifier(SUMMON_HEALTH_ID);
        // ADD_MULTIPLIED_BASE scales the base value; for example, 50 percent on a base of 20 adds
        // 10.
        health.addPermanentModifier(new AttributeModifier(SUMMON_HEALTH_ID, pct / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // Without this fill the summon would keep its old health under the raised maximum.
        summon.setHealth(summon.getMaxHealth());
    }

    /** Called when the player casts an ability: post-ult discount window and the whirl counter. */
    public static void onAbilityUsed(Player player, Ability ability) {
        if (player.level().isClientSide()) {
            return;
        }
        UUID id = player.getUUID();
        if (ability.getType() == AbilityType.ULTIMATE) {
            double seconds = AccessoryResonance.mechanic(player, "post_ult_discount", "seconds");
            if (seconds > 0) {
                // Seconds become ticks at 20 per tick-second; for example, 4.5 seconds adds 90
                // ticks to the current game time. Each ultimate overwrites the entry, which
                // restarts the window.
                POST_ULT_UNTIL.put(id, player.level().getGameTime() + (long) (seconds * 20));
            }
        }
        // A null value means no whirl artifact is equipped; dropping the counter then means
        // unequipping it loses the progress.
        Double whirl = artifactEffects(player).get(ArtifactEffect.WHIRL);
        if (whirl == null) {
            ABILITY_COUNTER.remove(id);
            return;
        }
        // merge returns the new count, so the fifth cast clears the counter and fires the whirl.
        // Its damage is the summed whirl artifact value.
        int count = ABILITY_COUNTER.merge(id, 1, Integer::sum);
        if (count >= WHIRL_EVERY) {
            ABILITY_COUNTER.remove(id);
            whirl(player, whirl.floatValue());
        }
    }

    /** ult_cdr_per_mana: every {@code mana} spent takes {@code seconds} off the ultimate's cooldown. */
    public static void onManaSpent(Player player, int amount) {
        double per = AccessoryResonance.mechanic(player, "ult_cdr_per_mana", "mana");
        double seconds = AccessoryResonance.mechanic(player, "ult_cdr_per_mana", "seconds");
        UUID id = player.getUUID();
        // Both values must be positive; otherwise any carried mana is dropped.
        if (per <= 0 || seconds <= 0) {
            MANA_SPENT.remove(id);
            return;
        }
        // For example, with a per of 50, a seconds of 1 and 30 carried, spending 80 gives 110.
        // That is 2 steps with 10 carried over, taking 2 × 1 × 20 = 40 ticks off the cooldown.
        int spent = MANA_SPENT.getOrDefault(id, 0) + amount;
        int steps = (int) (spent / per);
        MANA_SPENT.put(id, (int) (spent - steps * per));
        if (steps > 0) {
            reduceUltimateCooldown(player, (long) (steps * seconds * 20));
        }
    }

    /** Server side of the double jump: the client already moved, so only the fall is reset. */
    public static void onDoubleJump(ServerPlayer player) {
        if (!AccessoryResonance.hasMechanic(player, "double_jump")) {
            return;
        }
        // Clearing the accumulated fall means the height fallen before the second jump does not
        // count toward fall damage.
        player.fallDistance = 0;
        player.serverLevel().sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY(), player.getZ(),
                6, 0.3, 0.05, 0.3, 0.02);
    }

    // ==================================================================
    // ==== Event hooks

    /**
     * Incoming damage. The victim side first (dodge, boss damage taken), then the attacker side:
     * the conditional damage bonuses of the attacking player or of a summon's owner.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // The hook runs only on the server. It skips damage this class deals through hurtInternal
        // and amounts of zero or less.
        if (!(target.level() instanceof ServerLevel level) || internal || event.getAmount() <= 0) {
            return;
        }
        DamageSource source = event.getSource();
        long now = level.getGameTime();

        // The victim side needs a player victim hurt by some other living entity, so sourceless
        // and self-inflicted damage skip the dodge.
        if (target instanceof Player victim && source.getEntity() instanceof LivingEntity hitter && hitter != victim) {
            double dodge = AccessoryResonance.mechanic(victim, "dodge_chance", "percent");
            // For example, a dodge of 15 succeeds when the draw times 100 is below 15, about 15
            // percent of hits.
            if (dodge > 0 && victim.getRandom().nextDouble() * 100.0 < dodge) {
                // Cancelling returns from the hook, so a dodged hit gets no attacker bonuses and
                // advances no hit counters.
                event.setCanceled(true);
                double seconds = AccessoryResonance.mechanic(victim, "post_dodge_damage", "seconds");
                // With post_dodge_damage seconds at 0 the window ends at now, and the later now <
                // until test fails, so there is no bonus.
                POST_DODGE_UNTIL.put(victim.getUUID(), now + (long) (seconds * 20));
                DODGE_ARMED.add(victim.getUUID());
                level.sendParticles(ParticleTypes.CLOUD, victim.getX(), victim.getY() + 1.0, victim.getZ(),
                        8, 0.3, 0.5, 0.3, 0.02);
                return;
            }
            if (MobLevelManager.isBoss(hitter)) {
                double taken = AccessoryResonance.mechanic(victim, "boss_damage_taken", "percent");
                // The factor is clamped at 0; for example, 25 gives × 0.75, and 120 gives × 0
                // instead of a negative amount.
                event.setAmount((float) (event.getAmount() * Math.max(0.0, 1.0 - taken / 100.0)));
            }
        }

        Entity src = source.getEntity();
        // Hits from a summon get the owner's summon_damage and then return, so a summon's hits
        // never use the owner's player bonuses below. For example, 30 gives × 1.3.
        if (src instanceof LivingEntity summon && !(src instanceof Player) && SummonManager.isSummon(summon)) {
            Player owner = SummonManager.getSummonOwner(summon);
            if (owner != null) {
                double pct = AccessoryResonance.mechanic(owner, "summon_damage", "percent");
                event.setAmount((float) (event.getAmount() * (1.0 + pct / 100.0)));
            }
            return;
        }
        // From here on the attacker side covers only players hitting something other than
        // themselves.
        if (!(src instanceof Player attacker) || attacker == target) {
            return;
        }
        UUID id = attacker.getUUID();
        // Every matching bonus adds to one percentage that is applied once; for example, slowed 20
        // plus boss 30 gives × 1.5, not 1.2 × 1.3.
        double bonus = 0;

        // This is the attacker's own window, opened when they dodged a hit earlier.
        Long dodgeUntil = POST_DODGE_UNTIL.get(id);
        if (dodgeUntil != null && now < dodgeUntil) {
            bonus += AccessoryResonance.mechanic(attacker, "post_dodge_damage", "percent");
        }
        if (target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
            bonus += AccessoryResonance.mechanic(attacker, "bonus_vs_slowed", "percent");
        }
        if (target.isOnFire()) {
            bonus += AccessoryResonance.mechanic(attacker, "bonus_vs_burning", "percent");
        }
        if (target.hasEffect(MobEffects.POISON)) {
            bonus += AccessoryResonance.mechanic(attacker, "bonus_vs_poisoned", "percent");
        }
        if (MobLevelManager.isBoss(target)) {
            bonus += AccessoryResonance.mechanic(attacker, "boss_damage", "percent");
        }
        if (isBehind(attacker, target)) {
            bonus += AccessoryResonance.mechanic(attacker, "backstab", "percent");
        }

        // every_nth_bonus: every n-th hit of the player is stronger
        double every = AccessoryResonance.mechanic(attacker, "every_nth_bonus", "every");
        // A value below 1 turns the mechanic off and leaves the counter alone. The value is
        // truncated, so 3.7 means every third hit.
        if (every >= 1) {
            int hits = HIT_COUNTER.merge(id, 1, Integer::sum);
            if (hits >= (int) every) {
                HIT_COUNTER.remove(id);
                bonus += AccessoryResonance.mechanic(attacker, "every_nth_bonus", "percent");
            }
        }

        // area_damage: from the second target an ability hits in the same tick on
        if (isAbilityHit(source, attacker)) {
            // The first ability hit in a tick stores {now, 1}, and each later hit in that same
            // tick raises the count in place. So an ability striking three targets in one tick
            // gives area_damage to the second and third hits only.
            long[] area = AREA_HITS.get(id);
            if (area == null || area[0] != now) {
                AREA_HITS.put(id, new long[]{now, 1});
            } else if (++area[1] >= 2) {
                bonus += AccessoryResonance.mechanic(attacker, "area_damage", "percent");
            }
        }

        // fury artifact: percent per stack while the stacks last
        long[] fury = FURY.get(id);
        // The bonus is stacks × artifact value; for example, 3 stacks × 4 gives 12 percent. This
        // hit's own stack is added only later, in onDamageDealt.
        Double furyValue = artifactEffects(attacker).get(ArtifactEffect.FURY);
        if (fury != null && furyValue != null && now < fury[1]) {
            bonus += fury[0] * furyValue;
        }

        // The bonus is applied only when the sum is positive; a sum of zero or below leaves the
        // amount unchanged.
        if (bonus > 0) {
            event.setAmount((float) (event.getAmount() * (1.0 + bonus / 100.0)));
        }

        // true_share: that share of the hit ignores armour
        double share = Math.min(100.0, AccessoryResonance.mechanic(attacker, "true_share", "percent")) / 100.0;
        if (share > 0) {
            // The function shrinks the armour reduction by the share; for example, with a share of
            // 0.25, armour that would remove 8 removes only 6.
            IReductionFunction keep = (container, reduction) -> (float) (reduction * (1.0 - share));
            // Only the armour step is changed; other reduction types keep their full effect.
            event.addReductionModifier(DamageContainer.Reduction.ARMOR, keep);
        }
    }

    /** Dealt damage: lifesteal, on-hit effects, chain lightning and fury stacks. */
    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // This is the damage left after all reductions, so lifesteal and chain damage scale with
        // what the target really lost.
        float damage = event.getNewDamage();
        if (internal || damage <= 0 || !(target.level() instanceof ServerLevel level)
                || !(event.getSource().getEntity() instanceof Player attacker) || attacker == target) {
            return;
        }

        double lifesteal = AccessoryResonance.mechanic(attacker, "lifesteal", "percent");
        if (lifesteal > 0) {
            // For example, 10 damage with 15 percent lifesteal heals 1.5.
            attacker.heal((float) (damage * lifesteal / 100.0));
        }
        // roll returns false for a zero chance, so attackers without the mechanic never ignite
        // targets.
        if (roll(attacker, AccessoryResonance.mechanic(attacker, "ignite_on_hit", "chance"))) {
            target.igniteForSeconds((float) AccessoryResonance.mechanic(attacker, "ignite_on_hit", "seconds"));
        }
        if (roll(attacker, AccessoryResonance.mechanic(attacker, "poison_on_hit", "chance"))) {
            // Seconds become ticks, and amplifier 0 is the weakest poison level.
            int ticks = (int) (AccessoryResonance.mechanic(attacker, "poison_on_hit", "seconds") * 20);
            target.addEffect(new MobEffectInstance(MobEffects.POISON, ticks, 0));
        }
        // Only ability hits, as isAbilityHit defines them, apply the slow; plain melee swings do
        // not.
        if (isAbilityHit(event.getSource(), attacker)) {
            int ticks = (int) (AccessoryResonance.mechanic(attacker, "slow_on_ability", "seconds") * 20);
            if (ticks > 0) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 0));
            }
        }
        // Each bounce deals a percent of this hit; for example, 12 damage at 50 percent gives 6
        // per bounce.
        if (roll(attacker, AccessoryResonance.mechanic(attacker, "chain_lightning", "chance"))) {
            chainLightning(level, attacker, target,
                    (float) (damage * AccessoryResonance.mechanic(attacker, "chain_lightning", "percent") / 100.0));
        }

        if (artifactEffects(attacker).containsKey(ArtifactEffect.FURY)) {
            long now = level.getGameTime();
            long[] fury = FURY.get(attacker.getUUID());
            // While the window lasts, each hit adds a stack up to 5; otherwise the count restarts
            // at 1. Every hit renews the 100-tick window, so at 5 stacks min(5, 6) keeps 5.
            int stacks = fury != null && now < fury[1] ? (int) Math.min(FURY_MAX_STACKS, fury[0] + 1) : 1;
            FURY.put(attacker.getUUID(), new long[]{stacks, now + FURY_SECONDS * 20L});
        }
    }

    /** Deaths: kill_heal for the killer, summon_death_explosion for a fallen summon. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // kill_heal needs a player killer other than the dead entity itself.
        if (event.getSource().getEntity() instanceof Player killer && killer != dead) {
            double heal = AccessoryResonance.mechanic(killer, "kill_heal", "amount");
            if (heal > 0) {
                killer.heal((float) heal);
            }
        }
        if (!SummonManager.isSummon(dead)) {
            return;
        }
        Player owner = SummonManager.getSummonOwner(dead);
        if (owner == null) {
            return;
        }
        double damage = AccessoryResonance.mechanic(owner, "summon_death_explosion", "damage");
        double radius = AccessoryResonance.mechanic(owner, "summon_death_explosion", "radius");
        // Both damage and radius must be positive for the explosion.
        if (damage <= 0 || radius <= 0) {
            return;
        }
        level.sendParticles(ParticleTypes.EXPLOSION, dead.getX(), dead.getY() + 0.5, dead.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, dead.getX(), dead.getY(), dead.getZ(), SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        // The search box is the dead summon's box grown by the radius. It leaves out the summon
        // itself, dead entities, entities AttackTargetFilter skips for the owner, and other
        // summons.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, dead.getBoundingBox().inflate(radius),
                e -> e != dead && e.isAlive() && !AttackTargetFilter.shouldSkip(owner, e)
                        && !SummonManager.isSummon(e))) {
            // hurtInternal keeps this damage from triggering lifesteal, chain lightning or other
            // mechanics.
            hurtInternal(e, AbilityDamage.magic(e, owner), (float) damage);
        }
    }

    /**
     * Once a second: ally regen aura, water mobility, and the standing-still effects
     * (stealth, the meditation artifact).
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The check uses each player's own tickCount, so the body runs once per second, at a
        // different offset per player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        ServerLevel level = player.serverLevel();

        double regen = AccessoryResonance.mechanic(player, "ally_regen_aura", "amount");
        double radius = AccessoryResonance.mechanic(player, "ally_regen_aura", "radius");
        if (regen > 0 && radius > 0) {
            // isAlly accepts the player themselves, so the aura also heals its holder. Only
            // players below max health are chosen.
            for (Player ally : level.getEntitiesOfClass(Player.class, player.getBoundingBox().inflate(radius),
                    p -> p.isAlive() && p.getHealth() < p.getMaxHealth() && isAlly(player, p))) {
                ally.heal((float) regen);
            }
        }

        AttributeInstance water = player.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
        if (water != null) {
            // The modifier is removed every second before re-adding, so changed or removed
            // accessories take effect within a second.
            water.removeModifier(WATER_MOD_ID);
            double pct = AccessoryResonance.mechanic(player, "water_mobility", "percent");
            if (pct > 0) {
                // The added value is capped at 1.0; for example, 40 percent adds 0.4, and 150
                // percent adds 1.0.
                water.addTransientModifier(new AttributeModifier(WATER_MOD_ID, Math.min(1.0, pct / 100.0),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }

        Vec3 pos = player.position();
        // put returns the previous position; on a player's first pass there is none, so they do
        // not count as still.
        Vec3 last = LAST_POS.put(player.getUUID(), pos);
        // A squared limit of 0.04 means moving less than 0.2 blocks over the past second.
        boolean still = last != null && last.distanceToSqr(pos) < STILL_EPSILON_SQR;
        if (!still) {
            return;
        }
        if (AccessoryResonance.hasMechanic(player, "stealth")) {
            // The 30-tick invisibility outlasts the 20-tick interval, so it stays unbroken while
            // the player stands still; the false flags hide its particles.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, false, false));
        }
        Double meditation = artifactEffects(player).get(ArtifactEffect.MEDITATION);
        if (meditation != null) {
            // For example, a mana regen of 6 with meditation 50 adds 3 mana each still second; a
            // result that rounds to 0 adds nothing.
            int mana = (int) Math.round(PlayerStatsData.getManaRegen(player) * meditation / 100.0);
            if (mana > 0) {
                PlayerStatsData.addMana(player, mana);
            }
        }
    }

    // ==================================================================
    // ==== Helpers

    /** A hit that is not a plain melee swing of the player counts as an ability hit. */
    private static boolean isAbilityHit(DamageSource source, Player attacker) {
        // Only a PLAYER_ATTACK whose direct entity is the player counts as melee. Projectiles,
        // magic and any other source caused by the player count as ability hits.
        return !(source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == attacker);
    }

    /** Whether the attacker stands behind the target (outside its forward half-plane). */
    private static boolean isBehind(Player attacker, LivingEntity target) {
        // The test is a dot product on the horizontal plane of the target's look and the direction
        // to the attacker. A negative value puts the attacker behind; exactly side-on gives 0 and
        // does not count.
        Vec3 look = target.getLookAngle();
        Vec3 toAttacker = attacker.position().subtract(target.position());
        return look.x * toAttacker.x + look.z * toAttacker.z < 0;
    }

    /**
     * A percent of zero or less never succeeds, and 100 or more always does.
     */
    private static boolean roll(Player player, double percent) {
        return percent > 0 && player.getRandom().nextDouble() * 100.0 < percent;
    }

    /**
     * The player counts as their own ally, and so do team or clan allies.
     */
    private static boolean isAlly(ServerPlayer player, Player other) {
        return other == player || TeamManager.areAllies(player, other)
                || ClanManager.areAllies(player, other, player.serverLevel());
    }

    /** Damage dealt by a mechanic itself, which must not trigger the mechanics again. */
    private static void hurtInternal(LivingEntity target, DamageSource source, float amount) {
        // The flag is cleared in finally, so an exception in hurt cannot leave every later hit
        // ignored by the damage hooks.
        internal = true;
        try {
            target.hurt(source, amount);
        } finally {
            internal = false;
        }
    }

    /** Bounces from the hit target to 1 + chain_extra_targets nearby enemies, each in turn. */
    private static void chainLightning(ServerLevel level, Player attacker, LivingEntity first, float damage) {
        if (damage <= 0) {
            return;
        }
        // The count value is truncated, and with no chain_extra_targets there is still one bounce.
        int bounces = 1 + (int) AccessoryResonance.mechanic(attacker, "chain_extra_targets", "count");
        // The first target is on the list from the start, so the chain never returns to it or
        // strikes anything twice.
        List<LivingEntity> hit = new ArrayList<>();
        hit.add(first);
        LivingEntity from = first;
        for (int i = 0; i < bounces; i++) {
            LivingEntity current = from;
            LivingEntity next = null;
            // Starting at the radius squared means only entities closer than 6 blocks are picked,
            // although the box search can return some that are farther.
            double best = CHAIN_RADIUS * CHAIN_RADIUS;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, current.getBoundingBox().inflate(CHAIN_RADIUS),
                    e -> e.isAlive() && !hit.contains(e) && !AttackTargetFilter.shouldSkip(attacker, e))) {
                // Each bounce goes to the entity nearest the current link, not nearest the first
                // target.
                double d = e.distanceToSqr(current);
                if (d < best) {
                    best = d;
                    next = e;
                }
            }
            // The chain stops early when no new target is in reach.
            if (next == null) {
                return;
            }
            ThunderlordAbilities.boltBetween(level, current.position().add(0, current.getBbHeight() * 0.5, 0),
                    next.position().add(0, next.getBbHeight() * 0.5, 0));
            // Every bounce deals the same damage, and hurtInternal keeps it from chaining again.
            hurtInternal(next, AbilityDamage.magic(next, attacker), damage);
            hit.add(next);
            // The next search starts from the entity just struck.
            from = next;
        }
    }

    /** Whirl artifact: a sweep hitting every enemy around the player. */
    private static void whirl(Player player, float damage) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        VfxUtil.ringBurst(level, player.position().add(0, 0.8, 0), WHIRL_RADIUS * 0.5,
                VfxUtil.dust(0xFFFFFF, 1.0F), 0.3);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The search box is the player's box grown by WHIRL_RADIUS, and AttackTargetFilter decides
        // which entities are spared.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(WHIRL_RADIUS),
                e -> e.isAlive() && !AttackTargetFilter.shouldSkip(player, e))) {
            // The hit uses a player-attack source, but hurtInternal keeps it from triggering the
            // damage hooks.
            hurtInternal(e, player.damageSources().playerAttack(player), damage);
        }
    }

    /** Takes {@code ticks} off the cooldowns of the player's ultimate abilities. */
    private static void reduceUltimateCooldown(Player player, long ticks) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        // Without a registered character there are no abilities to shorten.
        if (characterId == null || !CharacterRegistry.hasCharacter(characterId)) {
            return;
        }
        long now = player.level().getGameTime();
        for (Ability ability : CharacterRegistry.getCharacter(characterId).getAbilities()) {
            if (ability.getType() != AbilityType.ULTIMATE) {
                continue;
            }
            long end = PlayerSessionData.getCooldown(player, ability.getId());
            // Abilities already off cooldown are skipped.
            if (end <= now) {
                continue;
            }
            // The end is clamped at now; for example, an end of now + 100 cut by 40 becomes now +
            // 60, and cut by 200 becomes now, making it ready.
            long newEnd = Math.max(now, end - ticks);
            PlayerSessionData.setCooldown(player, ability.getId(), newEnd);
            // The new end is sent to the player's client as well as stored, so the client shows
            // the shortened cooldown.
            AbilityManager.syncCooldownToPlayer(player, ability.getId(), newEnd);
        }
    }
}
