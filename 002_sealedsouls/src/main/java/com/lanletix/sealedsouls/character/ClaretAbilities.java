/*
 * Implements the Claret character: create() builds her passive and active abilities, and
 * useAbility routes each active by id to a use* method. Static hooks carry the per-tick and
 * damage-time parts: tickPlayer, tickLevel, rollDoubleCrit and the Events handlers. All state sits
 * in static concurrent maps keyed by player or target UUID, covering wound fractions per target,
 * the Crimson gauge and form end tick per player, combo stage, evade charges and windows, and ult
 * vulnerability records; clearPlayerState drops a player's entries. Every ability hit goes through
 * dealHit, which feeds addWound, while series hits and useOpen feed addCrimson. A full gauge lets
 * useRend start the form, and delayed hits run inside VfxUtil.schedule or FeelUtil.windup
 * callbacks that recheck the caster and target before acting.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.vfx.RibbonUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Кларет (Алая Жница): метки ранений, шкала «Багрянца» с багровой формой и способности косы.
 */
public class ClaretAbilities {

    /**
     * Compared case-insensitively with the stored character id in isClaret, so every hook and
     * delayed callback that checks isClaret keys off this value.
     */
    public static final String ID = "claret";

    // ── Палитра: обсидиан + багровая кровь ──
    private static final int VFX_CRIMSON    = 0xB0102A;  // основной клинок
    private static final int VFX_DARK       = 0x5A0614;  // внешняя тень клинка
    private static final int VFX_SLASH_GLOW = 0xFF6A7A;  // свечение разреза
    private static final int VFX_BRIGHT     = 0xFFC2CC;  // яркая кромка

    /**
     * Private constructor: the class is only used through its static members.
     */
    private ClaretAbilities() {}

    /**
     * Passives are added with cooldown 0 and have no case in useAbility's switch, so useAbility
     * returns false for them. Each active id added here must match a case there, or the default
     * branch returns false.
     */
    public static Character create() {
        List<Ability> abilities = new ArrayList<>();

        // ── Пассивки ──
        abilities.add(new Ability(
                "claret_wound",
                "Ранение",
                "Удары Кларет копят на враге §eРанение§7 — до §e3 меток§7, каждая копится долями. "
                        + "Метки держатся §e15с§7 с последнего удара. «Вскрытие ран» срывает полные метки.",
                0, AbilityType.PASSIVE));
        // The numbers this text states (12 seconds, 50%, double) correspond to FORM_TICKS,
        // FORM_PROJECTION_SHARE and FORM_WOUND_MULT below; the text is not derived from them.
        abilities.add(new Ability(
                "claret_crimson",
                "Багровая форма",
                "Шкала «Багрянца» над пассивкой копится ударами серии и «Вскрытием ран». "
                        + "Полная — «Багровый разрыв» включает форму на §e12с§7: каждый удар серии "
                        + "повторяет проекция (§c50%§7 урона), метки копятся §eвдвое§7 быстрее.",
                0, AbilityType.PASSIVE));
        // This entry only describes the rule; the roll itself is done by rollDoubleCrit.
        abilities.add(new Ability(
                "claret_bloodcrit",
                "Кровавый крит",
                "Шанс крита сверх §e100%§7 становится шансом §cдвойного крита§7: при 120% "
                        + "каждый удар критический, и в §e20%§7 случаев крит срабатывает дважды.",
                0, AbilityType.PASSIVE));

        // ── Алая жатва. 5-ударная серия. ──
        abilities.add(new Ability(
                "claret_stroke",
                "Алая жатва",
                "Серия из 5 ударов косой, каждое нажатие — следующий: размах понизу, восходящий "
                        + "полумесяц, удар сверху, удар снизу вверх и тяжёлый удар вниз. "
                        + "§c3/3/3.5/3.5/6 (+бонус защиты)§7. Копит Ранение и Багрянец. "
                        + "Без маны.",
                0, AbilityType.ACTIVE, 0, 3.5, false,
                DamageType.PHYSICAL, 3f));

        // ── Багровый разрыв. ──
        abilities.add(new Ability(
                "claret_rend",
                "Багровый разрыв",
                "Связка по цели под прицелом (до 12 бл.): кровавые разрезы вокруг §c4§7, рывок "
                        + "насквозь §c5§7, крестовый разрез §c4§7, взлёт и падение со взрывом §c5§7 "
                        + "(+бонус защиты). Треть метки Ранения. При полном Багрянце — "
                        + "Багровая форма на §e12с§7. КД: 20с. Мана: 50",
                20, AbilityType.ACTIVE, 50, 12.0, false,
                DamageType.PHYSICAL, 18f));

        // ── Вскрытие ран. ──
        abilities.add(new Ability(
                "claret_open",
                "Вскрытие ран",
                "Срывает все полные метки Ранения с цели (до 8 бл.): §c10 (+50% бонуса)§7 за каждую, "
                        + "затем размах §c4§7, кольцо §c4§7 и кристаллы крови §c6§7 всем вокруг цели. "
                        + "Без меток — не срабатывает. КД: 12с. Мана: 40",
                12, AbilityType.ACTIVE, 40, 8.0, false,
                DamageType.PHYSICAL, 10f));

        // ── Кровавая жатва. ──
        abilities.add(new Ability(
                "claret_harvest",
                "Кровавая жатва",
                "Бросает косу: она крутится, летит на 10 блоков и возвращается, разрезая всех на пути "
                        + "дважды — §c5 (+50% бонуса)§7 за проход и доля метки. КД: 10с. Мана: 35",
                10, AbilityType.ACTIVE, 35, 10.0, false,
                DamageType.PHYSICAL, 5f));

        // ── Ответная проекция. ──
        abilities.add(new Ability(
                "claret_evade",
                "Ответная проекция",
                "2 заряда, 1 заряд за §e6с§7. Рывок на 4 блока и §e0.4с§7 неуязвимости. Если за это "
                        + "время по тебе ударили — идеальное уклонение: проекция врывается в обидчика "
                        + "крестовым разрезом — §c6 (+50% бонуса)§7 и доля метки. Мана: 20 за заряд",
                6, AbilityType.ACTIVE, 20, 4.0, false,
                DamageType.PHYSICAL, 6f));

        // ── Цепи крови. ──
        abilities.add(new Ability(
                "claret_chains",
                "Цепи крови",
                "Алые цепи от косы к §e3§7 ближайшим врагам (до 10 бл.) стягивают их к Кларет — "
                        + "§c3 физ. урона§7 и замедление на §e2с§7. КД: 16с. Мана: 40",
                16, AbilityType.ACTIVE, 40, 10.0, false,
                DamageType.PHYSICAL, 3f));

        // ── Багровый приговор. ──
        abilities.add(new Ability(
                "claret_brand",
                "Багровый приговор",
                "Ультимейт: проекции режут всех в радиусе 8 — §c6§7 каждому, затем алый взрыв-столп — "
                        + "§c15 (+бонус защиты)§7. Каждому — треть метки Ранения, §e6с§7 враги "
                        + "получают §c+20%§7 урона от Кларет. КД: 60с. Мана: 120",
                60, AbilityType.ULTIMATE, 120, 8.0, false,
                DamageType.PHYSICAL, 15f));

        // The Character is built from the id, display texts, icon path and the ability list in the
        // order added above.
        return new Character(
                ID,
                "Кларет",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/claret.png"),
                abilities,
                "Алая Жница: метки ранений и багровая форма",
                "Её коса помнит каждую рану — и вскрывает их разом",
                34,
                2,
                180,
                0,
                CharacterClass.WARRIOR,
                4.0
        );
    }

    public static boolean useAbility(Player player, Ability ability) {
        // Only a ServerPlayer can cast; on any other Player every ability returns false, and an id
        // without a case falls to the default false.
        if (!(player instanceof ServerPlayer sp)) return false;
        return switch (ability.getId()) {
            case "claret_stroke" -> useStroke(sp);
            case "claret_rend" -> useRend(sp, ability);
            case "claret_open" -> useOpen(sp, ability);
            case "claret_harvest" -> useHarvest(sp, ability);
            case "claret_evade" -> useEvade(sp, ability);
            case "claret_chains" -> useChains(sp, ability);
            case "claret_brand" -> useBrand(sp, ability);
            default -> false;
        };
    }

    public static boolean isClaret(Player player) {
        // A player who is no longer Claret when a scheduled callback fires gets nothing from it,
        // because each callback calls this again before acting.
        return ID.equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player));
    }

    // ===== Общее =====

    private static boolean isEnemy(Player owner, LivingEntity e) {
        // Dead entities and the owner herself are never enemies; the next check excludes the
        // owner's own summons, and AttackTargetFilter then has the final say.
        if (!e.isAlive() || e == owner) return false;
        if (com.lanletix.sealedsouls.summon.SummonManager.getSummonOwner(e) == owner) return false;
        return !com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(owner, e);
    }

    /** Бонус к физ. урону от брони и сопротивлений, не меньше 3. */
    private static float bonus(Player player) {
        // Worked example: 20 armor gives 5, and resistances summing to 0.15 add 1.5, so the bonus
        // is 6.5. With no armor and no resistance the floor of 3 applies.
        float fromArmor = (float) player.getAttributeValue(Attributes.ARMOR) * 0.25f;
        double resist = PlayerStatsData.getPhysicalResistance(player)
                + PlayerStatsData.getMagicResistance(player);
        return Math.max(3f, fromArmor + (float) (resist * 10.0));
    }

    private static void dealHit(ServerPlayer player, LivingEntity target, float damage,
                                float wound, boolean resetFrames) {
        // A dead target is skipped entirely, so later steps of a multi-tick sequence put no damage
        // and no wound on a corpse.
        if (!target.isAlive()) return;
        // Сброс окна неуязвимости, чтобы частые удары по одной цели не терялись.
        if (resetFrames) target.invulnerableTime = 0;
        // The source is a player attack by the caster, so the Events handlers see her as the
        // source entity and onOutgoing can scale this damage.
        target.hurt(player.damageSources().playerAttack(player), damage);
        // The wound is added only if the target survived the hit, so a killing blow never creates
        // a record; addWound may still double the share in form.
        if (target.isAlive() && wound > 0) addWound(player, target, wound);
    }

    // ══════════════════════ Ранения ══════════════════════

    /** Максимум меток на цели. */
    private static final float WOUND_MAX = 3f;

    /** Как долго держится метка с последнего удара. */
    private static final long WOUND_DURATION_TICKS = 15 * 20L; // 15с

    /** Доли метки, которые оставляют попадания. */
    private static final float WOUND_X         = 1f / 15f;
    /**
     * Worked example: a regular series hit adds 1/15 and the finisher 2/15, so one full five-stage
     * series on one target adds 4/15 + 2/15 = 0.4 of a mark, before the orb_bloom and form
     * multipliers.
     */
    private static final float WOUND_X_FINISHER = 2f / 15f;
    private static final float WOUND_REND      = 0.29999998f;
    /**
     * Given in useRend's ground and plunge hits to every enemy except the looked-at target.
     */
    private static final float WOUND_REND_SPLASH = 0.1f;
    /**
     * Applied once per pass in useHarvest, so a target caught both going out and coming back gains
     * 0.2.
     */
    private static final float WOUND_HARVEST   = 0.1f;
    /**
     * Share given to the attacker by the perfect-evade counterattack; six counters make one full
     * mark outside form.
     */
    private static final float WOUND_COUNTER   = 1f / 6f;
    /**
     * Each useBrand blast adds a third, so three blasts within the wound lifetime build one full
     * mark outside form.
     */
    private static final float WOUND_ULT       = 1f / 3f;

    /** Множитель меток в «Багровой форме». */
    private static final float FORM_WOUND_MULT = 2f;
    /** Бонус меток от сигнатуры «orb_bloom». */
    private static final float SIG_BLOOM_WOUND_MULT = 1.5f;

    // ── Данные ──
    /** Метка принадлежит владельцу — чужие удары её не копят и не снимают. */
    private static final class Wound {
        /**
         * Player whose hits build this record; getWound and addWound compare it with the caster's
         * UUID.
         */
        final java.util.UUID owner;
        /**
         * Dimension the target was in when the record was created; tickWounds handles a record
         * only while ticking that dimension's level.
         */
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        /**
         * Fractional mark count from 0 up to WOUND_MAX; its integer part is the number of full
         * marks.
         */
        float amount;
        /**
         * Game tick after which the record counts as gone; every added share moves it to now plus
         * WOUND_DURATION_TICKS.
         */
        long expireAt;

        Wound(java.util.UUID owner, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
            this.owner = owner;
            this.dimension = dimension;
        }
    }

    /**
     * Keyed by target UUID, so a target carries one record at a time. When a different player adds
     * a share, addWound replaces the record with a fresh one under that player.
     */
    private static final java.util.Map<java.util.UUID, Wound> WOUNDS = new java.util.concurrent.ConcurrentHashMap<>();

    private static float getWound(Player owner, LivingEntity target) {
        Wound w = WOUNDS.get(target.getUUID());
        // A record of another owner reads as zero, and so does one past expireAt; the expired
        // record itself stays until tickWounds removes it or addWound replaces it.
        if (w == null || !w.owner.equals(owner.getUUID())) return 0f;
        if (target.level().getGameTime() > w.expireAt) return 0f;
        return w.amount;
    }

    /**
     * Добавляет долю метки; в «Багровой форме» — вдвое больше. Метка не выше {@link #WOUND_MAX}.
     * Новая целая метка — всплеск и звук над целью.
     */
    private static void addWound(ServerPlayer owner, LivingEntity target, float amount) {
        // Non-positive shares are ignored, which is how callers deal damage without marking.
        if (amount <= 0) return;
        // The form multiplier stacks on top of the caller's own factors. Example: a finisher with
        // orb_bloom gives 2/15 × 1.5 = 0.2, and 0.4 in form.
        if (isInForm(owner)) amount *= FORM_WOUND_MULT;

        Wound w = WOUNDS.get(target.getUUID());
        // A missing, foreign or expired record starts over at zero instead of resuming the old
        // amount.
        if (w == null || !w.owner.equals(owner.getUUID())
                || target.level().getGameTime() > w.expireAt) {
            w = new Wound(owner.getUUID(), target.level().dimension());
            WOUNDS.put(target.getUUID(), w);
        }
        // Full-mark count before this share; comparing it with the new integer part detects a
        // crossed mark boundary. Example: 0.95 + 0.1 = 1.05 goes from 0 to 1 and plays the cue.
        int before = (int) w.amount;
        // Capped at WOUND_MAX, so more shares on a target already at 3 only refresh its timer.
        w.amount = Math.min(WOUND_MAX, w.amount + amount);
        // The lifetime restarts on every share, so steady hits keep the marks alive as long as
        // they continue.
        w.expireAt = target.level().getGameTime() + WOUND_DURATION_TICKS;

        // The cue only plays when a new whole mark appears; its pitch rises with the count, 0.8,
        // 1.0 and 1.2 for marks 1 to 3.
        if ((int) w.amount > before && target.level() instanceof ServerLevel level) {
            Vec3 top = target.position().add(0, target.getBbHeight() + 0.3, 0);
            com.lanletix.sealedsouls.vfx.VfxUtil.burst(level, top,
                    com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_SLASH_GLOW, 0.9f), 6, 0.08);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.5f, 0.6f + 0.2f * (int) w.amount);
        }
    }

    /** Срывает все полные метки, возвращает их число; остаток живёт дальше. */
    private static int takeFullWounds(Player owner, LivingEntity target) {
        // Reading through getWound means a foreign or expired record yields 0 and nothing is
        // removed.
        float amount = getWound(owner, target);
        int full = (int) amount;
        if (full <= 0) return 0;
        // The record exists here, because getWound just returned at least one full mark from it.
        Wound w = WOUNDS.get(target.getUUID());
        // Only the fraction is kept. Example: 2.4 returns 2 and leaves 0.4, with expireAt
        // untouched, so the remainder keeps its old lifetime.
        w.amount = amount - full;
        // A remainder of 0.01 or less counts as empty and the entry is removed, so float residue
        // leaves no lingering record.
        if (w.amount <= 0.01f) WOUNDS.remove(target.getUUID());
        return full;
    }

    /**
     * Чистит истёкшие метки и раз в 5 тиков рисует их над живыми целями;
     * пропавшая или мёртвая цель забывается.
     */
    private static void tickWounds(ServerLevel level) {
        // Cheap exit when no target anywhere carries marks.
        if (WOUNDS.isEmpty()) return;
        long now = level.getGameTime();
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, Wound>> it = WOUNDS.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, Wound> e = it.next();
            Wound w = e.getValue();
            // Records from other dimensions are skipped here and handled when tickLevel runs for
            // their level.
            if (w.dimension != level.dimension()) continue;
            // Expiry is checked on every tick, while the entity lookup and drawing below run only
            // on ticks divisible by 5.
            if (now > w.expireAt) { it.remove(); continue; }
            if (now % 5L != 0) continue;
            // A UUID not found as a living entity in this level, or found dead, loses its record.
            if (!(level.getEntity(e.getKey()) instanceof LivingEntity target) || !target.isAlive()) {
                it.remove();
                continue;
            }
            Vec3 top = target.position().add(0, target.getBbHeight() + 0.35, 0);
            // Полные метки — яркие и крупные, неполная — бледнее и меньше.
            int shown = (int) Math.ceil(w.amount - 0.001f);
            for (int i = 0; i < shown; i++) {
                // Offsets are -0.28, 0 and +0.28 for marks 0 to 2, which centres a row of three on
                // the target.
                double x = top.x + (i - 1) * 0.28; // метки разведены в ряд
                float part = Math.min(1f, w.amount - i);
                boolean full = part >= 0.999f;
                level.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dust(
                                full ? VFX_CRIMSON : VFX_BRIGHT, full ? 0.9f : 0.3f + 0.4f * part),
                        x, top.y, top.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    // ══════════════════════ Багрянец ══════════════════════

    private static final float CRIMSON_MAX          = 100f;
    /**
     * A stage that hits something adds 5, and the finisher adds 10, so a series that connects on
     * all five stages adds 30; useOpen adds 25. During a crimson moon each gain is multiplied by
     * 1.5.
     */
    private static final float CRIMSON_ON_X         = 5f;
    private static final float CRIMSON_ON_X_FINISHER = 10f;
    private static final float CRIMSON_ON_OPEN      = 25f;

    /** 12с базовой длительности формы. */
    private static final int FORM_TICKS = 240;

    /** Доля урона удара серии, которой бьёт повтор проекции. */
    private static final float FORM_PROJECTION_SHARE = 0.5f;

    /**
     * Crimson gauge per player in the range 0..CRIMSON_MAX; a missing entry reads as 0.
     */
    private static final java.util.Map<java.util.UUID, Float> CRIMSON = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Game tick at which each player's form ends; isInForm compares against it, and tickForm
     * removes it once reached.
     */
    private static final java.util.Map<java.util.UUID, Long> FORM_UNTIL = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last packed HUD state sent per player, built in tickPlayer and used to skip repeated sync
     * packets.
     */
    private static final java.util.Map<java.util.UUID, Long> SENT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Кровавая Луна копит щедрее. */
    private static final float MOON_CRIMSON_MULT = 1.5f;

    private static float getCrimson(Player player) {
        return CRIMSON.getOrDefault(player.getUUID(), 0f);
    }

    private static void addCrimson(ServerPlayer player, float amount) {
        // While in form the gauge does not fill; enterForm has just set it to 0, so it only starts
        // filling again after the form ends.
        if (isInForm(player)) return;
        if (com.lanletix.sealedsouls.worldevent.WorldEvents.isCrimsonMoon(player.level()))
            amount *= MOON_CRIMSON_MULT;
        // Example: a finisher during a crimson moon adds 10 × 1.5 = 15, and 95 + 15 clamps to 100.
        CRIMSON.put(player.getUUID(), Mth.clamp(getCrimson(player) + amount, 0, CRIMSON_MAX));
    }

    public static boolean isInForm(Player player) {
        Long until = FORM_UNTIL.get(player.getUUID());
        // The end tick itself already counts as outside the form, which matches tickForm removing
        // the entry at now >= until.
        return until != null && player.level().getGameTime() < until;
    }

    /** 12с базой плюс дополнительные секунды от роста статов. */
    private static int formTicks(Player player) {
        // Example: 2 extra seconds from StatGrowth give 240 + 40 = 280 ticks; this value is also
        // sent as the HUD's full form length.
        return FORM_TICKS + 20 * StatGrowth.claretExtraFormSeconds(player);
    }

    private static int formTicksLeft(Player player) {
        Long until = FORM_UNTIL.get(player.getUUID());
        // Clamped at 0, so an entry that tickForm has not removed yet still reports no time left.
        return until == null ? 0 : (int) Math.max(0, until - player.level().getGameTime());
    }

    private static void enterForm(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Entering again while already in form overwrites the end tick with a fresh full duration
        // rather than adding to it.
        FORM_UNTIL.put(player.getUUID(), level.getGameTime() + formTicks(player));
        // The gauge empties on entry, and addCrimson keeps it at 0 for as long as the form lasts.
        CRIMSON.put(player.getUUID(), 0f);

        // Вступление: багровая тень, кольцо и столб.
        RibbonUtil.silhouette(player, player.position(), player.getYRot(),
                VFX_CRIMSON, VFX_DARK, 14, (byte) 5, (byte) 4);
        // Entry effects only: a ring at the feet and a column; no gameplay state changes past this
        // point.
        com.lanletix.sealedsouls.vfx.VfxUtil.ringBurst(level, player.position().add(0, 0.1, 0), 1.6,
                com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_CRIMSON, 1.3f), 0.25);
        com.lanletix.sealedsouls.vfx.VfxUtil.column(level, player.position(), 2.4,
                com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_DARK, 1.2f));
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SHOOT,
                SoundSource.PLAYERS, 0.5f, 1.6f);
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.claret.form_on"), true);
    }

    /** Пока форма активна — частицы вокруг; по окончании — всплеск тени. */
    private static void tickForm(ServerPlayer player, long now) {
        Long until = FORM_UNTIL.get(player.getUUID());
        // Nothing to do for a player who never entered form, or whose form already ended and was
        // removed.
        if (until == null) return;
        // The entry is removed before the fading burst, so the burst plays only once per form.
        if (now >= until) {
            FORM_UNTIL.remove(player.getUUID());
            if (player.level() instanceof ServerLevel level) {
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(level, player.position().add(0, 1.0, 0),
                        com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_DARK, 1.0f), 10, 0.1);
            }
            return;
        }
        // Ambient particles appear every fourth tick; the spore puff at multiples of 12 falls on a
        // subset of those same ticks.
        if (now % 4 != 0) return;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(
                    com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_CRIMSON, VFX_DARK, 0.9f),
                    player.getX(), player.getY() + 0.2, player.getZ(), 3, 0.35, 0.1, 0.35, 0.01);
            if (now % 12 == 0) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                        player.getX(), player.getY() + 1.0, player.getZ(), 4, 0.4, 0.5, 0.4, 0.01);
            }
        }
    }

    // ══════════════════════ Алая жатва ══════════════════════

    /** Базовый урон стадий серии до бонуса защиты. Пятая — добивание. */
    private static final float[] X_DAMAGE = {3f, 3f, 3.5f, 3.5f, 6f};

    /** Обычная стадия — конус, добивание — площадной удар перед игроком. */
    private static final double X_RANGE = 3.5;
    private static final double X_CONE_COS = 0.5; // ~60° в каждую сторону

    private static final double X_SLAM_RADIUS = 2.5;
    private static final double X_SLAM_AHEAD = 2.0;

    /** Минимум тиков между стадиями. */
    private static final long X_GATE_TICKS = 7;
    /** Пауза, после которой серия начинается заново. */
    private static final long X_COMBO_RESET_TICKS = 40;

    /**
     * Per player: index 0 is the stage the next press will play (already advanced), and index 1 is
     * the tick of the last accepted press.
     */
    private static final java.util.Map<java.util.UUID, long[]> X_COMBO = new java.util.concurrent.ConcurrentHashMap<>(); // { стадия, тик удара }
    /**
     * Tick of the last accepted press, used for the minimum spacing between stages.
     */
    private static final java.util.Map<java.util.UUID, Long> X_LAST = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean useStroke(ServerPlayer player) {
        long now = player.level().getGameTime();

        Long last = X_LAST.get(player.getUUID());
        // A press less than 7 ticks after the previous one is rejected without advancing the
        // combo. If the clock reads earlier than the stored tick, the gate is skipped instead of
        // blocking.
        if (last != null && now - last < X_GATE_TICKS && now >= last) {
            return false;
        }
        X_LAST.put(player.getUUID(), now);

        long[] c = X_COMBO.get(player.getUUID());
        // After more than 40 ticks since the previous press the series restarts at stage 0.
        // Example: a press at tick 100 plays stage 2 and stores {3, 100}; a press at 130 then
        // plays stage 3, while one at 150 would play stage 0.
        int stage = (c == null || now - c[1] > X_COMBO_RESET_TICKS) ? 0 : (int) c[0];
        // Stage 4 stores 0, so the finisher wraps the series back to its start.
        X_COMBO.put(player.getUUID(), new long[]{(stage + 1) % 5, now});

        ServerLevel level = (ServerLevel) player.level();
        boolean finisher = stage == 4;
        // Example: stage index 2 with a bonus of 6.5 deals 3.5 + 6.5 = 10 to each target hit.
        float damage = X_DAMAGE[stage] + bonus(player);
        // Доля метки: у добивания вдвое больше, сигнатура «orb_bloom» усиливает.
        float wound = (finisher ? WOUND_X_FINISHER : WOUND_X)
                * (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_bloom")
                ? SIG_BLOOM_WOUND_MULT : 1f);

        // Both lists are sorted nearest first, which makes hit.get(0) the nearest enemy for the
        // form repeat and the impact sound.
        List<LivingEntity> hit = finisher ? slamTargets(player) : coneTargets(player);
        for (LivingEntity e : hit) {
            // With resetFrames on, consecutive stages 7 ticks apart all land fully on the same
            // target.
            dealHit(player, e, damage, wound, true);
            // Knock-up happens only on stage index 3: horizontal speed is cut to 30% and vertical
            // speed set to 0.4, and hurtMarked makes the server send the new velocity to clients.
            if (stage == 3 && e.isAlive()) {
                // Удар снизу вверх подбрасывает цель.
                e.setDeltaMovement(e.getDeltaMovement().x * 0.3, 0.4, e.getDeltaMovement().z * 0.3);
                e.hurtMarked = true;
            }
        }
        // Gauge gain is once per press, not per target, and only when at least one enemy was hit.
        if (!hit.isEmpty()) addCrimson(player, finisher ? CRIMSON_ON_X_FINISHER : CRIMSON_ON_X);

        drawStroke(level, player, stage, hit);

        // В «Багровой форме» удар серии повторяет проекция — и тоже копит метку.
        if (isInForm(player) && !hit.isEmpty()) {
            LivingEntity main = hit.get(0);
            float share = damage * FORM_PROJECTION_SHARE;
            dealHit(player, main, share, wound, true);
            // A random angle around the target sets where the projection's visual strike comes
            // from; it does not affect damage.
            double angle = player.getRandom().nextDouble() * 360;
            Vec3 home = player.position();
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player,
                    com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                            .from(home, main.getBoundingBox().getCenter())
                            .strikeAround(main, angle)
                            .to(home, player.getEyePosition().add(player.getLookAngle())),
                    2, VFX_CRIMSON, VFX_SLASH_GLOW);
        }
        return true;
    }

    /** Конус перед игроком, ближайшие цели первыми. */
    private static List<LivingEntity> coneTargets(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        List<LivingEntity> out = new ArrayList<>();
        // The box query uses the player's box grown by X_RANGE; the exact test below measures from
        // the eyes to the target's centre, allowing half of the target's width.
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(X_RANGE), e1 -> isEnemy(player, e1))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.length() > X_RANGE + e.getBbWidth() * 0.5) continue;
            Vec3 toFlat = new Vec3(to.x, 0, to.z);
            // Only horizontal direction counts. With a cosine of 0.5, targets within 60° of the
            // flat look vector pass, and an enemy almost straight above or below (flat offset near
            // zero) is always kept.
            if (toFlat.lengthSqr() > 1e-4 && toFlat.normalize().dot(flat) < X_CONE_COS) continue;
            out.add(e);
        }
        // Sorted by squared distance to the player, nearest first.
        out.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return out;
    }

    /** Точка удара добивания — в двух блоках перед игроком. */
    private static Vec3 slamPoint(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // The point is 2 blocks ahead along the flattened look direction, at the player's foot
        // height.
        return player.position().add(flat.scale(X_SLAM_AHEAD));
    }

    private static List<LivingEntity> slamTargets(ServerPlayer player) {
        Vec3 at = slamPoint(player);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(X_SLAM_RADIUS + 2), e1 -> isEnemy(player, e1))) {
            // The test compares the target's foot position with the slam point and adds half the
            // target's width to the 2.5 radius.
            if (e.position().distanceTo(at) <= X_SLAM_RADIUS + e.getBbWidth() * 0.5) out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return out;
    }

    /**
     * Visual and sound only, drawn after damage so the hit list reflects who was struck. stage
     * picks the shape, and only the default branch (stage 4) sends camera shake, stronger when
     * something was hit.
     */
    private static void drawStroke(ServerLevel level, ServerPlayer player, int stage, List<LivingEntity> hit) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 feet = player.position();

        switch (stage) {
            case 0 -> {
                // Низкий размах: веер у самой земли.
                Vec3 low = feet.add(0, 0.5, 0);
                com.lanletix.sealedsouls.vfx.RibbonUtil.slash(level, low, flat,
                        new Vec3(0, 1, 0), 3.6f, VFX_CRIMSON, VFX_SLASH_GLOW, (byte) 1, 8, 0, true);
                com.lanletix.sealedsouls.vfx.RibbonUtil.slash(level, low.add(0, 0.3, 0), flat,
                        new Vec3(0, 1, 0), 3.0f, VFX_BRIGHT, -1, (byte) 0, 6, 1, true);
                // Полоса частиц дугой перед ногами.
                for (int i = -5; i <= 5; i++) {
                    // Eleven points spaced 15° apart cover ±75° around the flat look direction,
                    // each 3 blocks out at ground level.
                    double a = i * Math.PI / 12.0;
                    // Rotates the flat look vector by angle a within the horizontal plane.
                    Vec3 d = new Vec3(flat.x * Math.cos(a) - flat.z * Math.sin(a), 0,
                            flat.z * Math.cos(a) + flat.x * Math.sin(a));
                    Vec3 p = feet.add(d.scale(3.0)).add(0, 0.1, 0);
                    level.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(
                            VFX_SLASH_GLOW, VFX_DARK, 0.8f), p.x, p.y, p.z, 2, 0.12, 0.03, 0.12, 0.02);
                }
            }
            case 1 -> {
                // Восходящий полумесяц.
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 1,
                        3.4f, 50, VFX_CRIMSON, VFX_BRIGHT, 8, 0, true);
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 0,
                        3.8f, 58, VFX_SLASH_GLOW, -1, 7, 1, true);
            }
            case 2 -> {
                // Удар сверху.
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 1,
                        3.4f, -55, VFX_CRIMSON, VFX_SLASH_GLOW, 8, 1, false);
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 0,
                        2.8f, -48, VFX_BRIGHT, -1, 6, 2, false);
            }
            case 3 -> {
                // Удар снизу вверх.
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 1,
                        3.2f, -62, VFX_CRIMSON, VFX_SLASH_GLOW, 8, 0, true);
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 0,
                        2.7f, -70, VFX_BRIGHT, -1, 6, 1, true);
            }
            default -> {
                // Добивание: тень в точке удара, кольцо, волна и тряска камеры.
                Vec3 at = slamPoint(player);
                com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, at, player.getYRot(),
                        VFX_CRIMSON, VFX_DARK, 10, (byte) 3, (byte) 4);
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 1,
                        3.3f, 38, VFX_CRIMSON, VFX_BRIGHT, 9, 0, false);
                com.lanletix.sealedsouls.vfx.RibbonUtil.swing(player, (byte) 0,
                        2.7f, 32, VFX_SLASH_GLOW, -1, 7, 1, false);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(level, at.add(0, 0.05, 0), 0.4f, 3.0f,
                        VFX_CRIMSON, 9, 2);
                com.lanletix.sealedsouls.vfx.VfxUtil.shockwave(level, at.add(0, 0.1, 0), 3.0, 5,
                        com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_DARK, 1.1f));
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(level, at.add(0, 0.3, 0),
                        com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_DARK, 1.2f), 16, 0.22);
                com.lanletix.sealedsouls.network.CameraShakePacket.send(player, hit.isEmpty() ? 0.35f : 0.8f, 5);
            }
        }

        // Тень позади игрока на обычных стадиях.
        if (stage < 4) {
            // One pose per stage 0 to 3; stage 4 never reaches this array because of the
            // surrounding check.
            byte[] poses = {5, 4, 2, 4};
            com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player,
                    feet.subtract(flat.scale(0.6)), player.getYRot(), VFX_CRIMSON, VFX_DARK, 7,
                    poses[stage], (byte) 0);
        }

        for (LivingEntity e : hit) {
            Vec3 c = e.getBoundingBox().getCenter();
            // Upward stages 1 and 3 spread the hit particles taller.
            boolean up = stage == 1 || stage == 3;
            level.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(
                    VFX_SLASH_GLOW, VFX_DARK, 1.0f), c.x, c.y, c.z,
                    stage == 4 ? 16 : 10, 0.25, up ? 0.6 : 0.25, 0.25, 0.12);
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 6, 0.2, 0.2, 0.2, 0.3);
        }

        // Sweep pitch rises with the stage: 1.1, 1.2, 1.3, 1.4; the finisher uses the strong
        // attack sound at pitch 0.7.
        level.playSound(null, player.blockPosition(),
                stage == 4 ? SoundEvents.PLAYER_ATTACK_STRONG : SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.7f, stage == 4 ? 0.7f : 1.1f + 0.1f * stage);
        if (!hit.isEmpty()) {
            level.playSound(null, hit.get(0).getX(), hit.get(0).getY(), hit.get(0).getZ(),
                    SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.5f, 1.2f + 0.1f * stage);
        }
    }

    // ══════════════════════ Багровый разрыв ══════════════════════

    private static final double REND_RANGE = 12.0;

    /**
     * The windup length also anchors the follow-up timings t1, t2 and t4 inside the callback.
     */
    private static final int REND_WINDUP_TICKS = 4;
    private static final double REND_GROUND_RADIUS = 3.0;
    private static final double REND_PLUNGE_RADIUS = 3.0;
    private static final float REND_GROUND_DAMAGE = 4f;
    private static final float REND_DASH_DAMAGE = 5f;
    private static final float REND_CROSS_DAMAGE = 4f;
    private static final float REND_PLUNGE_DAMAGE = 5f;
    /**
     * Every Rend hit adds only half of bonus(player) to its base damage.
     */
    private static final float REND_BONUS_SHARE = 0.5f;

    private static final int REND_PHANTOM_TICKS = 3;

    private static boolean useRend(ServerPlayer player, Ability ability) {
        // Picks an enemy under the crosshair within 12 blocks; without one the cast fails with a
        // message and returns false.
        LivingEntity target = TargetUtil.lookedAt(player, REND_RANGE, e -> isEnemy(player, e));
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }

        ServerLevel level = (ServerLevel) player.level();
        // The form decision is read at cast time. The form itself starts inside the windup
        // callback after the timed hits are scheduled, and only if that callback passes its
        // checks.
        boolean form = getCrimson(player) >= CRIMSON_MAX;

        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
                SoundSource.PLAYERS, 0.7f, 0.8f);

        // Замах перед связкой.
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(player, REND_WINDUP_TICKS, VFX_CRIMSON, () -> {
            // Everything after the windup is abandoned if the caster is no longer Claret, the
            // target died, or it changed level.
            if (!isClaret(player) || !target.isAlive() || target.level() != level) return;

            float b = bonus(player) * REND_BONUS_SHARE;
            Vec3 home = player.position();
            Vec3 c = target.getBoundingBox().getCenter();
            Vec3 dir = new Vec3(c.x - home.x, 0, c.z - home.z);
            // A zero horizontal offset (target straight above or below) falls back to +Z so that
            // normalize has a direction.
            if (dir.lengthSqr() < 1e-4) dir = new Vec3(0, 0, 1);
            dir = dir.normalize();
            // Точка за целью, по линии от игрока.
            Vec3 behind = target.position().add(dir.scale(target.getBbWidth() * 0.5 + 1.2));
            // Точка над целью — для падения.
            Vec3 above = target.position().add(dir.scale(-0.6)).add(0, 3.2, 0);

            // The path follows the same order as the hits (behind the target, through it, up
            // above, down onto it, back home), but it is visual only; damage comes from the
            // dealHit calls.
            com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath path = com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                    .from(home, c)
                    .strikeAt(behind, c)   // за цель
                    .strike(target, behind)                 // насквозь
                    .to(above, c)          // взлёт
                    .strikeAt(target.position(), c)         // падение со взрывом
                    .to(home, player.getEyePosition().add(player.getLookAngle()));
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player, path, REND_PHANTOM_TICKS,
                    VFX_CRIMSON, VFX_SLASH_GLOW);

            // Силуэт на месте замаха.
            com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, home, player.getYRot(),
                    VFX_CRIMSON, VFX_DARK, 10, (byte) 4, (byte) 1);

            // Кольцо разрезов вокруг игрока.
            com.lanletix.sealedsouls.vfx.RibbonUtil.ring(level, (byte) 1, home.add(0, 0.7, 0),
                    3.2f, 8, VFX_CRIMSON, VFX_SLASH_GLOW, 9, player.getYRot() * Mth.DEG_TO_RAD);
            drawFloorClaws(level, home, REND_GROUND_RADIUS, 5);
            com.lanletix.sealedsouls.vfx.ShapeFx.ring(level, home.add(0, 0.05, 0),
                    0.5f, 3.2f, VFX_DARK, 12, 0);
            // The ground ring hits every enemy within 3 blocks of the caster's starting spot
            // immediately, before any timed hit.
            for (LivingEntity e : around(player, home, REND_GROUND_RADIUS)) {
                // Сама цель здесь метки не получает — ей достаются доли от следующих ударов.
                dealHit(player, e, REND_GROUND_DAMAGE + b, e == target ? 0f : WOUND_REND_SPLASH, true);
            }

            // Тики ударов связки.
            final int t1 = REND_WINDUP_TICKS - 1;
            // With a 4-tick windup the dash lands at t1 = 3, the cross cut at t2 = 6 and the
            // plunge at t4 = 12; the schedule runs for t4 + 2 = 14 so index 12 is reached.
            final int t2 = REND_WINDUP_TICKS + 2;
            final int t4 = REND_WINDUP_TICKS + 8;
            com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level, t4 + 2, (lvl, t) -> {
                // Each timed step rechecks caster, target life and level, so a target killed by
                // the dash gets no cross cut, and the plunge's area hit on bystanders is skipped
                // as well.
                if (!isClaret(player) || !target.isAlive() || target.level() != lvl) return;
                Vec3 tc = target.getBoundingBox().getCenter();
                if (t == t1) { // рывок насквозь
                    com.lanletix.sealedsouls.vfx.RibbonUtil.dashTrail(player, home, behind,
                            4, VFX_CRIMSON, 10);
                    com.lanletix.sealedsouls.vfx.RibbonUtil.alongLine(lvl, home.add(0, 1.0, 0),
                            behind.add(0, 1.0, 0), VFX_CRIMSON, VFX_BRIGHT, 8);
                    com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, tc,
                            com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.4f), 18, 0.3);
                    com.lanletix.sealedsouls.network.CameraShakePacket.send(player, 0.35f, 4);
                    // Dash and cross cut each give the target 0.09 and the plunge 0.12, so the
                    // looked-at target collects 0.3 of a mark from one Rend outside form.
                    dealHit(player, target, REND_DASH_DAMAGE + b, 0.089999996f, true);
                } else if (t == t2) { // крестовый разрез
                    com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, tc, home.add(0, 1.6, 0),
                            2.2f, 45, VFX_CRIMSON, VFX_SLASH_GLOW, 9, 0, false);
                    com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, tc, home.add(0, 1.6, 0),
                            2.2f, -45, VFX_CRIMSON, VFX_SLASH_GLOW, 9, 1, true);
                    com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 0, tc, home.add(0, 1.6, 0),
                            1.7f, 90, VFX_BRIGHT, -1, 6, 2, false);
                    com.lanletix.sealedsouls.vfx.ShapeFx.cubes(lvl, tc, 0.9f, 6, VFX_CRIMSON, 10, 1);
                    lvl.playSound(null, tc.x, tc.y, tc.z, SoundEvents.PLAYER_ATTACK_CRIT,
                            SoundSource.PLAYERS, 0.9f, 0.8f);
                    dealHit(player, target, REND_CROSS_DAMAGE + b, 0.089999996f, true);
                } else if (t == t4) { // падение со взрывом
                    // The plunge centres on the target's position at that tick, so a target that
                    // moved after the earlier hits carries the explosion with it.
                    Vec3 ground = target.position();
                    com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, ground, player.getYRot(),
                            VFX_CRIMSON, VFX_DARK, 12, (byte) 6, (byte) 4);
                    com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, ground.add(0, 1.2, 0),
                            home.add(0, 1.6, 0), 2.2f, 180, VFX_CRIMSON, VFX_BRIGHT, 8, 0, false);
                    com.lanletix.sealedsouls.vfx.ShapeFx.flower(lvl, ground.add(0, 0.06, 0),
                            3.0f, 8, VFX_CRIMSON, VFX_BRIGHT, 18, 1);
                    com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, ground.add(0, 0.05, 0),
                            0.5f, 3.0f, VFX_CRIMSON, 10, 0);
                    com.lanletix.sealedsouls.vfx.VfxUtil.shockwave(lvl, ground.add(0, 0.1, 0), 3.0, 6,
                            com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_DARK, 1.3f));
                    com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, ground.add(0, 0.5, 0),
                            com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.4f), 18, 0.25);
                    com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(lvl, ground, 10, 0.8f, 6);
                    lvl.playSound(null, ground.x, ground.y, ground.z, SoundEvents.GENERIC_EXPLODE.value(),
                            SoundSource.PLAYERS, 0.6f, 1.3f);
                    for (LivingEntity e : around(player, ground, REND_PLUNGE_RADIUS)) {
                        dealHit(player, e, REND_PLUNGE_DAMAGE + b,
                                e == target ? 0.12f : WOUND_REND_SPLASH, true);
                    }
                }
            });

            // enterForm runs after the scheduling, so the ground hits above carry undoubled wound
            // shares while the later timed hits get doubled ones; it also empties the gauge.
            if (form) enterForm(player);
        });
        // Returns true once a target was found, even if the windup callback later aborts.
        return true;
    }

    /** Кровавые следы разрезов на земле вокруг точки. */
    private static void drawFloorClaws(ServerLevel level, Vec3 center, double radius, int count) {
        // Each of the count slashes sits at a random angle, 40% to 90% of radius from the centre,
        // and runs tangentially because fwd is dir turned 90° in the horizontal plane.
        for (int i = 0; i < count; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 at = center.add(dir.scale(radius * (0.4 + 0.5 * level.random.nextDouble())))
                    .add(0, 0.08, 0);
            Vec3 fwd = new Vec3(-dir.z, 0, dir.x);
            // Цвета чередуются по индексу.
            com.lanletix.sealedsouls.vfx.RibbonUtil.slash(level, at.subtract(fwd.scale(1.2)), fwd,
                    new Vec3(0, 1, 0), 1.6f + level.random.nextFloat() * 0.6f,
                    i % 2 == 0 ? VFX_CRIMSON : VFX_SLASH_GLOW, -1, (byte) 0, 16,
                    i, i % 2 == 0);
        }
    }

    private static List<LivingEntity> around(ServerPlayer player, Vec3 center, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 1.0), e1 -> isEnemy(player, e1))) {
            if (e.position().distanceTo(center) <= radius + e.getBbWidth() * 0.5) out.add(e);
        }
        return out;
    }

    // ══════════════════════ Вскрытие ран ══════════════════════

    private static final double OPEN_RANGE = 8.0;
    /**
     * Each removed mark costs the target 10 plus half of bonus; the sweep, ring and crystal hits
     * use only 30% of bonus.
     */
    private static final float OPEN_PER_WOUND = 10f;
    private static final float OPEN_SWEEP = 4f;
    private static final float OPEN_RING = 4f;
    private static final float OPEN_CRYSTALS = 6f;
    private static final double OPEN_AREA_RADIUS = 3.5;

    /** Доля бонуса защиты за сорванную метку. */
    private static final float OPEN_WOUND_BONUS_SHARE = 0.5f;

    /** Доля бонуса защиты в площадных ударах. */
    private static final float OPEN_AREA_BONUS_SHARE = 0.3f;

    /**
     * Spacing in ticks between consecutive steps of the Open sequence.
     */
    private static final int OPEN_STEP_TICKS = 3;

    /** Сигнатура «orb_blood»: 25% урона по цели лечит Кларет. */
    private static final float SIG_BLOOD_HEAL = 0.25f;

    private static boolean useOpen(ServerPlayer player, Ability ability) {
        // Only enemies holding at least one full mark from this caster can be selected, so without
        // one the cast fails with the no_wounds message.
        LivingEntity target = TargetUtil.lookedAt(player, OPEN_RANGE,
                e -> isEnemy(player, e) && getWound(player, e) >= 1f);
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.claret.no_wounds"), true);
            return false;
        }

        ServerLevel level = (ServerLevel) player.level();
        // Marks are removed at cast time, so wounds is fixed for the whole sequence; every delayed
        // hit below passes 0 wound and adds none back.
        int wounds = takeFullWounds(player, target);
        // Gauge gain is flat, regardless of how many marks were taken.
        addCrimson(player, CRIMSON_ON_OPEN);
        float b = bonus(player);
        boolean heal = com.lanletix.sealedsouls.accessory.AccessoryResonance
                .hasSignature(player, "orb_blood");
        // Snapshot of health plus absorption, compared after the crystal step to measure the total
        // loss for the orb_blood heal.
        float healthBefore = target.getHealth() + target.getAbsorptionAmount();

        // Проекция наносит по удару с разных сторон за каждую сорванную метку.
        {
            Vec3 home = player.position();
            Vec3 c = target.getBoundingBox().getCenter();
            // Угол от цели к игроку по горизонтали, в градусах.
            double a0 = Math.atan2(-(home.x - c.x), home.z - c.z) * Mth.RAD_TO_DEG;
            com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath path = com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                    .from(home, c);
            for (int i = 0; i < wounds; i++) {
                path.strikeAround(target, a0 + i * 135); // каждая метка — удар с нового угла
            }
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player,
                    path.to(home, player.getEyePosition().add(player.getLookAngle())),
                    3, VFX_CRIMSON, VFX_SLASH_GLOW);
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.0f, 0.6f);

        // Сначала удары за метки, затем размах, кольцо и кристаллы — каждые OPEN_STEP_TICKS.
        final int sweepAt = (wounds + 1) * OPEN_STEP_TICKS;
        final int ringAt = sweepAt + OPEN_STEP_TICKS;
        final int crystalsAt = ringAt + OPEN_STEP_TICKS;
        com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level, crystalsAt + 2, (lvl, t) -> {
            // Only the level check guards the whole callback, so the area steps still run after
            // the target dies, centred on its last position.
            if (!isClaret(player) || target.level() != lvl) return;
            Vec3 tc = target.getBoundingBox().getCenter();
            Vec3 viewer = player.getEyePosition();
            // Mark hits fire on multiples of 3 up to wounds × 3, k counts them from 1, and the
            // last one (k == wounds) gets the stronger camera shake.
            if (t > 0 && t <= wounds * OPEN_STEP_TICKS && t % OPEN_STEP_TICKS == 0 && target.isAlive()) {
                int k = t / OPEN_STEP_TICKS;
                // Cut length, angle and particle counts grow with k, so later marks look heavier.
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, tc, viewer, 1.6f + 0.35f * k, 30 + 60f * k,
                        VFX_CRIMSON, VFX_BRIGHT, 8, 0, k % 2 == 0);
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 0, tc, viewer, 1.2f + 0.3f * k, 30 + 60f * k + 90,
                        VFX_BRIGHT, -1, 5, 1, k % 2 == 1);
                com.lanletix.sealedsouls.vfx.ShapeFx.cubes(lvl, tc, 0.7f + 0.2f * k, 4 + k * 2,
                        VFX_CRIMSON, 10, 0);
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, tc,
                        com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.5f), 14 + k * 4, 0.25);
                com.lanletix.sealedsouls.network.CameraShakePacket.send(player,
                        k == wounds ? 0.8f : 0.35f, 4);
                lvl.playSound(null, tc.x, tc.y, tc.z, SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS, 1.0f, 0.6f + 0.15f * k);
                // Удар за сорванную метку.
                dealHit(player, target, OPEN_PER_WOUND + b * OPEN_WOUND_BONUS_SHARE, 0f, true);
            }
            Vec3 ground = target.position();
            if (t == sweepAt) {
                // Размах по всем вокруг цели.
                com.lanletix.sealedsouls.vfx.RibbonUtil.slash(lvl, ground.add(0, 1.0, 0),
                        viewer.subtract(tc).multiply(-1, 0, -1).normalize(),
                        new Vec3(0, 1, 0), 3.5f, VFX_CRIMSON, VFX_SLASH_GLOW, (byte) 1, 8, 0, false);
                for (LivingEntity e : around(player, ground, OPEN_AREA_RADIUS)) {
                    dealHit(player, e, OPEN_SWEEP + b * OPEN_AREA_BONUS_SHARE, 0f, true);
                }
            } else if (t == ringAt) {
                com.lanletix.sealedsouls.vfx.RibbonUtil.ring(lvl, (byte) 0, ground.add(0, 0.4, 0),
                        3.5f, 6, VFX_CRIMSON, VFX_SLASH_GLOW, 9, 0);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, ground.add(0, 0.05, 0),
                        0.6f, 3.5f, VFX_CRIMSON, 10, 0);
                for (LivingEntity e : around(player, ground, OPEN_AREA_RADIUS)) {
                    dealHit(player, e, OPEN_RING + b * OPEN_AREA_BONUS_SHARE, 0f, true);
                }
            } else if (t == crystalsAt) {
                // Six pillars 60° apart on a 1.9-block ring, alternating heights 1.1 and 1.6.
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3.0 + 0.3;
                    Vec3 p = ground.add(Math.cos(a) * 1.9, 0, Math.sin(a) * 1.9);
                    com.lanletix.sealedsouls.vfx.ShapeFx.pillar(lvl, p, 1.1f + (i % 2) * 0.5f, 0.85f,
                            VFX_CRIMSON, 18, i);
                }
                com.lanletix.sealedsouls.vfx.ShapeFx.cubes(lvl, ground.add(0, 1, 0), 2.2f, 14,
                        VFX_CRIMSON, 16, 2);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, ground.add(0, 0.05, 0),
                        0.5f, 4.0f, VFX_DARK, 12, 0);

                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, ground.add(0, 0.8, 0),
                        com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_SLASH_GLOW, 1.2f), 20, 0.3);
                com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(lvl, ground, 10, 0.8f, 6);
                lvl.playSound(null, ground.x, ground.y, ground.z,
                        SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.2f, 0.6f);

                for (LivingEntity e : around(player, ground, OPEN_AREA_RADIUS)) {
                    dealHit(player, e, OPEN_CRYSTALS + b * OPEN_AREA_BONUS_SHARE, 0f, true);
                }
                if (heal) {
                    // Counts all loss since the cast, including the mark hits and any other damage
                    // the target took meanwhile. Example: 40 before and 12 after heals 28 × 0.25 =
                    // 7; if the target ended higher, the max gives no heal.
                    float dealt = Math.max(0, healthBefore
                            - (target.getHealth() + target.getAbsorptionAmount()));
                    if (dealt > 0) player.heal(dealt * SIG_BLOOD_HEAL);
                }
            }
        });
        return true;
    }

    // ══════════════════════ Кровавая жатва ══════════════════════

    private static final double HARVEST_DISTANCE = 10.0;
    /**
     * Ten ticks out and ten back; the hit radius is tested around a point half a block below the
     * scythe's drawn position.
     */
    private static final int HARVEST_OUT_TICKS = 10;
    private static final int HARVEST_BACK_TICKS = 10;
    private static final double HARVEST_HIT_RADIUS = 1.6;
    /** Доля бонуса защиты — каждый из двух проходов. */
    private static final float HARVEST_BONUS_SHARE = 0.5f;

    private static boolean useHarvest(ServerPlayer player, Ability ability) {
        ServerLevel level = (ServerLevel) player.level();

        // Куда долетит коса: до первой стены.
        Vec3 start = player.getEyePosition().subtract(0, 0.4, 0);
        Vec3 look = player.getLookAngle();
        Vec3 far = start.add(look.scale(HARVEST_DISTANCE));
        var hitWall = level.clip(new net.minecraft.world.level.ClipContext(start, far,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // On a block hit the turning point is pulled back half a block along the look vector, so
        // the scythe turns in front of the wall.
        if (hitWall.getType() == HitResult.Type.BLOCK) {
            far = hitWall.getLocation().subtract(look.scale(0.5));
        }

        final Vec3 turn = far;
        // Each pass deals the ability's base damage plus half of bonus.
        float damage = ability.getBaseDamage() + bonus(player) * HARVEST_BONUS_SHARE;
        // Separate sets per pass let each enemy be struck at most once going out and once coming
        // back.
        java.util.Set<java.util.UUID> hitOut = new java.util.HashSet<>();
        java.util.Set<java.util.UUID> hitBack = new java.util.HashSet<>();

        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1.0f, 0.6f);

        com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level,
                HARVEST_OUT_TICKS + HARVEST_BACK_TICKS + 1, (lvl, t) -> {
            if (!isClaret(player) || player.level() != lvl) return;
            // t 0..10 is outbound with the turn at 10, and 11..20 is inbound.
            boolean back = t > HARVEST_OUT_TICKS;
            Vec3 pos;
            if (back) {
                // The return interpolates toward the player's eye point on each tick, so the
                // scythe follows her if she moves. Example: t = 15 is halfway back.
                pos = turn.lerp(player.getEyePosition().subtract(0, 0.4, 0),
                        (t - HARVEST_OUT_TICKS) / (double) HARVEST_BACK_TICKS);
            } else {
                pos = start.lerp(turn, t / (double) HARVEST_OUT_TICKS);
            }

            // Коса крутится в горизонтали: два полумесяца в противоположные стороны.
            double a = t * 100.0 * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Math.sin(a), 0, Math.cos(a));
            com.lanletix.sealedsouls.vfx.RibbonUtil.slash(lvl, pos, fwd, new Vec3(0, 1, 0),
                    1.9f, VFX_CRIMSON, VFX_SLASH_GLOW, (byte) 1, 3, 0, false);
            com.lanletix.sealedsouls.vfx.RibbonUtil.slash(lvl, pos, fwd.scale(-1), new Vec3(0, 1, 0),
                    1.5f, VFX_SLASH_GLOW, -1, (byte) 0, 3, 0, false);
            lvl.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(
                            VFX_CRIMSON, VFX_DARK, 1.0f), pos.x, pos.y, pos.z,
                    4, 0.25, 0.1, 0.25, 0);

            if (t == HARVEST_OUT_TICKS) {
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, pos,
                        com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.2f), 12, 0.2);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, pos, 0.3f, 1.8f, VFX_CRIMSON, 8, 0);
            } else if (t == HARVEST_OUT_TICKS + HARVEST_BACK_TICKS) {
                // Коса вернулась в руку.
                com.lanletix.sealedsouls.vfx.VfxUtil.ringBurst(lvl, player.position().add(0, 0.1, 0),
                        1.0, com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_CRIMSON, 1.0f), 0.15);
                lvl.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                        SoundSource.PLAYERS, 0.8f, 1.2f);
            }
            // Sweep sound every fourth tick along the flight.
            if (t % 4 == 0) {
                lvl.playSound(null, pos.x, pos.y, pos.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 0.4f, 1.4f);
            }

            java.util.Set<java.util.UUID> done = back ? hitBack : hitOut;
            for (LivingEntity e : around(player, pos.subtract(0, 0.5, 0), HARVEST_HIT_RADIUS)) {
                // Set.add returns false for a UUID already hit, which skips repeat hits within the
                // same pass.
                if (!done.add(e.getUUID())) continue;
                dealHit(player, e, damage, WOUND_HARVEST, true);
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, e.getBoundingBox().getCenter(),
                        com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_SLASH_GLOW, 1.0f), 8, 0.15);
            }
        });
        return true;
    }

    // ══════════════════════ Ответная проекция ══════════════════════

    /** Заряды уклонения: база плюс бонусы аксессуаров и сигнатуры «orb_moon». */
    private static int evadeMaxCharges(Player player) {
        // Example: one extra charge from accessories plus the orb_moon signature gives 2 + 1 + 1 =
        // 4.
        return 2
                + com.lanletix.sealedsouls.accessory.AccessoryMechanics.extraCharges(player)
                + (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_moon") ? 1 : 0);
    }

    private static final double EVADE_DISTANCE = 4.0;

    /** Окно идеального уклонения после рывка. */
    private static final long EVADE_IFRAME_TICKS = 8;

    private static final int EVADE_MAX_CHARGES = 2;
    /**
     * Base regen per charge, 120 ticks, before AbilityChargeUtil's cooldown reduction.
     */
    private static final int EVADE_CHARGE_TICKS = 120; // 6с

    /**
     * Tick until which a hit on the player counts as a perfect evade; tryPerfectEvade treats the
     * bound as inclusive.
     */
    private static final java.util.Map<java.util.UUID, Long> EVADE_IFRAME_UNTIL = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Where each dash started; the counter projection strikes from here.
     */
    private static final java.util.Map<java.util.UUID, Vec3> EVADE_ORIGIN = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Players whose counter already fired in the current window; each new dash removes its entry.
     */
    private static final java.util.Set<java.util.UUID> EVADE_PERFECT_DONE = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Current charges per player; a missing entry reads as full through getEvadeCharges.
     */
    private static final java.util.Map<java.util.UUID, Integer> EVADE_CHARGES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Tick at which the next charge returns; missing when no regen is pending.
     */
    private static final java.util.Map<java.util.UUID, Long> EVADE_NEXT = new java.util.concurrent.ConcurrentHashMap<>();

    public static int getEvadeCharges(Player player) {
        // A player who never dashed reads as fully charged without needing an entry.
        return EVADE_CHARGES.getOrDefault(player.getUUID(), evadeMaxCharges(player));
    }

    private static void tickEvadeCharges(ServerPlayer player, long now) {
        java.util.UUID id = player.getUUID();
        Long next = EVADE_NEXT.get(id);
        // Without an entry no regen is pending, and with one nothing happens before its tick.
        if (next == null || now < next) return;
        // Adds one charge capped at the current maximum, so a maximum lowered below the stored
        // count clamps it down here.
        int charges = Math.min(evadeMaxCharges(player), getEvadeCharges(player) + 1);
        EVADE_CHARGES.put(id, charges);
        // The timer restarts from now while still short of the maximum, so charges return one by
        // one. Example at base 120: spending both charges around tick 1000 returns one at 1120 and
        // the second at 1240.
        if (charges < evadeMaxCharges(player)) {
            EVADE_NEXT.put(id, now + AbilityChargeUtil.applyCooldownReduction(player, EVADE_CHARGE_TICKS));
        } else {
            EVADE_NEXT.remove(id);
        }
        sendStateSync(player);
    }

    private static boolean useEvade(ServerPlayer player, Ability ability) {
        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        java.util.UUID id = player.getUUID();

        int charges = getEvadeCharges(player);
        // With no charge the cast fails with a message before any mana is touched.
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.claret.no_evade_charges"), true);
            return false;
        }
        int manaCost = AbilityManager.getFinalManaCost(player, ability);
        // Mana is consumed inside this method; on failure nothing else changes and the charge
        // stays.
        if (!PlayerStatsData.consumeMana(player, manaCost)) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.not_enough_mana",
                    manaCost, PlayerStatsData.getCurrentMana(player)), true);
            return false;
        }

        // The regen timer starts only when spending from full; otherwise it is already running and
        // is left alone.
        if (charges >= evadeMaxCharges(player)) {
            EVADE_NEXT.put(id, now + AbilityChargeUtil.applyCooldownReduction(player, EVADE_CHARGE_TICKS));
        }
        EVADE_CHARGES.put(id, charges - 1);

        // Рывок по горизонтали: ищем самую дальнюю свободную точку.
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        if (dir.lengthSqr() < 1e-4) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();

        Vec3 origin = player.position();
        double travel = 0;
        // Scans from the full distance (4 times the dashRange factor) downward in 0.25 steps and
        // takes the first offset whose moved bounding box is free; if no tested offset fits,
        // travel stays 0.
        for (double d = EVADE_DISTANCE * com.lanletix.sealedsouls.accessory.AccessoryMechanics
                .dashRange(player); d >= 0; d -= 0.25) {
            if (level.noCollision(player,
                    player.getBoundingBox().move(dir.scale(d)))) {
                travel = d;
                break;
            }
        }
        Vec3 dest = origin.add(dir.scale(travel));

        EVADE_ORIGIN.put(id, origin);
        // The window covers the dash tick and the 8 ticks after it.
        EVADE_IFRAME_UNTIL.put(id, now + EVADE_IFRAME_TICKS);
        // Re-arms the counterattack for this dash.
        EVADE_PERFECT_DONE.remove(id);

        // Teleports, then clears fall distance and velocity; hurtMarked sends the zeroed motion to
        // the client.
        player.teleportTo(dest.x, dest.y, dest.z);
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        com.lanletix.sealedsouls.vfx.FeelUtil.dash(player, origin, dest, VFX_CRIMSON);

        // След рывка.
        if (travel > 0.5) {
            com.lanletix.sealedsouls.vfx.RibbonUtil.dashTrail(player, origin, dest,
                    3, VFX_CRIMSON, 8);
        }
        com.lanletix.sealedsouls.vfx.ShapeFx.ring(level, origin.add(0, 0.05, 0),
                0.3f, 1.4f, VFX_DARK, 8, 0);
        level.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(
                        VFX_CRIMSON, VFX_DARK, 0.9f), origin.x, origin.y + 0.8, origin.z,
                10, 0.3, 0.4, 0.3, 0.05);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5f, 1.8f);

        // Syncs right away so the HUD shows the spent charge and the regen timer.
        sendStateSync(player);
        return true;
    }

    /**
     * Зовётся из LivingIncomingDamageEvent: если по игроку ударили в окне после рывка —
     * идеальное уклонение. Возвращает true, если удар надо отменить.
     */
    private static boolean tryPerfectEvade(ServerPlayer player, LivingEntity attacker) {
        Long until = EVADE_IFRAME_UNTIL.get(player.getUUID());
        long now = player.level().getGameTime();
        // Outside the window, or with no dash recorded, the hit proceeds normally.
        if (until == null || now > until) return false;

        // The first hit in the window triggers the counter; later hits in the same window are
        // still cancelled but trigger nothing.
        if (!EVADE_PERFECT_DONE.add(player.getUUID())) return true; // ответ — один раз за окно

        ServerLevel level = (ServerLevel) player.level();
        // Falls back to the current position if no dash origin was recorded.
        Vec3 origin = EVADE_ORIGIN.getOrDefault(player.getUUID(), player.position());

        com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, origin, VFX_BRIGHT, 16, true);
        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 1.7f);
        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.ability.claret.perfect_evade"), true);

        // The counter is skipped for an attacker that isEnemy rejects, such as a dead one or the
        // owner's summon, but the hit is still cancelled.
        if (attacker != null && isEnemy(player, attacker)) {
            // Проекция бьёт обидчика с места, откуда был рывок.
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player,
                    com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                            .from(origin, attacker.getBoundingBox().getCenter())
                            .strike(attacker, origin)
                            .to(origin, attacker.getBoundingBox().getCenter()),
                    3, VFX_CRIMSON, VFX_BRIGHT);

            // Example: a bonus of 6.5 gives 6 + 3.25 = 9.25.
            float damage = 6f + bonus(player) * 0.5f;
            // The 4-tick schedule acts only at t == 3, after rechecking attacker life, level and
            // the caster's character.
            com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level, 4, (lvl, t) -> {
                if (t != 3 || !attacker.isAlive() || attacker.level() != lvl
                        || !isClaret(player)) return;
                Vec3 ac = attacker.getBoundingBox().getCenter();
                com.lanletix.sealedsouls.vfx.RibbonUtil.dashTrail(player, origin,
                        attacker.position(), 3, VFX_CRIMSON, 9);
                // Крестовый разрез по обидчику.
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, ac, player.getEyePosition(),
                        2.0f, 45, VFX_CRIMSON, VFX_BRIGHT, 8, 0, false);
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(lvl, (byte) 1, ac, player.getEyePosition(),
                        2.0f, -45, VFX_CRIMSON, VFX_BRIGHT, 8, 1, true);
                com.lanletix.sealedsouls.vfx.ShapeFx.cubes(lvl, ac, 0.9f, 6, VFX_CRIMSON, 10, 1);
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, ac,
                        com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.3f), 16, 0.25);
                lvl.playSound(null, ac.x, ac.y, ac.z, SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS, 1.0f, 0.9f);
                dealHit(player, attacker, damage, WOUND_COUNTER, true);
            });
        }
        return true;
    }

    // ══════════════════════ Цепи крови ══════════════════════

    private static final double CHAINS_RANGE = 10.0;
    private static final int CHAINS_TARGETS = 3;
    private static final int CHAINS_PULL_TICKS = 8;
    private static final double CHAINS_STOP_DISTANCE = 2.0;
    /** Доля бонуса защиты. */
    private static final float CHAINS_BONUS_SHARE = 0.3f;

    /** Длительность замедления от цепей (2с). */
    private static final int CHAINS_SLOW_TICKS = 40;

    private static boolean useChains(ServerPlayer player, Ability ability) {
        ServerLevel level = (ServerLevel) player.level();

        // Search centres on the player within 10 blocks; with no enemy the cast fails with a
        // message.
        List<LivingEntity> targets = around(player, player.position(), CHAINS_RANGE);
        if (targets.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.no_target_in_range"), true);
            return false;
        }
        targets.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        // Keeps the three nearest; subList is a view, which the next line copies so the callback
        // keeps its own list.
        if (targets.size() > CHAINS_TARGETS) targets = targets.subList(0, CHAINS_TARGETS);

        List<LivingEntity> chained = new ArrayList<>(targets);
        float damage = ability.getBaseDamage() + bonus(player) * CHAINS_BONUS_SHARE;
        for (LivingEntity e : chained) {
            // resetFrames is false, so this hit leaves the target's current invulnerability window
            // as it is.
            dealHit(player, e, damage, 0f, false);
            // Amplifier 1 is Slowness II for 40 ticks, credited to the player.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHAINS_SLOW_TICKS, 1), player);
            // Замок на цели.
            com.lanletix.sealedsouls.vfx.ShapeFx.lock(level, e.getBoundingBox().getCenter(),
                    Math.max(0.8f, e.getBbHeight() * 0.6f), false, VFX_CRIMSON, 16, 0);
        }

        // Силуэт броска цепей.
        com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, player.position(), player.getYRot(),
                VFX_CRIMSON, VFX_DARK, 10, (byte) 2, (byte) 1);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE,
                SoundSource.PLAYERS, 1.2f, 0.6f);

        // Цепи стягивают цели к игроку.
        com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level, CHAINS_PULL_TICKS, (lvl, t) -> {
            // Each tick the callback stops entirely if the caster is no longer Claret or changed
            // level; targets that died or left are skipped one by one.
            if (!isClaret(player) || player.level() != lvl) return;
            Vec3 chest = player.position().add(0, 1.1, 0);
            // left = 8 - t, so the first tick divides the remaining path by 8 and the last by 1.
            int left = CHAINS_PULL_TICKS - t;
            for (LivingEntity e : chained) {
                if (!e.isAlive() || e.level() != lvl) continue;
                Vec3 ec = e.getBoundingBox().getCenter();
                // Цепь рисуется через тик.
                if (t % 2 == 0) {
                    drawChain(lvl, chest, ec, t);
                }
                if (t == CHAINS_PULL_TICKS - 1) { // последний тик — вспышка на цели
                    com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, ec,
                            com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.1f), 10, 0.2);
                }
                Vec3 away = new Vec3(e.getX() - player.getX(), 0, e.getZ() - player.getZ());
                // A target standing exactly on the player has no direction and is not pulled.
                if (away.lengthSqr() < 1e-4) continue;
                // The destination is 2 blocks from the player on the target's side, recomputed
                // each tick from her current position.
                Vec3 dest = player.position().add(away.normalize().scale(CHAINS_STOP_DISTANCE));
                Vec3 toDest = dest.subtract(e.position());
                // Within 0.3 blocks horizontally of the destination the target is left alone for
                // that tick.
                if (toDest.horizontalDistance() < 0.3) continue;
                // Остаток пути делится на оставшиеся тики.
                Vec3 step = toDest.scale(1.0 / Math.max(1, left));
                // When pullTarget returns true for a target, the velocity set below is skipped for
                // it.
                if (com.lanletix.sealedsouls.network.ClientMotionPacket.pullTarget(e, dest,
                        (float) step.length(), 0.6f)) {
                    continue;
                }
                // Vertical speed is at least 0.05, even when the step points downward.
                e.setDeltaMovement(step.x, Math.max(step.y, 0.05), step.z);
                e.hurtMarked = true;
            }
        });
        return true;
    }

    /**
     * Цепь из частиц между двумя точками. Провис уменьшается по мере подтяга.
     */
    private static void drawChain(ServerLevel level, Vec3 from, Vec3 to, int t) {
        double len = from.distanceTo(to);
        // Example: points 7 blocks apart give 20 links and 21 particles; the sag is 0.5 at t = 0
        // and 0.125 at t = 6, deepest at the middle through sin(π·u).
        int links = Math.max(2, (int) (len / 0.35));
        double sag = 0.5 * (1.0 - t / (double) CHAINS_PULL_TICKS); // провис убывает
        for (int i = 0; i <= links; i++) {
            double u = i / (double) links;
            Vec3 p = from.lerp(to, u).subtract(0, sag * Math.sin(Math.PI * u), 0);
            level.sendParticles(com.lanletix.sealedsouls.vfx.VfxUtil.dust(
                    i % 2 == 0 ? VFX_CRIMSON : VFX_DARK, 0.9f), p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    // ══════════════════════ Багровый приговор ══════════════════════

    /** Длительность уязвимости после ульты. */
    private static final long ULT_VULN_TICKS = 120; // 6с

    /** Множитель на урон, полученный уязвлённым от Кларет. */
    private static final float ULT_VULN_MULT = 1.2f;

    private static final double ULT_RADIUS = 8.0;
    private static final float ULT_CUT_DAMAGE = 6f;
    /** Доля бонуса защиты для разрезов проекций. */
    private static final float ULT_CUT_BONUS_SHARE = 0.5f;

    /**
     * Four ticks of windup, then the blast fires 16 ticks after the cuts.
     */
    private static final int ULT_WINDUP_TICKS = 4;
    private static final int ULT_BLAST_DELAY = 16;

    /** Максимум целей для фантомов. */
    private static final int ULT_PHANTOM_TARGETS = 6;

    /**
     * Ult debuff record: which player's damage it boosts and the last tick it applies.
     */
    private static final class Vuln {
        final java.util.UUID owner;
        final long until;

        Vuln(java.util.UUID owner, long until) {
            this.owner = owner;
            this.until = until;
        }
    }

    /**
     * Keyed by target UUID, so a new ult overwrites an earlier record on the same target,
     * whichever player placed it.
     */
    private static final java.util.Map<java.util.UUID, Vuln> VULN = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean useBrand(ServerPlayer player, Ability ability) {
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_AMBIENT,
                SoundSource.PLAYERS, 0.6f, 1.5f);

        com.lanletix.sealedsouls.vfx.FeelUtil.windup(player, ULT_WINDUP_TICKS, VFX_CRIMSON, () -> {
            // The cuts hit every enemy within 8 blocks of where the player stands after the
            // windup, with 6 plus half of bonus and no wound.
            if (!isClaret(player)) return;
            Vec3 home = player.position();
            List<LivingEntity> hitList = around(player, home, ULT_RADIUS);
            float cut = ULT_CUT_DAMAGE + bonus(player) * ULT_CUT_BONUS_SHARE;
            for (LivingEntity e : hitList) {
                dealHit(player, e, cut, 0f, true);
                // Каждой цели — свой разрез под случайным углом.
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(level, (byte) 1, e.getBoundingBox().getCenter(),
                        player.getEyePosition(), 1.5f, player.getRandom().nextFloat() * 180,
                        VFX_CRIMSON, VFX_SLASH_GLOW, 8, 0, player.getRandom().nextBoolean());
            }
            com.lanletix.sealedsouls.vfx.RibbonUtil.ring(level, (byte) 1, home.add(0, 1.0, 0),
                    6.4f, 8, VFX_CRIMSON, VFX_SLASH_GLOW, 10, player.getYRot() * Mth.DEG_TO_RAD);
            // Шесть теней по кругу, лицом к центру.
            for (int k = 0; k < 6; k++) {
                // Six silhouettes 60° apart and 4 blocks out, starting from the player's yaw;
                // adding 180° to each yaw turns it toward the centre.
                double ang = player.getYRot() * Mth.DEG_TO_RAD + k * Math.PI / 3.0;
                Vec3 at = home.add(-Math.sin(ang) * 4.0, 0, Math.cos(ang) * 4.0);
                com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, at,
                        (float) (ang * Mth.RAD_TO_DEG) + 180f, VFX_CRIMSON, VFX_DARK, 16, (byte) 5, (byte) 1);
            }
            drawFloorClaws(level, home, 6.4, 8);
            drawUltPhantoms(player, hitList);
            com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(level, home, 14, 0.8f, 8);
            // Blast damage (base damage plus the full bonus) is fixed now, but the blast area is
            // found at fire time around where the player is then.
            float blast = ability.getBaseDamage() + bonus(player);
            com.lanletix.sealedsouls.vfx.VfxUtil.schedule(level, ULT_BLAST_DELAY + 1, (lvl, t) -> {
                // The 17-tick schedule acts only at t == 16, and only if the player is still
                // Claret and in the same level.
                if (t != ULT_BLAST_DELAY || !isClaret(player) || player.level() != lvl) return;
                Vec3 c = player.position();
                // Столп, цветок, кольца и кубы вокруг игрока.
                com.lanletix.sealedsouls.vfx.ShapeFx.pillar(lvl, c, 9f, 2.8f, VFX_CRIMSON, 20, 0);
                com.lanletix.sealedsouls.vfx.ShapeFx.flower(lvl, c.add(0, 0.06, 0), 8f, 12, VFX_CRIMSON, VFX_BRIGHT, 24, 0);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, c.add(0, 0.05, 0), 0.5f, 8f, VFX_CRIMSON, 14, 0);
                com.lanletix.sealedsouls.vfx.ShapeFx.ring(lvl, c.add(0, 0.05, 0), 0.5f, 4.8f, VFX_BRIGHT, 10, 4);
                com.lanletix.sealedsouls.vfx.ShapeFx.cubes(lvl, c.add(0, 1.5, 0), 4f, 20, VFX_CRIMSON, 18, 2);
                // Ударная волна, столб частиц, вспышка, тряска и звук взрыва.
                com.lanletix.sealedsouls.vfx.VfxUtil.shockwave(lvl, c.add(0, 0.1, 0), ULT_RADIUS, 10,
                        com.lanletix.sealedsouls.vfx.VfxUtil.dust(VFX_DARK, 1.5f));
                com.lanletix.sealedsouls.vfx.VfxUtil.column(lvl, c, 6.0, com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.6f));
                com.lanletix.sealedsouls.vfx.VfxUtil.burst(lvl, c.add(0, 1.2, 0),
                        com.lanletix.sealedsouls.vfx.VfxUtil.dustFade(VFX_BRIGHT, VFX_CRIMSON, 1.8f), 30, 0.4);
                com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, c, player.getYRot(), VFX_CRIMSON, VFX_DARK, 16, (byte) 4, (byte) 1);
                com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(lvl, c, 16, 1.2f, 12);
                lvl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.7f);
                lvl.playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.WITHER_BREAK_BLOCK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
                // Survivors become vulnerable for 120 ticks from the blast; a target the blast
                // kills gets no record.
                long until = lvl.getGameTime() + ULT_VULN_TICKS;
                for (LivingEntity e : around(player, c, ULT_RADIUS)) {
                    dealHit(player, e, blast, WOUND_ULT, true);
                    if (e.isAlive()) VULN.put(e.getUUID(), new Vuln(player.getUUID(), until));
                }
            });
        });
        return true;
    }

    /**
     * Фантомы обходят задетых врагов по кругу; при трёх и более целях — ещё и обратным проходом.
     */
    private static void drawUltPhantoms(ServerPlayer player, List<LivingEntity> hitList) {
        List<LivingEntity> ring = new ArrayList<>();
        // Only targets still alive after the cuts join the ring; with none, no phantom is drawn.
        for (LivingEntity e : hitList) if (e.isAlive()) ring.add(e);
        if (ring.isEmpty()) return;
        // Sorted by atan2 angle around the player from -π to π, so the phantom sweeps in angular
        // order. The cap below keeps the first six by angle, not the six nearest.
        ring.sort((x, y) -> Double.compare(
                Math.atan2(x.getZ() - player.getZ(), x.getX() - player.getX()),
                Math.atan2(y.getZ() - player.getZ(), y.getX() - player.getX())));
        if (ring.size() > ULT_PHANTOM_TARGETS) ring = ring.subList(0, ULT_PHANTOM_TARGETS);

        Vec3 home = player.position();
        Vec3 look = player.getEyePosition().add(player.getLookAngle());
        // Прямой проход по целям в порядке угла.
        com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath path = com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                .from(home, ring.get(0).getBoundingBox().getCenter());
        // Each strike starts from the previous point of the path, chaining target to target.
        for (LivingEntity e : ring) path.strike(e, path.last());
        com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player, path.to(home, look),
                2, VFX_CRIMSON, VFX_SLASH_GLOW);
        // Обратный проход по тем же целям.
        if (ring.size() >= 3) {
            com.lanletix.sealedsouls.vfx.RibbonUtil.PhantomPath back = com.lanletix.sealedsouls.vfx.RibbonUtil.path()
                    .from(home, ring.get(ring.size() - 1).getBoundingBox().getCenter());
            for (int i = ring.size() - 1; i >= 0; i--) back.strike(ring.get(i), back.last());
            com.lanletix.sealedsouls.vfx.RibbonUtil.phantom(player, back.to(home, look),
                    2, VFX_SLASH_GLOW, VFX_BRIGHT);
        }
    }

    /** Множитель урона Кларет по цели, уязвлённой её ультой. */
    private static float vulnerabilityMultiplier(Player attacker, LivingEntity target) {
        Vuln v = VULN.get(target.getUUID());
        // Only the record's owner gets the boost; other players' hits on the same target are
        // unchanged.
        if (v == null || !v.owner.equals(attacker.getUUID())) return 1f;
        // Expired records are removed lazily here; tickLevel purges those this check never meets,
        // 200 ticks after they end.
        if (target.level().getGameTime() > v.until) {
            VULN.remove(target.getUUID());
            return 1f;
        }
        return ULT_VULN_MULT;
    }

    /**
     * Двойной крит: шанс крита сверх 100% становится шансом второго крита.
     * При 120% каждый удар крит, в 20% — дважды.
     */
    public static boolean rollDoubleCrit(Player attacker, double critChance) {
        // Example: a crit chance of 1.2 gives a 0.2 roll; 2.5 caps at 1.0 and always doubles; 1.0
        // or less never does, and neither does a non-Claret attacker.
        if (critChance <= 1.0 || !isClaret(attacker)) return false;
        return attacker.getRandom().nextDouble() < Math.min(1.0, critChance - 1.0);
    }

    // ══════════════════════ Тик ══════════════════════

    public static void tickPlayer(ServerPlayer player) {
        // Non-Claret players are skipped, so their entries in these maps are left as they are.
        if (!isClaret(player)) return;
        long now = player.level().getGameTime();
        // Charges and form expiry update before the state is packed, so a sync sent below reflects
        // this tick.
        tickEvadeCharges(player, now);
        tickForm(player, now);

        // Синк только при изменении шкалы или остатка формы (с шагом 5 тиков).
        long state = ((long) Math.round(getCrimson(player)) << 32) | (formTicksLeft(player) / 5);
        Long sent = SENT.get(player.getUUID());
        if (sent == null || sent != state) {
            SENT.put(player.getUUID(), state);
            sendStateSync(player);
        }
    }

    public static void tickLevel(ServerLevel level) {
        tickWounds(level);
        // Раз в секунду чистим давно истёкшие уязвимости.
        if (!VULN.isEmpty() && level.getGameTime() % 20L == 0) {
            long now = level.getGameTime();
            VULN.values().removeIf(v -> now > v.until + 200);
        }
    }

    /** Состояние для HUD: шкала, тики формы, заряды уклонения и их восстановление. */
    public static void sendStateSync(ServerPlayer player) {
        // Nothing is sent to a disconnected player.
        if (player.hasDisconnected()) return;
        // The packet carries -1 when no charge is regenerating.
        Long evadeNext = EVADE_NEXT.get(player.getUUID());
        // Полное время восстановления заряда с учётом сокращения откатов.
        int evadeRegen = (int) AbilityChargeUtil.applyCooldownReduction(player, EVADE_CHARGE_TICKS);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.lanletix.sealedsouls.network.SyncClaretStatePacket(
                        Math.round(getCrimson(player)), formTicksLeft(player), formTicks(player), getEvadeCharges(player),
                        evadeMaxCharges(player), evadeNext != null ? evadeNext : -1, evadeRegen));
    }

    public static void clearPlayerState(ServerPlayer player) {
        java.util.UUID id = player.getUUID();
        // Removes every per-player entry, so later reads fall back to defaults: empty gauge, no
        // form, full charges. Wounds and vulnerabilities this player placed on others are dropped
        // as well.
        X_COMBO.remove(id);
        X_LAST.remove(id);
        CRIMSON.remove(id);
        FORM_UNTIL.remove(id);
        SENT.remove(id);
        EVADE_IFRAME_UNTIL.remove(id);
        EVADE_ORIGIN.remove(id);
        EVADE_PERFECT_DONE.remove(id);
        EVADE_CHARGES.remove(id);
        EVADE_NEXT.remove(id);
        WOUNDS.values().removeIf(w -> w.owner.equals(id));
        VULN.values().removeIf(v -> v.owner.equals(id));
        // Сбросить HUD на клиенте.
        sendStateSync(player);
    }

    /**
     * Both handlers listen to the same incoming-damage event from opposite sides: one with Claret
     * as the victim, the other with Claret as the source.
     */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {

        private Events() {}

        /** Идеальное уклонение — с высоким приоритетом. */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void onIncoming(LivingIncomingDamageEvent event) {
            // Only a Claret victim, and only damage with a living source entity; damage without
            // one, such as a fall, never triggers the evade.
            if (!(event.getEntity() instanceof ServerPlayer player) || !isClaret(player)) return;
            if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
            // Cancelling discards the whole incoming hit during the window. HIGH priority makes
            // this run before the normal-priority onOutgoing.
            if (tryPerfectEvade(player, attacker)) {
                event.setCanceled(true);
            }
        }

        /** Усиленный урон Кларет по уязвлённым целям. */
        @SubscribeEvent
        public static void onOutgoing(LivingIncomingDamageEvent event) {
            // Claret as the attacker: any damage she causes, not only ability hits, is scaled
            // while the target holds her vulnerability.
            if (!(event.getSource().getEntity() instanceof ServerPlayer player) || !isClaret(player)) return;
            float mult = vulnerabilityMultiplier(player, event.getEntity());
            if (mult != 1f) event.setAmount(event.getAmount() * mult);
        }
    }
}
