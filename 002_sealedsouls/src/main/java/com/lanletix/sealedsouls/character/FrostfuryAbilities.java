/*
 * Defines the Frostfury warrior character, the server-side behaviour of its three active abilities
 * and a freeze mechanic those abilities share. useAbility routes by ability id to Ice Fury,
 * Glacier Shield or Ice Prison. Fury and shield state live only as end ticks in PlayerSessionData;
 * they are read through validators that discard implausible remainders, and the fury's transient
 * attribute modifiers are removed once the end tick passes. Frozen targets sit in a static
 * UUID-keyed map. The nested Events class ticks that map every server level tick, blocks damage
 * and attacks from frozen entities, and turns a non-magic hit on a frozen target into a shatter
 * that adds bonus damage and unfreezes it.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.effects.CharacterEffect;
import com.lanletix.sealedsouls.effects.EffectManager;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Способности персонажа
 * Холодный Берсерк
 */
public class FrostfuryAbilities {

    // Модификаторы для яростного состояния
    private static final ResourceLocation FURY_DAMAGE_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_damage");
    private static final ResourceLocation FURY_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_speed");
    private static final ResourceLocation FURY_ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_attack_speed");

    // ==================== КОНСТАНТЫ ====================

    private static final double FURY_DAMAGE_BONUS = 0.22;          // +22% урона
    /**
     * Applied only on the checkAndRemoveFuryBuffs expiry path; isFuryActive clears an expired fury
     * without this slowdown.
     */
    private static final int FURY_AFTER_SLOW_AMPLIFIER = 1;        // Slowness II после окончания
    private static final int FURY_AFTER_SLOW_TICKS = 60;            // 3 секунды Slowness II
    /**
     * Base shield points, scaled by StatGrowth.frostShieldMult and rounded, so a multiplier of
     * 1.25 gives round(15.0) = 15.
     */
    private static final int GLACIER_SHIELD_AMOUNT = 12;
    // Взрыв осколков при разрушении Глетчерного щита.
    private static final float GLACIER_BURST_DAMAGE = 5.0f;
    /**
     * Used twice: as the half-size of the query box, giving an 8-block cube, and as the exact
     * distance cutoff.
     */
    private static final double GLACIER_BURST_RADIUS = 4.0;
    /**
     * Added as-is after every prison; unlike the glacier shield it is not scaled by a stat
     * multiplier.
     */
    private static final int PRISON_SELF_SHIELD = 15;
    private static final int COLOR_ICE = 0x9BE7FF;                 // ледяной голубой
    private static final int COLOR_FROST = 0xF2FBFF;               // белый с холодным отливом
    private static final int COLOR_DEEP = 0x2F6FD6;                // глубокий синий кант
    /**
     * Scaled by StatGrowth.frostFuryDurationMult before the signature bonus is added.
     */
    private static final int FURY_DURATION_TICKS = 100; // 5 seconds
    /**
     * Added after scaling, so it is never multiplied. It also feeds the validity bound in
     * getValidFuryEnd: 100 + 60 + 100 = 260 ticks.
     */
    private static final int SIG_FURY_EXTRA_TICKS = 60; // +3 s with the orb_frost signature
    /**
     * Freeze length from the orb_sea water hit, far shorter than the prison's 60-tick freeze.
     */
    private static final int SIG_WATER_FREEZE_TICKS = 20;
    /**
     * Minimum gap in game ticks between orb_sea freezes on the same target, measured on the
     * attacker's level time.
     */
    private static final long SIG_WATER_FREEZE_COOLDOWN = 100L;

    // ==================== СОЗДАНИЕ ПЕРСОНАЖА ====================

    public static Character create() {
        // Пассивные способности
        Ability passive1 = new Ability(
                "freezing_fury",
                "Леденящая ярость",
                "Каждая атака накладывает §e1 стак Инея§7 (в Ледяной ярости — §e2§7). " +
                        "Макс. 6 стаков; на 6 стаках цель замедляется на §e1с§7.",
                0,
                AbilityType.PASSIVE
        );

        // Passives are only described here; their ids have no branch in useAbility, so triggering
        // one returns false.
        Ability passive2 = new Ability(
                "frozen_blood",
                "Замёрзшая кровь",
                "Враги с Инеем наносят Берсерку на §e20%§7 меньше урона. " +
                        "Каждый стак Инея на цели добавляет к урону Берсерка §c+1§7, максимум §c+3§7.",
                0,
                AbilityType.PASSIVE
        );

        // Q - Ледяная ярость
        Ability iceFury = new Ability(
                "ice_fury",
                "Ледяная ярость",
                "Ярость на §e5с§7: §c+22%§7 урона атаки (с оружием), +15% скорости атаки и движения, §e2 стака Инея§7 за удар. " +
                        "После — замедление §e30%§7 на §e3с§7. КД: 16с. Мана: 40",
                16,
                AbilityType.ACTIVE,
                40,
                0,
                false,
                DamageType.PHYSICAL,
                0
        );

        // F - Ледяной щит
        Ability glacierShield = new Ability(
                "glacier_shield",
                "Глетчерный щит",
                "Ледяной щит §b12 хп§7 на §e5с§7. Если его разобьют, он взрывается осколками: " +
                "§c5 физ. урона§7 и §e3 стака Инея§7 врагам в радиусе 4 блоков. КД: 14с. Мана: 40",
                14,
                AbilityType.ACTIVE,
                40,
                4.0,
                false,
                DamageType.PHYSICAL,
                0
        );

        // C - Ледяная тюрьма
        Ability icePrison = new Ability(
                "ice_prison",
                "Ледяная тюрьма",
                "Радиус 8: §c8 (+физ. бонус) физ. урона§7 и заморозка на §e3с§7 — враги не ходят, " +
                        "не прыгают и не атакуют. Удар по замороженному раскалывает лёд: §c+6 урона§7, " +
                        "заморозка спадает. Также §e4 стака Инея§7. Берсерк получает щит §b15 хп§7. " +
                        "КД: 40с. Мана: 70",
                40,
                AbilityType.ULTIMATE,
                70,
                8.0,
                false,
                DamageType.PHYSICAL,
                8.0f
        );

        // Arrays.asList gives a fixed-size list backed by the array, so abilities cannot be added
        // or removed from it later.
        List<Ability> abilities = Arrays.asList(
                passive1, passive2, iceFury, glacierShield, icePrison
        );

        return new Character(
                "frostfury",
                "Холодный Берсерк",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/frostfury.png"),
                abilities,
                "Воин, несущий лютый холод",
                "Его ярость замораживает кровь врагов",
                34, 2, 200, 0, CharacterClass.WARRIOR,
                3.2
        );
    }

    // ==================== ИСПОЛЬЗОВАНИЕ СПОСОБНОСТИ ====================

    public static boolean useAbility(Player player, Ability ability) {
        // Ability effects run only on the server; the client-side call reports failure.
        if (player.level().isClientSide) return false;

        if (player instanceof ServerPlayer serverPlayer) {
            // Ids must match those given in create(); any other id, including the passives,
            // returns false.
            return switch (ability.getId()) {
                case "ice_fury" -> useIceFury(serverPlayer, ability);
                case "glacier_shield" -> useGlacierShield(serverPlayer, ability);
                case "ice_prison" -> useIcePrison(serverPlayer, ability);
                default -> false;
            };
        }
        // Reached for a server-side Player that is not a ServerPlayer.
        return false;
    }

    // ==================== Q: ЛЕДЯНАЯ ЯРОСТЬ ====================

    // Signature "orb_sea": per-target water-freeze cooldown (server-only, not persisted).
    private static final java.util.Map<java.util.UUID, Long> SIG_WATER_FREEZE_AT = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean useIceFury(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        // Reading through the validator may already wipe a corrupt end time and its buffs before
        // the active check below.
        long existing = getValidFuryEnd(player);
        // A recast while fury runs is refused rather than refreshed, so the end time is never
        // pushed back by a second cast.
        if (existing > now) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.frostfury.fury_already_active"), true);
            return false;
        }

        // End tick = now + round(100 × multiplier), plus 60 with orb_frost. For a multiplier of
        // 1.2 with the signature, that is now + 120 + 60 = now + 180.
        long endTime = now + Math.round(FURY_DURATION_TICKS * StatGrowth.frostFuryDurationMult(player))
                + (AccessoryResonance.hasSignature(player, "orb_frost") ? SIG_FURY_EXTRA_TICKS : 0);
        // This stored tick is the only record every expiry check reads; the buffs themselves carry
        // no duration.
        PlayerSessionData.setFuryEndTime(player, endTime);
        // applyFuryBuffs removes each modifier before adding it, so a leftover modifier from an
        // earlier fury does not block this one.
        applyFuryBuffs(player);

        // A null player argument sends the sound to everyone in range, the caster included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.frostfury.fury_activated"), true);

        spawnSnowflakes(player, player.position(), 12, 1.0);
        if (player.level() instanceof ServerLevel sl) {
            // Спираль морозного вихря вокруг Берсерка.
            VfxUtil.spiral(sl, player.position(), 0.8, 1.5, 2.0, VfxUtil.dustFade(COLOR_FROST, COLOR_ICE, 1.0f));
            VfxUtil.ringBurst(sl, player.position().add(0, 0.1, 0), 0.6, VfxUtil.dust(COLOR_ICE, 1.1f), 0.18);
        }
        return true;
    }

    /**
     * Ice/frost particle effects while fury is active.
     */
    public static void tickFuryParticles(ServerPlayer player) {
        // Called per player; returns early for anyone not playing Frostfury.
        if (!isFrostfury(player)) return;
        // isFuryActive can itself end an expired fury here, stripping buffs without the
        // after-slowness.
        if (!isFuryActive(player)) return;
        // tickCount counts ticks since this player entity was created, so a freshly spawned player
        // emits nothing for the first 2 seconds.
        if (player.tickCount < 40) return;

        if (player.level() instanceof ServerLevel sl) {
            long t = sl.getGameTime();
            // Frost mist at feet — every 2 ticks
            if (t % 2 == 0) {
                sl.sendParticles(com.lanletix.sealedsouls.ModParticles.SNOWFLAKE_1.get(),
                        player.getX(), player.getY() + 0.05, player.getZ(),
                        2, 0.4, 0.02, 0.4, 0.01);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                        player.getX(), player.getY() + 0.1, player.getZ(),
                        1, 0.3, 0.02, 0.3, 0.0);
            }
            // Snowflakes from the body — on average every 10 ticks
            if (player.getRandom().nextInt(10) == 0) {
                spawnSnowflakes(player, player.position(), 3 + player.getRandom().nextInt(3), 1.5);
            }
            // Cold breath at mouth level — every 30 ticks
            if (t % 30 == 0) {
                spawnBreathSteam(sl, player);
            }
        }
    }

    /** Cold breath puffs at the player's mouth, sent to other players nearby. */
    private static void spawnBreathSteam(ServerLevel sl, ServerPlayer player) {
        // The look vector is a unit vector, so scaling it by 0.35 places the puff 0.35 blocks
        // ahead of the eyes.
        Vec3 look = player.getLookAngle();
        // Position at mouth level (~0.15 below eye, just in front)
        Vec3 mouth = player.getEyePosition().add(look.scale(0.35)).add(0, -0.15, 0);

        // Squared so it compares directly with distanceToSqr without a square root; 32 blocks
        // gives 1024.
        double maxDistSq = 32.0 * 32.0;
        for (ServerPlayer other : sl.players()) {
            // The caster is skipped, so only other players see the breath.
            if (other == player) continue;
            if (other.distanceToSqr(player) > maxDistSq) continue;

            // Thin wisp: velocity in look direction + slight upward drift
            sl.sendParticles(other, net.minecraft.core.particles.ParticleTypes.CLOUD, false,
                    mouth.x, mouth.y, mouth.z, 0,
                    look.x, look.y + 0.1, look.z, 0.06);
            // Second smaller puff slightly lagging behind
            sl.sendParticles(other, net.minecraft.core.particles.ParticleTypes.CLOUD, false,
                    mouth.x, mouth.y - 0.05, mouth.z, 0,
                    look.x, look.y + 0.05, look.z, 0.04);
        }
    }

    /** Fury particle timing. */
    private static final int FURY_FEET_INTERVAL_TICKS = 2;
    private static final int FURY_BREATH_INTERVAL_TICKS = 30;
    private static final double FURY_BREATH_VIEW_DISTANCE = 32.0;

    // ==== Fury swing ribbons ==== //
    /** playerUUID → [swingCount, lastTick] — alternates the swing side per attack. */
    private static final java.util.Map<java.util.UUID, long[]> FURY_RIBBON = new java.util.HashMap<>();
    /** Glacier shield window (5s × 20 = 100 ticks). */
    private static final long GLACIER_SHIELD_WINDOW_TICKS = 100L;
    /** Glacier ribbon ring at cast. */
    private static final float GLACIER_RIBBON_RADIUS = 1.6F;
    private static final int GLACIER_RIBBON_COUNT = 6;
    /** C — ice prison cast wind-up. */
    private static final int PRISON_WINDUP_TICKS = 4;
    /** Cap the per-target center+edge shards in the ult so it stays clean. */
    private static final int PRISON_RIBBON_MAX_TARGETS = 6;
    private static final int FREEZE_DURATION_TICKS = 60;

    /**
     * Swing a ribbon on every Fury-boosted melee hit.
     * Called from onMeleeLanded.
     */
    private static void drawFuryRibbon(ServerPlayer player) {
        // Uses the attacker's level game time both as the per-tick guard and as the stored marker.
        long now = player.level().getGameTime();
        // A fresh state starts at lastTick −1, which never equals a game time, so the first hit
        // always draws.
        long[] st = FURY_RIBBON.computeIfAbsent(player.getUUID(), u -> new long[]{0, -1});
        // Several hits landing in one tick, such as a sweep or an area ability, draw a single
        // ribbon.
        if (st[1] == now) return; // 1 swing / tick — avoids cleave spam
        st[1] = now;
        // The post-increment makes swing 0 forehand and swing 1 backhand, alternating after that;
        // the backhand mirrors the tilt to −22°.
        boolean backhand = (st[0]++ & 1) == 1;
        com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, 2.1f,
                backhand ? -22f : 22f,
                COLOR_ICE, COLOR_FROST, 6, 0, backhand);
    }

    /**
     * A null character id counts as not Frostfury, and the id match ignores case.
     */
    private static boolean isFrostfury(Player player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        return characterId != null && characterId.equalsIgnoreCase("frostfury");
    }

    /** Normalize a possibly-corrupt furyEnd read. 0 = no fury. */
    private static long getValidFuryEnd(Player player) {
        // Returns 0 for no fury, otherwise the stored tick, even if that tick is already past;
        // callers compare it with the current time.
        long end = PlayerSessionData.getFuryEndTime(player);
        if (end <= 0) return 0;
        // Real fury is a few seconds. A remainder beyond 13s on THIS world is impossible → clear it
        // (and its applied buffs) instead of leaving the player stuck.
        if (end - player.level().getGameTime() > FURY_DURATION_TICKS + SIG_FURY_EXTRA_TICKS + 100) {
            PlayerSessionData.setFuryEndTime(player, 0);
            removeFuryBuffs(player);
            return 0;
        }
        return end;
    }

    /** Same rule for the glacier shield window (a real shield is ~5s). */
    private static long getValidGlacierShieldEnd(Player player) {
        // Same pattern with a 100-tick bound. Only the stored time is cleared here; any shield in
        // ShieldManager is left alone.
        long end = PlayerSessionData.getGlacierShieldEndTime(player);
        if (end <= 0) return 0;
        if (end - player.level().getGameTime() > GLACIER_SHIELD_WINDOW_TICKS) {
            PlayerSessionData.setGlacierShieldEndTime(player, 0);
            return 0;
        }
        return end;
    }

    /** Clear Frostfury session state for a player: fury buffs, the ribbon state,
     *  the glacier shield window and a freeze on the player itself. */
    public static void clearPlayerState(ServerPlayer player) {
        // Drops the ribbon swing counter, so the next fury starts on a forehand.
        FURY_RIBBON.remove(player.getUUID());
        removeFuryBuffs(player);
        PlayerSessionData.setFuryEndTime(player, 0);
        // If it's an orphaned active shield, drop it cleanly.
        if (getValidGlacierShieldEnd(player) > player.level().getGameTime()) {
            com.lanletix.sealedsouls.shield.ShieldManager.removeShield(player);
        }
        PlayerSessionData.setGlacierShieldEndTime(player, 0);
        // Drop a freeze on the player itself.
        unfreeze(player);
        removeFreezeModifiers(player);
    }

    // ==================== F: ГЛЕТЧЕРНЫЙ ЩИТ ====================

    private static boolean useGlacierShield(ServerPlayer player, Ability ability) {
        // Refuses while the previous shield window is open, even if the shield points are already
        // gone.
        long existing = getValidGlacierShieldEnd(player);
        if (existing > player.level().getGameTime()) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.already_has_shield"), true);
            return false;
        }

        // Add custom shield
        ShieldManager.addShield(player,
                (int) Math.round(GLACIER_SHIELD_AMOUNT * StatGrowth.frostShieldMult(player)), 5);
        // The burst in onGlacierShieldDestroyed fires only while this window is open; a shield
        // broken after 100 ticks breaks silently.
        PlayerSessionData.setGlacierShieldEndTime(player, player.level().getGameTime() + GLACIER_SHIELD_WINDOW_TICKS);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.2f);

        spawnSnowflakes(player, player.position(), 8, 1.8);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.ring(sl, player.position().add(0, 0.05, 0), 1.0, VfxUtil.dust(COLOR_DEEP, 1.2f));
            VfxUtil.spiral(sl, player.position(), 0.9, 1.7, 2.5, VfxUtil.dust(COLOR_ICE, 0.9f));
            // Ring of ice ribbons just above the player.
            com.lanletix.sealedsouls.vfx.RibbonUtil.ring(sl, (byte) 0,
                    player.position().add(0, 0.9, 0), GLACIER_RIBBON_RADIUS,
                    GLACIER_RIBBON_COUNT, COLOR_ICE, COLOR_FROST, 7, Math.toRadians(player.getYRot()));
        }

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.frostfury.glacier_shield"), true);
        return true;
    }

    // ==================== C: ЛЕДЯНАЯ ТЮРЬМА ====================

    private static boolean useIcePrison(ServerPlayer player, Ability ability) {
        // Short cast wind-up; the prison fires only if the player is still Frostfury.
        FeelUtil.windup(player, PRISON_WINDUP_TICKS, COLOR_ICE, () -> {
            // The callback runs after the wind-up; this recheck skips the prison if the player
            // switched character in the meantime.
            if (!isFrostfury(player)) return;
            performIcePrison(player, ability);
        });
        // Returns true immediately, before the wind-up finishes, so the cast counts as used even
        // if the callback later skips.
        return true;
    }

    private static void performIcePrison(ServerPlayer player, Ability ability) {
        double range = ability.getRange();
        Vec3 center = player.position();

        // AABB.ofSize centres a 2·range cube on the player's feet. With range 8 the box is 16
        // wide, and the distance test below cuts it down to a sphere.
        AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> entity != player && entity.isAlive());

        // Физический урон через player-damage source: базовый урон + физ. бонус.
        float baseDamage = ability.getBaseDamage();
        // Added flatly to the ability's base damage; for example, 8 plus a bonus of 3 gives 11.
        float physBonus = DamageCalculator.getPhysicalDamageBonus(player);
        float totalDamage = baseDamage + physBonus;

        int frozen = 0;
        for (LivingEntity entity : entities) {
            // The sphere check drops box corners; an entity 8 blocks out on two axes is about 11.3
            // away and is skipped.
            if (entity.distanceTo(player) <= range && !isAlly(player, entity)) {
                // This uses the player-attack damage type. An already frozen target is shattered
                // by it in onDamage (+6), then frozen again below. With fury active it also
                // triggers the fury ribbon through onMeleeLanded.
                entity.hurt(player.damageSources().playerAttack(player), totalDamage);
                // Заморозка на 3с.
                if (entity.isAlive()) freeze(entity, FREEZE_DURATION_TICKS);
                CharacterEffect frostEffect = new CharacterEffect("frost", "Иней", 6, 100);
                frostEffect.setStacks(4);
                EffectManager.applyEffect(entity, frostEffect);
                // Counts every target hit, including any the damage killed and that were therefore
                // never frozen.
                frozen++;
                spawnSnowflakes(player, entity.position(), 4, 0.8);
                if (player.level() instanceof ServerLevel sl) {
                    // Ice column at each frozen target, plus a 45°/135° pair of cuts
                    // for the first 6 targets to keep it clean.
                    VfxUtil.column(sl, entity.position(), entity.getBbHeight() + 0.6, VfxUtil.dust(COLOR_ICE, 1.3f));
                    // Ribbon cuts go to the first six targets in query order; later targets get
                    // only the column.
                    if (frozen <= PRISON_RIBBON_MAX_TARGETS) {
                        net.minecraft.world.phys.Vec3 mid = entity.getBoundingBox().getCenter();
                        // The cut radius is at least 0.7; a 1.8-tall target gets 1.08.
                        float r = (float) Math.max(0.7, entity.getBbHeight() * 0.6);
                        com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(sl, mid, player.getEyePosition(), r,
                                45, COLOR_ICE, COLOR_FROST, 8, 0, false);
                        com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(sl, mid, player.getEyePosition(), r,
                                135, COLOR_FROST, COLOR_ICE, 8, 1, true);
                    }
                }
            }
        }

        // The Berserker gets his own shield
        ShieldManager.addShield(player, PRISON_SELF_SHIELD, 5);

        spawnSnowflakesInRadius(player, center, range, 20);
        if (player.level() instanceof ServerLevel sl) {
            Vec3 ground = center.add(0, 0.1, 0);
            // Кольцо у ног, волна морозной пыли по радиусу и осколки льда у Берсерка.
            VfxUtil.ringBurst(sl, ground, 0.8, VfxUtil.dust(COLOR_FROST, 1.4f), 0.3);
            VfxUtil.shockwave(sl, ground, range, 12, VfxUtil.dustFade(COLOR_ICE, COLOR_DEEP, 1.5f));
            VfxUtil.burst(sl, center.add(0, 1.0, 0), FREEZE_ICE_PARTICLE, 30, 0.35);
            // The shake reaches 4 blocks past the prison radius, 12 blocks for range 8.
            com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(sl, center, range + 4, 1.0f, 12);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);

        // The message receives the hit count and the damage formatted to one decimal.
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.frostfury.ice_prison",
                        frozen, String.format("%.1f", totalDamage)), true);
    }

    // ==================== УТИЛИТЫ ====================

    private static void spawnSnowflakes(ServerPlayer player, Vec3 center, int count, double radius) {
        // The spread is radius horizontally and half that vertically, centred 0.5 blocks above the
        // given point.
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(
                    com.lanletix.sealedsouls.ModParticles.SNOWFLAKE_1.get(),
                    center.x, center.y + 0.5, center.z,
                    count, radius, radius * 0.5, radius, 0.05
            );
        }
    }

    /**
     * Argument order is (range, count), the reverse of spawnSnowflakes' (count, radius).
     */
    private static void spawnSnowflakesInRadius(ServerPlayer player, Vec3 center, double range, int count) {
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(
                    com.lanletix.sealedsouls.ModParticles.SNOWFLAKE_1.get(),
                    center.x, center.y + 0.5, center.z,
                    count, range, range * 0.5, range, 0.08
            );
        }
    }

    /** Targets skipped by the attack filter and the player's own summons are not hit. */
    private static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        // The summon check compares by identity with this ServerPlayer instance.
        return AttackTargetFilter.shouldSkip(player, entity)
                // Own summons
                || com.lanletix.sealedsouls.summon.SummonManager.getSummonOwner(entity) == player;
    }

    /**
     * Vanilla refuses to add a modifier whose id is already present, so each attribute removes its
     * id before adding again.
     */
    private static void applyFuryBuffs(Player player) {
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);

        if (damageAttr != null) {
            damageAttr.removeModifier(FURY_DAMAGE_MODIFIER);
            // ADD_MULTIPLIED_TOTAL scales the final value: 10 attack damage becomes 10 × 1.22 =
            // 12.2.
            damageAttr.addTransientModifier(new AttributeModifier(FURY_DAMAGE_MODIFIER, FURY_DAMAGE_BONUS,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        if (speedAttr != null) {
            speedAttr.removeModifier(FURY_SPEED_MODIFIER);
            // ADD_MULTIPLIED_BASE adds 15% of the base only, so a 0.1 base speed gains 0.015.
            speedAttr.addTransientModifier(new AttributeModifier(FURY_SPEED_MODIFIER, 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (attackSpeedAttr != null) {
            attackSpeedAttr.removeModifier(FURY_ATTACK_SPEED_MODIFIER);
            attackSpeedAttr.addTransientModifier(new AttributeModifier(FURY_ATTACK_SPEED_MODIFIER, 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Removing an absent id does nothing in vanilla, so this can run whether or not fury is
     * active.
     */
    public static void removeFuryBuffs(Player player) {
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);

        if (damageAttr != null) damageAttr.removeModifier(FURY_DAMAGE_MODIFIER);
        if (speedAttr != null) speedAttr.removeModifier(FURY_SPEED_MODIFIER);
        if (attackSpeedAttr != null) attackSpeedAttr.removeModifier(FURY_ATTACK_SPEED_MODIFIER);
    }

    /**
     * The only expiry path that applies the after-slowness and the end message; whichever of this
     * and isFuryActive first sees the expired tick decides which path runs.
     */
    public static void checkAndRemoveFuryBuffs(Player player) {
        if (player.level().isClientSide) return;

        long endTime = getValidFuryEnd(player);
        // A zero result means no fury, or a corrupt value the validator has just cleared.
        if (endTime <= 0) return;

        if (player.level().getGameTime() >= endTime) {
            removeFuryBuffs(player);
            PlayerSessionData.setFuryEndTime(player, 0);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FURY_AFTER_SLOW_TICKS, FURY_AFTER_SLOW_AMPLIFIER));
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.frostfury.fury_ended"), true);
        }
    }

    // Активна ли Ледяная ярость; истёкшую снимает без замедления.
    public static boolean isFuryActive(Player player) {
        // Always false on the client, where session data is not consulted.
        if (player.level().isClientSide) return false;
        long end = getValidFuryEnd(player);
        if (end <= 0) return false;
        if (player.level().getGameTime() >= end) {
            removeFuryBuffs(player);
            PlayerSessionData.setFuryEndTime(player, 0);
            return false;
        }
        return true;
    }

    // Стаки Инея на удар: 2 в ярости, иначе 1.
    public static int getFuryFrostStacks(Player player) {
        // Each call goes through isFuryActive and may end an expired fury.
        return isFuryActive(player) ? 2 : 1;
    }

    // Глетчерный щит разбит → взрыв осколков вокруг Берсерка.
    public static void onGlacierShieldDestroyed(ServerPlayer player) {
        // Nothing happens outside the shield window. Zeroing the end first means a second call in
        // the same window finds it closed.
        if (getValidGlacierShieldEnd(player) <= player.level().getGameTime()) return;
        PlayerSessionData.setGlacierShieldEndTime(player, 0);

        double range = GLACIER_BURST_RADIUS;
        Vec3 center = player.position();
        // An 8-block cube, trimmed by the 4-block distance check in the loop.
        AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> entity != player && entity.isAlive());

        float burstDamage = GLACIER_BURST_DAMAGE;

        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.shockwave(sl, center.add(0, 0.1, 0), range, 8, VfxUtil.dust(COLOR_ICE, 1.3f));
            VfxUtil.burst(sl, center.add(0, 1.0, 0), FREEZE_ICE_PARTICLE, 24, 0.3);
            com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(sl, center, range + 3, 0.6f, 8);
        }

        int hit = 0;
        for (LivingEntity entity : entities) {
            if (entity.distanceTo(player) <= range && !isAlly(player, entity)) {
                // Осколки наносят урон через player-damage source.
                entity.hurt(player.damageSources().playerAttack(player), burstDamage);
                CharacterEffect freeze = new CharacterEffect("frost", "Иней", 6, 60);
                freeze.addStacks(3);
                EffectManager.applyEffect(entity, freeze);
                // Counts damaged targets for the message; dead or allied entities are excluded by
                // the filters above.
                hit++;
            }
        }

        spawnSnowflakes(player, center, 10, range);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0f, 1.0f);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.frostfury.shield_broken", hit), true);
    }

    // ==================== C: ЗАМОРОЗКА ====================
    // Пока цель заморожена, она не ходит, не прыгает и не атакует. Следующий не-магический удар
    // по ней — «осколок» (+урон), после чего заморозка спадает.

    private static final ResourceLocation FREEZE_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_prison_freeze_speed");
    private static final ResourceLocation FREEZE_JUMP_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_prison_freeze_jump");
    private static final ResourceLocation FREEZE_FLY_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_prison_freeze_fly");

    /**
     * Used as a floor for the entity's vanilla frozen-ticks counter, which freeze and tickFrozen
     * re-raise while the freeze lasts.
     */
    private static final int FREEZE_OVERLAY_TICKS = 130;
    /**
     * Particles appear on game ticks divisible by 5.
     */
    private static final int FREEZE_PARTICLE_INTERVAL = 5;
    private static final BlockParticleOption FREEZE_ICE_PARTICLE =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());

    /**
     * Holds a live entity reference per UUID. Entries leave through unfreeze or through tickFrozen
     * on death, removal or expiry.
     */
    private static final java.util.Map<UUID, FrozenTarget> FROZEN = new java.util.HashMap<>();

    /**
     * endTick is mutable so a repeat freeze can extend it in place.
     */
    private static final class FrozenTarget {
        final LivingEntity entity;
        long endTick;
        FrozenTarget(LivingEntity entity, long endTick) { this.entity = entity; this.endTick = endTick; }
    }

    /**
     * The isEmpty check skips the hash lookup in the common case where nothing is frozen.
     */
    public static boolean isFrozen(LivingEntity entity) {
        return entity != null && !FROZEN.isEmpty() && FROZEN.containsKey(entity.getUUID());
    }

    /** Заморозить цель на durationTicks (продлевается, не накапливается). */
    public static void freeze(LivingEntity entity, int durationTicks) {
        // Freezes are tracked only on the server.
        if (entity.level().isClientSide) return;
        long end = entity.level().getGameTime() + durationTicks;
        FrozenTarget ft = FROZEN.get(entity.getUUID());
        // A repeat freeze only extends: with 40 ticks left, a 20-tick freeze keeps 40. Modifiers,
        // particles and sound are not reapplied.
        if (ft != null) { ft.endTick = Math.max(ft.endTick, end); return; } // уже заморожена — продлить
        FROZEN.put(entity.getUUID(), new FrozenTarget(entity, end));
        // Each modifier is −1.0 ADD_MULTIPLIED_TOTAL, which multiplies the final value by zero, so
        // movement, jump and flying speed drop to 0.
        addFreezeModifier(entity, Attributes.MOVEMENT_SPEED, FREEZE_SPEED_MODIFIER);
        addFreezeModifier(entity, Attributes.JUMP_STRENGTH, FREEZE_JUMP_MODIFIER);
        addFreezeModifier(entity, Attributes.FLYING_SPEED, FREEZE_FLY_MODIFIER);
        // Raises the vanilla freeze counter without lowering a higher value already present.
        entity.setTicksFrozen(Math.max(entity.getTicksFrozen(), FREEZE_OVERLAY_TICKS));
        stopMob(entity);
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(FREEZE_ICE_PARTICLE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(), 20, entity.getBbWidth() * 0.4, entity.getBbHeight() * 0.4,
                    entity.getBbWidth() * 0.4, 0.05);
            sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0f, 0.7f);
        }
    }

    /** Снять заморозку без осколка. */
    public static void unfreeze(LivingEntity entity) {
        // Does nothing for an entity that is not in the map; the vanilla frost counter is left as
        // it is.
        FrozenTarget ft = FROZEN.remove(entity.getUUID());
        if (ft == null) return;
        removeFreezeModifiers(entity);
    }

    private static void addFreezeModifier(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attr);
        if (inst == null) return;
        // Removed first because vanilla refuses a duplicate modifier id.
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeFreezeModifiers(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        AttributeInstance fly = entity.getAttribute(Attributes.FLYING_SPEED);
        if (speed != null) speed.removeModifier(FREEZE_SPEED_MODIFIER);
        if (jump != null) jump.removeModifier(FREEZE_JUMP_MODIFIER);
        if (fly != null) fly.removeModifier(FREEZE_FLY_MODIFIER);
    }

    /**
     * Only mobs lose their path and momentum; players are held by the attribute modifiers alone.
     */
    private static void stopMob(LivingEntity entity) {
        if (entity instanceof net.minecraft.world.entity.Mob m) {
            m.getNavigation().stop();
            net.minecraft.world.phys.Vec3 v = m.getDeltaMovement();
            // Horizontal and upward motion are zeroed, and falling speed is kept so airborne mobs
            // still drop.
            m.setDeltaMovement(0, Math.min(v.y, 0), 0); // глушим бок/верх, гравитация тянет вниз
        }
    }

    /** Поддержание заморозки: останавливает цели, держит ванильный иней и снимает заморозку
     *  по истечении времени. Вызывается из LevelTickEvent.Post на сервере. */
    private static void tickFrozen(ServerLevel level) {
        // Runs for every server level each tick; entries belonging to other levels are left for
        // their own level's pass.
        if (FROZEN.isEmpty()) return;
        long now = level.getGameTime();
        java.util.Iterator<java.util.Map.Entry<UUID, FrozenTarget>> it = FROZEN.entrySet().iterator();
        while (it.hasNext()) {
            FrozenTarget ft = it.next().getValue();
            LivingEntity e = ft.entity;
            // Dead or removed entities are purged from any level's pass, with their modifiers
            // stripped.
            if (e.isRemoved() || !e.isAlive()) { removeFreezeModifiers(e); it.remove(); continue; }
            // Цели из других миров обрабатываются в тике своего мира.
            if (e.level() != level) continue;
            // Expiry strips the modifiers but not the frost counter, which vanilla then lets
            // decay.
            if (now >= ft.endTick) { removeFreezeModifiers(e); it.remove(); continue; }
            stopMob(e);
            e.setTicksFrozen(Math.max(e.getTicksFrozen(), FREEZE_OVERLAY_TICKS));
            // Uses this level's game time, so the rhythm follows the level the target is in.
            if (now % FREEZE_PARTICLE_INTERVAL == 0) {
                level.sendParticles(FREEZE_ICE_PARTICLE, e.getX(), e.getY() + e.getBbHeight() * 0.5,
                        e.getZ(), 6, e.getBbWidth() * 0.35, e.getBbHeight() * 0.45, e.getBbWidth() * 0.35, 0);
                // Редкие снежинки с замороженной цели.
                level.sendParticles(com.lanletix.sealedsouls.ModParticles.SNOWFLAKE_1.get(),
                        e.getX(), e.getY() + e.getBbHeight(), e.getZ(),
                        1, e.getBbWidth() * 0.3, 0.1, e.getBbWidth() * 0.3, 0.01);
            }
        }
    }

    /** Осколок — удар живого атакующего (не самой цели), кроме магии. */
    private static boolean isShatteringHit(DamageSource source, LivingEntity victim) {
        // getEntity is the responsible entity, so a projectile from a living shooter counts.
        // Environmental damage with no entity and self-inflicted damage do not shatter.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return false;
        // Магия лёд не раскалывает.
        return !source.is(DamageTypes.MAGIC) && !source.is(DamageTypes.INDIRECT_MAGIC);
    }

    /** Осколок: бонусный урон + разморозка. */
    private static final float FREEZE_SHATTER_BONUS = 6.0f;

    /**
     * unfreeze is called first so the modifiers are gone before the effects play; the frost
     * counter is then zeroed so the overlay clears at once.
     */
    private static void shatter(LivingEntity entity) {
        unfreeze(entity);
        entity.setTicksFrozen(0); // убираем ванильный иней
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(FREEZE_ICE_PARTICLE, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(), 40, entity.getBbWidth() * 0.5, entity.getBbHeight() * 0.5,
                    entity.getBbWidth() * 0.5, 0.25);
            // Снежинки разлетаются от расколотого льда.
            sl.sendParticles(com.lanletix.sealedsouls.ModParticles.SNOWFLAKE_1.get(),
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    10, 0.6, 0.5, 0.6, 0.08);
            VfxUtil.ringBurst(sl, entity.position().add(0, 0.1, 0), 0.5, VfxUtil.dust(COLOR_FROST, 1.1f), 0.2);
            sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0f, 1.3f);
        }
    }

    @net.neoforged.fml.common.EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        private Events() {}

        // Сигнатура orb_sea: не-ближний урон Frostfury, стоящего в воде, ненадолго замораживает цель.
        @net.neoforged.bus.api.SubscribeEvent
        public static void onWaterAbilityHit(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
            // Uses the responsible entity, so a player's projectile or ability damage qualifies.
            if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
            if (!player.isInWater()) return;
            // Обычные удары ближнего боя не считаются.
            if (event.getSource().is(DamageTypes.PLAYER_ATTACK)) return;

            LivingEntity target = event.getEntity();
            // Already frozen targets are skipped, so this path never extends a freeze. Because
            // shattering happens in the Pre event, a shattering hit leaves the target unfrozen
            // here and can refreeze it.
            if (target == player || !target.isAlive() || isFrozen(target)) return;

            // Только для Frostfury.
            if (!"frostfury".equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player))) return;

            // orb_sea: заморозка цели, 5с кд на цель.
            if (AccessoryResonance.hasSignature(player, "orb_sea")) {
                long now = player.level().getGameTime();
                Long last = SIG_WATER_FREEZE_AT.get(target.getUUID());
                // The cooldown is stamped only when a freeze happens. A freeze at tick 1000 allows
                // the next on this target from tick 1100.
                if (last == null || now - last >= SIG_WATER_FREEZE_COOLDOWN) {
                    SIG_WATER_FREEZE_AT.put(target.getUUID(), now);
                    freeze(target, SIG_WATER_FREEZE_TICKS);
                    return;
                }
            }
        }

        @net.neoforged.bus.api.SubscribeEvent
        public static void onMeleeLanded(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
            // Requires the player as the direct entity, so projectile hits do not draw ribbons.
            if (!(event.getSource().getDirectEntity() instanceof ServerPlayer player)) return;
            if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)) return;
            if (isFrostfury(player) && isFuryActive(player)) {
                drawFuryRibbon(player);
            }
        }

        // Поддержание заморозки на каждом тике серверного мира.
        @net.neoforged.bus.api.SubscribeEvent
        public static void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
            // Level tick events also fire for client levels; only server levels hold freezes.
            if (!(event.getLevel() instanceof ServerLevel sl)) return;
            tickFrozen(sl);
        }

        // Замороженный атакующий не наносит урон.
        @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
        public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
            // Runs at highest priority. A frozen shooter's arrows that are already in flight are
            // cancelled too, because the owner is the source entity.
            if (FROZEN.isEmpty()) return;
            if (event.getSource().getEntity() instanceof LivingEntity att && isFrozen(att)) {
                event.setCanceled(true);
            }
        }

        // Замороженный игрок не может атаковать.
        @net.neoforged.bus.api.SubscribeEvent
        public static void onAttackEntity(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
            // The event's entity is the attacking player, so a frozen player's swing never reaches
            // the target.
            if (isFrozen(event.getEntity())) event.setCanceled(true);
        }

        // Пред-урон: удар по замороженной цели раскалывает лёд — бонус урона и разморозка.
        @net.neoforged.bus.api.SubscribeEvent
        public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
            // The bonus is added in the Pre event; since shatter unfreezes the victim here, any
            // later handler in the same hit already sees it unfrozen.
            if (FROZEN.isEmpty()) return;
            LivingEntity victim = event.getEntity();
            if (isFrozen(victim) && isShatteringHit(event.getSource(), victim)) {
                event.setNewDamage(event.getNewDamage() + FREEZE_SHATTER_BONUS);
                shatter(victim);
            }
        }

    }
}
