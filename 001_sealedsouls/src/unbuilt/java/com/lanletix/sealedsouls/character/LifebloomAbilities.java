/*
 * Implements a support character: create() builds its six abilities, and useAbility() sends the
 * five active ones to server-side handlers by id. The passive ("healing_aura") has no handler and
 * runs from tickPassive on an 80-game-tick cooldown. Vines, bloom and tree effects outlive the
 * cast, so they are kept in three static maps keyed by UUID and shared by every caller. tickGlobal
 * must be called regularly for each ServerLevel to pulse and expire them, and onPlayerLoggedOut
 * drops a player's entries. Zone and vine timing uses wall-clock milliseconds, while the passive
 * cooldown uses game ticks.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.team.TeamManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Живоцвет — сапорт. Исцеление, щиты, регенерация и контроль зон.
 *
 * Пассив: каждые 4 сек исцеляет ближайшего союзника на 2 хп (без союзников — себя на 1 хп).
 *
 * Активки:
 * Исцеляющий импульс: волна природы радиусом 6 блоков — союзники +6 хп, враги -2 хп
 * Защитные лозы: щит на союзника 6сек (8 хп)
 * Корни природы: замедляет и дамажит врагов в точке
 * Цветение: зона 5 блоков — союзники восстанавливают 2 хп/сек 8сек
 * Дерево жизни (ULT): зона 10 блоков 10сек, союзники +3 хп/сек, враги замедляются
 */
public class LifebloomAbilities {

    /**
     * Fixed modifier ids let each apply step remove the old modifier before adding a new one, so
     * repeated casts or pulses never stack. Cleanup code removes the modifier by the same id.
     */
    private static final ResourceLocation VINE_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "vine_speed");
    private static final ResourceLocation BLOOM_ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "bloom_attack_speed");

    // === VINES ===
    private static final Map<UUID, VineBuff> VINES_END = new HashMap<>();
    /**
     * One pending vine speed buff. The entity reference lets tickGlobal strip the modifier without
     * a lookup, and end is a System.currentTimeMillis deadline. Entries are keyed by the target's
     * UUID, so a recast on the same target replaces the entry and extends the deadline.
     */
    private static class VineBuff {
        final LivingEntity entity;
        final long end;
        VineBuff(LivingEntity e, long end) { this.entity = e; this.end = end; }
    }

    // === BLOOM ===
    private static final Map<UUID, BloomZone> BLOOM_ZONES = new HashMap<>();
    /**
     * A bloom flower. There is at most one per caster, because BLOOM_ZONES is keyed by the owner's
     * UUID and a new cast replaces the old entry.
     */
    private static class BloomZone {
        final Vec3 center;
        final ServerLevel level;
        final UUID owner;
        final long expireAt;
        /**
         * Advanced by exactly 1000 ms per pulse rather than reset to now. A late tickGlobal
         * therefore catches up missed pulses one per call instead of skipping them.
         */
        long nextPulseAt;
        /**
         * Entities that got the attack speed modifier on the last pulse. It is compared with the
         * next pulse's set so that anyone who left the radius loses the buff, and it is cleared in
         * full on expiry or logout.
         */
        Set<LivingEntity> lastAffected = new HashSet<>();

        BloomZone(Vec3 center, ServerLevel level, UUID owner, long expireAt, long nextPulseAt) {
            this.center = center;
            this.level = level;
            this.owner = owner;
            this.expireAt = expireAt;
            this.nextPulseAt = nextPulseAt;
        }
    }

    // === TREE OF LIFE ===
    private static final Map<UUID, TreeZone> TREE_ZONES = new HashMap<>();
    /**
     * A tree-of-life zone. It needs no affected set: its effects are 30-tick potion effects
     * renewed each pulse, so they lapse on their own about 1.5 s after the last pulse.
     */
    private static class TreeZone {
        final Vec3 center;
        final ServerLevel level;
        final UUID owner;
        final long expireAt;
        long nextPulseAt;

        TreeZone(Vec3 center, ServerLevel level, UUID owner, long expireAt, long nextPulseAt) {
            this.center = center;
            this.level = level;
            this.owner = owner;
            this.expireAt = expireAt;
            this.nextPulseAt = nextPulseAt;
        }
    }

    /**
     * The handlers read getRange() and getBaseDamage() from these objects, so the pulse radius,
     * heal, vines search range and roots damage and reach are tuned here. The bloom and tree radii
     * used at runtime are constants inside tickBloomZone, tickTreeZone and finishTreeZone.
     */
    public static Character create() {
        // Passive ability. useAbility has no case for its id and returns false, and its effect
        // comes only from tickPassive.
        Ability q = new Ability(
                "healing_aura",
                "Целительная аура",
                "Каждые 4с ближайший союзник в радиусе 6 блоков восстанавливает §a2 хп§7. " +
                "Если союзников рядом нет — Живоцвет исцеляет себя на §a1 хп§7.",
                0, AbilityType.PASSIVE
        );

        // getRange() gives the 6-block pulse radius and getBaseDamage() gives the 6.0 base heal
        // read by useHealingPulse.
        Ability e = new Ability(
                "healing_pulse",
                "Исцеляющий импульс",
                "Волна природы радиусом 6 блоков: союзники §a+6 хп§7 и снятие замедлений, враги §c-2 урона§7. КД: 14с.",
                14, AbilityType.ACTIVE,
                35,
                6.0,
                false,
                DamageType.HEAL,
                6.0f
        );

        // The 12.0 range is the reach of getAllyTarget when choosing who gets the shield.
        Ability r = new Ability(
                "protective_vines",
                "Защитные лозы",
                "Союзник получает щит §b8 хп§7 и §a+15% скорости§7 на 6с. Если щит будет разрушен — враги в радиусе 4 блоков получают замедление на 3с. КД: 20с.",
                20, AbilityType.ACTIVE,
                55,
                12.0,
                true,
                DamageType.HEAL,
                0.0f
        );

        // The 10.0 range is how far getLookPosition traces for the root point, and 3.0 is the base
        // damage before the magic bonus.
        Ability f = new Ability(
                "roots_of_nature",
                "Корни природы",
                "В выбранной точке (радиус 4): враги получают §c3 урона§7 и замедление §c60%§7 на 4с, союзники внутри получают Регенерацию II на 4с. КД: 16с.",
                16, AbilityType.ACTIVE,
                45,
                10.0,
                false,
                DamageType.MAGIC,
                3.0f
        );

        Ability g = new Ability(
                "bloom",
                "Цветение",
                "Создаёт цветок на 8с. Союзники в радиусе 5 блоков восстанавливают §a2 хп§7 каждую секунду и получают §a+15% скорости атаки§7. КД: 24с.",
                24, AbilityType.ACTIVE,
                70,
                5.0,
                false,
                DamageType.HEAL,
                0.0f
        );
        Ability h = new Ability(
                "tree_of_life",
                "Дерево жизни",
                "На 10с союзники в радиусе 10 блоков получают §a3 хп/сек§7 и §a20% сопротивления урону§7, враги замедляются. По окончании — ещё §a+8 хп§7 союзникам. КД: 80с.",
                80, AbilityType.ULTIMATE,
                200,
                10.0,
                false,
                DamageType.HEAL,
                0.0f
        );

        List<Ability> abilities = Arrays.asList(q, e, r, f, g, h);

        return new Character(
                "lifebloom",
                "Живоцвет",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/lifebloom.png"),
                abilities,
                "Саппорт, дарующий союзникам силу природы",
                "Дитя леса, чьё цветение исцеляет раны и возрождает жизнь",
                20, 2, 220, 0, CharacterClass.SUPPORT, 2.0
        );
    }

    /**
     * Returns false on the client, for a non-ServerPlayer and for any unknown id, including the
     * passive. Otherwise it returns the handler's result, which is true for every handler except
     * vines when no target is found.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        return switch (ability.getId()) {
            case "healing_pulse" -> useHealingPulse(serverPlayer, ability);
            case "protective_vines" -> useProtectiveVines(serverPlayer, ability);
            case "roots_of_nature" -> useRootsOfNature(serverPlayer, ability);
            case "bloom" -> useBloom(serverPlayer, ability);
            case "tree_of_life" -> useTreeOfLife(serverPlayer, ability);
            default -> false;
        };
    }

    /**
     * Runs only for players whose stored character id equals "lifebloom" ignoring case. The
     * cooldown is stored through PlayerSessionData in game ticks, so 80 ticks is 4 s at 20 ticks
     * per second.
     */
    public static void tickPassive(Player player) {
        if (player.level().isClientSide()) return;
        String charId = PlayerCharacterData.getCharacterForPlayer(player);
        if (charId == null || !charId.equalsIgnoreCase("lifebloom")) return;

        if (PlayerSessionData.isPassiveOnCooldown(player)) return;
        long now = player.level().getGameTime();
        // The cooldown is set before the search, so a pass that only self-heals still starts the 4
        // s wait.
        PlayerSessionData.setPassiveCooldown(player, now + 80); // 4 sec

        // findNearestAlly excludes the player, so the 1 hp self-heal happens only when no other
        // ally is within 6 blocks.
        LivingEntity target = findNearestAlly(player, 6.0);
        if (target != null) {
            target.heal(2.0f);
            spawnHealParticles(player, target.position(), 6);
        } else {
            // Self-heal if no allies nearby
            player.heal(1.0f);
            spawnHealParticles(player, player.position(), 4);
        }
    }

    /**
     * Collects living entities in a cube around the caster, then keeps only those within radius by
     * distanceTo, which turns the cube into a sphere. The caster and allies are healed and have
     * slowness removed. Everyone else takes a flat 2 damage that does not scale with the magic
     * bonus.
     */
    private static boolean useHealingPulse(ServerPlayer player, Ability ability) {
        double radius = ability.getRange(); // 6 blocks
        Vec3 center = player.position();

        // AABB.ofSize takes full side lengths, so the radius is doubled to get a cube spanning the
        // whole radius on each side.
        AABB aoe = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive());

        // For example, a base of 6.0 plus a magic bonus of 1.5 heals 7.5 per ally.
        float healAmount = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        int allyCount = 0;
        int enemyCount = 0;

        for (LivingEntity target : targets) {
            if (target.distanceTo(player) > radius) continue;

            // The caster always counts as an ally. Otherwise isAlly asks AttackTargetFilter
            // whether the entity would be skipped as an attack target.
            if (target == player || isAlly(player, target)) {
                target.heal(healAmount);
                target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                allyCount++;
            } else {
                target.hurt(AbilityDamage.magic(target, player), 2.0f);
                enemyCount++;
            }
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_PULSE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        spawnHealParticles(player, center, 20);

        player.displayClientMessage(
                Component.literal("§2§lИСЦЕЛЯЮЩИЙ ИМПУЛЬС! §7Союзников: §a" + allyCount + " §7| Врагов задето: §c" + enemyCount),
                true
        );
        return true;
    }

    /**
     * Returns false with a translated message only when getAllyTarget finds nobody. Otherwise it
     * applies the shield, the vine entry and a +15% speed modifier.
     */
    private static boolean useProtectiveVines(ServerPlayer player, Ability ability) {
        LivingEntity target = getAllyTarget(player, ability.getRange());
        if (target == null) {
            player.displayClientMessage(
                    Component.translatable("message.sealedsouls.ability.no_ally_in_range"),
                    true
            );
            return false;
        }

        // Apply shield
        ShieldManager.addShield(target, 8, 6);

        // The 6000 ms deadline bounds both the speed buff, removed in tickGlobal, and the window
        // in which onVinesShieldBroken reacts.
        VINES_END.put(target.getUUID(), new VineBuff(target, System.currentTimeMillis() + 6000));
        // Removes and re-adds the modifier, so a recast on a still-buffed target refreshes rather
        // than doubles the speed.
        applyVineSpeedBuff(target);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_VINES.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

        if (target.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    target.getX(), target.getY() + 1.0, target.getZ(),
                    10, 0.5, 0.7, 0.5, 0.02);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    target.getX(), target.getY() + 1.2, target.getZ(),
                    8, 0.5, 0.6, 0.5, 0.01);
        }

        player.displayClientMessage(Component.literal("§2§lЗАЩИТНЫЕ ЛОЗЫ! §7Цель: §6" + target.getName().getString()), true);
        return true;
    }

    /**
     * Reacts only while an unexpired vine entry exists for the entity. The entry is left in place,
     * so tickGlobal still removes the speed buff at the deadline. Alliance is judged from the
     * shielded entity's side, not the caster's.
     */
    public static void onVinesShieldBroken(LivingEntity target) {
        VineBuff buff = VINES_END.get(target.getUUID());
        if (buff == null || System.currentTimeMillis() > buff.end) return;

        // Slowness is applied at amplifier 0 (level I) for 60 ticks, which is 3 s.
        double radius = 4.0;
        AABB aoe = AABB.ofSize(target.position(), radius * 2, radius * 2, radius * 2);
        List<LivingEntity> enemies = target.level().getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e != target && e.isAlive());

        for (LivingEntity enemy : enemies) {
            if (enemy.distanceTo(target) <= radius) {
                // Entities allied to the shielded entity by team or by clan are left out. The clan
                // check needs a ServerLevel, so on any other level only the team check applies.
                if (!TeamManager.areAllies(target, enemy) &&
                    !(target.level() instanceof ServerLevel sl && enemy instanceof LivingEntity ll && ClanManager.areAllies(target, ll, sl))) {
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
                }
            }
        }

        if (target.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF,
                    target.getX(), target.getY() + 0.5, target.getZ(),
                    12, radius * 0.5, 0.3, radius * 0.5, 0.02);
        }
    }

    /**
     * Roots land at the block the caster looks at within range, or at range along the look
     * direction if nothing is hit. Entities within 4 blocks of that point are sorted into allies
     * and enemies with the same rule as the healing pulse.
     */
    private static boolean useRootsOfNature(ServerPlayer player, Ability ability) {
        double range = ability.getRange();
        Vec3 targetPos = getLookPosition(player, range);
        double rootRadius = 4.0;

        AABB aoe = AABB.ofSize(targetPos, rootRadius * 2, rootRadius * 2, rootRadius * 2);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive());

        float damage = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        int count = 0;

        for (LivingEntity target : targets) {
            // Distance is measured from the entity's feet position to the root point, not from the
            // caster.
            if (target.position().distanceTo(targetPos) <= rootRadius) {
                if (target == player || isAlly(player, target)) {
                    // REGENERATION amplifier 1 is level II, and 80 ticks is 4 s.
                    target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 1));
                } else {
                    target.hurt(AbilityDamage.magic(target, player), damage);
                    // Amplifier 3 is Slowness IV, about 60% slower, for 80 ticks.
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
                }
                // The count includes both allies and enemies inside the radius.
                count++;
            }
        }

        player.level().playSound(null, targetPos.x, targetPos.y, targetPos.z,
                ModSounds.LIFEBLOOM_ROOTS.get(), SoundSource.PLAYERS, 1.0f, 0.9f);

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.COMPOSTER,
                    targetPos.x, targetPos.y + 0.2, targetPos.z,
                    16, rootRadius * 0.5, 0.2, rootRadius * 0.5, 0.02);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    targetPos.x, targetPos.y + 0.3, targetPos.z,
                    10, rootRadius * 0.5, 0.3, rootRadius * 0.5, 0.01);
            spawnBoundaryRing(sl, targetPos, rootRadius, ParticleTypes.COMPOSTER, 20, 0.1);
        }

        player.displayClientMessage(
                Component.literal("§2§lКОРНИ ПРИРОДЫ! §7Задето целей: §a" + count),
                true
        );
        return true;
    }

    /**
     * Registers a zone centred on the caster's current position that lives 8000 ms, with its first
     * pulse 1000 ms after the cast. Because tickGlobal expires a zone before checking its pulse,
     * pulses fall at +1000 through +7000 ms. That gives 7 pulses and up to 14 hp per ally, given
     * frequent ticks.
     */
    private static boolean useBloom(ServerPlayer player, Ability ability) {
        long now = System.currentTimeMillis();
        // The level cast relies on the player being a ServerPlayer, which useAbility already
        // checks.
        BloomZone zone = new BloomZone(player.position(), (ServerLevel) player.level(), player.getUUID(),
                now + 8000, now + 1000);
        BLOOM_ZONES.put(player.getUUID(), zone);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_BLOOM.get(), SoundSource.PLAYERS, 1.0f, 1.1f);

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    player.getX(), player.getY() + 0.2, player.getZ(),
                    20, 1.0, 0.3, 1.0, 0.01);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES,
                    player.getX(), player.getY() + 0.6, player.getZ(),
                    16, 1.0, 0.6, 1.0, 0.02);
            spawnBoundaryRing(sl, player.position(), 5.0, ParticleTypes.CHERRY_LEAVES, 16, 0.1);
        }

        player.displayClientMessage(Component.literal("§2§lЦВЕТЕНИЕ! §7Цветок будет исцелять союзников рядом 8с"), true);
        return true;
    }

    /**
     * Same scheme over 10000 ms. Pulses at +1000 through +9000 ms give 9 × 3 = 27 hp, and
     * finishTreeZone adds a final 8 hp at expiry.
     */
    private static boolean useTreeOfLife(ServerPlayer player, Ability ability) {
        long now = System.currentTimeMillis();
        TreeZone zone = new TreeZone(player.position(), (ServerLevel) player.level(), player.getUUID(),
                now + 10000, now + 1000);
        TREE_ZONES.put(player.getUUID(), zone);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_TREE.get(), SoundSource.PLAYERS, 1.2f, 0.8f);

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 2.5, 1.5, 2.5, 0.03);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES,
                    player.getX(), player.getY() + 1.5, player.getZ(),
                    30, 2.5, 2.0, 2.5, 0.02);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                    player.getX(), player.getY() + 0.5, player.getZ(),
                    20, 2.5, 0.5, 2.5, 0.01);
            spawnBoundaryRing(sl, player.position(), 10.0, ParticleTypes.END_ROD, 32, 0.1);
        }

        player.displayClientMessage(
                Component.literal("§2§l🌳 ДРЕВО ЖИЗНИ! §7На 10с исцеляет и защищает союзников в радиусе 10 блоков"),
                true
        );
        return true;
    }

    /**
     * The vine cleanup is not filtered by level and runs on every call. Bloom and tree zones are
     * only processed when their stored level is the level passed in, so each level's zones advance
     * only on that level's call.
     */
    public static void tickGlobal(ServerLevel level) {
        long now = System.currentTimeMillis();

        // Vine buffs cleanup
        if (!VINES_END.isEmpty()) {
            Iterator<Map.Entry<UUID, VineBuff>> vIt = VINES_END.entrySet().iterator();
            while (vIt.hasNext()) {
                var v = vIt.next().getValue();
                // Strictly greater, so a buff is kept through the exact deadline millisecond.
                if (now > v.end) {
                    // The modifier is stripped only from living entities, but the entry is removed
                    // either way.
                    if (v.entity.isAlive()) {
                        AttributeInstance speed = v.entity.getAttribute(Attributes.MOVEMENT_SPEED);
                        if (speed != null) speed.removeModifier(VINE_SPEED_MODIFIER);
                    }
                    // Removes through the iterator so the map can shrink during the loop without a
                    // concurrent-modification failure.
                    vIt.remove();
                }
            }
        }

        // Bloom zones
        if (!BLOOM_ZONES.isEmpty()) {
            Iterator<Map.Entry<UUID, BloomZone>> it = BLOOM_ZONES.entrySet().iterator();
            while (it.hasNext()) {
                BloomZone zone = it.next().getValue();
                if (zone.level != level) continue;

                // Expiry is checked before the pulse, so no pulse fires at or after expireAt.
                if (now >= zone.expireAt) {
                    // Remove attack speed buffs from affected
                    for (LivingEntity entity : zone.lastAffected) {
                        removeBloomAttackSpeedBuff(entity);
                    }
                    it.remove();
                    continue;
                }

                if (now >= zone.nextPulseAt) {
                    zone.nextPulseAt += 1000;
                    // nextPulseAt is advanced before the pulse runs, so at most one pulse happens
                    // per tickGlobal call.
                    tickBloomZone(zone);
                }
            }
        }

        // Tree zones
        if (!TREE_ZONES.isEmpty()) {
            Iterator<Map.Entry<UUID, TreeZone>> it = TREE_ZONES.entrySet().iterator();
            while (it.hasNext()) {
                TreeZone zone = it.next().getValue();
                if (zone.level != level) continue;

                if (now >= zone.expireAt) {
                    finishTreeZone(zone);
                    it.remove();
                    continue;
                }

                if (now >= zone.nextPulseAt) {
                    zone.nextPulseAt += 1000;
                    tickTreeZone(zone);
                }
            }
        }
    }

    /**
     * Looks up the caster by UUID on each pulse. If the caster is not in the server's player list,
     * nobody counts as an ally: no one is healed and every buff from the last pulse is removed
     * because the new set stays empty.
     */
    private static void tickBloomZone(BloomZone zone) {
        double radius = 5.0;
        AABB aoe = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        List<LivingEntity> targets = zone.level.getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius);

        Player casterPlayer = zone.level.getServer() != null ?
                zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;

        Set<LivingEntity> currentlyAffected = new HashSet<>();

        for (LivingEntity entity : targets) {
            // The caster counts, along with team allies and clan allies of the caster.
            boolean isAlly = casterPlayer == null ? false :
                    entity == casterPlayer || TeamManager.areAllies(casterPlayer, entity) ||
                    ClanManager.areAllies(casterPlayer, entity, zone.level);

            if (isAlly) {
                entity.heal(2.0f);
                // Remove-then-add keeps exactly one +15% modifier, however many pulses hit the
                // entity.
                applyBloomAttackSpeedBuff(entity);
                currentlyAffected.add(entity);
            }
        }

        // Remove buffs from entities that left the radius
        for (LivingEntity entity : zone.lastAffected) {
            if (!currentlyAffected.contains(entity)) {
                removeBloomAttackSpeedBuff(entity);
            }
        }
        // The new set replaces the old one so the next pulse and expiry compare against this
        // pulse's allies.
        zone.lastAffected = currentlyAffected;

        zone.level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                zone.center.x, zone.center.y + 0.3, zone.center.z,
                6, radius * 0.4, 0.2, radius * 0.4, 0.01);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES,
                zone.center.x, zone.center.y + 0.7, zone.center.z,
                4, radius * 0.4, 0.3, radius * 0.4, 0.01);

        spawnBoundaryRing(zone.level, zone.center, radius, ParticleTypes.CHERRY_LEAVES, 16, 0.1);
    }

    /**
     * Heals allies 3 hp and gives them Resistance I, and gives non-allies Slowness I. Both last 30
     * ticks (1.5 s) and are renewed every 1000 ms (20 ticks), so they stay active without gaps
     * while the zone lasts.
     */
    private static void tickTreeZone(TreeZone zone) {
        double radius = 10.0;
        AABB aoe = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        List<LivingEntity> targets = zone.level.getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius);

        Player casterPlayer = zone.level.getServer() != null ?
                zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;

        for (LivingEntity entity : targets) {
            boolean isAlly = casterPlayer != null &&
                    (entity == casterPlayer || TeamManager.areAllies(casterPlayer, entity) ||
                     ClanManager.areAllies(casterPlayer, entity, zone.level));

            if (isAlly) {
                entity.heal(3.0f);
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 0));
            } else {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0));
            }
        }

        zone.level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                zone.center.x, zone.center.y + 1.5, zone.center.z,
                10, radius * 0.3, 1.0, radius * 0.3, 0.02);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES,
                zone.center.x, zone.center.y + 2.0, zone.center.z,
                6, radius * 0.3, 1.2, radius * 0.3, 0.01);

        spawnBoundaryRing(zone.level, zone.center, radius, ParticleTypes.END_ROD, 32, 0.1);
    }

    /**
     * The closing burst of 8 hp for allies within 10 blocks. Nothing at all happens, particles
     * included, when the caster is not online.
     */
    private static void finishTreeZone(TreeZone zone) {
        double radius = 10.0;
        AABB aoe = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        Player casterPlayer = zone.level.getServer() != null ?
                zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;

        if (casterPlayer == null) return;

        List<LivingEntity> targets = zone.level.getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius);

        for (LivingEntity entity : targets) {
            if (entity == casterPlayer || TeamManager.areAllies(casterPlayer, entity) ||
                ClanManager.areAllies(casterPlayer, entity, zone.level)) {
                entity.heal(8.0f);
            }
        }

        zone.level.sendParticles(ParticleTypes.END_ROD,
                zone.center.x, zone.center.y + 1.0, zone.center.z,
                25, radius * 0.4, 1.0, radius * 0.4, 0.03);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES,
                zone.center.x, zone.center.y + 1.5, zone.center.z,
                20, radius * 0.4, 1.2, radius * 0.4, 0.02);
    }

    /**
     * The vine entry is looked up by this player's UUID, so it removes the vine buff on this
     * player as a target, not vines the player cast. The player's bloom zone is removed along with
     * its buffs. The tree zone is dropped without finishTreeZone, so its final heal never happens.
     */
    public static void onPlayerLoggedOut(UUID playerUUID) {
        VineBuff vineBuff = VINES_END.remove(playerUUID);
        if (vineBuff != null && vineBuff.entity.isAlive()) {
            AttributeInstance speed = vineBuff.entity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(VINE_SPEED_MODIFIER);
        }
        BloomZone bloomZone = BLOOM_ZONES.remove(playerUUID);
        if (bloomZone != null) {
            for (LivingEntity entity : bloomZone.lastAffected) {
                removeBloomAttackSpeedBuff(entity);
            }
        }
        TREE_ZONES.remove(playerUUID);
    }

    /**
     * ADD_MULTIPLIED_BASE adds 15% of the base value. For the vanilla player base speed of 0.1
     * that is +0.015. The modifier is transient, so it is not saved with the entity.
     */
    private static void applyVineSpeedBuff(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // An attribute rejects a second modifier with an id already applied, so the old one is
        // removed first.
        speed.removeModifier(VINE_SPEED_MODIFIER);
        speed.addTransientModifier(new AttributeModifier(
                VINE_SPEED_MODIFIER, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        ));
    }

    /**
     * Same remove-then-add pattern. A vanilla player's base attack speed of 4.0 gains 0.6.
     */
    private static void applyBloomAttackSpeedBuff(LivingEntity entity) {
        AttributeInstance atkSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed == null) return;
        atkSpeed.removeModifier(BLOOM_ATTACK_SPEED_MODIFIER);
        atkSpeed.addTransientModifier(new AttributeModifier(
                BLOOM_ATTACK_SPEED_MODIFIER, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        ));
    }

    private static void removeBloomAttackSpeedBuff(LivingEntity entity) {
        AttributeInstance atkSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed != null) atkSpeed.removeModifier(BLOOM_ATTACK_SPEED_MODIFIER);
    }

    /**
     * The leaf count is half the main count but at least 2: 4 gives 2, 6 gives 3 and 20 gives 10.
     */
    private static void spawnHealParticles(Player player, Vec3 pos, int count) {
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.x, pos.y + 0.5, pos.z,
                    count, 0.6, 0.6, 0.6, 0.03);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, pos.x, pos.y + 0.8, pos.z,
                    Math.max(2, count/2), 0.5, 0.5, 0.5, 0.01);
        }
    }

    /**
     * Places points particles evenly on a horizontal circle. Sixteen points sit 22.5 degrees
     * apart, each spawned singly with only a slight vertical spread.
     */
    private static void spawnBoundaryRing(ServerLevel level, Vec3 center, double radius,
                                          ParticleOptions particle, int points, double yOff) {
        for (int i = 0; i < points; i++) {
            double angle = 2 * Math.PI * i / points;
            double px = center.x + radius * Math.cos(angle);
            double pz = center.z + radius * Math.sin(angle);
            level.sendParticles(particle, px, center.y + yOff, pz, 1, 0, 0.02, 0, 0);
        }
    }

    private static boolean isAlly(ServerPlayer player, LivingEntity entity) {
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    /**
     * A ray from the eyes along the look direction picks the entity aimed at, but only if it is
     * the caster or an ally. Otherwise the nearest ally within range is taken. The caster is one
     * of the candidates at distance 0, so a living caster is chosen whenever no aimed ally is
     * found.
     */
    private static LivingEntity getAllyTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 reach = player.getLookAngle().scale(range);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, eye.add(reach),
                player.getBoundingBox().expandTowards(reach).inflate(1.0),
                e -> e instanceof LivingEntity && e != player, range * range);
        if (hit != null && hit.getEntity() instanceof LivingEntity le) {
            if (le == player || isAlly(player, le)) return le;
        }

        Vec3 center = player.position();
        AABB aoe = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e.isAlive() && (e == player || isAlly(player, e)));

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            double dist = e.distanceTo(player);
            if (dist <= range && dist < closestDist) {
                closestDist = dist;
                closest = e;
            }
        }
        return closest;
    }

    /**
     * Players count as allies by team or clan. Other entities count only if TeamManager reports an
     * owner who is a team or clan ally of the player. The player itself is filtered out, and the
     * strict comparison keeps the first entity found on a distance tie.
     */
    private static LivingEntity findNearestAlly(Player player, double range) {
        Vec3 center = player.position();
        AABB aoe = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, aoe,
                e -> e != player && e.isAlive());

        ServerLevel sl = player.level() instanceof ServerLevel ? (ServerLevel) player.level() : null;

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            boolean isAlly = false;
            if (entity instanceof Player p) {
                isAlly = TeamManager.areAllies(player, p) || (sl != null && ClanManager.areAllies(player, p, sl));
            } else {
                isAlly = TeamManager.getOwner(entity) != null &&
                        (TeamManager.areAllies(player, TeamManager.getOwner(entity)) ||
                         (sl != null && ClanManager.areAllies(player, TeamManager.getOwner(entity), sl)));
            }
            if (!isAlly) continue;

            double dist = entity.distanceTo(player);
            if (dist <= range && dist < closestDist) {
                closestDist = dist;
                closest = entity;
            }
        }
        return closest;
    }

    /**
     * player.pick traces blocks from the eyes, ignoring fluids because of the false flag. On a
     * miss the result is range blocks along the look direction from the feet position, not the
     * eyes.
     */
    private static Vec3 getLookPosition(ServerPlayer player, double range) {
        HitResult hit = player.pick(range, 1.0f, false);
        if (hit.getType() != HitResult.Type.MISS) {
            return hit.getLocation();
        }
        Vec3 look = player.getLookAngle();
        return player.position().add(look.scale(range));
    }
}
