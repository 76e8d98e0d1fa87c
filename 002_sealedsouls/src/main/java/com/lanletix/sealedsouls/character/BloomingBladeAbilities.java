/*
 * Defines a playable character with two passives and seven actives, and runs all of their
 * server-side logic from static per-player maps keyed by UUID. useAbility sends an ability id to
 * its handler. The public tick methods advance the timed parts (charge regeneration, grip physics,
 * stance and buff expiry, vortex pulses, the ultimate's freeze and strike), and they do nothing
 * until a caller invokes them. Damage events drive the passives: incoming damage checks Will to
 * Live invulnerability, the counter stance and the vulnerability window; the lowest-priority Pre
 * handler tries to cheat death; outgoing Pre damage is scaled by Petals stacks; Post damage rolls
 * a new stack. Grip and the ultimate share one gravity lock, whose original value is kept in the
 * entity's persistent data and is restored only once no live grip or frozen cast still holds the
 * entity.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.character.handlers.CritDamageHandler;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.entity.KatanaSlashEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.PetalProjectileEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.network.SyncBladeFlashChargesPacket;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;
import com.lanletix.sealedsouls.weapon.KatanaSlashStage;
import com.lanletix.sealedsouls.weapon.PetalFormAbility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder for the character definition, its ability logic and the nested event
 * subscriber; the private constructor stops it from being instantiated.
 */
public class BloomingBladeAbilities {

    /**
     * Same literal as CHARACTER_ID and the id passed to the Character in create(); the event
     * handlers compare the player's stored character against CHARACTER_ID, so the three values
     * must stay equal.
     */
    public static final String ID = "blooming_blade";

    // Палитра: розовый как основной акцент, фиолетовый и белый.
    private static final int VFX_PINK = 0xFD88F8;
    private static final int VFX_VIOLET = 0x9B30D9;
    private static final int VFX_WHITE = 0xFFE8FF;

    private BloomingBladeAbilities() {}

    /**
     * Builds the ability list in display order. The number after each description matches the
     * cooldown in seconds where the text names one (500 for Will to Live). In the long constructor
     * form, the trailing numbers match the mana cost, reach and base damage quoted in the text.
     * The descriptions use § colour codes and repeat the constants defined below (10% stack
     * chance, 3 charges, 12 s regen and so on), so a changed constant needs its text changed too.
     */
    public static Character create() {
        List<Ability> abilities = new ArrayList<>();

        // --- Пассив А: Лепестки ---
        abilities.add(new Ability("petals",
                "Лепестки", "Удары с шансом §e10%§7 (растёт от удачи, не выше §e60%§7) вешают на цель стак «Лепестков». "
                + "1-2 стака: +5% урона по цели. 3-4 стака: +7% урона и §eзамедление 10%§7. "
                + "5 стаков: взрыв лепестков — §d5 (+50% маг. бонуса) маг. урона§7 в 3.5 блоках вокруг цели, "
                + "лечит на §a10%§7 от последнего удара, стаки сбрасываются. Спадают за §e7с§7",
                0, AbilityType.PASSIVE));

        // --- Пассив B: Воля к жизни ---
        abilities.add(new Ability("will_to_live",
                "Воля к жизни", "Смертельный удар не убивает: душа цепляется за клинок. Восстанавливает §a37%§7 максимального "
                + "здоровья, подбрасывает на 1.5 блока, неуязвимость §e1.5с§7. На §e8с§7 Скорость II и Спешка II, но §c+37%§7 получаемого "
                + "урона. Кулдаун 500с",
                500, AbilityType.PASSIVE));

        // --- Активка 1: Лепестки жизни ---
        abilities.add(new Ability("petals_of_life",
                "Лепестки жизни", "На §e10с§7 каждая атака, накладывающая стак «Лепестков», лечит на §a3%§7 макс. здоровья. "
                + "Убийство лечит на §a10%§7 от макс. здоровья цели и продлевает эффект на §e2с§7. "
                + "Пока действует, вокруг тебя кружат лепестки. Мана: 70",
                29, AbilityType.ACTIVE, 70, 0, false, DamageType.HEAL, 0));

        // --- Активка 2: Хватка сакуры ---
        abilities.add(new Ability("sakura_grip",
                "Хватка сакуры", "Удержание: хватает существо в 8 блоках по линии взгляда и держит на 4 блоках. "
                + "Шифт + колесо мыши — ближе или дальше (1.5-8 блоков). Пока держит, цель получает 1 стак «Лепестков» "
                + "каждые 3с. Удар о стену или землю (не чаще раза в секунду) — §c8 (+физ. бонус) физ. урона§7 и "
                + "§eзамедление на 2с§7. Жертва может действовать. "
                + "Игрока держит не дольше §e5с§7, моба — пока хватает маны. "
                + "Разрыв дистанции рвёт хватку. Мана: 20, затем 20 + 1% от макс. маны в секунду",
                15, AbilityType.ACTIVE, 20, 8, false, DamageType.PHYSICAL, 8));

        // --- Активка 3: Возврат лепестков ---
        abilities.add(new Ability("petal_return",
                "Возврат лепестков", "Стойка на §e3с§7: первый удар по тебе за это время гасится полностью, "
                + "а ударивший получает §c12 (+физ. бонус) физ. урона§7 и 2 стака «Лепестков». Срабатывает один раз — "
                + "после контрудара стойка спадает. Мана: 45",
                18, AbilityType.ACTIVE, 45, 0, false, DamageType.PHYSICAL, 12));

        // --- Активка 4: Рой сакуры ---
        abilities.add(new Ability("sakura_swarm",
                "Рой сакуры", "Выпускает 3 лепестка. Каждый сам наводится на ближайшего врага в 10 блоках: "
                + "§d4 (+40% маг. бонуса) маг. урона§7 и 1 стак «Лепестков». Если враг один — все три летят "
                + "в него и бьют отдельно. Если врагов рядом нет — не срабатывает и мана не тратится. Мана: 35 "
                + "§8Рост: +1 лепесток за каждую единицу удачи.",
                8, AbilityType.ACTIVE, 35, 10, false, DamageType.MAGIC, 4));

        // --- Активка 5: Вспышка клинка ---
        abilities.add(new Ability("blade_flash",
                "Вспышка клинка", "3 заряда, восстановление 1 заряда за 12с. Мгновенный рывок на 6 блоков сквозь строй. "
                + "Все враги на линии рывка получают §c8 (+физ. бонус) физ. урона§7 и §eзамедление на 2с§7. "
                + "За рывком остаётся шлейф лепестков. Мана: 25 за заряд",
                12, AbilityType.ACTIVE, 25, 6, false, DamageType.PHYSICAL, 8));

        // --- Активка 6: Вихрь лепестков ---
        abilities.add(new Ability("petal_vortex",
                "Вихрь лепестков", "Переключатель: лепестки кружат в 4 блоках вокруг, показывая зону. "
                + "Каждую секунду всем врагам внутри — §d2 (+35% маг. бонуса) маг. урона§7. Мана: 30 на включение + 5 в секунду "
                + "(кончилась мана — вихрь гаснет).",
                10, AbilityType.ACTIVE, 30, 4, false, DamageType.MAGIC, 2));

        // --- Активка 7: 1000 Разрезов ---
        abilities.add(new Ability("thousand_cuts",
                "1000 Разрезов", "Ультимейт: зона радиусом 12 блоков засыпается лепестками. Через §e2с§7 всё внутри — "
                + "включая тебя — §eзамирает на 5с§7, на каждом враге проступают разрезы. Когда время отпускает, "
                + "все получают §c15 + 5% от своего макс. здоровья (+физ. бонус) физ. урона§7. Мана: 130 "
                + "§8Рост: +1 доп. разрез (15% удара) за каждые +20% скорости атаки.",
                200, AbilityType.ULTIMATE, 130, 12, false, DamageType.PHYSICAL, 15));

        // The first argument is the same id literal as ID and CHARACTER_ID; the remaining numeric
        // arguments are passed through as given.
        return new Character(
                "blooming_blade",
                "Цветущий клинок",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/blooming_blade.png"),
                abilities,
                "Душа, заточённая в клинке",
                "Рэй. От него остались только лепестки и обещание",
                20,
                1,
                140,
                0,
                CharacterClass.SPECIALIST,
                4.0
        );
    }

    // ================================================================
    // Диспатч активок
    // ================================================================

    public static boolean useAbility(Player player, Ability ability) {
        // Only the logical server runs abilities. A client call returns false without touching any
        // state map.
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        // The cases must match the ids registered in create(). The two passives, "petals" and
        // "will_to_live", fall to default and return false because the damage events drive them
        // instead.
        return switch (ability.getId()) {
            case "thousand_cuts" -> useThousandCuts(serverPlayer, ability);
            case "sakura_grip" -> startGrip(serverPlayer, ability);
            case "blade_flash" -> useBladeFlash(serverPlayer, ability);
            case "sakura_swarm" -> useSakuraSwarm(serverPlayer, ability);
            case "petal_return" -> usePetalReturn(serverPlayer, ability);
            case "petals_of_life" -> usePetalsOfLife(serverPlayer, ability);
            case "petal_vortex" -> usePetalVortex(serverPlayer, ability);
            default -> false;
        };
    }

    // ================================================================
    // Вспышка клинка: 3 заряда, +1 заряд за 12с
    // ================================================================

    private static final int FLASH_MAX_CHARGES = 3;

    /** Базовые 3 заряда плюс дополнительные от аксессуаров. */
    private static int flashMaxCharges(Player player) {
        // Recomputed on every call, so changing an accessory moves the cap at once; with one extra
        // charge from accessories the cap is 3 + 1 = 4.
        return FLASH_MAX_CHARGES + AccessoryMechanics.extraCharges(player);
    }
    /**
     * 12 seconds at 20 ticks per second, or 240 ticks, before cooldown reduction is applied.
     */
    private static final long FLASH_CHARGE_REGEN_TICKS = 12 * 20L;
    private static final double FLASH_DASH_DISTANCE = 6.0;
    private static final float FLASH_DAMAGE = 8.0f;
    private static final int FLASH_SLOW_TICKS = 40;
    private static final double FLASH_HIT_RADIUS = 1.6;
    private static final double FLASH_TRAIL_PER_BLOCK = 4.0;

    /**
     * A missing entry means the player is at full charges, which is why every read uses
     * getOrDefault with flashMaxCharges.
     */
    private static final Map<UUID, Integer> FLASH_CHARGES = new ConcurrentHashMap<>();
    /**
     * Game tick at which the next charge returns. The key is present only while charges are
     * regenerating, and its absence is read as "full" elsewhere.
     */
    private static final Map<UUID, Long> FLASH_NEXT_CHARGE = new ConcurrentHashMap<>();

    public static int getBladeFlashCharges(Player player) {
        // Players who have never dashed have no entry and report the full cap.
        return FLASH_CHARGES.getOrDefault(player.getUUID(), flashMaxCharges(player));
    }

    /** Восстановление зарядов по таймеру. */
    public static void tickBladeFlashCharges(ServerPlayer player) {
        UUID id = player.getUUID();
        Long next = FLASH_NEXT_CHARGE.get(id);
        // With no pending timer the player is full, so there is nothing to regenerate.
        if (next == null) return;
        long now = player.level().getGameTime();
        if (now < next) return;
        // Adds exactly one charge per elapsed timer, capped at the current maximum; with 1 of 3
        // charges the result is 2.
        int current = Math.min(flashMaxCharges(player), FLASH_CHARGES.getOrDefault(id, flashMaxCharges(player)) + 1);
        FLASH_CHARGES.put(id, current);
        // The next timer counts from now rather than from the old due tick, so a late tick does
        // not bring a second charge sooner. At full charges the timer key is dropped, which marks
        // the player as full again.
        if (current < flashMaxCharges(player)) {
            FLASH_NEXT_CHARGE.put(id, now + AbilityChargeUtil.applyCooldownReduction(player, FLASH_CHARGE_REGEN_TICKS));
        } else {
            FLASH_NEXT_CHARGE.remove(id);
        }
        // Sent after every change so the client's charge display follows the server.
        sendBladeFlashChargesSync(player);
    }

    /**
     * Sends charges, cap, next regen tick (or -1 when no regen is pending) and the regen length
     * after cooldown reduction, narrowed to int for the packet.
     */
    public static void sendBladeFlashChargesSync(ServerPlayer player) {
        UUID id = player.getUUID();
        int charges = FLASH_CHARGES.getOrDefault(id, flashMaxCharges(player));
        Long next = FLASH_NEXT_CHARGE.get(id);
        long regenTicks = AbilityChargeUtil.applyCooldownReduction(player, FLASH_CHARGE_REGEN_TICKS);
        PacketDistributor.sendToPlayer(player, new SyncBladeFlashChargesPacket(
                charges, flashMaxCharges(player), next != null ? next : -1L, (int) regenTicks));
    }

    public static boolean useBladeFlash(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        UUID id = player.getUUID();

        int charges = FLASH_CHARGES.getOrDefault(id, flashMaxCharges(player));
        // Charges are checked before mana, so an empty dash costs no mana.
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.blooming_blade.no_charges"), true);
            return false;
        }
        int cost = AbilityManager.getFinalManaCost(player, ability);
        // Mana is spent before the charge is taken. If mana fails, the charge count is left
        // unchanged.
        if (!PlayerStatsData.consumeMana(player, cost)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.not_enough_mana", cost, PlayerStatsData.getCurrentMana(player)), true);
            return false;
        }

        // The regen timer starts only when none is running, so a second dash does not push back a
        // charge already in progress. Example: at 3 charges, a dash at tick 100 leaves 2 with the
        // next charge due at 340; a dash at 200 leaves 1, still due at 340.
        boolean wasFull = !FLASH_NEXT_CHARGE.containsKey(player.getUUID());
        FLASH_CHARGES.put(id, charges - 1);
        if (wasFull) {
            FLASH_NEXT_CHARGE.put(id, level.getGameTime() + AbilityChargeUtil.applyCooldownReduction(player, FLASH_CHARGE_REGEN_TICKS));
        }
        sendBladeFlashChargesSync(player);

        // Рывок по взгляду: ищем самую дальнюю свободную точку.
        Vec3 start = player.position();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 end = start;
        double travel = 0;
        AABB playerBox = player.getBoundingBox();
        // Base 6 blocks scaled by the accessory dash multiplier; a multiplier of 1.5 gives a
        // 9-block scan.
        double dashDistance = FLASH_DASH_DISTANCE * AccessoryMechanics.dashRange(player);
        for (double d = dashDistance; d >= 0; d -= 0.2) {
            Vec3 candidate = start.add(look.scale(d));
            AABB box = playerBox.move(candidate.subtract(start));
            if (level.noCollision(player, box)) {
                end = candidate;
                travel = d;
                break;
            }
        }

        VfxUtil.ringBurst(level, start.add(0, 0.1, 0), 0.6, VfxUtil.dust(VFX_WHITE, 1.0f), 0.12);
        // Hits are resolved from the start point and the distance actually travelled before the
        // teleport, so only enemies on the real path are struck.
        flashHitAlongPath(level, player, start, look, travel);

        // After the teleport, fall distance and velocity are cleared so the dash neither carries
        // momentum nor adds to a fall; hurtMarked makes the server push the zeroed velocity to the
        // client.
        player.teleportTo(end.x, end.y, end.z);
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        flashTrail(level, start, end);
        FeelUtil.dash(player, start, end, VFX_PINK);
        // Silhouettes and the ribbon are drawn only for dashes longer than one block.
        if (travel > FLASH_RIBBON_MIN_TRAVEL) {
            // Силуэты рывка и лента вдоль пути поверх штриха FeelUtil.dash.
            RibbonUtil.dashTrail(player, start, end, FLASH_SILHOUETTE_COUNT, VFX_PINK, FLASH_SILHOUETTE_LIFE);
            RibbonUtil.alongLine(level, start.add(0, FLASH_RIBBON_HEIGHT, 0), end.add(0, FLASH_RIBBON_HEIGHT, 0),
                    VFX_VIOLET, VFX_WHITE, FLASH_RIBBON_LIFE);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0f, 1.8f);
        return true;
    }

    /**
     * Visual tuning for the dash ribbon. These static finals are declared after useBladeFlash but
     * are still usable from it, because the method reads them at run time.
     */
    private static final int FLASH_SILHOUETTE_COUNT = 4;
    private static final int FLASH_SILHOUETTE_LIFE = 12;
    private static final int FLASH_RIBBON_LIFE = 8;
    private static final double FLASH_RIBBON_HEIGHT = 1.1;
    private static final double FLASH_RIBBON_MIN_TRAVEL = 1.0;

    /**
     * Gives back one charge, capped at the maximum. At the cap the regen timer is cleared;
     * otherwise a timer already running keeps going and no new one is started.
     */
    private static void refundFlashCharge(ServerPlayer player) {
        UUID id = player.getUUID();
        int max = flashMaxCharges(player);
        int current = Math.min(max, FLASH_CHARGES.getOrDefault(id, max) + 1);
        FLASH_CHARGES.put(id, current);
        if (current >= max) FLASH_NEXT_CHARGE.remove(id);
        sendBladeFlashChargesSync(player);
    }

    /**
     * Samples the path about every half block: travel 6 gives round(12) = 12 steps and 13 sample
     * points, each checked with a cube 3.2 blocks wide. A zero-length dash still samples the start
     * point twice because steps is at least 1. The hit set keeps any entity from being damaged
     * more than once in one dash.
     */
    private static void flashHitAlongPath(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 look, double travel) {
        Set<UUID> hit = new HashSet<>();
        boolean flashRefunded = false;
        int steps = Math.max(1, (int) Math.round(travel * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(look.scale(travel * i / (double) steps));
            AABB box = new AABB(point.subtract(FLASH_HIT_RADIUS, FLASH_HIT_RADIUS, FLASH_HIT_RADIUS),
                    point.add(FLASH_HIT_RADIUS, FLASH_HIT_RADIUS, FLASH_HIT_RADIUS));
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                // hit.add runs before the target filter, so a filtered entity is marked as seen
                // and is not checked again at later sample points.
                if (target == player || !target.isAlive() || !hit.add(target.getUUID())) continue;
                if (AttackTargetFilter.shouldSkip(player, target)) continue;

                // Base 8 plus the physical bonus, dealt as a player attack so the damage events of
                // this class (stack roll, stack multiplier) apply to it.
                target.hurt(level.damageSources().playerAttack(player),
                        FLASH_DAMAGE + DamageCalculator.getPhysicalDamageBonus(player));
                // Сигнатура «orb_storm»: крит во время рывка возвращает заряд.
                if (!flashRefunded && CritDamageHandler.critThisTick(player)
                        && AccessoryResonance.hasSignature(player, "orb_storm")) {
                    flashRefunded = true;
                    refundFlashCharge(player);
                }
                // Amplifier 1 is Slowness II, lasting 40 ticks (2 seconds).
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        FLASH_SLOW_TICKS, 1, false, true, true));
                Vec3 c = target.position().add(0, target.getBbHeight() * 0.55, 0);
                // Horizontal perpendicular to the dash direction, lifted by 0.35 and scaled to
                // 0.7, so each target gets a 1.4-block diagonal slash line across its chest.
                Vec3 across = new Vec3(-look.z, 0.35, look.x).normalize().scale(0.7);
                VfxUtil.line(level, c.subtract(across), c.add(across), VfxUtil.dust(VFX_VIOLET, 1.1f));
                VfxUtil.burst(level, c, VfxUtil.dust(VFX_PINK, 0.8f), 6, 0.15);
            }
        }
    }

    private static void flashTrail(ServerLevel level, Vec3 start, Vec3 end) {
        // Лепестки сплошной дорожкой от старта до приземления.
        Vec3 delta = end.subtract(start);
        // Four sample points per block: a 6-block path gives 24 steps and 25 points, each emitting
        // 2 petals at a random height between 0.2 and 1.8 above the path.
        int steps = Math.max(1, (int) (delta.length() * FLASH_TRAIL_PER_BLOCK));
        for (int i = 0; i <= steps; i++) {
            Vec3 base = start.add(delta.scale(i / (double) steps));
            double yOffset = 0.2 + level.random.nextDouble() * 1.6;
            level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                    base.x, base.y + yOffset, base.z, 2, 0.12, 0.15, 0.12, 0.01);
        }
        // Larger petals mark both ends of the path, 4 at the start and 3 at the landing point.
        level.sendParticles(ModParticles.SAKURA_PETAL_BIG.get(),
                start.x, start.y + 1.0, start.z, 4, 0.25, 0.5, 0.25, 0.03);
        level.sendParticles(ModParticles.SAKURA_PETAL_BIG.get(),
                end.x, end.y + 1.0, end.z, 3, 0.25, 0.5, 0.25, 0.03);

        // Тонкая линия вдоль пути.
        if (delta.lengthSqr() > 0.25) {
            VfxUtil.line(level, start.add(0, 0.9, 0), end.add(0, 0.9, 0).subtract(delta.normalize()),
                    VfxUtil.dust(VFX_VIOLET, 0.7f));
        }
    }

    // ================================================================
    // Хватка сакуры: удержание цели перед собой
    // ================================================================

    private static final double GRIP_RANGE = 8.0;  // дальность захвата по линии взгляда
    private static final double GRIP_FOLLOW = 0.35;  // притяжение к точке перед лицом
    private static final double GRIP_DAMPING = 0.35;  // сохранить 35% скорости — «подруливание», а не склейка
    private static final double GRIP_GRAVITY_CANCEL = 0.08;  // компенсация гравитации: держится, не проваливается
    private static final double GRIP_MAX_PULL_SPEED = 1.2;  // потолок разгона к точке

    private static final long GRIP_MAX_PLAYER_TICKS = 5 * 20L;  // игрока дольше 5с не держим
    private static final int GRIP_MANA_PER_SECOND = 20;    // моба держим, пока хватает маны (базовое)
    /** Доля от макс. маны, добавляемая к расходу в секунду. */
    private static final double GRIP_MANA_PER_SECOND_MAX_PART = 0.01;
    private static final long GRIP_STACK_EVERY_TICKS = 3 * 20L;   // стак «Лепестков» раз в 3с
    private static final long GRIP_IMPACT_COOLDOWN_TICKS = 20L;   // удар об стену не чаще раза в секунду
    private static final double GRIP_IMPACT_SPEED = 0.55;      // резче этого — «ударился»
    private static final float GRIP_IMPACT_DAMAGE = 8.0f;
    private static final int GRIP_IMPACT_SLOW_TICKS = 40;

    /** Дистанция удержания, меняется колесом мыши. */
    private static final double GRIP_DEFAULT_DISTANCE = 4.0;
    private static final double GRIP_MIN_DISTANCE = 1.5;
    private static final double GRIP_MAX_DISTANCE = GRIP_RANGE;
    private static final double GRIP_SCROLL_STEP = 0.5;      // один «щелчок» колеса

    /**
     * Per-caster grip state. Its tick fields are game times, and it keeps a fractional mana
     * remainder so that costs which are not whole numbers per tick still add up correctly.
     */
    private static final class Grip {
        /**
         * Set once in startGrip and never swapped, so a new target needs a new grip.
         */
        LivingEntity target;
        double distance = GRIP_DEFAULT_DISTANCE; // желаемая дистанция удержания
        long startedAt;
        double manaDebt;           // набегает дробное, списываем целыми
        /**
         * Tick of the last Petals stack; a stack is added once this is 60 ticks old.
         */
        long lastStackTick;
        /**
         * Tick of the last wall impact, which spaces impacts at least 20 ticks apart.
         */
        long lastImpactTick;
    }

    /**
     * One grip per caster UUID. Several casters may hold the same target, which is why releasing
     * gravity checks every grip.
     */
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();

    // Гравитацию цели отключаем на время хватки, чтобы она не тянула вниз сквозь наш контроль.
    // Исходное состояние кладём в persistent data сущности — переживает и сохранение, и разгрузку чанка.
    private static final String GRAVITY_LOCK_TAG = "sealedsouls.gravity_lock";
    /**
     * In-memory index of entities whose gravity this class turned off, used by the periodic sweep.
     * The persistent-data tag is the lasting record.
     */
    private static final Set<UUID> GRAVITY_LOCKED = ConcurrentHashMap.newKeySet();
    /** Раз в секунду возвращаем гравитацию сущностям, которых больше никто не держит. */
    private static final int GRAVITY_SWEEP_EVERY_TICKS = 20;

    public static boolean isGripping(Player player) {
        return GRIPS.containsKey(player.getUUID());
    }

    public static boolean startGrip(ServerPlayer player, Ability ability) {
        UUID id = player.getUUID();
        // A second press while already holding counts as success and does not retarget.
        if (GRIPS.containsKey(id)) return true; // уже держит

        // Fails with a message when no entity lies inside the view cone, leaving no grip behind.
        LivingEntity target = findGripTarget(player);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.blooming_blade.no_target"), true);
            return false;
        }

        Grip grip = new Grip();
        grip.target = target;
        // Both the stack timer and the impact timer start at the grab tick, so the first stack
        // comes 3 seconds in and the first impact can land no sooner than 1 second in. Gravity is
        // not locked here; the first tickGrip locks it.
        grip.startedAt = player.level().getGameTime();
        grip.distance = GRIP_DEFAULT_DISTANCE;
        grip.lastStackTick = grip.startedAt;
        grip.lastImpactTick = grip.startedAt;
        GRIPS.put(id, grip);

        if (player.level() instanceof ServerLevel level) {
            Vec3 hand = gripHand(player);
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
            VfxUtil.line(level, hand, chest, VfxUtil.dust(VFX_PINK, 0.9f));
            VfxUtil.ringBurst(level, chest, 0.5, VfxUtil.dust(VFX_WHITE, 0.9f), 0.1);
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.PLAYERS, 0.8f, 1.6f);
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.grip_active"), true);
        return true;
    }

    /** Прерывание хватки: мана вышла, цель умерла, игрок вышел. */
    public static void stopGrip(ServerPlayer player) {
        // The grip is removed before the release check, so hasLiveGravityLock no longer counts it.
        // Gravity comes back only if no other grip or frozen cast still holds the target.
        Grip grip = GRIPS.remove(player.getUUID());
        if (grip != null && grip.target != null) releaseGravityIfFree(grip.target);
    }

    // ================================================================
    // Удержание: цель держится перед игроком, дистанция — колесом мыши.
    // Колесо без шифта не перехватываем, так слот хотбара не страдает.
    // ================================================================

    public static void onGripScroll(ServerPlayer player, double scrollDelta, boolean shiftHeld) {
        if (!shiftHeld) return; // без шифта — обычная прокрутка хотбара, не наша
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return; // колесо само по себе НЕ берёт цель — только меняет дистанцию

        // Each scroll unit moves the hold point 0.5 blocks, clamped to 1.5–8. For example 4.0 + 1
        // × 0.5 = 4.5, while at 8.0 further forward scrolling stays at 8.
        grip.distance = Math.max(GRIP_MIN_DISTANCE, Math.min(GRIP_MAX_DISTANCE,
                grip.distance + scrollDelta * GRIP_SCROLL_STEP));
    }

    /** Тик хватки: удерживает цель, списывает ману, вешает стаки. */
    public static void tickGrip(ServerLevel level, ServerPlayer player) {
        // The checks run in order (validity, player time cap, leash range, mana), and each stops
        // the grip and returns before any physics is applied.
        Grip grip = GRIPS.get(player.getUUID());
        if (grip == null) return;

        LivingEntity target = grip.target;
        long now = level.getGameTime();

        // Цель умерла/сменила уровень или игрок умер — хватка рвётся.
        if (!target.isAlive() || !player.isAlive() || target.level() != player.level()) {
            stopGrip(player);
            return;
        }

        // Потолок времени: игрока держим 5с, потом отпускает.
        if (target instanceof Player && now - grip.startedAt > GRIP_MAX_PLAYER_TICKS) {
            stopGrip(player);
            return;
        }

        // Разрыв дистанции — рвёт хватку. Проверка до списания маны.
        if (player.position().distanceTo(target.position()) > GRIP_RANGE + 2.0) {
            stopGrip(player);
            return;
        }

        // Пока хватает маны.
        grip.manaDebt += gripManaPerSecond(player) / 20.0;
        int whole = (int) grip.manaDebt;
        if (whole > 0) {
            grip.manaDebt -= whole;
            if (!PlayerStatsData.consumeMana(player, whole)) {
                stopGrip(player);
                return;
            }
        }

        // Тянем центр цели к точке перед взглядом игрока на заданной дистанции.
        // Часть прошлой скорости сохраняем, сверху кладём тягу и компенсацию гравитации.
        Vec3 anchor = player.getEyePosition().add(player.getLookAngle().scale(grip.distance));
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
        Vec3 toAnchor = anchor.subtract(center);

        Vec3 before = target.getDeltaMovement();

        // Тяга к точке с потолком скорости.
        Vec3 pull = toAnchor.scale(GRIP_FOLLOW);
        if (pull.length() > GRIP_MAX_PULL_SPEED) pull = pull.normalize().scale(GRIP_MAX_PULL_SPEED);

        // Сохраняем часть прошлой скорости, но не целиком.
        Vec3 desired = before.scale(GRIP_DAMPING).add(pull);
        // Компенсация гравитации.
        desired = desired.add(0, GRIP_GRAVITY_CANCEL, 0);

        // Итоговый потолок скорости.
        if (desired.length() > GRIP_MAX_PULL_SPEED) desired = desired.normalize().scale(GRIP_MAX_PULL_SPEED);

        // Если движение цели ведёт её клиент, держим её пакетом; иначе ставим скорость на сервере.
        boolean sentToOwner = ClientMotionPacket.holdTarget(target,
                anchor.subtract(0.0, target.getBbHeight() * 0.5, 0.0), 1.2f);
        if (!sentToOwner) {
            target.setDeltaMovement(desired);
        }
        // Отправляем новую скорость клиентам.
        if (!sentToOwner) target.hurtMarked = true;
        // Не копим «падение» — перепад высоты не должен дать фатальный фолл.
        target.fallDistance = 0.0f;
        // Гравитации в удержании не будет.
        lockGravity(target);

        // Мобу гасим навигацию.
        if (target instanceof Mob mob) mob.getNavigation().stop();

        // Удар о препятствие: скорость берём с начала тика.
        checkGripImpact(level, player, target, grip, before);

        // Стак «Лепестков» раз в 3с, без броска шанса.
        if (now - grip.lastStackTick >= GRIP_STACK_EVERY_TICKS) {
            grip.lastStackTick = now;
            BloomingBladeAbilities.addStack(player, target, 0.0f);
        }

        // VFX: лепестки по цели + призрачная рука к ней.
        if (now % 3 == 0) {
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
            level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                    chest.x, chest.y, chest.z, 4, 0.4, 0.4, 0.4, 0.02);
        }
        if (now % 4 == 0) {
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
            Vec3 hand = gripHand(player);
            Vec3 dir = chest.subtract(hand);
            int steps = Math.max(2, (int) (dir.length() * 1.5));
            for (int i = 1; i < steps; i++) {
                Vec3 p = hand.add(dir.scale(i / (double) steps));
                level.sendParticles(VfxUtil.dust(VFX_PINK, 0.55f), p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /** Точка «руки»: сбоку и чуть впереди игрока, от неё рисуется связь с целью. */
    private static Vec3 gripHand(ServerPlayer player) {
        // The side offset is the horizontal perpendicular to the look direction. When looking
        // straight up or down its length is near zero, so the x axis is used instead.
        Vec3 look = player.getLookAngle();
        Vec3 side = new Vec3(-look.z, 0.0, look.x);
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1.0, 0.0, 0.0);
        return player.position().add(0.0, player.getBbHeight() * 0.6, 0.0)
                .add(side.normalize().scale(0.4)).add(look.scale(0.8));
    }

    /**
     * Удар о препятствие: цель столкнулась, а её скорость до тика была выше порога.
     */
    private static void checkGripImpact(ServerLevel level, ServerPlayer player, LivingEntity target,
                                        Grip grip, Vec3 before) {
        // Needs a collision flag from this tick, a pre-tick speed of at least 0.55 (the pull caps
        // speed at 1.2), and 20 ticks since the last impact. Only then does it deal 8 plus the
        // physical bonus and apply Slowness II for 2 seconds.
        if (!target.horizontalCollision && !target.verticalCollision) return;

        double speed = before.length();
        if (speed < GRIP_IMPACT_SPEED) return;

        long now = level.getGameTime();
        if (now - grip.lastImpactTick < GRIP_IMPACT_COOLDOWN_TICKS) return;
        // The cooldown is stamped before damage is dealt, so effects triggered by the hit cannot
        // start a second impact in the same window.
        grip.lastImpactTick = now;

        target.hurt(level.damageSources().playerAttack(player),
                GRIP_IMPACT_DAMAGE + DamageCalculator.getPhysicalDamageBonus(player));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                GRIP_IMPACT_SLOW_TICKS, 1, false, true, true));

        // VFX удара: лепестки + фиолетовое кольцо.
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                chest.x, chest.y, chest.z, 25, 0.4, 0.4, 0.4, 0.25);
        VfxUtil.burst(level, chest, VfxUtil.dust(VFX_VIOLET, 1.2f), 12, 0.25);
        VfxUtil.shockwave(level, target.position().add(0, 0.1, 0), 1.8, 5, VfxUtil.dust(VFX_VIOLET, 0.9f));
    }

    private static double gripManaPerSecond(ServerPlayer player) {
        // The flat cost plus 1% of max mana; the result is fractional and tickGrip spreads it
        // across ticks.
        return GRIP_MANA_PER_SECOND + PlayerStatsData.getMaxMana(player) * GRIP_MANA_PER_SECOND_MAX_PART;
    }

    /**
     * Picks the entity most closely aligned with the look direction, not the nearest one.
     * Candidates come from a cube of half-width 8 around the caster's box, so no spherical
     * distance check is made, and entities right at a corner can be up to about 13.9 blocks away.
     */
    private static LivingEntity findGripTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        LivingEntity best = null;
        double bestAngle = 0.9; // ~25° конус взгляда

        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(GRIP_RANGE))) {
            if (AttackTargetFilter.shouldSkip(player, target)) continue;
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
            // The dot product of unit vectors is the cosine of the angle between them; a target
            // must score above 0.9, and each match raises the bar to its own score.
            double angle = to.normalize().dot(look);
            if (angle > bestAngle) {
                bestAngle = angle;
                best = target;
            }
        }
        return best;
    }

    /**
     * Stores the original gravity flag once in persistent data, then disables gravity. The tag
     * survives saving and unloading, so onEntityJoin can restore it later.
     */
    private static void lockGravity(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.contains(GRAVITY_LOCK_TAG)) {
            // Первый захват — запоминаем гравитацию ОДИН раз. При повторном захвате
            // isNoGravity() уже true, и без этой страховки освободить моба нельзя.
            tag.putBoolean(GRAVITY_LOCK_TAG, entity.isNoGravity());
        }
        // Registers the entity for the once-per-second sweep, which frees entities whose holder
        // vanished without a clean release.
        GRAVITY_LOCKED.add(entity.getUUID());
        entity.setNoGravity(true);
    }

    /**
     * Restores the stored gravity flag and deletes the tag. With no tag the gravity flag is left
     * as it is and only the sweep registration is removed.
     */
    private static void unlockGravity(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(GRAVITY_LOCK_TAG)) {
            entity.setNoGravity(tag.getBoolean(GRAVITY_LOCK_TAG));
            tag.remove(GRAVITY_LOCK_TAG);
        }
        GRAVITY_LOCKED.remove(entity.getUUID());
    }

    /**
     * Single release path used by grips, casts, disconnects and the sweep, so that overlapping
     * holds do not release each other's targets.
     */
    private static void releaseGravityIfFree(Entity entity) {
        if (!hasLiveGravityLock(entity)) unlockGravity(entity);
    }

    /** Держит ли сущность ещё живая хватка или замирание «1000 Разрезов». */
    private static boolean hasLiveGravityLock(Entity entity) {
        // A grip counts only while its target is alive.
        for (Grip grip : GRIPS.values()) {
            if (grip.target == entity && grip.target.isAlive()) return true;
        }
        UUID id = entity.getUUID();
        for (Cast cast : CUTS_CASTS.values()) {
            // A cast counts only between freeze and strike, and only while its caster is in the
            // same level as the entity. Both the caster and the listed victims are held.
            if (!cast.frozen || cast.finished || entity.level().getPlayerByUUID(cast.caster) == null) continue;
            if (id.equals(cast.caster) || cast.victims.contains(id)) return true;
        }
        return false;
    }

    // ================================================================
    // Возврат лепестков: стойка, контрудар
    // ================================================================

    private static final long RETURN_STANCE_TICKS = 3 * 20L;
    private static final float RETURN_COUNTER_DAMAGE = 12.0f;
    private static final int RETURN_COUNTER_STACKS = 2;

    /** uuid игрока → тик истечения стойки. */
    private static final Map<UUID, Long> RETURN_STANCE_UNTIL = new HashMap<>();

    public static boolean usePetalReturn(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        // Re-casting overwrites the expiry, so the window restarts at a full 3 seconds from now
        // instead of stacking.
        RETURN_STANCE_UNTIL.put(player.getUUID(), level.getGameTime() + RETURN_STANCE_TICKS);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.PLAYERS, 0.9f, 0.8f);
        showReturnStance(level, player);
        return true;
    }

    public static boolean isReturnStance(Player player) {
        Long until = RETURN_STANCE_UNTIL.get(player.getUUID());
        // The comparison is strict, so on the expiry tick itself the stance no longer absorbs a
        // hit.
        return until != null && player.level().getGameTime() < until;
    }

    /**
     * Гасит первый удар в стойке и бьёт атакующего в ответ.
     * {@code true} — возвращение случилось, удар гасится целиком.
     */
    public static boolean tryReturn(ServerPlayer player, Entity attacker) {
        // Called for every incoming hit on the player. If the stance is active, the hit is
        // absorbed whatever its source.
        if (!isReturnStance(player)) return false;

        // Removing the stance first means a second hit in the same tick sees no stance and is not
        // absorbed.
        RETURN_STANCE_UNTIL.remove(player.getUUID()); // стойка срабатывает ровно один раз

        if (player.level() instanceof ServerLevel level) {
            // The counter needs a living, alive attacker that passes the target filter. Damage
            // with no causing entity (falls, for example) still uses up the stance and is fully
            // cancelled, but nothing is countered.
            if (attacker instanceof LivingEntity target && target.isAlive()
                    && !AttackTargetFilter.shouldSkip(player, target)) {
                float counter = RETURN_COUNTER_DAMAGE + DamageCalculator.getPhysicalDamageBonus(player);
                target.hurt(level.damageSources().playerAttack(player), counter);
                // Each stack call passes the counter damage as dealt. From 3 existing stacks, the
                // first call reaches 4 and the second bursts, healing 10% of the counter.
                for (int i = 0; i < RETURN_COUNTER_STACKS; i++) {
                    addStack(player, target, counter);
                }

                Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
                level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                        chest.x, chest.y, chest.z, 45, 0.5, 0.5, 0.5, 0.3);
                Vec3 you = player.position().add(0, player.getBbHeight() * 0.5, 0);
                VfxUtil.line(level, you, chest, VfxUtil.dust(VFX_VIOLET, 1.0f));
                VfxUtil.burst(level, chest, VfxUtil.dust(VFX_VIOLET, 1.3f), 14, 0.3);
            }
            level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1.2f, 1.5f);
            showReturnStance(level, player);
        }
        return true;
    }

    /** Спад стоек и лепестки вокруг ждущих игроков. */
    public static void tickPetalReturn(ServerLevel level) {
        // Expired stances are dropped here. Petals are drawn every 4th tick only for players found
        // in the level passed in.
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Long>> it = RETURN_STANCE_UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (now >= entry.getValue()) {
                it.remove();
                continue;
            }
            // Стойка ждёт — вокруг игрока медленно вьются лепестки.
            if (now % 4 == 0 && level.getPlayerByUUID(entry.getKey()) instanceof ServerPlayer player) {
                Vec3 c = player.position().add(0, player.getBbHeight() * 0.6, 0);
                level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                        c.x, c.y, c.z, 2, 0.45, 0.45, 0.45, 0.01);
            }
        }
    }

    private static void showReturnStance(ServerLevel level, ServerPlayer player) {
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y, c.z, 25, 0.5, 0.6, 0.5, 0.12);
        Vec3 base = player.position().add(0, 0.1, 0);
        VfxUtil.ring(level, base, 1.1, VfxUtil.dust(VFX_PINK, 1.0f));
        VfxUtil.spiral(level, base, 0.9, 1.4, 1.5, VfxUtil.dust(VFX_WHITE, 0.7f));
    }

    // ================================================================
    // Рой сакуры: 3 самонаводящихся лепестка на ближайших врагов.
    // Бьют по 4 маг. урона и вешают стак «Лепестков».
    // Не срабатывает и не трогает ману без врагов рядом.
    // ================================================================

    private static final int SWARM_PETAL_COUNT = 3;
    private static final double SWARM_SEARCH_RADIUS = 10.0;
    private static final float SWARM_DAMAGE = 4.0f;
    /** +40% маг. бонуса поверх базовых 4. */
    private static final float SWARM_BONUS_SHARE = 0.40f;
    private static final double SWARM_SPEED = 0.6;

    public static boolean useSakuraSwarm(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        // Живые враги в радиусе.
        List<LivingEntity> near = new ArrayList<>();
        // Candidates come from a cube of half-width 10 and are then trimmed to a true distance of
        // 10 blocks or less.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(SWARM_SEARCH_RADIUS))) {
            if (target == player || !target.isAlive()) continue;
            if (target.distanceTo(player) > SWARM_SEARCH_RADIUS) continue;
            if (AttackTargetFilter.shouldSkip(player, target)) continue;
            near.add(target);
        }
        // With no valid enemy nothing is spawned and the method returns false.
        if (near.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.blooming_blade.no_target"), true);
            return false;
        }
        // Nearest first, so the first petals go to the closest enemies.
        sortByDistance(near, player);

        Vec3 origin = player.position().add(0, player.getBbHeight() * 0.7, 0);
        // Base 4 plus 40% of the magic bonus: with a bonus of 10, each petal deals 8.
        float damage = SWARM_DAMAGE + DamageCalculator.getMagicDamageBonus(player) * SWARM_BONUS_SHARE;
        int petalCount = SWARM_PETAL_COUNT + StatGrowth.bloomExtraPetals(player);

        for (int i = 0; i < petalCount; i++) {
            PetalProjectileEntity petal = ModEntities.PETAL_PROJECTILE.get().create(level);
            // If an entity cannot be created, that petal is skipped but the next index is still
            // used, so the remaining petals keep their assigned targets and angles.
            if (petal == null) continue;

            // Цели по кругу: лишние лепестки летят в тех же врагов.
            LivingEntity target = near.get(i % near.size());
            // Spawn points are spread evenly on a 1-block circle at 70% of body height: three
            // petals sit 120 degrees apart.
            double angle = (Math.PI * 2 / petalCount) * i;
            Vec3 spawn = origin.add(Math.cos(angle) * 1.0, 0.0, Math.sin(angle) * 1.0);
            petal.launch(player, target, spawn, damage, SWARM_SPEED);
            petal.setAppliesStack(true);
            level.addFreshEntity(petal);
        }

        // VFX старта: спираль лепестков от тела + короткая вспышка.
        Vec3 ground = player.position().add(0, 0.3, 0);
        VfxUtil.spiral(level, ground, 1.0, 1.2, 1.0, VfxUtil.dust(VFX_PINK, 0.9f));
        VfxUtil.ring(level, origin, 1.0, VfxUtil.dust(VFX_WHITE, 0.7f));
        level.playSound(null, player.blockPosition(), SoundEvents.AZALEA_LEAVES_HIT,
                SoundSource.PLAYERS, 0.9f, 1.4f);
        return true;
    }

    private static void sortByDistance(List<LivingEntity> targets, ServerPlayer player) {
        // Distances are recomputed inside the comparator; the list is small, so this costs little.
        targets.sort((a, b) -> Double.compare(a.distanceTo(player), b.distanceTo(player)));
    }

    // ================================================================
    // Лепестки жизни: буст на 10с
    // ================================================================

    private static final Map<UUID, Long> LIFE_ACTIVE_UNTIL = new HashMap<>();
    private static final long LIFE_DURATION_TICKS = 10 * 20L;
    private static final float LIFE_HEAL_PER_STACK_PART = 0.03f;
    private static final float LIFE_HEAL_PER_KILL_PART = 0.10f;
    private static final long LIFE_KILL_EXTENSION_TICKS = 2 * 20L;
    private static final long LIFE_PARTICLE_EVERY_TICKS = 5L;

    public static boolean usePetalsOfLife(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        // Re-casting resets the window to 10 seconds from now rather than adding to the time left.
        LIFE_ACTIVE_UNTIL.put(player.getUUID(), level.getGameTime() + LIFE_DURATION_TICKS);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        petalsOfLifeBurst(level, player, 30);
        VfxUtil.shockwave(level, player.position().add(0, 0.1, 0), 2.5, 8, VfxUtil.dust(VFX_PINK, 1.0f));
        VfxUtil.spiral(level, player.position(), 1.0, 2.2, 2.0, VfxUtil.dust(VFX_WHITE, 0.7f));
        return true;
    }

    public static boolean isPetalsOfLifeActive(Player player) {
        Long until = LIFE_ACTIVE_UNTIL.get(player.getUUID());
        // Strict comparison: the buff is already inactive on its expiry tick.
        return until != null && player.level().getGameTime() < until;
    }

    /** Зовётся из {@code addStack}: лечит каждый раз, когда на цель вешается стак. */
    public static void onPetalsOfLifeStack(Player source) {
        if (!isPetalsOfLifeActive(source)) return;
        // Heals 3% of the caster's own max health for every stack placed, including the stack that
        // triggers a burst: with 20 max health that is 0.6 per stack.
        petalsOfLifeHeal(source, source.getMaxHealth() * LIFE_HEAL_PER_STACK_PART);
    }

    /** Зовётся из события смерти: убийство лечит и продлевает окно. */
    public static void onPetalsOfLifeKill(Player source, LivingEntity killed) {
        if (!isPetalsOfLifeActive(source)) return;
        // The heal uses the victim's max health, so killing a 40-HP mob heals 4. Each kill then
        // adds 40 ticks to the current expiry, so several kills add up.
        petalsOfLifeHeal(source, killed.getMaxHealth() * LIFE_HEAL_PER_KILL_PART);
        Long until = LIFE_ACTIVE_UNTIL.get(source.getUUID());
        if (until != null) {
            LIFE_ACTIVE_UNTIL.put(source.getUUID(), until + LIFE_KILL_EXTENSION_TICKS);
        }
        if (source.level() instanceof ServerLevel level) {
            petalsOfLifeBurst(level, source, 20);
        }
    }

    private static void petalsOfLifeHeal(Player player, float amount) {
        // Zero or negative amounts skip the heal and its particles.
        if (amount <= 0) return;
        player.heal(amount);
        if (player.level() instanceof ServerLevel level) {
            petalsOfLifeBurst(level, player, 4);
        }
    }

    /** Снимает истёкшие эффекты и спавнит лепестки вокруг игроков, пока эффект действует. */
    public static void tickPetalsOfLife(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Long>> it = LIFE_ACTIVE_UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            // Expired entries are removed before any particles are drawn, so the map holds only
            // active buffs.
            if (now >= entry.getValue()) {
                it.remove();
                continue;
            }
            // Particles every 5th tick, only for players present in this level.
            if (now % LIFE_PARTICLE_EVERY_TICKS != 0) continue;

            if (level.getPlayerByUUID(entry.getKey()) instanceof ServerPlayer player) {
                Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
                level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                        c.x, c.y, c.z, 2, 0.4, 0.55, 0.4, 0.01);
            }
        }
    }

    private static void petalsOfLifeBurst(ServerLevel level, Player player, int count) {
        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y, c.z, count, 0.5, 0.7, 0.5, 0.05);
    }

    // ================================================================
    // Вихрь лепестков: переключатель, зона вокруг, 5 маны/с
    // ================================================================

    private static final double VORTEX_RADIUS = 4.0;
    private static final float VORTEX_DAMAGE = 2.0f;
    /** +35% маг. бонуса поверх базовых 2. */
    private static final float VORTEX_BONUS_SHARE = 0.35f;
    private static final int VORTEX_MANA_PER_SECOND = 5;
    private static final long VORTEX_PERIOD_TICKS = 20L;
    /** uuid → следующий тик импульса. Присутствие uuid = вихрь включён. */
    private static final Map<UUID, Long> VORTEX_NEXT_PULSE = new HashMap<>();

    // Сигнатура «orb_bloom»: первые 2с вихрь не тратит ману.
    private static final long SIG_VORTEX_FREE_TICKS = 40L;
    /**
     * End of the free window for each player. Each activation writes or clears it, so an entry
     * left from an earlier session cannot carry over.
     */
    private static final Map<UUID, Long> VORTEX_FREE_UNTIL = new HashMap<>();

    // Лепестки зоны: 12 точек по кругу, по одной каждые 2 тика, с вращением.
    private static final int VORTEX_RING_PETALS = 12;
    private static final long VORTEX_RING_EVERY_TICKS = 2L;
    private static final double VORTEX_RING_SPIN = 0.05;

    public static boolean isPetalVortexActive(Player player) {
        return VORTEX_NEXT_PULSE.containsKey(player.getUUID());
    }

    public static boolean usePetalVortex(ServerPlayer player, Ability ability) {
        UUID id = player.getUUID();

        // Переключатель: повторное нажатие гасит.
        if (VORTEX_NEXT_PULSE.containsKey(id)) {
            // Switching off leaves any free-window entry in place; the next activation overwrites
            // or removes it.
            VORTEX_NEXT_PULSE.remove(id);
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.PLAYERS, 0.7f, 1.0f);
            player.displayClientMessage(Component.translatable("message.sealedsouls.blooming_blade.vortex_off"), true);
            return true;
        }

        // The first pulse, with its drain and damage, comes one full second after activation.
        VORTEX_NEXT_PULSE.put(id, player.level().getGameTime() + VORTEX_PERIOD_TICKS);

        // Сигнатура «orb_bloom»: вихрь первые 2с не тратит ману.
        if (AccessoryResonance.hasSignature(player, "orb_bloom")) {
            // The check in the tick is inclusive, so pulses up to 40 ticks after activation are
            // free. Activated at tick 1000, the pulses at 1020 and 1040 cost nothing and the one
            // at 1060 costs 5.
            VORTEX_FREE_UNTIL.put(id, player.level().getGameTime() + SIG_VORTEX_FREE_TICKS);
        } else {
            VORTEX_FREE_UNTIL.remove(id);
        }

        if (player.level() instanceof ServerLevel level) {
            VfxUtil.shockwave(level, player.position().add(0, 0.15, 0), VORTEX_RADIUS, 8,
                    VfxUtil.dust(VFX_PINK, 1.0f));
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_PLACE,
                SoundSource.PLAYERS, 0.8f, 1.0f);
        player.displayClientMessage(Component.translatable("message.sealedsouls.blooming_blade.vortex_on"), true);
        return true;
    }

    public static void stopPetalVortex(Player player) {
        VORTEX_NEXT_PULSE.remove(player.getUUID());
        VORTEX_FREE_UNTIL.remove(player.getUUID());
    }

    /** Рисует зону; раз в секунду тратит ману и бьёт цели, без маны вихрь гаснет. */
    public static void tickPetalVortex(ServerLevel level, ServerPlayer player) {
        Long nextPulse = VORTEX_NEXT_PULSE.get(player.getUUID());
        if (nextPulse == null) return;

        // A dead caster switches the vortex off instead of leaving it running.
        if (!player.isAlive()) {
            stopPetalVortex(player);
            return;
        }

        // The ring is drawn on every call, before the pulse timing check, so the zone stays
        // visible between pulses.
        drawVortexRing(level, player);

        long now = level.getGameTime();
        if (now < nextPulse) return;
        // The next pulse is scheduled from now, so a late tick does not cause a burst of catch-up
        // pulses.
        VORTEX_NEXT_PULSE.put(player.getUUID(), now + VORTEX_PERIOD_TICKS);

        Long freeUntil = VORTEX_FREE_UNTIL.get(player.getUUID());
        boolean free = freeUntil != null && now <= freeUntil;
        // Once paid mana runs short, the vortex switches off at that pulse and deals no damage.
        if (!free && !PlayerStatsData.consumeMana(player, VORTEX_MANA_PER_SECOND)) {
            stopPetalVortex(player);
            return;
        }

        VfxUtil.ring(level, player.position().add(0, 0.15, 0), VORTEX_RADIUS, VfxUtil.dust(VFX_PINK, 0.7f));
        // Base 2 plus 35% of the magic bonus: with a bonus of 10 each pulse deals 5.5. Targets
        // come from a cube of half-width 4 and are trimmed to 4 blocks.
        float damage = VORTEX_DAMAGE + DamageCalculator.getMagicDamageBonus(player) * VORTEX_BONUS_SHARE;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(VORTEX_RADIUS))) {
            if (target == player || !target.isAlive() || target.distanceTo(player) > VORTEX_RADIUS) continue;
            if (AttackTargetFilter.shouldSkip(player, target)) continue;

            target.hurt(level.damageSources().indirectMagic(player, player), damage);
            VfxUtil.burst(level, target.position().add(0, target.getBbHeight() * 0.5, 0),
                    VfxUtil.dust(VFX_PINK, 0.8f), 4, 0.1);
        }
    }

    private static void drawVortexRing(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        // One petal every other tick.
        if (now % VORTEX_RING_EVERY_TICKS != 0) return;

        // Один лепесток на одной из 12 точек, вращение со временем.
        int index = (int) ((now / VORTEX_RING_EVERY_TICKS) % VORTEX_RING_PETALS);
        double angle = now * VORTEX_RING_SPIN + (Math.PI * 2 / VORTEX_RING_PETALS) * index;
        Vec3 c = player.position();
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x + Math.cos(angle) * VORTEX_RADIUS, c.y + 1.0, c.z + Math.sin(angle) * VORTEX_RADIUS,
                1, 0, 0, 0, 0);
    }

    // ================================================================
    // 1000 Разрезов: замирание → удержание → залп по 15 + 5% макс. HP
    // ================================================================

    private static final double CUTS_RADIUS = 12.0;
    private static final long CUTS_WINDUP_TICKS = 2 * 20L;
    private static final long CUTS_FREEZE_TICKS = 5 * 20L;
    private static final float CUTS_FLAT_DAMAGE = 15.0f;
    private static final float CUTS_MAX_HP_PART = 0.05f;

    /** Доля физ. бонуса в уроне залпа. */
    private static final float CUTS_BONUS_SHARE = 1.0f;
    /**
     * Slash entities spawned on each victim per refresh, at 30%, 55% and 80% of body height.
     */
    private static final int CUTS_PER_VICTIM = 3;
    /**
     * Each extra cut deals 15% of the main hit.
     */
    private static final float CUTS_EXTRA_SHARE = 0.15f;
    /**
     * Slashes are re-spawned every 5 ticks while frozen.
     */
    private static final long CUTS_REFRESH_TICKS = 5L;
    /**
     * Ticks between phantom waves; waves stop 14 ticks before the strike.
     */
    private static final long CUTS_PHANTOM_EVERY = 16L;
    private static final int CUTS_PHANTOM_TARGETS = 5;
    private static final long CUTS_PHANTOM_STOP_BEFORE = 14;

    /**
     * State of one ultimate cast, from the wind-up through the freeze to the strike. frozen and
     * finished are read by hasLiveGravityLock to decide whether victims still hold their gravity
     * lock.
     */
    private static final class Cast {
        UUID caster;
        Vec3 center;
        long freezeAt;     // когда всё замирает
        long damageAt;     // когда всё освобождается уроном
        boolean frozen;
        boolean finished;
        long lastCutRefresh;
        long lastPhantom;
        int phantomWave;   // сколько фантомных волн уже прилетело
        /**
         * Captured once at freeze time; entities entering the zone later are neither frozen nor
         * hit.
         */
        final List<UUID> victims = new ArrayList<>();
    }

    /**
     * Фантомная волна: призрачный проход от заклинателя по живым жертвам (до пяти за волну)
     * и обратный проход по тем же жертвам.
     */
    private static void cutsPhantomWave(ServerLevel level, ServerPlayer player, Cast cast) {
        // Dead or unloaded victims are left out of each wave's list, so positions in the rotation
        // shift as victims die.
        List<LivingEntity> alive = new ArrayList<>();
        for (UUID victimId : cast.victims) {
            if (level.getEntity(victimId) instanceof LivingEntity living && living.isAlive()) {
                alive.add(living);
            }
        }
        if (alive.isEmpty()) return;

        // Each wave starts five places further on: with 7 living victims, wave 0 takes 0–4 and
        // wave 1 starts at 5 and takes 5, 6, 0, 1, 2.
        int wave = cast.phantomWave++;
        // Каждая волна начинает со следующих жертв по кругу.
        int first = (wave * CUTS_PHANTOM_TARGETS) % alive.size();
        List<LivingEntity> picked = new ArrayList<>();
        for (int i = 0; i < Math.min(CUTS_PHANTOM_TARGETS, alive.size()); i++) {
            picked.add(alive.get((first + i) % alive.size()));
        }

        Vec3 home = player.position();
        Vec3 facing = player.getEyePosition().add(player.getLookAngle());
        // The outward pass starts at the caster, runs through the picked victims in order and
        // returns toward the caster's look point.
        RibbonUtil.PhantomPath out = RibbonUtil.path().from(home,
                picked.get(0).getBoundingBox().getCenter());
        for (LivingEntity victim : picked) out.strike(victim, out.last());

        // Цвета чередуются по волнам.
        RibbonUtil.phantom(player,
                out.to(home, facing),
                2, wave % 2 == 0 ? VFX_PINK : VFX_VIOLET, VFX_WHITE);

        // Обратный прогон по тем же жертвам — только если жертв больше одной.
        if (picked.size() >= 2) {
            // The return pass visits the same victims in reverse and swaps the two accent colours.
            RibbonUtil.PhantomPath back = RibbonUtil.path().from(home,
                    picked.get(picked.size() - 1).getBoundingBox().getCenter());
            for (int i = picked.size() - 1; i >= 0; i--) back.strike(picked.get(i), back.last());
            RibbonUtil.phantom(player,
                    back.to(home, facing),
                    2, wave % 2 == 0 ? VFX_VIOLET : VFX_PINK, VFX_WHITE);
        }
    }

    /**
     * One cast per caster. Its iterator supports removal while tickThousandCuts walks it.
     */
    private static final Map<UUID, Cast> CUTS_CASTS = new ConcurrentHashMap<>();

    public static boolean useThousandCuts(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // A second cast while one is pending fails; the first has to strike or be cancelled first.
        if (CUTS_CASTS.containsKey(player.getUUID())) return false;

        long now = level.getGameTime();
        Cast cast = new Cast();
        cast.caster = player.getUUID();
        cast.center = player.position();
        // Cast at tick 1000, the zone freezes at 1040 and strikes at 1140. The centre recorded
        // here is replaced with the caster's position at freeze time.
        cast.freezeAt = now + CUTS_WINDUP_TICKS;
        cast.damageAt = cast.freezeAt + CUTS_FREEZE_TICKS;
        CUTS_CASTS.put(player.getUUID(), cast);

        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        VfxUtil.spiral(level, player.position(), 1.2, 2.4, 3.0, VfxUtil.dust(VFX_VIOLET, 1.0f));
        cutsTelegraph(level, player.getUUID());
        return true;
    }

    /**
     * Телеграф ульты: кольцо на весь радиус и сжимающаяся к центру волна до замирания.
     */
    private static void cutsTelegraph(ServerLevel level, UUID casterId) {
        // Wind-up visuals follow the caster's current position. The outer ring is redrawn when
        // phase mod 6 is 0. The inner ring shrinks as 12 × (1 − (phase + 1) / 40): at phase 2 its
        // radius is 12 × 0.925 = 11.1, and it is no longer drawn once progress falls to 0.05.
        int ticks = (int) CUTS_WINDUP_TICKS;
        VfxUtil.schedule(level, ticks, (lvl, phase) -> {
            // If the caster has left this level, that phase draws nothing.
            if (!(lvl.getPlayerByUUID(casterId) instanceof ServerPlayer player)) return;

            Vec3 base = player.position().add(0, 0.15, 0);
            if (phase % 6 == 0) {
                VfxUtil.ring(lvl, base, CUTS_RADIUS, VfxUtil.dust(VFX_VIOLET, 1.2f));
            }
            // Волна лепестков сжимается к центру.
            double progress = 1.0 - (phase + 1) / (double) ticks;
            if (phase % 4 == 2 && progress > 0.05) {
                VfxUtil.ring(lvl, base, CUTS_RADIUS * progress, VfxUtil.dust(VFX_PINK, 0.9f));
            }
        });
    }

    public static void tickThousandCuts(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Cast>> it = CUTS_CASTS.entrySet().iterator();
        while (it.hasNext()) {
            Cast cast = it.next().getValue();
            // A cast whose caster is not in the given level is skipped entirely, so its timers are
            // not acted on here.
            if (!(level.getPlayerByUUID(cast.caster) instanceof ServerPlayer player)) continue;

            // Зона постоянно осыпается лепестками.
            rainCutsPetals(level, cast);

            // Freezing happens once. frozen stays true until the cast is removed.
            if (!cast.frozen && now >= cast.freezeAt) {
                freezeForCuts(level, player, cast, now);
            }

            if (cast.frozen) {
                // Замирание: тела держим неподвижно, разрезы проступают поверх.
                holdStillForCuts(level, player, cast);
                // Slashes are refreshed every 5 ticks from the freeze until the strike tick.
                if (now - cast.lastCutRefresh >= CUTS_REFRESH_TICKS && now < cast.damageAt) {
                    cast.lastCutRefresh = now;
                    showCuts(level, player, cast);
                }
                // Фантомные проходы по жертвам, прекращаются незадолго до залпа.
                if (now - cast.lastPhantom >= CUTS_PHANTOM_EVERY
                        && now < cast.damageAt - CUTS_PHANTOM_STOP_BEFORE) {
                    cast.lastPhantom = now;
                    cutsPhantomWave(level, player, cast);
                }
            }

            // The strike runs on the tick damageAt is reached, including the freeze tick if the
            // two ever coincide, and the entry is removed through the iterator.
            if (now >= cast.damageAt) {
                cutsStrike(level, player, cast);
                it.remove();
            }
        }
    }

    /** Момент замирания: собираем жертвы в радиусе вокруг заклинателя. */
    private static void freezeForCuts(ServerLevel level, ServerPlayer player, Cast cast, long now) {
        cast.frozen = true;
        cast.lastCutRefresh = now;
        // Victims are gathered around where the caster stands at freeze time, not where the cast
        // began.
        cast.center = player.position();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(CUTS_RADIUS))) {
            // Squared-distance check against 144 (12²) to trim the search cube to a sphere.
            if (target == player || !target.isAlive() || target.distanceToSqr(cast.center) > CUTS_RADIUS * CUTS_RADIUS) continue;
            if (AttackTargetFilter.shouldSkip(player, target)) continue;
            cast.victims.add(target.getUUID());
        }

        showCuts(level, player, cast);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.4f, 0.5f);
        VfxUtil.shockwave(level, cast.center.add(0, 0.15, 0), CUTS_RADIUS, 10, VfxUtil.dust(VFX_WHITE, 1.1f));
        // Players within 16 blocks of the centre get the camera shake.
        CameraShakePacket.sendAround(level, cast.center, CUTS_RADIUS + 4, 0.6f, 6);
    }

    /** Пока замирание: обнуляем движение игрока и мобов, гасим им навигацию. */
    private static void holdStillForCuts(ServerLevel level, ServerPlayer player, Cast cast) {
        // The caster is frozen along with the victims.
        freezeEntityForCuts(player);
        for (UUID victimId : cast.victims) {
            // Only victims in this level are frozen; entities in other dimensions are skipped.
            if (level.getEntity(victimId) instanceof LivingEntity living) freezeEntityForCuts(living);
        }
    }

    /**
     * Reapplied every frozen tick: zeroed velocity synced through hurtMarked, fall distance
     * cleared so the drop after release is not lethal, gravity locked, and mob navigation stopped.
     */
    private static void freezeEntityForCuts(LivingEntity entity) {
        entity.setDeltaMovement(Vec3.ZERO);
        entity.hurtMarked = true;
        entity.fallDistance = 0.0f;
        lockGravity(entity);
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    /** Залп: урон всем жертвам, гравитация возвращается. */
    private static void cutsStrike(ServerLevel level, ServerPlayer player, Cast cast) {
        // Marked finished before any release, so hasLiveGravityLock no longer counts this cast and
        // each victim's gravity can be returned.
        cast.finished = true;

        for (UUID victimId : cast.victims) {
            if (!(level.getEntity(victimId) instanceof LivingEntity victim)) continue;
            // Gravity is released before the alive check, so dead victims have their flag restored
            // too.
            releaseGravityIfFree(victim);
            if (!victim.isAlive()) continue;

            // With 40 max health and a physical bonus of 6: 15 + 40 × 0.05 + 6 × 1.0 = 23.
            float damage = CUTS_FLAT_DAMAGE + victim.getMaxHealth() * CUTS_MAX_HP_PART
                    + DamageCalculator.getPhysicalDamageBonus(player) * CUTS_BONUS_SHARE;
            victim.hurt(level.damageSources().playerAttack(player), damage);
            // Доп. разрезы от роста, каждый — доля основного удара.
            for (int extra = StatGrowth.bloomExtraCuts(player); extra > 0 && victim.isAlive(); extra--) {
                // Invulnerability frames are cleared before each extra cut so it lands straight
                // after the previous hit; an extra cut deals 23 × 0.15 = 3.45. The loop stops once
                // the victim dies.
                victim.invulnerableTime = 0;
                victim.hurt(level.damageSources().playerAttack(player), damage * CUTS_EXTRA_SHARE);
            }

            Vec3 chest = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            // Крест из двух линий и вспышка.
            VfxUtil.line(level, chest.add(-0.8, 0.8, -0.8), chest.add(0.8, -0.8, 0.8), VfxUtil.dust(VFX_VIOLET, 1.2f));
            VfxUtil.line(level, chest.add(0.8, 0.8, -0.8), chest.add(-0.8, -0.8, 0.8), VfxUtil.dust(VFX_VIOLET, 1.2f));
            VfxUtil.burst(level, chest, VfxUtil.dust(VFX_PINK, 1.3f), 16, 0.35);
        }
        // The caster's own gravity is released last, after all victims.
        releaseGravityIfFree(player);

        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.5f, 0.7f);
        Vec3 c = player.position();
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y + 1.0, c.z, 120, CUTS_RADIUS * 0.4, 1.5, CUTS_RADIUS * 0.4, 0.3);
        VfxUtil.shockwave(level, cast.center.add(0, 0.15, 0), CUTS_RADIUS, 8, VfxUtil.dust(VFX_VIOLET, 1.3f));
        // The release shake reaches 22 blocks (12 + 6) and is stronger and longer than the freeze
        // shake.
        CameraShakePacket.sendAround(level, cast.center, CUTS_RADIUS + 6, 1.3f, 12);
    }

    /** Разрезы проступают на каждой живой жертве: несколько взмахов на разной высоте. */
    private static void showCuts(ServerLevel level, ServerPlayer player, Cast cast) {
        for (UUID victimId : cast.victims) {
            // Runs every 5 ticks, adding three slash entities per living victim each time.
            if (!(level.getEntity(victimId) instanceof LivingEntity victim) || !victim.isAlive()) continue;
            for (int i = 0; i < CUTS_PER_VICTIM; i++) {
                KatanaSlashEntity slash = ModEntities.KATANA_SLASH.get().create(level);
                if (slash == null) continue;
                float yaw = level.random.nextFloat() * 360.0f;
                // A random stage index from 1 to 5 is used for each slash's look.
                KatanaSlashStage stage = KatanaSlashStage.byRightClickCycle(1 + level.random.nextInt(5));
                slash.placeVisual(player, stage, yaw, 0.0f);
                slash.setPos(victim.getX(), victim.getY() + victim.getBbHeight() * (0.3 + 0.25 * i),
                        victim.getZ());
                level.addFreshEntity(slash);
            }
        }
    }

    /** Лепестки осыпаются по всей зоне — фоновый VFX ульты. */
    private static void rainCutsPetals(ServerLevel level, Cast cast) {
        for (int i = 0; i < 12; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2;
            // The square root of a uniform sample spreads petals evenly over the disc's area
            // rather than bunching them at the centre; 12 petals per tick fall from 6–9 blocks
            // above the centre.
            double dist = Math.sqrt(level.random.nextDouble()) * CUTS_RADIUS;
            level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                    cast.center.x + Math.cos(angle) * dist, cast.center.y + 6.0 + level.random.nextDouble() * 3.0,
                    cast.center.z + Math.sin(angle) * dist, 1, 0, -0.2, 0, 0.05);
        }
    }

    public static boolean isCutsFrozen(Player player) {
        Cast cast = CUTS_CASTS.get(player.getUUID());
        // True from the freeze until the cast is struck or cancelled.
        return cast != null && cast.frozen;
    }

    // ================================================================
    // Лепестки (пассив А): шанс-стек, взрыв на 5
    // ================================================================

    /** Пара игрок-источник + сущность-цель — стаки независимы по каждой паре. */
    private record StackKey(UUID source, UUID target) {}

    /**
     * Mutable per-pair counter. lastHitTick drives the 7-second decay.
     */
    private static final class StackState {
        int stacks;
        long lastHitTick;
    }

    /**
     * Entries for a target remain after it dies until tickDecay or clearPlayerState removes them.
     */
    private static final Map<StackKey, StackState> STACKS = new HashMap<>();

    /** Базовый шанс наложения стака: 10% + 5% за единицу удачи, максимум 60%. */
    private static final float STACK_BASE_CHANCE = 0.10f;
    private static final float STACK_MAX_CHANCE = 0.60f;
    private static final float STACK_LUCK_STEP = 0.05f;
    /**
     * Reaching this count triggers the burst and removes the entry, so a stored count never goes
     * above 4.
     */
    public static final int MAX_STACKS = 5;
    /**
     * 140 ticks. Also used as the length of the 3+ stack slow.
     */
    private static final long STACK_DECAY_TICKS = 7 * 20L;

    /** 1–2 стака: +5% урона. 3–4: +7% и лёгкое замедление. */
    private static final float STACK_BONUS_LOW = 0.05f;
    private static final float STACK_BONUS_HIGH = 0.07f;
    private static final float STACK_SLOW_AT_HIGH = 0.10f;

    /** Взрыв на 5 стаках: 5 + 50% маг. бонуса в 3.5 блоках, лечение 10% от удара. */
    private static final float STACK_BURST_DAMAGE = 5.0f;
    /** +50% маг. бонуса. */
    private static final float STACK_BURST_BONUS_SHARE = 0.5f;
    private static final double STACK_BURST_RADIUS = 3.5;
    private static final float STACK_BURST_HEAL_PART = 0.10f;

    public static int getStacks(Player source, LivingEntity target) {
        StackState state = STACKS.get(new StackKey(source.getUUID(), target.getUUID()));
        return state == null ? 0 : state.stacks;
    }

    /** Множитель урона по цели от стаков — 1.0 если стаков нет. */
    public static float getDamageMultiplier(Player source, LivingEntity target) {
        int stacks = getStacks(source, target);
        // At 3 or 4 stacks a 10-damage hit becomes 10.7; at 1–2 stacks it becomes 10.5.
        if (stacks >= 3) return 1.0f + STACK_BONUS_HIGH;
        if (stacks >= 1) return 1.0f + STACK_BONUS_LOW;
        return 1.0f;
    }

    /**
     * Кидает шанс наложения стака. Зовётся на каждом нанесённом уроне — сам решает шансом.
     */
    public static void tryApply(Player source, LivingEntity target, float dealt) {
        if (!(source.level() instanceof ServerLevel) || !target.isAlive()) return;
        // nextFloat returns values in [0, 1), so a 0.25 chance passes when the roll is 0.25 or
        // less.
        if (source.getRandom().nextFloat() > stackChanceFor(source)) return;
        addStack(source, target, dealt);
    }

    /** Гарантированно наложить стак. {@code dealt} — нанесённый сейчас урон (даёт лечение на взрыве). */
    public static void addStack(Player source, LivingEntity target, float dealt) {
        if (!(source.level() instanceof ServerLevel level) || !target.isAlive()) return;

        StackKey key = new StackKey(source.getUUID(), target.getUUID());
        // A new pair starts at 0, so the first stack brings it to 1.
        StackState state = STACKS.computeIfAbsent(key, k -> new StackState());
        state.stacks++;
        state.lastHitTick = level.getGameTime();
        // При активных «Лепестках жизни» каждый стак лечит.
        BloomingBladeAbilities.onPetalsOfLifeStack(source);

        if (state.stacks >= MAX_STACKS) {
            // Removing the key first means that if the burst's own damage leads back into
            // addStack, counting starts from a new entry instead of going past 5.
            STACKS.remove(key); // на взрыве стаки сбрасываются
            stackBurst(level, source, target, dealt);
            return;
        }

        applyStackSlow(target, state.stacks);
        showStacks(level, target, state.stacks);
    }

    private static float stackChanceFor(Player source) {
        double luck = source.getLuck();
        // Clamped between 0.10 and 0.60: luck 3 gives 0.25, luck 12 gives 0.70 and is cut to 0.60,
        // and negative luck stays at 0.10.
        float chance = STACK_BASE_CHANCE + (float) luck * STACK_LUCK_STEP;
        return Math.min(STACK_MAX_CHANCE, Math.max(STACK_BASE_CHANCE, chance));
    }

    private static void stackBurst(ServerLevel level, Player source, LivingEntity target, float dealt) {
        // A cube 3.5 blocks beyond the target's box on every side, with no spherical trim.
        AABB burstBox = target.getBoundingBox().inflate(STACK_BURST_RADIUS);
        // Base 5 plus half the magic bonus: a bonus of 8 gives 9.
        float burstDamage = STACK_BURST_DAMAGE + DamageCalculator.getMagicDamageBonus(source) * STACK_BURST_BONUS_SHARE;

        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, burstBox)) {
            if (victim == source || !victim.isAlive()) continue;
            if (AttackTargetFilter.shouldSkip(source, victim)) continue;
            // Only the burst target has its invulnerability frames cleared, because it was usually
            // hit in the same tick; nearby entities can still be protected by frames from recent
            // hits.
            if (victim == target) victim.invulnerableTime = 0;
            victim.hurt(level.damageSources().indirectMagic(source, source), burstDamage);
        }

        // Лечение на 10% от последнего удара.
        source.heal(dealt * STACK_BURST_HEAL_PART);

        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y, c.z, 60, 0.8, 0.8, 0.8, 0.35);
        VfxUtil.shockwave(level, target.position().add(0, 0.1, 0), STACK_BURST_RADIUS, 6,
                VfxUtil.dust(VFX_PINK, 1.1f));
        VfxUtil.burst(level, c, VfxUtil.dust(VFX_WHITE, 1.0f), 10, 0.3);
    }

    private static void applyStackSlow(LivingEntity target, int stacks) {
        // Slowness I, reapplied for the full 140 ticks at 3 and at 4 stacks, with no ambient flag,
        // no particles and no icon.
        if (stacks < 3) return;
        // Лёгкое замедление на 3+ стаках на срок жизни стаков.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, (int) STACK_DECAY_TICKS, 0, false, false, false));
    }

    private static void showStacks(ServerLevel level, LivingEntity target, int stacks) {
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // Particle count grows with stacks, 3 per stack.
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y, c.z, stacks * 3, 0.5, 0.5, 0.5, 0.02);
    }

    /** Сбрасывает стаки после 7с без ударов. */
    public static void tickDecay(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<StackKey, StackState>> it = STACKS.entrySet().iterator();
        while (it.hasNext()) {
            StackState state = it.next().getValue();
            // Strictly more than 140 ticks since the last stack clears the pair; the target's
            // slowness runs out on its own.
            if (now - state.lastHitTick > STACK_DECAY_TICKS) it.remove();
        }
    }

    // ================================================================
    // Воля к жизни: смертельный удар не убивает
    // ================================================================

    public static final String CHARACTER_ID = "blooming_blade";
    /**
     * 500 seconds, or 10000 ticks.
     */
    private static final long WILL_COOLDOWN_TICKS = 500 * 20L;
    private static final int WILL_BUFF_TICKS = 8 * 20;
    private static final float WILL_HEAL_PART = 0.37f;
    private static final double WILL_LIFT_BLOCKS = 1.5;
    /**
     * 30 ticks, or 1.5 seconds.
     */
    private static final int WILL_INVULN_TICKS = 30;

    /**
     * The cooldown is kept only in this map, so it does not survive a restart or clearPlayerState.
     */
    private static final Map<UUID, Long> WILL_COOLDOWN_UNTIL = new HashMap<>();

    /** Мировое время, до которого входящий урон усилен после Воли к жизни. */
    private static final Map<UUID, Long> WILL_DAMAGE_BOOST_UNTIL = new HashMap<>();

    /** Мировое время, до которого игрок неуязвим после срабатывания Воли к жизни. */
    private static final Map<UUID, Long> WILL_INVULN_UNTIL = new HashMap<>();

    /** Неуязвим ли игрок сейчас из-за Воли к жизни. */
    public static boolean isWillToLiveInvulnerable(ServerPlayer player) {
        Long until = WILL_INVULN_UNTIL.get(player.getUUID());
        // Strict comparison: protection ends on the expiry tick.
        return until != null && player.level().getGameTime() < until;
    }

    /** Действует ли на игрока окно повышенного входящего урона после Воли к жизни. */
    public static boolean isWillToLiveVulnerable(ServerPlayer player) {
        Long until = WILL_DAMAGE_BOOST_UNTIL.get(player.getUUID());
        // Inclusive, unlike the invulnerability check: the +37% still applies on the expiry tick
        // itself.
        return until != null && player.level().getGameTime() <= until;
    }

    /** Множитель входящего урона в окне после Воли к жизни: +37%. */
    public static float willToLiveIncomingMultiplier() {
        return 1.37f;
    }

    /**
     * Воля к жизни: смертельный удар не убивает.
     * При срабатывании:
     *  - ставит HP на 37% макс. здоровья;
     *  - подбрасывает игрока примерно на 1.5 блока;
     *  - 1.5 секунды неуязвимости;
     *  - на 8 секунд Скорость II и Спешка II, но входящий урон +37%.
     * Откат 500 секунд.
     */
    public static boolean tryCheatDeath(ServerPlayer player, float incoming) {
        // Triggers only when the hit would bring health to 0 or below; onLethal passes the amount
        // after mitigation.
        if (player.getHealth() - incoming > 0.0f) return false;

        if (!CHARACTER_ID.equals(PlayerCharacterData.getCharacterForPlayer(player))) return false;

        long now = player.level().getGameTime();
        Long until = WILL_COOLDOWN_UNTIL.get(player.getUUID());
        if (until != null && now < until) return false;

        // The cooldown starts before any healing or buffs are applied.
        WILL_COOLDOWN_UNTIL.put(player.getUUID(), now + WILL_COOLDOWN_TICKS);

        // 37% of max health, at least 1: a 20-HP player is set to 7.4.
        player.setHealth(Math.max(1.0f, player.getMaxHealth() * WILL_HEAL_PART));
        // Подброс вверх; накопленное падение сбрасываем.
        player.setDeltaMovement(player.getDeltaMovement().x, WILL_LIFT_BLOCKS * 0.28, player.getDeltaMovement().z);
        player.hurtMarked = true;
        player.resetFallDistance();

        WILL_INVULN_UNTIL.put(player.getUUID(), now + WILL_INVULN_TICKS);
        // Speed II and Haste II (amplifier 1) for 160 ticks, without particles but with their
        // icons shown. removeOwnEffect later recognises them by these same values.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, WILL_BUFF_TICKS, 1, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, WILL_BUFF_TICKS, 1, false, false, true));
        WILL_DAMAGE_BOOST_UNTIL.put(player.getUUID(), now + WILL_BUFF_TICKS);

        willToLiveBurst(player);
        return true;
    }

    /** Снимает истёкшую неуязвимость Воли к жизни. */
    public static void tickWillToLive(ServerPlayer player) {
        // Only tidies up the map; the invulnerability check already compares game time, so nothing
        // depends on this running at an exact tick.
        Long untilInv = WILL_INVULN_UNTIL.get(player.getUUID());
        if (untilInv != null && player.level().getGameTime() >= untilInv) {
            WILL_INVULN_UNTIL.remove(player.getUUID());
        }
    }

    private static void willToLiveBurst(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;

        Vec3 c = player.position().add(0, player.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(),
                c.x, c.y, c.z, 140, 0.9, 1.1, 0.9, 0.55);
        level.sendParticles(ModParticles.SAKURA_PETAL_BIG.get(),
                c.x, c.y, c.z, 10, 0.6, 0.8, 0.6, 0.25);
        VfxUtil.shockwave(level, player.position().add(0, 0.1, 0), 3.0, 8, VfxUtil.dust(VFX_WHITE, 1.2f));
        level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE,
                SoundSource.PLAYERS, 0.9f, 1.35f);
    }

    /**
     * Сбрасывает всё состояние способностей игрока.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID id = player.getUUID();
        // Stops the player's own grip first, which releases that target's gravity if nothing else
        // holds it.
        stopGrip(player);
        if (player.hasDisconnected()) {
            // Вышедший игрок перестаёт быть целью чужих хваток и замираний.
            GRIPS.values().removeIf(grip -> grip.target == player);
            for (Cast cast : CUTS_CASTS.values()) cast.victims.remove(id);
        }
        // Ends the player's own ultimate, if one is pending, before their gravity release, so the
        // cast no longer counts as holding them.
        cancelThousandCuts(player);
        releaseGravityIfFree(player);
        stopPetalVortex(player);
        RETURN_STANCE_UNTIL.remove(id);
        LIFE_ACTIVE_UNTIL.remove(id);
        PetalFormAbility.stop(player, false);
        // Only stacks this player placed are cleared; stacks other players placed on them stay
        // until decay.
        STACKS.keySet().removeIf(key -> key.source().equals(id));
        // With both flash entries gone, the player reads as full, and the sync below sends the
        // full cap.
        FLASH_CHARGES.remove(id);
        FLASH_NEXT_CHARGE.remove(id);
        // Вышедшему игроку синхронизация не нужна.
        if (!player.hasDisconnected()) sendBladeFlashChargesSync(player);
        clearWillToLive(player);
    }

    /**
     * Отмена ульты: жертвам возвращается гравитация, если их больше ничто не держит.
     */
    private static void cancelThousandCuts(ServerPlayer player) {
        // Marked finished before releasing victims, so hasLiveGravityLock ignores this cast. The
        // caster's own gravity is released by clearPlayerState.
        Cast cast = CUTS_CASTS.remove(player.getUUID());
        if (cast == null) return;
        cast.finished = true;
        for (UUID id : cast.victims) {
            // Victims are searched in every dimension because they may have moved since the
            // freeze.
            Entity victim = findEntityAnywhere(player.getServer(), id);
            if (victim != null) releaseGravityIfFree(victim);
        }
    }

    private static void clearWillToLive(ServerPlayer player) {
        UUID id = player.getUUID();
        WILL_INVULN_UNTIL.remove(id);
        Long boostUntil = WILL_DAMAGE_BOOST_UNTIL.remove(id);
        // The buffs are removed only while the boost window is still running; after that they have
        // expired on their own.
        if (boostUntil != null && player.level().getGameTime() <= boostUntil) {
            // Окно ещё идёт — снимаем свои баффы.
            removeOwnEffect(player, MobEffects.MOVEMENT_SPEED);
            removeOwnEffect(player, MobEffects.DIG_SPEED);
        }
    }

    private static void removeOwnEffect(ServerPlayer player, Holder<MobEffect> effect) {
        // Свой бафф узнаём по уровню II и длительности не больше окна.
        MobEffectInstance instance = player.getEffect(effect);
        // Any Speed II or Haste II with 160 ticks or fewer remaining is treated as this passive's
        // and removed.
        if (instance != null && instance.getAmplifier() == 1 && instance.getDuration() <= WILL_BUFF_TICKS) {
            player.removeEffect(effect);
        }
    }

    /** Ищет сущность по UUID во всех измерениях. */
    private static Entity findEntityAnywhere(MinecraftServer server, UUID id) {
        // Returns the first match across loaded levels, or null when there is no server or no
        // loaded entity with that UUID.
        if (server == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /** Возвращает гравитацию сущностям, которых больше никто не держит. */
    private static void sweepGravityLocks(MinecraftServer server) {
        if (GRAVITY_LOCKED.isEmpty()) return;
        // Iterates over a copy because releasing gravity removes entries from the set being
        // walked.
        for (UUID id : new ArrayList<>(GRAVITY_LOCKED)) {
            Entity found = findEntityAnywhere(server, id);
            if (found == null || found.isRemoved()) {
                // Не найдена или удалена — флаг в NBT разберёт onEntityJoin при возвращении.
                GRAVITY_LOCKED.remove(id);
            } else {
                // Entities still under a live grip or frozen cast keep their lock; the rest get
                // their gravity back.
                releaseGravityIfFree(found);
            }
        }
    }

    // ================================================================
    // Игровые события
    // ================================================================

    /**
     * Обработчики событий: входящий и исходящий урон, стаки, убийства, гравитация.
     */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        /**
         * Static event handlers only; the class is never instantiated.
         */
        private Events() {}

        /**
         * Входящий урон: неуязвимость Воли, контрудар стойки и усиленный урон.
         */
        @SubscribeEvent
        public static void onIncoming(LivingIncomingDamageEvent event) {
            // Checks run in order: Will to Live invulnerability, then the counter stance, then the
            // vulnerability multiplier. The first two cancel the event and skip everything after
            // them.
            if (event.getEntity() instanceof ServerPlayer player) {
                // Damage whose type carries the bypasses-invulnerability tag still goes through
                // during the 1.5-second window.
                if (isWillToLiveInvulnerable(player) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                    event.setCanceled(true);
                    return;
                }

                // A successful return cancels the whole hit before any multiplier or lethal check
                // applies.
                if (tryReturn(player, event.getSource().getEntity())) {
                    event.setCanceled(true);
                    return;
                }

                // В окне после Воли к жизни урон +37%; множитель ставим до проверки смертельного удара.
                if (isWillToLiveVulnerable(player)) {
                    // A 10-damage hit becomes 13.7, and onLethal then judges lethality on the
                    // boosted, mitigated amount.
                    event.setAmount(event.getAmount() * willToLiveIncomingMultiplier());
                }
            }
        }

        /** Воля к жизни: смертельность удара судим по урону уже после брони и эффектов. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onLethal(LivingDamageEvent.Pre event) {
            // LOWEST priority lets every other Pre handler, including the stack multiplier in
            // onOutgoing, change the damage first. A saved hit is set to 0 so health keeps the
            // value tryCheatDeath just set.
            if (event.getEntity() instanceof ServerPlayer player && tryCheatDeath(player, event.getNewDamage())) {
                event.setNewDamage(0.0f);
            }
        }

        @SubscribeEvent
        public static void onOutgoing(LivingDamageEvent.Pre event) {
            // Only damage caused by a Blooming Blade player is scaled, using that player's stacks
            // on the victim.
            if (event.getSource().getEntity() instanceof Player source && isBloomingBlade(source)) {
                float mult = getDamageMultiplier(source, event.getEntity());
                if (mult > 1.0f) {
                    event.setNewDamage(event.getNewDamage() * mult);
                }
            }
        }

        @SubscribeEvent
        public static void onDamageDealt(LivingDamageEvent.Post event) {
            // Post fires after health has changed, so the stack roll and any burst heal use the
            // final damage. Burst and counter damage also come back through here and can roll
            // further stacks.
            if (event.getSource().getEntity() instanceof Player source && isBloomingBlade(source)) {
                if ((Object) event.getEntity() instanceof LivingEntity target) {
                    tryApply(source, target, event.getNewDamage());
                }
            }
        }

        /** Убийство лечит и продлевает «Лепестки жизни», если они активны. */
        @SubscribeEvent
        public static void onKill(LivingDeathEvent event) {
            // Only a Blooming Blade player's kills extend or heal Petals of Life, and
            // onPetalsOfLifeKill does nothing unless the buff is active.
            if (event.getSource().getEntity() instanceof Player source && isBloomingBlade(source)) {
                onPetalsOfLifeKill(source, event.getEntity());
            }
        }

        /**
         * Сущность с флагом блокировки гравитации вошла в мир: если её ещё держат — учитываем,
         * иначе возвращаем исходную гравитацию.
         */
        @SubscribeEvent
        public static void onEntityJoin(EntityJoinLevelEvent event) {
            // Gravity state is handled only on the server side.
            if (event.getLevel().isClientSide()) return;

            Entity entity = event.getEntity();
            if (!entity.getPersistentData().contains(GRAVITY_LOCK_TAG)) return;

            // If a live grip or frozen cast still holds the entity, it is put back in the sweep
            // set and stays weightless; otherwise its original gravity is restored from the tag.
            if (hasLiveGravityLock(entity)) {
                GRAVITY_LOCKED.add(entity.getUUID());
                return;
            }
            unlockGravity(entity);
        }

        /** Раз в секунду проверяем сущности с заблокированной гравитацией. */
        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // Runs on server ticks divisible by 20, once per second.
            if (event.getServer().getTickCount() % GRAVITY_SWEEP_EVERY_TICKS != 0) return;
            sweepGravityLocks(event.getServer());
        }

        /** Играет ли игрок за Цветущий клинок. */
        private static boolean isBloomingBlade(Player player) {
            // Compares the stored character against CHARACTER_ID, the same test tryCheatDeath
            // makes.
            return CHARACTER_ID.equals(PlayerCharacterData.getCharacterForPlayer(player));
        }
    }

}
