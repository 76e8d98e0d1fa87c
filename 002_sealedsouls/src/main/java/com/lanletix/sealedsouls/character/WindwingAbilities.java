package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Реализация пассивки и способностей Ветрокрыла.
 * <p>
 * - Попутный ветер: пассив — действует только если в последние 5 сек не получал
 *   урона: скорость бега выше, мана в полёте, нет урона от падения.
 * - Взмах крыльев: близкий AoE-импульс вокруг игрока.
 * - Восходящий поток: взлёт на 7 блоков и парение.
 * - Вихревой рывок: дэш вперёд с ударом по точке старта.
 * - Дождь стрел: серия стрел, падающих на зону у точки прицела.
 * - Небесная кара: прыжок в воздух, затем быстрое пикирование с ударом.
 */
public class WindwingAbilities {

    // === VFX палитра: голубая стихия ===
    private static final int VFX_WIND = 0xD1EDFF;   // голубой — основной
    private static final int VFX_SKY  = 0x7FC8FF;   // дневное небо
    private static final int VFX_WHITE = 0xFFFFFF;  // чисто-белые блики

    // === Попутный ветер ===
    private static final Map<UUID, Long> LAST_DAMAGE_TIME = new HashMap<>();

    /** Модификатор скорости попутного ветра. */
    private static final ResourceLocation TAILWIND_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "tailwind_speed");

    // === Восходящий поток ===
    private static final Map<UUID, Long> UPDRAFT_END_TIME = new HashMap<>();
    private static final Map<UUID, Boolean> UPDRAFT_ACTIVE = new HashMap<>();
    private static final Map<UUID, Double> UPDRAFT_TARGET_HEIGHT = new HashMap<>();
    private static final Map<UUID, Vec3> UPDRAFT_START_POS = new HashMap<>();
    private static final Map<UUID, Long> UPDRAFT_START_TIME = new HashMap<>();

    // === Небесная кара ===
    private static final Map<UUID, Long> HEAVENS_JUDGMENT_START = new HashMap<>();
    private static final Map<UUID, Boolean> HEAVENS_JUDGMENT_ACTIVE = new HashMap<>();
    private static final Map<UUID, Integer> HEAVENS_JUDGMENT_PHASE = new HashMap<>();
    private static final Map<UUID, Vec3> HEAVENS_JUDGMENT_START_POS = new HashMap<>();
    private static final Map<UUID, Vec3> HEAVENS_JUDGMENT_LOOK_DIR = new HashMap<>();

    /** Длительность парения наверху в фазе 1 (тики). */
    private static final int HEAVENS_HOVER_TICKS = 40; // 2 секунды
    /** Максимальное время пикирования в фазе 2 (тики). 200 тиков = 10 секунд. */
    private static final int HEAVENS_DIVE_MAX_TICKS = 200;
    /** Скорость взлёта и пикирования (блоков в тик). */
    private static final double HEAVENS_LAUNCH_SPEED = 2.5;

    /* ============================================================
       АНИМАЦИЯ «НЕБЕСНОЙ КАРЫ»
       ============================================================ */

    /** Тики подготовки перед пикированием. */
    private static final int HEAVENS_WINDUP_TICKS = 4;
    /** Сколько тиков тянется след силуэтов на взлёте. */
    private static final int HEAVENS_RISE_SILHOUETTE_TICKS = 10;
    /** Сколько тиков тянется след силуэтов при пикировании. */
    private static final int HEAVENS_DIVE_SILHOUETTE_TICKS = 12;
    /** Через сколько тиков ставится очередной силуэт следа. */
    private static final int HEAVENS_SILHOUETTE_EVERY = 2;
    /** Жизнь силуэта следа (тиков). */
    private static final int HEAVENS_SILHOUETTE_LIFE = 10;
    /** Жизнь силуэта в точке удара (тиков). */
    private static final int HEAVENS_LANDING_SILHOUETTE_LIFE = 16;
    /** UUID, которым уже показана подготовка к пикированию в текущей активации. */
    private static final Set<UUID> HEAVENS_WINDUP_SHOWN = new HashSet<>();

    /* ============================================================
       ВИХРЕВОЙ РЫВОК
       ============================================================ */

    /** Опорная скорость рывка; итог — через {@link StatGrowth#windwingDashMult}. */
    private static final double DASH_SPEED = 2.5;

    /** Окно отсрочки снятия бафа по «орбу Ветра» (5 с). */
    private static final long SIG_TAILWIND_GRACE_MS = 5000;
    private static final Map<UUID, Long> TAILWIND_GRACE_UNTIL = new HashMap<>();

    /** «Орб луны»: множитель урона стрелы при срабатывании уклонения. */
    private static final float SIG_DODGE_ARROW_MULT = 2.0f;

    /** «Орб бури»: столько ДОПОЛНИТЕЛЬНО пробиваемых целей у КРИТИЧЕСКОЙ стрелы. */
    private static final int SIG_CRIT_PIERCE = 2;
    /** Внутренний сеттер пробития AbstractArrow, найденный через рефлексию. */
    private static final Method SET_PIERCE = findSetPierce();
    private static final double DASH_VERTICAL = 0.3;

    /** Мана Ветрокрыла в полёте: сколько в секунду и как часто начисляется (тики). */
    private static final int SKY_MANA_PER_SECOND = 5;
    private static final int SKY_MANA_INTERVAL_TICKS = 20 / SKY_MANA_PER_SECOND;
    /** Сколько тиков подряд в воздухе считается «полётом». */
    private static final int SKY_MANA_MIN_AIR_TICKS = 20;

    /** Множитель урона стрел, выпущенных в воздухе. */
    public static final double AIRBORNE_ARROW_DAMAGE_MULT = 1.25;

    /** Ищет приватный AbstractArrow#setPierceLevel(byte); null, если метод не найден. */
    private static Method findSetPierce() {
        try {
            return ObfuscationReflectionHelper.findMethod(
                    AbstractArrow.class, "setPierceLevel", byte.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* ============================================================
       ПАССИВКА
       ============================================================ */

    /**
     * Создает Ветрокрыла со всеми способностями.
     */
    public static Character create() {
        Ability tailwind = new Ability(
                "tailwind",
                "Попутный ветер",
                "Если Ветрокрыл не получал урон §e5с§7 — скорость передвижения +20%, стрелы летят на 30% дальше (и бьют сильнее — урон стрелы растёт со скоростью). В воздухе дольше 1с восстанавливает 5 маны в секунду. Стрелы, выпущенные в воздухе, наносят на §c25%§7 больше урона. Каждая стрела получает §c+физ. бонус§7 к урону. Не получает урон от падения",
                0,
                AbilityType.PASSIVE
        );

        Ability wingSweep = new Ability(
                "wing_sweep",
                "Взмах крыльев",
                "Отбрасывает всех врагов в радиусе 4 блоков и наносит §c3 (+физ. бонус) физ. урона§7. Мана: 30",
                15,
                AbilityType.ACTIVE,
                30,
                4.0,
                false,
                DamageType.PHYSICAL,
                3.0f
        );

        Ability glideBoost = new Ability(
                "updraft",
                "Восходящий поток",
                "Быстро взлетает на 7 блоков вверх и парит до §e15с§7. Shift + колесо мыши — точная высота парения (плавно, без рывков). Повторное нажатие сразу заканчивает полёт (без повторной траты маны). Стрелы в полёте летят без падения, а там, куда попали, задевают остальных врагов в 1.5 блока: §c2 (+физ. бонус) физ. урона§7. Мана: 70",
                27,
                AbilityType.ACTIVE,
                70,
                0.0,
                false,
                DamageType.PHYSICAL,
                0
        );

        Ability vortexDash = new Ability(
                "vortex_dash",
                "Вихревой рывок",
                "Рывок вперёд; в точке старта остаётся вихрь: §c6 (+физ. бонус) физ. урона§7 в радиусе 3 блоков и отбрасывание на 2 блока. Щит §b6 ХП§7 на §e2с§7. Мана: 50",
                10,
                AbilityType.ACTIVE,
                50,
                3.0,
                false,
                DamageType.PHYSICAL,
                6
        );

        Ability rainOfArrows = new Ability(
                "rain_of_arrows",
                "Дождь стрел",
                "За §e2с§7 на зону радиусом 6 блоков одна за другой падают 10 стрел, каждая — в очередного врага. Стрела бьёт всех в 1.5 блока: §c3 (+40% физ. бонуса) физ. урона§7 и §eзамедление на 1с§7. +1 стрела за каждые +20% скорости атаки. Мана: 60",
                12,
                AbilityType.ACTIVE,
                60,
                6.0,
                false,
                DamageType.PHYSICAL,
                3
        );

        Ability heavensJudgment = new Ability(
                "heavens_judgment",
                "Небесная кара",
                "Быстрый взлёт на 15 блоков, §e2с§7 парения, затем пикирование по взгляду до касания земли, нанося §c20 (+физ. бонус) физ. урона§7 в радиусе 5 блоков. Ударная волна отбрасывает врагов. Мана: 115",
                80,
                AbilityType.ULTIMATE,
                115,
                5.0,
                false,
                DamageType.PHYSICAL,
                20
        );

        List<Ability> abilities = Arrays.asList(
                tailwind,
                wingSweep,
                glideBoost,
                vortexDash,
                rainOfArrows,
                heavensJudgment
        );

        return new Character(
                "windwing",
                "Ветрокрыл",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/windwing.png"),
                abilities,
                "Беспощадный охотник небес",
                "Он чувствует ветер и повелевает им",
                18,
                2,
                120,
                0,
                CharacterClass.SPECIALIST,
                3.5
        );
    }

    /* ============================================================
       ОБРАБОТЧИКИ ПАССИВКИ
       ============================================================ */

    /**
     * Вызывать при любом получении урона игроком: запоминает время и снимает баф.
     */
    public static void onPlayerDamaged(Player player) {
        UUID uuid = player.getUUID();
        boolean hadWind = isTailwindActive(player);
        LAST_DAMAGE_TIME.put(uuid, System.currentTimeMillis());
        // Орб ветра: попутный ветер НЕ развеивается первым ударом — держим 5 с отсрочки.
        if (hadWind && AccessoryResonance.hasSignature(player, "orb_wind")) {
            TAILWIND_GRACE_UNTIL.putIfAbsent(uuid, System.currentTimeMillis() + SIG_TAILWIND_GRACE_MS);
        } else {
            TAILWIND_GRACE_UNTIL.remove(uuid);
            removeTailwindBuff(player);
        }
    }

    /**
     * Вызывать каждый тик на сервере: проверяет состояние баффа, ману в полёте и VFX.
     */
    public static void tickTailwind(Player player) {
        if (player.level().isClientSide()) {
            return;
        }

        String char_id = PlayerCharacterData.getCharacterForPlayer(player);
        if (char_id == null || !char_id.equalsIgnoreCase("windwing")) {
            removeTailwindBuff(player);
            return;
        }

        boolean shouldHaveBuff = isTailwindActive(player);
        if (shouldHaveBuff) {
            applyTailwindBuff(player);
        } else {
            removeTailwindBuff(player);
        }

        // Мана в полёте — +1 каждые SKY_MANA_INTERVAL_TICKS тиков, только для Ветрокрыла.
        tickSkyMana(player);

        // Лента позади игрока + пёрышки после рывка — чистый VFX.
        tickWindRibbons(player);
        tickDashFeathers(player);
    }

    /** Тики подряд в воздухе. */
    private static final java.util.Map<UUID, Integer> AIR_TICKS = new java.util.HashMap<>();

    /**
     * Вне земли, воды, лавы, транспорта и лестниц.
     */
    public static boolean isAirborne(Player player) {
        return !player.onGround() && !player.isInWater() && !player.isInLava()
                && !player.isPassenger() && !player.onClimbable();
    }

    private static boolean isFlying(Player player) {
        return AIR_TICKS.getOrDefault(player.getUUID(), 0) >= SKY_MANA_MIN_AIR_TICKS;
    }

    // Мана в воздухе начисляется раз в SKY_MANA_INTERVAL_TICKS тиков — через модульный счётчик.
    private static void tickSkyMana(Player player) {
        UUID uuid = player.getUUID();
        if (!isAirborne(player) || player.isSpectator()) {
            AIR_TICKS.remove(uuid);
            return;
        }
        int air = AIR_TICKS.merge(uuid, 1, Integer::sum);
        if (air < SKY_MANA_MIN_AIR_TICKS || air % SKY_MANA_INTERVAL_TICKS != 0) return;
        // При полной мане ничего не добавляем.
        if (PlayerStatsData.getCurrentMana(player) >= PlayerStatsData.getMaxMana(player)) return;
        PlayerStatsData.addMana(player, 1);
    }

    /* ============================================================
       ВИЗУАЛЬНЫЙ ПОЧЕРК — ЛЕНТА И ПЁРЫШКИ
       Позади летящего игрока — две полосы пыли по бокам, после рывка —
       короткий след из пёрышек.
       ============================================================ */

    private static final net.minecraft.core.particles.DustParticleOptions WIND_RIBBON_DUST =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(0.82f, 0.93f, 1.0f), 0.7f);

    /** Квадрат скорости, ниже которого лента молчит (блоки/тик²). */
    private static final double RIBBON_MIN_SPEED_SQR = 0.15 * 0.15;
    /** Полуразмах ленты в сторону от игрока (блоки). */
    private static final double RIBBON_HALF_SPAN = 0.55;

    private static final net.minecraft.core.particles.ItemParticleOption FEATHER_PARTICLE =
            new net.minecraft.core.particles.ItemParticleOption(
                    net.minecraft.core.particles.ParticleTypes.ITEM,
                    new ItemStack(Items.FEATHER));

    /** Сколько тиков после рывка сыплется след из пёрышек. */
    private static final int DASH_FEATHER_TRAIL_TICKS = 8;
    private static final java.util.Map<UUID, Integer> DASH_FEATHER_TICKS = new java.util.HashMap<>();

    /** Радиус ленты взмаха — по дальности способности, в этих пределах. */
    private static final float WING_SWEEP_RIBBON_MIN_RADIUS = 2.5f;
    private static final float WING_SWEEP_RIBBON_MAX_RADIUS = 4.5f;
    private static final int WING_SWEEP_RIBBON_LIFE = 8;
    /** Шаг «Восходящего потока» колесом мыши (блоков). */
    private static final double UPDRAFT_SCROLL_STEP = 0.5;
    /** Нижняя граница высоты парения относительно старта (блоков). */
    private static final double UPDRAFT_MIN_HEIGHT_ABOVE_START = 1.0;
    /** Потолок высоты парения относительно старта (блоков). */
    private static final double UPDRAFT_MAX_HEIGHT_ABOVE_START = 20.0;
    /** Таймаут удержания высоты на клиенте (340 тиков = 17 с). */
    private static final int UPDRAFT_CLIENT_TICKS = 340;
    /** Тики быстрого подъёма к цели. */
    private static final int UPDRAFT_FAST_RISE_TICKS = 10;
    /** Ускорение в воздухе при удержании высоты. */
    private static final float UPDRAFT_AIR_ACCEL = 0.015f;

    /** Сколько тиков идут силуэты по следу дэша и через сколько тиков. */
    private static final int DASH_SILHOUETTE_TICKS = 6;
    private static final int DASH_SILHOUETTE_EVERY = 2;
    /** Длина следа дэша (блоков вдоль взгляда); умножается итоговым множителем. */
    private static final double DASH_TRAIL_LENGTH = 6.0;
    /** Базовое число стрел дождя; к нему добавляется {@link StatGrowth#windwingExtraArrows}. */
    private static final int RAIN_ARROWS_BASE = 10;
    /** За сколько тиков проливается весь дождь (2 с). */
    private static final int RAIN_DURATION_TICKS = 40;
    /** Площадь поражения стрелы вокруг точки падения (блоков). */
    private static final double RAIN_IMPACT_RADIUS = 1.5;
    /** Доля физ. бонуса в уроне стрелы дождя. */
    private static final float RAIN_BONUS_SHARE = 0.4f;
    /** Скорость стрелы дождя (блоков/тик). */
    private static final double RAIN_ARROW_SPEED = 2.4;
    /** С какой высоты пускается стрела (блоков над точкой падения). */
    private static final double RAIN_SPAWN_HEIGHT = 11.0;
    /** Разброс точки прицела от конкретного врага (блоков). */
    private static final double RAIN_AIM_SPREAD = 0.35;
    /** Тег стрелы дождя. */
    private static final String RAIN_ARROW_TAG = "sealedsouls_rain_arrow";

    /**
     * Лента ветра по бокам игрока во время полёта или парения (каждые 2 тика).
     */
    private static void tickWindRibbons(Player player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        if (player.tickCount % 2 != 0) return;

        boolean gliding = player.isFallFlying() || isUpdraftActive(player);
        if (!gliding && !isFlying(player)) return;

        Vec3 motion = player.getDeltaMovement();
        if (motion.lengthSqr() < RIBBON_MIN_SPEED_SQR && !isUpdraftActive(player)) return;

        float yawRad = player.getYRot() * ((float) Math.PI / 180f);
        double sideX = Math.cos(yawRad);
        double sideZ = Math.sin(yawRad);
        Vec3 back = motion.lengthSqr() > 1.0e-4 ? motion.normalize().scale(-0.4) : Vec3.ZERO;
        double y = player.getY() + player.getBbHeight() * 0.6;

        for (int side = -1; side <= 1; side += 2) {
            double x = player.getX() + sideX * RIBBON_HALF_SPAN * side + back.x;
            double z = player.getZ() + sideZ * RIBBON_HALF_SPAN * side + back.z;
            level.sendParticles(WIND_RIBBON_DUST, x, y + back.y, z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Пёрышки за игроком, пока не истёк счётчик после рывка.
     */
    private static void tickDashFeathers(Player player) {
        Integer left = DASH_FEATHER_TICKS.get(player.getUUID());
        if (left == null) return;

        if (left > 0 && player.level() instanceof ServerLevel level) {
            DASH_FEATHER_TICKS.put(player.getUUID(), left - 1);
            level.sendParticles(FEATHER_PARTICLE, player.getX(), player.getY() + player.getBbHeight() * 0.6,
                    player.getZ(), 2, 0.3, 0.3, 0.3, 0.02);
            return;
        }
        DASH_FEATHER_TICKS.remove(player.getUUID());
    }

    /**
     * Всплеск пёрышек на старте рывка и запуск следа.
     */
    private static void spawnDashFeatherBurst(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        level.sendParticles(FEATHER_PARTICLE, player.getX(), player.getY() + player.getBbHeight() * 0.6,
                player.getZ(), 14, 0.5, 0.4, 0.5, 0.08);
        DASH_FEATHER_TICKS.put(player.getUUID(), DASH_FEATHER_TRAIL_TICKS);
    }

    /**
     * Активен ли попутный ветер: 5 с без урона или действующая отсрочка орба ветра.
     */
    public static boolean isTailwindActive(Player player) {
        UUID uuid = player.getUUID();
        long lastDamage = LAST_DAMAGE_TIME.getOrDefault(uuid, 0L);
        long now = System.currentTimeMillis();
        if (now - lastDamage > 5000L) {
            TAILWIND_GRACE_UNTIL.remove(uuid);
            return true;
        }
        Long grace = TAILWIND_GRACE_UNTIL.get(uuid);
        if (grace != null && now < grace) {
            return true;
        }
        if (grace != null) {
            TAILWIND_GRACE_UNTIL.remove(uuid);
        }
        return false;
    }

    private static void applyTailwindBuff(Player player) {
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(TAILWIND_SPEED_MODIFIER);
            speedAttr.addTransientModifier(new AttributeModifier(TAILWIND_SPEED_MODIFIER, 0.2,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    private static void removeTailwindBuff(Player player) {
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(TAILWIND_SPEED_MODIFIER);
        }
    }

    /* ============================================================
       СПОСОБНОСТИ
       ============================================================ */

    /**
     * Использует способность Ветрокрыла.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) {
            return false;
        }

        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            return switch (ability.getId()) {
                case "wing_sweep" -> useWingSweep(serverPlayer, ability);
                case "updraft" -> useUpdraft(serverPlayer, ability);
                case "vortex_dash" -> useVortexDash(serverPlayer, ability);
                case "rain_of_arrows" -> useRainOfArrows(serverPlayer, ability);
                case "heavens_judgment" -> useHeavensJudgment(serverPlayer, ability);
                default -> false;
            };
        }
        return false;
    }

    /**
     * Взмах крыльев: отбрасывает всех врагов в радиусе 4 блоков и наносит 3 (+физ. бонус) физ. урона.
     * Визуал: дуги крыльев, лента взмаха и волна вокруг игрока.
     */
    private static boolean useWingSweep(ServerPlayer player, Ability ability) {
        double range = ability.getRange();
        Vec3 center = player.position();

        AABB area = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive());

        int count = 0;
        float damage = ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(player);
        for (LivingEntity target : targets) {
            if (target.position().distanceToSqr(center) <= range * range) {
                if (isAlly(player, target)) continue;
                target.hurt(player.damageSources().playerAttack(player), damage);
                Vec3 push = target.position().subtract(player.position()).normalize().scale(2.6);
                target.setDeltaMovement(push.x, 0.5, push.z);
                target.hurtMarked = true;
                count++;

                if (player.level() instanceof ServerLevel level) {
                    VfxUtil.burst(level, target.position().add(0, target.getBbHeight() * 0.5, 0),
                            VfxUtil.dust(VFX_WHITE, 0.9f), 6, 0.2);
                }
            }
        }

        spawnWingSweepParticles(player, center, range);

        if (player.level() instanceof ServerLevel level) {
            VfxUtil.shockwave(level, center.add(0, 0.15, 0), range, 7, VfxUtil.dust(VFX_WIND, 1.2f));
            VfxUtil.ringBurst(level, center.add(0, 1.0, 0), 1.0, VfxUtil.dust(VFX_WHITE, 0.8f), 0.25);
            level.sendParticles(FEATHER_PARTICLE, center.x, center.y + 1.0, center.z,
                    12, range * 0.35, 0.3, range * 0.35, 0.12);

            // Дуги крыльев по бокам игрока.
            spawnWingArcs(level, player);
            // Лента взмаха, радиус по дальности способности.
            float ribbonRadius = (float) Math.max(WING_SWEEP_RIBBON_MIN_RADIUS,
                    Math.min(WING_SWEEP_RIBBON_MAX_RADIUS, range));
            com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player,
                    (byte) 1,
                    ribbonRadius, 0.0f, VFX_WIND, VFX_SKY, WING_SWEEP_RIBBON_LIFE, 0, false);
        }

        // Sound: wind whoosh
        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.8f, 1.4f);

        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.windwing.wing_flap", count), true);
        return true;
    }

    /**
     * Проверяет, активен ли «Восходящий поток».
     */
    public static boolean isUpdraftActive(Player player) {
        return UPDRAFT_ACTIVE.getOrDefault(player.getUUID(), false);
    }

    /**
     * Обрабатывает прокрутку колёсика мыши при активном Восходящем потоке (зажат Shift).
     *
     * <p>Сдвигает цель высоты на шаг в пределах [старт+1; старт+20] и заново посылает
     * удержание высоты клиенту ({@link ClientMotionPacket#holdY}) на оставшееся время парения.
     */
    public static void onUpdraftScroll(ServerPlayer player, float delta) {
        UUID uuid = player.getUUID();
        if (!UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            return; // Not active, ignore scroll
        }

        Double baseTargetHeight = UPDRAFT_TARGET_HEIGHT.get(uuid);
        Vec3 startPos = UPDRAFT_START_POS.get(uuid);
        if (baseTargetHeight == null || startPos == null) {
            return;
        }

        // Шаг — ровно 0.5 блока, и высоту держим только В КОРИДОРЕ [старт+1; старт+20].
        double minHeight = startPos.y + UPDRAFT_MIN_HEIGHT_ABOVE_START;
        double maxHeight = startPos.y + UPDRAFT_MAX_HEIGHT_ABOVE_START;
        double newTargetHeight = baseTargetHeight + (delta > 0
                ? UPDRAFT_SCROLL_STEP : -UPDRAFT_SCROLL_STEP);
        newTargetHeight = Math.max(minHeight, Math.min(maxHeight, newTargetHeight));
        UPDRAFT_TARGET_HEIGHT.put(uuid, newTargetHeight);

        Long endTime = UPDRAFT_END_TIME.get(uuid);
        int remainingTicks = endTime == null ? UPDRAFT_CLIENT_TICKS
                : (int) Math.max(1, (endTime - System.currentTimeMillis()) / 50L + 40L);
        ClientMotionPacket.holdY(player, newTargetHeight, remainingTicks,
                0, UPDRAFT_AIR_ACCEL);
    }

    /**
     * Восходящий поток: быстрый взлёт на 7 блоков, затем парение (Shift + колесо — настройка высоты).
     * Повторное нажатие во время полёта — завершить досрочно.
     * Визуал: кольцо, спираль, перья и волна на старте, звук взлёта.
     * @return {@code true} since the ability activated successfully.
     */
    private static boolean useUpdraft(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        // Повторный клик по активной способности завершает полёт
        if (UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            deactivateUpdraft(player);
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.windwing.gliding_finished"), true);
            return true;
        }

        Vec3 pos = player.position();
        double targetHeight = pos.y + 7;

        // Быстрый взлёт на 7 блоков, затем парение до 15 с.
        UPDRAFT_ACTIVE.put(uuid, true);
        UPDRAFT_TARGET_HEIGHT.put(uuid, targetHeight);
        UPDRAFT_START_POS.put(uuid, pos);
        UPDRAFT_START_TIME.put(uuid, System.currentTimeMillis());
        UPDRAFT_END_TIME.put(uuid, System.currentTimeMillis() + 15000);

        // Гравитация убрана, стартовый импульс вверх.
        player.setNoGravity(true);
        Vec3 delta = player.getDeltaMovement();
        player.setDeltaMovement(delta.x, 1.2, delta.z);
        player.hurtMarked = true;

        // Клиент держит цель по высоте: быстрый подъём, затем удержание.
        ClientMotionPacket.holdY(player, targetHeight, UPDRAFT_CLIENT_TICKS,
                UPDRAFT_FAST_RISE_TICKS, UPDRAFT_AIR_ACCEL);

        // Визуальные и звуковые эффекты взлёта
        spawnUpdraftParticles(player);

        if (player.level() instanceof ServerLevel level) {
            VfxUtil.ringBurst(level, pos.add(0, 0.1, 0), 1.2,
                    VfxUtil.dust(VFX_WIND, 1.1f), 0.2);
            VfxUtil.spiral(level, pos, 1.3, 1.2, 1.5, VfxUtil.dust(VFX_SKY, 0.9f));
            level.sendParticles(FEATHER_PARTICLE,
                    pos.x, pos.y + 0.3, pos.z,
                    8, 0.5, 0.1, 0.5, 0.1);
            VfxUtil.shockwave(level, pos.add(0, 0.1, 0), 2.2, 5, VfxUtil.dust(VFX_WHITE, 0.8f));
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 0.6f);

        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.windwing.updraft_activated"), true);
        return true;
    }

    /**
     * Проверяет и обновляет воздушный полёт от Восходящего потока.
     */
    public static void tickUpdraft(Player player) {
        if (player.level().isClientSide()) {
            return;
        }

        UUID uuid = player.getUUID();
        if (!UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            return;
        }

        Long endTime = UPDRAFT_END_TIME.get(uuid);
        if (endTime != null && System.currentTimeMillis() > endTime) {
            deactivateUpdraft(player);
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.windwing.gliding_ended"), true);
            return;
        }

        Double baseTargetHeight = UPDRAFT_TARGET_HEIGHT.get(uuid);
        Vec3 startPos = UPDRAFT_START_POS.get(uuid);
        Long startTime = UPDRAFT_START_TIME.get(uuid);
        if (baseTargetHeight == null || startPos == null || startTime == null) {
            deactivateUpdraft(player);
            return;
        }

        Vec3 pos = player.position();
        long elapsed = System.currentTimeMillis() - startTime;
        // Первые 0.5 с — фаза подъёма
        if (elapsed < 500L) {
            double progress = Math.min(1.0, elapsed / 500.0);
            double targetY = startPos.y + (baseTargetHeight - startPos.y) * progress;
            double diffY = targetY - pos.y;
            player.fallDistance = 0;
            if (player.getRandom().nextInt(5) == 0) {
                spawnUpdraftParticles(player);
            }
            // Цель достигнута раньше — сразу переходим к парению
            if (pos.y >= baseTargetHeight - 0.3) {
                UPDRAFT_START_TIME.put(uuid, System.currentTimeMillis() - 500L);
            }
            return;
        }

        // Облака вокруг игрока, пока он парит
        player.fallDistance = 0;
        if (player.getRandom().nextInt(6) == 0) {
            spawnUpdraftParticles(player);
        }
    }

    /**
     * Проверяет, должен ли урон прервать Восходящий поток.
     * Урон не меньше 10 + 10% от max hp прерывает полёт.
     */
    public static boolean shouldInterruptUpdraft(Player player, float damageAmount) {
        UUID uuid = player.getUUID();
        if (!UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            return false;
        }

        float maxHealth = player.getMaxHealth();
        float damageThreshold = 10 + (maxHealth * 0.1f);

        if (damageAmount >= damageThreshold) {
            deactivateUpdraft(player);
            player.fallDistance = 0;
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.windwing.gliding_interrupted"), true);
            return true;
        }

        return false;
    }

    /**
     * Деактивирует «Восходящий поток».
     */
    private static void deactivateUpdraft(Player player) {
        UUID uuid = player.getUUID();
        UPDRAFT_ACTIVE.put(uuid, false);
        UPDRAFT_TARGET_HEIGHT.remove(uuid);
        UPDRAFT_START_POS.remove(uuid);
        UPDRAFT_START_TIME.remove(uuid);
        UPDRAFT_END_TIME.remove(uuid);
        player.setNoGravity(false);
        // Снимаем удержание высоты на клиенте.
        if (player instanceof ServerPlayer sp) ClientMotionPacket.stop(sp);
    }

    /**
     * Вихревой рывок: рывок по взгляду + щит; в точке старта остаётся вихрь урона и отбрасывания.
     * Визуал: спиралевидный вихрь в точке старта, пёрышки и силуэты по следу, звук призрака.
     */
    private static boolean useVortexDash(ServerPlayer player, Ability ability) {
        Vec3 look = player.getLookAngle();
        // Скорость растёт от дальности рывка аксессуаров и роста характеристик.
        double speed = DASH_SPEED
                * com.lanletix.sealedsouls.accessory.AccessoryMechanics.dashRange(player)
                * com.lanletix.sealedsouls.character.StatGrowth.windwingDashMult(player);

        player.setDeltaMovement(look.x * speed, look.y * speed + 0.2, look.z * speed);
        player.hurtMarked = true;

        // Щит 6 ХП на 2 с.
        com.lanletix.sealedsouls.shield.ShieldManager.addShield(player, 6, 2);

        // In the dash start location, deal burst AOE damage + knockback
        double range = ability.getRange();
        Vec3 center = player.position();
        float damage = ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(player);

        // Find targets in range at start of dash
        AABB area = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive());

        int hitCount = 0;
        for (LivingEntity target : targets) {
            if (target.position().distanceToSqr(center) <= range * range) {
                if (isAlly(player, target)) continue;
                target.hurt(player.damageSources().playerAttack(player), damage);

                // Knockback away from the start point with a brief upward push
                Vec3 push = target.position().subtract(center).normalize().scale(3.0);
                target.setDeltaMovement(push.x, 0.45, push.z);
                target.hurtMarked = true;
                hitCount++;
            }
        }

        spawnVortexDashParticles(player, center, range);
        if (player.level() instanceof ServerLevel level) {
            VfxUtil.spiral(level, center, range * 0.8, 1.8, 2.0, VfxUtil.dust(VFX_SKY, 1.0f));
            VfxUtil.shockwave(level, center.add(0, 0.15, 0), range, 6, VfxUtil.dust(VFX_WIND, 1.1f));
        }

        // Пёрышки, след рывка и силуэты вдоль него.
        spawnDashFeatherBurst(player);
        com.lanletix.sealedsouls.vfx.FeelUtil.dash(player, center, dashTrailEnd(player, look), VFX_SKY);
        spawnDashSilhouettes(player);

        // Призрачный эффект ветра на старте
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 1.0f, 0.5f);

        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.windwing.whirlwind_dash", hitCount), true);

        return true;
    }
    /**
     * Силуэты вдоль рывка: первый сразу, затем каждые {@link #DASH_SILHOUETTE_EVERY} тика
     * по текущей позиции игрока; последние — белые.
     */
    private static void spawnDashSilhouettes(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, player.position(),
                VFX_SKY, 10, false);
        net.minecraft.server.level.ServerLevel stableLevel = level;
        com.lanletix.sealedsouls.vfx.VfxUtil.schedule(stableLevel,
                DASH_SILHOUETTE_TICKS + 1,
                (lvl, t) -> {
            if (t == 0 || (t % DASH_SILHOUETTE_EVERY) != 0) return;
            if (!player.isAlive() || player.hasDisconnected() || player.level() != lvl) return;
            com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, player.position(),
                    t >= 6 ? VFX_WHITE : VFX_SKY, 8, false);
        });
    }

    /**
     * Конец следа рывка: точка на длине рывка по взгляду или место столкновения с блоком.
     */
    private static Vec3 dashTrailEnd(ServerPlayer player, Vec3 look) {
        Vec3 start = player.position().add(0, 1, 0);
        Vec3 full = start.add(look.scale(
                DASH_TRAIL_LENGTH
                        * com.lanletix.sealedsouls.accessory.AccessoryMechanics.dashRange(player)
                        * com.lanletix.sealedsouls.character.StatGrowth.windwingDashMult(player)));
        net.minecraft.world.phys.BlockHitResult hit = player.level().clip(
                new net.minecraft.world.level.ClipContext(start, full,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        return hit.getLocation().subtract(0, 1, 0);
    }

    /**
     * Дождь стрел: за {@link #RAIN_DURATION_TICKS} тиков одна за другой падают стрелы,
     * каждая — в очередного врага в зоне; в точке падения бьют всех вокруг и замедляют.
     */
    private static boolean useRainOfArrows(ServerPlayer player, Ability ability) {
        Vec3 targetPos = getTargetPoint(player, ability.getRange());
        if (targetPos == null) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.no_target"), true);
            return false;
        }

        double range = ability.getRange();
        float damage = ability.getBaseDamage()
                + DamageCalculator.getPhysicalDamageBonus(player) * RAIN_BONUS_SHARE;
        int count = RAIN_ARROWS_BASE + StatGrowth.windwingExtraArrows(player);
        int interval = Math.max(1, RAIN_DURATION_TICKS / count);
        ServerLevel level = (ServerLevel) player.level();

        // Убираем из списка уже исчезнувшие стрелы прошлых залпов
        List<Arrow> previous = RAIN_ARROWS.get(player.getUUID());
        if (previous != null) {
            previous.removeIf(Entity::isRemoved);
        }

        // Падающая стрела: точка и тик приземления
        record Falling(Arrow arrow, Vec3 land, int impactTick) {}
        List<Falling> falling = new ArrayList<>();
        int[] spawned = {0};
        int[] aim = {0};
        int flight = (int) Math.ceil(RAIN_SPAWN_HEIGHT / RAIN_ARROW_SPEED) + 1;

        VfxUtil.schedule(level, count * interval + flight + 2, (lvl, t) -> {
            if (spawned[0] < count && t % interval == 0) {
                Vec3 land = rainAimPoint(player, targetPos, range, aim[0]++);
                Vec3 from = land.add((player.getRandom().nextDouble() - 0.5) * 3.0, RAIN_SPAWN_HEIGHT,
                        (player.getRandom().nextDouble() - 0.5) * 3.0);
                Vec3 vel = land.subtract(from).normalize().scale(RAIN_ARROW_SPEED);

                Arrow arrow = new Arrow(EntityType.ARROW, lvl);
                arrow.setPos(from.x, from.y, from.z);
                arrow.setNoGravity(true);
                arrow.setNoPhysics(true);
                arrow.setDeltaMovement(vel);
                arrow.setYRot((float) (Math.atan2(vel.x, vel.z) * (180.0 / Math.PI)));
                arrow.setXRot((float) (Math.atan2(vel.y, vel.horizontalDistance()) * (180.0 / Math.PI)));
                // Урон наносит rainImpact, а не сама стрела
                arrow.setBaseDamage(0.0);
                arrow.setOwner(player);
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                arrow.addTag(RAIN_ARROW_TAG);
                lvl.addFreshEntity(arrow);
                RAIN_ARROWS.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(arrow);

                spawnArrowParticles(lvl, from);
                falling.add(new Falling(arrow, land,
                        t + (int) Math.ceil(from.distanceTo(land) / RAIN_ARROW_SPEED)));
                spawned[0]++;
            }

            Iterator<Falling> it = falling.iterator();
            while (it.hasNext()) {
                Falling fa = it.next();
                if (t < fa.impactTick()) continue;
                it.remove();
                fa.arrow().discard();
                rainImpact(player, lvl, fa.land(), damage);
            }
        });

        spawnRainOfArrowsParticles(player, targetPos, range);
        spawnRainTelegraph(level, targetPos, range);
        level.playSound(null, targetPos.x, targetPos.y + 8.0, targetPos.z,
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0f, 0.6f);
        return true;
    }

    /**
     * Точка падения очередной стрелы: враги в зоне по кругу (по id), а без врагов —
     * случайная точка в зоне.
     */
    private static Vec3 rainAimPoint(ServerPlayer player, Vec3 center, double range, int index) {
        List<LivingEntity> enemies = player.level().getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(center, range * 2, range * 2, range * 2),
                e -> e != player && e.isAlive() && e.position().distanceToSqr(center) <= range * range
                        && !isAlly(player, e));
        RandomSource random = player.getRandom();

        if (!enemies.isEmpty()) {
            enemies.sort(Comparator.comparingInt(Entity::getId));
            LivingEntity target = enemies.get(index % enemies.size());
            return target.position().add((random.nextDouble() - 0.5) * 2.0 * RAIN_AIM_SPREAD, 0,
                    (random.nextDouble() - 0.5) * 2.0 * RAIN_AIM_SPREAD);
        }

        double angle = random.nextDouble() * 2 * Math.PI;
        double dist = Math.sqrt(random.nextDouble()) * range * 0.85;
        return center.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
    }

    /**
     * Удар стрелы дождя: урон и замедление всем врагам рядом с точкой падения.
     */
    private static void rainImpact(ServerPlayer player, ServerLevel level, Vec3 at, float damage) {
        if (player.isRemoved() || player.level() != level) return;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(at, RAIN_IMPACT_RADIUS * 2, 4.0, RAIN_IMPACT_RADIUS * 2),
                e -> e != player && e.isAlive() && !isAlly(player, e))) {
            if (target.position().distanceToSqr(at) > 3.25) continue;
            // Стрелы падают чаще, чем длится неуязвимость после удара
            target.invulnerableTime = 0;
            target.hurt(player.damageSources().playerAttack(player), damage);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1));
        }

        level.sendParticles(ParticleTypes.CRIT, at.x, at.y + 0.2, at.z, 8, 0.4, 0.1, 0.4, 0.15);
        VfxUtil.burst(level, at.add(0, 0.2, 0), VfxUtil.dust(VFX_WIND, 1.0f), 5, 0.3);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ARROW_HIT, SoundSource.PLAYERS, 0.6f, 1.1f);
    }

    /**
     * Небесная кара: взлёт, парение, затем пикирование по взгляду до касания земли.
     * Фазы ведёт {@link #tickHeavensJudgment(Player)}, удар — {@link #executeHeavensJudgmentImpact(Player)}.
     */
    private static boolean useHeavensJudgment(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        // Повторный клик во время активной способности — игнорируем (safety)
        if (HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.windwing.judgment_already_active"), true);
            return false;
        }

        // Сохраняем начальную позицию и направление взгляда
        HEAVENS_JUDGMENT_START_POS.put(uuid, player.position());
        HEAVENS_JUDGMENT_LOOK_DIR.put(uuid, player.getLookAngle().normalize());

        // Импульс взлёта вверх без гравитации; клиент 10 тиков поддерживает вертикальную тягу.
        Vec3 delta = player.getDeltaMovement();
        player.setDeltaMovement(delta.x, 2.5, delta.z);
        player.hurtMarked = true;
        player.setNoGravity(true);
        ClientMotionPacket.vertical(player, 10, 2.0f, 0.95f);

        // Инициализируем state machine
        HEAVENS_JUDGMENT_ACTIVE.put(uuid, true);
        HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());
        HEAVENS_JUDGMENT_PHASE.put(uuid, 0); // Начинаем с фазы "взлёт"

        HEAVENS_WINDUP_SHOWN.remove(uuid);
        Vec3 judgmentPos = player.position();
        if (player.level() instanceof ServerLevel level) {
            VfxUtil.ringBurst(level, judgmentPos.add(0, 0.1, 0), 1.5,
                    VfxUtil.dust(VFX_WHITE, 1.2f), 0.3);
            VfxUtil.shockwave(level, judgmentPos.add(0, 0.1, 0), 3.0, 6, VfxUtil.dust(VFX_WIND, 1.0f));
            level.sendParticles(FEATHER_PARTICLE,
                    judgmentPos.x, judgmentPos.y + 0.5, judgmentPos.z,
                    16, 0.6, 0.3, 0.6, 0.15);
            com.lanletix.sealedsouls.vfx.RibbonUtil.followTrail(player, HEAVENS_RISE_SILHOUETTE_TICKS,
                    HEAVENS_SILHOUETTE_EVERY, VFX_SKY, VFX_WHITE, HEAVENS_SILHOUETTE_LIFE);
        }

        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.windwing.judgment_liftoff"), true);

        // Звук взлёта.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.5f, 0.7f);

        return true;
    }

    /* ============================================================
       HELPER-МЕТОДЫ
       ============================================================ */

    /**
     * Точка прицела для наземных способностей: блок в прицеле, а без него —
     * точка перед взглядом на дальности.
     */
    private static Vec3 getTargetPoint(ServerPlayer player, double range) {
        HitResult hitResult = player.pick(range, 1.0f, false);
        if (hitResult.getType() != HitResult.Type.MISS) {
            return hitResult.getLocation();
        }
        return player.position().add(player.getLookAngle().scale(range));
    }

    /**
     * Генерирует частицы Взмаха крыльев (облака).
     */
    private static void spawnWingSweepParticles(ServerPlayer player, Vec3 center, double range) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.5, center.z,
                    30, range, 1.0, range, 0.1);
        }
    }

    /**
     * Облака восходящего потока под игроком.
     */
    private static void spawnUpdraftParticles(Player player) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            Vec3 pos = player.position();
            for (int i = 0; i < 5; i++) {
                double offsetX = (player.getRandom().nextDouble() - 0.5) * 1.5;
                double offsetZ = (player.getRandom().nextDouble() - 0.5) * 1.5;
                double offsetY = -0.5 + player.getRandom().nextDouble() * 0.5;
                level.sendParticles(ParticleTypes.CLOUD, pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                        1, 0, 0.3, 0, 0.05);
            }
        }
    }

    /**
     * Вихрь белых облаков в точке старта рывка.
     */
    private static void spawnVortexDashParticles(ServerPlayer player, Vec3 center, double range) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            // Формируем вихрь белых облаков
            for (int i = 0; i < 20; i++) {
                double angle = player.getRandom().nextDouble() * 2 * Math.PI;
                double distance = player.getRandom().nextDouble() * range;
                double x = center.x + Math.cos(angle) * distance;
                double z = center.z + Math.sin(angle) * distance;
                double y = center.y + 0.5 + player.getRandom().nextDouble() * 0.5;

                level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1, 0, 0.1, 0, 0.05);
            }
        }
    }

    /**
     * Искры над зоной дождя стрел.
     */
    private static void spawnRainOfArrowsParticles(ServerPlayer player, Vec3 center, double range) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            for (int i = 0; i < 30; i++) {
                double angle = player.getRandom().nextDouble() * 2 * Math.PI;
                double distance = player.getRandom().nextDouble() * range;
                double x = center.x + Math.cos(angle) * distance;
                double z = center.z + Math.sin(angle) * distance;
                double y = center.y + 5.0 + player.getRandom().nextDouble() * 3.0;

                level.sendParticles(ParticleTypes.CRIT, x, y, z, 1, 0, -0.3, 0, 0.05);
            }
        }
    }

    /**
     * Знак дождя — на земле, где его видит враг, и кольцо с облаком над зоной:
     * враг видит зону до падения стрел и может из неё уйти.
     */
    private static void spawnRainTelegraph(ServerLevel level, Vec3 center, double range) {
        Vec3 ground = center.add(0, 0.1, 0);
        VfxUtil.telegraph(level, ground, range, 8, VfxUtil.dust(VFX_SKY, 1.1f));
        VfxUtil.shockwave(level, ground, range, 5, VfxUtil.dust(VFX_WHITE, 0.9f));
        VfxUtil.ring(level, center.add(0, RAIN_CLOUD_HEIGHT, 0), range * 0.8,
                VfxUtil.dust(VFX_WIND, 1.4f));
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + RAIN_CLOUD_HEIGHT,
                center.z, 12, range * 0.4, 0.2, range * 0.4, 0.01);
    }

    /**
     * Две дуги частиц по бокам игрока — крылья взмаха.
     */
    private static void spawnWingArcs(ServerLevel level, Player player) {
        float yawRad = player.getYRot() * ((float) Math.PI / 180f);
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        double sx = Math.cos(yawRad);
        double sz = Math.sin(yawRad);
        double y = player.getY() + player.getBbHeight() * 0.7;

        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i <= 8; i++) {
                double t = i / 8.0;
                double span = 0.4 + t * 1.6;
                double lift = Math.sin(t * Math.PI) * 0.6;
                double x = player.getX() + sx * span * side - fx * (0.4 + t * 0.3);
                double z = player.getZ() + sz * span * side - fz * (0.4 + t * 0.3);
                level.sendParticles(VfxUtil.dustFade(VFX_WHITE, VFX_SKY, 1.0f),
                        x, y + lift, z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Крохотный дымок в точке появления дождевой стрелы.
     */
    private static void spawnArrowParticles(ServerLevel level, Vec3 pos) {
        level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, 3, 0.2, 0.2, 0.2, 0.02);
    }

    /**
     * Частицы взлёта — облака и end_rod под игроком.
     */
    private static void spawnHeavensRiseParticles(Player player) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            Vec3 pos = player.position();

            for (int i = 0; i < 3; i++) {
                double offsetX = (player.getRandom().nextDouble() - 0.5) * 1.0;
                double offsetZ = (player.getRandom().nextDouble() - 0.5) * 1.0;
                double offsetY = -0.2 + player.getRandom().nextDouble() * 0.3;

                level.sendParticles(ParticleTypes.CLOUD, pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                        1, 0, 0.2, 0, 0.05);
                level.sendParticles(ParticleTypes.END_ROD, pos.x + offsetX, pos.y + offsetY + 0.3, pos.z + offsetZ,
                        1, 0, 0.1, 0, 0.02);
            }
        }
    }

    /**
     * Частицы фазы 1 (парение) — свечение вокруг игрока.
     */
    private static void spawnHeavensHoverParticles(Player player) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            Vec3 pos = player.position();

            for (int i = 0; i < 3; i++) {
                double angle = player.getRandom().nextDouble() * 2 * Math.PI;
                double distance = 0.5 + player.getRandom().nextDouble() * 0.8;
                double x = pos.x + Math.cos(angle) * distance;
                double z = pos.z + Math.sin(angle) * distance;
                double y = pos.y + player.getRandom().nextDouble() * 0.5;

                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0, 0.05, 0, 0.02);
            }
        }
    }

    /**
     * Частицы пикирования — искры, свечение и след позади.
     */
    private static void spawnHeavensDiveParticles(Player player) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();
            Vec3 pos = player.position();

            for (int i = 0; i < 2; i++) {
                double offsetX = (player.getRandom().nextDouble() - 0.5) * 0.5;
                double offsetZ = (player.getRandom().nextDouble() - 0.5) * 0.5;
                double offsetY = 0.5 + (player.getRandom().nextDouble() - 0.5) * 0.5;

                level.sendParticles(ParticleTypes.CRIT, pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                        1, 0, -0.5, 0, 0.05);
                level.sendParticles(ParticleTypes.END_ROD, pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                        1, 0, -0.3, 0, 0.02);
            }

            // Цветной след позади пикирующего
            Vec3 motion = player.getDeltaMovement();
            Vec3 behind = motion.lengthSqr() > 1.0e-4 ? motion.normalize().scale(-1.2) : Vec3.ZERO;
            level.sendParticles(VfxUtil.dustFade(VFX_SKY, VFX_WHITE, 1.3f),
                    pos.x + behind.x, pos.y + 0.8 + behind.y, pos.z + behind.z,
                    3, 0.2, 0.2, 0.2, 0);
        }
    }

    /**
     * Удар: большой взрыв, облака, свечение, хлопья.
     */
    private static void spawnHeavensImpactParticles(ServerPlayer player, Vec3 center, double range) {
        if (player.level() instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)player.level();

            // Взрыв в точке касания
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    center.x, center.y + 0.5, center.z,
                    5, 0.5, 0.5, 0.5, 0.1);

            // Спираль облаков, расходящаяся от центра удара
            for (int i = 0; i < 60; i++) {
                double angle = (i * 2 * Math.PI / 60);
                double distance = range * (0.3 + 0.7 * (i / 60.0));
                double x = center.x + Math.cos(angle) * distance;
                double z = center.z + Math.sin(angle) * distance;
                double y = center.y + 0.2 + Math.sin(angle * 3) * 0.2;

                level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1, Math.cos(angle) * 0.3, 0.1, Math.sin(angle) * 0.3, 0.05);
            }

            // Звёзды/свечение вокруг удара
            for (int i = 0; i < 30; i++) {
                double angle = player.getRandom().nextDouble() * 2 * Math.PI;
                double dist = player.getRandom().nextDouble() * range;
                double x = center.x + Math.cos(angle) * dist;
                double z = center.z + Math.sin(angle) * dist;
                double y = center.y + 0.5 + player.getRandom().nextDouble() * 0.5;

                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1,
                    (player.getRandom().nextDouble() - 0.5) * 0.2, 0.2, (player.getRandom().nextDouble() - 0.5) * 0.2, 0.05);
            }

            // Кольцо хлопьев по краю зоны удара
            for (int i = 0; i < 40; i++) {
                double angle = (i * 2 * Math.PI / 40);
                double dist = range * 1.1;
                double x = center.x + Math.cos(angle) * dist;
                double z = center.z + Math.sin(angle) * dist;
                double y = center.y + 0.3;

                level.sendParticles(ParticleTypes.POOF, x, y, z, 1, Math.cos(angle) * 0.2, 0.1, Math.sin(angle) * 0.2, 0.05);
            }
        }
    }

    /* ============================================================
       LIFECYCLE HOOKS (вызывается из событий игрока)
       ============================================================ */

    /**
     * Деактивирует Восходящий поток и Небесную кару, если они активны.
     */
    public static void deactivateUpdraftOnLogin(Player player) {
        UUID uuid = player.getUUID();
        if (UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            UPDRAFT_ACTIVE.put(uuid, false);
            UPDRAFT_TARGET_HEIGHT.remove(uuid);
            UPDRAFT_START_POS.remove(uuid);
            UPDRAFT_START_TIME.remove(uuid);
            UPDRAFT_END_TIME.remove(uuid);
        }
        player.setNoGravity(false); // Всегда, не только при активной способности

        // Небесная кара: полёт не должен пережить выход, иначе игрок остался бы без гравитации.
        if (HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) {
            HEAVENS_JUDGMENT_ACTIVE.put(uuid, false);
            HEAVENS_JUDGMENT_PHASE.remove(uuid);
            HEAVENS_JUDGMENT_START.remove(uuid);
            HEAVENS_JUDGMENT_START_POS.remove(uuid);
            HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
            player.setNoGravity(false);
        }
    }

    /**
     * Полностью очищает состояние Ветрокрыла у игрока, чтобы статические карты не росли.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID uuid = player.getUUID();
        deactivateUpdraftOnLogin(player);
        UPDRAFT_ACTIVE.remove(uuid);
        HEAVENS_JUDGMENT_ACTIVE.remove(uuid);
        HEAVENS_JUDGMENT_PHASE.remove(uuid);
        HEAVENS_JUDGMENT_START.remove(uuid);
        HEAVENS_JUDGMENT_START_POS.remove(uuid);
        HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
        HEAVENS_WINDUP_SHOWN.remove(uuid);
        removeTailwindBuff(player);
        LAST_DAMAGE_TIME.remove(uuid);
        AIR_TICKS.remove(uuid);
        DASH_FEATHER_TICKS.remove(uuid);
        // Стрелы дождя игрока убираем из мира.
        java.util.List<net.minecraft.world.entity.projectile.Arrow> arrows = RAIN_ARROWS.remove(uuid);
        if (arrows != null) {
            for (var arrow : arrows) {
                if (!arrow.isRemoved()) arrow.discard();
            }
        }
    }

    /* ============================================================
       ВСПОМОГАТЕЛЬНОЕ
       ============================================================ */

    /** Способность Ветрокрыла по id (из реестра персонажей). */
    private static Ability findAbility(Player player, String abilityId) {
        Character windwing = CharacterRegistry.getCharacter("windwing");
        if (windwing == null) return null;
        return windwing.getAbilities().stream()
                .filter(a -> a.getId().equals(abilityId))
                .findFirst().orElse(null);
    }

    /** Выбран ли у игрока Ветрокрыл. */
    private static boolean isWindwing(Player player) {
        return "windwing".equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player));
    }

    /* ============================================================
       ДОЖДЬ СТРЕЛ
       ============================================================ */

    /** Стрелы дождя по владельцу — убираются при очистке состояния игрока. */
    private static final java.util.Map<UUID, List<net.minecraft.world.entity.projectile.Arrow>>
            RAIN_ARROWS = new java.util.HashMap<>();
    private static final int RAIN_TELEGRAPH_TICKS = 8;
    /** Высота кольца и облака над зоной дождя (блоков). */
    private static final double RAIN_CLOUD_HEIGHT = 8.0;

    /** Стрела дождя: Arrow с тегом дождя. */
    private static boolean isRainArrow(Entity entity) {
        return entity instanceof net.minecraft.world.entity.projectile.Arrow
                && entity.getTags().contains(RAIN_ARROW_TAG);
    }

    /** Стреле дождя бить можно только ВРАГА владельца: ни себя, ни союзников, ни своих призывов. */
    private static boolean canRainArrowHit(net.minecraft.world.entity.projectile.Arrow arrow,
                                           LivingEntity victim) {
        if (!(arrow.getOwner() instanceof Player owner)) return false;
        if (victim == owner) return false;
        return !isAlly(owner, victim);
    }

    @net.neoforged.fml.common.EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        private Events() {}

        /** Орб бури: критическая стрела Ветрокрыла пробивает на {@link #SIG_CRIT_PIERCE} целей больше. */
        @net.neoforged.bus.api.SubscribeEvent
        public static void onArrowSpawn(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
            if (event.getLevel().isClientSide()) return;
            if (!(event.getEntity() instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow)
                    || !arrow.isCritArrow()) return;
            if (!(arrow.getOwner() instanceof ServerPlayer owner) || !isWindwing(owner)) return;
            if (!AccessoryResonance.hasSignature(owner, "orb_storm")) return;
            // Публичного сеттера пробития нет (см. {@link #SET_PIERCE}).
            if (SET_PIERCE != null) {
                try {
                    SET_PIERCE.invoke(arrow,
                            (byte) Math.min(127, arrow.getPierceLevel() + SIG_CRIT_PIERCE));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // сеттер недоступен — оставляем ванильное пробитие
                }
            }
        }

        /**
         * Орб луны: если у владельца стрелы срабатывает уклонение
         * ({@link com.lanletix.sealedsouls.accessory.AccessoryMechanics#consumeDodge}),
         * урон стрелы умножается на {@link #SIG_DODGE_ARROW_MULT}.
         */
        @net.neoforged.bus.api.SubscribeEvent
        public static void onDodgeArrow(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
            if (!(event.getSource().getDirectEntity()
                    instanceof net.minecraft.world.entity.projectile.AbstractArrow)) return;
            if (!(event.getSource().getEntity() instanceof ServerPlayer owner) || !isWindwing(owner)) return;
            if (!AccessoryResonance.hasSignature(owner, "orb_moon")) return;
            if (!com.lanletix.sealedsouls.accessory.AccessoryMechanics.consumeDodge(owner)) return;
            event.setAmount(event.getAmount() * SIG_DODGE_ARROW_MULT);
        }

        @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
        public static void onRainArrowImpact(net.neoforged.neoforge.event.entity.ProjectileImpactEvent event) {
            if (!(event.getProjectile() instanceof net.minecraft.world.entity.projectile.Arrow arrow)
                    || !isRainArrow(arrow)) return;
            if (!(event.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult hit)) return;
            if (hit.getEntity() instanceof LivingEntity victim
                    && !canRainArrowHit(arrow, victim)) {
                event.setCanceled(true); // своих стрела не задевает
            }
        }

        /** Страховка: урон стрелой дождя по своим отменяется и здесь. */
        @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
        public static void onRainArrowDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
            if (!(event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.Arrow arrow)
                    || !isRainArrow(arrow)) return;
            if (!canRainArrowHit(arrow, event.getEntity())) {
                event.setCanceled(true);
            }
        }
    }

    // ============================================================
    // PHASE DISPATCHER: tickHeavensJudgment
    // ============================================================

    /**
     * Тик Небесной кары: 0 — взлёт, 1 — парение, 2 — пикирование до касания земли.
     */
    public static void tickHeavensJudgment(Player player) {
        if (player.level().isClientSide()) {
            return;
        }

        UUID uuid = player.getUUID();
        if (!HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) {
            return;
        }

        long elapsed = System.currentTimeMillis() - HEAVENS_JUDGMENT_START.getOrDefault(uuid, 0L);
        int phase = HEAVENS_JUDGMENT_PHASE.getOrDefault(uuid, 0);

        switch (phase) {
            case 0: {
                // Фаза взлёта
                if (elapsed < 500L) {
                    player.fallDistance = 0;
                    if (player.getRandom().nextInt(3) == 0) {
                        spawnHeavensRiseParticles(player);
                    }
                    return;
                }
                HEAVENS_JUDGMENT_PHASE.put(uuid, 1);
                HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());
                if (player instanceof ServerPlayer hoverer) {
                    ClientMotionPacket.vertical(hoverer, 50, 0.0f, 0.9f);
                }
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.ability.windwing.judgment_hover"), true);
                return;
            }
            case 1: {
                // Фаза парения
                if (elapsed < HEAVENS_HOVER_TICKS * 50L) {
                    player.fallDistance = 0;
                    if (player.getRandom().nextInt(5) == 0) {
                        spawnHeavensHoverParticles(player);
                    }
                    // Подготовка к пикированию — один раз за активацию
                    if (elapsed >= 1800L && player instanceof ServerPlayer sp && HEAVENS_WINDUP_SHOWN.add(uuid)) {
                        FeelUtil.windup(sp, HEAVENS_WINDUP_TICKS, VFX_SKY, () -> {});
                    }
                    return;
                }
                HEAVENS_WINDUP_SHOWN.remove(uuid);
                HEAVENS_JUDGMENT_PHASE.put(uuid, 2);
                HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());
                player.setNoGravity(false);

                // Пикирование по текущему взгляду
                Vec3 lookDir = player.getLookAngle().normalize();
                HEAVENS_JUDGMENT_LOOK_DIR.put(uuid, lookDir);
                double speedX = lookDir.x * HEAVENS_LAUNCH_SPEED;
                double speedZ = lookDir.z * HEAVENS_LAUNCH_SPEED;
                double speedY = lookDir.y * HEAVENS_LAUNCH_SPEED - 0.2;
                player.setDeltaMovement(speedX, speedY, speedZ);
                player.hurtMarked = true;

                if (player instanceof ServerPlayer steerer) {
                    ClientMotionPacket.steer(steerer, HEAVENS_DIVE_MAX_TICKS, 3.0f, 0.05f, -0.3f);
                }
                if (player instanceof ServerPlayer diver) {
                    RibbonUtil.followTrail(diver, HEAVENS_DIVE_SILHOUETTE_TICKS, HEAVENS_SILHOUETTE_EVERY,
                            VFX_WHITE, VFX_SKY, HEAVENS_SILHOUETTE_LIFE,
                            () -> Integer.valueOf(2).equals(HEAVENS_JUDGMENT_PHASE.get(uuid)));
                }
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.ability.windwing.judgment_dive"), true);
                return;
            }
            case 2: {
                // Фаза пикирования: удар по таймауту или при касании земли
                if (elapsed > 10000L) {
                    executeHeavensJudgmentImpact(player);
                    HEAVENS_JUDGMENT_ACTIVE.put(uuid, false);
                    HEAVENS_JUDGMENT_PHASE.remove(uuid);
                    HEAVENS_JUDGMENT_START.remove(uuid);
                    HEAVENS_JUDGMENT_START_POS.remove(uuid);
                    HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
                    player.setNoGravity(false);
                    return;
                }

                if (player.getRandom().nextInt(2) == 0) {
                    spawnHeavensDiveParticles(player);
                }

                boolean isNearGround = player.onGround();
                if (!isNearGround) {
                    Vec3 pos = player.position();
                    boolean inWall = player.level().getBlockState(BlockPos.containing(pos)).isSolid();
                    if (inWall) {
                        isNearGround = true;
                    }
                }

                if (isNearGround) {
                    executeHeavensJudgmentImpact(player);
                    HEAVENS_JUDGMENT_ACTIVE.put(uuid, false);
                    HEAVENS_JUDGMENT_PHASE.remove(uuid);
                    HEAVENS_JUDGMENT_START.remove(uuid);
                    HEAVENS_JUDGMENT_START_POS.remove(uuid);
                    HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
                    player.setNoGravity(false);
                }
                return;
            }
            default:
                return;
        }
    }

    // ============================================================
    // HELPER: executeHeavensJudgmentImpact
    // ============================================================

    /**
     * Удар Небесной кары: урон и отбрасывание в радиусе 5 блоков, эффекты, тряска камеры.
     */
    private static void executeHeavensJudgmentImpact(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        Vec3 pos = player.position();
        double range = 5.0;
        Ability ability = findAbility(player, "heavens_judgment");
        float damage = ability != null
                ? ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(serverPlayer) : 20.0f;

        AABB area = AABB.ofSize(pos, range * 2, range * 2, range * 2);
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive());

        int hitCount = 0;
        for (LivingEntity target : targets) {
            if (target.position().distanceToSqr(pos) <= range * range) {
                if (isAlly(serverPlayer, target)) continue;
                target.hurt(player.damageSources().playerAttack(player), damage);
                Vec3 push = target.position().subtract(pos).normalize().scale(4.0);
                target.setDeltaMovement(push.x, 0.8 + Math.random() * 0.5, push.z);
                target.hurtMarked = true;
                hitCount++;
            }
        }

        spawnHeavensImpactParticles(serverPlayer, pos, range);
        if (player.level() instanceof ServerLevel level) {
            VfxUtil.shockwave(level, pos.add(0, 0.15, 0), range, 8, VfxUtil.dust(VFX_WHITE, 1.5f));
            VfxUtil.ringBurst(level, pos.add(0, 0.3, 0), 1.0, VfxUtil.dust(VFX_WHITE, 1.2f), 0.4);
            level.sendParticles(FEATHER_PARTICLE, pos.x, pos.y + 0.8, pos.z, 20, 0.8, 0.4, 0.8, 0.2);
            CameraShakePacket.sendAround(level, pos, range + 8.0, 1.2f, 12);
            RibbonUtil.silhouette(serverPlayer, pos, serverPlayer.getYRot(), VFX_WHITE, VFX_SKY,
                    HEAVENS_LANDING_SILHOUETTE_LIFE, (byte) 6, (byte) 1);
        }

        player.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.5f);

        ClientMotionPacket.stop(serverPlayer);
        player.setDeltaMovement(player.getDeltaMovement().x, 0.2, player.getDeltaMovement().z);
        player.hurtMarked = true;

        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.windwing.judgment_impact", hitCount, damage), true);
    }

    /* ============================================================
       EVENT HANDLERS
       ============================================================ */

    /**
     * Ветрокрыл не получает урон от падения.
     */
    public static void onFallDamage(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId != null && characterId.equalsIgnoreCase("windwing")) {
            event.setCanceled(true);
        }
    }

    /* ============================================================
       ALLY CHECK HELPER
       ============================================================ */

    /**
     * Returns {@code true} for targets that area damage must skip:
     * those filtered by {@link AttackTargetFilter} and the player's own summons.
     */
    public static boolean isAlly(Player player, LivingEntity victim) {
        return AttackTargetFilter.shouldSkip(player, victim) || isOwnSummon(player, victim);
    }

    /** Призыв, владелец которого ({@link SummonManager#getSummonOwner}) — сам игрок. */
    private static boolean isOwnSummon(Player player, LivingEntity victim) {
        Player owner = SummonManager.getSummonOwner(victim);
        return owner != null && owner.getUUID().equals(player.getUUID());
    }

}
