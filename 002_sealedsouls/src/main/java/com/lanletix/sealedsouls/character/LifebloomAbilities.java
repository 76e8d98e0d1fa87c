/*
 * Runs the server-side logic of the lifebloom support character in a NeoForge mod. create builds
 * its definition with one passive and five castable abilities, useAbility dispatches casts by
 * ability id, and tickPassive runs the per-player passive heal and petal trail. Effects that last
 * over time are stored in static collections shared by all players and levels: vine buffs keyed by
 * the target's UUID, bloom and tree zones keyed by the caster's UUID, and a list of bloom flowers.
 * tickGlobal advances them one level at a time using wall-clock milliseconds, while particle
 * cadence and the passive cooldown use game ticks. onPlayerLoggedOut and clearPlayerState drop a
 * player's entries and strip the attribute modifiers those effects added.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * Лайфблум - саппорт, дарит союзникам силу природы
 */
public class LifebloomAbilities {

    /**
     * Fixed id of the transient movement-speed modifier from Protective Vines. Because the id is
     * constant, applyVineSpeedBuff can replace an existing copy instead of stacking, and
     * tickGlobal, onPlayerLoggedOut and clearPlayerState can remove it by id alone.
     */
    private static final ResourceLocation VINE_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "vine_speed");
    /**
     * Fixed id of the Bloom attack-speed modifier. The per-second pulse re-applies it, and removal
     * by this id in several places lifts it no matter which bloom zone added it.
     */
    private static final ResourceLocation BLOOM_ATTACK_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "bloom_attack_speed");

    // Защитные лозы по UUID цели: если щит цели будет сбит — срабатывает замедление врагов
    private static final Map<UUID, VineBuff> VINES_END = new HashMap<>();

    /**
     * Entry in VINES_END, which is keyed by the target's UUID, so a later cast on the same target
     * replaces the entry and resets triggered. entity is kept so the speed modifier can be removed
     * and the shield checked, caster is used to find the owner for the enemy test, and end is a
     * System.currentTimeMillis deadline.
     */
    private static class VineBuff {
        final LivingEntity entity;
        final UUID caster;
        final long end;
        /**
         * Set by onVinesShieldBroken before anything else runs, so the slow fires at most once per
         * entry even when the caster is offline and nothing is slowed.
         */
        boolean triggered;
        VineBuff(LivingEntity entity, UUID caster, long end) {
            this.entity = entity;
            this.caster = caster;
            this.end = end;
        }
    }

    // Активные зоны Цветения
    private static final Map<UUID, BloomZone> BLOOM_ZONES = new HashMap<>();

    // Активые зоны "Дерево жизни" (ULTIMATE)
    private static final Map<UUID, TreeZone> TREE_ZONES = new HashMap<>();

    // "Цветы-на-счастье" — поднимаемые союзниками бонусные хилки, появляются вместе с зоной Цветения.
    // 5 штук вокруг кастера, исчезают через 15 сек, восстанавливают 3 хп при подборе.
    private static final List<BloomFlower> BLOOM_FLOWERS = new ArrayList<>();
    /**
     * Flowers sit on evenly spaced base angles 2π/5 ≈ 1.257 rad apart; useBloom adds up to 0.8 rad
     * of random jitter to each one.
     */
    private static final int BLOOM_FLOWER_COUNT = 5;
    /**
     * Each flower lands a random horizontal distance from the caster in [1.5, 4.5) blocks, at the
     * caster's feet height.
     */
    private static final double BLOOM_FLOWER_MIN_DIST = 1.5;
    private static final double BLOOM_FLOWER_MAX_DIST = 4.5;
    /**
     * Lifetime in wall-clock ms; with the orb_sun signature it becomes round(15000 × 1.5) = 22500
     * ms.
     */
    private static final long BLOOM_FLOWER_LIFETIME_MS = 15000L;
    /**
     * Used to inflate a zero-size box on each axis, so pickup happens inside a 2×2×2 cube around
     * the flower point, not a sphere.
     */
    private static final double BLOOM_FLOWER_PICKUP_RADIUS = 1.0;
    /**
     * Amount passed to AccessoryMechanics.healAlly when a flower is picked up, so any scaling that
     * method applies also applies here.
     */
    private static final float BLOOM_FLOWER_HEAL = 3.0f;

    // Сигнатуры
    private static final double SIG_FLOWER_LIFETIME_MULT = 1.5;     // orb_sun
    /**
     * orb_bone aura: once every 40 game ticks, an unpicked flower heals 1 to every wounded ally in
     * a cube inflated by 2.5 around it.
     */
    private static final float SIG_FLOWER_AURA_HEAL = 1.0f;         // orb_bone
    private static final double SIG_FLOWER_AURA_RADIUS = 2.5;
    private static final int SIG_FLOWER_AURA_INTERVAL = 40;
    /**
     * orb_venom: enemies within a bounding box inflated by 8 are counted; each poisoned one adds
     * 0.5, capped at 2, so 3 poisoned give 1.5 and 5 give 2.0.
     */
    private static final double SIG_POISON_RADIUS = 8.0;            // orb_venom
    private static final float SIG_POISON_HEAL_PER_ENEMY = 0.5f;
    private static final float SIG_POISON_HEAL_CAP = 2.0f;

    // --- Визуал: частицы ---
    private static final int BLOOM_FLOWER_PARTICLE_INTERVAL = 5;    // период частиц цветка
    /**
     * The petal trail only runs on game ticks divisible by 4.
     */
    private static final int TRAIL_INTERVAL_TICKS = 4;              // лепестки-след
    /**
     * Squared horizontal displacement per tick; 0.0025 is 0.05 blocks per tick, so standing still
     * or tiny nudges leave no trail.
     */
    private static final double TRAIL_MIN_SPEED_SQR = 0.0025;
    /**
     * Shield losses in the last 250 ms before a vine entry's end are not counted as breaks by
     * tickGlobal.
     */
    private static final long VINES_BREAK_GRACE_MS = 250L;

    /**
     * Bloom zone that stays at the cast position and does not follow the caster. nextPulseAt is
     * advanced by 1000 ms per heal pulse, and lastAffected remembers who got the attack-speed buff
     * on the previous pulse so it can be taken away on exit or expiry.
     */
    private static class BloomZone {
        final Vec3 center;
        final ServerLevel level;
        final UUID owner;
        final long expireAt;
        long nextPulseAt;
        /**
         * Replaced with a new set after every pulse in tickBloomZone.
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

    // Зона "Дерево жизни" вокруг кастующего.
    private static class TreeZone {
        /**
         * Fixed at the caster's position when the windup finishes; the zone does not move with the
         * player.
         */
        final Vec3 center;
        final ServerLevel level;
        final UUID owner;
        final long expireAt;
        /**
         * Starts equal to the spawn time, so the first heal pulse fires on the first tickGlobal
         * call for that level after spawning.
         */
        long nextPulseAt;

        TreeZone(Vec3 center, ServerLevel level, UUID owner, long expireAt, long nextPulseAt) {
            this.center = center;
            this.level = level;
            this.owner = owner;
            this.expireAt = expireAt;
            this.nextPulseAt = nextPulseAt;
        }
    }

    // Цветок Цветения: позиция, владелец, лепестковый цвет, момент исчезновения.
    private static class BloomFlower {
        final ServerLevel level;
        final Vec3 pos;
        final UUID owner;
        final long expireAt;
        /**
         * Set from PETAL_COLORS by index i % 3, so the five flowers cycle pink, yellow, white,
         * pink, yellow.
         */
        final DustParticleOptions petalColor;

        BloomFlower(ServerLevel level, Vec3 pos, UUID owner, long expireAt,
                    DustParticleOptions petalColor) {
            this.level = level;
            this.pos = pos;
            this.owner = owner;
            this.expireAt = expireAt;
            this.petalColor = petalColor;
        }
    }

    // --- Цвета для цветка/частиц ---
    private static final DustParticleOptions PETAL_PINK =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.75f), 0.9f);
    private static final DustParticleOptions PETAL_YELLOW =
            new DustParticleOptions(new Vector3f(1.0f, 0.9f, 0.3f), 0.9f);
    private static final DustParticleOptions PETAL_WHITE =
            new DustParticleOptions(new Vector3f(1.0f, 1.0f, 0.95f), 0.9f);
    private static final DustParticleOptions LEAF_GREEN =
            new DustParticleOptions(new Vector3f(0.35f, 0.8f, 0.3f), 0.8f);
    private static final DustParticleOptions HEAL_GREEN =
            new DustParticleOptions(new Vector3f(0.45f, 1.0f, 0.45f), 1.3f);
    /**
     * Indexed at random per trail step and by i % length for bloom flowers; adding a color changes
     * both without further edits.
     */
    private static final DustParticleOptions[] PETAL_COLORS = {
            PETAL_PINK, PETAL_YELLOW, PETAL_WHITE
    };

    // --- RGB-цвета для dust-частиц VfxUtil и силуэтов RibbonUtil ---
    private static final int LEAF_RGB   = 0x59CC4D;     // сочный зелёный — корни/трава
    private static final int PETAL_RGB  = 0xFF8CBF;     // розовый — бутоны Цветения
    private static final int POLLEN_RGB = 0xFFE64D;     // золотая пыльца
    /**
     * Lifetime argument handed to RibbonUtil.silhouette for the Roots of Nature cast.
     */
    private static final int ROOTS_SILHOUETTE_LIFE = 14;
    // Дерево жизни: силуэт от светло-лиственного к золотистому,
    // появляется после windup в 4 тика.
    private static final int TREE_WINDUP_TICKS = 4;
    private static final int TREE_SILHOUETTE_RGB    = 0xB8F5A0;  // светлый лиственный
    private static final int TREE_SILHOUETTE_RGB_TO = 0xFFF3C4;  // золотистая вспышка
    private static final int TREE_SILHOUETTE_LIFE = 36;
    private static final double TREE_SILHOUETTE_START_Y = 0.8;

    /**
     * Builds the character definition. The tooltip strings repeat numbers that the handlers below
     * either read back from the ability or hard-code, so changing only one side makes them
     * disagree; for example the bloom radius 5, the tree radius 10 and the 8 s and 10 s durations
     * are literals in the zone code.
     */
    public static Character create() {
        // Passive; useAbility has no case for it, and its effect lives entirely in tickPassive.
        Ability healingAura = new Ability("healing_aura", "Целительная аура",
                "Каждые §e4с§7 ближайший союзник в радиусе 6 блоков восстанавливает §a2 хп§7. " +
                        "Если союзников рядом нет — Живоцвет исцеляет себя на §a1 хп§7.",
                0, AbilityType.PASSIVE);

        // useHealingPulse reads its radius from getRange and its base heal from getBaseDamage; the
        // 2 magic damage to enemies is a literal in that method.
        Ability healingPulse = new Ability("healing_pulse", "Исцеляющий импульс",
                "Волна природы радиусом 6 блоков: союзники §a+6 (+маг. бонус) хп§7 и снятие замедлений, " +
                        "враги получают §d2 маг. урона§7. КД: 14с. Мана: 30",
                14, AbilityType.ACTIVE, 30, 6, false, DamageType.HEAL, 6);

        // getRange here is the aim distance passed to getAllyTarget; the 8-point shield and the 6
        // s base duration are literals in useProtectiveVines.
        Ability protectiveVines = new Ability("protective_vines", "Защитные лозы",
                "Союзник под прицелом (до 12 блоков; если ни на кого не смотришь — ты сам) " +
                        "получает щит §b8 хп§7 и §a+15% скорости§7 на §e6с§7. Если щит будет разрушен — " +
                        "враги в радиусе 4 блоков получают §eзамедление на 3с§7. " +
                        "КД: 20с. Мана: 45",
                20, AbilityType.ACTIVE, 45, 12, true, DamageType.HEAL, 0);

        // getRange is the aim distance used by getLookPosition; the 4-block area radius is a
        // literal, and the base damage is added to the magic bonus.
        Ability rootsOfNature = new Ability("roots_of_nature", "Корни природы",
                "В выбранной точке (радиус 4): враги получают §d3 (+маг. бонус) маг. урона§7 и " +
                        "§eзамедление 60% на 4с§7, союзники внутри получают §aРегенерацию II на 4с§7. " +
                        "КД: 16с. Мана: 40",
                16, AbilityType.ACTIVE, 40, 10, false, DamageType.MAGIC, 3);

        // The 5 passed here is not read by the zone code; tickBloomZone uses its own literal
        // radius 5.
        Ability bloom = new Ability("bloom", "Цветение",
                "Создаёт цветок на §e8с§7. Союзники в радиусе 5 блоков восстанавливают §a2.5 хп§7 " +
                        "каждую секунду и получают §a+15% скорости атаки§7. Вокруг распускаются 5 цветов на §e15с§7: " +
                        "раненый союзник, наступив на цветок, подбирает его и восстанавливает §a3 хп§7. " +
                        "КД: 24с. Мана: 60",
                24, AbilityType.ACTIVE, 60, 5, false, DamageType.HEAL, 0);

        // Ultimate; its zone appears only after the windup in useTreeOfLife, and tickTreeZone and
        // finishTreeZone hard-code radius 10, 3 hp per pulse and the final 8 hp.
        Ability treeOfLife = new Ability("tree_of_life", "Дерево жизни",
                "На §e10с§7 союзники в радиусе 10 блоков получают §a3 хп/сек§7 и §a20% сопротивления урону§7, " +
                        "враги §eзамедляются§7. По окончании — ещё §a+8 хп§7 союзникам. КД: 80с. Мана: 160",
                80, AbilityType.ULTIMATE, 160, 10, false, DamageType.HEAL, 0);

        List<Ability> abilities = Arrays.asList(
                healingAura, healingPulse, protectiveVines, rootsOfNature, bloom, treeOfLife
        );

        return new Character(
                "lifebloom",
                "Живоцвет",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/lifebloom.png"),
                abilities,
                "Саппорт, дарующий союзникам силу природы",
                "Дитя леса, чьё цветение исцеляет раны и возрождает жизнь",
                20,
                2,
                220,
                0,
                CharacterClass.SUPPORT,
                2
        );
    }

    /**
     * Entry point for casts. It returns false on the client, for a non-server player, or for an
     * unmatched id such as the passive healing_aura; every handler below returns true
     * unconditionally.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer sp)) return false;

        return switch (ability.getId()) {
            case "healing_pulse" -> useHealingPulse(sp, ability);
            case "protective_vines" -> useProtectiveVines(sp, ability);
            case "roots_of_nature" -> useRootsOfNature(sp, ability);
            case "bloom" -> useBloom(sp, ability);
            case "tree_of_life" -> useTreeOfLife(sp, ability);
            default -> false;
        };
    }

    /**
     * Called per player; exits at once unless the player's selected character is lifebloom,
     * compared case-insensitively and with null treated as not selected.
     */
    public static void tickPassive(Player player) {
        if (player.level().isClientSide()) return;
        String selected = PlayerCharacterData.getCharacterForPlayer(player);
        if (selected == null || !selected.equalsIgnoreCase("lifebloom")) return;

        // Лепестки-след — независимо от кулдауна пассивки.
        tickFlowerTrail(player);

        // The trail call above sits before this check so it keeps running every 4 ticks even while
        // the heal is on cooldown.
        if (PlayerSessionData.isPassiveOnCooldown(player)) return;
        // Next heal is allowed 80 game ticks later, 4 s at the normal 20 ticks per second.
        PlayerSessionData.setPassiveCooldown(player, player.level().getGameTime() + 80);

        // Ищем ближайшего союзника в радиусе 6 блоков
        LivingEntity closest = findNearestAlly(player, 6);

        // An ally is healed 2 through healAlly, while the self-heal below calls player.heal(1)
        // directly and so skips whatever healAlly adds.
        if (closest != null) {
            AccessoryMechanics.healAlly(player, closest, 2);
            spawnHealParticles(player, closest.position(), 6);
            spawnHealedMarker(closest);
        } else {
            // Нет союзников — хилится сам на 1 хп
            player.heal(1);
            spawnHealParticles(player, player.position(), 4);
        }
    }

    /**
     * Пассивный след Лепестков-на-счастье: когда Живоцвет двигается по земле
     * (не крадётся и не висит в воздухе), под ногами спавнятся 1 лепестковый dust +
     * 1 зелёный лист. Лёгкий заметный след, не спам — отсекается частота
     * срабатывания и скорость игрока.
     */
    private static void tickFlowerTrail(Player player) {
        // Particles need the server level's sendParticles; the client side never gets past here.
        if (!(player.level() instanceof ServerLevel level)) return;
        if (level.getGameTime() % TRAIL_INTERVAL_TICKS != 0L) return;
        if (!player.onGround() || player.isShiftKeyDown() || player.isInvisible()
                || player.isSpectator()) return;
        // xo and zo hold the previous tick's position, so this is the horizontal distance moved in
        // one tick. Example: moving 0.1 blocks along x gives 0.01, above the 0.0025 threshold;
        // moving 0.04 gives 0.0016 and no trail.
        double dx = player.getX() - player.xo;
        double dz = player.getZ() - player.zo;
        if ((dx * dx + dz * dz) < TRAIL_MIN_SPEED_SQR) return;
        // One random petal color per trail step, so the trail mixes all three colors.
        DustParticleOptions petal = PETAL_COLORS[player.getRandom().nextInt(PETAL_COLORS.length)];
        level.sendParticles(petal, player.getX(), player.getY() + 0.08, player.getZ(),
                1, 0.25, 0.0, 0.25, 0.0);
        level.sendParticles(LEAF_GREEN, player.getX(), player.getY() + 0.05, player.getZ(),
                1, 0.30, 0.0, 0.30, 0.0);
        // nextInt(3) == 0 adds a cherry leaf on about one trail step in three.
        if (player.getRandom().nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.CHERRY_LEAVES, player.getX(), player.getY() + 0.6, player.getZ(),
                    1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    // === Исцеляющий импульс ===
    private static boolean useHealingPulse(ServerPlayer player, Ability ability) {
        // The box is a cube of side 2 × radius around the caster; the distance check in the loop
        // cuts it to a sphere.
        double radius = ability.getRange();
        Vec3 center = player.position();
        AABB box = AABB.ofSize(center, radius * 2, radius * 2, radius * 2);

        List<LivingEntity> nearby = player.level().getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive
        );

        // Heal = (base + magic bonus) × lifebloom heal multiplier; base 6, bonus 2 and multiplier
        // 1.25 give 10.
        float healAmount = (float) ((ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player)) * StatGrowth.lifebloomHealMult(player));
        int allies = 0;
        int enemies = 0;

        for (LivingEntity target : nearby) {
            // distanceTo measures from the caster, which is also the center, so entities in the
            // cube's corners are skipped.
            if (target.distanceTo(player) > radius) continue;

            // Ally is tested first; an entity that is neither ally nor enemy, because
            // AttackTargetFilter skips it, is ignored and not counted.
            if (isAlly(player, target)) {
                // Хил + снимаем замедление
                AccessoryMechanics.healAlly(player, target, healAmount);
                // Only the vanilla slowness effect is removed; other debuffs remain.
                target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                spawnHealedMarker(target);
                allies++;
            } else if (isEnemy(player, target)) {
                // Enemies take a fixed 2 magic damage, unaffected by the magic bonus that scales
                // the heal.
                target.hurt(AbilityDamage.magic(target, player), 2);
                enemies++;
            }
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_PULSE.get(), SoundSource.PLAYERS, 1f, 1f);
        spawnHealParticles(player, center, 20);
        if (player.level() instanceof ServerLevel sl) {
            // Вихревая спираль вокруг кастера.
            VfxUtil.spiral(sl, center, 0.8, 1.2, 2.0, VfxUtil.dust(LEAF_RGB, 0.9f));
            spawnPulseWave(sl, center, radius);
        }

        // Overlay message with the counts from the loop, so a cast that hits nobody shows zeros.
        player.displayClientMessage(Component.literal(
                "§2§lИСЦЕЛЯЮЩИЙ ИМПУЛЬС! §7Союзников: §a" + allies + " §7| Врагов задето: §c" + enemies
        ), true);

        return true;
    }

    // === Защитные лозы ===
    private static boolean useProtectiveVines(ServerPlayer player, Ability ability) {
        // Прицельный выбор союзника по линии взгляда, fallback — сам кастер.
        LivingEntity target = getAllyTarget(player, ability.getRange());

        // Щит 8 хп (4 сердечка) на 6 секунд
        ShieldManager.addShield(target, 8, 6);
        // Основная цель: если щит будет сбит до окончания — враги замедлятся.
        // Длительность зависит от stat_growth.
        VINES_END.put(target.getUUID(), new VineBuff(target, player.getUUID(),
                System.currentTimeMillis() + Math.round(6000.0 * StatGrowth.lifebloomDurationMult(player))));
        // +15% скорость на время действия лоз
        applyVineSpeedBuff(target);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_VINES.get(), SoundSource.PLAYERS, 1f, 1f);

        // Effects are drawn around the chosen target, which is the caster when no ally was aimed
        // at.
        if (target.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + 1, target.getZ(),
                    10, 0.5, 0.7, 0.5, 0.02);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, target.getX(), target.getY() + 1.2, target.getZ(),
                    8, 0.5, 0.6, 0.5, 0.01);
            // Спираль вокруг тела — «корни обвивают цель».
            VfxUtil.spiral(sl, target.position(), 0.7, target.getBbHeight(),
                    2.0, VfxUtil.dust(LEAF_RGB, 0.9f));
            // Кольцо и на земле — визуально подчёркивает «защитный круг».
            VfxUtil.ring(sl, target.position().add(0, 0.1, 0), 0.9,
                    VfxUtil.dust(PETAL_RGB, 0.8f));
            // Зигзаг корней от кастера к союзнику — визуально своя лоза.
            if (target != player) {
                // The zigzag only appears when an ally other than the caster was chosen; it runs
                // from one block above the caster's feet to the target's mid-height.
                Vec3 a = player.position().add(0, 1.0, 0);
                Vec3 b = target.position().add(0, target.getBbHeight() * 0.5, 0);
                VfxUtil.zigzag(sl, a, b, VfxUtil.dust(LEAF_RGB, 0.8f), 0.25);
            }
        }

        player.displayClientMessage(Component.literal(
                "§2§lЗАЩИТНЫЕ ЛОЗЫ! §7Цель: §6" + target.getName().getString()
        ), true);

        return true;
    }

    /**
     * Срабатывает, когда щит основной цели лоз был разрушен до окончания лоз.
     */
    public static void onVinesShieldBroken(LivingEntity target) {
        // Reached from tickGlobal when a vine target's shield is gone, and callable directly as a
        // public hook. No entry or an entry already fired does nothing.
        VineBuff buff = VINES_END.get(target.getUUID());
        if (buff == null || buff.triggered) return;
        long now = System.currentTimeMillis();
        // A call after the deadline is ignored; the 250 ms grace window is applied only in
        // tickGlobal, not here.
        if (now > buff.end) return;
        // Marked before the owner lookup, so if the caster is offline the trigger is used up
        // without slowing anyone.
        buff.triggered = true;

        // The caster is looked up by UUID in the server player list; an offline caster gives null.
        Player owner = (target.level().getServer() != null)
                ? target.level().getServer().getPlayerList().getPlayer(buff.caster) : null;
        if (owner == null) return;

        double radius = 4.0;
        // A cube of side 8 around the target, cut to a 4-block sphere in the loop; the predicate
        // excludes the shielded target itself.
        AABB box = AABB.ofSize(target.position(), radius * 2, radius * 2, radius * 2);
        List<LivingEntity> nearby = target.level().getEntitiesOfClass(
                LivingEntity.class, box, e -> e != target && e.isAlive()
        );
        for (LivingEntity e : nearby) {
            if (e.distanceTo(target) > radius) continue;
            // Enemy status is judged from the caster's point of view, not the target's.
            if (!isEnemy(owner, e)) continue;
            // Slowness amplifier 0 (level I, 15% in vanilla) for 60 ticks, i.e. 3 s.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 0));
        }

        if (target.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + 0.5, target.getZ(),
                    12, radius * 0.5, 0.3, radius * 0.5, 0.02);
            // Шоквейв разрыва щита: множественные кольца от центра.
            VfxUtil.shockwave(sl, target.position().add(0, 0.1, 0), radius,
                    8, VfxUtil.dust(LEAF_RGB, 1.1f));
        }
    }

    // === Корни природы ===
    private static boolean useRootsOfNature(ServerPlayer player, Ability ability) {
        // range limits how far away the area can be placed.
        double range = ability.getRange();
        // Center is the aimed enemy's feet, else the block hit, else a point range blocks along
        // the look direction.
        Vec3 center = getLookPosition(player, range);
        double areaRadius = 4.0;
        AABB box = AABB.ofSize(center, areaRadius * 2, areaRadius * 2, areaRadius * 2);

        List<LivingEntity> targets = player.level().getEntitiesOfClass(
                LivingEntity.class, box, LivingEntity::isAlive
        );

        // Damage = base + magic bonus, with no heal multiplier applied; base 3 and bonus 2 give 5.
        float damage = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        int affected = 0;

        for (LivingEntity target : targets) {
            // Distance is measured from each entity's feet position to the center, unlike the
            // healing pulse which uses distanceTo the caster.
            double dist = target.position().distanceTo(center);
            if (dist > areaRadius) continue;

            if (isAlly(player, target)) {
                // Regeneration amplifier 1 (level II) for a fixed 80 ticks, not scaled by the
                // duration multiplier.
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 1));
            } else if (isEnemy(player, target)) {
                target.hurt(AbilityDamage.magic(target, player), damage);
                // Amplifier 3 is Slowness IV, 60% in vanilla at 15% per level. Its duration
                // scales: multiplier 1.5 gives round(80 × 1.5) = 120 ticks.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        (int) Math.round(80 * StatGrowth.lifebloomDurationMult(player)), 3));
                if (player.level() instanceof ServerLevel slt) {
                    // Каждый враг — центр вихря: лёгкая спираль вверх.
                    VfxUtil.spiral(slt, target.position(), 0.5, 1.0,
                            1.5, VfxUtil.dust(LEAF_RGB, 1.0f));
                }
            } else {
                // Entities that are neither ally nor enemy skip the counter below.
                continue;
            }
            // The counter includes both allies and enemies, which is what the overlay message
            // reports.
            affected++;
        }

        // Sound plays at the zone center, not at the caster.
        player.level().playSound(null, center.x, center.y, center.z,
                ModSounds.LIFEBLOOM_ROOTS.get(), SoundSource.PLAYERS, 1f, 0.9f);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.COMPOSTER, center.x, center.y + 0.2, center.z,
                    16, areaRadius * 0.5, 0.2, areaRadius * 0.5, 0.02);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, center.x, center.y + 0.3, center.z,
                    10, areaRadius * 0.5, 0.3, areaRadius * 0.5, 0.01);
            spawnBoundaryRing(sl, center, areaRadius, ParticleTypes.COMPOSTER, 20, 0.1);
            // Зигзаг-корни у земли от кастера к центру зоны.
            VfxUtil.zigzag(sl, player.position().add(0, 0.15, 0), center.add(0, 0.15, 0),
                    VfxUtil.dust(LEAF_RGB, 0.9f), 0.35);
            // Шоквейв поднимающихся корней в зоне — множественные мелкие кольца.
            VfxUtil.shockwave(sl, center.add(0, 0.1, 0), areaRadius,
                    6, VfxUtil.dust(POLLEN_RGB, 1.0f));
            // Зелёный силуэт Живоцвета на месте каста.
            RibbonUtil.silhouette(player, player.position(),
                    player.getYRot(), LEAF_RGB, -1, ROOTS_SILHOUETTE_LIFE,
                    (byte) 4, (byte) 0);
        }

        player.displayClientMessage(Component.literal(
                "§2§lКОРНИ ПРИРОДЫ! §7Задето целей: §a" + affected
        ), true);

        return true;
    }

    // === Цветение ===
    private static boolean useBloom(ServerPlayer player, Ability ability) {
        // Wall-clock time, the same clock tickGlobal compares the zone and flower deadlines
        // against.
        long now = System.currentTimeMillis();
        // The unchecked cast relies on useAbility having already returned on the client side.
        ServerLevel level = (ServerLevel) player.level();
        // Zone lasts 8000 ms, and nextPulseAt = now makes the first heal happen on the next
        // tickGlobal call for this level.
        BloomZone zone = new BloomZone(player.position(), level, player.getUUID(), now + 8000, now);
        // Keyed by caster, so each player has at most one bloom zone and recasting replaces the
        // previous one.
        BLOOM_ZONES.put(player.getUUID(), zone);

        // Удаляем старые цветы этого кастера и спавним новые по кругу.
        BLOOM_FLOWERS.removeIf(f -> f.owner.equals(player.getUUID()));
        for (int i = 0; i < BLOOM_FLOWER_COUNT; i++) {
            // Example for i = 2: base angle 2 × 1.257 ≈ 2.513 rad plus a random 0 to 0.8, so
            // neighbours never overlap their slots entirely.
            double angle = (Math.PI * 2 / BLOOM_FLOWER_COUNT) * i
                    + player.getRandom().nextDouble() * 0.8;
            // Uniform in [1.5, 4.5): a random 0.5 gives 1.5 + 0.5 × 3 = 3.0 blocks.
            double distance = BLOOM_FLOWER_MIN_DIST
                    + player.getRandom().nextDouble() * (BLOOM_FLOWER_MAX_DIST - BLOOM_FLOWER_MIN_DIST);
            // Y offset is 0, so flowers sit at the caster's foot height even on uneven ground.
            Vec3 flowerPos = player.position().add(
                    Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance
            );
            // The orb_sun check runs per flower inside the loop, but the result is the same for
            // all five of one cast.
            long lifetimeMs = BLOOM_FLOWER_LIFETIME_MS;
            if (AccessoryResonance.hasSignature(player, "orb_sun")) {
                lifetimeMs = (long) Math.round(BLOOM_FLOWER_LIFETIME_MS * SIG_FLOWER_LIFETIME_MULT);
            }
            // Each flower records its own expiry; they outlive the 8 s zone and are removed only
            // by expiry, pickup, a new bloom cast or cleanup.
            BLOOM_FLOWERS.add(new BloomFlower(level, flowerPos, player.getUUID(),
                    now + lifetimeMs, PETAL_COLORS[i % PETAL_COLORS.length]));
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_BLOOM.get(), SoundSource.PLAYERS, 1f, 1.1f);
        if (player.level() instanceof ServerLevel sl2) {
            sl2.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, player.getX(), player.getY() + 0.2, player.getZ(),
                    20, 1.0, 0.3, 1.0, 0.01);
            sl2.sendParticles(ParticleTypes.CHERRY_LEAVES, player.getX(), player.getY() + 0.6, player.getZ(),
                    16, 1.0, 0.6, 1.0, 0.02);
            // Граница зоны 5 блоков.
            spawnBoundaryRing(sl2, player.position(), 5.0, ParticleTypes.CHERRY_LEAVES, 16, 0.1);
            // Спираль и расходящиеся кольца вокруг кастера.
            VfxUtil.spiral(sl2, player.position(), 1.0, 1.2, 2.0, VfxUtil.dust(PETAL_RGB, 0.9f));
            VfxUtil.shockwave(sl2, player.position().add(0, 0.1, 0), 5.0, 8,
                    VfxUtil.dust(PETAL_RGB, 1.1f));
        }

        player.displayClientMessage(Component.literal(
                "§2§lЦВЕТЕНИЕ! §7Цветок будет исцелять союзников рядом 8с"
        ), true);

        return true;
    }

    // === Дерево жизни ===
    // Звук и windup на 4 тика, затем зона спавнится, если персонаж за это время не сменился.
    private static boolean useTreeOfLife(ServerPlayer player, Ability ability) {
        // The sound plays at once; the zone itself only appears after the windup callback.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.LIFEBLOOM_TREE.get(), SoundSource.PLAYERS, 1.2f, 0.8f);
        // The callback runs once the 4-tick windup ends; the cast is already reported as
        // successful by then.
        FeelUtil.windup(player, TREE_WINDUP_TICKS, LEAF_RGB, () -> {
            // If the player switched to another character during the windup, no zone is created.
            if (!"lifebloom".equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player))) return;
            spawnTreeOfLife(player);
        });
        return true;
    }

    /** Реальный спавн зоны дерева жизни — вызывается из коллбэка windup'а. */
    private static void spawnTreeOfLife(ServerPlayer player) {
        // Zone lasts 10000 ms; nextPulseAt = now schedules the first pulse for the next tickGlobal
        // call.
        long now = System.currentTimeMillis();
        TreeZone zone = new TreeZone(player.position(), (ServerLevel) player.level(),
                player.getUUID(), now + 10000, now);
        // Keyed by caster, so a new tree replaces an old one without running finishTreeZone, and
        // the old zone's closing heal never happens.
        TREE_ZONES.put(player.getUUID(), zone);

        if (player.level() instanceof ServerLevel sl3) {
            sl3.sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1, player.getZ(),
                    40, 2.5, 1.5, 2.5, 0.03);
            sl3.sendParticles(ParticleTypes.CHERRY_LEAVES, player.getX(), player.getY() + 1.5, player.getZ(),
                    30, 2.5, 2.0, 2.5, 0.02);
            sl3.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, player.getX(), player.getY() + 0.5, player.getZ(),
                    20, 2.5, 0.5, 2.5, 0.01);
            // Граница зоны 10 блоков на уровне стопы.
            spawnBoundaryRing(sl3, player.position(), 10.0, ParticleTypes.END_ROD, 32, 0.1);

            // Дерево из частиц: спираль-ствол, колонна выше, кольцо-крона
            // и широкий шоквейв по границе зоны.
            Vec3 base = player.position();
            // The trunk spiral rises 2.4 blocks, the column starts at that height and the canopy
            // ring sits at 4.2, so the three parts stack into one tree shape.
            VfxUtil.spiral(sl3, base, 1.2, 2.4, 3.0, VfxUtil.dust(LEAF_RGB, 1.2f));
            VfxUtil.column(sl3, base.add(0, 2.4, 0), 2.5, VfxUtil.dust(LEAF_RGB, 1.5f));
            VfxUtil.ring(sl3, base.add(0, 4.2, 0), 1.6, VfxUtil.dust(PETAL_RGB, 1.2f));
            VfxUtil.shockwave(sl3, base.add(0, 0.1, 0), 10.0, 14,
                    VfxUtil.dust(LEAF_RGB, 1.3f));

            // Лиственно-золотой силуэт кастера.
            RibbonUtil.silhouette(player, base.add(0, 0.8, 0),
                    player.getYRot(), TREE_SILHOUETTE_RGB, TREE_SILHOUETTE_RGB_TO,
                    TREE_SILHOUETTE_LIFE, (byte) 4, (byte) 3);
            // Лёгкая тряска камеры у кастера.
            CameraShakePacket.send(player, 0.3f, 8);
        }

        // The message is sent only when the zone actually spawns, not at cast time.
        player.displayClientMessage(Component.literal(
                "§2§l\uD83C\uDF33 ДРЕВО ЖИЗНИ! §7На 10с исцеляет и защищает союзников в радиусе 10 блоков"
        ), true);
    }

    // === Тик глобальный ===
    public static void tickGlobal(ServerLevel level) {
        // One timestamp is taken for the whole pass, so all entries in this call are judged
        // against the same instant.
        long now = System.currentTimeMillis();

        // Защитные лозы — истекают по таймеру.
        // Если щит цели лоз пропал раньше окончания (и не в последние 250 мс действия)
        // — триггерим замедление врагов.
        if (!VINES_END.isEmpty()) {
            // Expiry is processed for every vine entry regardless of level; only the break check
            // below is limited to this level.
            Iterator<Map.Entry<UUID, VineBuff>> vt = VINES_END.entrySet().iterator();
            // Broken targets are collected here and handled after the loop, so nothing in
            // onVinesShieldBroken runs while the map iterator is open.
            List<LivingEntity> broken = null;
            while (vt.hasNext()) {
                VineBuff buff = vt.next().getValue();
                // On expiry the speed modifier is removed only from a living entity, but the entry
                // is always dropped.
                if (now > buff.end) {
                    if (buff.entity.isAlive()) {
                        AttributeInstance speed = buff.entity.getAttribute(Attributes.MOVEMENT_SPEED);
                        if (speed != null) speed.removeModifier(VINE_SPEED_MODIFIER);
                    }
                    vt.remove();
                    continue;
                }
                // Break check: not yet fired, same level, alive, shield gone, and more than 250 ms
                // before the end. With end = 10000, now = 9700 qualifies, while now = 9800 does
                // not because 9800 < 9750 fails.
                if (!buff.triggered && buff.entity.level() == level && buff.entity.isAlive()
                        && now < buff.end - VINES_BREAK_GRACE_MS
                        && !ShieldManager.hasShield(buff.entity)) {
                    if (broken == null) broken = new ArrayList<>();
                    broken.add(buff.entity);
                }
            }
            if (broken != null) {
                for (LivingEntity e : broken) onVinesShieldBroken(e);
            }
        }

        // Цветение — лечит каждую секунду, по окончании снимает бафф скорости атаки.
        if (!BLOOM_ZONES.isEmpty()) {
            Iterator<Map.Entry<UUID, BloomZone>> it = BLOOM_ZONES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BloomZone> e = it.next();
                BloomZone zone = e.getValue();
                // Zones in other levels are left for the tickGlobal call of their own level.
                if (zone.level != level) continue;
                // On expiry the attack-speed buff is removed from everyone touched by the last
                // pulse before the zone is dropped.
                if (now >= zone.expireAt) {
                    for (LivingEntity t : zone.lastAffected) removeBloomAttackSpeedBuff(t);
                    it.remove();
                    continue;
                }
                if (now >= zone.nextPulseAt) {
                    // Adding 1000 rather than setting now + 1000 keeps a fixed schedule; after a
                    // stall of several seconds the missed pulses fire one per call until the
                    // schedule catches up.
                    zone.nextPulseAt += 1000;
                    tickBloomZone(zone);
                }
            }
        }

        // Цветы-на-счастье — кто подберёт, тому восстановится 3 хп.
        if (!BLOOM_FLOWERS.isEmpty()) {
            // Flower expiry, pickup and particles are only processed here, so flowers freeze while
            // their level is not ticked.
            tickBloomFlowers(level, now);
        }

        // Дерево жизни — лечит каждую секунду + повышает сопротивление радиусом
        if (!TREE_ZONES.isEmpty()) {
            Iterator<Map.Entry<UUID, TreeZone>> it = TREE_ZONES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, TreeZone> e = it.next();
                TreeZone zone = e.getValue();
                if (zone.level != level) continue;
                if (now >= zone.expireAt) {
                    // The closing heal runs before the entry is removed, and only on natural
                    // expiry.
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
     * Цветы Цветения: истечение, подбор ранеными союзниками, аура orb_bone и частицы.
     */
    private static void tickBloomFlowers(ServerLevel level, long now) {
        // Flower particles are drawn on every fifth game tick, shared by all flowers in this pass.
        boolean tickParticles = (level.getGameTime() % BLOOM_FLOWER_PARTICLE_INTERVAL) == 0L;
        Iterator<BloomFlower> it = BLOOM_FLOWERS.iterator();
        while (it.hasNext()) {
            BloomFlower flower = it.next();
            // Flowers in other levels are skipped and handled when their own level is ticked.
            if (flower.level != level) continue;
            // Expired flowers are removed before any pickup check, so a flower at its deadline
            // cannot be picked.
            if (now >= flower.expireAt) { it.remove(); continue; }

            // With the owner offline there is no pickup or aura, but the flower keeps rendering
            // until it expires.
            Player owner = level.getServer().getPlayerList().getPlayer(flower.owner);
            if (owner != null) {
                // Точка цветка, расширенная на BLOOM_FLOWER_PICKUP_RADIUS — подбирает первый раненый союзник.
                AABB box = new AABB(flower.pos, flower.pos).inflate(
                        BLOOM_FLOWER_PICKUP_RADIUS, BLOOM_FLOWER_PICKUP_RADIUS, BLOOM_FLOWER_PICKUP_RADIUS);
                // Only living, wounded allies of the owner count; a full-health ally standing on a
                // flower leaves it in place.
                List<LivingEntity> pickers = level.getEntitiesOfClass(
                        LivingEntity.class, box,
                        e -> e.isAlive() && e.getHealth() < e.getMaxHealth() && isAlly(owner, e)
                );
                if (!pickers.isEmpty()) {
                    // The first entity returned wins, so one flower heals exactly one entity even
                    // when several stand on it.
                    LivingEntity picker = pickers.get(0);
                    AccessoryMechanics.healAlly(owner, picker, BLOOM_FLOWER_HEAL);
                    // Лепестковый всплеск в точке подбора + звук листвы с повышенным тоном
                    level.sendParticles(flower.petalColor, flower.pos.x, flower.pos.y + 0.4, flower.pos.z,
                            10, 0.3, 0.3, 0.3, 0.0);
                    level.sendParticles(ParticleTypes.CHERRY_LEAVES, flower.pos.x, flower.pos.y + 0.5, flower.pos.z,
                            6, 0.3, 0.3, 0.3, 0.01);
                    spawnHealedMarker(picker);
                    level.playSound(null, flower.pos.x, flower.pos.y, flower.pos.z,
                            SoundEvents.CHERRY_LEAVES_BREAK, SoundSource.PLAYERS, 1.0f, 1.3f);
                    // Removing the flower ends this iteration, so a picked flower does not also
                    // pulse its aura this tick.
                    it.remove();
                    continue;
                }
            }
            // orb_bone: если владелец с orb_bone — цветок исцеляет раненых союзников рядом на 1 хп,
            // даже когда его не подобрали. Раз в 40 тиков.
            if (owner != null && (level.getGameTime() % SIG_FLOWER_AURA_INTERVAL) == 0L
                    && AccessoryResonance.hasSignature(owner, "orb_bone")) {
                // Aura cube is 5 blocks across; unlike pickup it heals every wounded ally inside
                // and leaves the flower in place.
                AABB aura = new AABB(flower.pos, flower.pos).inflate(SIG_FLOWER_AURA_RADIUS);
                for (LivingEntity lv : level.getEntitiesOfClass(
                        LivingEntity.class, aura,
                        e -> e.isAlive() && e.getHealth() < e.getMaxHealth() && isAlly(owner, e)
                )) {
                    AccessoryMechanics.healAlly(owner, lv, SIG_FLOWER_AURA_HEAL);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, lv.getX(), lv.getY() + lv.getBbHeight() * 0.6, lv.getZ(),
                            2, 0.3, 0.3, 0.3, 0.0);
                }
            }
            // Лёгкая анимация цветка раз в несколько тиков:
            // стебель (LEAF_GREEN), цветок (цвет лепестков).
            if (tickParticles) {
                // Stem particle at 0.15 and blossom at 0.35 above the flower point, so the two
                // stack into a small flower.
                level.sendParticles(LEAF_GREEN, flower.pos.x, flower.pos.y + 0.15, flower.pos.z,
                        1, 0.0, 0.05, 0.0, 0.0);
                level.sendParticles(flower.petalColor, flower.pos.x, flower.pos.y + 0.35, flower.pos.z,
                        2, 0.06, 0.03, 0.06, 0.0);
            }
        }
    }

    /**
     * Radius is a literal 5, independent of the ability's configured range.
     */
    private static void tickBloomZone(BloomZone zone) {
        double radius = 5;
        AABB box = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        // The predicate cuts the cube down to a sphere measured from each entity's feet to the
        // zone center.
        List<LivingEntity> nearby = zone.level.getEntitiesOfClass(
                LivingEntity.class, box, e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius
        );
        // With the owner offline every entity is skipped, so currentlyAffected stays empty and
        // everyone from the last pulse loses the buff below.
        Player owner = zone.level.getServer() != null ? zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;
        Set<LivingEntity> currentlyAffected = new HashSet<>();
        for (LivingEntity e : nearby) {
            if (owner == null || !isAlly(owner, e)) continue;
            // 2.5 per pulse at one pulse per 1000 ms gives the tooltip's 2.5 hp per second.
            AccessoryMechanics.healAlly(owner, e, 2.5f);
            // Re-applied every pulse; the remove-then-add keeps it at a single +15%.
            applyBloomAttackSpeedBuff(e);
            currentlyAffected.add(e);
            zone.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
                    3, 0.3, 0.3, 0.3, 0);
        }
        // Снимаем бафф с тех, кто вышел из радиуса
        for (LivingEntity e : zone.lastAffected) {
            if (!currentlyAffected.contains(e)) removeBloomAttackSpeedBuff(e);
        }
        zone.lastAffected = currentlyAffected;

        // Visual: bloom-pulse — spore/cherry частицы + кольцо по границе
        zone.level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, zone.center.x, zone.center.y + 0.3, zone.center.z,
                6, radius * 0.4, 0.2, radius * 0.4, 0.01);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES, zone.center.x, zone.center.y + 0.7, zone.center.z,
                4, radius * 0.4, 0.3, radius * 0.4, 0.01);
        spawnBoundaryRing(zone.level, zone.center, radius, ParticleTypes.CHERRY_LEAVES, 16, 0.1);
    }

    // Дерево жизни tick:
    // — каждую секунду даёт союзникам хил + 20% резист (через effect), врагов замедляет.
    private static void tickTreeZone(TreeZone zone) {
        // Radius is a literal 10 for this and for finishTreeZone.
        double radius = 10;
        AABB box = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        List<LivingEntity> nearby = zone.level.getEntitiesOfClass(
                LivingEntity.class, box, e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius
        );
        Player owner = zone.level.getServer() != null ? zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;
        // With the owner offline the whole pulse is skipped, particles included, though the zone
        // keeps its schedule.
        if (owner == null) return;
        for (LivingEntity e : nearby) {
            if (isAlly(owner, e)) {
                AccessoryMechanics.healAlly(owner, e, 3f); // 3 hp/сек
                // Resistance amplifier 0 is 20% damage reduction in vanilla; 30 ticks outlast the
                // 20-tick gap between pulses, so it stays on without gaps while the ally remains
                // inside.
                e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 30, 0));
                zone.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(),
                        3, 0.3, 0.3, 0.3, 0);
            } else if (isEnemy(owner, e)) {
                // Замедление внутри зоны
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0));
            }
        }
        // Лесные частицы из HAPPY_VILLAGER и CHERRY_LEAVES
        zone.level.sendParticles(ParticleTypes.HAPPY_VILLAGER, zone.center.x, zone.center.y + 1.5, zone.center.z,
                10, radius * 0.3, 1.0, radius * 0.3, 0.02);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES, zone.center.x, zone.center.y + 2.0, zone.center.z,
                6, radius * 0.3, 1.2, radius * 0.3, 0.01);
        // END_ROD ring with 32 points marks the 10-block edge, matching the ring drawn at spawn.
        spawnBoundaryRing(zone.level, zone.center, radius, ParticleTypes.END_ROD, 32, 0.1);
    }

    // При окончании Дерева жизни — финальный хил союзникам и шоквейв.
    private static void finishTreeZone(TreeZone zone) {
        // Same sphere as the pulses, measured from the zone's fixed center.
        double radius = 10;
        AABB box = AABB.ofSize(zone.center, radius * 2, radius * 2, radius * 2);
        Player owner = zone.level.getServer() != null ? zone.level.getServer().getPlayerList().getPlayer(zone.owner) : null;
        // If the owner is offline at expiry, neither the final heal nor the closing visuals
        // happen.
        if (owner == null) return;
        List<LivingEntity> nearby = zone.level.getEntitiesOfClass(
                LivingEntity.class, box, e -> e.isAlive() && e.position().distanceTo(zone.center) <= radius
        );
        for (LivingEntity e : nearby) {
            if (isAlly(owner, e)) {
                // Final 8 hp to each ally inside at the moment of expiry.
                AccessoryMechanics.healAlly(owner, e, 8f);
                spawnHealedMarker(e);
            }
        }
        zone.level.sendParticles(ParticleTypes.END_ROD, zone.center.x, zone.center.y + 1.0, zone.center.z,
                25, radius * 0.4, 1.0, radius * 0.4, 0.03);
        zone.level.sendParticles(ParticleTypes.CHERRY_LEAVES, zone.center.x, zone.center.y + 1.5, zone.center.z,
                20, radius * 0.4, 1.2, radius * 0.4, 0.02);
        // Финальный шоквейв «закрытие зоны».
        VfxUtil.shockwave(zone.level, zone.center.add(0, 0.1, 0), radius, 10,
                VfxUtil.dust(POLLEN_RGB, 1.2f));
    }

    /** Чистим state игрока при выходе. */
    public static void onPlayerLoggedOut(UUID playerUUID) {
        // VINES_END is keyed by target UUID, so this removes vines placed on this player, not
        // those the player placed on others.
        VineBuff vineBuff = VINES_END.remove(playerUUID);
        // The modifier is only removed if the entity is still alive, as in tickGlobal.
        if (vineBuff != null && vineBuff.entity.isAlive()) {
            AttributeInstance speed = vineBuff.entity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(VINE_SPEED_MODIFIER);
        }
        // Bloom and tree zones are keyed by caster, so these calls remove the player's own zones;
        // the tree zone is dropped without its closing heal.
        BloomZone bz = BLOOM_ZONES.remove(playerUUID);
        if (bz != null) for (LivingEntity t : bz.lastAffected) removeBloomAttackSpeedBuff(t);
        // Removes every flower this player owns, in any level.
        BLOOM_FLOWERS.removeIf(f -> f.owner.equals(playerUUID));
        TREE_ZONES.remove(playerUUID);
    }

    /**
     * Снимает оставшееся состояние игрока (например, при смене персонажа).
     */
    public static void clearPlayerState(ServerPlayer player) {
        // Runs logout cleanup first, then also clears vines this player cast on others and strips
        // the modifiers from the player directly.
        UUID uuid = player.getUUID();
        // Стандартная очистка: лозы на игроке / зоны / цветы / tree.
        onPlayerLoggedOut(uuid);
        // Дополнительно — снять лозы, наложенные этим игроком на других.
        Iterator<Map.Entry<UUID, VineBuff>> it = VINES_END.entrySet().iterator();
        // Removes the speed modifier from every entity this player shielded, without an alive
        // check, and drops those entries.
        while (it.hasNext()) {
            VineBuff buff = it.next().getValue();
            if (!buff.caster.equals(uuid)) continue;
            AttributeInstance speed = buff.entity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(VINE_SPEED_MODIFIER);
            it.remove();
        }
        // Removed without an alive check, covering the case the logout path skips.
        AttributeInstance selfSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (selfSpeed != null) selfSpeed.removeModifier(VINE_SPEED_MODIFIER);
        // Removes the attack-speed modifier by id, so a buff from another player's bloom zone is
        // lifted too until that zone's next pulse re-applies it.
        removeBloomAttackSpeedBuff(player);
    }

    // === Вспомогательные ===

    private static void applyVineSpeedBuff(LivingEntity target) {
        // Entities whose attributes lack movement speed are left without the buff.
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Removing first means a recast on the same target replaces the modifier instead of
        // colliding with the existing id.
        speed.removeModifier(VINE_SPEED_MODIFIER);
        // ADD_MULTIPLIED_BASE adds 15% of the base value: a vanilla player's base 0.1 becomes
        // 0.115 before other modifiers.
        speed.addTransientModifier(new AttributeModifier(
                VINE_SPEED_MODIFIER, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        ));
    }

    /**
     * +15% скорости атаки в зоне Цветения.
     * Идемпотентно: removeModifier + addTransientModifier, повторный вызов не суммируется.
     */
    private static void applyBloomAttackSpeedBuff(LivingEntity target) {
        // Entities without an attack-speed attribute are skipped, so mobs lacking it get only the
        // heal.
        AttributeInstance atkSpeed = target.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed == null) return;
        atkSpeed.removeModifier(BLOOM_ATTACK_SPEED_MODIFIER);
        // 15% of base attack speed: a player's base 4.0 gains 0.6.
        atkSpeed.addTransientModifier(new AttributeModifier(
                BLOOM_ATTACK_SPEED_MODIFIER, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        ));
    }

    /**
     * Safe to call on entities that never had the buff; removing an absent modifier id has no
     * effect.
     */
    private static void removeBloomAttackSpeedBuff(LivingEntity target) {
        AttributeInstance atkSpeed = target.getAttribute(Attributes.ATTACK_SPEED);
        if (atkSpeed == null) return;
        atkSpeed.removeModifier(BLOOM_ATTACK_SPEED_MODIFIER);
    }

    /**
     * Leaf count is half the main count with a floor of 2: count 20 gives 10, 6 gives 3, 4 gives
     * 2.
     */
    private static void spawnHealParticles(Player caster, Vec3 center, int count) {
        if (!(caster.level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, center.x, center.y + 0.5, center.z,
                count, 0.6, 0.6, 0.6, 0.03);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, center.x, center.y + 0.8, center.z,
                Math.max(2, count / 2), 0.5, 0.5, 0.5, 0.01);
    }

    /** Подпись хила над целью: сердечки над головой + зелёное свечение. */
    private static void spawnHealedMarker(LivingEntity target) {
        // Hearts sit 0.3 above the head and the green glow at mid-height, so both scale with the
        // entity's bounding-box height.
        if (!(target.level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + target.getBbHeight() + 0.3,
                target.getZ(), 2, 0.3, 0.1, 0.3, 0.0);
        sl.sendParticles(HEAL_GREEN, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                6, 0.3, 0.4, 0.3, 0.0);
    }

    /**
     * Shockwave at y + 0.2 plus an edge ring at y + 0.4 and a small totem burst at the center.
     */
    private static void spawnPulseWave(ServerLevel sl, Vec3 center, double radius) {
        // Горизонтальный шоквейв на y+0.2 — виден при взгляде сверху.
        VfxUtil.shockwave(sl, center.add(0, 0.2, 0), radius,
                8, HEAL_GREEN);
        // Кольцо по границе зоны.
        spawnBoundaryRing(sl, center, radius, ParticleTypes.HAPPY_VILLAGER, 16, 0.4);
        sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, center.x, center.y + 0.6, center.z,
                10, 0.4, 0.2, 0.4, 0.2);
    }

    /**
     * Спавнит particle по круговой окружности радиуса {@code radius} центра {@code center}.
     * Используется для визуализации границ эффект-зон. Высота — {@code center.y + yOffset}.
     */
    private static void spawnBoundaryRing(
            ServerLevel sl, Vec3 center, double radius,
            ParticleOptions particle, int pointCount, double yOffset
    ) {
        // Points are evenly spaced on the circle: 16 points give 22.5° steps, 32 give 11.25°.
        for (int i = 0; i < pointCount; i++) {
            double angle = (Math.PI * 2 * i) / pointCount;
            double rx = center.x + radius * Math.cos(angle);
            double rz = center.z + radius * Math.sin(angle);
            // One particle per point with only a tiny vertical spread, so the ring keeps a crisp
            // outline.
            sl.sendParticles(particle, rx, center.y + yOffset, rz, 1, 0.0, 0.02, 0.0, 0.0);
        }
    }

    /**
     * Shares the support-ally rule with MoonpriestAbilities, so changes there change every ally
     * check here.
     */
    private static boolean isAlly(Player player, LivingEntity entity) {
        return MoonpriestAbilities.isSupportAlly(player, entity);
    }

    /**
     * An entity that AttackTargetFilter skips is neither ally nor enemy, which is why several
     * loops here have a third branch that does nothing.
     */
    private static boolean isEnemy(Player player, LivingEntity entity) {
        return !isAlly(player, entity) && !AttackTargetFilter.shouldSkip(player, entity);
    }

    private static LivingEntity getAllyTarget(ServerPlayer player, double range) {
        // Прицельная TargetUtil.lookedAt (по линии взгляда), self — fallback.
        LivingEntity looked = TargetUtil.lookedAt(player, range, e -> isAlly(player, e));
        // Falls back to the caster when no ally is under the crosshair within range.
        return looked != null ? looked : player;
    }

    /**
     * The caster is excluded by the predicate, so a lone player gets null and tickPassive falls
     * back to the self-heal.
     */
    private static LivingEntity findNearestAlly(Player player, double radius) {
        AABB box = AABB.ofSize(player.position(), radius * 2, radius * 2, radius * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e != player && e.isAlive()
        );
        LivingEntity closest = null;
        double minDist = Double.MAX_VALUE;
        for (LivingEntity e : entities) {
            if (!isAlly(player, e)) continue;
            double dist = e.distanceTo(player);
            // Strict less-than means a tie keeps the entity found first in the list.
            if (dist <= radius && dist < minDist) {
                closest = e;
                minDist = dist;
            }
        }
        return closest;
    }

    /**
     * Aim priority: an enemy under the crosshair within range, then the block the view ray hits,
     * then a point along the look direction.
     */
    private static Vec3 getLookPosition(ServerPlayer player, double range) {
        LivingEntity looked = TargetUtil.lookedAt(player, range, e -> isEnemy(player, e));
        if (looked != null) return looked.position();
        // The third argument false means fluids do not stop the ray, so the area can be placed
        // under water.
        HitResult hit = player.pick(range, 1.0f, false);
        if (hit.getType() != HitResult.Type.MISS) {
            return hit.getLocation();
        }
        // The fallback starts from the feet position, not the eyes, so it lands range blocks from
        // the feet along the look direction.
        Vec3 look = player.getLookAngle();
        return player.position().add(look.scale(range));
    }

    /** orb_venom: раз в секунду, если в радиусе 8 блоков есть отравленные враги, Живоцвет
     *     и раненые союзники рядом получают хил 0.5 за каждого такого врага, максимум 2. */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        /**
         * Only static handlers live here, so instances are never created.
         */
        private Events() {}

        @SubscribeEvent
        public static void onPlayerTick(PlayerTickEvent.Post event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // tickCount is per entity, so players are checked once a second each but not all on
            // the same tick.
            if (player.tickCount % 20 != 0) return;
            if (!player.isAlive()) return;
            if (!"lifebloom".equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player))) return;
            if (!AccessoryResonance.hasSignature(player, "orb_venom")) return;

            // The scan area is the player's bounding box inflated by 8 on each side, a box rather
            // than a sphere.
            AABB box = player.getBoundingBox().inflate(SIG_POISON_RADIUS);
            // Counts only living, poisoned entities that isEnemy accepts relative to this player.
            int poisoned = player.level().getEntitiesOfClass(
                    LivingEntity.class, box,
                    e -> e.isAlive() && e.hasEffect(MobEffects.POISON)
                            && LifebloomAbilities.isEnemy(player, e)
            ).size();
            // With no poisoned enemies nothing is healed, even if allies are wounded.
            if (poisoned == 0) return;

            // Example: 3 poisoned enemies give min(2.0, 1.5) = 1.5; 6 give min(2.0, 3.0) = 2.0.
            float heal = Math.min(SIG_POISON_HEAL_CAP, poisoned * SIG_POISON_HEAL_PER_ENEMY);
            // The player qualifies explicitly through e == player, even if the shared ally rule
            // would not include them; only wounded entities are picked.
            List<LivingEntity> allies = player.level().getEntitiesOfClass(
                    LivingEntity.class, box,
                    e -> e.isAlive() && e.getHealth() < e.getMaxHealth()
                            && ((e == player) || LifebloomAbilities.isAlly(player, e))
            );
            // Each selected entity receives the same amount through healAlly.
            for (LivingEntity a : allies) AccessoryMechanics.healAlly(player, a, heal);
        }
    }
}
