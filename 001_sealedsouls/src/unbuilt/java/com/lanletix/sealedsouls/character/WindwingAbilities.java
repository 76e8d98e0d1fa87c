/*
 * Defines the winged specialist character and runs its abilities on the server. create builds a
 * passive plus five abilities and packs them into a Character, and useAbility routes an ability id
 * to one handler per active skill. The instant skills (wing sweep, vortex dash, rain of arrows)
 * gather living entities in a cube, keep those inside a sphere that AttackTargetFilter does not
 * skip, then hurt and push them. The glide and the ultimate keep per-player state in static
 * UUID-keyed maps: their use handlers only start them, and tickUpdraft and tickHeavensJudgment
 * must be called every server tick to move them through their phases and end them. The passive
 * reads a last-damage timestamp that onPlayerDamaged writes and tickTailwind checks.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.shield.ShieldManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Способности персонажа Ветрокрыл (класс SPECIALIST).
 */
public class WindwingAbilities {
    // Трекинг урона для пассивки "Попутный ветер"
    private static final Map<UUID, Long> LAST_DAMAGE_TIME = new HashMap<>();
    /**
     * Fixed id of the tailwind speed modifier. Apply and remove both key on this id, so the
     * attribute never holds more than one tailwind modifier.
     */
    private static final ResourceLocation TAILWIND_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "tailwind_speed");

    // Трекинг для "Восходящего потока"
    private static final Map<UUID, Long> UPDRAFT_END_TIME = new HashMap<>();
    /**
     * A missing key reads as false through getOrDefault. Deactivation stores false instead of
     * removing the key, while the target, start and end entries are removed, so a false flag
     * always comes with no other updraft data.
     */
    private static final Map<UUID, Boolean> UPDRAFT_ACTIVE = new HashMap<>();
    /**
     * Activation height plus 7. It is the end point of the fast climb and the centre of the ±5
     * block band that the hover phase keeps the player in.
     */
    private static final Map<UUID, Double> UPDRAFT_TARGET_HEIGHT = new HashMap<>();
    /**
     * Only its y is read, as the lower end of the climb interpolation in phase 1.
     */
    private static final Map<UUID, Vec3> UPDRAFT_START_POS = new HashMap<>(); // Позиция старта для проверки
    /**
     * Marks where phase 1 is measured from. The tick can move it 500 ms into the past to end the
     * climb early.
     */
    private static final Map<UUID, Long> UPDRAFT_START_TIME = new HashMap<>(); // Время старта для фазы разгона

    // Небесная кара (Heaven's Judgment)
    private static final Map<UUID, Long> HEAVENS_JUDGMENT_START = new HashMap<>();
    /**
     * Set on cast and cleared on impact or on login reset. While it is true, a second cast is
     * refused.
     */
    private static final Map<UUID, Boolean> HEAVENS_JUDGMENT_ACTIVE = new HashMap<>();
    /**
     * Each phase change also resets HEAVENS_JUDGMENT_START, so the elapsed time in the tick always
     * counts from the start of the current phase.
     */
    private static final Map<UUID, Integer> HEAVENS_JUDGMENT_PHASE = new HashMap<>(); // 0=ascend, 1=hover, 2=dive
    private static final Map<UUID, Vec3> HEAVENS_JUDGMENT_START_POS = new HashMap<>();
    private static final Map<UUID, Vec3> HEAVENS_JUDGMENT_LOOK_DIR = new HashMap<>();
    private static final int HEAVENS_HOVER_TICKS = 40; // 2 секунды парения вверху
    /**
     * Vertical speed at cast, in blocks per tick. Phase 0 lowers it linearly toward a floor of
     * 1.5.
     */
    private static final double HEAVENS_LAUNCH_SPEED = 2.5; // Скорость вылета

    // Вихревой рывок
    private static final double DASH_SPEED = 2.5;
    private static final double DASH_VERTICAL = 0.3;

    // Восходящий поток descend speed
    private static final double UPDRAFT_DESCEND_SPEED = 0.4; // Медленное парение вниз с Shift

    /**
     * Создает персонажа Ветрокрыл.
     */
    public static Character create() {
        // Пассивка: Попутный ветер
        Ability passive = new Ability(
                "tailwind",
                "Попутный ветер",
                "Если Windwing не получал урон 5 секунд — скорость передвижения +20%, стрелы летят на 30% дальше. Не получает урон от падения",
                0, // Пассивка не тратит энергию
                AbilityType.PASSIVE
        );

        // Способность 1: Взмах крыльев
        Ability wingSweep = new Ability(
                "wing_sweep",
                "Взмах крыльев",
                "Отбрасывает всех врагов в радиусе 4 блоков и наносит 3 урона",
                15,
                AbilityType.ACTIVE,
                30,
                4.0,
                false,
                DamageType.PHYSICAL,
                3.0f
        );

        // Способность 2: Восходящий поток
        Ability updraft = new Ability(
                "updraft",
                "Восходящий поток",
                "Быстро взлетает на 7 блоков вверх и парит 15 секунд. Shift - опускаться",
                27,
                AbilityType.ACTIVE,
                70,
                0.0,
                false,
                DamageType.PHYSICAL,
                0.0f
        );

        // Способность 3: Вихревой рывок
        Ability vortexDash = new Ability(
                "vortex_dash",
                "Вихревой рывок",
                "Рывок вперёд, оставляя вихрь (6 урона, радиус 3 блока, отбрасывание на 2 блока). Щит на 6 урона во время рывка",
                10,
                AbilityType.ACTIVE,
                50,
                3.0,
                false,
                DamageType.PHYSICAL,
                6.0f
        );

        // Способность 4: Дождь стрел
        Ability rainOfArrows = new Ability(
                "rain_of_arrows",
                "Дождь стрел",
                "Выпускает 8 стрел в воздух, через 1 секунду падают градом в радиусе 6 блоков от выбранной точки. Каждая стрела наносит 4 урона. Замедление на 2 секунды в центре",
                12,
                AbilityType.ACTIVE,
                60,
                6.0,
                false,
                DamageType.PHYSICAL,
                7.0f
        );

        // Ультимейт: Небесная кара
        Ability heavensJudgment = new Ability(
                "heavens_judgment",
                "Небесная кара",
                "Быстрый взлёт на 15 блоков, 2 секунды парения, затем пикирование вниз, нанося 20 урона в радиусе 5 блоков. Ударная волна отбрасывает врагов",
                80,
                AbilityType.ULTIMATE,
                115,
                5.0,
                false,
                DamageType.PHYSICAL,
                20.0f
        );

        // Arrays.asList gives a fixed-size list, so abilities cannot be added to or removed from
        // it later, only replaced.
        List<Ability> abilities = Arrays.asList(
                passive, wingSweep, updraft, vortexDash, rainOfArrows, heavensJudgment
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

    /**
     * Использует способность Ветрокрыла.
     */
    public static boolean useAbility(Player player, Ability ability) {
        // Abilities only act on the logical server. A client call reports failure so no effect is
        // predicted on the client.
        if (player.level().isClientSide()) return false;
        // All handlers need a ServerPlayer, for damage sources and the server level, so any other
        // Player type fails here.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) return false;

        // The result is the handler's success flag. "tailwind" has no handler because the passive
        // runs through the tick and event hooks, so it falls to default along with unknown ids and
        // returns false.
        return switch (ability.getId()) {
            case "wing_sweep" -> useWingSweep(serverPlayer, ability);
            case "updraft" -> useUpdraft(serverPlayer, ability);
            case "vortex_dash" -> useVortexDash(serverPlayer, ability);
            case "rain_of_arrows" -> useRainOfArrows(serverPlayer, ability);
            case "heavens_judgment" -> useHeavensJudgment(serverPlayer, ability);
            default -> false;
        };
    }

    /**
     * Обрабатывает получение урона (сброс таймера пассивки).
     */
    public static void onPlayerDamaged(Player player) {
        // The time is wall-clock milliseconds, not game ticks, so the 5 second window also runs
        // while the server is paused or lagging.
        UUID uuid = player.getUUID();
        // Stamping the time alone would let the next tick remove the buff. Removing it here as
        // well drops the speed in the same moment as the hit.
        LAST_DAMAGE_TIME.put(uuid, System.currentTimeMillis());
        // Сразу убираем бафф при получении урона
        removeTailwindBuff(player);
    }

    /**
     * Тикер для пассивки Попутный ветер.
     * Если 5 секунд не получал урон — +20% к скорости.
     */
    public static void tickTailwind(Player player) {
        if (player.level().isClientSide()) return;

        UUID uuid = player.getUUID();
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        // Players who are not windwing lose the modifier on every tick. This also clears the buff
        // left behind when a player switches away from this character.
        if (characterId == null || !characterId.equalsIgnoreCase("windwing")) {
            removeTailwindBuff(player);
            return;
        }

        long lastDamage = LAST_DAMAGE_TIME.getOrDefault(uuid, 0L);
        // The gap must be strictly over 5000 ms. For example, a hit at t=10000 keeps the buff off
        // until t=15001. With no entry the default of 0 makes the gap the whole epoch time, so a
        // player never hit has the buff from the first tick.
        boolean shouldHaveBuff = (System.currentTimeMillis() - lastDamage) > 5000;

        if (shouldHaveBuff) {
            applyTailwindBuff(player);
        } else {
            removeTailwindBuff(player);
        }
    }

    /**
     * Проверяет, активен ли бафф "Попутный ветер".
     */
    public static boolean isTailwindActive(Player player) {
        UUID uuid = player.getUUID();
        long lastDamage = LAST_DAMAGE_TIME.getOrDefault(uuid, 0L);
        // Applies the same 5000 ms rule as tickTailwind, but without the character check, so the
        // answer depends only on the damage map.
        return (System.currentTimeMillis() - lastDamage) > 5000;
    }

    private static void applyTailwindBuff(Player player) {
        var speedAttr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // Removing first means that calling this every tick swaps the modifier rather than
            // stacking a second copy under the same id.
            speedAttr.removeModifier(TAILWIND_SPEED_MODIFIER);
            // ADD_MULTIPLIED_BASE adds 0.20 times the base value. For a base speed of 0.1 that
            // gives +0.02, before any other multiplying modifiers.
            speedAttr.addTransientModifier(new AttributeModifier(
                    TAILWIND_SPEED_MODIFIER,
                    0.20, // +20% скорости
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            ));
        }
    }

    private static void removeTailwindBuff(Player player) {
        var speedAttr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(TAILWIND_SPEED_MODIFIER);
        }
    }

    /**
     * Способность 1: Взмах крыльев.
     * Отбрасывает всех врагов в радиусе 4 блоков и наносит 3 урона.
     */
    private static boolean useWingSweep(net.minecraft.server.level.ServerPlayer player, Ability ability) {
        double range = ability.getRange();
        Vec3 center = player.position();

        // ofSize takes full widths, so 2*range gives a cube reaching range blocks out from the
        // centre. It is a cheap prefilter before the exact sphere test below.
        AABB boundingBox = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                boundingBox,
                e -> e != player && e.isAlive()
        );

        float damage = ability.getBaseDamage();

        int hit = 0;
        for (LivingEntity entity : entities) {
            // Sphere test on squared distance. With range 4, an entity at offset (3,0,3) has 18 >
            // 16 and is skipped, even though it is inside the cube.
            if (entity.position().distanceToSqr(center) > range * range) continue;
            if (isAlly(player, entity)) continue;

            // Damage comes from the ability's base damage (3) and is sourced as a player attack,
            // so it counts as an attack by this player.
            entity.hurt(player.damageSources().playerAttack(player), damage);

            // Толкаем наружу
            Vec3 pushVec = entity.position().subtract(player.position()).normalize().scale(1.2);
            entity.setDeltaMovement(pushVec.x, 0.3, pushVec.z);
            // Without hurtMarked the server would not send the new velocity to the client, so the
            // knockback would not show for players.
            entity.hurtMarked = true;

            hit++;
        }

        // The success result does not depend on hits. A sweep that hits nothing still reports 0
        // and returns true.
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.wing_flap", hit), true);

        return true;
    }

    /**
     * Проверяет, активен ли "Восходящий поток".
     */
    public static boolean isUpdraftActive(Player player) {
        return UPDRAFT_ACTIVE.getOrDefault(player.getUUID(), false);
    }

    /**
     * Способность 2: Восходящий поток.
     * Быстрый подъем, а потом постепенное парение.
     */
    private static boolean useUpdraft(net.minecraft.server.level.ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        // Если Восходящий поток уже активен — деактивируем
        if (UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            deactivateUpdraft(player);
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.gliding_finished"), true);
            return true;
        }

        Vec3 pos = player.position();
        // The target comes from the feet position at cast time. For a cast at y=64 the player
        // climbs toward 71 and then hovers in the band from 66 to 76.
        double targetHeight = pos.y + 7.0;

        // Активируем парение
        UPDRAFT_ACTIVE.put(uuid, true);
        UPDRAFT_TARGET_HEIGHT.put(uuid, targetHeight);
        UPDRAFT_START_POS.put(uuid, pos);
        UPDRAFT_START_TIME.put(uuid, System.currentTimeMillis());
        // The end time is absolute wall-clock time. The tick compares the current time against it
        // and ends the glide once it is past.
        UPDRAFT_END_TIME.put(uuid, System.currentTimeMillis() + 15000); // 15 секунд

        // Немедленно отключаем гравитацию и сразу поднимаем
        player.setNoGravity(true);

        // Быстрый импульс вверх
        Vec3 motion = player.getDeltaMovement();
        // Only the vertical part is replaced, so horizontal momentum from running carries into the
        // climb.
        player.setDeltaMovement(motion.x, 1.2, motion.z);
        player.hurtMarked = true;

        spawnUpdraftParticles(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 0.6f);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.updraft_activated"), true);
        return true;
    }

    /**
     * Тикер для Восходящего потока (вызывать из AbilityTicker).
     */
    public static void tickUpdraft(Player player) {
        if (player.level().isClientSide()) return;

        UUID uuid = player.getUUID();
        if (!UPDRAFT_ACTIVE.getOrDefault(uuid, false)) return;

        // Проверяем таймаут (15 секунд)
        Long endTime = UPDRAFT_END_TIME.get(uuid);
        // The timeout is checked first, so the glide ends after 15 s in any phase, climb included.
        if (endTime != null && System.currentTimeMillis() > endTime) {
            deactivateUpdraft(player);
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.gliding_ended"), true);
            return;
        }

        Double baseTargetHeight = UPDRAFT_TARGET_HEIGHT.get(uuid);
        Vec3 startPos = UPDRAFT_START_POS.get(uuid);
        Long startTime = UPDRAFT_START_TIME.get(uuid);

        // If any of the three values is missing, the glide is shut off quietly and no message is
        // sent.
        if (baseTargetHeight == null || startPos == null || startTime == null) {
            deactivateUpdraft(player);
            return;
        }

        Vec3 pos = player.position();
        long elapsed = System.currentTimeMillis() - startTime;

        // Фаза 1 (первые 0.5 секунды): быстрый подъем
        if (elapsed < 500) {
            double progress = Math.min(1.0, (double)elapsed / 500.0);
            double targetY = startPos.y + (baseTargetHeight - startPos.y) * progress;

            double diffY = targetY - pos.y;
            if (Math.abs(diffY) > 0.1) {
                Vec3 motion = player.getDeltaMovement();
                // The 0.5 floor means the climb speed never goes below 0.5 upward while the gap is
                // over 0.1, even when the player is above the interpolated height. The player
                // keeps rising until the final check ends phase 1.
                double speed = Math.min(1.5, Math.max(0.5, diffY * 2.0));
                player.setDeltaMovement(motion.x, speed, motion.z);
                player.hurtMarked = true;
            }

            if (player.getRandom().nextInt(5) == 0) {
                spawnUpdraftParticles(player);
            }
            // Переходим к парению в конце фазы 1
            if (pos.y >= baseTargetHeight - 0.3) {
                // Moving the start time back by 500 ms makes elapsed at least 500 on the next
                // tick, so hovering begins once the target is within 0.3 blocks, without waiting
                // out the full climb time.
                UPDRAFT_START_TIME.put(uuid, System.currentTimeMillis() - 500); // Переходим к фазе 2
            }
            return;
        }

        // Фаза 2: Парение - гравитация отключена, контролируем движение через самописную логику

        // Если игрок ниже целевой высоты - поднимаем
        if (pos.y < baseTargetHeight - 5.0) {
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x, 0.8, motion.z);
            player.hurtMarked = true;
            // fallDistance is cleared on every hover branch, so no fall damage builds up while the
            // glide is active.
            player.fallDistance = 0;
            return;
        }

        // Если игрок выше целевой высоты - опускаем
        if (pos.y > baseTargetHeight + 5.0) {
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x, -0.3, motion.z);
            player.hurtMarked = true;
            player.fallDistance = 0;
            return;
        }

        // KEY LOGIC: Если игрок стоит на блоке - толкаем его вверх
        // Это предотвращает "застревание" на месте приземления
        if (player.onGround()) {
            // Игрок на земле - толкаем его вверх!
            Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x, 0.5, motion.z);
            player.hurtMarked = true;
            player.fallDistance = 0;
            return;
        }

        // В воздухе - управляем движением
        {
            // Управляем вертикальной скоростью
            // Позволяем двигаться, проверяем клавишу Shift каждый тик
            Vec3 motion = player.getDeltaMovement();
            double newY;

            // Holding sneak lowers the player by 0.4 per tick. If the next step would pass the
            // band floor, it is shortened. With target 71 and pos.y 66.2, the step would reach
            // 65.8 < 66, so newY = max(-0.1, -0.2) = -0.1. Once below 66, the lift branch above
            // takes over.
            if (player.isShiftKeyDown()) {
                // Зажат Shift - опускаемся медленно, но не ниже цели - 5 блоков
                newY = -UPDRAFT_DESCEND_SPEED;
                double nextY = pos.y + newY;
                if (nextY < baseTargetHeight - 5.0) {
                    newY = Math.max(-0.1, baseTargetHeight - 5.0 - pos.y);
                }
            } else {
                // Without sneak the vertical speed is held at zero, and with gravity off the
                // height stays fixed while horizontal movement stays free.
                newY = 0.0; // Не двигаемся вертикально если Shift не зажат
            }

            player.setDeltaMovement(motion.x, newY, motion.z);
            player.hurtMarked = true;
            player.fallDistance = 0;

            if (player.getRandom().nextInt(6) == 0) {
                spawnUpdraftParticles(player);
            }
            return;
        }
    }

    /**
     * Проверяет, нужно ли прервать парение (урон > 10% + 10HP).
     */
    public static boolean shouldInterruptUpdraft(Player player, float damage) {
        UUID uuid = player.getUUID();
        if (!UPDRAFT_ACTIVE.getOrDefault(uuid, false)) return false;

        float maxHealth = player.getMaxHealth();
        // The threshold grows with max health. At 20 max health it is 10 + 2 = 12, so a single hit
        // of 12 or more ends the glide. The caller gets true only when the glide was actually
        // ended here.
        float threshold = 10.0f + maxHealth * 0.1f;

        if (damage >= threshold) {
            deactivateUpdraft(player);
            // Cleared so the drop that starts once gravity returns is measured from this point.
            player.fallDistance = 0; // Отключаем урон от падения при прерывании
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.gliding_interrupted"), true);
            return true;
        }
        return false;
    }

    /**
     * Every updraft exit goes through this method: toggle, timeout, missing data and interruption.
     * It clears the data maps, keeps the flag key at false and turns gravity back on.
     */
    private static void deactivateUpdraft(Player player) {
        UUID uuid = player.getUUID();
        UPDRAFT_ACTIVE.put(uuid, false);
        UPDRAFT_TARGET_HEIGHT.remove(uuid);
        UPDRAFT_START_POS.remove(uuid);
        UPDRAFT_START_TIME.remove(uuid);
        UPDRAFT_END_TIME.remove(uuid);

        // Возвращаем гравитацию
        player.setNoGravity(false);
    }

    /**
     * Способность 3: Вихревой рывок.
     * Рывок вперёд, оставляя вихрь, и щит во время рывка.
     */
    private static boolean useVortexDash(net.minecraft.server.level.ServerPlayer player, Ability ability) {
        Vec3 lookVec = player.getLookAngle();
        double speed = DASH_SPEED;

        // Применяем импульс рывка
        Vec3 motion = player.getDeltaMovement();
        // Velocity is the look vector times 2.5 plus 0.2 upward. Looking level, that is 2.5
        // forward and 0.2 up. Looking straight down gives -2.3 vertical.
        player.setDeltaMovement(lookVec.x * speed, lookVec.y * speed + 0.2, lookVec.z * speed);
        player.hurtMarked = true;

        // Щит на время рывка
        ShieldManager.addShield(player, 6, 2);

        // Наносим урон в радиусе
        double range = ability.getRange();
        // Setting velocity does not move the player until the next physics step, so this centre,
        // and with it the hit area and vortex particles, is the spot where the dash starts.
        Vec3 center = player.position();
        float damage = ability.getBaseDamage();

        AABB boundingBox = AABB.ofSize(center, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                boundingBox,
                e -> e != player && e.isAlive()
        );

        int hit = 0;
        for (LivingEntity entity : entities) {
            if (entity.position().distanceToSqr(center) > range * range) continue;
            if (isAlly(player, entity)) continue;

            entity.hurt(player.damageSources().playerAttack(player), damage);
            // Отбрасывание на 2 блока: сила ~2.0, вверх ~0.3
            Vec3 pushVec = entity.position().subtract(center).normalize().scale(2.0);
            entity.setDeltaMovement(pushVec.x, 0.3, pushVec.z);
            entity.hurtMarked = true;

            hit++;
        }

        // Частицы вихря
        spawnVortexDashParticles(player, center, range);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PHANTOM_AMBIENT, SoundSource.PLAYERS, 1.0f, 0.5f);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.whirlwind_dash", hit), true);
        return true;
    }

    /**
     * Способность 4: Дождь стрел.
     * Создаёт 8 стрел над выбранной точкой и сразу наносит урон по области.
     * Замедление на 2 секунды в центре (3 блока).
     */
    private static boolean useRainOfArrows(net.minecraft.server.level.ServerPlayer player, Ability ability) {
        // The target is the first block hit within range. If nothing is hit, it is the point range
        // blocks along the look direction from the feet position.
        Vec3 targetPos = getTargetPoint(player, ability.getRange());
        if (targetPos == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target"), true);
            return false;
        }

        double range = ability.getRange();
        float damage = ability.getBaseDamage();
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();

        // Создаем стрелы в воздухе, падающие вертикально вниз
        for (int i = 0; i < 8; i++) {
            // Each arrow gets a random angle and a random radius up to 0.8 of the range, 4.8
            // blocks for range 6. Because the radius is uniform rather than area-weighted, arrows
            // cluster toward the centre.
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            double radius = player.getRandom().nextDouble() * range * 0.8;
            double x = targetPos.x + Math.cos(angle) * radius;
            double z = targetPos.z + Math.sin(angle) * radius;
            // The starting height is 8 to 12 blocks above the target point's y, picked separately
            // for each arrow.
            double y = targetPos.y + 8.0 + player.getRandom().nextDouble() * 4.0; // 8-12 блоков над точкой

            Arrow arrow = new Arrow(EntityType.ARROW, level);
            arrow.setPos(x, y, z);
            // With gravity off, the fixed -1.5 vertical speed sends each arrow straight down with
            // no drift.
            arrow.setNoGravity(true);
            arrow.setDeltaMovement(0, -1.5, 0);
            // Each arrow carries the ability damage as its own base damage, so arrows that reach
            // an entity deal damage of their own on top of the area hit below.
            arrow.setBaseDamage(damage);
            arrow.setOwner(player);
            // Players cannot pick these arrows up, so the ability never hands out free ammunition.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            level.addFreshEntity(arrow);

            spawnArrowParticles(level, new Vec3(x, y, z));
        }

        // Урон по области сразу, замедление в центре
        AABB boundingBox = AABB.ofSize(targetPos, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                boundingBox,
                e -> e != player && e.isAlive()
        );

        int hit = 0;
        for (LivingEntity entity : entities) {
            if (entity.position().distanceToSqr(targetPos) > range * range) continue;
            if (isAlly(player, entity)) continue;

            entity.hurt(player.damageSources().playerAttack(player), damage);
            hit++;

            // Замедление в центре (3 блока)
            if (entity.position().distanceToSqr(targetPos) < 3.0 * 3.0) {
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 40, 1)); // 2 секунды
            }
        }

        // Частицы дождя
        spawnRainOfArrowsParticles(player, targetPos, range);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.arrow_rain", hit), true);
        return true;
    }

    // ========== УЛЬТИМЕЙТ: НЕБЕСНАЯ КАРА ==========

    /**
     * Ультимейт: Небесная Кара - огромная атака сверху.
     * 1. Быстрый подлет (0.5 сек)
     * 2. Зависание (2 сек)
     * 3. Пикирование вниз до приземления
     * 4. Взрыв: 15 урона + отбрасывание в радиусе 5 блоков
     */
    private static boolean useHeavensJudgment(net.minecraft.server.level.ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        // Проверяем, не активна ли уже способность
        if (HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.judgment_already_active"), true);
            return false;
        }

        // Сохраняем начальную позицию и направление взгляда
        HEAVENS_JUDGMENT_START_POS.put(uuid, player.position());
        HEAVENS_JUDGMENT_LOOK_DIR.put(uuid, player.getLookAngle().normalize());

        // ФАЗА 0: БЫСТРЫЙ подлет
        Vec3 motion = player.getDeltaMovement();
        // Horizontal momentum is kept, and the climb starts at 2.5 per tick with gravity off, so
        // the speed set in the tick is not cut down by gravity.
        player.setDeltaMovement(motion.x, HEAVENS_LAUNCH_SPEED, motion.z);
        player.hurtMarked = true;
        player.setNoGravity(true);

        HEAVENS_JUDGMENT_ACTIVE.put(uuid, true);
        HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());
        HEAVENS_JUDGMENT_PHASE.put(uuid, 0);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.judgment_liftoff"), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.5f, 0.7f);

        return true;
    }

    /**
     * Тикер для Небесной Кары (вызывать из AbilityTicker).
     */
    public static void tickHeavensJudgment(Player player) {
        if (player.level().isClientSide()) return;

        UUID uuid = player.getUUID();
        if (!HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) return;

        // Elapsed counts from the start of the current phase. A missing start reads as 0, which
        // makes elapsed very large and moves phases 0 and 1 straight to their next phase.
        long elapsed = System.currentTimeMillis() - HEAVENS_JUDGMENT_START.getOrDefault(uuid, 0L);
        int phase = HEAVENS_JUDGMENT_PHASE.getOrDefault(uuid, 0);

        switch (phase) {
            case 0: // ФАЗА 0: Быстрый подлет
                if (elapsed < 500) { // 0.5 секунды на подлет
                    Vec3 motion = player.getDeltaMovement();
                    // The climb speed falls linearly from 2.5 at 0 ms to 2.0 at 250 ms and 1.5 at
                    // 500 ms. The max() keeps it from ever going below 1.5. Horizontal drift is
                    // damped by 5% per tick.
                    double speed = Math.max(1.5, HEAVENS_LAUNCH_SPEED - (elapsed / 500.0) * 1.0);
                    player.setDeltaMovement(motion.x * 0.95, speed, motion.z * 0.95);
                    player.hurtMarked = true;
                    player.fallDistance = 0;

                    if (player.getRandom().nextInt(3) == 0) {
                        spawnHeavensRiseParticles(player);
                    }
                } else {
                    // Переходим в фазу зависания
                    HEAVENS_JUDGMENT_PHASE.put(uuid, 1);
                    // Restarting the clock here gives the hover a full 2000 ms measured from its
                    // own start.
                    HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());

                    // Полная остановка
                    Vec3 motion = player.getDeltaMovement();
                    // Horizontal speed is cut to a tenth and vertical speed to zero, so the player
                    // stops almost at once at the top of the climb.
                    player.setDeltaMovement(motion.x * 0.1, 0.0, motion.z * 0.1);
                    player.hurtMarked = true;

                    player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.judgment_hover"), true);
                }
                break;

            case 1: // ФАЗА 1: Зависание на 2 секунды
                // During the hover, horizontal speed shrinks by 10% each tick and vertical speed
                // stays zero, with gravity still off.
                if (elapsed < 2000) { // 2 секунды = 40 тиков
                    Vec3 motion = player.getDeltaMovement();
                    player.setDeltaMovement(motion.x * 0.9, 0.0, motion.z * 0.9);
                    player.hurtMarked = true;
                    player.fallDistance = 0;

                    if (player.getRandom().nextInt(5) == 0) {
                        spawnHeavensHoverParticles(player);
                    }
                } else {
                    // Переходим в фазу пикирования
                    HEAVENS_JUDGMENT_PHASE.put(uuid, 2);
                    HEAVENS_JUDGMENT_START.put(uuid, System.currentTimeMillis());
                    // Gravity returns before the dive, so physics pulls the player down on top of
                    // the steering in phase 2.
                    player.setNoGravity(false); // Включаем гравитацию

                    // Вычисляем направление пикирования (как смотрит игрок, но вниз)
                    Vec3 lookDir = player.getLookAngle().normalize();
                    HEAVENS_JUDGMENT_LOOK_DIR.put(uuid, lookDir);

                    // Начальный импульс вниз, стреляет как стрела
                    double speedX = lookDir.x * 2.5;
                    double speedZ = lookDir.z * 2.5;
                    // The first dive velocity is the current look times 2.5, minus 0.2 vertical.
                    // Looking level gives 2.5 forward and -0.2 down. Looking straight down gives
                    // -2.7.
                    double speedY = lookDir.y * 2.5 - 0.2; // Немного вниз с самого начала
                    player.setDeltaMovement(speedX, speedY, speedZ);
                    player.hurtMarked = true;

                    player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.judgment_dive"), true);
                }
                break;

            case 2: // ФАЗА 2: Пикирование вниз как стрела
                // Steering reads the live look angle every tick, so the player can aim the dive as
                // it happens.
                Vec3 lookDir = player.getLookAngle().normalize();

                // Управление направлением по взгляду игрока
                Vec3 motion = player.getDeltaMovement();
                double targetSpeedX = lookDir.x * 3.0;
                double targetSpeedZ = lookDir.z * 3.0;

                // Плавно подстраиваемся под направление взгляда
                // Добавляем вертикальную компоненту вниз для эффекта пикирования
                double targetSpeedY = lookDir.y * 3.0 - 0.3;

                // Each tick closes 5% of the gap to the look direction times 3, with 0.3 added
                // downward. For example, with motion.y -2.7 and a target of -3.3, the new value is
                // -2.73. The turn toward a new direction is therefore gradual.
                player.setDeltaMovement(
                        motion.x + (targetSpeedX - motion.x) * 0.05,
                        motion.y + (targetSpeedY - motion.y) * 0.05,
                        motion.z + (targetSpeedZ - motion.z) * 0.05
                );
                player.hurtMarked = true;

                if (player.getRandom().nextInt(2) == 0) {
                    spawnHeavensDiveParticles(player);
                }

                // Проверяем приземление: если на блоке ИЛИ стоит в блоке - взорвись
                boolean isNearGround = player.onGround();

                // Дополнительная проверка: если позиция игрока внутри твёрдого блока, считаем это приземлением
                if (!isNearGround) {
                    var pos = player.position();
                    boolean inWall = player.level().getBlockState(
                            net.minecraft.core.BlockPos.containing(pos)).isSolid();
                    if (inWall) {
                        isNearGround = true;
                    }
                }

                if (isNearGround) {
                    // ПРИЗЕМЛЕНИЕ! Взрывная атака
                    executeHeavensJudgmentImpact(player);
                    HEAVENS_JUDGMENT_ACTIVE.put(uuid, false);
                    HEAVENS_JUDGMENT_PHASE.remove(uuid);
                    HEAVENS_JUDGMENT_START.remove(uuid);
                    HEAVENS_JUDGMENT_START_POS.remove(uuid);
                    HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
                    player.setNoGravity(false);
                }
                break;
        }
    }

    /**
     * Выполняет атаку при приземлении Небесной Кары.
     */
    private static void executeHeavensJudgmentImpact(Player player) {
        if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) return;

        Vec3 pos = player.position();
        // Radius and damage are fixed here and do not come from the Ability's range and base
        // damage.
        double range = 5.0; // 5 блоков радиус
        float damage = 15.0f;

        // Наносим урон
        AABB boundingBox = AABB.ofSize(pos, range * 2, range * 2, range * 2);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(
                LivingEntity.class,
                boundingBox,
                e -> e != player && e.isAlive()
        );

        int hit = 0;
        for (LivingEntity entity : entities) {
            if (entity.position().distanceToSqr(pos) > range * range) continue;
            if (isAlly(serverPlayer, entity)) continue;

            entity.hurt(player.damageSources().playerAttack(player), damage);

            // Отбрасывающая волна наружу
            Vec3 pushVec = entity.position().subtract(pos).normalize().scale(4.0);
            entity.setDeltaMovement(pushVec.x, 0.8 + Math.random() * 0.5, pushVec.z);
            entity.hurtMarked = true;

            hit++;
        }

        // Эффекты взрыва
        spawnHeavensImpactParticles(serverPlayer, pos, range);
        player.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 2.0f, 0.5f);

        // Отбрасываем игрока вверх от удара о землю
        player.setDeltaMovement(player.getDeltaMovement().x, 0.2, player.getDeltaMovement().z);
        player.hurtMarked = true;

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.windwing.judgment_impact", hit, damage), true);
    }

    /**
     * Обрабатывает fall damage для Ветрокрыла.
     */
    public static void onFallDamage(LivingFallEvent event) {
        // Only players are handled. Fall events for other living entities pass through unchanged.
        if (!(event.getEntity() instanceof Player player)) return;

        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || !characterId.equalsIgnoreCase("windwing")) return;

        // Ветрокрыл не получает урон от падения (всегда)
        event.setCanceled(true);
    }

    // ========== ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ ==========

    /**
     * Проверяет, является ли сущность союзником.
     */
    public static boolean isAlly(Player player, LivingEntity entity) {
        // A true result means the entity is skipped as a target, whatever AttackTargetFilter bases
        // that decision on.
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    /**
     * Получает точку, на которую смотрит игрок.
     */
    private static Vec3 getTargetPoint(net.minecraft.server.level.ServerPlayer player, double range) {
        // pick with the third argument false ignores fluids, so the ray passes through water to
        // the block behind it.
        net.minecraft.world.phys.HitResult hitResult = player.pick(range, 1.0f, false);
        if (hitResult.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            return hitResult.getLocation();
        }
        // The fallback starts from the feet position, not the eyes, so the point lies about eye
        // height below the line of sight.
        return player.position().add(player.getLookAngle().scale(range));
    }

    // ========== ЧАСТИЦЫ ==========

    private static void spawnWingSweepParticles(net.minecraft.server.level.ServerPlayer player, Vec3 center, double range) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.5, center.z,
                30, range, 1.0, range, 0.1);
    }

    private static void spawnUpdraftParticles(Player player) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        Vec3 pos = player.position();
        for (int i = 0; i < 5; i++) {
            // Five puffs are spread over a 1.5-block square centred on the player, at 0 to 0.5
            // blocks below the feet.
            double x = pos.x + (player.getRandom().nextDouble() - 0.5) * 1.5;
            double z = pos.z + (player.getRandom().nextDouble() - 0.5) * 1.5;
            double y = pos.y - 0.5 + player.getRandom().nextDouble() * 0.5;
            // With a count of 1, sendParticles treats the dx, dy and dz values as a random spread
            // around the point rather than as a direction of travel.
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1, 0, 0.3, 0, 0.05);
        }
    }

    private static void spawnVortexDashParticles(net.minecraft.server.level.ServerPlayer player, Vec3 center, double range) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (int i = 0; i < 20; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            // The radius is uniform from 0 to range, so the 20 clouds gather more thickly near the
            // dash start point.
            double radius = player.getRandom().nextDouble() * range;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + 0.5 + player.getRandom().nextDouble() * 0.5;
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1, 0, 0.1, 0, 0.05);
        }
    }

    private static void spawnRainOfArrowsParticles(net.minecraft.server.level.ServerPlayer player, Vec3 center, double range) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (int i = 0; i < 30; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            double radius = player.getRandom().nextDouble() * range;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // The crit particles float 5 to 8 blocks above the target, a little below the 8 to 12
            // block height where the arrows start.
            double y = center.y + 5.0 + player.getRandom().nextDouble() * 3.0;
            level.sendParticles(ParticleTypes.CRIT, x, y, z, 1, 0, -0.3, 0, 0.05);
        }
    }

    private static void spawnArrowParticles(net.minecraft.server.level.ServerLevel level, Vec3 pos) {
        level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, 3, 0.2, 0.2, 0.2, 0.02);
    }

    private static void spawnHeavensRiseParticles(Player player) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        Vec3 pos = player.position();
        // Each of the three steps places a cloud near the feet and an end-rod particle 0.3 blocks
        // above it.
        for (int i = 0; i < 3; i++) {
            double x = pos.x + (player.getRandom().nextDouble() - 0.5) * 1.0;
            double z = pos.z + (player.getRandom().nextDouble() - 0.5) * 1.0;
            double y = pos.y - 0.2 + player.getRandom().nextDouble() * 0.3;
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1, 0, 0.2, 0, 0.05);
            level.sendParticles(ParticleTypes.END_ROD, x, y + 0.3, z, 1, 0, 0.1, 0, 0.02);
        }
    }

    private static void spawnHeavensHoverParticles(Player player) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        Vec3 pos = player.position();
        for (int i = 0; i < 3; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            // Particles form a ring from 0.5 to 1.3 blocks out, so none appear inside the player.
            double radius = 0.5 + player.getRandom().nextDouble() * 0.8;
            double x = pos.x + Math.cos(angle) * radius;
            double z = pos.z + Math.sin(angle) * radius;
            double y = pos.y + player.getRandom().nextDouble() * 0.5;
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0, 0.05, 0, 0.02);
        }
    }

    private static void spawnHeavensDiveParticles(Player player) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        Vec3 pos = player.position();
        // Two crit and flame pairs appear within a half-block cube around 0.5 blocks above the
        // feet, once per tick on about half of the dive ticks.
        for (int i = 0; i < 2; i++) {
            double x = pos.x + (player.getRandom().nextDouble() - 0.5) * 0.5;
            double z = pos.z + (player.getRandom().nextDouble() - 0.5) * 0.5;
            double y = pos.y + 0.5 + (player.getRandom().nextDouble() - 0.5) * 0.5;
            level.sendParticles(ParticleTypes.CRIT, x, y, z, 1, 0, -0.5, 0, 0.05);
            level.sendParticles(ParticleTypes.FLAME, x, y, z, 1, 0, -0.3, 0, 0.02);
        }
    }

    private static void spawnHeavensImpactParticles(net.minecraft.server.level.ServerPlayer player, Vec3 center, double range) {
        if (!(player.level() instanceof net.minecraft.server.level.ServerLevel level)) return;

        // Центральный взрыв
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z,
                5, 0.5, 0.5, 0.5, 0.1);

        // Кольцевая волна
        for (int i = 0; i < 60; i++) {
            // The 60 clouds step around by 6° each while the radius grows from 0.3 to almost the
            // full range. For range 5 the radius goes from 1.5 at i=0 to about 4.94 at i=59, so
            // together they trace a spiral rather than a closed circle.
            double angle = Math.PI * 2 / 60 * i;
            double radius = range * (0.3 + 0.7 * (i / 60.0));
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // sin(3·angle) raises and lowers the height by up to 0.2 three times per turn, giving
            // the wave a ripple.
            double y = center.y + 0.2 + Math.sin(angle * 3) * 0.2;
            level.sendParticles(ParticleTypes.CLOUD, x, y, z, 1,
                    Math.cos(angle) * 0.3, 0.1, Math.sin(angle) * 0.3, 0.05);
        }

        // Взрывные частицы по всей области
        for (int i = 0; i < 30; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            double radius = player.getRandom().nextDouble() * range;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + 0.5 + player.getRandom().nextDouble() * 0.5;
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1,
                    (player.getRandom().nextDouble() - 0.5) * 0.2, 0.2, (player.getRandom().nextDouble() - 0.5) * 0.2, 0.05);
        }

        // Кольцо выброшенного воздуха
        for (int i = 0; i < 40; i++) {
            double angle = Math.PI * 2 / 40 * i;
            // The outer ring sits at 1.1 times the range, 5.5 blocks for the impact radius of 5,
            // just beyond the damage edge. It uses 40 points spaced 9° apart.
            double radius = range * 1.1;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + 0.3;
            level.sendParticles(ParticleTypes.POOF, x, y, z, 1,
                    Math.cos(angle) * 0.2, 0.1, Math.sin(angle) * 0.2, 0.05);
        }
    }

    /**
     * Сбрасывает состояние парения и Небесной кары, восстанавливая гравитацию.
     */
    public static void deactivateUpdraftOnLogin(Player player) {
        // Clears both timed abilities for a player whose static state may have survived a
        // disconnect. Gravity is turned back on even if no flag was set, so no-gravity cannot
        // carry over from an earlier session.
        UUID uuid = player.getUUID();
        if (UPDRAFT_ACTIVE.getOrDefault(uuid, false)) {
            UPDRAFT_ACTIVE.put(uuid, false);
            UPDRAFT_TARGET_HEIGHT.remove(uuid);
            UPDRAFT_START_POS.remove(uuid);
            UPDRAFT_START_TIME.remove(uuid);
            UPDRAFT_END_TIME.remove(uuid);
        }
        // Восстанавливаем гравитацию
        player.setNoGravity(false);

        // Сбрасываем Небесную кару
        if (HEAVENS_JUDGMENT_ACTIVE.getOrDefault(uuid, false)) {
            // Resetting the ultimate frees it for a new cast. If it were left active,
            // useHeavensJudgment would keep refusing it.
            HEAVENS_JUDGMENT_ACTIVE.put(uuid, false);
            HEAVENS_JUDGMENT_PHASE.remove(uuid);
            HEAVENS_JUDGMENT_START.remove(uuid);
            HEAVENS_JUDGMENT_START_POS.remove(uuid);
            HEAVENS_JUDGMENT_LOOK_DIR.remove(uuid);
            player.setNoGravity(false);
        }
    }

}
