package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.effects.CharacterEffect;
import com.lanletix.sealedsouls.effects.EffectManager;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Способности персонажа: Лунный Жрец (Moonpriest)
 * 
 * Персонаж поддержки, использующий лунную магию для исцеления союзников и защиты.
 */
public class MoonpriestAbilities {
    
    // Количество частиц для каждой способности
    private static final int FULL_MOON_PARTICLES = 10; // Полнолуние
    private static final int ECLIPSE_PARTICLES = 12; // Лунное затмение
    
    /**
     * Проверяет может ли цель использовать исцеляющую способность:
     * - Игроки: союзники или союзники клана
     * - Существа (мобы): владелец в союзниках (команда или клан)
     */
    private static boolean isHealAlly(Player caster, LivingEntity target) {
        // Players count as allies through a team first, then through a clan.
        if (target instanceof Player targetPlayer) {
            if (TeamManager.areAllies(caster, targetPlayer)) {
                return true;
            }
            // The clan check needs a ServerLevel. On the client only team alliance counts.
            if (caster.level() instanceof ServerLevel sl) {
                return ClanManager.areAllies(caster, targetPlayer, sl);
            }
            return false;
        }
        // A non-player counts only through its owner. With no owner it is never an ally, so
        // unowned mobs are never healed or buffed.
        Player owner = TeamManager.getOwner(target);
        if (owner == null) return false;
        if (TeamManager.areAllies(caster, owner)) {
            return true;
        }
        if (caster.level() instanceof ServerLevel sl) {
            return ClanManager.areAllies(caster, owner, sl);
        }
        return false;
    }
    
    /**
     * Создает персонажа Лунный Жрец со всеми способностями
     */
    public static Character create() {
        // Пассивная способность: Лунный свет
        Ability passive = new Ability(
                "moonlight",
                "Лунный свет",
                "Способности накладывают на союзников 1 стак 'Благословения'. Максимум 10 стаков.",
                0, // без перезарядки
                AbilityType.PASSIVE
        );
        
        // Активная способность 1: Лунное исцеление
        Ability moonHeal = new Ability(
                "moon_heal",
                "Лунное исцеление",
                "Создаёт круг исцеления радиусом 8 блоков на 1 секунду, исцеляя всех союзников в нём на 6 хп + 1 хп за каждый стак 'Благословения'. Перезарядка 7 секунд.",
                7, // перезарядка в секундах
                AbilityType.ACTIVE,
                32,
                8.0, // радиус зоны эффекта
                false, // непроницаемая
                DamageType.HEAL,
                6.0f // базовое исцеление 6 хп
        );
        
        // Активная способность 2: Полнолуние
        Ability fullMoon = new Ability(
                "full_moon",
                "Полнолуние",
                "Все союзники в радиусе 10 блоков получают 4 стака 'Благословения'. Перезарядка 10 секунд.",
                10, // перезарядка в секундах
                AbilityType.ACTIVE,
                38,
                10.0, // радиус зоны эффекта
                false, // непроницаемая
                DamageType.HEAL,
                0.0f // не наносит урона
        );
        
        // Ультимативная способность: Лунное затмение
        Ability lunarEclipse = new Ability(
                "lunar_eclipse",
                "Лунное затмение",
                "Снимает все стаки 'Благословения' с союзника и превращает их в щит (1 стак = 3 хп щита) на 10 секунд. Перезарядка 28 секунд.",
                28, // перезарядка в секундах
                AbilityType.ULTIMATE,
                60,
                15.0, // дальность поиска цели
                true, // проницаемая
                DamageType.HEAL,
                0.0f // не наносит урона
        );
        
        // Собираем все способности в список
        List<Ability> abilities = Arrays.asList(passive, moonHeal, fullMoon, lunarEclipse);
        
        // Создаём персонажа
        return new Character(
                "moonpriest", // id
                "Лунный Жрец", // name
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/moonpriest.png"), // icon
                abilities, // abilities
                "Поддержка, исцеляющая союзников лунным светом", // description
                "Хранитель лунной магии, дарящий благословения", // lore
                30, // maxHealth
                2, // accessoryCount (2 гнезда для аксессуаров)
                300, // ultimateMaxAmount
                0, // ultimateCurrentAmount (начинает с 0)
                CharacterClass.SUPPORT, // characterClass
                2.5 // speed
        );
    }
    
    /**
     * Использует способность персонажа
     * 
     * @param player игрок-кастер
     * @param ability способность для использования
     * @return true если способность использована успешно
     */
    public static boolean useAbility(Player player, Ability ability) {
        // Проверяем что это серверная сторона
        if (player.level().isClientSide()) {
            // Abilities act only on the server. On the client this returns false and nothing is
            // applied.
            return false;
        }
        
        // Преобразуем в ServerPlayer для работы с модулями
        if (player instanceof ServerPlayer serverPlayer) {
            boolean success = false;
            
            // Only the three active ids are handled. The passive "moonlight" and any unknown id
            // fall through and return false.
            switch (ability.getId()) {
                case "moon_heal":
                    success = useMoonHeal(serverPlayer, ability);
                    break;
                case "full_moon":
                    success = useFullMoon(serverPlayer, ability);
                    break;
                case "lunar_eclipse":
                    success = useLunarEclipse(serverPlayer, ability);
                    break;
            }
            
            return success;
        }
        
        return false;
    }
    
    /**
     * Лунное исцеление
     * Создаёт круг исцеления радиусом 8 блоков на 1 секунду, исцеляя всех союзников в нём 
     * на 6 хп + 1 хп за каждый стак "Благословения" + бонус от атрибута магии
     */
    private static boolean useMoonHeal(ServerPlayer player, Ability ability) {
        double radius = ability.getRange();
        Vec3 center = player.position();
        
        // Находим всех союзников в радиусе (игроков и существ)
        AABB searchArea = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);
        // The search box is a cube with side 2·radius, so its corners lie farther than radius. The
        // distanceTo check below trims it to a sphere. The caster is excluded here and healed
        // separately.
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != player && entity.isAlive()
        );
        
        int healedCount = 0;
        // For moon_heal this is the 6.0 passed as base damage in create().
        float baseHeal = ability.getBaseDamage();
        // Учитываем атрибут магии
        float magicBonus = DamageCalculator.getMagicDamageBonus(player);
        
        // Исцеляем кастера
        int playerBlessingStacks = EffectManager.getEffectStacks(player, "blessing");
        // The caster is healed even when no ally is near. Stacks are read before this cast adds
        // one, so the new stack only counts next time. Example: 6 base + 3 stacks + 1.5 magic
        // bonus = 10.5 health.
        float playerHeal = baseHeal + playerBlessingStacks + magicBonus;
        player.heal(playerHeal);
        // The count includes the caster, so the message never shows fewer than 1.
        healedCount++;
        
        // Добавляем стак благословления кастеру
        CharacterEffect blessing = new CharacterEffect("blessing", "Благословение", 10, 999999);
        // One stack per cast. How it merges with an existing blessing is left to
        // EffectManager.applyEffect.
        blessing.addStacks(1);
        EffectManager.applyEffect(player, blessing);
        
        for (LivingEntity entity : entities) {
            // Исцеляем только в пределах радиуса
            if (entity.distanceTo(player) <= radius) {
                // Проверяем что цель - наш союзник (игрок или существо, чей владелец в союзниках)
                boolean isAlly = isHealAlly(player, entity);
                
                if (isAlly) {
                    // Получаем количество стаков "Благословение" на цели
                    int blessingStacks = EffectManager.getEffectStacks(entity, "blessing");
                    // Исцеление = базовое (6) + количество стаков, учитывая магию
                    float heal = baseHeal + blessingStacks + magicBonus;
                    // Same order as for the caster: heal with the current stacks, then add one.
                    entity.heal(heal);
                    healedCount++;
                    
                    // Добавляем стак благословления цели
                    CharacterEffect effect = new CharacterEffect("blessing", "Благословение", 10, 999999);
                    effect.addStacks(1);
                    EffectManager.applyEffect(entity, effect);
                }
            }
        }
        
        // Звуковые эффекты
        player.level().playSound(null, 
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.2f, 0.9f);
        
        player.level().playSound(null, 
                player.getX(), player.getY(), player.getZ(),
                ModSounds.HEAL_SOUND_1.get(),
                SoundSource.PLAYERS, 0.8f, 1.2f);
        
        // Визуальные эффекты: круг исцеления
        if (player.level() instanceof ServerLevel serverLevel) {
            // Создаём круг из частиц по границе радиуса
            int circleParticles = 60; // больше частиц для круга
            for (int i = 0; i < circleParticles; i++) {
                // With 60 points the step is 2π/60 ≈ 0.105 rad (6°). At radius 8 the points are
                // about 0.84 blocks apart.
                double angle = (2 * Math.PI / circleParticles) * i;
                double x = center.x + radius * Math.cos(angle);
                double z = center.z + radius * Math.sin(angle);
                // Волнистая высота по окружности
                double y = center.y + 0.2 + Math.sin(angle * 3) * 0.15;
                // The height follows sin(3·angle), which gives three crests around the ring, each
                // within ±0.15 of base height.
                serverLevel.sendParticles(
                        ParticleTypes.END_ROD, // белые частицы
                        x, y, z,
                        1, // одна частица на позицию
                        Math.cos(angle) * 0.02,
                        0.05 + Math.sin(angle * 2) * 0.02,
                        Math.sin(angle) * 0.02,
                        0.0 // без разброса - более чёткий круг
                );
            }
            
            // Добавляем частицы внутри круга
            for (int i = 0; i < 20; i++) {
                // Each offset lies within ±0.4·radius, a square of ±3.2 blocks at radius 8. Even
                // its corners (0.4·√2 ≈ 0.57·radius) stay inside the ring.
                double x = center.x + (player.getRandom().nextDouble() - 0.5) * radius * 0.8;
                double z = center.z + (player.getRandom().nextDouble() - 0.5) * radius * 0.8;
                double y = center.y + 0.2 + player.getRandom().nextDouble() * 0.3;
                
                serverLevel.sendParticles(
                        ParticleTypes.END_ROD,
                        x, y, z,
                        1,
                        (player.getRandom().nextDouble() - 0.5) * 0.05,
                        0.05,
                        (player.getRandom().nextDouble() - 0.5) * 0.05,
                        0.0
                );
            }
        }
        
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.lunar_healing", healedCount), 
                true
        );
        // Once on the server this always succeeds, so the cooldown is spent even if only the
        // caster was healed.
        return true;
    }
    
    /**
     * Полнолуние
     * Все союзники в радиусе 10 блоков получают 4 стака "Благословения"
     */
    private static boolean useFullMoon(ServerPlayer player, Ability ability) {
        double radius = ability.getRange();
        Vec3 center = player.position();
        
        // Находим всех союзников в радиусе (игроков и существ)
        AABB searchArea = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);
        // The caster is excluded, so Full Moon never gives the caster blessing stacks.
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != player && entity.isAlive()
        );
        
        // Проверяем что в радиусе есть хотя бы один союзник
        boolean hasTarget = false;
        // This check uses the same test as the loop below. An empty result returns before any
        // effect, sound or cooldown.
        for (LivingEntity entity : entities) {
            if (entity.distanceTo(player) <= radius && isHealAlly(player, entity)) {
                hasTarget = true;
                break;
            }
        }
        
        if (!hasTarget) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.no_allies_in_range"), 
                    true
            );
            return false; // не тратим перезарядку
        }
        
        int affectedCount = 0;
        
        // Накладываем 4 стака "Благословение" на всех союзников (игроков и существ)
        for (LivingEntity entity : entities) {
            // Проверяем что цель в радиусе и является нашим союзником
            if (entity.distanceTo(player) <= radius && isHealAlly(player, entity)) {
                // Создаём или добавляем стаки эффекта "Благословение"
                CharacterEffect blessing = new CharacterEffect("blessing", "Благословение", 10, 999999);
                // Four stacks per cast on every ally in range.
                blessing.addStacks(4); // добавляем 4 стака
                EffectManager.applyEffect(entity, blessing);
                affectedCount++;
            }
        }
        
        // Звуковые эффекты
        player.level().playSound(null, 
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.2f, 0.9f);
        
        player.level().playSound(null, 
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        
        // Визуальные эффекты
        spawnFullMoonParticles(player, center, radius, FULL_MOON_PARTICLES);
        
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.full_moon", affectedCount), 
                true
        );
        
        // Returns the count of allies that received stacks, not the outcome of the earlier check.
        return affectedCount > 0;
    }
    
    /**
     * Лунное затмение
     * Снимает все стаки "Благословение" с цели и превращает их в щит (1 стак = 3 хп щита) на 10 секунд
     */
    private static boolean useLunarEclipse(ServerPlayer player, Ability ability) {
        // Ищем цель (игрока или существо)
        LivingEntity target = getTarget(player, ability.getRange());
        
        // No target found by ray or by the nearest-entity fallback. No cooldown is spent.
        if (target == null) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.no_target_in_range"), 
                    true
            );
            return false; // не тратим перезарядку
        }
        
        // Проверяем дружественность цели (игроков и существ)
        if (target instanceof Player) {
            // Both branches run the same ally test; only the message key differs between players
            // and creatures.
            if (!isHealAlly(player, target)) {
                player.displayClientMessage(
                        Component.translatable("message.sealedsouls.ability.target_not_ally"), 
                        true
                );
                return false; // не тратим перезарядку
            }
        } else {
            // Для существ проверяем что владелец тоже наш союзник
            if (!isHealAlly(player, target)) {
                player.displayClientMessage(
                        Component.translatable("message.sealedsouls.ability.creature_not_ally"), 
                        true
                );
                return false; // не тратим перезарядку
            }
        }
        
        // Проверяем наличие стаков благословения (на игроке или существе)
        int blessingStacks = EffectManager.getEffectStacks(target, "blessing");
        
        // Stacks are read before the effect is removed, and each is worth 3 shield. Example: 7
        // stacks give a 21 shield. Zero stacks end the cast without cooldown.
        if (blessingStacks == 0) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.moonpriest.no_blessing_stacks"), 
                    true
            );
            return false; // не тратим перезарядку
        }
        
        // Снимаем все стаки благословения (на игроке или существе)
        EffectManager.removeEffect(target, "blessing");
        
        // Превращаем стаки в щит: 1 стак = 3 хп щита
        int shieldAmount = blessingStacks * 3;
        
        // Накладываем щит на продолжительность 10 секунд
        ShieldManager.addShield(target, shieldAmount, 10);
        
        // Звуковые эффекты
        player.level().playSound(null, 
                player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.2f, 0.9f);
        
        // The first sound plays at the caster, this one at the target.
        player.level().playSound(null, 
                target.getX(), target.getY(), target.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        
        // Визуальные эффекты
        spawnEclipseParticles(player, target.position(), ECLIPSE_PARTICLES);
        
        // Сообщение игроку-кастеру
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.lunar_eclipse", shieldAmount, blessingStacks), 
                true
        );
        
        // Сообщение цели (щит получен)
        if (target instanceof Player targetPlayer && targetPlayer != player) {
            // The caster never reaches this, since getTarget excludes the caster. The target gets
            // a chat message (false), while the caster sees the action bar.
            targetPlayer.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.moonpriest.shield_received", 
                            player.getName(), shieldAmount), 
                    false
            );
        }
        
        return true;
    }
    
    /**
     * Спавнит частицы для эффекта Полнолуния
     */
    private static void spawnFullMoonParticles(ServerPlayer player, Vec3 center, double radius, int particleCount) {
        // Only particleCount particles are sent, spread by radius horizontally and half that
        // vertically. At radius 10 and count 10 they are sparse.
        if (player.level() instanceof ServerLevel serverLevel) {
            // Белые частицы лунного света
            serverLevel.sendParticles(
                    ParticleTypes.END_ROD,
                    center.x, center.y + 0.5, center.z,
                    particleCount,
                    radius, radius * 0.5, radius,
                    0.05
            );
        }
    }
    
    /**
     * Спавнит частицы для эффекта Лунного Затмения
     */
    private static void spawnEclipseParticles(ServerPlayer player, Vec3 center, int particleCount) {
        if (player.level() instanceof ServerLevel serverLevel) {
            // Частицы душ вокруг цели
            serverLevel.sendParticles(
                    ParticleTypes.SOUL,
                    center.x, center.y + 0.5, center.z,
                    particleCount,
                    0.8, 0.8, 0.8,
                    0.05
            );
        }
    }
    
    /**
     * Получает цель (существо) на которую смотрит игрок в радиусе
     */
    private static LivingEntity getTarget(ServerPlayer player, double range) {
        // A partial tick of 1.0 uses the current tick's eye position and view direction.
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = player.getViewVector(1.0f).scale(range);
        // The last argument is a squared distance, hence range·range. The box is stretched along
        // the view and grown by 1, so hitboxes near the ray are considered.
        HitResult hit = ProjectileUtil.getEntityHitResult(player, eye, eye.add(look),
                player.getBoundingBox().expandTowards(look).inflate(1.0),
                e -> e != player && e.isAlive() && e.isPickable(), range * range);
        
        // A hit on a non-living entity is treated like a miss and goes to the fallback search.
        if (hit instanceof EntityHitResult entityHit) {
            if (entityHit.getEntity() instanceof LivingEntity living) {
                return living;
            }
        }
        
        // Если прямого попадания нет, ищем ближайшую цель (игрока или существо) в радиусе
        Vec3 center = player.position();
        // The fallback ignores view direction and alliance. The nearest living entity is returned,
        // so a closer non-ally is picked and later rejected, even with an ally in range.
        AABB searchArea = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> entity != player && entity.isAlive()
        );
        
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (LivingEntity entity : entities) {
            double distance = entity.distanceTo(player);
            // Strict < keeps the first entity found when distances tie.
            if (distance <= range && distance < nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        
        return nearest;
    }
}
