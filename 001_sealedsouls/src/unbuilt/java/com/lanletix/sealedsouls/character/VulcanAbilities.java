/*
 * Defines the fire mage character and runs its abilities on the server, keeping all ability state
 * in static maps and lists keyed by player or entity UUID and shared across every player and
 * level. create builds the definition, and useAbility routes an active ability id to a handler
 * that either acts at once or records state: a toggle, a charge count, a tracked projectile, a
 * volcano or queued meteors. The public tick methods then advance that state. Per-player ones
 * drive the passives, the breath and charge regeneration; per-level ones drive burns, ground fire
 * zones, volcanoes, meteors and fireball range. Projectile hits come in through onFireballImpact,
 * which feeds the same burn tracker and fire zones. Breath, stride, fireball and meteor damage is
 * scaled by a multiplier that counts burning enemies near the caster.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SyncFireballChargesPacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class VulcanAbilities {

    /**
     * Fixed modifier id lets tickAshenFury remove the previous speed bonus before adding the new
     * one, so repeated calls replace the bonus rather than stack it.
     */
    private static final ResourceLocation ASHEN_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "vulcan_ashen_speed");

    /**
     * Builds a new Vulcan definition on each call. The two passives act only through the tick
     * methods below. The five actives do something when cast only because their ids match the
     * cases in useAbility.
     */
    public static Character create() {
        // Passive entries have no case in useAbility; tickAshenFury and
        // getAshenFuryDamageMultiplier carry out this one.
        Ability passive1 = new Ability(
                "ashen_fury",
                "Пепельная ярость",
                "За каждого горящего врага рядом (макс 5) Вулкан получает +10% скорости и +5% урона способностей.",
                0,
                AbilityType.PASSIVE
        );

        // Carried out by tickFireShield and onFireShieldBroken, not through useAbility.
        Ability passive2 = new Ability(
                "fire_shield",
                "Огненный щит",
                "Вулкан всегда имеет временный щит на 4 урона (восстанавливается каждые 10с). " +
                        "При поломке щита враг, сломавший его, загорается на 3с.",
                0,
                AbilityType.PASSIVE
        );

        // The id string is both the dispatch key in useAbility and the lookup key in findAbility,
        // so renaming it here requires renaming it in both places.
        Ability hellishBreath = new Ability(
                "hellish_breath",
                "Адское дыхание",
                "Линия пламени на 12 блоков вперёд, пока не нажмёшь ещё раз. " +
                        "§c9 §7урона/сек по всей линии и поджигает на 6с. По горящим целям — §c7§9 урона. " +
                        "Тратит 5% маны/сек.",
                20,
                AbilityType.ACTIVE,
                30,
                12,
                false,
                DamageType.MAGIC,
                9
        );

        Ability fieryStride = new Ability(
                "fiery_stride",
                "Огненная поступь",
                "Телепорт на 6 блоков вперёд. Взрыв на месте прибытия: §c5§7 урона " +
                        "(+3 если телепорт прошёл сквозь горящего врага) и поджигает. " +
                        "Огненный след 4 блока (3с, §c2§7 урона/сек).",
                14,
                AbilityType.ACTIVE,
                50,
                6,
                false,
                DamageType.MAGIC,
                5
        );

        // Travel range and splash radius for the shot come from the FIREBALL_* constants further
        // down, and the three-charge system is kept separately from this definition.
        Ability fireball = new Ability(
                "fireball",
                "Огненный шар",
                "Дальняя атака огненным шаром (летит до 48 блоков, не поджигает и не разрушает блоки). " +
                        "Взрыв в радиусе 2.5 блока задевает ВСЕХ рядом: §c5§7 урона каждому. " +
                        "3 заряда — каждый восстанавливается отдельно, стрелять можно, пока есть хотя бы 1 заряд.",
                6,
                AbilityType.ACTIVE,
                15,
                48,
                false,
                DamageType.MAGIC,
                5
        );

        // The volcano's health, lifetime, shot interval and shot damage are hard-coded in
        // useVolcanicWrath and fireVolcanoShot rather than read from this definition.
        Ability volcanicWrath = new Ability(
                "volcanic_wrath",
                "Вулканический гнев",
                "Призывает мини-вулкан (30 хп, живёт 12с, занимает 1 ячейку). " +
                        "Каждые 2с бьёт ближайшего врага §c4§7 уроном и поджигает. " +
                        "Даёт союзникам рядом Огненную ауру.",
                25,
                AbilityType.ACTIVE,
                120,
                12,
                false,
                DamageType.MAGIC,
                4
        );

        // useMeteorRain reads the scatter radius from ability.getRange() and the base hit from
        // DamageCalculator; the meteor count, timing and big-meteor damage are hard-coded there.
        Ability meteorRain = new Ability(
                "meteor_rain",
                "Метеоритный дождь",
                "Ультимейт: 12 метеоритов падают в точке, куда смотрит Вулкан (радиус 10) " +
                        "за 6с. Каждый — §c8§7 урона в радиусе 3 (+4 по горящим) и горящая земля на 10с, " +
                        "блоки не разрушаются. Последний метеорит огромный: §c15§7 урона.",
                90,
                AbilityType.ULTIMATE,
                300,
                10,
                false,
                DamageType.MAGIC,
                8
        );

        List<Ability> abilities = Arrays.asList(
                passive1, passive2,
                hellishBreath, fieryStride, fireball, volcanicWrath, meteorRain
        );

        return new Character(
                "vulcan",
                "Вулкан",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/vulcan.png"),
                abilities,
                "Огненный маг, повелевающий пламенем и пеплом",
                "Каждый его выдох — предвестник извержения",
                22,
                2,
                320,
                1,
                CharacterClass.MAGE,
                3.5
        );
    }

    /**
     * Only the server acts: client calls, players that are not ServerPlayer, passive ids and
     * unknown ids all return false. Handlers return false only when a cast is refused, which
     * happens with no fireball charge, not enough mana, or meteor rain outside a ServerLevel.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) return false;

        if (player instanceof ServerPlayer serverPlayer) {
            return switch (ability.getId()) {
                case "hellish_breath" -> useHellishBreath(serverPlayer, ability);
                case "fiery_stride" -> useFieryStride(serverPlayer, ability);
                case "fireball" -> useFireball(serverPlayer, ability);
                case "volcanic_wrath" -> useVolcanicWrath(serverPlayer, ability);
                case "meteor_rain" -> useMeteorRain(serverPlayer, ability);
                default -> false;
            };
        }
        return false;
    }

    // ==================== BURN TRACKER (central) ====================

    private record BurnData(long endTick, float dps, UUID owner) {}

    /**
     * Custom burn tracker keyed by entity UUID. Each entry holds the game tick at which the burn
     * ends, the damage dealt per tickBurning call, and the player credited. Entries are dropped
     * lazily: by isBurning and tickBurning once expired, and by tickBurning when the entity is
     * missing or dead.
     */
    private static final Map<UUID, BurnData> BURNING = new ConcurrentHashMap<>();

    /**
     * Ignite an entity for a number of seconds. dps is damage per second.
     * Burning system is independent from vanilla fire so we can carry owner info
     * and deal magic damage.
     */
    private static void igniteEntity(ServerPlayer owner, LivingEntity target, int seconds, float dps) {
        // Merges with an existing burn instead of overwriting it: the result keeps the later end
        // tick and the higher dps but records the latest caller as owner. Example at game time
        // 1000 with a burn ending at 1200 at dps 2: a 6s ignite at dps 1 ends at 1120, neither
        // value is larger, so nothing changes; at dps 3 the entry becomes end 1200, dps 3. A dps
        // of 0 can only start a harmless burn or lengthen one.
        if (target == null || !target.isAlive()) return;
        // Seconds become game ticks at 20 per second; the long literal keeps the multiplication in
        // long arithmetic.
        long endTick = target.level().getGameTime() + seconds * 20L;
        BurnData existing = BURNING.get(target.getUUID());
        if (existing == null || existing.endTick() < endTick || existing.dps() < dps) {
            BURNING.put(target.getUUID(), new BurnData(
                    Math.max(endTick, existing != null ? existing.endTick() : 0),
                    Math.max(dps, existing != null ? existing.dps() : 0f),
                    owner.getUUID()
            ));
        }
        // Also keep vanilla fire so it's visually obvious + ticks base MC burning.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), seconds * 20));
    }

    /**
     * Also sweeps a single entity: an entry whose end tick has passed is deleted here, so callers
     * see false from that tick on.
     */
    public static boolean isBurning(LivingEntity entity) {
        if (entity == null) return false;
        BurnData data = BURNING.get(entity.getUUID());
        if (data == null) return false;
        if (entity.level().getGameTime() >= data.endTick()) {
            BURNING.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Each call hurts every alive living entity in the tracker that this level can resolve, by its
     * stored dps, passing the owner (null if offline) to AbilityDamage.magic, and shows flames on
     * it. An entry is dropped when expired, or when its UUID does not resolve to a living, alive
     * entity in the level given, which includes entities that are in another level.
     */
    public static void tickBurning(ServerLevel level) {
        if (BURNING.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, BurnData>> it = BURNING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BurnData> e = it.next();
            // Expiry is checked before the entity lookup so stale entries leave even while the
            // entity is unloaded.
            if (now >= e.getValue().endTick()) { it.remove(); continue; }
            var ent = level.getEntity(e.getKey());
            if (!(ent instanceof LivingEntity le) || !le.isAlive()) {
                it.remove();
                continue;
            }
            // PlayerList.getPlayer returns null when the owner is offline; the damage is still
            // applied, with that null passed along.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(e.getValue().owner());
            le.hurt(AbilityDamage.magic(le, owner), e.getValue().dps());
            // Visual
            level.sendParticles(ParticleTypes.FLAME,
                    le.getX(), le.getY() + le.getBbHeight() / 2.0f, le.getZ(),
                    4, 0.25, 0.35, 0.25, 0.01);
        }
    }

    // ==================== FIRE ZONES (ground DoT tiles) ====================

    private static final class FireZone {
        /**
         * A ground damage area: an axis-aligned box, damage per tickFireZones call, the expiry
         * game tick and the placing player's UUID. All fields are final, so a zone is only ever
         * created and later removed, never edited.
         */
        final AABB box; final float dps; final long expireTick; final UUID owner;
        FireZone(AABB box, float dps, long expireTick, UUID owner) {
            this.box = box; this.dps = dps; this.expireTick = expireTick; this.owner = owner;
        }
    }
    /**
     * CopyOnWriteArrayList lets tickFireZones iterate a snapshot while abilities keep adding
     * zones, and supports removeIf for expiry.
     */
    private static final List<FireZone> FIRE_ZONES = new CopyOnWriteArrayList<>();

    /**
     * Duration turns into an absolute expiry tick from the owner's level time; the zone stores no
     * level and is tested against whichever level tickFireZones is given.
     */
    private static void addFireZone(AABB box, float dps, int durationSeconds, ServerPlayer owner) {
        FIRE_ZONES.add(new FireZone(box, dps,
                owner.level().getGameTime() + durationSeconds * 20L, owner.getUUID()));
    }

    /**
     * Expired zones are purged first, then every remaining zone hurts each alive entity inside its
     * box and shows flames over it. The owner and entities the target filter skips are spared only
     * while the owner is online; with the owner offline everyone inside is hurt and no burn is
     * added, because igniteEntity needs a player.
     */
    public static void tickFireZones(ServerLevel level) {
        if (FIRE_ZONES.isEmpty()) return;
        long now = level.getGameTime();
        FIRE_ZONES.removeIf(z -> now >= z.expireTick);
        for (FireZone zone : FIRE_ZONES) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(zone.owner);
            List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class,
                    zone.box, LivingEntity::isAlive);
            for (LivingEntity le : inside) {
                if (owner != null && (le == owner || isAlly(owner, le))) continue;
                le.hurt(AbilityDamage.magic(le, owner), zone.dps);
                if (owner != null) {
                    // A 2-second burn at zero dps keeps the victim counted as burning for Ashen
                    // Fury and for the breath and meteor bonuses without adding tracker damage;
                    // through the merge rule it never lowers an existing burn's dps.
                    igniteEntity(owner, le, 2, 0.0f);
                }
            }
            // ambient flames on the zone bounds
            level.sendParticles(ParticleTypes.FLAME,
                    zone.box.getCenter().x, zone.box.minY + 0.1, zone.box.getCenter().z,
                    3, zone.box.getXsize() / 2.0, 0.1, zone.box.getZsize() / 2.0, 0.02);
        }
    }

    // ==================== PASSIVE ASHEN FURY ====================

    private static final double ASHEN_FURY_RADIUS = 16.0;

    /**
     * Counts burning non-ally entities within 16 blocks of the player's bounding box, stopping at
     * 5, and sets one speed modifier worth 10% of base per burning enemy. Example: 3 burning
     * enemies give 0.3 with ADD_MULTIPLIED_BASE, so a base speed of 0.1 gains 0.03. The old
     * modifier is removed before the new count is applied, so with no burning enemies the bonus is
     * gone after this call.
     */
    public static void tickAshenFury(ServerPlayer player) {
        if (!isVulcan(player)) return;
        AABB box = player.getBoundingBox().inflate(ASHEN_FURY_RADIUS);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int burning = 0;
        for (LivingEntity e : nearby) {
            // isBurning also deletes expired entries, so this scan doubles as cleanup for nearby
            // entities.
            if (isBurning(e)) {
                burning++;
                if (burning >= 5) break;
            }
        }
        var attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        attr.removeModifier(ASHEN_SPEED_MODIFIER);
        if (burning > 0) {
            double bonus = 0.1 * burning;   // +10% per stack
            attr.addTransientModifier(new AttributeModifier(ASHEN_SPEED_MODIFIER, bonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /** Multiplier applied to ability damage based on burning enemies nearby (+5% per stack, max 5). */
    private static float getAshenFuryDamageMultiplier(ServerPlayer player) {
        // Repeats tickAshenFury's count instead of caching it, so the multiplier reflects the
        // caster's surroundings at the moment of the call, and it does not check that the player
        // is Vulcan. Five burning enemies give 1.25, none gives 1.0.
        AABB box = player.getBoundingBox().inflate(ASHEN_FURY_RADIUS);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int burning = 0;
        for (LivingEntity e : nearby) {
            if (isBurning(e)) { burning++; if (burning >= 5) break; }
        }
        return 1.0f + 0.05f * burning;
    }

    /** Ability damage with Vulcan's passive multiplier applied. */
    private static float calcDamage(ServerPlayer player, Ability ability) {
        // Base damage comes from DamageCalculator and the passive multiplier is applied once on
        // top. Example: base 9 with 2 burning enemies nearby gives 9 × 1.10 = 9.9.
        float base = DamageCalculator.calculateDamage(player, ability);
        return base * getAshenFuryDamageMultiplier(player);
    }

    // ==================== PASSIVE FIRE SHIELD ====================

    private static final int FIRE_SHIELD_AMOUNT = 4;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final int FIRE_SHIELD_REGEN_TICKS = 200;
    /**
     * Tick at which a Vulcan without a shield gets a new one; no entry means no regen is scheduled
     * yet.
     */
    private static final Map<UUID, Long> FIRE_SHIELD_NEXT_REGEN = new ConcurrentHashMap<>();

    /**
     * A small state machine per player. While ShieldManager reports a shield the schedule is
     * cleared. Once the shield is gone, the first call schedules regen 200 ticks ahead, and a
     * later call at or after that tick grants a 4-point shield, plays a sound and clears the
     * schedule. Example: shield gone at tick 5000 with no break event, so the first call schedules
     * 5200 and the shield returns on the first call at 5200 or later.
     */
    public static void tickFireShield(ServerPlayer player) {
        if (!isVulcan(player)) return;
        long now = player.level().getGameTime();
        if (ShieldManager.hasShield(player)) {
            FIRE_SHIELD_NEXT_REGEN.remove(player.getUUID());
            return;
        }
        long nextRegen = FIRE_SHIELD_NEXT_REGEN.getOrDefault(player.getUUID(), -1L);
        if (nextRegen < 0) {
            FIRE_SHIELD_NEXT_REGEN.put(player.getUUID(), now + FIRE_SHIELD_REGEN_TICKS);
            return;
        }
        if (now >= nextRegen) {
            ShieldManager.addShield(player, FIRE_SHIELD_AMOUNT, 999999);
            FIRE_SHIELD_NEXT_REGEN.remove(player.getUUID());
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    /** Reschedule regen + ignite the attacker when the shield breaks. */
    public static void onFireShieldBroken(ServerPlayer player, LivingEntity attacker) {
        // Setting the schedule here starts the 10-second wait from the break itself, and the next
        // tickFireShield call finds an entry and leaves it. With a null attacker only this
        // rescheduling happens.
        FIRE_SHIELD_NEXT_REGEN.put(player.getUUID(),
                player.level().getGameTime() + FIRE_SHIELD_REGEN_TICKS);
        if (attacker != null) {
            // A 3-second tracker burn at 2 per tickBurning call, credited to the shielded player.
            igniteEntity(player, attacker, 3, 2.0f);
            if (player.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.FLAME,
                        attacker.getX(), attacker.getY() + 0.5, attacker.getZ(),
                        10, 0.3, 0.4, 0.3, 0.05);
            }
        }
    }

    // ==================== ACTIVE 1: ADSKOЕ DYHANIE (toggle) ====================
    //
    // Press once: breath on (line damage + self slow). Press again: off.
    // Mana drains every second; running out of mana turns it off.

    private static final Set<UUID> BREATH_ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Counts ticks since the breath was switched on; tickHellishBreath uses it for the drain every
     * 20 ticks and the damage every 10. It is added and removed together with membership in
     * BREATH_ACTIVE.
     */
    private static final Map<UUID, Integer> BREATH_TICK = new ConcurrentHashMap<>();
    private static final ResourceLocation BREATH_SLOW_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "vulcan_breath_slow");
    /**
     * Reach along the look direction and half width of the hit cylinder around it, in blocks; both
     * the hit test and the particle cone use them.
     */
    private static final double BREATH_LENGTH = 12.0;
    private static final double BREATH_HALF_WIDTH = 2.0;

    public static boolean isHellishBreathActive(Player player) {
        return BREATH_ACTIVE.contains(player.getUUID());
    }

    /**
     * Casting toggles. An active breath is switched off, clearing its state and slow; otherwise a
     * new one starts with the counter at 0 and a 60% movement slow. Both branches return true, and
     * no mana is taken here; mana drains only in tickHellishBreath.
     */
    private static boolean useHellishBreath(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();
        if (BREATH_ACTIVE.contains(uuid)) {
            // Toggle off
            BREATH_ACTIVE.remove(uuid);
            BREATH_TICK.remove(uuid);
            removeBreathSlow(player);
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_interrupted"), true);
            return true; // success — ending the toggle is a wanted action
        }
        // Toggle on
        BREATH_ACTIVE.add(uuid);
        BREATH_TICK.put(uuid, 0);
        applyBreathSlow(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 0.7f);
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_activated"), true);
        return true;
    }

    private static void applyBreathSlow(ServerPlayer player) {
        var attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) {
            // Removing first means a second application replaces the modifier rather than adding
            // another.
            attr.removeModifier(BREATH_SLOW_MODIFIER);
            // -0.6 with ADD_MULTIPLIED_BASE subtracts 60% of base speed; a base of 0.1 loses 0.06.
            attr.addTransientModifier(new AttributeModifier(BREATH_SLOW_MODIFIER, -0.6,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    private static void removeBreathSlow(ServerPlayer player) {
        var attr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr != null) attr.removeModifier(BREATH_SLOW_MODIFIER);
    }

    /**
     * While the breath is on, each call increments the counter, drains mana on multiples of 20,
     * draws particles, and hurts targets on multiples of 10. On a multiple of 20 the drain runs
     * first, so running out of mana ends the breath without that damage pulse.
     */
    public static void tickHellishBreath(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!BREATH_ACTIVE.contains(uuid)) return;

        int t = BREATH_TICK.merge(uuid, 1, Integer::sum);

        // Per-second mana drain (5% max mana/sec)
        if (t % 20 == 0) {
            // 5% of max mana, truncated but at least 1. Max mana 200 drains 10; max mana 15 drains
            // 1, because 0.75 truncates to 0.
            int drain = Math.max(1, (int) (PlayerStatsData.getMaxMana(player) * 0.05));
            if (!PlayerStatsData.consumeMana(player, drain)) {
                // Out of mana — auto-toggle off
                BREATH_ACTIVE.remove(uuid);
                BREATH_TICK.remove(uuid);
                removeBreathSlow(player);
                player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_out_of_mana"), true);
                return;
            }
        }

        // Visual cone
        spawnBreathParticles(player);

        // Damage every 10 ticks (2 pulses/sec)
        if (t % 10 != 0) return;
        // The tick method receives no Ability, so the definition is fetched from the registry; if
        // Vulcan or this id is not registered no damage is dealt, though mana still drains.
        Ability def = findAbility(player, "hellish_breath");
        if (def == null) return;
        // Halved because there are two pulses per second, so the computed damage is spread as a
        // per-second total. Example: 9 computed damage gives 4.5 per pulse.
        float perPulse = calcDamage(player, def) / 2.0f;

        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // A cube reaching 12 blocks around the player's box gathers candidates; the precise line
        // test follows.
        AABB box = player.getBoundingBox().inflate(BREATH_LENGTH);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        for (LivingEntity target : targets) {
            Vec3 toT = target.position().subtract(origin);
            // Projection of the target's feet position onto the look ray from the eyes; targets
            // behind the eyes or more than 12 blocks along are skipped.
            double along = toT.dot(look);
            if (along <= 0 || along > BREATH_LENGTH) continue;
            // Perpendicular distance by Pythagoras, with Math.max guarding against small negative
            // rounding. Example: a target 5 blocks ahead and 1 to the side with width 0.6 has perp
            // 1, within 2 + 0.3, so it is hit.
            double perp = Math.sqrt(Math.max(0, toT.lengthSqr() - along * along));
            if (perp > BREATH_HALF_WIDTH + target.getBbWidth() / 2.0) continue;
            // Checked before this pulse ignites, so the bonus goes only to targets already burning
            // from an earlier pulse or another source.
            boolean wasBurning = isBurning(target);
            // Burning targets take about 16.7% more: 4.5 per pulse becomes about 5.25.
            float dmg = wasBurning ? perPulse * 1.1666666f : perPulse;
            target.hurt(AbilityDamage.magic(target, player), dmg);
            // Every pulse refreshes a 6-second burn at dps 1; by the merge rule it never shortens
            // a longer burn or lowers a higher dps.
            igniteEntity(player, target, 6, 1.0f);
        }
    }

    /**
     * Sends particles from the server to show the cone. It builds a basis around the look vector,
     * then samples 7 stations from 1 to 12 blocks along it with 3 random points each, widening the
     * disc from 0.6 to 2 blocks.
     */
    private static void spawnBreathParticles(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 origin = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 up = new Vec3(0, 1, 0);
        // Looking almost straight up or down makes the cross product with world up nearly zero, so
        // an X axis is used instead to keep the basis defined.
        Vec3 right = look.cross(up).normalize();
        if (right.lengthSqr() < 0.1) right = new Vec3(1, 0, 0);
        // Recomputing up from right and look makes both disc axes perpendicular to the look
        // direction.
        up = right.cross(look).normalize();

        int rings = 3, points = 6;
        double start = 1.0;
        for (int i = 0; i <= points; i++) {
            double t = i / (double) points;
            double along = start + (BREATH_LENGTH - start) * t;
            double width = BREATH_HALF_WIDTH * (0.3 + 0.7 * t);
            Vec3 center = origin.add(look.scale(along));
            for (int r = 0; r < rings; r++) {
                double angle = (Math.PI * 2.0 * r) / rings;
                // Random point inside a disc across the cone
                double radius = Math.sqrt(Math.random()) * width * 0.5;
                double theta = Math.random() * 2.0 * Math.PI;
                double dx = Math.cos(theta) * radius;
                double dy = Math.sin(theta) * radius;
                Vec3 p = center.add(right.scale(dx)).add(up.scale(dy));
                level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.01);
                // Smoke can only appear at stations 3 and 6 (t 0.5 and 1.0), with a 50% chance per
                // point.
                if (t > 0.4 && i % 3 == 0 && Math.random() < 0.5) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
        }
    }

    // ==================== ACTIVE 2: OGNENNAYA POSTUP ====================

    private static boolean useFieryStride(ServerPlayer player, Ability ability) {
        // Only the horizontal part of the unit look vector is used, so height is kept and looking
        // up or down shortens the jump: at 45° pitch a 6-block range moves about 4.24 blocks.
        Vec3 origin = player.position();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 dest = origin.add(look.x * ability.getRange(), 0, look.z * ability.getRange());

        // Clip path against blocks
        BlockHitResult hit = player.level().clip(new ClipContext(
                origin.add(0, 1, 0), dest.add(0, 1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray runs one block above the feet; on a block hit its hit point is lowered back by
        // one and becomes the destination, so the stride stops there instead of going the full
        // range.
        if (hit.getType() == HitResult.Type.BLOCK) {
            dest = hit.getLocation().subtract(0, 1, 0);
        }

        // Check if path crosses a burning enemy (detect candidates along path)
        boolean burningPath = false;
        // The bonus test uses the path's bounding box grown by 1.5 blocks, so any burning enemy in
        // that box counts, including ones off to the side of a diagonal path.
        AABB pathBox = new AABB(origin, dest).inflate(1.5);
        for (LivingEntity mob : player.level().getEntitiesOfClass(LivingEntity.class, pathBox,
                e -> e != player && e.isAlive() && !isAlly(player, e))) {
            if (isBurning(mob)) { burningPath = true; break; }
        }

        // Teleport
        player.teleportTo(dest.x, dest.y, dest.z);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.9f);

        // Arrival explosion (+3 if burning path)
        float dmg = calcDamage(player, ability) + (burningPath ? 3.0f : 0.0f);
        // Cube of side 6 around the arrival point, then a 3-block distance check between entity
        // positions. The +3 bonus is added after the passive multiplier, so it is not scaled.
        AABB arrivalBox = AABB.ofSize(player.position(), 6, 6, 6);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, arrivalBox,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int hits = 0;
        for (LivingEntity target : targets) {
            if (target.distanceTo(player) > 3.0) continue;
            target.hurt(AbilityDamage.magic(target, player), dmg);
            igniteEntity(player, target, 6, 1.0f);
            hits++;
        }

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.LAVA,
                    player.getX(), player.getY() + 0.5, player.getZ(),
                    16, 1.2, 0.6, 1.2, 0.1);
            level.sendParticles(ParticleTypes.FLAME,
                    player.getX(), player.getY() + 0.5, player.getZ(),
                    20, 1.5, 0.8, 1.5, 0.05);
        }

        // Fire trail along partial path (last 4 blocks)
        Vec3 travelled = dest.subtract(origin);
        // The trail covers at most the last 4 blocks before the destination, and a path of 0.5
        // blocks or less gets none. Example: a 6-block stride leaves fire from 2 to 6 blocks along
        // the path; a 3-block stride covers all of it.
        double travelLen = Math.min(4.0, travelled.length());
        if (travelLen > 0.5) {
            Vec3 trailEnd = dest;
            Vec3 trailStart = trailEnd.subtract(travelled.normalize().scale(travelLen));
            // Grown by 1 sideways and 0.5 vertically so the box has volume even for a path along
            // one axis; it becomes a 3-second zone at 2 per tickFireZones call.
            AABB trailBox = new AABB(trailStart, trailEnd).inflate(1.0, 0.5, 1.0);
            addFireZone(trailBox, 2.0f, 3, player);
        }

        // The hit count and bonus flag go into a literal action-bar text rather than a translation
        // key.
        player.displayClientMessage(Component.literal(
                "\u00A76\u00A7l ОГНЕННАЯ ПОСТУПЬ! \u00A77" + hits + " целей опалено"
                        + (burningPath ? " \u00A7c(+3 бонус!)" : "")), true);
        return true;
    }

    // ==================== ACTIVE 3: OGNENNЫЙ ШАР ====================
    //
    //   - 3 charges, regenerated one at a time every 6s
    //   - Single splash zone at impact (radius 2.5, ignite 5s)
    //   - Fireball is removed from the world after FIREBALL_MAX_DISTANCE without impact

    private record TrackedFireball(UUID owner, float damage, boolean meteor, boolean big,
                                   double aoeRadius, Vec3 spawnPos, double maxDistance) {}

    /**
     * Keyed by projectile entity UUID. Each record holds the owner, the damage fixed at launch,
     * the meteor and big flags, the meteor blast radius, the spawn point for range checks and the
     * range cap, where 0 means no cap.
     */
    private static final Map<UUID, TrackedFireball> TRACKED_FIREBALLS = new ConcurrentHashMap<>();

    private static final int FIREBALL_MAX_CHARGES = 3;
    /**
     * Six seconds in ticks.
     */
    private static final long FIREBALL_CHARGE_REGEN_TICKS = 6 * 20L;
    private static final double FIREBALL_MAX_DISTANCE = 48.0;
    /** AoE radius at every fireball impact. */
    private static final double FIREBALL_SPLASH_RADIUS = 2.5;
    private static final double FIREBALL_BASE_SPEED = 1.6;
    /** Shot speed. */
    private static final double FIREBALL_SPEED = 2.08;
    /**
     * Charge count per player; a missing entry means full, which is why every reader uses
     * getOrDefault with the maximum.
     */
    private static final java.util.Map<UUID, Integer> FIREBALL_CHARGES = new ConcurrentHashMap<>();
    /**
     * Tick at which the next charge arrives. Because charges change only in useFireball and
     * tickFireballCharges, an entry exists exactly while the player holds fewer than 3.
     */
    private static final java.util.Map<UUID, Long> FIREBALL_NEXT_CHARGE = new ConcurrentHashMap<>();

    /** Returns Vulcan's current charge count (default = max for first-time players). */
    public static int getFireballCharges(net.minecraft.world.entity.player.Player player) {
        return FIREBALL_CHARGES.getOrDefault(player.getUUID(), FIREBALL_MAX_CHARGES);
    }

    public static int getFireballMaxCharges() { return FIREBALL_MAX_CHARGES; }

    /**
     * Returns 0.0..1.0 progress toward the next charge. 1.0 when all charges
     * are full.
     */
    public static float getFireballChargeProgress(net.minecraft.world.entity.player.Player player) {
        // Fraction of the current regen step done. Example: 30 ticks left of 120 gives 1 − 30/120
        // = 0.75. No timer, or a timer that is due but not yet handled by tickFireballCharges,
        // gives 1.0.
        Long next = FIREBALL_NEXT_CHARGE.get(player.getUUID());
        if (next == null) return 1.0f;
        long now = player.level().getGameTime();
        long remaining = next - now;
        if (remaining <= 0) return 1.0f;
        return 1.0f - (remaining / (float) FIREBALL_CHARGE_REGEN_TICKS);
    }

    private static boolean useFireball(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();
        // Order matters: the charge check runs before mana is spent, and mana is spent before a
        // charge is taken, so a refused cast costs neither.
        int charges = FIREBALL_CHARGES.getOrDefault(uuid, FIREBALL_MAX_CHARGES);
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.no_fireball_charges"), true);
            return false;
        }

        if (!PlayerStatsData.consumeMana(player, ability.getManaCost())) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.not_enough_mana_simple"), true);
            return false;
        }

        // Consume one charge and start its regen timer (only if we were full before)
        int newCharges = charges - 1;
        // The regen timer starts only when leaving a full stack; if a charge is already
        // regenerating its timer keeps running. Example: three casts at tick 0 leave 0 charges,
        // with charges returning at 120, 240 and 360.
        boolean wasFull = charges >= FIREBALL_MAX_CHARGES;
        FIREBALL_CHARGES.put(uuid, newCharges);
        if (wasFull) {
            FIREBALL_NEXT_CHARGE.put(uuid, player.level().getGameTime() + FIREBALL_CHARGE_REGEN_TICKS);
        }
        // The client gets the new count and the next regen tick straight away.
        sendFireballChargesSync(player);

        if (player.level() instanceof ServerLevel sl) {
            Vec3 spawn = player.getEyePosition();
            Vec3 look = player.getLookAngle().normalize();
            // Initial speed is 2.08 blocks per tick along the look direction, from the eye
            // position.
            Vec3 vel = look.scale(FIREBALL_SPEED);
            SmallFireball fb = new SmallFireball(sl, spawn.x, spawn.y, spawn.z, vel);
            fb.setDeltaMovement(vel);
            // Computed at cast without the Ashen Fury multiplier; onFireballImpact applies the
            // multiplier for the owner's surroundings at the moment of impact.
            float dmg = DamageCalculator.calculateDamage(player, ability);
            // Registered before addFreshEntity, so isTrackedFireball already knows the projectile
            // when it enters the world.
            TRACKED_FIREBALLS.put(fb.getUUID(), new TrackedFireball(
                    uuid, dmg, false, false, 0.0, spawn, FIREBALL_MAX_DISTANCE));
            sl.addFreshEntity(fb);
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0f, 1.3f);
        }
        return true;
    }

    /** Called per-tick per-player to advance pending charge regenerations. */
    public static void tickFireballCharges(ServerPlayer player) {
        // Grants at most one charge per call. If the new count is still below the cap, the next
        // charge is timed from this tick; reaching 3 drops the timer, so progress reads 1.0. A
        // sync packet is sent after every grant.
        UUID uuid = player.getUUID();
        Long next = FIREBALL_NEXT_CHARGE.get(uuid);
        if (next == null) return;
        long now = player.level().getGameTime();
        if (now < next) return;

        int current = FIREBALL_CHARGES.getOrDefault(uuid, FIREBALL_MAX_CHARGES);
        int newCharges = Math.min(FIREBALL_MAX_CHARGES, current + 1);
        FIREBALL_CHARGES.put(uuid, newCharges);

        if (newCharges < FIREBALL_MAX_CHARGES) {
            // Stack: next regen continues from the moment we just filled this charge
            FIREBALL_NEXT_CHARGE.put(uuid, now + FIREBALL_CHARGE_REGEN_TICKS);
        } else {
            FIREBALL_NEXT_CHARGE.remove(uuid);
        }
        sendFireballChargesSync(player);
    }

    /**
     * Sends the current count, the cap, the next regen tick or -1 when none is pending, and the
     * regen length in ticks.
     */
    private static void sendFireballChargesSync(ServerPlayer player) {
        UUID uuid = player.getUUID();
        int current = FIREBALL_CHARGES.getOrDefault(uuid, FIREBALL_MAX_CHARGES);
        Long next = FIREBALL_NEXT_CHARGE.get(uuid);
        PacketDistributor.sendToPlayer(player,
                new SyncFireballChargesPacket(
                        current, FIREBALL_MAX_CHARGES,
                        next != null ? next : -1L,
                        (int) FIREBALL_CHARGE_REGEN_TICKS));
    }

    /** Despawn fireballs that flew past their max distance without a block/entity hit. */
    public static void tickFireballDistance(ServerLevel level) {
        // Range is enforced only for entries with a positive max distance, so meteors are never
        // removed here. A UUID that does not resolve in this level drops its entry; a projectile
        // at least 48 blocks in a straight line from its spawn is discarded with a smoke puff and
        // deals no damage.
        if (TRACKED_FIREBALLS.isEmpty()) return;
        Iterator<Map.Entry<UUID, TrackedFireball>> it = TRACKED_FIREBALLS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrackedFireball> e = it.next();
            TrackedFireball data = e.getValue();
            if (data.maxDistance() <= 0) continue; // meteors have no range cap
            var ent = level.getEntity(e.getKey());
            if (ent == null) { it.remove(); continue; }
            double traveled = ent.position().distanceTo(data.spawnPos());
            if (traveled >= data.maxDistance()) {
                // Reclaim: small smoke puff, despawn (no aoe)
                level.sendParticles(ParticleTypes.SMOKE, ent.getX(), ent.getY(), ent.getZ(),
                        4, 0.1, 0.1, 0.1, 0.01);
                ent.discard();
                it.remove();
            }
        }
    }

    /**
     * Lets callers tell this file's projectiles apart from other entities before calling
     * onFireballImpact.
     */
    public static boolean isTrackedFireball(UUID entityUuid) {
        return TRACKED_FIREBALLS.containsKey(entityUuid);
    }

    /** Called when a tracked fireball hits a block / entity. */
    public static void onFireballImpact(ServerLevel level, Entity projectile, HitResult hitResult) {
        // Removing the record first makes each projectile resolve at most once; an untracked
        // projectile or a repeat call does nothing.
        TrackedFireball data = TRACKED_FIREBALLS.remove(projectile.getUUID());
        if (data == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.owner());
        Vec3 p = hitResult.getLocation();

        // Effect sizes follow the type: 10 flames for a fireball, 20 for a meteor, 40 for the big
        // meteor, with sound volume and pitch chosen the same way.
        level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z,
                data.meteor() ? (data.big() ? 40 : 20) : 10, 0.3, 0.3, 0.3, 0.05);
        level.sendParticles(ParticleTypes.LAVA, p.x, p.y, p.z,
                data.meteor() ? 10 : 4, 0.2, 0.2, 0.2, 0.05);

        level.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS,
                data.meteor() ? (data.big() ? 2.0f : 1.3f) : 0.8f,
                data.meteor() ? (data.big() ? 0.6f : 0.9f) : 1.2f);

        // Effects play even with the owner offline, but damage and fire zones need an online
        // owner.
        if (owner == null) return;
        float dpMult = getAshenFuryDamageMultiplier(owner);

        if (!data.meteor()) {
            // Cube of side 5 for the query, then a true 2.5-block distance check from the hit
            // point to each entity's feet. Every non-ally in range takes the launch damage times
            // the current multiplier and a 5-second burn.
            double r = FIREBALL_SPLASH_RADIUS;
            AABB splash = AABB.ofSize(p, r * 2, r * 2, r * 2);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, splash,
                    le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
                if (target.position().distanceTo(p) > r) continue;
                target.hurt(AbilityDamage.magic(target, owner), data.damage() * dpMult);
                igniteEntity(owner, target, 5, 1.0f);
            }
            return;
        }
        // Meteor impact: AoE explosion + ground-fire zone
        AABB blast = AABB.ofSize(p, data.aoeRadius() * 2, data.aoeRadius() * 2, data.aoeRadius() * 2);
        // The meteor blast uses the stored radius, 3 for normal meteors and 4 for the big one,
        // with the same cube-then-distance filtering.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, blast,
                le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
            double dist = e.position().distanceTo(p);
            if (dist > data.aoeRadius()) continue;
            // The +4 for burning targets is added before the multiplier. Example: 8 base with 2
            // burning enemies near the owner (×1.10) deals (8 + 4) × 1.10 = 13.2 to a burning
            // target and 8.8 to one that is not.
            float dmg = (data.damage() + (isBurning(e) ? 4.0f : 0.0f)) * dpMult;
            e.hurt(AbilityDamage.magic(e, owner), dmg);
            // The big meteor burns for 10 seconds, others for 6, both at 2 per tickBurning call.
            igniteEntity(owner, e, data.big() ? 10 : 6, 2.0f);
        }
        // Flat zone as wide as the blast and 1 block tall, centered on the hit point so it reaches
        // half a block above and below it; it burns for 10 seconds at 2 per tickFireZones call.
        AABB groundZone = AABB.ofSize(p, data.aoeRadius() * 2, 1.0, data.aoeRadius() * 2);
        addFireZone(groundZone, 2.0f, 10, owner);
    }

    // ==================== ACTIVE 4: VULKANICHESKIY GNEV ====================

    private static final class VolcanoInstance {
        /**
         * Mutable state for one volcano. tickVolcanoes updates nextShotTick in place on the object
         * stored in the map.
         */
        Vec3 pos; float hp; long expireTick; long nextShotTick; UUID owner;
        VolcanoInstance(Vec3 p, float hp, long expire, long nextShot, UUID owner) {
            this.pos = p; this.hp = hp; this.expireTick = expire;
            this.nextShotTick = nextShot; this.owner = owner;
        }
    }
    /**
     * One volcano per owner UUID; casting again replaces the entry, so the earlier volcano
     * disappears without exploding.
     */
    private static final Map<UUID, VolcanoInstance> VOLCANOES = new ConcurrentHashMap<>();

    private static boolean useVolcanicWrath(ServerPlayer player, Ability ability) {
        // Placed 3 blocks along the full look vector, so pitch changes its height too; no ground
        // snapping is done.
        Vec3 spawn = player.position().add(player.getLookAngle().normalize().scale(3));
        long now = player.level().getGameTime();
        // Lives 240 ticks (12s) and first fires 40 ticks (2s) after casting.
        VOLCANOES.put(player.getUUID(),
                new VolcanoInstance(spawn, 30.0f, now + 12 * 20L, now + 40L, player.getUUID()));

        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LAVA,
                    spawn.x, spawn.y + 0.2, spawn.z, 20, 0.5, 0.2, 0.5, 0.1);
            sl.playSound(null, spawn.x, spawn.y, spawn.z,
                    SoundEvents.LAVA_POP, SoundSource.PLAYERS, 1.5f, 0.7f);
        }
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.volcanic_wrath"), true);
        return true;
    }

    /**
     * A volcano ends with an explosion when its owner is offline, its time is up or its health is
     * at or below zero. Otherwise it shows particles and, when due, fires and schedules the next
     * shot 40 ticks after the current tick.
     */
    public static void tickVolcanoes(ServerLevel level) {
        if (VOLCANOES.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, VolcanoInstance>> it = VOLCANOES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, VolcanoInstance> e = it.next();
            VolcanoInstance v = e.getValue();
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(v.owner);
            if (owner == null || now >= v.expireTick || v.hp <= 0) {
                explodeVolcano(level, v, owner);
                it.remove();
                continue;
            }
            // Ambient particles
            level.sendParticles(ParticleTypes.LAVA, v.pos.x, v.pos.y + 0.3, v.pos.z,
                    3, 0.4, 0.2, 0.4, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, v.pos.x, v.pos.y + 0.5, v.pos.z,
                    2, 0.3, 0.6, 0.3, 0.01);
            // Shoot every 2s
            if (now >= v.nextShotTick) {
                v.nextShotTick = now + 40L;
                fireVolcanoShot(level, owner, v);
            }
        }
    }

    /**
     * Picks the nearest non-ally by squared distance inside a box reaching 12 blocks sideways and
     * 6 up or down. The hit is a fixed 4 damage, not scaled by DamageCalculator or Ashen Fury,
     * plus a 5-second burn. With no target nothing happens, and the next shot is still 2s away
     * because the caller already moved it.
     */
    private static void fireVolcanoShot(ServerLevel level, ServerPlayer owner, VolcanoInstance v) {
        AABB reach = AABB.ofSize(v.pos, 24, 12, 24);
        LivingEntity target = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
                le -> le.isAlive() && !isAlly(owner, le) && le != owner)) {
            double d = e.position().distanceToSqr(v.pos);
            if (d < bestDist) { bestDist = d; target = e; }
        }
        if (target == null) return;
        target.hurt(AbilityDamage.magic(target, owner), 4.0f);
        igniteEntity(owner, target, 5, 1.0f);
        // Visual ray
        Vec3 dir = target.position().subtract(v.pos);
        // Nine flame points from the volcano to the target's feet, raised half a block.
        int steps = 8;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = v.pos.add(dir.scale(i / (double) steps));
            level.sendParticles(ParticleTypes.FLAME, p.x, p.y + 0.5, p.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * The blast visuals always play. With an online owner it also deals a fixed 8 damage and a
     * 4-second burn to non-allies within 4 blocks.
     */
    private static void explodeVolcano(ServerLevel level, VolcanoInstance v, ServerPlayer owner) {
        level.sendParticles(ParticleTypes.EXPLOSION, v.pos.x, v.pos.y + 0.3, v.pos.z,
                3, 0.5, 0.3, 0.5, 0);
        level.playSound(null, v.pos.x, v.pos.y, v.pos.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.2f, 0.8f);
        if (owner == null) return;
        AABB blast = AABB.ofSize(v.pos, 8, 8, 8);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, blast,
                le -> le.isAlive() && le != owner && !isAlly(owner, le))) {
            if (e.position().distanceTo(v.pos) > 4.0) continue;
            e.hurt(AbilityDamage.magic(e, owner), 8.0f);
            igniteEntity(owner, e, 4, 1.0f);
        }
    }

    // ==================== ULTIMATE: METEORITNYY DOZHD ====================
    //
    // 12 meteors land in radius 10 of look-target over 6s.
    // Each meteor: 8 dmg in radius 3 (+4 if burning) + creates a 10s ground-fire zone.
    // Blocks NOT destroyed — just damage + ignite.

    private static final class MeteorSchedule {
        /**
         * One pending meteor: launch tick, target column, owner, damage and the big flag. Height
         * is not stored; launchMeteor resolves it from the heightmap.
         */
        final long fireTick;
        final double x, z;
        final UUID owner;
        final float baseDamage;
        final boolean big;
        private MeteorSchedule(long fireTick, double x, double z, UUID owner, float damage, boolean big) {
            this.fireTick = fireTick; this.x = x; this.z = z;
            this.owner = owner; this.baseDamage = damage; this.big = big;
        }
        /**
         * Shared by all players' meteors; copy-on-write so tickMeteors can walk a snapshot while
         * removing due entries and while casts add new ones.
         */
        static final List<MeteorSchedule> QUEUE = new CopyOnWriteArrayList<>();

        static void schedule(long fireTick, double x, double z, UUID owner, float damage, boolean big) {
            QUEUE.add(new MeteorSchedule(fireTick, x, z, owner, damage, big));
        }
    }

    /**
     * Builds the whole shower at cast time. The landing center, the base damage and all 12 launch
     * times are fixed now and do not follow later movement or stat changes. Without a ServerLevel
     * it returns false.
     */
    private static boolean useMeteorRain(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        Vec3 eye = player.getEyePosition();
        // Ray-traced impact: walk the look direction until we hit a solid block (max 60 blocks)
        double maxRange = 60.0;
        Vec3 lookEnd = eye.add(player.getLookAngle().scale(maxRange));
        HitResult hit = player.level().clip(new ClipContext(
                eye, lookEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the center is the end of the 60-block ray, which may be in mid-air; only its x
        // and z are used, because launchMeteor finds the ground itself.
        Vec3 target = (hit.getType() == HitResult.Type.BLOCK)
                ? hit.getLocation() : lookEnd;

        float baseDmg = DamageCalculator.calculateDamage(player, ability);

        UUID ownerId = player.getUUID();
        double radius = ability.getRange();
        int total = 12;

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.meteor_shower"), true);

        // Fixed-interval spawns at random positions in the radius; the last (12th) is big.
        RandomSource rng = player.getRandom();
        for (int i = 0; i < total; i++) {
            boolean big = (i == total - 1);
            // Schedule: uniform spacing across 6 seconds, no jitter
            long fireAt = level.getGameTime() + (long) ((i / (double) (total - 1)) * (6.0) * 20);
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // Distance is uniform over the radius rather than its square root, so meteors land
            // more densely near the center than at the rim.
            double dist = rng.nextDouble() * radius;
            double tx = target.x + Math.cos(angle) * dist;
            double tz = target.z + Math.sin(angle) * dist;
            MeteorSchedule.schedule(fireAt, tx, tz, ownerId, baseDmg, big);
        }
        return true;
    }

    /**
     * Launches every queued meteor whose tick has come. The iterator walks a snapshot, so removing
     * from the list inside the loop skips nothing.
     */
    public static void tickMeteors(ServerLevel level) {
        if (MeteorSchedule.QUEUE.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<MeteorSchedule> it = MeteorSchedule.QUEUE.iterator();
        while (it.hasNext()) {
            MeteorSchedule m = it.next();
            if (now < m.fireTick) continue;
            // CopyOnWriteArrayList iterators don't support remove()
            MeteorSchedule.QUEUE.remove(m);
            launchMeteor(level, m);
        }
    }

    private static void launchMeteor(ServerLevel level, MeteorSchedule m) {
        // Spawned 30 blocks above the ground at the target column.
        BlockPos groundPos = findGroundLevel(level, (int) Math.round(m.x), (int) Math.round(m.z));
        double fallHeight = 30.0;
        Vec3 from = new Vec3(m.x, groundPos.getY() + fallHeight, m.z);
        // Straight down; the big meteor falls faster.
        double speed = m.big ? 2.2 : 1.8;
        Vec3 vel = new Vec3(0, -speed, 0);

        SmallFireball fb = new SmallFireball(level, from.x, from.y, from.z, vel);
        fb.setDeltaMovement(vel);

        // Visual: lava burst at the spawn point of the big meteor
        if (m.big) {
            level.sendParticles(ParticleTypes.LAVA, from.x, from.y, from.z,
                    6, 0.4, 0.2, 0.4, 0.02);
        }
        // The big meteor gets radius 4 and a fixed 15 damage in place of the scheduled base;
        // others get radius 3 and the base damage.
        double aoeR = m.big ? 4.0 : 3.0;
        // maxDistance 0 exempts meteors from tickFireballDistance, and the meteor flag sends their
        // impact to the blast branch of onFireballImpact.
        TRACKED_FIREBALLS.put(fb.getUUID(),
                new TrackedFireball(m.owner, m.big ? 15.0f : m.baseDamage, true, m.big, aoeR, from, 0));
        level.addFreshEntity(fb);
    }

    private static BlockPos findGroundLevel(ServerLevel level, int x, int z) {
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                new BlockPos(x, 0, z));
    }

    // ==================== HELPERS ====================

    private static boolean isVulcan(Player player) {
        // Character ids compare case-insensitively; a player with no character is not Vulcan.
        String cid = PlayerCharacterData.getCharacterForPlayer(player);
        return cid != null && cid.equalsIgnoreCase("vulcan");
    }

    /**
     * Anything AttackTargetFilter says to skip is treated as an ally by every Vulcan ability here.
     */
    private static boolean isAlly(Player player, LivingEntity entity) {
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    /**
     * Reads the registered Vulcan definition, whichever player is passed, and returns the first
     * ability with exactly this id, or null.
     */
    private static Ability findAbility(Player player, String id) {
        var character = CharacterRegistry.getCharacter("vulcan");
        if (character == null) return null;
        return character.getAbilities().stream()
                .filter(a -> a.getId().equals(id)).findFirst().orElse(null);
    }
}
