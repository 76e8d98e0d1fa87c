/*
 * Runs the Hsin character on the server. Each player's gauges, Edicts, combo stage, fox form and
 * Resolve live in a State held in STATES, and every ability handler reads and changes it.
 * useAbility sends ability ids to their handlers. The Answer chain fills the Answer gauge, and
 * Heaven spends a full gauge to enter Illumination. In Illumination, Command spends the
 * Illumination gauge and earns Edicts, Heaven spends Edicts, and Dominion stops the drain for 200
 * ticks. tickPlayer must run every server tick to reset stale combos, drain Illumination and push
 * HUD changes, while tickLevel lands the Edict swords queued in STRIKES.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.SyncFormPacket;
import com.lanletix.sealedsouls.network.SyncHsinStatePacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.ShapeFx;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Синь — небесная лиса: шкала «Ответа», облик «Озарения» и лисий облик.
 *
 *  - «Ответ» — серия из 4 ударов и добивания; попадания копят шкалу Ответа (до 100).
 *  - «Небо» при полном Ответе вводит в Озарение (alt-форма, {@link AbilityForms}): «Ответ» становится
 *    «Велением», можно парить не выше {@link #hoverMaxHeight} над землёй (потолок держит клиент, HsinVisuals).
 *    Шкала Озарения (до 300) тает и тратится Велениями, пустая — обратно в смертный облик.
 *    Добивание Веления даёт Указ (до 3); «Небо» в Озарении обрушивает по мечу на каждый Указ,
 *    без Указов — возвращает в смертный облик.
 *  - «Владычество» (ульта): 10с Озарение не тает, каждое Веление — добивание, поле бьёт раз в секунду.
 *  - Лисий облик: Синь — снежная лиса ({@link #FOX_SIZE}), +реген маны (PlayerStatsTickHandler).
 *    Любое умение снимает облик (AbilityManager → {@link #exitFox}); отдых от 3с даёт «Решимость» —
 *    следующее умение без маны ({@link #hasFreeCast} / {@link #consumeFreeCast}).
 *
 * Ответ, Веление и Небо бесплатны (AbilityManager): их цена — шкалы, а не мана и откат.
 */
public class HsinAbilities {

    /**
     * Matched case-insensitively against the stored character id in isHsin.
     */
    public static final String ID = "hsin";

    // ── Палитра: золото нимба, алый Ответ ──
    private static final int VFX_GOLD   = 0xE8C77A;
    private static final int VFX_BRIGHT = 0xFFE39A;
    private static final int VFX_ANSWER = 0xE8283C;

    /** Размер лисьего облика (как у ванильной лисы). Сервер — {@link Events#onSize}, клиент — HsinVisuals. */
    public static final EntityDimensions FOX_SIZE = EntityDimensions.scalable(0.6f, 0.7f);

    /**
     * Static-only holder; all state sits in STATES and STRIKES.
     */
    private HsinAbilities() {}

    // ── Состояние ──

    private static final class State {
        float answer;          // шкала Ответа, 0..ANSWER_MAX
        float illum;           // шкала Озарения, 0..ILLUM_MAX
        int edicts;            // Указы, 0..EDICTS_MAX
        int stage;             // удары серии до добивания
        /**
         * Starts far in the past so the first comboGate call passes and, being more than
         * COMBO_RESET_TICKS old, also resets stage.
         */
        long lastStrike = -1000;
        boolean illumining;
        /**
         * Absolute game tick at which Dominion ends; 0 means no Dominion is running.
         */
        long dominionUntil;
        boolean fox;
        /**
         * Game tick when fox form began; exitFox subtracts it from the current tick to decide on
         * Resolve.
         */
        long foxSince;
        /**
         * Starts at -1 so the first useFox call is not mistaken for the same tick as an earlier
         * exit.
         */
        long foxLeftAt = -1;   // тик, когда умение сняло лисий облик
        boolean resolve;       // следующее умение без маны
        /**
         * Last HUD packet sent; sync compares the new packet against it and skips identical ones.
         */
        SyncHsinStatePacket sent; // что знает клиент
    }

    /**
     * Keyed by player UUID; an entry stays until clearPlayerState removes it. Concurrent map
     * because the public getters can be reached from outside the server tick.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * Creates the entry on first use. Read-only queries such as isIllumining, isFox and
     * hasFreeCast use STATES.get instead, so they never create entries for players who are not
     * Hsin.
     */
    private static State state(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static boolean isHsin(Player p) {
        return ID.equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(p));
    }

    // ══════════════════════ Персонаж ══════════════════════

    public static Character create() {
        // Order of insertion is the order abilities are listed for the character; ids here must
        // match the switch in useAbility.
        List<Ability> abilities = new ArrayList<>();

        abilities.add(new Ability(
                "hsin_forms",
                "Три облика",
                "§fСмертный облик§7: удары «Ответа» копят §cшкалу Ответа§7 (до 100). Полная — «Небо» вводит "
                        + "в §6Озарение§7: «Ответ» становится «Велением», можно парить не выше §e4 бл.§7 над землёй. "
                        + "§6Шкала Озарения§7 (300) тает на §e6/с§7 и тратится Велениями, пустая — возврат в смертный "
                        + "облик. Добивание Веления даёт §eУказ§7 (до 3). §fЛисий облик§7 — отдых и мана.",
                0, AbilityType.PASSIVE));

        abilities.add(new Ability(
                "hsin_answer",
                "Ответ",
                "Серия из 4 ударов золотыми обручами перед собой и добивание по площади: "
                        + "§c3/3/3.5/3.5 и 7 (+50% маг. бонуса)§7. Попадания копят шкалу Ответа: §e6§7 за удар, "
                        + "§e16§7 за добивание. Без маны.",
                0, AbilityType.ACTIVE, 0, 4.0, false,
                DamageType.MAGIC, 3f));

        // Alt-форма «Ответа» в Озарении.
        abilities.add(new Ability(
                "hsin_command",
                "Веление",
                "Только в Озарении. Кубы из нимба бьют по взгляду до §e10 бл.§7 первую цель: "
                        + "§c4 (+60% маг. бонуса)§7. Три удара и добивание — луч сквозь всех на линии, §c9§7, "
                        + "и §eУказ§7. Каждое Веление стоит §615 Озарения§7. Без маны.",
                0, AbilityType.ACTIVE, 0, 10.0, false,
                DamageType.MAGIC, 4f));

        abilities.add(new Ability(
                "hsin_heaven",
                "Небо",
                "При полной шкале Ответа небесный город опускается на Синь — §c8 (+маг. бонус)§7 всем "
                        + "в §e5 бл.§7 — и она входит в §6Озарение§7. В Озарении на каждый §eУказ§7 падает небесный "
                        + "меч на врага в поле (§e10 бл.§7) — §c10 (+маг. бонус)§7 в §e2 бл.§7; без Указов — "
                        + "возврат в смертный облик. Без маны.",
                0, AbilityType.ACTIVE, 0, 10.0, false,
                DamageType.MAGIC, 8f));

        abilities.add(new Ability(
                "hsin_beam",
                "Луч истины",
                "Золотой луч на §e16 бл.§7: §c9 (+80% маг. бонуса)§7 первой цели на пути. "
                        + "В Озарении бьёт из нимба. КД: 8с. Мана: 30",
                8, AbilityType.ACTIVE, 30, 16.0, false,
                DamageType.MAGIC, 9f));

        abilities.add(new Ability(
                "hsin_fox",
                "Лисий облик",
                "Синь оборачивается снежной лисой: она меньше, реген маны §b+3/с§7. Любое умение снимает "
                        + "облик; если лиса отдыхала не меньше §e3с§7 — §eРешимость§7: следующее умение "
                        + "(не ульта) без маны. Только в смертном облике. КД: 5с.",
                5, AbilityType.ACTIVE, 0));

        abilities.add(new Ability(
                "hsin_dominion",
                "Владычество",
                "Ультимейт: Синь входит в Озарение с полной шкалой — §c12 (+маг. бонус)§7 всем в поле "
                        + "(§e10 бл.§7). §e10с§7 Озарение не тает и не тратится, каждое Веление — добивание, "
                        + "а поле раз в секунду бьёт всех врагов в нём: §c3 (+30% маг. бонуса)§7. КД: 60с. Мана: 100",
                60, AbilityType.ULTIMATE, 100, 10.0, false,
                DamageType.MAGIC, 12f));

        // Pairs hsin_answer with hsin_command as its alternate form; useCommand still refuses on
        // its own when not in Illumination.
        AbilityForms.link("hsin_answer", "hsin_command");

        return new Character(
                ID,
                "Синь",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/hsin.png"),
                abilities,
                "Небесная лиса: шкала Ответа, облик Озарения и Указы",
                "Она отвечает на каждый удар — и повелевает там, куда падает свет её нимба",
                26,
                2,
                220,
                0,
                CharacterClass.MAGE,
                4.5
        );
    }

    /**
     * Only server players act; client-side calls and unknown ids return false, and true means the
     * ability actually went off.
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (!(player instanceof ServerPlayer sp)) return false;
        return switch (ability.getId()) {
            case "hsin_answer" -> useAnswer(sp);
            case "hsin_command" -> useCommand(sp);
            case "hsin_heaven" -> useHeaven(sp, ability);
            case "hsin_beam" -> useBeam(sp, ability);
            case "hsin_fox" -> useFox(sp);
            case "hsin_dominion" -> useDominion(sp, ability);
            default -> false;
        };
    }

    // ══════════════════════ Общее ══════════════════════

    /** Поле Озарения: кольцо вокруг Синь (HsinVisuals рисует его того же радиуса). */
    private static final double FIELD_RADIUS = 10.0;

    /**
     * A target counts as an enemy only if it is alive, is not the caster, is not one of the
     * caster's summons, and AttackTargetFilter does not tell us to skip it.
     */
    private static boolean isEnemy(Player owner, LivingEntity e) {
        if (!e.isAlive() || e == owner) return false;
        if (SummonManager.getSummonOwner(e) == owner) return false;
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    private static float bonus(Player p) {
        return DamageCalculator.getMagicDamageBonus(p);
    }

    /**
     * Shared damage step for every ability here: magic damage from the caster plus a hit particle
     * burst.
     */
    private static void strike(ServerPlayer p, LivingEntity t, float amount) {
        // Skips targets already killed earlier in the same loop, so multi-target loops never hurt
        // a corpse.
        if (!t.isAlive()) return;
        t.invulnerableTime = 0; // частые удары по одной цели не теряются
        t.hurt(AbilityDamage.magic(t, p), amount);
        ((ServerLevel) p.level()).sendParticles(ParticleTypes.ENCHANTED_HIT,
                t.getX(), t.getY(0.6), t.getZ(), 6, 0.2, 0.3, 0.2, 0.1);
    }

    private static void sound(ServerPlayer p, Vec3 at, SoundEvent s, float vol, float pitch) {
        p.level().playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * Enemies whose feet lie within r of c, widened by half their hitbox width, nearest to c
     * first. For example, with r = 3 and a 0.6-wide mob, it counts if its position is within 3.3
     * blocks.
     */
    private static List<LivingEntity> around(ServerPlayer p, Vec3 c, double r) {
        // The broad box is one block wider than r so wide mobs near the edge still reach the
        // precise distance test.
        List<LivingEntity> list = p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r + 1.0),
                e -> isEnemy(p, e) && e.position().distanceTo(c) <= r + e.getBbWidth() * 0.5);
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        return list;
    }

    /** Враги, чей хитбокс (расширенный на {@code width}) пересекает отрезок, ближние первыми. */
    private static List<LivingEntity> onLine(ServerPlayer p, Vec3 from, Vec3 to, double width) {
        // Broad box around the whole segment first, then an exact test: each candidate's hitbox,
        // grown by width, must be crossed by the segment.
        List<LivingEntity> list = p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(width + 1.0),
                e -> isEnemy(p, e) && e.getBoundingBox().inflate(width).clip(from, to).isPresent());
        // Sorted from the start point, so index 0 is the first hit and pierce limits keep the
        // nearest targets.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return list;
    }

    /** Конец луча по взгляду: до {@code range} или до первого блока. */
    private static Vec3 beamEnd(ServerPlayer p, Vec3 from, double range) {
        // Traces only solid block colliders and ignores fluids. On a miss the hit location is the
        // ray's far end, so the result is always at most range away.
        HitResult h = p.level().clip(new ClipContext(from, from.add(p.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return h.getLocation();
    }

    /**
     * Horizontal unit look direction; pitch is dropped so ground effects stay level.
     */
    private static Vec3 flatLook(Player p) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down the horizontal part is near zero; +Z is used so
        // normalize never divides by zero.
        return flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    /** Нимб за головой — там же, где его рисует HsinVisuals. */
    private static Vec3 haloPoint(Player p) {
        // For a 1.8-tall player this is 1.476 blocks up and 0.38 blocks behind along the flat look
        // direction.
        return p.position().add(0, p.getBbHeight() * 0.82, 0).subtract(flatLook(p).scale(0.38));
    }

    /** Сколько дополнительных целей пробивают лучи Синь (механика аксессуаров hsin_beam_pierce). */
    private static int beamPierce(Player p) {
        // The mechanic value is truncated to int, so any fractional part is dropped.
        return (int) AccessoryResonance.mechanic(p, "hsin_beam_pierce", "count");
    }

    // ══════════════════════ Серия (Ответ / Веление) ══════════════════════

    /** Ударов до добивания: у Ответа 4, у Веления 3 (maxStage в SyncHsinStatePacket). */
    private static final int ANSWER_STEPS = 4;
    private static final int COMMAND_STEPS = 3;

    /** Минимум тиков между ударами серии. */
    private static final long STRIKE_GATE_TICKS = 6;
    /** Пауза, после которой серия начинается заново. */
    private static final long COMBO_RESET_TICKS = 40;

    /** Ворота серии: false — слишком рано после прошлого удара. Затянувшаяся пауза обнуляет серию. */
    private static boolean comboGate(State s, long now) {
        // Rejects a press arriving fewer than 6 ticks after the last accepted one: with lastStrike
        // 100, tick 104 is rejected and tick 106 passes. If game time is below lastStrike, the
        // second test fails and the press is allowed.
        if (now - s.lastStrike < STRIKE_GATE_TICKS && now >= s.lastStrike) return false;
        // A gap over 40 ticks restarts the chain, so tick 150 after a strike at 100 begins again
        // from stage 0.
        if (now - s.lastStrike > COMBO_RESET_TICKS) s.stage = 0;
        // Only accepted presses move lastStrike, so rejected spam does not extend the gate.
        s.lastStrike = now;
        return true;
    }

    /**
     * True when the next press of the chain is the finisher; packet also uses it to flag the HUD.
     */
    private static boolean nextFinisher(State s, long now) {
        // During Dominion every Command is a finisher regardless of stage.
        if (s.illumining) return s.dominionUntil > now || s.stage >= COMMAND_STEPS;
        return s.stage >= ANSWER_STEPS;
    }

    // ══════════════════════ Ответ ══════════════════════

    private static final float ANSWER_MAX = 100f;
    private static final float ANSWER_GAIN = 6f;
    private static final float ANSWER_GAIN_FINISHER = 16f;

    /**
     * Indexed by stage 0..3; stage 4 uses ANSWER_FINISHER instead, so stage must never exceed
     * ANSWER_STEPS here.
     */
    private static final float[] ANSWER_DAMAGE = {3f, 3f, 3.5f, 3.5f};
    private static final float ANSWER_FINISHER = 7f;
    private static final float ANSWER_BONUS_SHARE = 0.5f;

    private static final double ANSWER_RANGE = 4.0;
    /**
     * cos 60° is 0.5, so targets up to 60° either side of the flat look direction pass.
     */
    private static final double ANSWER_CONE_COS = 0.5; // ~60° в каждую сторону
    private static final double ANSWER_SLAM_AHEAD = 2.0;
    private static final double ANSWER_SLAM_RADIUS = 3.0;

    private static boolean useAnswer(ServerPlayer p) {
        State s = state(p);
        long now = p.level().getGameTime();
        // A rejected press returns false and changes nothing, stage included.
        if (!comboGate(s, now)) return false;

        ServerLevel level = (ServerLevel) p.level();
        // The fifth accepted press in a chain, at stage 4, is the area slam.
        boolean finisher = s.stage >= ANSWER_STEPS;
        // With a magic bonus of 10, stage 0 deals 3 + 10 × 0.5 = 8 and the finisher deals 7 + 5 =
        // 12.
        float damage = (finisher ? ANSWER_FINISHER : ANSWER_DAMAGE[s.stage]) + bonus(p) * ANSWER_BONUS_SHARE;
        // Slam center sits 2 blocks ahead at foot level, and drawAnswer reuses it for the finisher
        // visuals.
        Vec3 slam = p.position().add(flatLook(p).scale(ANSWER_SLAM_AHEAD));
        List<LivingEntity> hit = finisher ? around(p, slam, ANSWER_SLAM_RADIUS) : cone(p);
        for (LivingEntity e : hit) strike(p, e, damage);
        // Gauge gain is counted per press, not per target, and only when at least one enemy was
        // hit.
        if (!hit.isEmpty()) addAnswer(p, s, finisher ? ANSWER_GAIN_FINISHER : ANSWER_GAIN);

        // Drawn before stage advances so visuals and pitch use the stage that was just struck.
        drawAnswer(level, p, s.stage, finisher, slam, hit);
        // After the finisher the chain wraps to 0; otherwise it moves one step on.
        s.stage = finisher ? 0 : s.stage + 1;
        sync(p, s);
        return true;
    }

    /** Конус перед Синь, ближние первыми. */
    private static List<LivingEntity> cone(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 flat = flatLook(p);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(ANSWER_RANGE), e1 -> isEnemy(p, e1))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // Reach allows half the target's width, so wide mobs at the edge still count.
            if (to.length() > ANSWER_RANGE + e.getBbWidth() * 0.5) continue;
            Vec3 toFlat = new Vec3(to.x, 0, to.z);
            // A target almost directly above or below has near-zero horizontal offset and is
            // accepted without the angle test.
            if (toFlat.lengthSqr() > 1e-4 && toFlat.normalize().dot(flat) < ANSWER_CONE_COS) continue;
            out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        return out;
    }

    /**
     * Шкала Ответа: прирост ускоряет реген маны ({@link StatGrowth#hsinGaugeMult}) и механика
     * аксессуаров hsin_answer_gain (проценты). Заполнение — звонкий сигнал.
     */
    private static void addAnswer(ServerPlayer p, State s, float amount) {
        // Returns early once full, so the resonate sound plays only on the press that fills the
        // gauge.
        if (s.answer >= ANSWER_MAX) return;
        // Accessory percent becomes a multiplier: 50 percent gives 1.5, so a 6-point hit with
        // gauge multiplier 1 adds 9.
        double gain = 1.0 + AccessoryResonance.mechanic(p, "hsin_answer_gain", "percent") / 100.0;
        // Clamped to 100; any excess is lost.
        s.answer = Math.min(ANSWER_MAX, s.answer + (float) (amount * StatGrowth.hsinGaugeMult(p) * gain));
        if (s.answer >= ANSWER_MAX) {
            sound(p, p.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.4f);
        }
    }

    private static void drawAnswer(ServerLevel level, ServerPlayer p, int stage, boolean finisher,
                                   Vec3 slam, List<LivingEntity> hit) {
        Vec3 flat = flatLook(p);
        Vec3 chest = p.position().add(0, 1.1, 0);
        // The finisher draws a hoop wheel, a ground ring of the slam radius and a burst; camera
        // shake is heavy only if something was hit.
        if (finisher) {
            // Добивание: колесо обручей над точкой удара и кольцо по земле.
            ShapeFx.hoopWheel(level, slam.add(0, 1.0, 0), flat, 1.6f, 6, 0.45f, 1.0,
                    VFX_ANSWER, VFX_GOLD, 12, 0);
            ShapeFx.ring(level, slam.add(0, 0.05, 0), 0.4f, (float) ANSWER_SLAM_RADIUS, VFX_GOLD, 9, 2);
            VfxUtil.burst(level, slam.add(0, 0.4, 0), VfxUtil.dustFade(VFX_BRIGHT, VFX_ANSWER, 1.2f), 16, 0.2);
            CameraShakePacket.send(p, hit.isEmpty() ? CameraShakePacket.LIGHT : CameraShakePacket.HEAVY, 5);
        } else {
            // Обычный удар: обруч по дуге, стороны чередуются.
            ShapeFx.hoopSlash(level, chest, flat, new Vec3(0, 1, 0), 2.6f, stage % 2 == 1, 0.4f,
                    VFX_ANSWER, VFX_GOLD, 8, 0);
        }
        for (LivingEntity e : hit) {
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(VfxUtil.dustFade(VFX_BRIGHT, VFX_ANSWER, 1.0f), c.x, c.y, c.z,
                    finisher ? 14 : 8, 0.25, 0.3, 0.25, 0.1);
        }
        sound(p, chest, finisher ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_SWEEP,
                0.7f, finisher ? 0.8f : 1.1f + 0.1f * stage);
        if (!hit.isEmpty()) {
            // The chime plays at the nearest target, the first in the sorted list.
            sound(p, hit.get(0).position(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.0f + 0.15f * stage);
        }
    }

    // ══════════════════════ Озарение ══════════════════════

    private static final float ILLUM_MAX = 300f;
    /** Озарение тает на 6 в секунду (50с без Велений). */
    private static final float ILLUM_DRAIN_PER_TICK = 6f / 20f;
    private static final int EDICTS_MAX = 3;

    /** Потолок парения над землёй и глубина, на которую ищется земля. */
    private static final double HOVER_MAX_HEIGHT = 4.0;
    /**
     * How far down heightAboveGround looks for ground, and the value it returns when none is
     * found.
     */
    private static final double HOVER_PROBE = 24.0;

    /**
     * Key in the player's persistent data marking that mayfly was granted here, so revokeFlight
     * removes only flight this class gave.
     */
    private static final String FLIGHT_TAG = "sealedsouls_hsin_flight";

    /**
     * Read-only; unknown players count as not in Illumination.
     */
    public static boolean isIllumining(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.illumining;
    }

    /** Высота ног над землёй (или {@link #HOVER_PROBE}, если земли ниже нет). Работает и на клиенте. */
    public static double heightAboveGround(Player player) {
        // Traces straight down from the feet up to HOVER_PROBE blocks through block colliders
        // only.
        Vec3 feet = player.position();
        HitResult h = player.level().clip(new ClipContext(feet, feet.add(0, -HOVER_PROBE, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Standing at y 70 over ground at y 66 gives 4; with no ground within 24 blocks it returns
        // 24.
        return h.getType() == HitResult.Type.MISS ? HOVER_PROBE : feet.y - h.getLocation().y;
    }

    /** Выше этого над землёй в Озарении не парят: клиент (HsinVisuals) опускает игрока. */
    public static double hoverMaxHeight(Player player) {
        // The same ceiling for every player; the parameter is not used.
        return HOVER_MAX_HEIGHT;
    }

    /**
     * Refills the gauge, clears Edicts and chain stage, grants flight and broadcasts the form.
     * Callers set the Answer gauge and send the HUD sync themselves.
     */
    private static void enterIllumining(ServerPlayer p, State s) {
        s.illumining = true;
        s.illum = ILLUM_MAX;
        s.edicts = 0;
        s.stage = 0;
        grantFlight(p);
        syncForm(p, s);
        p.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.illumining_on"), true);
    }

    /**
     * Clears every Illumination field, Dominion included, revokes flight, broadcasts the mortal
     * form and plays the exit effects. Callers still send the HUD sync.
     */
    private static void leaveIllumining(ServerPlayer p, State s) {
        s.illumining = false;
        s.illum = 0;
        s.edicts = 0;
        s.dominionUntil = 0;
        s.stage = 0;
        revokeFlight(p);
        syncForm(p, s);
        ServerLevel level = (ServerLevel) p.level();
        VfxUtil.burst(level, p.position().add(0, 1.0, 0), VfxUtil.dust(VFX_GOLD, 1.0f), 14, 0.12);
        sound(p, p.position(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 0.8f);
        p.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.illumining_off"), true);
    }

    // Парение даётся через Abilities.mayfly; FLIGHT_TAG отмечает, что флаг выдали мы.

    private static void grantFlight(ServerPlayer p) {
        // Creative and spectator players already fly on their own, so nothing is granted and no
        // tag is set.
        if (p.isCreative() || p.isSpectator()) return;
        p.getAbilities().mayfly = true;
        p.onUpdateAbilities();
        // Tag is written only after mayfly is granted, pairing with the check in revokeFlight.
        p.getPersistentData().putBoolean(FLIGHT_TAG, true);
    }

    private static void revokeFlight(ServerPlayer p) {
        // Without the tag the flight flag was never ours, so it is left alone.
        if (!p.getPersistentData().getBoolean(FLIGHT_TAG)) return;
        // Tag is cleared before the mode check, so a player who switched to creative loses only
        // the tag and keeps their flight.
        p.getPersistentData().remove(FLIGHT_TAG);
        if (p.isCreative() || p.isSpectator()) return;
        p.getAbilities().mayfly = false;
        // Clearing flying as well stops a player who is mid-air from staying airborne.
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        // Drops fall distance piled up while hovering, so ending Illumination mid-air does not
        // turn it into fall damage.
        p.resetFallDistance();
    }

    /**
     * Runs each tick while in Illumination: it restores flight, pulses Dominion or drains the
     * gauge, and exits when the gauge is empty.
     */
    private static void tickIllumining(ServerPlayer p, State s, long now) {
        // После смерти или смены режима флаг полёта мог пропасть.
        if (!p.getAbilities().mayfly) grantFlight(p);
        if (s.dominionUntil > 0) {
            if (now < s.dominionUntil) {
                // Fires on game ticks divisible by 20, so the first pulse can come less than a
                // second after Dominion starts.
                if (now % 20 == 0) dominionPulse(p);
                return; // во Владычестве Озарение не тает
            }
            // Dominion has just expired; it is cleared and draining resumes on this same tick.
            s.dominionUntil = 0;
        }
        s.illum = Math.max(0f, s.illum - ILLUM_DRAIN_PER_TICK);
        // leaveIllumining also zeroes stage and Edicts, so unspent Edicts are lost when the gauge
        // runs out.
        if (s.illum <= 0f) leaveIllumining(p, s);
    }

    // ══════════════════════ Веление ══════════════════════

    private static final float COMMAND_COST = 15f;
    private static final float COMMAND_DAMAGE = 4f;
    private static final float COMMAND_FINISHER = 9f;
    private static final float COMMAND_BONUS_SHARE = 0.6f;

    /** Цена Веления в Озарении; механика аксессуаров hsin_basic_discount снижает её (проценты). */
    private static float commandCost(Player p) {
        double discount = AccessoryResonance.mechanic(p, "hsin_basic_discount", "percent") / 100.0;
        return (float) (COMMAND_COST * Math.max(0.0, 1.0 - discount));
    }

    /**
     * Flow: it checks Illumination and the combo gate, pays the cost, fires a line from the halo,
     * awards an Edict on the finisher, then advances the chain.
     */
    private static boolean useCommand(ServerPlayer p) {
        State s = state(p);
        if (!s.illumining) return false;
        long now = p.level().getGameTime();
        if (!comboGate(s, now)) return false;

        ServerLevel level = (ServerLevel) p.level();
        // Dominion and the finisher flag are both decided before any state changes on this tick.
        boolean dominion = s.dominionUntil > now;
        boolean finisher = nextFinisher(s, now);
        // The gauge can hit 0 here; the exit is delayed to the end so this last Command still
        // lands.
        if (!dominion) s.illum = Math.max(0f, s.illum - commandCost(p));

        Vec3 from = haloPoint(p);
        Vec3 to = beamEnd(p, from, FIELD_RADIUS);
        // Finisher beams are wider, 0.9 against 0.5, and so catch more of the line.
        List<LivingEntity> line = onLine(p, from, to, finisher ? 0.9 : 0.5);
        // A finisher hits everyone on the line; a normal Command hits the first target plus one
        // per pierce, so pierce 1 strikes the two nearest.
        int count = finisher ? line.size() : Math.min(line.size(), 1 + beamPierce(p));
        float damage = (finisher ? COMMAND_FINISHER : COMMAND_DAMAGE) + bonus(p) * COMMAND_BONUS_SHARE;
        for (int i = 0; i < count; i++) strike(p, line.get(i), damage);
        // An Edict is granted only when the finisher hit at least one enemy, capped at 3.
        if (finisher && count > 0) s.edicts = Math.min(EDICTS_MAX, s.edicts + 1);

        // Кубы летят из нимба до последней задетой цели (или до конца луча).
        Vec3 end = count > 0 && !finisher ? line.get(count - 1).getBoundingBox().getCenter() : to;
        ShapeFx.cubeShot(level, from, end, finisher ? 6 : 3, VFX_GOLD, 8, 0);
        if (finisher) {
            ShapeFx.beam(level, from, to, 0.3f, VFX_BRIGHT, 8, 1);
            sound(p, from, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.4f);
        }
        // Pitch uses the stage before it advances, rising 0.1 per stage.
        sound(p, from, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.2f + 0.1f * s.stage);

        s.stage = finisher ? 0 : s.stage + 1;
        // Checked after the stage update; leaveIllumining then resets stage to 0 anyway.
        if (s.illum <= 0f) leaveIllumining(p, s);
        sync(p, s);
        return true;
    }

    // ══════════════════════ Небо ══════════════════════

    private static final double HEAVEN_RADIUS = 5.0;
    private static final float HEAVEN_EDICT_DAMAGE = 10f;
    private static final double HEAVEN_STRIKE_RADIUS = 2.0;
    /** Через сколько тиков падает меч Указа; каждый следующий — ещё на 4 тика позже. */
    private static final int HEAVEN_STRIKE_DELAY = 12;

    /** Падающий меч Указа: приземляется на цель (или туда, где она была) в {@code landAt}. */
    private record Strike(UUID owner, ResourceKey<Level> dimension, UUID target, Vec3 at,
                          float damage, long landAt) {}

    /**
     * Copy-on-write so tickLevel can remove entries while iterating its snapshot, and so additions
     * from useHeaven don't disturb that loop.
     */
    private static final List<Strike> STRIKES = new CopyOnWriteArrayList<>();

    /**
     * Two modes: outside Illumination it spends a full Answer gauge to enter it, and inside it
     * either drops a sword per Edict or exits when none are left.
     */
    private static boolean useHeaven(ServerPlayer p, Ability ability) {
        State s = state(p);
        ServerLevel level = (ServerLevel) p.level();
        Vec3 home = p.position();

        if (!s.illumining) {
            // Fails without a state change if the gauge is below 100.
            if (s.answer < ANSWER_MAX) {
                p.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.answer_not_full"), true);
                return false;
            }
            s.answer = 0;
            enterIllumining(p, s);
            // Uses the ability's base damage plus the full magic bonus, with no share factor.
            float damage = ability.getBaseDamage() + bonus(p);
            for (LivingEntity e : around(p, home, HEAVEN_RADIUS)) {
                strike(p, e, damage);
                // Sets vertical speed to 0.5 and keeps horizontal motion; hurtMarked makes the
                // server push the new velocity to clients.
                e.setDeltaMovement(e.getDeltaMovement().x, 0.5, e.getDeltaMovement().z);
                e.hurtMarked = true;
            }
            // Небесный город опускается, поле расходится кольцом.
            ShapeFx.city(level, home, (float) HEAVEN_RADIUS, p.getRandom().nextInt(1000), VFX_GOLD, 30, 0);
            ShapeFx.ring(level, home.add(0, 0.05, 0), 0.5f, (float) FIELD_RADIUS, VFX_GOLD, 14, 0);
            VfxUtil.column(level, home, 4.0, VfxUtil.dust(VFX_BRIGHT, 1.2f));
            sound(p, home, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.2f);
            CameraShakePacket.sendAround(level, home, 12, CameraShakePacket.HEAVY, 8);
            sync(p, s);
            return true;
        }

        // В Озарении без Указов «Небо» возвращает в смертный облик.
        if (s.edicts <= 0) {
            leaveIllumining(p, s);
            sync(p, s);
            return true;
        }
        List<LivingEntity> field = around(p, home, FIELD_RADIUS);
        // With no enemies in the field it fails and the Edicts are kept.
        if (field.isEmpty()) {
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }
        float damage = HEAVEN_EDICT_DAMAGE + bonus(p);
        long now = level.getGameTime();
        // Three Edicts on two enemies A and B queue swords at A, B, A, because the target index
        // wraps around the sorted field.
        for (int i = 0; i < s.edicts; i++) {
            LivingEntity t = field.get(i % field.size());
            int delay = HEAVEN_STRIKE_DELAY + i * 4;
            // landAt is absolute game time, compared against the level clock in tickLevel.
            STRIKES.add(new Strike(p.getUUID(), level.dimension(), t.getUUID(), t.position(), damage, now + delay));
            // The falling-sword visual lasts 4 ticks past the landing delay so it overlaps the
            // impact.
            ShapeFx.sword(level, t.position().add(0, 8, 0), t.position(), 1.4f, VFX_GOLD, VFX_BRIGHT, delay + 4, 0);
        }
        // All Edicts are spent at once; swords already queued land even if Illumination ends
        // first.
        s.edicts = 0;
        sound(p, home, SoundEvents.EVOKER_CAST_SPELL, 0.9f, 1.3f);
        sync(p, s);
        return true;
    }

    /** Приземление меча Указа: урон всем врагам в {@link #HEAVEN_STRIKE_RADIUS}. */
    private static void landStrike(ServerLevel level, ServerPlayer owner, Vec3 at, float damage) {
        for (LivingEntity e : around(owner, at, HEAVEN_STRIKE_RADIUS)) strike(owner, e, damage);
        ShapeFx.pillar(level, at, 6f, 1.2f, VFX_GOLD, 12, 0);
        VfxUtil.burst(level, at.add(0, 0.5, 0), VfxUtil.dustFade(VFX_BRIGHT, VFX_GOLD, 1.3f), 14, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.6f, 1.4f);
        CameraShakePacket.sendAround(level, at, 8, CameraShakePacket.LIGHT, 4);
    }

    // ══════════════════════ Луч истины ══════════════════════

    private static final float BEAM_BONUS_SHARE = 0.8f;

    private static boolean useBeam(ServerPlayer p, Ability ability) {
        ServerLevel level = (ServerLevel) p.level();
        // In Illumination the beam starts at the halo behind the head; otherwise it starts at the
        // eyes.
        Vec3 from = isIllumining(p) ? haloPoint(p) : p.getEyePosition();
        Vec3 to = beamEnd(p, from, ability.getRange());
        List<LivingEntity> line = onLine(p, from, to, 0.6);
        // Hits the first target plus one per pierce, never more than are on the line.
        int count = Math.min(line.size(), 1 + beamPierce(p));
        float damage = ability.getBaseDamage() + bonus(p) * BEAM_BONUS_SHARE;
        for (int i = 0; i < count; i++) strike(p, line.get(i), damage);

        // Луч обрывается на последней цели, которую пробил.
        Vec3 end = count > 0 && count < line.size() ? line.get(count - 1).getBoundingBox().getCenter() : to;
        ShapeFx.beam(level, from, end, 0.35f, VFX_BRIGHT, 10, 0);
        VfxUtil.burst(level, end, VfxUtil.dust(VFX_GOLD, 1.1f), 10, 0.15);
        sound(p, from, SoundEvents.BEACON_POWER_SELECT, 1.0f, 1.8f);
        sound(p, end, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.6f);
        return true;
    }

    // ══════════════════════ Лисий облик ══════════════════════

    /** Бонус к регену маны в секунду (PlayerStatsTickHandler). */
    private static final double FOX_MANA_REGEN = 3.0;
    /** Сколько лиса должна отдыхать, чтобы выход из облика дал Решимость. */
    private static final long FOX_RESOLVE_TICKS = 60;

    /**
     * Read-only; players without state are never in fox form.
     */
    private static boolean isFox(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.fox;
    }

    /**
     * Read by the mana regen handler; 0 outside fox form.
     */
    public static double foxManaRegenBonus(Player player) {
        return isFox(player) ? FOX_MANA_REGEN : 0.0;
    }

    private static boolean useFox(ServerPlayer p) {
        State s = state(p);
        long now = p.level().getGameTime();
        // Это же нажатие только что сняло облик (AbilityManager → exitFox) — обратно не оборачиваемся.
        if (s.foxLeftAt == now) return false;
        // Fox form is refused during Illumination with a message.
        if (s.illumining) {
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.fox_illumining"), true);
            return false;
        }
        // Entering again while already a fox resets foxSince, which restarts the rest timer.
        s.fox = true;
        s.foxSince = now;
        // Triggers a size recalculation, which Events.onSize answers with FOX_SIZE now that fox is
        // set.
        p.refreshDimensions();
        syncForm(p, s);
        foxPuff(p);
        return true;
    }

    /** Снимает лисий облик; после отдыха от {@link #FOX_RESOLVE_TICKS} — Решимость. */
    public static void exitFox(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        if (s == null || !s.fox) return;
        long now = player.level().getGameTime();
        s.fox = false;
        s.foxLeftAt = now;
        // Entered at tick 100 and exiting at 170 gives 70 ≥ 60, so Resolve is granted; Resolve
        // does not stack, so the message shows only when it is newly earned.
        if (now - s.foxSince >= FOX_RESOLVE_TICKS && !s.resolve) {
            s.resolve = true;
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.resolve"), true);
        }
        // Runs after fox is cleared, so onSize no longer overrides and the normal size returns.
        player.refreshDimensions();
        syncForm(player, s);
        foxPuff(player);
        sync(player, s);
    }

    private static void foxPuff(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        level.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 0.5, p.getZ(), 12, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 0.5, p.getZ(), 10, 0.4, 0.4, 0.4, 0.02);
        sound(p, p.position(), SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.7f, 1.4f);
    }

    // ══════════════════════ Решимость (бесплатное умение) ══════════════════════

    /** Решимость покрывает умение с ценой в ману, кроме ульты. */
    public static boolean hasFreeCast(Player player, Ability ability) {
        State s = STATES.get(player.getUUID());
        return s != null && s.resolve && ability.getManaCost() > 0 && !ability.isUltimate();
    }

    /** Вызывается только после удачного каста; синк уйдёт со следующим тиком. */
    public static void consumeFreeCast(Player player) {
        State s = STATES.get(player.getUUID());
        if (s != null) s.resolve = false;
    }

    // ══════════════════════ Владычество ══════════════════════

    private static final int DOMINION_TICKS = 200; // 10с
    private static final float DOMINION_PULSE = 3f;
    private static final float DOMINION_PULSE_BONUS_SHARE = 0.3f;

    /**
     * Works whether or not Hsin is already in Illumination and needs no Answer gauge; Edicts
     * already held are kept because enterIllumining only runs when not in Illumination.
     */
    private static boolean useDominion(ServerPlayer p, Ability ability) {
        State s = state(p);
        ServerLevel level = (ServerLevel) p.level();
        if (!s.illumining) enterIllumining(p, s);
        s.illum = ILLUM_MAX;
        s.stage = 0;
        // Dominion ends 200 ticks from now; tickIllumining stops the drain until then.
        s.dominionUntil = level.getGameTime() + DOMINION_TICKS;

        Vec3 home = p.position();
        float damage = ability.getBaseDamage() + bonus(p);
        // The opening blast uses base damage plus the full bonus on every enemy in the 10-block
        // field.
        for (LivingEntity e : around(p, home, FIELD_RADIUS)) strike(p, e, damage);

        ShapeFx.cubeCage(level, home.add(0, 1.0, 0), 3.0f, 12, 0.5f, VFX_GOLD, 40, 0);
        ShapeFx.ring(level, home.add(0, 0.05, 0), 0.5f, (float) FIELD_RADIUS, VFX_BRIGHT, 16, 0);
        // Four lanterns at 90° steps on a 4-block circle, each starting 2 ticks after the one
        // before.
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2;
            ShapeFx.lantern(level, home.add(Math.cos(a) * 4, 2.5, Math.sin(a) * 4), 1.2f, VFX_GOLD, 60, k * 2);
        }
        VfxUtil.column(level, home, 6.0, VfxUtil.dustFade(VFX_BRIGHT, VFX_GOLD, 1.5f));
        sound(p, home, SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f);
        sound(p, home, SoundEvents.EVOKER_CAST_SPELL, 1.0f, 0.9f);
        CameraShakePacket.sendAround(level, home, 16, CameraShakePacket.ULT, 12);
        p.displayClientMessage(Component.translatable("message.sealedsouls.ability.hsin.dominion_on"), true);
        sync(p, s);
        return true;
    }

    /** Раз в секунду Владычества поле бьёт всех врагов в нём. */
    private static void dominionPulse(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.level();
        Vec3 home = p.position();
        List<LivingEntity> field = around(p, home, FIELD_RADIUS);
        float damage = DOMINION_PULSE + bonus(p) * DOMINION_PULSE_BONUS_SHARE;
        for (LivingEntity e : field) {
            strike(p, e, damage);
            VfxUtil.column(level, e.position(), 2.5, VfxUtil.dust(VFX_BRIGHT, 0.9f));
        }
        ShapeFx.ring(level, home.add(0, 0.05, 0), (float) FIELD_RADIUS - 1f, (float) FIELD_RADIUS, VFX_GOLD, 10, 0);
        if (!field.isEmpty()) sound(p, home, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 0.7f);
    }

    // ══════════════════════ Тик ══════════════════════

    public static void tickPlayer(ServerPlayer player) {
        if (!isHsin(player)) return;
        State s = state(player);
        long now = player.level().getGameTime();
        // Resets a stale chain even with no further press, so the HUD shows the reset without
        // waiting for one.
        if (s.stage > 0 && now - s.lastStrike > COMBO_RESET_TICKS) s.stage = 0;
        if (s.illumining) tickIllumining(player, s, now);
        // Called every tick, but sync sends only when the packet changed.
        sync(player, s);
    }

    /** Мечи Указов: метка на цели, пока падают, затем удар. */
    public static void tickLevel(ServerLevel level) {
        // Cheap exit for the usual case of no queued swords.
        if (STRIKES.isEmpty()) return;
        long now = level.getGameTime();
        for (Strike st : STRIKES) {
            if (st.dimension() != level.dimension()) continue;
            // The mark and impact follow a living target; if it died or is not in this level, they
            // stay at the stored position.
            Vec3 at = level.getEntity(st.target()) instanceof LivingEntity t && t.isAlive() ? t.position() : st.at();
            if (now < st.landAt()) {
                // The ground mark is drawn every other tick while the sword is falling.
                if (now % 2 == 0) {
                    level.sendParticles(VfxUtil.dust(VFX_GOLD, 1.0f), at.x, at.y + 0.1, at.z, 4, 0.5, 0.02, 0.5, 0.0);
                }
                continue;
            }
            // Removed before landing, so a sword lands at most once.
            STRIKES.remove(st);
            // The owner must be a player in this same level; otherwise the sword is dropped
            // without damage.
            if (level.getPlayerByUUID(st.owner()) instanceof ServerPlayer owner) {
                landStrike(level, owner, at, st.damage());
            }
        }
    }

    // ══════════════════════ Синк ══════════════════════

    private static SyncHsinStatePacket packet(ServerPlayer p, State s) {
        long now = p.level().getGameTime();
        return new SyncHsinStatePacket(Math.round(s.answer), Math.round(s.illum), s.edicts, s.stage,
                s.illumining ? COMMAND_STEPS : ANSWER_STEPS, nextFinisher(s, now),
                s.dominionUntil > now, s.resolve);
    }

    /** Шлёт состояние HUD, только если оно изменилось. */
    private static void sync(ServerPlayer p, State s) {
        // No HUD packets go to a player who has left.
        if (p.hasDisconnected()) return;
        SyncHsinStatePacket packet = packet(p, s);
        // Depends on the packet's equals; sent moves only when a packet is actually sent.
        if (packet.equals(s.sent)) return;
        s.sent = packet;
        PacketDistributor.sendToPlayer(p, packet);
    }

    /**
     * Combines the Illumination and fox flags into one byte; 0 means the mortal form.
     */
    private static byte formFlags(State s) {
        return (byte) ((s.illumining ? SyncFormPacket.ALT : 0) | (s.fox ? SyncFormPacket.BEAST : 0));
    }

    /** Облик (Озарение / лиса) — самому игроку и всем, кто его видит. */
    private static void syncForm(ServerPlayer p, State s) {
        SyncFormPacket packet = new SyncFormPacket(p.getUUID(), formFlags(s));
        // A player who has left gets nothing, but those tracking the player still learn the form
        // change.
        if (p.hasDisconnected()) PacketDistributor.sendToPlayersTrackingEntity(p, packet);
        else PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, packet);
    }

    /**
     * Forces a full HUD and form send regardless of deduplication, and records it as sent so the
     * next sync skips an identical packet. Creates state if none exists.
     */
    public static void sendStateSync(ServerPlayer player) {
        if (player.hasDisconnected()) return;
        State s = state(player);
        s.sent = packet(player, s);
        PacketDistributor.sendToPlayer(player, s.sent);
        syncForm(player, s);
    }

    /**
     * Cleanup that drops the player's state, queued swords and granted flight, and resets the form
     * and HUD on clients.
     */
    public static void clearPlayerState(ServerPlayer player) {
        UUID id = player.getUUID();
        // State is removed first so the size recalculation below sees no fox through
        // Events.onSize.
        State s = STATES.remove(id);
        STRIKES.removeIf(st -> st.owner().equals(id));
        // Runs even without state, because the flight tag lives in persistent data and may remain.
        revokeFlight(player);
        if (s == null) return;
        if (s.fox) player.refreshDimensions(); // состояния уже нет — обычный размер
        // Form packets go out only if a non-mortal form was active; flags are cleared on the
        // detached State so the packet carries 0.
        if (formFlags(s) != 0) {
            s.illumining = false;
            s.fox = false;
            syncForm(player, s);
        }
        // Сбросить HUD на клиенте.
        if (!player.hasDisconnected()) {
            // An all-zero packet with the Answer chain's four steps returns the HUD to its empty
            // mortal display.
            PacketDistributor.sendToPlayer(player,
                    new SyncHsinStatePacket(0, 0, 0, 0, ANSWER_STEPS, false, false, false));
        }
    }

    /**
     * Server event hooks for fox size and for telling new watchers about an active form.
     */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {

        private Events() {}

        /** Лисий облик на сервере: хитбокс лисы (клиент делает то же в HsinVisuals). */
        @SubscribeEvent
        public static void onSize(EntityEvent.Size event) {
            // Only server players in fox form get the fox hitbox; everyone else keeps the size the
            // game computes.
            if (event.getEntity() instanceof ServerPlayer p && isFox(p)) {
                event.setNewSize(FOX_SIZE);
            }
        }

        /** Новый наблюдатель узнаёт облик Синь. */
        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // Only player-to-player tracking matters, since the form belongs to players.
            if (!(event.getTarget() instanceof ServerPlayer target)
                    || !(event.getEntity() instanceof ServerPlayer watcher)) return;
            State s = STATES.get(target.getUUID());
            // Mortal-form targets send nothing; new watchers already assume the default form.
            if (s != null && formFlags(s) != 0) {
                PacketDistributor.sendToPlayer(watcher, new SyncFormPacket(target.getUUID(), formFlags(s)));
            }
        }
    }
}
