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
public final class AccessoryMechanics {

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
    private static final Set<UUID> DODGE_ARMED = ConcurrentHashMap.newKeySet();

    /** Take the armed dodge, if any. */
    public static boolean consumeDodge(Player player) {
        return DODGE_ARMED.remove(player.getUUID());
    }

    private static final Map<UUID, Long> POST_ULT_UNTIL = new ConcurrentHashMap<>();
    /** counters for the every_nth_bonus mechanic - server thread only */
    private static final Map<UUID, Integer> HIT_COUNTER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> MANA_SPENT = new ConcurrentHashMap<>();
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
    private static final double WHIRL_RADIUS = 4.0;
    /** reach of each chain lightning bounce */
    private static final double CHAIN_RADIUS = 6.0;
    /** movement per second below this counts as standing still */
    private static final double STILL_EPSILON_SQR = 0.04;
    private static final ResourceLocation WATER_MOD_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "resonance_water_mobility");
    private static final ResourceLocation SUMMON_HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "resonance_summon_health");
    private static final int ALLY_SHIELD_SECONDS = 6;
    private static final float ALLY_SHIELD_CAP = 0.3F;

    /** Forget a player's transient state. */
    public static void clearPlayerState(UUID id) {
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
            map.merge(i.getArtifactEffect(), i.getArtifactEffectValue(), Double::sum);
        }
        return map;
    }

    /** Multiplier on ability mana cost, from the post-ult and water discounts. 1.0 = no change. */
    public static double manaCostMultiplier(Player player) {
        if (player == null || player.level().isClientSide()) {
            return 1.0;
        }
        double mult = 1.0;
        Long until = POST_ULT_UNTIL.get(player.getUUID());
        if (until != null && player.level().getGameTime() < until) {
            mult *= 1.0 - AccessoryResonance.mechanic(player, "post_ult_discount", "percent") / 100.0;
        }
        if (player.isInWaterOrRain()) {
            mult *= 1.0 - AccessoryResonance.mechanic(player, "water_mana_discount", "percent") / 100.0;
        }
        return Math.max(0.0, mult);
    }

    /** Called when the player casts an ability. */
    public static void onAbilyUsedPlaceholder() {}
}
