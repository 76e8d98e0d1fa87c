package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.joml.Vector3f;

/**
 * Implementations of the Dreadknight's abilities, passive aura and the
 * server-side state they keep (shield timers, ultimate timers, chain tethers).
 */
public class DreadknightAbilities {

    // ===== VAMPIRIC SHIELD (Вампирский щит) =====
    // Every hit on the shield heals the Dreadknight for the absorbed damage.
    private static final long VAMPIRIC_SHIELD_DURATION_TICKS = 4 * 20;

    // ===== RISE OF DARKNESS (Восстание тьмы) =====
    // Ultimate: tracked per caster for the duration of the buff.
    private static final long RISE_DURATION_TICKS = 5 * 20;
    public static final double RISE_OF_DARKNESS_RADIUS = 8.0;

    // ===== CHAIN OF FEAR (Цепь страха) =====
    //
    // Magic chain: drags the targeted enemy toward the character and holds it
    // there with a slow. Every second of the 3-second bind deals magic damage,
    // so total chain magic ≈ 9 over the bind.
    private static final int CHAIN_PULSES = 3;
    private static final long CHAIN_PULSE_INTERVAL_TICKS = 20L;
    private static final float CHAIN_DAMAGE_PER_PULSE = 3.0f;  // ~9 total over the 3s bind

    // ===== HEAVY-ATTACK PALETTE =====
    private static final int COLOR_BLOOD = 0x8E0F1A;   // dark crimson
    private static final int COLOR_ASH   = 0x350307;   // near-black ash
    private static final int COLOR_SOUL  = 0xE0303A;   // bright soul red

    private static final int HEAVY_WINDUP_TICKS = 4;

    /** Chain of Fear slow: Slowness II for 3s. */
    private static final int CHAIN_SLOW_AMPLIFIER = 1;
    private static final int CHAIN_SLOW_TICKS = 60;
    /** Yank speed per block beyond the stop gap, capped at CHAIN_YANK_MAX. */
    private static final double CHAIN_YANK_PER_BLOCK = 0.17;
    private static final double CHAIN_YANK_MAX = 1.2;
    /** Base upward velocity of the yank. */
    private static final double CHAIN_YANK_LIFT = 0.3;
    /** Within this gap the yank stops — no slamming into the hero. */
    private static final double CHAIN_YANK_STOP_DISTANCE = 1.5;
    /** While the bind holds, a victim who wanders past this gap is walked back. */
    private static final double CHAIN_LEASH_DISTANCE = 3.0;
    private static final double CHAIN_LEASH_PULL = 0.35;
    /** One iron link every 0.45 blocks along the tether. */
    private static final double CHAIN_LINK_STEP = 0.45;

    // Chain link — dark iron grey dust.
    private static final DustParticleOptions CHAIN_LINK_PARTICLE =
        new DustParticleOptions(new Vector3f(0.22f, 0.20f, 0.26f), 0.9f);

    // ===== PASSIVE AURA =====
    // Smoke wisps drift off the Dreadknight — density scales with how close
    // he is to death, so a full hero is quiet while a bloodied one burns.
    private static final int AURA_INTERVAL_TICKS = 4;
    private static final int AURA_MAX_SMOKE = 6;
    private static final float AURA_SOUL_THRESHOLD = 0.5f;

    // ===== STATE =====
    private static final Map<UUID, Long> VAMPIRIC_SHIELD_END = new HashMap<>();
    private static final Map<UUID, Long> RISE_OF_DARKNESS_END = new HashMap<>();
    private static final Map<UUID, ChainTether> CHAIN_TETHERS = new HashMap<>();

    private static class ChainTether {
        final UUID ownerUUID;
        final LivingEntity target;
        /** False for bosses — they resist the drag, only the burn pulses. */
        final boolean pullable;
        int pulsesLeft;
        long nextPulseAt;

        ChainTether(UUID ownerUUID, LivingEntity target, boolean pullable, int pulsesLeft, long nextPulseAt) {
            this.ownerUUID = ownerUUID;
            this.target = target;
            this.pullable = pullable;
            this.pulsesLeft = pulsesLeft;
            this.nextPulseAt = nextPulseAt;
        }
    }

    // ================================================================
    // CHARACTER FACTORY
    // ================================================================

    public static Character create() {
        Ability darkThorns = new Ability("dark_thorns", "Тёмные шипы",
                "При получении урона с шансом §e20%§7 наносит атакующему §c3 физ. урона§7.",
                0, AbilityType.PASSIVE);

        Ability darkThirst = new Ability("dark_thirst", "Тёмная жажда",
                "Вампиризм: исцеляет Рыцаря на §a15%§7 нанесённого урона. Чем меньше у него здоровья, тем гуще тёмная аура вокруг.",
                0, AbilityType.PASSIVE);

        Ability fatalStrike = new Ability("fatal_strike", "Роковой удар",
                "Наносит §c8 (+физ. бонус) физ. урона§7 врагу под прицелом и исцеляет Рыцаря на §a50%§7 от этого урона. КД: 6с. Мана: 35",
                6, AbilityType.ACTIVE, 35, 4.0, true,
                DamageType.PHYSICAL, 8.0f);

        Ability vampiricShield = new Ability("vampiric_shield", "Вампирский щит",
                "Щит §b10 хп§7 на §e4с§7. Каждый удар по щиту наносит атакующему §c4 физ. урона§7 и §aисцеляет Рыцаря на весь поглощённый щитом урон§7. КД: 12с. Мана: 40",
                12, AbilityType.ACTIVE, 40, 0.0, false,
                DamageType.PHYSICAL, 0.0f);

        Ability chainOfFear = new Ability("chain_of_fear", "Цепь страха",
                "Цепью подтягивает врага под прицелом к себе и держит на привязи §e3с§7: §d3 маг. урона§7 в секунду, замедление §e30%§7, отойти дальше 3 блоков цель не может. КД: 18с. Мана: 50",
                18, AbilityType.ACTIVE, 50, 6.0, true,
                DamageType.MAGIC, 0.0f);

        Ability riseOfDarkness = new Ability("rise_of_darkness", "Восстание тьмы",
                "На §e5с§7 Рыцарь получает на §e30%§7 меньше урона, забирает на себя §e50%§7 урона союзников в радиусе 8 блоков и возвращает их атакующим §c30% забранного урона как физ. урон§7. КД: 100с. Мана: 110",
                100, AbilityType.ULTIMATE, 110, RISE_OF_DARKNESS_RADIUS, false,
                DamageType.TRUE, 0.0f);

        List<Ability> abilities = Arrays.asList(
                darkThorns,                     // PASSIVE
                darkThirst,                     // PASSIVE (lifesteal)
                fatalStrike,                    // ACTIVE
                vampiricShield,                 // ACTIVE
                chainOfFear,                    // ACTIVE
                riseOfDarkness                  // ULTIMATE
        );

        return new Character(
                "dreadknight",
                "Рыцарь Тьмы",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/dreadknight.png"),
                abilities,
                "Танк, питающийся болью врагов и прикрывающий союзников собой",
                "Некогда паладин, поклявшийся защищать. Его клятва не умерла вместе с ним — лишь исказилась во тьме.",
                40, 2, 160, 0,
                CharacterClass.TANK, 3.5
        );
    }

    // ================================================================
    // ABILITY DISPATCH
    // ================================================================

    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        return switch (ability.getId()) {
            case "fatal_strike" -> useFatalStrike(serverPlayer, ability);
            case "vampiric_shield" -> useVampiricShield(serverPlayer, ability);
            case "chain_of_fear" -> useChainOfFear(serverPlayer, ability);
            case "rise_of_darkness" -> useRiseOfDarkness(serverPlayer, ability);
            default -> false;
        };
    }

    // ================================================================
    // FATAL STRIKE — heavy blow, 4-tick wind-up
    // ================================================================

    private static boolean useFatalStrike(ServerPlayer player, Ability ability) {
        LivingEntity target = getTarget(player, ability.getRange());
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }

        // Wind-up first; the strike lands when it finishes, if the target is still valid.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_STRIKE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(
                player, 4, COLOR_BLOOD,
                () -> {
                    if (target.isAlive() && !target.isRemoved() && target.level() == player.level()) {
                        performFatalStrike(player, ability, target);
                    }
                });

        return true;
    }

    private static void performFatalStrike(ServerPlayer player, Ability ability, LivingEntity target) {
        float damage = ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(player);

        // Capture health + absorption BEFORE damage.
        float healthBefore = target.getHealth() + target.getAbsorptionAmount();

        target.hurt(player.damageSources().playerAttack(player), damage);

        // Calculate actual damage dealt.
        float healthAfter = target.getHealth() + target.getAbsorptionAmount();
        float actualDamageDealt = Math.max(0, healthBefore - healthAfter);

        float healAmount = actualDamageDealt * 0.5f;

        // Orb of Blood signature: doubles the Fatal Strike heal.
        if (AccessoryResonance.hasSignature(player, "orb_blood")) {
            healAmount *= 2.0f;
        }

        player.heal(healAmount);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.7f);

        spawnDarkParticles(player, target.position(), 10);

        // Impact visuals: a line from the chest to the target, an impact burst,
        // two ribbon swings, a silhouette behind the hero and a camera shake.
        if (player.level() instanceof ServerLevel serverLevel) {
            Vec3 from = player.position().add(0, player.getBbHeight() * 0.55, 0);
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
            VfxUtil.spiral(serverLevel, player.position(), 0.7, 1.1, 1.0,
                    VfxUtil.dust(COLOR_BLOOD, 1.0f));
            VfxUtil.line(serverLevel, from, to,
                    VfxUtil.dustFade(COLOR_BLOOD, COLOR_ASH, 1.1f));
            VfxUtil.burst(serverLevel, to, VfxUtil.dust(COLOR_BLOOD, 1.3f), 14, 0.25);
            VfxUtil.ringBurst(serverLevel,
                    target.position().add(0, 0.1, 0), 0.6,
                    VfxUtil.dust(COLOR_ASH, 1.0f), 0.12);
            // Soul-drain: the heal flows back to the caster along the strike line.
            if (healAmount > 0) {
                VfxUtil.line(serverLevel, to, from, VfxUtil.dust(COLOR_BLOOD, 0.6f));
            }
            float reach = (float) Mth.clamp(from.distanceTo(to) + 0.4, 2.0, 4.2);
            com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 1,
                    reach, 55f, COLOR_ASH, COLOR_BLOOD, 8, 0, false);
            com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, reach * 0.85f, 60f,
                    COLOR_BLOOD, -1, 6, 1, false);
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            // Drop the ghost just behind the hero so it doesn't overlap his real self.
            Vec3 back = new Vec3(Mth.sin(yaw), 0.0, -Mth.cos(yaw)).scale(0.5);
            com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player,
                    player.position().add(back), COLOR_BLOOD, 10, false);
            CameraShakePacket.send(player, 0.5f, 6);
        }

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.fatal_strike",
                        String.format("%.1f", damage),
                        String.format("%.1f", healAmount)), true);
    }

    // ================================================================
    // VAMPIRIC SHIELD
    // ================================================================

    private static boolean useVampiricShield(ServerPlayer player, Ability ability) {
        // Grant a 10 hp shield for 4 seconds.
        ShieldManager.addShield(player, 10,
                (int) (VAMPIRIC_SHIELD_DURATION_TICKS / 20));

        VAMPIRIC_SHIELD_END.put(player.getUUID(),
            player.level().getGameTime() + VAMPIRIC_SHIELD_DURATION_TICKS);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_SHIELD.get(), SoundSource.PLAYERS, 1.0f, 0.9f);

        spawnDarkParticles(player, player.position(), 14);

        // Blood shell: a crimson ring at the feet and a rising spiral.
        if (player.level() instanceof ServerLevel vfx) {
            VfxUtil.ring(vfx, player.position().add(0, 0.05, 0), 1.0,
                    VfxUtil.dust(COLOR_BLOOD, 1.2f));
            VfxUtil.spiral(vfx, player.position(), 0.9, 1.7, 2.0,
                    VfxUtil.dustFade(COLOR_BLOOD, COLOR_SOUL, 0.9f));
        }

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.vampiric_shield"), true);
        return true;
    }

    /** Vampiric Shield reaction to a hit absorbed by the shield. */
    public static void onVampiricShieldHit(ServerPlayer owner, LivingEntity attacker, float absorbedDamage) {
        Long endTime = VAMPIRIC_SHIELD_END.get(owner.getUUID());
        if (endTime == null || owner.level().getGameTime() > endTime) return;
        if (attacker == null || !attacker.isAlive()) return;

        // Damage the attacker for a flat 4
        attacker.hurt(owner.damageSources().playerAttack(owner), 4.0f);

        // Heal the owner for the absorbed damage (soul-drain)
        if (absorbedDamage > 0) {
            owner.heal(absorbedDamage);
        }

        if (owner.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.CRIT,
                    attacker.getX(), attacker.getY() + 1.0, attacker.getZ(),
                    6, 0.3, 0.3, 0.3, 0.02);
            serverLevel.sendParticles(ParticleTypes.HEART,
                    owner.getX(), owner.getY() + 1.5, owner.getZ(),
                    Math.max(1, (int) absorbedDamage), 0.3, 0.3, 0.3, 0.02);
            // A dark burst on the attacker and, if anything was absorbed,
            // a line carrying the drained damage back to the owner.
            Vec3 atk = attacker.position().add(0, attacker.getBbHeight() * 0.5, 0);
            Vec3 ownerChest = owner.position().add(0, owner.getBbHeight() * 0.5, 0);
            VfxUtil.burst(serverLevel, atk, VfxUtil.dust(COLOR_BLOOD, 1.1f), 8, 0.15);
            if (absorbedDamage > 0) {
                VfxUtil.line(serverLevel, atk, ownerChest,
                        VfxUtil.dustFade(COLOR_BLOOD, COLOR_SOUL, 0.7f));
            }
        }
    }

    // ================================================================
    // CHAIN OF FEAR — magic chain of domination
    // ================================================================

    private static boolean useChainOfFear(ServerPlayer player, Ability ability) {
        LivingEntity target = getTarget(player, ability.getRange());
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }

        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                CHAIN_SLOW_TICKS, CHAIN_SLOW_AMPLIFIER));

        // Bosses resist domination: the chain stings (slow + burn pulses)
        // but never drags them — no yank and no leash.
        boolean pullable = !target.getType().is(Tags.EntityTypes.BOSSES);
        if (pullable) {
            chainYank(player, target);
        }

        // The bind pulses magic damage once a second, the first pulse one
        // interval after the cast.
        long gameTime = player.level().getGameTime();
        CHAIN_TETHERS.put(target.getUUID(), new ChainTether(
                player.getUUID(), target, pullable, CHAIN_PULSES,
                gameTime + CHAIN_PULSE_INTERVAL_TICKS));

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_CHAIN.get(), SoundSource.PLAYERS, 1.0f, 0.8f);

        spawnChainParticles(player, target.position());

        // Chain links from the caster to the bound target, a burst at the
        // caster, a ring around the target and, when the target is dragged,
        // a phantom strike path.
        ServerLevel serverLevel = (ServerLevel) player.level();
        spawnChainLine(serverLevel, player, target);
        VfxUtil.burst(serverLevel, player.position().add(0, player.getBbHeight() * 0.6, 0),
                VfxUtil.dust(COLOR_SOUL, 0.9f), 8, 0.08);
        VfxUtil.ring(serverLevel, target.position().add(0, target.getBbHeight() * 0.5, 0),
                0.4 + target.getBbWidth() * 0.5, VfxUtil.dust(COLOR_ASH, 1.2f));
        if (pullable) {
            Vec3 home = player.position();
            com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath path =
                    com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                            .from(home, target.getBoundingBox().getCenter())
                            .strike(target, home)
                            .to(home, player.getEyePosition().add(player.getLookAngle()));
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player, path, 3, COLOR_ASH, COLOR_BLOOD);
        }

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.chain_of_fear"), true);
        return true;
    }

    /** Yank toward the caster — clamped horizontal speed plus a lift. */
    private static void chainYank(ServerPlayer owner, LivingEntity target) {
        Vec3 dir = owner.position().subtract(target.position());
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (horizontal < 1.0e-3) return;
        double speed = Mth.clamp((horizontal - CHAIN_YANK_STOP_DISTANCE) * CHAIN_YANK_PER_BLOCK,
                0.0, CHAIN_YANK_MAX);
        if (speed <= 0.0) return; // already close enough
        // Lift follows the height difference: more when pulled up, less when pulled down.
        double lift = CHAIN_YANK_LIFT + Mth.clamp(dir.y * 0.08, -0.2, 0.4);
        target.setDeltaMovement(dir.x / horizontal * speed, lift, dir.z / horizontal * speed);
        target.hurtMarked = true; // server is authoritative for the drag
        target.fallDistance = 0.0f;
    }

    /** Pulls a target that wandered past the leash distance back toward the caster. */
    private static void chainLeash(ServerPlayer owner, LivingEntity target) {
        Vec3 dir = owner.position().subtract(target.position());
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (horizontal <= CHAIN_LEASH_DISTANCE) return; // slack on the links
        Vec3 pull = new Vec3(dir.x / horizontal * CHAIN_LEASH_PULL, 0.0,
                dir.z / horizontal * CHAIN_LEASH_PULL);
        // Use a client motion packet when possible; otherwise fall back to a
        // server velocity write.
        if (ClientMotionPacket.slideTarget(target, pull, 2)) return;
        Vec3 v = target.getDeltaMovement();
        target.setDeltaMovement(pull.x, v.y, pull.z);
        target.hurtMarked = true;
    }

    // ================================================================
    // RISE OF DARKNESS — ultimate
    // ================================================================

    private static boolean useRiseOfDarkness(ServerPlayer player, Ability ability) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_ULTIMATE.get(), SoundSource.PLAYERS, 1.2f, 0.6f);

        // Short wind-up; the buff lands afterwards if the player is still a Dreadknight.
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(
                player, 4, COLOR_BLOOD,
                () -> {
                    if (!"dreadknight".equalsIgnoreCase(
                            com.lanletix.sealedsouls.data.PlayerCharacterData.getCharacterForPlayer(player))) {
                        return;
                    }
                    activateRiseOfDarkness(player);
                });

        return true;
    }

    private static void activateRiseOfDarkness(ServerPlayer player) {
        RISE_OF_DARKNESS_END.put(player.getUUID(),
            player.level().getGameTime() + RISE_DURATION_TICKS);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.5f);

        spawnDarkParticles(player, player.position(), 40);

        // Activation visuals: a dark column, a spiral, a shockwave across the
        // radius, a ring burst at the feet and a camera shake for players nearby.
        if (player.level() instanceof ServerLevel serverLevel) {
            Vec3 ground = player.position().add(0, 0.1, 0);
            VfxUtil.column(serverLevel, player.position(), 3.0,
                    VfxUtil.dust(COLOR_ASH, 1.6f));
            VfxUtil.spiral(serverLevel, player.position(), 1.2, 2.4, 2.5,
                    VfxUtil.dust(COLOR_BLOOD, 1.3f));
            VfxUtil.shockwave(serverLevel, ground,
                    RISE_OF_DARKNESS_RADIUS, 12,
                    VfxUtil.dustFade(COLOR_BLOOD, COLOR_ASH, 1.4f));
            VfxUtil.ringBurst(serverLevel, ground,
                    1.0, VfxUtil.dust(COLOR_SOUL, 1.0f), 0.25);
            CameraShakePacket.sendAround(serverLevel, player.position(), 12.0, 1.0f, 12);
        }

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.rise_of_darkness"), true);
    }

    /** Visual for damage redirected from an ally to the Dreadknight. */
    public static void spawnRedirectVisual(ServerPlayer dreadknight, LivingEntity ally) {
        // A line from the ally into the Dreadknight.
        if (dreadknight.level() instanceof ServerLevel serverLevel) {
            VfxUtil.line(serverLevel,
                    ally.position().add(0, ally.getBbHeight() * 0.5, 0),
                    dreadknight.position().add(0, dreadknight.getBbHeight() * 0.5, 0),
                    VfxUtil.dustFade(COLOR_SOUL, COLOR_BLOOD, 0.8f));
        }
    }

    /** Visual for retribution damage returned to an attacker. */
    public static void spawnRetributionVisual(ServerLevel serverLevel, LivingEntity attacker) {
        // A column over the attacker and a burst at its body.
        VfxUtil.column(serverLevel, attacker.position(), attacker.getBbHeight() + 0.4,
                VfxUtil.dust(COLOR_SOUL, 1.1f));
        VfxUtil.burst(serverLevel, attacker.position().add(0, attacker.getBbHeight() * 0.5, 0),
                VfxUtil.dust(COLOR_BLOOD, 1.2f), 10, 0.15);
    }

    // ================================================================
    // PUBLIC STATE HELPERS
    // ================================================================

    /** True if any Rise of Darkness buff is currently tracked. */
    public static boolean isRiseOfDarknessActiveAnywhere() {
        return !RISE_OF_DARKNESS_END.isEmpty();
    }

    /**
     * Returns true if the given Dreadknight has an active Rise of Darkness
     * buff at {@code gameTime}.
     */
    public static boolean isRiseOfDarknessActive(UUID dreadknightUUID, long gameTime) {
        Long end = RISE_OF_DARKNESS_END.get(dreadknightUUID);
        return end != null && gameTime <= end;
    }

    // Rate-limits the retribution phantom so a multi-hit mob can't flood particles.
    private static final long RETRIBUTION_PHANTOM_COOLDOWN = 10;
    private static final Map<UUID, Long> RETRIBUTION_PHANTOM_LAST = new HashMap<>();

    /**
     * Spawns the Dreadknight's retribution phantom striking the attacker,
     * at most once per RETRIBUTION_PHANTOM_COOLDOWN ticks.
     */
    public static void spawnRetributionPhantom(ServerPlayer dreadknight, LivingEntity attacker) {
        long now = dreadknight.level().getGameTime();
        Long last = RETRIBUTION_PHANTOM_LAST.get(dreadknight.getUUID());
        if (last != null && now - last < RETRIBUTION_PHANTOM_COOLDOWN) return;
        RETRIBUTION_PHANTOM_LAST.put(dreadknight.getUUID(), now);

        var home = dreadknight.position();
        // Phantom path: from the caster to the attacker, strike, then back home.
        com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath path =
                com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                        .from(home, attacker.getBoundingBox().getCenter())
                        .strike(attacker, home)
                        .to(home, dreadknight.getEyePosition().add(dreadknight.getLookAngle()));
        com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(dreadknight, path, 3, COLOR_ASH, COLOR_BLOOD);
    }

    /** Live view of all tracked Rise of Darkness owners. */
    public static Set<UUID> getActiveRiseOfDarknessOwners() {
        return RISE_OF_DARKNESS_END.keySet();
    }

    // ================================================================
    // GLOBAL TICK — aura + buff expiry
    // ================================================================

    public static void tickGlobal(ServerLevel level) {
        long now = level.getGameTime();

        // Chain of Fear tethers: leash the bound enemy to its caster and
        // pulse magic damage once a second while the link holds.
        if (!CHAIN_TETHERS.isEmpty()) {
            Iterator<Map.Entry<UUID, ChainTether>> it = CHAIN_TETHERS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ChainTether> entry = it.next();
                ChainTether tether = entry.getValue();
                if (tether.target == null
                        || !tether.target.isAlive()
                        || tether.target.isRemoved()) {
                    it.remove();
                    continue;
                }
                if (tether.target.level() != level) {
                    // Target is in another level — leave the tether for that level's tick.
                    continue;
                }
                net.minecraft.server.level.ServerPlayer tetherOwner =
                        level.getServer().getPlayerList().getPlayer(tether.ownerUUID);
                boolean ownerHere = tetherOwner != null
                        && tetherOwner.isAlive()
                        && tetherOwner.level() == level;
                // Only when the caster is reachable: walk an escapee back inside the leash.
                if (ownerHere && tether.pullable) {
                    chainLeash(tetherOwner, tether.target);
                }
                // Redraw the chain every other tick while the caster is here.
                if (ownerHere && now % 2 == 0) {
                    spawnChainLine(level, tetherOwner, tether.target);
                }

                if (now >= tether.nextPulseAt) {
                    tether.target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(tether.target, tetherOwner), CHAIN_DAMAGE_PER_PULSE);
                    tether.pulsesLeft--;
                    tether.nextPulseAt += CHAIN_PULSE_INTERVAL_TICKS;
                    // The links bite: a soul-red flare on each pulse, plus a
                    // small crimson ring around the target's body.
                    level.sendParticles(VfxUtil.dust(COLOR_SOUL, 1.0f),
                            tether.target.getX(), tether.target.getY() + 1.0, tether.target.getZ(),
                            4, 0.2, 0.3, 0.2, 0.02);
                    VfxUtil.ring(level, tether.target.position().add(0, tether.target.getBbHeight() * 0.4, 0),
                            0.3 + tether.target.getBbWidth() * 0.5, VfxUtil.dust(COLOR_BLOOD, 1.0f));
                    if (tether.pulsesLeft <= 0) {
                        it.remove();
                    }
                }
            }
        }

        // Rise of Darkness buff expiry + area ring while it lasts.
        if (!RISE_OF_DARKNESS_END.isEmpty()) {
            RISE_OF_DARKNESS_END.values().removeIf(end -> now > end);
            // Once a second, redraw the area ring around each caster in this level.
            if (now % 20 == 0) {
                for (UUID ownerId : RISE_OF_DARKNESS_END.keySet()) {
                    net.minecraft.server.level.ServerPlayer owner =
                            level.getServer().getPlayerList().getPlayer(ownerId);
                    if (owner == null || owner.level() != level) continue;
                    VfxUtil.ring(level, owner.position().add(0, 0.1, 0),
                            RISE_OF_DARKNESS_RADIUS, VfxUtil.dust(COLOR_BLOOD, 0.9f));
                }
            }
        }

        // Cleanup expired Vampiric Shield timers
        if (!VAMPIRIC_SHIELD_END.isEmpty()) {
            VAMPIRIC_SHIELD_END.values().removeIf(end -> now > end);
        }

        // Dark presence — aura particles every 4 ticks.
        if (now % AURA_INTERVAL_TICKS != 0) return;
        for (ServerPlayer p : level.players()) tickDarkAura(level, p);
    }

    private static void tickDarkAura(ServerLevel level, ServerPlayer p) {
        if (p.isSpectator() || p.isInvisible() || !p.isAlive()) return;
        if (p.tickCount < 40) return; // skip the first 40 ticks of the entity's life
        String characterId = PlayerCharacterData.getCharacterForPlayer(p);
        if (characterId == null || !characterId.equalsIgnoreCase("dreadknight")) return;

        // Smoke density tracks his wounds: a full hero is a faint shadow,
        // a bloodied one burns with smoke.
        float missing = 1.0f - Mth.clamp(p.getHealth() / p.getMaxHealth(), 0.0f, 1.0f);
        int smoke = Math.round(missing * AURA_MAX_SMOKE);
        if (smoke == 0 && level.getGameTime() % 20 != 0) return; // even a full hero leaves a faint wisp each second
        smoke = Math.max(1, smoke);
        level.sendParticles(ParticleTypes.SMOKE,
                p.getX(), p.getY() + 0.9, p.getZ(), smoke, 0.35, 0.5, 0.35, 0.01);
        // Below half health: soul-red flecks and heavy smoke spill beside the smoke.
        if (missing > 0.5f) {
            int souls = 1 + (int) ((missing - 0.5f) * 4.0f); // 1..3
            level.sendParticles(VfxUtil.dust(COLOR_SOUL, 1.0f),
                    p.getX(), p.getY() + 0.3, p.getZ(), souls, 0.4, 0.2, 0.4, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE,
                    p.getX(), p.getY() + 0.1, p.getZ(), 1, 0.3, 0.05, 0.3, 0.005);
        }
    }

    // ================================================================
    // CLEANUP
    // ================================================================

    public static void onPlayerLoggedOut(UUID playerUUID) {
        VAMPIRIC_SHIELD_END.remove(playerUUID);
        RISE_OF_DARKNESS_END.remove(playerUUID);
        RETRIBUTION_PHANTOM_LAST.remove(playerUUID);
        CHAIN_TETHERS.entrySet().removeIf(e -> e.getKey().equals(playerUUID) || e.getValue().ownerUUID.equals(playerUUID));
    }

    public static void clearPlayerState(ServerPlayer player) {
        onPlayerLoggedOut(player.getUUID());
    }

    // ================================================================
    // PARTICLE HELPERS (server-side)
    // ================================================================

    private static void spawnDarkParticles(ServerPlayer player, Vec3 center, int count) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        serverLevel.sendParticles(VfxUtil.dust(COLOR_SOUL, 1.0f),
                center.x, center.y + 0.5, center.z,
                count, 0.6, 0.6, 0.6, 0.04);

        serverLevel.sendParticles(ParticleTypes.SMOKE,
                center.x, center.y + 0.5, center.z,
                Math.max(1, count / 4), 0.4, 0.4, 0.4, 0.02);
    }

    private static void spawnChainParticles(ServerPlayer player, Vec3 target) {
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // Initial grip — a small soul-flare burst at the seized target.
        serverLevel.sendParticles(VfxUtil.dust(COLOR_SOUL, 1.0f),
                target.x, target.y + 0.2, target.z,
                8, 0.3, 0.4, 0.3, 0.03);
    }

    /** Iron chain links laid along the caster → bound target tether. */
    private static void spawnChainLine(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        Vec3 start = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
        Vec3 end = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 span = end.subtract(start);
        double length = span.length();
        if (length < 0.5) return;
        int links = Math.min(24, (int) (length / CHAIN_LINK_STEP));
        for (int i = 1; i <= links; i++) {
            Vec3 at = start.add(span.scale((double) i / (links + 1)));
            // Every second link is crimson, the rest dark iron.
            if (i % 2 == 0) {
                level.sendParticles(VfxUtil.dust(COLOR_BLOOD, 1.1f),
                        at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            } else {
                level.sendParticles(CHAIN_LINK_PARTICLE, at.x, at.y, at.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

// ================================================================
// TARGET HELPERS
// ================================================================

    /**
     * Entity the player is looking at within {@code range}.
     * Used by single-target abilities (Роковой удар / Цепь страха). Skips
     * entities excluded by AttackTargetFilter and the player's own summons.
     */
    private static LivingEntity getTarget(ServerPlayer player, double range) {
        return com.lanletix.sealedsouls.combat.TargetUtil.lookedAt(player, range, e ->
                !AttackTargetFilter.shouldSkip(player, e) &&
                        SummonManager.getSummonOwner(e) != player);
    }

}
