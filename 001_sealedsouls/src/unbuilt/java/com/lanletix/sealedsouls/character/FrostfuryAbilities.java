/*
 * Builds the Frostfury character and runs its three active abilities on the server. useAbility
 * picks a handler by ability id. Ice fury stores an end tick in PlayerSessionData and adds
 * transient attribute modifiers. isFuryActive and checkAndRemoveFuryBuffs later compare that tick
 * with the game time to remove the modifiers. Glacier shield and ice prison add shields through
 * ShieldManager. Ice prison and onGlacierShieldDestroyed share one pattern: collect living
 * entities in a cube, keep those within a spherical radius that AttackTargetFilter does not skip,
 * then damage them and apply frost. Snowflake particles are sent from the server level.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.effects.CharacterEffect;
import com.lanletix.sealedsouls.effects.EffectManager;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Реализация способностей для Фростфюри
 */
public class FrostfuryAbilities {
    /**
     * Fixed ids for the fury attribute modifiers, so the same modifiers can be found and removed
     * later by id.
     */
    private static final ResourceLocation FURY_DAMAGE_MODIFIER = 
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_damage");
    private static final ResourceLocation FURY_SPEED_MODIFIER = 
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_speed");
    private static final ResourceLocation FURY_ATTACK_SPEED_MODIFIER = 
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "fury_attack_speed");
    
    /**
     * Fury length in game ticks: 100 ticks at 20 ticks per second is 5 seconds.
     */
    private static final int FURY_DURATION_TICKS = 100; // 5 секунд
    
    public static Character create() {
        // Пассивка 1: Леденящая ярость
        Ability passive1 = new Ability(
            "freezing_fury",
            "Леденящая ярость",
            "Каждая атака накладывает 1 стак Инея. Макс 6 стаков.",
            0,
            AbilityType.PASSIVE
        );
        
        // Пассивка 2: Замёрзшая Кровь
        Ability passive2 = new Ability(
            "frozen_blood",
            "Замёрзшая кровь",
            "-20% урона от замороженных/замедленных врагов. Каждый стак Инея даёт +1 урона максимум +3 урона.",
            0,
            AbilityType.PASSIVE
        );
        
        // Актив 1: Ледяная Ярость - реализация в FrostfuryAbilities.useAbility
        Ability iceFury = new Ability(
            "ice_fury",
            "Ледяная ярость",
            "Вход в состояние ярости на 5с: +22% урона, +15% скорости атаки, +15% скорости движения, 2 стака Иней за атаку. По окончании - замедление 30% на 3с. КД: 16с.",
            16,
            AbilityType.ACTIVE,
            40,
            0.0,
            false,
            DamageType.PHYSICAL,
            0.0f
        );
        
        // Актив 2: Глетчерный Щит - реализация в FrostfuryAbilities.useAbility
        Ability glacierShield = new Ability(
            "glacier_shield",
            "Глетчерный щит",
            "Ледяной щит на 5с (12 хп). КД: 14с.",
            14,
            AbilityType.ACTIVE,
            40,
            4.0, // Радиус не используется для щита
            false,
            DamageType.PHYSICAL,
            0.0f
        );
        
        // Ультимейт: Ледяная Тюрьма - реализация в FrostfuryAbilities.useAbility
        Ability icePrison = new Ability(
            "ice_prison",
            "Ледяная тюрьма",
            "Радиус 8: наносит §c8 физического урона§7 + заморозка на 3с, затем 4 стака Иней на 5с. Frostfury получает щит 15 хп. КД: 40с.",
            40,
            AbilityType.ULTIMATE,
            70,
            8.0,
            false,
            DamageType.PHYSICAL,
            8.0f
        );
        
        // Order is passives first, then actives, then the ultimate. The ids here must match the
        // switch cases in useAbility, or the ability does nothing.
        List<Ability> abilities = Arrays.asList(passive1, passive2, iceFury, glacierShield, icePrison);
        
        return new Character(
            "frostfury",
            "Холодный Берсерк",
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/frostfury.png"),
            abilities,
            "Воин, несущий лютый холод",
            "Его ярость замораживает кровь врагов",
            34, // maxHealth
            2, // baseArmor
            200, // baseEnergy
            0, // baseShield
            CharacterClass.WARRIOR,
            3.2 // velocityMultiplier
        );
    }
    
    /**
     * Обработчик использования способности
     */
    public static boolean useAbility(Player player, Ability ability) {
        // Abilities resolve only on the server side. A client-side call returns false without side
        // effects.
        if (player.level().isClientSide()) {
            return false;
        }
        
        if (player instanceof ServerPlayer serverPlayer) {
            // Passive ids, and any unknown id, fall to the default and return false.
            return switch (ability.getId()) {
                case "ice_fury" -> useIceFury(serverPlayer, ability);
                case "glacier_shield" -> useGlacierShield(serverPlayer, ability);
                case "ice_prison" -> useIcePrison(serverPlayer, ability);
                default -> false;
            };
        }
        
        return false;
    }
    
    /**
     * Ледяная ярость - вход в состояние ярости
     */
    private static boolean useIceFury(ServerPlayer player, Ability ability) {
        // Game time is in ticks, so the stored end time is comparable to later getGameTime reads.
        long now = player.level().getGameTime();
        // Если ярость уже активна — запрещаем повторное применение
        if (PlayerSessionData.getFuryEndTime(player) > now) {
            player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.frostfury.fury_already_active"),
                true);
            return false;
        }
        
        // Устанавливаем время окончания ярости через SessionData
        long endTime = now + FURY_DURATION_TICKS;
        // The end time must be stored before the buffs are applied, because tick-side checks
        // decide when the buffs expire from this value alone.
        PlayerSessionData.setFuryEndTime(player, endTime);
        
        // Применяем релевантные бафы
        applyFuryBuffs(player);
        
        // Звук активации
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS,
            1.0f, 0.8f);
        
        player.displayClientMessage(
            Component.translatable("message.sealedsouls.ability.frostfury.fury_activated"),
            true);
        
        // Частицы активации - ледяной взрыв
        spawnSnowflakes(player, player.position(), 12, 1.0);
        
        return true;
    }
    
    /**
     * Тикающие частицы ярости Фростфьюри для окружения.
     * Срабатывают только если игрок — Фростфьюри и ярость активна.
     */
    public static void tickFuryParticles(ServerPlayer player) {
        // The checks run in order, and isFuryActive is not a pure read. When fury has expired, it
        // strips the buffs and clears the end time.
        if (!isFrostfury(player)) {
            return;
        }
        if (!isFuryActive(player)) {
            return;
        }
        // Первые 40 тиков жизни игрока (2с) — не спавним
        if (player.tickCount < 40) {
            return;
        }
        // Спавним примерно раз в 10 тиков
        if (player.getRandom().nextInt(10) != 0) {
            return;
        }

        // Sends 3 to 5 flakes, because nextInt(3) yields 0, 1 or 2.
        spawnSnowflakes(player, player.position(), 3 + player.getRandom().nextInt(3), 1.5);
    }
    
    private static boolean isFrostfury(Player player) {
        String characterId = com.lanletix.sealedsouls.data.PlayerCharacterData
            .getCharacterForPlayer(player);
        // Returns false when no character is assigned (null). The id match ignores case, so
        // "Frostfury" also counts.
        return characterId != null && characterId.equalsIgnoreCase("frostfury");
    }
    
    /**
     * Глетчерный щит
     */
    private static boolean useGlacierShield(ServerPlayer player, Ability ability) {
        // Проверяем, есть ли уже активный щит
        if (com.lanletix.sealedsouls.shield.ShieldManager.hasShield(player)) {
            // The check covers any existing shield, including the one ice prison grants, so that
            // shield also blocks this cast.
            player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.already_has_shield"),
                true);
            return false;
        }
        
        // Добавляем ледяной щит: 12 HP, 5 секунд (100 тиков)
        com.lanletix.sealedsouls.shield.ShieldManager.addShield(player, 12, 5);
        
        // Сохраняем время окончания щита
        PlayerSessionData.setGlacierShieldEndTime(player, player.level().getGameTime() + 100);
        
        // A null player argument plays the sound to everyone nearby, including the caster.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.2f);
        
        // Снежинки вокруг игрока - ледяной щит
        spawnSnowflakes(player, player.position(), 8, 1.8);
        
        player.displayClientMessage(
            Component.translatable("message.sealedsouls.ability.frostfury.glacier_shield"),
            true);
        
        return true;
    }
    
    /**
     * Ледяная тюрьма - AOE контроль
     */
    private static boolean useIcePrison(ServerPlayer player, Ability ability) {
        // With the ultimate's range of 8, the search cube is 16 blocks on each side, centred on
        // the caster's feet.
        double range = ability.getRange();
        Vec3 center = player.position();
        AABB searchBox = AABB.ofSize(center, range * 2, range * 2, range * 2);
        
        // Все живые сущности, кроме самого игрока
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
            LivingEntity.class,
            searchBox,
            e -> e != player && e.isAlive()
        );
        
        // Example: a base of 8 plus a physical bonus of 2 gives 10 damage to every target hit.
        float baseDamage = ability.getBaseDamage();
        // Получаем бонус физического урона
        float physBonus = DamageCalculator.getPhysicalDamageBonus(player);
        float totalDamage = baseDamage + physBonus;
        int frozen = 0;
        
        for (LivingEntity entity : entities) {
            // Только цели в радиусе, не союзники
            if (entity.distanceTo(player) <= range && !isAlly(player, entity)) {
                // Наносим урон
                entity.hurt(player.damageSources().playerAttack(player), totalDamage);
                
                // Заморозка - сильное замедление на 3 секунды (60 тиков)
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 4));
                
                // 4 стака Инея
                com.lanletix.sealedsouls.effects.CharacterEffect frost = 
                    new com.lanletix.sealedsouls.effects.CharacterEffect("frost", "Иней", 6, 100);
                // setStacks sets the count directly to 4, unlike the addStacks call used when the
                // shield breaks.
                frost.setStacks(4);
                com.lanletix.sealedsouls.effects.EffectManager.applyEffect(entity, frost);
                
                // The count covers only entities that passed the distance and ally filter, and it
                // is shown in the result message.
                frozen++;
                
                // Частицы заморозки - снежинки на каждом замороженном
                spawnSnowflakes(player, entity.position(), 4, 0.8);
            }
        }
        
        // Ледяной щит для Frostfury - 15 HP на 5 секунд
        com.lanletix.sealedsouls.shield.ShieldManager.addShield(player, 15, 5);
        
        // Массивный взрыв снежинок по всему радиусу
        spawnSnowflakesInRadius(player, center, range, 20);
        
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.2f, 0.8f);
        
        // String.format uses the default locale, so 10 may show as "10.0" or "10,0".
        player.displayClientMessage(
            Component.translatable("message.sealedsouls.ability.frostfury.ice_prison",
                frozen,
                String.format("%.1f", totalDamage)),
            true);
        
        // The ultimate always counts as cast, even with zero targets.
        return true;
    }
    
    /**
     * Спавнит снежинки вокруг позиции
     */
    private static void spawnSnowflakes(ServerPlayer player, Vec3 center, int count, double radius) {
        // sendParticles exists only on ServerLevel. On any other level nothing is sent.
        if (player.level() instanceof ServerLevel serverLevel) {
            // The arguments after count are the x, y, z spread and the speed. Vertical spread is
            // half the horizontal, and particles start 0.5 above the given position.
            serverLevel.sendParticles(
                (SimpleParticleType) ModParticles.SNOWFLAKE_1.get(),
                center.x, center.y + 0.5, center.z,
                count,
                radius, radius * 0.5, radius,
                0.05
            );
        }
    }
    
    /**
     * Массивный взрыв снежинок в радиусе
     */
    private static void spawnSnowflakesInRadius(ServerPlayer player, Vec3 center, double range, int count) {
        // Same call as spawnSnowflakes, but the spread equals the whole ability range and the
        // speed is higher (0.08).
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                (SimpleParticleType) ModParticles.SNOWFLAKE_1.get(),
                center.x, center.y + 0.5, center.z,
                count,
                range, range * 0.5, range,
                0.08
            );
        }
    }
    
    /**
     * True means the entity is excluded from damage and frost.
     */
    private static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        return com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, entity);
    }
    
    /**
     * Each modifier uses ADD_MULTIPLIED_BASE, which adds a fraction of the attribute's base value.
     * For example, a base attack damage of 1.0 gets +0.22. A missing attribute is skipped.
     */
    private static void applyFuryBuffs(Player player) {
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);
        
        if (damageAttr != null) {
            // Removing first means a re-applied buff replaces the old modifier instead of clashing
            // with an existing one that has the same id.
            damageAttr.removeModifier(FURY_DAMAGE_MODIFIER);
            // Transient modifiers are not saved with the player, so they do not outlive the
            // session.
            damageAttr.addTransientModifier(new AttributeModifier(FURY_DAMAGE_MODIFIER, 0.22,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        
        if (speedAttr != null) {
            speedAttr.removeModifier(FURY_SPEED_MODIFIER);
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
     * Удаляет бафы ярости с игрока.
     */
    public static void removeFuryBuffs(Player player) {
        // Removal is by id only, so calling this without active buffs does nothing.
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);
        
        if (damageAttr != null) {
            damageAttr.removeModifier(FURY_DAMAGE_MODIFIER);
        }
        if (speedAttr != null) {
            speedAttr.removeModifier(FURY_SPEED_MODIFIER);
        }
        if (attackSpeedAttr != null) {
            attackSpeedAttr.removeModifier(FURY_ATTACK_SPEED_MODIFIER);
        }
    }
    
    /**
     * Проверяет, не кончилась ли ярость. При окончании убирает бафы и даёт замедление на 3с.
     */
    public static void checkAndRemoveFuryBuffs(Player player) {
        // Expiry is checked on the server side only.
        if (player.level().isClientSide()) {
            return;
        }
        
        long endTime = com.lanletix.sealedsouls.data.PlayerSessionData.getFuryEndTime(player);
        // An end time of 0 means no fury is running, or it was already cleared.
        if (endTime <= 0) {
            return;
        }
        
        // Время окончания достигнуто — снимаем бафы и даём замедление
        if (player.level().getGameTime() >= endTime) {
            removeFuryBuffs(player);
            // Resetting to 0 makes the expiry handling run only once per fury.
            com.lanletix.sealedsouls.data.PlayerSessionData.setFuryEndTime(player, 0L);
            
            // Замедление на 3 секунды (60 тиков), уровень амплификатора 2
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
            
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.sealedsouls.ability.frostfury.fury_ended"),
                true);
        }
    }
    
    /**
     * Проверяет, активна ли ярость. Убирает бафы если эффект кончился.
     */
    public static boolean isFuryActive(Player player) {
        // On the client side this always reports false, because the stored end time is read only
        // on the server.
        if (player.level().isClientSide()) {
            return false;
        }
        
        long end = com.lanletix.sealedsouls.data.PlayerSessionData.getFuryEndTime(player);
        if (end <= 0) {
            return false;
        }
        // Expiry cleanup happens here as a side effect of the query, without the slowdown that
        // checkAndRemoveFuryBuffs adds.
        if (player.level().getGameTime() >= end) {
            removeFuryBuffs(player);
            com.lanletix.sealedsouls.data.PlayerSessionData.setFuryEndTime(player, 0L);
            return false;
        }
        return true;
    }
    
    /**
     * Возвращает кол-во Инея за атаку с учётом ярости.
     * Обычно 1, в ярости — 2.
     */
    public static int getFuryFrostStacks(Player player) {
        // Because it calls isFuryActive, this can also remove expired fury buffs.
        return isFuryActive(player) ? 2 : 1;
    }
    
    /**
     * Вызывается когда глетчерный щит Frostfury разбит.
     * Наносит врагам в радиусе 4 блоков 5 урона + 3 стака Инея.
     */
    public static void onGlacierShieldDestroyed(ServerPlayer player) {
        // The end time is cleared first, so the stored glacier shield state reads as ended before
        // any damage is dealt.
        com.lanletix.sealedsouls.data.PlayerSessionData.setGlacierShieldEndTime(player, 0L);

        double range = 4.0;
        Vec3 center = player.position();
        // Uses the same cube-then-sphere filter as ice prison, with a fixed range of 4.
        AABB searchBox = AABB.ofSize(center, range * 2, range * 2, range * 2);

        List<LivingEntity> entities = player.level().getEntitiesOfClass(
            LivingEntity.class, searchBox,
            e -> e != player && e.isAlive()
        );

        int hit = 0;

        for (LivingEntity entity : entities) {
            if (entity.distanceTo(player) <= range && !isAlly(player, entity)) {
                // 5 физического урона
                entity.hurt(player.damageSources().playerAttack(player), 5.0f);

                // 3 стака Инея
                CharacterEffect frost = new CharacterEffect("frost", "Иней", 6, 60);
                // Uses addStacks(3) on a new effect, unlike the setStacks(4) in ice prison.
                frost.addStacks(3);
                EffectManager.applyEffect(entity, frost);
                // The number of enemies hit is passed to the shield_broken message.
                hit++;
            }
        }

        // Снежинки взрыв
        spawnSnowflakes(player, center, 10, range);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0f, 1.0f);

        player.displayClientMessage(
            Component.translatable("message.sealedsouls.ability.frostfury.shield_broken", hit), true);
    }
}
