/*
 * Defines the Nightwhisper character's six abilities and runs their effects on the server. create
 * builds the ability list, useAbility dispatches an activation by ability id, and tickAll must be
 * called repeatedly for each player to expire timers, charge upkeep and pulse zones. All runtime
 * state sits in static maps keyed by player UUID, shared by every caller, and stays until an
 * expiry path or clearPlayerState removes it. Illusion copies recorded by the illusion ability
 * feed other paths: they build half-strength zones, receive the intangibility effects, and are
 * consumed by the ultimate for extra duration and damage. The passives are not dispatched by
 * useAbility; applyPhantomPain and applyFearInBlood are public for other code to apply.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.entity.IllusionEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class NightwhisperAbilities {
    /**
     * Shared source used only for random particle placement.
     */
    private static final Random RANDOM = new Random();

    /**
     * Epoch-millisecond time at which each player's ultimate ends; a future value blocks
     * re-casting, and checkUltimateExpiry removes the entry and the attribute bonuses once the
     * clock passes it.
     */
    private static final Map<UUID, Long> ULTIMATE_END_TIME = new HashMap<>();
    /**
     * Recorded illusion copies per owner; entries whose entity has died stay until the next
     * tickAll prunes them, so the list size can briefly exceed the number of living copies.
     */
    private static final Map<UUID, List<IllusionCopy>> ILLUSIONS = new HashMap<>();
    /**
     * At most one main nightmare zone per player; a new cast replaces it only after it has
     * expired.
     */
    private static final Map<UUID, NightmareZone> NIGHTMARE_ZONES = new HashMap<>();
    /**
     * Half-strength zones made by copies; several may coexist per owner, and tickAll drops the key
     * once the list empties.
     */
    private static final Map<UUID, List<NightmareZone>> COPY_NIGHTMARE_ZONES = new HashMap<>();
    /**
     * A present key means the intangible form is active; the value is its start time in epoch
     * milliseconds, used to enforce the time limit.
     */
    private static final Map<UUID, Long> DREAM_EATER_ACTIVE_TIME = new HashMap<>();
    /**
     * Counts tickAll calls since the last upkeep charge; finding it at 20 triggers a charge and
     * resets it.
     */
    private static final Map<UUID, Integer> DREAM_EATER_MANA_TICK = new HashMap<>();
    /**
     * Limit in whole seconds, compared against elapsed time truncated by integer division.
     */
    private static final int DREAM_EATER_MAX_DURATION = 10;
    private static final int DREAM_EATER_ACTIVATE_COST = 50;
    private static final int DREAM_EATER_MAINTENANCE_COST = 30;
    /**
     * End times in epoch milliseconds checked at the end of tickAll; once passed, the entry is
     * removed along with invisibility, resistance and slowness.
     */
    private static final Map<UUID, Long> ETHERIAL_END_TIME = new HashMap<>();

    /**
     * Fixed modifier ids let the ultimate's bonuses be removed or replaced by id without keeping
     * the modifier instances.
     */
    private static final ResourceLocation ULTIMATE_DAMAGE_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "nightwhisper_ultimate_damage");
    private static final ResourceLocation ULTIMATE_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "nightwhisper_ultimate_speed");

    /**
     * Dust colours are RGB components in 0..1 at particle scale 1.0; red marks nightmare zones,
     * purple marks zone damage hits.
     */
    private static final DustParticleOptions RED_PARTICLE = new DustParticleOptions(new Vector3f(0.66f, 0.0f, 0.0f), 1.0f);
    private static final DustParticleOptions PURPLE_PARTICLE = new DustParticleOptions(new Vector3f(0.5f, 0.0f, 0.5f), 1.0f);

    /**
     * Builds the character definition; passives carry a cooldown of 0. The range and final damage
     * arguments of the actives are read back through getRange and getBaseDamage: dream eater's 4.0
     * is its exit radius, and nightmare zone's 8.0 is both its pick distance and its radius.
     */
    public static Character create() {
        Ability passive1 = new Ability("phantom_pain", "Фантомная боль",
                "Nightwhisper наносит на 25% больше урона врагам, которые не видят его (со спины, в невидимости, под слепотой).",
                0, AbilityType.PASSIVE);

        Ability passive2 = new Ability("fear_in_blood", "Страх в крови",
                "Если Nightwhisper убивает врага способностью, все враги в радиусе 10 блоков получают замедление на 20% на 3 секунды.",
                0, AbilityType.PASSIVE);

        Ability illusion = new Ability("mind_illusion", "Иллюзия разума",
                "Создаёт копию Nightwhisper (20% ХП владельца), которая повторяет способности владельца с ослаблением. Копии занимают ячейки призыва. КД: 30с. Мана: 150",
                30, AbilityType.ACTIVE, 150, 0.0, false, DamageType.MAGIC, 0.0f);

        Ability dreamEater = new Ability("dream_eater", "Пожиратель снов",
                "Переход в нематериальную форму: +50% скорости, неуязвимость. Тратит 50 маны + 30 маны/сек + 5% макс маны/сек. Макс 10с. Выход наносит §b5 магического урона§7 в радиусе 4 блоков. КД начинается при выходе. Мана: 50+",
                20, AbilityType.ACTIVE, 50, 4.0, false, DamageType.MAGIC, 5.0f);

        Ability nightmareZone = new Ability("nightmare_zone", "Кошмарная зона",
                "Создаёт зону радиусом 8 блоков: Nightwhisper невидим, враги получают §d3 истинного урона§7 каждые 2с и слепоту. КД: 70с. Мана: 150",
                70, AbilityType.ACTIVE, 150, 8.0, false, DamageType.TRUE, 3.0f);

        // This ability's id is nightmare_form, and useAbility routes that id to useNightmareStep;
        // the variable name plays no part in routing.
        Ability nightmareStep = new Ability("nightmare_form", "Кошмарная форма",
                "На 15с превращается в Чёрную фигуру: +50% скорости, +§c4 физического урона§7 за атаку. Копии сливаются: +3с и +2 урона за каждую. КД: 90с. Мана: 250",
                90, AbilityType.ULTIMATE, 250, 0.0, false, DamageType.PHYSICAL, 4.0f);

        List<Ability> abilities = Arrays.asList(passive1, passive2, illusion, dreamEater, nightmareZone, nightmareStep);

        return new Character(
                "nightwhisper",
                "Кошмарный Шёпот",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/nightwhisper.png"),
                abilities,
                "Повелитель кошмаров и иллюзий",
                "Он шепчет страх в самые тёмные уголки сознания",
                24,
                2,
                250,
                2,
                CharacterClass.CHAOS,
                4.5
        );
    }

    /**
     * Returns false on the client, for players that are not server players and for ids with no
     * handler, such as the passives. After a successful activation other than mind_illusion, the
     * living copies get their per-ability echo, so copies never trigger the creation of more
     * copies.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide) return false;

        if (player instanceof ServerPlayer serverPlayer) {
            boolean success = switch (ability.getId()) {
                case "mind_illusion" -> useMindIllusion(serverPlayer, ability);
                case "dream_eater" -> useDreamEater(serverPlayer, ability);
                case "nightmare_zone" -> useNightmareZone(serverPlayer, ability);
                case "nightmare_form" -> useNightmareStep(serverPlayer, ability);
                default -> false;
            };

            if (success) {
                // Копии повторяют способность (кроме создания самих копий)
                if (!ability.getId().equals("mind_illusion")) {
                    repeatAbilityByCopies(serverPlayer, ability);
                }
            }
            return success;
        }
        return false;
    }

    /**
     * Spawns one illusion entity beside the owner. Two limits apply in order: used summon slots
     * against getMaxSummonSlots, then the five fixed positions tracked by findFreeIndex. The
     * entity is added to the world before its IllusionCopy record is stored, and the record holds
     * 20% of the owner's maximum health, e.g. 20 max health gives 4.0.
     */
    private static boolean useMindIllusion(ServerPlayer player, Ability ability) {
        // Проверяем свободные слоты перед призывом
        int usedSlots = SummonManager.getUsedSlots(player);
        int maxSlots = getMaxSummonSlots(player);
        if (usedSlots >= maxSlots) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.no_free_slots", usedSlots, maxSlots), true);
            return false;
        }

        // The list is created lazily on the first cast and kept afterwards, even when empty.
        List<IllusionCopy> copies = ILLUSIONS.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());

        // Находим свободный индекс
        int freeIndex = findFreeIndex(copies);
        if (freeIndex == -1) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.no_free_positions"), true);
            return false;
        }

        // Создаём физическую копию через IllusionEntity
        IllusionEntity illusion = (IllusionEntity) ModEntities.ILLUSION_ENTITY.get()
                .create(player.level());
        if (illusion == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.copy_failed"), true);
            return false;
        }

        // Position and owner index are set before addFreshEntity so the entity enters the world
        // already placed in its slot.
        Vec3 spawnPos = getCopyPosition(player, freeIndex);
        illusion.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        illusion.setOwnerInfo(player, freeIndex);

        player.level().addFreshEntity(illusion);

        // Создаём копию
        IllusionCopy copy = new IllusionCopy(illusion, player.getUUID(), freeIndex, (float) (player.getMaxHealth() * 0.20f));
        copies.add(copy);

        // Частицы
        spawnIllusionParticles(player, spawnPos);

        // Звук
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 1.0f, 0.7f);

        // Reports the copy count, the slot limit and the 1-based position number, e.g. index 2
        // shows as position 3.
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.illusion_created", copies.size(), maxSlots, freeIndex + 1), true);
        return true;
    }

    /**
     * Returns the lowest of the five position indices not held by a living copy, or -1 if all five
     * are taken. Dead copies not yet pruned do not block their index: with living copies at 0 and
     * 1 and a dead one at 2, the result is 2.
     */
    private static int findFreeIndex(List<IllusionCopy> copies) {
        boolean[] occupied = new boolean[5];
        for (IllusionCopy copy : copies) {
            if (copy.isAlive() && copy.index >= 0 && copy.index < 5) {
                occupied[copy.index] = true;
            }
        }
        for (int i = 0; i < occupied.length; i++) {
            if (!occupied[i]) return i;
        }
        return -1;
    }

    /**
     * Turns a slot offset relative to the owner into a world position by rotating it in the
     * horizontal plane by the owner's yaw. For yaw 90, cos is 0 and sin is 1, so offset (-2, 0,
     * -2) gives x = 0 - (-2)(1) = 2 and z = -2 + 0 = -2, i.e. owner + (2, 0, -2).
     */
    private static Vec3 getCopyPosition(Player player, int index) {
        Vec3[] positions = {
                new Vec3(-2, 0, -2),
                new Vec3(2, 0, -2),
                new Vec3(-2, 0, 0),
                new Vec3(2, 0, 0),
                new Vec3(0, 0, -2)
        };

        // Out-of-range indices fall back to the first slot instead of throwing.
        if (index < 0 || index >= positions.length) index = 0;

        Vec3 pos = positions[index];
        Vec3 ownerPos = player.position();
        float yaw = player.getYRot();

        double rad = Math.toRadians(yaw);
        double rotatedX = pos.x * Math.cos(rad) - pos.z * Math.sin(rad);
        double rotatedZ = pos.x * Math.sin(rad) + pos.z * Math.cos(rad);

        return new Vec3(ownerPos.x + rotatedX, ownerPos.y + pos.y, ownerPos.z + rotatedZ);
    }

    /**
     * Runs the per-copy echo for the given ability, skipping dead copies; ids not listed in the
     * switch leave copies idle.
     */
    private static void repeatAbilityByCopies(ServerPlayer player, Ability ability) {
        List<IllusionCopy> copies = ILLUSIONS.get(player.getUUID());
        if (copies == null || copies.isEmpty()) return;

        for (IllusionCopy copy : copies) {
            if (!copy.isAlive()) continue;

            switch (ability.getId()) {
                case "dream_eater" -> repeatDreamEater(player, copy, ability);
                case "nightmare_zone" -> repeatNightmareZone(player, copy, ability);
                case "nightmare_step" -> repeatNightmareStep(player, copy, ability);
            }
        }
    }

    private static void repeatDreamEater(ServerPlayer player, IllusionCopy copy, Ability ability) {
        // Эффекты копий выставляются в applyDreamEaterEffects
    }

    /**
     * Each living copy adds its own zone centred on the copy (or on the owner if the copy has no
     * entity) with half the ability range, 1 damage per pulse and a 15-second life; with range 8,
     * the copy zone's radius is 4. The player owns the zone, so damage credit and ally checks use
     * the player.
     */
    private static void repeatNightmareZone(ServerPlayer player, IllusionCopy copy, Ability ability) {
        // Копии тоже делают зоны, но половинного радиуса
        double range = ability.getRange() * 0.5;
        Vec3 center = copy.entity != null ? copy.entity.position() : player.position();

        float damage = 1.0f; // Ослабленный урон
        long duration = 15000L; // 15 сек

        NightmareZone zone = new NightmareZone(player, center, range, duration, damage);
        COPY_NIGHTMARE_ZONES.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(zone);
    }

    private static void repeatNightmareStep(ServerPlayer player, IllusionCopy copy, Ability ability) {
        // Слияние копий обрабатывается в useNightmareStep
    }

    /**
     * True while a start time is stored, i.e. from a successful activation until exitDreamEater or
     * clearPlayerState removes it.
     */
    public static boolean isDreamEaterActive(Player player) {
        return DREAM_EATER_ACTIVE_TIME.containsKey(player.getUUID());
    }

    /**
     * Acts as a toggle: a use while active leaves the form and deals the exit burst. Activation
     * scales both costs by 1 minus the player's mana-cost stat, truncates them and clamps them at
     * 0, and requires enough mana for activation plus one upkeep. Example: max mana 250 gives
     * upkeep 30 + 12 = 42; a 0.2 reduction gives costs 40 and 33, so at least 73 mana is needed.
     */
    private static boolean useDreamEater(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        if (DREAM_EATER_ACTIVE_TIME.containsKey(uuid)) {
            return exitDreamEater(player, ability);
        }

        // Apply mana reduction
        double manaCostMultiplier = 1.0 - PlayerStatsData.getManaCost(player);
        int baseActivateCost = DREAM_EATER_ACTIVATE_COST;
        int baseMaintenanceCost = getMaintenanceCost(player);
        int finalActivateCost = Math.max(0, (int)(baseActivateCost * manaCostMultiplier));
        int finalMaintenanceCost = Math.max(0, (int)(baseMaintenanceCost * manaCostMultiplier));

        int currentMana = PlayerStatsData.getCurrentMana(player);

        if (currentMana < finalActivateCost) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.not_enough_mana_activate", finalActivateCost), true);
            return false;
        }

        // Refuses when mana covers activation but not the first upkeep as well, reporting the
        // combined amount.
        if (currentMana < finalActivateCost + finalMaintenanceCost) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.not_enough_mana_maintain", finalActivateCost + finalMaintenanceCost), true);
            return false;
        }

        // Storing the start time and a zero upkeep counter is what makes isDreamEaterActive and
        // tickAll treat the form as running.
        long startTime = System.currentTimeMillis();
        DREAM_EATER_ACTIVE_TIME.put(uuid, startTime);
        DREAM_EATER_MANA_TICK.put(uuid, 0);

        applyDreamEaterEffects(player, true);

        PlayerStatsData.consumeMana(player, finalMaintenanceCost);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.intangible_activated", finalMaintenanceCost), true);
        return true;
    }

    /**
     * Ends the form. It clears the form's timers first so tickAll stops charging upkeep, then
     * strips the buffs from owner and copies. It then hits each living non-ally within the ability
     * range of the owner with the calculated damage. Always returns true and reports the hit
     * count.
     */
    private static boolean exitDreamEater(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        DREAM_EATER_ACTIVE_TIME.remove(uuid);
        DREAM_EATER_MANA_TICK.remove(uuid);

        applyDreamEaterEffects(player, false);

        double range = ability.getRange();
        Vec3 center = player.position();
        // Computed once and applied equally to every target in the burst.
        float totalDamage = DamageCalculator.calculateDamage(player, ability);

        // The cube query has side 2 × range and the distance check trims it to a sphere, so with
        // range 4 an entity 4.5 blocks away is skipped.
        AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                other -> other != player && other.isAlive());

        int hit = 0;
        for (LivingEntity entity : entities) {
            if (entity.distanceTo(player) > range) continue;
            if (entity instanceof IllusionEntity) continue;
            if (isAlly(player, entity)) continue;

            entity.hurt(player.damageSources().playerAttack(player), totalDamage);
            spawnDarkParticles(player, entity.position());
            hit++;
        }

        spawnEtherealBurstParticles(player, center, range);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PHANTOM_DEATH, SoundSource.PLAYERS, 1.5f, 0.8f);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.intangible_exit", hit, String.format("%.1f", totalDamage)), true);
        return true;
    }

    /**
     * Applies or removes the form's effects on the owner and on every recorded copy entity. The
     * effects last 30 ticks and lapse on their own unless reapplied; tickAll calls this with
     * apply=true at each upkeep charge. Weakness is given to and removed from the owner only.
     */
    private static void applyDreamEaterEffects(ServerPlayer player, boolean apply) {
        UUID uuid = player.getUUID();
        List<IllusionCopy> copies = ILLUSIONS.get(uuid);

        int duration = 30;

        if (apply) {
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, 1, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, 4, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, 255, false, false));
            ShieldManager.addShield(player, 9999, 1);
            if (copies != null) {
                for (IllusionCopy copy : copies) {
                    if (copy.entity != null) {
                        copy.entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false));
                        copy.entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, 4, false, false));
                        copy.entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, 1, false, false));
                        ShieldManager.addShield(copy.entity, 9999, 1);
                    }
                }
            }
        } else {
            player.removeEffect(MobEffects.INVISIBILITY);
            player.removeEffect(MobEffects.MOVEMENT_SPEED);
            player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            player.removeEffect(MobEffects.WEAKNESS);
            ShieldManager.removeShield(player);
            if (copies != null) {
                for (IllusionCopy copy : copies) {
                    if (copy.entity != null) {
                        copy.entity.removeEffect(MobEffects.INVISIBILITY);
                        copy.entity.removeEffect(MobEffects.MOVEMENT_SPEED);
                        copy.entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
                        ShieldManager.removeShield(copy.entity);
                    }
                }
            }
        }
    }

    /**
     * Upkeep per charge before mana reduction: 30 plus 5% of max mana, truncated. For example, 250
     * max mana gives 30 + 12 = 42, and 10 max mana gives 30 + 0.
     */
    private static int getMaintenanceCost(Player player) {
        int maxMana = PlayerStatsData.getMaxMana(player);
        int percentCost = (int)(maxMana * 0.05f);
        return DREAM_EATER_MAINTENANCE_COST + percentCost;
    }

    /**
     * Places the main zone where the player looks within range, using the ability range as radius
     * and its base damage per pulse for 15 seconds. Invisibility lasts 300 ticks, matching the
     * 15000 ms zone life, and tickAll removes it when the zone expires. Fails while an unexpired
     * zone exists; an expired zone still in the map is replaced.
     */
    private static boolean useNightmareZone(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        if (NIGHTMARE_ZONES.containsKey(uuid) && !NIGHTMARE_ZONES.get(uuid).isExpired()) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_zone_active"), true);
            return false;
        }

        Vec3 center = getLookPosition(player, ability.getRange());
        double radius = ability.getRange();
        long duration = 15000L;
        float damage = ability.getBaseDamage();

        NightmareZone zone = new NightmareZone(player, center, radius, duration, damage);
        NIGHTMARE_ZONES.put(uuid, zone);

        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 300, 0, false, true));

        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.5f, 0.6f);
        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.PHANTOM_DEATH, SoundSource.PLAYERS, 1.0f, 0.8f);

        spawnZoneActivationParticles(player, center, radius);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_zone_activated"), true);
        return true;
    }

    /**
     * Activates the ultimate and merges all recorded copies into it. With two copies, bonus damage
     * is 2 × 2 = 4 and bonus time is 2 × 3 = 6 s, so the end time is now + 15000 + 6000 ms and
     * attack damage rises by 4 + 4 = 8. Copy entities are removed as killed and the list is
     * cleared, so the next illusion cast starts again from position 0. Refuses while a previous
     * ultimate is still running.
     */
    private static boolean useNightmareStep(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        if (ULTIMATE_END_TIME.containsKey(uuid) && ULTIMATE_END_TIME.get(uuid) > System.currentTimeMillis()) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_stride_active"), true);
            return false;
        }

        // Считаем копии
        List<IllusionCopy> copies = ILLUSIONS.get(uuid);
        // Counts every recorded copy, including dead ones that tickAll has not yet pruned.
        int copyCount = copies != null ? copies.size() : 0;

        // Увеличиваем длительность и урон за каждую копию
        float bonusDamage = copyCount * 2.0f;
        int bonusDuration = copyCount * 3;
        long baseDuration = 15000L;
        long bonusDurationMs = bonusDuration * 1000L;
        long endTime = System.currentTimeMillis() + baseDuration + bonusDurationMs;
        ULTIMATE_END_TIME.put(uuid, endTime);

        // Применяем баффы
        applyUltimateBuffs(player, bonusDamage);

        // Удаляем копии
        if (copies != null) {
            for (IllusionCopy copy : copies) {
                if (copy.entity != null) {
                    copy.entity.remove(Entity.RemovalReason.KILLED);
                }
            }
            copies.clear();
        }

        // Частицы
        spawnUltimateActivationParticles(player);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.5f, 0.6f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PHANTOM_DEATH, SoundSource.PLAYERS, 1.0f, 0.8f);

        int totalDuration = 15 + bonusDuration;
        float totalBonus = 4.0f + bonusDamage;
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_stride_activated", totalDuration, String.format("%.1f", totalBonus), copyCount), true);
        return true;
    }

    /**
     * Removes each modifier id before adding it, so repeated casts replace rather than stack.
     * Attack damage gets a flat 4 plus the copy bonus, and movement speed gets +50% of its base
     * value. Missing attributes are skipped.
     */
    private static void applyUltimateBuffs(Player player, float bonusDamage) {
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);

        if (damageAttr != null) {
            damageAttr.removeModifier(ULTIMATE_DAMAGE_MODIFIER);
            float totalBonus = 4.0f + bonusDamage; // +4 урона от ульты + бонус от копий
            damageAttr.addTransientModifier(new AttributeModifier(ULTIMATE_DAMAGE_MODIFIER, totalBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        if (speedAttr != null) {
            speedAttr.removeModifier(ULTIMATE_SPEED_MODIFIER);
            speedAttr.addTransientModifier(new AttributeModifier(ULTIMATE_SPEED_MODIFIER, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Removes both ultimate modifiers by id; attributes the player lacks are skipped.
     */
    private static void removeUltimateBuffs(Player player) {
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (damageAttr != null) damageAttr.removeModifier(ULTIMATE_DAMAGE_MODIFIER);
        if (speedAttr != null) speedAttr.removeModifier(ULTIMATE_SPEED_MODIFIER);
    }

    /**
     * Returns early on the client and when no ultimate is recorded. Once the current time is
     * strictly past the stored end, it removes the bonuses, drops the entry and notifies the
     * player once.
     */
    public static void checkUltimateExpiry(Player player) {
        if (player.level().isClientSide) return;
        UUID uuid = player.getUUID();
        if (!ULTIMATE_END_TIME.containsKey(uuid)) return;
        if (System.currentTimeMillis() > ULTIMATE_END_TIME.get(uuid)) {
            removeUltimateBuffs(player);
            ULTIMATE_END_TIME.remove(uuid);
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_stride_ended"), true);
        }
    }

    /**
     * Returns the damage raised by 25% if any of three conditions holds: the attacker is
     * invisible, the target is blind, or the target faces away. The conditions do not stack, e.g.
     * 8 damage becomes 10 whether one or all apply. A null target or attacker returns the damage
     * unchanged.
     */
    public static float applyPhantomPain(LivingEntity target, Player player, float damage) {
        if (target == null || player == null) return damage;

        boolean shouldBoost = false;

        if (player.hasEffect(MobEffects.INVISIBILITY)) shouldBoost = true;
        if (target.hasEffect(MobEffects.BLINDNESS)) shouldBoost = true;

        // Цель стоит спиной к игроку
        Vec3 lookVec = target.getLookAngle();
        Vec3 toPlayer = player.position().subtract(target.position()).normalize();
        double dot = lookVec.dot(toPlayer);
        if (dot < -0.5) shouldBoost = true;

        if (shouldBoost) {
            return damage * 1.25f; // +25%
        }
        return damage;
    }

    public static void applyFearInBlood(Player player, LivingEntity killed) {
        if (player == null || killed == null) return;
        if (player.level().isClientSide) return;

        if (player instanceof ServerPlayer serverPlayer) {
            double range = 10.0;
            Vec3 center = killed.position();

            AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
            List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                    other -> other != player && other != killed && other.isAlive());

            int affected = 0;
            for (LivingEntity entity : entities) {
                if (entity.distanceTo(killed) > range) continue;
                if (entity instanceof IllusionEntity) continue;
                if (isAlly(serverPlayer, entity)) continue;

                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0, false, true));
                spawnFearParticles(serverPlayer, entity.position());
                affected++;
            }

            if (affected > 0) {
                serverPlayer.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.fear_in_blood", affected), true);
            }
        }
    }

    /**
     * Illusions always count as allies; every other entity is decided by
     * AttackTargetFilter.shouldSkip.
     */
    public static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        if (entity instanceof IllusionEntity) return true;
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    // Максимальное количество ячеек призыва, не меньше одной
    private static int getMaxSummonSlots(Player player) {
        return Math.max(1, PlayerStatsData.getMaxSummons(player));
    }

    /**
     * Returns the living entity hit by the pick within range if there is one. Otherwise it returns
     * the nearest living entity other than the player within range, or null. Allies are not
     * filtered out.
     */
    private static LivingEntity getTarget(ServerPlayer player, double range) {
        HitResult hitResult = player.pick(range, 1.0F, false);
        if (hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.getEntity() instanceof LivingEntity living) {
                return living;
            }
        }
        Vec3 center = player.position();
        AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                other -> other != player && other.isAlive());
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            double dist = entity.distanceTo(player);
            if (dist <= range && dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * Returns where the pick hits within range; on a miss it goes range blocks along the look
     * vector from player.position().
     */
    private static Vec3 getLookPosition(ServerPlayer player, double range) {
        HitResult hitResult = player.pick(range, 1.0F, false);
        if (hitResult.getType() != HitResult.Type.MISS) {
            return hitResult.getLocation();
        }
        Vec3 lookVec = player.getLookAngle();
        return player.position().add(lookVec.scale(range));
    }

    /**
     * The sendParticles arguments after the position are count, x/y/z spread and speed; each hit
     * gets five purple particles half a block above the target.
     */
    private static void spawnTrueDamageParticles(ServerPlayer player, Vec3 center) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(PURPLE_PARTICLE, center.x, center.y + 0.5, center.z, 5, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Scatters 60 red particles over a disc of the zone radius; because the radius is drawn
     * uniformly rather than by square root, they cluster toward the centre.
     */
    private static void spawnZoneActivationParticles(ServerPlayer player, Vec3 center, double radius) {
        if (player.level() instanceof ServerLevel level) {
            for (int i = 0; i < 60; i++) {
                double angle = RANDOM.nextDouble() * 2 * Math.PI;
                double r = radius * RANDOM.nextDouble();
                double x = center.x + Math.cos(angle) * r;
                double z = center.z + Math.sin(angle) * r;
                double y = center.y + RANDOM.nextDouble() * 1.5;
                level.sendParticles(RED_PARTICLE, x, y, z, 1, 0, 0.05, 0, 0.01);
            }
        }
    }

    /**
     * Two bursts at the new copy's position: 15 soul particles and 10 sculk soul particles.
     */
    private static void spawnIllusionParticles(ServerPlayer player, Vec3 center) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.5, center.z, 15, 0.5, 0.5, 0.5, 0.1);
            level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y + 0.5, center.z, 10, 0.3, 0.3, 0.3, 0.1);
        }
    }

    private static void spawnFearParticles(ServerPlayer player, Vec3 center) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.5, center.z, 8, 0.3, 0.3, 0.3, 0.05);
        }
    }

    private static void spawnDarkParticles(ServerPlayer player, Vec3 center) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y + 0.5, center.z, 10, 0.4, 0.4, 0.4, 0.05);
        }
    }

    private static void spawnEtherealParticles(ServerPlayer player, Vec3 center) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.5, center.z, 20, 0.8, 0.8, 0.8, 0.1);
        }
    }

    /**
     * Thirty soul particles at random points inside the exit radius, then one sculk soul burst
     * whose horizontal spread equals the range.
     */
    private static void spawnEtherealBurstParticles(ServerPlayer player, Vec3 center, double range) {
        if (player.level() instanceof ServerLevel level) {
            for (int i = 0; i < 30; i++) {
                double angle = RANDOM.nextDouble() * 2 * Math.PI;
                double radius = RANDOM.nextDouble() * range;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                double y = center.y + 0.5 + RANDOM.nextDouble() * 0.5;
                level.sendParticles(ParticleTypes.SOUL, x, y, z, 1, 0, 0.05, 0, 0.02);
            }
            level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y + 0.5, center.z, 20, range, 0.5, range, 0.1);
        }
    }

    /**
     * Fifty soul particles scattered 0.5 to 2.5 blocks around the player and up to 1.5 blocks
     * high, plus a central sculk soul burst.
     */
    private static void spawnUltimateActivationParticles(ServerPlayer player) {
        Vec3 center = player.position();
        if (player.level() instanceof ServerLevel level) {
            for (int i = 0; i < 50; i++) {
                double angle = RANDOM.nextDouble() * 2 * Math.PI;
                double radius = 0.5 + RANDOM.nextDouble() * 2.0;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                double y = center.y + RANDOM.nextDouble() * 1.5;
                level.sendParticles(ParticleTypes.SOUL, x, y, z, 1, Math.cos(angle) * 0.1, 0.05, Math.sin(angle) * 0.1, 0.01);
            }
            level.sendParticles(ParticleTypes.SCULK_SOUL, center.x, center.y + 0.5, center.z, 30, 1.5, 0.8, 1.5, 0.1);
        }
    }

    private static void spawnUltimateExtensionParticles(ServerPlayer player) {
        Vec3 center = player.position();
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.x, center.y + 0.5, center.z, 20, 1.0, 0.5, 1.0, 0.05);
        }
    }

    /**
     * Drives each player's timers and must be called repeatedly on the server; the order of its
     * steps matters. It checks ultimate expiry first, then prunes dead copies and snaps survivors
     * to their slots. It then runs dream eater timing and upkeep, the main zone, the copy zones
     * and the etherial timer. When dream eater ends on a call, the method returns at once, so
     * zones and the etherial timer are not advanced on that call.
     */
    public static void tickAll(Player player) {
        if (player.level().isClientSide) return;

        if (player instanceof ServerPlayer serverPlayer) {
            checkUltimateExpiry(serverPlayer);

            UUID uuid = player.getUUID();

            // Удаляем мёртвые иллюзии и обновляем позиции
            List<IllusionCopy> copies = ILLUSIONS.get(uuid);
            if (copies != null) {
                copies.removeIf(c -> !c.isAlive());
                // Copies are repositioned on every call, so they follow the owner's position and
                // yaw rather than moving on their own.
                for (IllusionCopy copy : copies) copy.updatePosition(player);
            }

            // Dream Eater tick
            if (DREAM_EATER_ACTIVE_TIME.containsKey(uuid)) {
                long startTime = DREAM_EATER_ACTIVE_TIME.get(uuid);
                // Elapsed time is in whole seconds, so 9.9 s counts as 9 and the limit is reached
                // on the first call at or after 10 s.
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;

                if (elapsed >= DREAM_EATER_MAX_DURATION) {
                    Ability ability = getDreamEaterAbility();
                    if (ability != null) {
                        exitDreamEater(serverPlayer, ability);
                    }
                    return;
                }

                // Upkeep is charged on the call that finds the counter at 20, i.e. every 21st
                // call, since the calls that find 0 through 19 only increment it.
                int tick = DREAM_EATER_MANA_TICK.getOrDefault(uuid, 0);
                if (tick >= 20) {
                    DREAM_EATER_MANA_TICK.put(uuid, 0);
                    int maintenanceCost = getMaintenanceCost(player);
                    // Apply mana reduction
                    double manaCostMultiplier = 1.0 - PlayerStatsData.getManaCost(player);
                    int finalMaintenanceCost = Math.max(0, (int)(maintenanceCost * manaCostMultiplier));
                    // A failed charge ends the form with the exit burst, the same as the time
                    // limit.
                    if (!PlayerStatsData.consumeMana(player, finalMaintenanceCost)) {
                        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.form_dissipated"), true);
                        Ability ability = getDreamEaterAbility();
                        if (ability != null) exitDreamEater(serverPlayer, ability);
                        return;
                    }
                    // Reapplying the 30-tick effects at each charge keeps them running; if calls
                    // come once per tick, 30 ticks outlast the 21-call gap.
                    applyDreamEaterEffects(serverPlayer, true);
                    // With elapsed 8, remaining is 2 and the warning is shown; the warning appears
                    // only on charge calls.
                    int remaining = DREAM_EATER_MAX_DURATION - (int) elapsed;
                    if (remaining <= 3) {
                        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.intangible_ending_soon", remaining), true);
                    }
                } else {
                    DREAM_EATER_MANA_TICK.put(uuid, tick + 1);
                }
            }

            // Зона тик
            if (NIGHTMARE_ZONES.containsKey(uuid)) {
                NightmareZone zone = NIGHTMARE_ZONES.get(uuid);
                // The expired zone is removed on the first call after expiry, which also removes
                // the player's invisibility, whatever granted it.
                if (zone.isExpired()) {
                    // Удаляем маскировку
                    if (player.hasEffect(MobEffects.INVISIBILITY)) {
                        player.removeEffect(MobEffects.INVISIBILITY);
                    }
                    NIGHTMARE_ZONES.remove(uuid);
                    player.displayClientMessage(Component.translatable("message.sealedsouls.ability.nightwhisper.nightmare_zone_gone"), true);
                } else {
                    zone.tick();
                }
            }

            // Зоны копий (ослабленные)
            List<NightmareZone> copyZones = COPY_NIGHTMARE_ZONES.get(uuid);
            if (copyZones != null) {
                // Expired copy zones are dropped before the rest pulse, and the map entry is
                // removed once none remain.
                copyZones.removeIf(NightmareZone::isExpired);
                for (NightmareZone zone : copyZones) zone.tick();
                if (copyZones.isEmpty()) {
                    COPY_NIGHTMARE_ZONES.remove(uuid);
                }
            }

            if (ETHERIAL_END_TIME.containsKey(uuid) && ETHERIAL_END_TIME.get(uuid) < System.currentTimeMillis()) {
                ETHERIAL_END_TIME.remove(uuid);
                player.removeEffect(MobEffects.INVISIBILITY);
                player.removeEffect(MobEffects.DAMAGE_RESISTANCE);
                player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }

        }
    }

    /**
     * Looks up the registered definition so the exit burst can use dream eater's range and damage.
     * Returns null if the character or ability is missing, and in that case the callers skip the
     * exit.
     */
    private static Ability getDreamEaterAbility() {
        Character character = CharacterRegistry.getCharacter("nightwhisper");
        if (character == null) return null;
        return character.getAbilities().stream().filter(a -> a.getId().equals("dream_eater")).findFirst().orElse(null);
    }

    /**
     * Record linking one spawned illusion to its owner and its slot index 0..4.
     */
    private static class IllusionCopy {
        LivingEntity entity;
        UUID ownerUUID;
        int index;
        float maxHealth;

        IllusionCopy(LivingEntity entity, UUID ownerUUID, int index, float maxHealth) {
            this.entity = entity;
            this.ownerUUID = ownerUUID;
            this.index = index;
            this.maxHealth = maxHealth;
        }

        /**
         * A copy without an entity counts as alive, so it keeps its slot until it is taken off the
         * list.
         */
        boolean isAlive() {
            if (entity != null) {
                return entity.isAlive();
            }
            return true;
        }

        /**
         * Repeats getCopyPosition's rotation with the owner's current yaw and also copies yaw and
         * pitch, so the copy faces where the owner faces. Here indices wrap with modulo, whereas
         * getCopyPosition clamps them to slot 0.
         */
        void updatePosition(Player owner) {
            if (entity == null || owner == null) return;
            Vec3[] positions = {
                    new Vec3(-2, 0, -2),
                    new Vec3(2, 0, -2),
                    new Vec3(-2, 0, 0),
                    new Vec3(2, 0, 0),
                    new Vec3(0, 0, -2)
            };
            int idx = index % positions.length;
            Vec3 pos = positions[idx];
            Vec3 ownerPos = owner.position();
            float yaw = owner.getYRot();
            double rad = Math.toRadians(yaw);
            double rotatedX = pos.x * Math.cos(rad) - pos.z * Math.sin(rad);
            double rotatedZ = pos.x * Math.sin(rad) + pos.z * Math.cos(rad);
            entity.setPos(ownerPos.x + rotatedX, ownerPos.y + pos.y, ownerPos.z + rotatedZ);
            entity.setYRot(owner.getYRot());
            entity.setXRot(owner.getXRot());
        }
    }

    /**
     * Timed area owned by a player; each tick call advances a counter, pulses damage on every 40th
     * call and redraws the border.
     */
    private static class NightmareZone {
        Vec3 center;
        double radius;
        long spawnTime;
        long duration;
        ServerPlayer owner;
        int tickCounter;
        float damage;

        NightmareZone(ServerPlayer owner, Vec3 center, double radius, long duration, float damage) {
            this.owner = owner;
            this.center = center;
            this.radius = radius;
            this.spawnTime = System.currentTimeMillis();
            this.duration = duration;
            this.tickCounter = 0;
            this.damage = damage;
        }

        /**
         * Measured on the wall clock, not in tick calls; the comparison is strict, so a 15000 ms
         * zone is still live at exactly 15000 ms.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - spawnTime > duration;
        }

        /**
         * Compares squared distances to avoid a square root; radius 8 admits entities whose
         * position is within a squared distance of 64 from the centre.
         */
        boolean isInZone(LivingEntity entity) {
            return entity.distanceToSqr(center) <= radius * radius;
        }

        void tick() {
            tickCounter++;

            if (tickCounter % 40 == 0) {
                applyDamageToEnemies();
            }

            spawnBorderParticles();
        }

        /**
         * Queries a cube around the centre, then keeps only entities inside the sphere that are
         * neither illusions nor allies of the owner. Each one takes the zone damage and 60 ticks
         * of blindness, and that blindness also meets phantom pain's blindness condition.
         */
        private void applyDamageToEnemies() {
            if (owner == null || owner.level().isClientSide) return;

            AABB bounds = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);
            List<LivingEntity> entities = owner.level().getEntitiesOfClass(LivingEntity.class, bounds,
                    other -> other != owner && other.isAlive());

            for (LivingEntity entity : entities) {
                if (!isInZone(entity)) continue;
                if (entity instanceof IllusionEntity) continue;
                if (isAlly(owner, entity)) continue;

                entity.hurt(AbilityDamage.magic(entity, owner), damage);
                spawnTrueDamageParticles(owner, entity.position());

                entity.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, true));
            }
        }

        /**
         * Draws 20 evenly spaced red particles on the zone rim; the angle drifts by 0.02 radians
         * per tick call so the ring rotates, and the height bobs within 0.3 blocks.
         */
        private void spawnBorderParticles() {
            if (owner == null || owner.level().isClientSide) return;
            if (owner.level() instanceof ServerLevel level) {
                int particlesPerRing = 20;
                for (int i = 0; i < particlesPerRing; i++) {
                    double angle = (2 * Math.PI / particlesPerRing) * i + tickCounter * 0.02;
                    double x = center.x + Math.cos(angle) * radius;
                    double z = center.z + Math.sin(angle) * radius;
                    double y = center.y + 0.5 + Math.sin(angle * 2 + tickCounter * 0.03) * 0.3;
                    level.sendParticles(RED_PARTICLE, x, y, z, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /** Копия ещё числится у владельца; иначе {@link IllusionEntity} сама исчезает. */
    public static boolean isTrackedCopy(IllusionEntity illusion) {
        // Matches by object identity against the entities recorded for the illusion's owner.
        List<IllusionCopy> copies = ILLUSIONS.get(illusion.getOwnerUUID());
        return copies != null && copies.stream().anyMatch(c -> c.entity == illusion);
    }

    /** Сброс состояния Шёпота: копии, форма, зоны, ульта. */
    public static void clearPlayerState(ServerPlayer player) {
        // Strips the form's effects only when a form was active, and the ultimate modifiers only
        // when an ultimate was recorded. Copy entities are discarded rather than killed, and all
        // zone lists and timers for the player are dropped.
        UUID uuid = player.getUUID();
        if (DREAM_EATER_ACTIVE_TIME.remove(uuid) != null) {
            applyDreamEaterEffects(player, false);
        }
        DREAM_EATER_MANA_TICK.remove(uuid);
        List<IllusionCopy> copies = ILLUSIONS.remove(uuid);
        if (copies != null) {
            for (IllusionCopy copy : copies) {
                if (copy.entity != null) copy.entity.discard();
            }
        }
        NIGHTMARE_ZONES.remove(uuid);
        COPY_NIGHTMARE_ZONES.remove(uuid);
        ETHERIAL_END_TIME.remove(uuid);
        if (ULTIMATE_END_TIME.remove(uuid) != null) {
            removeUltimateBuffs(player);
        }
    }
}
