/*
 * Defines the tank character's six abilities and runs its four active ones on the server. Timed
 * effects live in three static maps keyed by UUID. useAbility dispatches on the ability id: the
 * shield and ultimate record wall-clock end times, and Chain of Fear registers a tether that
 * tickGlobal pulses once per second. onVampiricShieldHit and the Rise of Darkness queries are
 * public hooks that read this state. tickGlobal prunes expired entries, and onPlayerLoggedOut
 * drops a player's entries at once.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Abilities for Dreadknight (Рыцарь Тьмы) - Tank class.
 * Theme: Sustain through enemy pain.
 */
public class DreadknightAbilities {

    /**
     * Maps a player UUID to the System.currentTimeMillis value at which the shield's lifesteal
     * window ends. Each cast sets it 4000 ms ahead, onVampiricShieldHit checks it, and tickGlobal
     * removes it once the current time passes it.
     */
    private static final Map<UUID, Long> VAMPIRIC_SHIELD_END = new HashMap<>();
    /**
     * Maps a caster UUID to the millisecond end of a 5000 ms window. Expired entries stay until
     * tickGlobal prunes them, so only isRiseOfDarknessActive compares against the clock.
     */
    private static final Map<UUID, Long> RISE_OF_DARKNESS_END = new HashMap<>();
    /**
     * Keyed by the target's UUID, not the caster's. Recasting on the same target replaces its
     * tether and restarts three pulses, while one caster can hold tethers on several different
     * targets.
     */
    private static final Map<UUID, ChainTether> CHAIN_TETHERS = new HashMap<>();

    /**
     * One pending damage series. pulsesLeft counts down to zero and nextPulseAt is a wall-clock
     * millisecond mark moved 1000 ms forward per pulse. It holds the target entity itself, which
     * is why tickGlobal checks liveness and removal.
     */
    private static class ChainTether {
        final UUID ownerUUID;
        final LivingEntity target;
        int pulsesLeft;
        long nextPulseAt;

        ChainTether(UUID ownerUUID, LivingEntity target, int pulsesLeft, long nextPulseAt) {
            this.ownerUUID = ownerUUID;
            this.target = target;
            this.pulsesLeft = pulsesLeft;
            this.nextPulseAt = nextPulseAt;
        }
    }

    public static Character create() {
        // The descriptions are fixed player-facing text. Their numbers are not read from the
        // constructor arguments, so changing a damage or cooldown value means editing the string
        // too.
        Ability darkThorns = new Ability(
                "dark_thorns",
                "Тёмные шипы",
                "При получении урона есть §e20%§7 шанс нанести §c3 урона§7 атакующему.",
                0,
                AbilityType.PASSIVE
        );

        Ability darkThirst = new Ability(
                "dark_thirst",
                "Тёмная жажда",
                "§e15%§7 вампиризма — исцеляет Dreadknight на часть нанесённого урона.",
                0,
                AbilityType.PASSIVE
        );

        Ability fatalStrike = new Ability(
                "fatal_strike",
                "Роковой удар",
                "Наносит §c8 физического урона§7 цели и исцеляет Dreadknight на §a50%§7 от нанесённого урона. КД: 6с.",
                6,
                AbilityType.ACTIVE,
                35,
                4.0,
                true,
                DamageType.PHYSICAL,
                8
        );

        Ability vampiricShield = new Ability(
                "vampiric_shield",
                "Вампирский щит",
                "Активирует щит §b10 хп§7 на 4с. Каждый удар по щиту наносит §c4 урона§7 атакующему и §aисцеляет Dreadknight на весь урон, поглощённый щитом§7. КД: 12с.",
                12,
                AbilityType.ACTIVE,
                40,
                0.0,
                false,
                DamageType.PHYSICAL,
                0
        );

        Ability chainOfFear = new Ability(
                "chain_of_fear",
                "Цепь страха",
                "Привязывает врага на 3с, нанося §c3 урона/сек§7 и почти полностью обездвиживая (замедление ~30%+). КД: 18с.",
                18,
                AbilityType.ACTIVE,
                50,
                6.0,
                true,
                DamageType.MAGIC,
                0
        );

        Ability riseOfDarkness = new Ability(
                "rise_of_darkness",
                "Восстание тьмы",
                "На 5с Dreadknight поглощает §c50%§7 урона союзников в радиусе 8 блоков и возвращает §c30%§7 от полученного урона их атакующим. КД: 100с.",
                100,
                AbilityType.ULTIMATE,
                110,
                8.0,
                false,
                DamageType.TRUE,
                0
        );

        // The two passives come first, followed by the four actives, which are the only ids
        // useAbility handles.
        List<Ability> abilities = Arrays.asList(
                darkThorns, darkThirst,
                fatalStrike, vampiricShield, chainOfFear, riseOfDarkness
        );

        return new Character(
                "dreadknight",
                "Рыцарь Тьмы",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/dreadknight.png"),
                abilities,
                "Танк, питающийся болью врагов и прикрывающий союзников собой",
                "Некогда паладин, поклявшийся защищать. Его клятва не умерла вместе с ним — лишь исказилась во тьме.",
                40,
                2,
                120,
                0,
                CharacterClass.TANK,
                3.5
        );
    }

    /**
     * Returns false without doing anything on the client, for a non-ServerPlayer, and for the
     * passive or unknown ids. Otherwise it returns whatever the specific handler reports.
     */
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

    /**
     * Needs a hostile target from getTarget and returns false with an action-bar message when
     * there is none or the filter rejects it.
     */
    private static boolean useFatalStrike(ServerPlayer player, Ability ability) {
        LivingEntity target = getTarget(player, ability.getRange());
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }
        if (isAlly(player, target)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.target_is_ally"), true);
            return false;
        }

        // Damage is the base damage plus the player's physical bonus. For example, base 8 with a
        // bonus of 2 gives 10, so the heal below is 5.
        float damage = ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(player);
        target.hurt(player.damageSources().playerAttack(player), damage);

        // Heal 50%
        float healAmount = damage * 0.5f;
        player.heal(healAmount);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 0.7F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_STRIKE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // Particles appear at the target, not at the caster.
        spawnDarkParticles(player, target.position(), 10);
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.fatal_strike",
                        String.format("%.1f", damage), String.format("%.1f", healAmount)),
                true);
        return true;
    }

    /**
     * Takes no target and always returns true.
     */
    private static boolean useVampiricShield(ServerPlayer player, Ability ability) {
        // Apply shield stack: 10 hp shield, 4s duration
        ShieldManager.addShield(player, 10, 4);
        // Track end time for lifesteal hook
        VAMPIRIC_SHIELD_END.put(player.getUUID(), System.currentTimeMillis() + 4000L);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_SHIELD.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        spawnDarkParticles(player, player.position(), 14);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.vampiric_shield"), true);
        return true;
    }

    /**
     * If Vampiric Shield is active, deals 4 damage to a living attacker and heals the owner
     * by the absorbed amount.
     */
    public static void onVampiricShieldHit(ServerPlayer owner, LivingEntity attacker, float absorbedDamage) {
        // Does nothing unless a window exists, the current time has not passed it, and the
        // attacker is alive.
        Long end = VAMPIRIC_SHIELD_END.get(owner.getUUID());
        if (end == null) return;
        if (System.currentTimeMillis() > end) return;
        if (attacker == null || !attacker.isAlive()) return;

        // The reflected damage is a flat 4 whatever the absorbed amount, while the heal equals the
        // absorbed amount.
        attacker.hurt(owner.damageSources().playerAttack(owner), 4f);
        if (absorbedDamage > 0) {
            owner.heal(absorbedDamage);
        }

        if (owner.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, attacker.getX(), attacker.getY() + 1.0, attacker.getZ(),
                    6, 0.3, 0.3, 0.3, 0.02);
            // The heart count is the absorbed damage truncated to an int, with a minimum of 1. For
            // example, 3.7 gives 3 hearts and 0.5 gives 1.
            sl.sendParticles(ParticleTypes.HEART, owner.getX(), owner.getY() + 1.5, owner.getZ(),
                    Math.max(1, (int) absorbedDamage), 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * Uses the same target search and filter as Fatal Strike. The ability's base damage of 0 is
     * unused here, because the 3 damage per pulse is fixed in tickGlobal.
     */
    private static boolean useChainOfFear(ServerPlayer player, Ability ability) {
        LivingEntity target = getTarget(player, ability.getRange());
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }
        if (isAlly(player, target)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.target_is_ally"), true);
            return false;
        }

        // Heavy slowness (amplifier 6) for 3 seconds (60 ticks)
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 6));

        // Three pulses of 3 damage, one per second; the global tick deals the damage.
        long now = System.currentTimeMillis();
        // The first pulse is due 1000 ms after casting, so the three pulses land about 1, 2 and 3
        // seconds in, roughly matching the 60-tick slow.
        CHAIN_TETHERS.put(target.getUUID(), new ChainTether(player.getUUID(), target, 3, now + 1000L));

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_CHAIN.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        spawnChainParticles(player, target.position());

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.chain_of_fear"), true);
        return true;
    }

    /**
     * Only records the 5000 ms window and plays effects. No damage sharing happens in this method;
     * it is read through the query methods below. Always returns true.
     */
    private static boolean useRiseOfDarkness(ServerPlayer player, Ability ability) {
        RISE_OF_DARKNESS_END.put(player.getUUID(), System.currentTimeMillis() + 5000L);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DREADKNIGHT_ULTIMATE.get(), SoundSource.PLAYERS, 1.2F, 0.6F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8F, 0.5F);
        spawnDarkParticles(player, player.position(), 40);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.dreadknight.rise_of_darkness"), true);
        return true;
    }

    /**
     * True whenever any entry exists, including one that has expired but has not yet been pruned
     * by tickGlobal.
     */
    public static boolean isRiseOfDarknessActiveAnywhere() {
        return !RISE_OF_DARKNESS_END.isEmpty();
    }

    /**
     * Compares against the clock, so it is correct even before pruning. The end millisecond itself
     * still counts as active.
     */
    public static boolean isRiseOfDarknessActive(UUID dreadknightUUID) {
        Long end = RISE_OF_DARKNESS_END.get(dreadknightUUID);
        return end != null && System.currentTimeMillis() <= end;
    }

    /**
     * Returns the HashMap's live key-set view, not a copy. It may include owners whose window has
     * expired, and removing through it removes their map entries.
     */
    public static Set<UUID> getActiveRiseOfDarknessOwners() {
        return RISE_OF_DARKNESS_END.keySet();
    }

    /**
     * Uses an explicit iterator so entries can be removed while walking the map without a
     * ConcurrentModificationException.
     */
    public static void tickGlobal(ServerLevel level) {
        // Chain of Fear periodic damage
        if (!CHAIN_TETHERS.isEmpty()) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, ChainTether>> it = CHAIN_TETHERS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ChainTether> entry = it.next();
                ChainTether tether = entry.getValue();
                // Tethers on dead, removed or null targets are dropped without dealing their
                // remaining pulses.
                if (tether.target == null || !tether.target.isAlive() || tether.target.isRemoved()) {
                    it.remove();
                    continue;
                }
                // Fires at most one pulse per call. Because nextPulseAt is advanced from its old
                // value rather than from now, a late call catches up over the next calls. For
                // example, with the mark at 1000 and a call at 2500, it pulses and sets the mark
                // to 2000, so the next call pulses again.
                if (now >= tether.nextPulseAt) {
                    // getPlayer returns null when the owner is not online, and that null is passed
                    // on to AbilityDamage.magic as it is.
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tether.ownerUUID);
                    tether.target.hurt(AbilityDamage.magic(tether.target, owner), 3f);
                    tether.pulsesLeft--;
                    tether.nextPulseAt += 1000L;

                    if (tether.target.level() instanceof ServerLevel sl) {
                        sl.sendParticles(ParticleTypes.SOUL, tether.target.getX(),
                                tether.target.getY() + 1.0, tether.target.getZ(),
                                4, 0.2, 0.3, 0.2, 0.02);
                    }

                    // Removal happens only after a pulse has fired, so a tether with pulses left
                    // stays even when it is not yet due.
                    if (tether.pulsesLeft <= 0) it.remove();
                }
            }
        }

        // Cleanup expired RoD entries
        if (!RISE_OF_DARKNESS_END.isEmpty()) {
            long now = System.currentTimeMillis();
            // removeIf on the values view deletes the whole map entry for every end time already
            // passed.
            RISE_OF_DARKNESS_END.values().removeIf(end -> now > end);
        }
        if (!VAMPIRIC_SHIELD_END.isEmpty()) {
            long now = System.currentTimeMillis();
            VAMPIRIC_SHIELD_END.values().removeIf(end -> now > end);
        }
    }

    /**
     * Clears both windows and every tether in which the player is either the target or the caster.
     */
    public static void onPlayerLoggedOut(UUID playerUUID) {
        VAMPIRIC_SHIELD_END.remove(playerUUID);
        RISE_OF_DARKNESS_END.remove(playerUUID);
        CHAIN_TETHERS.entrySet().removeIf(e ->
                e.getKey().equals(playerUUID) || e.getValue().ownerUUID.equals(playerUUID));
    }

    /**
     * The smoke count is a quarter of the soul count, with a minimum of 1. The calls here use 10,
     * 14 and 40, giving 2, 3 and 10.
     */
    private static void spawnDarkParticles(ServerPlayer player, Vec3 center, int count) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SOUL, center.x, center.y + 0.5, center.z,
                count, 0.6, 0.6, 0.6, 0.04);
        sl.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 0.5, center.z,
                Math.max(1, count / 4), 0.4, 0.4, 0.4, 0.02);
    }

    private static void spawnChainParticles(ServerPlayer player, Vec3 target) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.SOUL, target.x, target.y + 0.2, target.z,
                8, 0.3, 0.4, 0.3, 0.03);
    }

    /**
     * Any entity that AttackTargetFilter says to skip is treated as an ally, whatever the filter's
     * reason.
     */
    private static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    /**
     * First casts a look ray, capped at the distance of the first block hit so entities behind
     * that block are not picked. For example, with range 4 and a block at 2.5 blocks, maxDistSq is
     * 6.25.
     */
    private static LivingEntity getTarget(ServerPlayer player, double range) {
        HitResult hitResult = player.pick(range, 1.0F, false);
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getViewVector(1.0F).scale(range);
        double maxDistSq = hitResult.getType() != HitResult.Type.MISS
                ? hitResult.getLocation().distanceToSqr(eye) : range * range;
        // The search box covers the whole look segment and is widened by 1 block so entities near
        // the ray's edge are still tested.
        AABB searchBox = player.getBoundingBox().expandTowards(look).inflate(1.0);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, eye, eye.add(look), searchBox,
                e -> e instanceof LivingEntity && !e.isSpectator() && e.isPickable(), maxDistSq);
        if (entityHit != null) {
            if (entityHit.getEntity() instanceof LivingEntity living) {
                return living;
            }
        }

        // The fallback used when the ray finds nothing takes the nearest living entity other than
        // the player within range. It checks neither line of sight nor the spectator and pickable
        // conditions the ray applies.
        Vec3 center = player.position();
        // The box is a cube of side 2 × range, and the distanceTo check below trims it to a sphere
        // of that radius.
        AABB bounds = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate != player && candidate.isAlive());
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            double dist = entity.distanceTo(player);
            if (dist <= range && dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }
        // Null only when no living entity lies within range, and the callers then report no
        // target.
        return closest;
    }
}
