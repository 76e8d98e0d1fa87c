/*
 * Defines the Iron Inquisitor character and runs its abilities on the logical server. create
 * builds the Character from seven Ability entries, and useAbility sends an ability id to its
 * handler. Handlers and the public tick methods share per-player state in static concurrent maps
 * keyed by player UUID: sweep charges and combo, block, spear, blade sets, ultimate and bloodlust.
 * Curses, stuns and chain pulls are kept in maps keyed by the target's UUID instead. Sweep, spear
 * and blade damage goes through dealInquisitorDamage, which applies the ultimate's bonuses, adds
 * curse stacks and grants kill rewards; clearPlayerState drops one player's entries and spawned
 * entities.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.entity.FloatingItemArmorStand;
import com.lanletix.sealedsouls.entity.JusticeSpearEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.NonInteractableArmorStand;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SyncSweepChargesPacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.util.AbilityDamage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Rotations;
import net.minecraft.core.particles.ItemParticleOption;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The class has no instance state: every field and nested type is static, so the maps below are
 * shared by all Inquisitor players on the server and keep an entry until a tick method or
 * clearPlayerState removes it.
 */
public class IronInquisitorAbilities {

    // ===== Базовые характеристики персонажа =====
    private static final int    HEALTH      = 34;    // стартовое HP
    /**
     * The base stats on these lines are read only by create, which passes them into the Character;
     * the ability handlers below use their own constants instead.
     */
    private static final int    DAMAGE      = 3;     // базовый урон
    private static final int    MANA        = 140;   // мана
    private static final int    MAX_SUMMONS = 0;     // без питомцев
    private static final double DIFFICULTY  = 3.0;   // сложность

    // ===== Стаки проклятия (пассивка и большинство способностей) =====
    private static final int    CURSE_MAX_STACKS      = 4;
    /**
     * 120 ticks at 20 ticks per second is 6 seconds. tickCurses tests now - lastHitTick > 120, so
     * stacks go off on the 121st tick after the last stack was applied, and every new stack
     * restarts that wait.
     */
    private static final long   CURSE_DECAY_TICKS     = 120L;  // 6 секунд без ударов — снятие стаков с уроном
    /** Магический урон за каждый стак при снятии проклятия. */
    private static final float  CURSE_DAMAGE_PER_STACK = 2.0F;

    // ===== Пассивка "Жажда битвы" =====
    private static final float  BLOODLUST_HEAL_PER_KILL  = 4.0F;
    /**
     * Applied with ADD_MULTIPLIED_BASE in tickBloodlust, so the bonus is this value times the
     * stack count times base speed: three stacks add 0.15 of base movement speed.
     */
    private static final double BLOODLUST_SPEED_PER_STACK = 0.05;  // +5% скорости
    /**
     * onKillByInquisitor caps the stack count here, so a fourth kill within the window only
     * refreshes the timer.
     */
    private static final int    BLOODLUST_MAX_STACKS      = 3;
    /**
     * 100 ticks. Each kill sets the expiry to now + 100, so the stacks last as long as kills keep
     * coming less than 5 seconds apart.
     */
    private static final long   BLOODLUST_DURATION_TICKS  = 5L * 20L;

    // ===== "Размашистый удар" =====
    // 3 заряда, восстановление одного заряда за 3 секунды. Комбо из 3 ударов:
    // повторное нажатие в течение 3 секунд после прошлого удара продолжает комбо.
    // Каждый удар бьёт по области до 4 блоков вперёд и ±1.5 блока поперёк взгляда.
    // Урон: 7 физического (+ бонус от экипировки) + половина этого магическим, "Проклятие" +1.
    // 10% шанс отбросить цель от игрока.
    private static final int    SWEEP_MAX_CHARGES           = 3;
    /**
     * One charge comes back per 60 ticks. This value is also sent to the client as an int in the
     * charge sync packet.
     */
    private static final long   SWEEP_CHARGE_REGEN_TICKS    = 60L;
    private static final int    SWEEP_MANA_PER_HIT          = 10;
    /**
     * If more than 60 ticks pass between sweeps, the next sweep restarts the combo at the first
     * hit.
     */
    private static final long   SWEEP_COMBO_RESET_TICKS     = 60L;
    /**
     * Used twice: to grow the player's bounding box for the entity search, and as the largest
     * allowed forward projection from the eyes in performSweepHit.
     */
    private static final double SWEEP_LENGTH                = 4.0;
    /**
     * Lateral tolerance is this half width plus half the target's width. For a 0.6-wide mob a hit
     * lands up to 1.8 blocks from the aim line.
     */
    private static final double SWEEP_HALF_WIDTH            = 1.5;
    private static final float  SWEEP_PHYSICAL_DAMAGE       = 7.0F;
    /**
     * Added to the physical part only on hitIndex 2, the third combo hit. The magic part is
     * computed from the physical total, so it grows by 1 as well.
     */
    private static final float  SWEEP_HIT3_BONUS_DAMAGE     = 2.0F;  // 3-й удар — +2 урона
    /** Доля магического урона от физического. */
    private static final float  SWEEP_MAGIC_SHARE           = 0.5F;       // 3.5 из 7
    /**
     * Rolled once per target hit, using the level's random source.
     */
    private static final float  SWEEP_KNOCKBACK_CHANCE      = 0.10f;      // 10% шанс отброса
    /**
     * Not a distance in blocks. performSweepHit multiplies it by 0.35 and sets the result as
     * horizontal velocity: 2.0 × 0.35 = 0.7 per tick.
     */
    private static final double SWEEP_KNOCKBACK_DISTANCE    = 2.0;

    // ===== "Блок" =====
    // На 4 секунды перед инквизитором появляется щит: временный щит, замедление.
    // Заблокированные снаряды ранят стрелка, атаки в упор наносят атакующему урон
    // и 1 стак "Проклятия".
    private static final int    BLOCK_DURATION_TICKS = 4 * 20;

    /**
     * Block shield = flat + percent × max HP, rounded. At 34 max HP that is 18 + 1.7 = 19.7, so
     * 20. With the ultimate active the next two constants give 36 + 3.4 = 39.4, so 39.
     */
    private static final float  BLOCK_SHIELD_FLAT        = 18.0F;
    private static final float  BLOCK_SHIELD_PERCENT_MAX_HP = 0.05F;
    private static final float  BLOCK_SHIELD_FLAT_JUDGMENT        = 36.0F;
    private static final float  BLOCK_SHIELD_PERCENT_MAX_HP_JUDGMENT = 0.10F;

    /**
     * tickBlock applies this as −0.40 with ADD_MULTIPLIED_TOTAL, so speed is multiplied by 0.6.
     * During the ultimate it is halved to −0.20, so speed is multiplied by 0.8.
     */
    private static final double BLOCK_SLOW               = 0.40; // 40% замедление
    /**
     * A flat amount dealt by onProjectileBlocked. It does not go through dealInquisitorDamage, so
     * the ultimate's multiplier does not change it.
     */
    private static final float  BLOCK_PROJECTILE_REFLECT_DAMAGE = 4.0F;
    private static final float  BLOCK_MELEE_RETALIATION_DAMAGE  = 3.0F;
    /**
     * onMeleeBlocked adds this many curse stacks through addCurse, so the 4-stack cap still
     * applies.
     */
    private static final int    BLOCK_MELEE_RETALIATION_CURSE   = 1;      // 1 стак проклятия с каждой атакой

    // "Копьё правосудия": бросок копья на 25 блоков. При попадании — 8 урона, рывок
    // инквизитора к цели, ещё 12 урона и 2 стака Проклятия, отброс цели. По блоку — копьё
    // застревает: повторное использование в течение 1.5с притягивает инквизитора к копью и
    // вызывает ударную волну в радиусе 3 блоков.
    private static final double SPEAR_RANGE               = 25.0;
    /**
     * Starting speed in blocks per tick along the look direction. Ignoring gravity, the 25-block
     * range is reached after about 25 / 0.6 ≈ 42 ticks.
     */
    private static final double SPEAR_SPEED               = 0.6;
    /**
     * Subtracted from the vertical velocity once per flight tick before the collision test, so the
     * path bends downward over time.
     */
    private static final double SPEAR_GRAVITY             = 0.01;
    private static final float  SPEAR_HIT_DAMAGE             = 8.0F;
    private static final float  SPEAR_ARRIVAL_DAMAGE         = 12.0F;
    /**
     * Added to the arrival hit before the ultimate's 1.3 multiplier. (12 + 6) × 1.3 = 23.4
     * physical, plus the 5 magic bonus, ignoring equipment.
     */
    private static final float  SPEAR_ARRIVAL_DAMAGE_JUDGEMENT_BONUS = 6.0F; // + 6 в Судном часе
    private static final int    SPEAR_CURSE_ON_HIT           = 2;
    /**
     * onSpearHitEntity scales this by 0.4 into a horizontal velocity of 1.2 per tick, with 0.3
     * upward.
     */
    private static final double SPEAR_KNOCKBACK_DISTANCE      = 3.0;
    /**
     * The window begins when the spear lodges. Both useJusticeSpear and hasAnchoredSpear use <= on
     * the expiry tick, so the recall still works on tick 30.
     */
    private static final long   SPEAR_STUCK_RECALL_WINDOW_TICKS = 30L; // 1.5 с окно повторного нажатия
    /**
     * Radius of a sphere around the spear position. recallToSpear first searches a cube with
     * 6-block sides, then filters by this distance.
     */
    private static final double SPEAR_SHOCKWAVE_RADIUS        = 3.0;
    private static final float  SPEAR_SHOCKWAVE_DAMAGE        = 4.0F;

    // "Цепь проклятия": цель на линии прицела до 15 блоков. 8 маг. урона, "Проклятие" +2.
    // Цель притягивается к инквизитору и оглушается на 2 секунды (3 в Судном часе).
    // Инквизитор получает щит на 5.
    private static final double CHAIN_RANGE            = 15.0;
    /**
     * Maximum forward projection in findAlignedTarget. useCurseChain allows a corridor of 2.0 plus
     * half the target's width.
     */
    private static final float  CHAIN_DAMAGE           = 8.0F;
    private static final int    CHAIN_CURSE_ON_HIT     = 2;
    private static final long   CHAIN_STUN_TICKS       = 2L * 20L;
    /**
     * Used instead of CHAIN_STUN_TICKS while the ultimate is active. The same tick count sets both
     * the STUNNED deadline and the slowness duration.
     */
    private static final long   CHAIN_STUN_TICKS_JUDGEMENT = 3L * 20L;
    /**
     * Cast to int and passed to ShieldManager.addShield together with the literal 10.
     */
    private static final float  CHAIN_SELF_SHIELD       = 5.0F;

    // ===== "Клинки возмездия" =====
    // 2 клинка вращаются вокруг инквизитора 6 секунд. Раз в секунду каждый бьёт
    // ближайшего врага: 6 физ. урона +1 Проклятие. Убийство клинком лечит 5 HP.
    private static final int    BLADE_COUNT             = 2;
    /**
     * 120 ticks. A set is discarded on the first tick where now >= spawn tick + 120.
     */
    private static final long   BLADE_DURATION_TICKS    = 6L * 20L;
    /**
     * The first strike comes 20 ticks after casting. Each later strike is scheduled 20 ticks after
     * the tick it actually fired on.
     */
    private static final long   BLADE_ATTACK_INTERVAL_TICKS = 20L;  // 1 раз в секунду
    private static final float  BLADE_DAMAGE                = 6.0F; // 6 урона
    private static final int    BLADE_CURSE_ON_HIT          = 1;
    private static final float  BLADE_KILL_HEAL             = 5.0F;
    /**
     * Horizontal distance from the owner's position to each blade. tickVengeanceBlades recomputes
     * it every tick, so the blades follow the owner.
     */
    private static final double BLADE_ORBIT_RADIUS          = 1.6;  // радиус орбиты клинков
    private static final double BLADE_ORBIT_SEARCH_RADIUS   = 3.0;  // радиус поиска цели вокруг клинка
    /**
     * Added to the owner's Y, so the blades circle 0.3 blocks above the owner's feet.
     */
    private static final double BLADE_ORBIT_HEIGHT          = 0.3;  // высота клинков над ногами

    // ===== Ульта: "Судный час" =====
    // 10 сек активно. +30% урона, +25% скорости (через модификатор), каждая атака
    // +5 магического. Размашистый удар не тратит заряды и ману, Блок, Копьё и Цепь усилены.
    // При убийстве: +2 сек к длительности. При старте: немедленное снятие ВСЕХ
    // стаков Проклятия на врагах (с нанесением накопленного урона).
    private static final long   JUDGMENT_DURATION_TICKS       = 10L * 20L;
    /**
     * Added to the mutable expireTick of the owner's JudgmentData on every kill that goes through
     * onKillByInquisitor while the ultimate is active. There is no upper limit on how far it can
     * be extended.
     */
    private static final long   JUDGMENT_EXTEND_ON_KILL_TICKS = 2L * 20L;
    /**
     * Multiplies the physical and magic parts in dealInquisitorDamage and the chain's magic
     * damage. The flat bonus below is added after this multiplier.
     */
    private static final float  JUDGMENT_DAMAGE_MULTIPLIER      = 1.30F;
    /**
     * Applied as ADD_MULTIPLIED_BASE, so it adds 25% of base speed. It stacks with the bloodlust
     * and block modifiers because each has its own id.
     */
    private static final double JUDGMENT_SPEED_BONUS            = 0.25;  // +25% скорости
    private static final float  JUDGMENT_BONUS_MAGIC_PER_ATTACK = 5.0F;
    /**
     * Cast to int and passed to ShieldManager.addShield together with the literal 10 when the
     * ultimate starts.
     */
    private static final float  JUDGMENT_ACTIVATION_SHIELD      = 15.0F;

    /** Идентификаторы модификаторов скорости (Жажда битвы, Блок, Судный час). */
    private static final ResourceLocation BLOODLUST_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "inquisitor_bloodlust_speed");
    /**
     * Each modifier has a fixed id. The tick methods remove by id before adding again, so every
     * call replaces the modifier rather than stacking it, and clearPlayerState can remove all
     * three.
     */
    private static final ResourceLocation BLOCK_SLOW_ID        = ResourceLocation.fromNamespaceAndPath("sealedsouls", "inquisitor_block_slow");
    private static final ResourceLocation JUDGMENT_SPEED_ID    = ResourceLocation.fromNamespaceAndPath("sealedsouls", "inquisitor_judgment_speed");

    /**
     * Builds a new Character each time it is called. The text and numbers inside the descriptions
     * are only display text: the handlers read the constants above, so changing a value means
     * updating both the constant and its description.
     */
    public static Character create() {
        // 1. Пассивка — "Жажда битвы"
        Ability passive = new Ability(
            "battle_thirst",
            "Жажда битвы",
            "Каждый убитый Инквизитором враг восстанавливает 4 ХП и даёт +5% скорости на 5с (суммируется до 3 раз).",
            0,
            AbilityType.PASSIVE
        );

        // 2. "Размашистый удар": 3 заряда, комбо из 3 ударов, 10 маны за удар
        Ability sweepingStrike = new Ability(
            "sweeping_strike",
            "Размашистый удар",
            "3 заряда, восстановление 3с. Комбо из 3 ударов конусом (4x3 блока): 1) справа-сверху в лево-низ, 2) слева-снизу в право-верх, 3) сверху вниз (§c+2§7 урона). Каждый — §c7§7 физ. + §c3.5§7 маг. урона и стак «Проклятия». 10% шанс отбросить на 2 блока. Мана: 10 за удар.",
            0,
            AbilityType.ACTIVE,
            0,
            4.0,
            false,
            DamageType.PHYSICAL,
            7.0F
        );

        // 3. "Блок" — временный щит и наказание атакующих
        Ability block = new Ability(
            "iron_block",
            "Блок",
            "Щит перед собой на 4с: временный щит §c18 + 5%§7 от макс. ХП, замедление 40%. Снаряды отражаются с 50% урона, атаки в упор наносят врагу 3 урона и стак «Проклятия».",
            19,
            AbilityType.ACTIVE,
            40,
            0.0,
            false,
            DamageType.PHYSICAL,
            0.0F
        );

        // 4. "Копьё правосудия"
        Ability justiceSpear = new Ability(
            "justice_spear",
            "Копьё правосудия",
            "Бросок копья на 25 блоков. По врагу: §c8§7 урона, мгновенный рывок к цели и ещё §c12§7 урона + 2 стака «Проклятия», отброс на 3 блока. По блоку: копьё застревает — повторное нажатие в течение 1.5с притягивает к нему с ударной волной.",
            22,
            AbilityType.ACTIVE,
            50,
            25.0,
            false,
            DamageType.PHYSICAL,
            8.0F
        );

        // 5. "Цепь проклятия"
        Ability curseChain = new Ability(
            "curse_chain",
            "Цепь проклятия",
            "Магическая цепь на 15 блоков. §c8§7 урона, притягивает врага к себе, оглушает на 2с (не двигается/не атакует) и даёт 2 стака «Проклятия». Инквизитор получает щит на 5 урона.",
            16,
            AbilityType.ACTIVE,
            60,
            15.0,
            false,
            DamageType.MAGIC,
            8.0F
        );

        // 6. "Клинки возмездия"
        Ability vengeanceBlades = new Ability(
            "vengeance_blades",
            "Клинки возмездия",
            "2 вращающихся клинка (остриём наружу, невысоко над землёй) атакуют ближайших врагов раз в секунду (§c6§7 урона + стак «Проклятия»), живут 6с. Убийство клинком лечит 5 ХП.",
            14,
            AbilityType.ACTIVE,
            40,
            0.0,
            false,
            DamageType.PHYSICAL,
            6.0F
        );

        // 7. Ульта — "Судный час"
        Ability judgmentHour = new Ability(
            "judgment_hour",
            "Судный час",
            "Ультимейт: 10с Судного режима — §c+30%§7 урона, §c+25%§7 скорости, каждая атака §c+5§7 маг. урона, Размашистый удар без трат зарядов/маны, Блок усилен, Копьё и Цепь усилены, Клинки без кулдауна. Убийство продлевает ульт на 2с. Все «Проклятия» на врагах снимаются немедленно (с уроном).",
            100,
            AbilityType.ULTIMATE,
            130,
            0.0,
            false,
            DamageType.TRUE,
            0.0F
        );

        // Arrays.asList gives a fixed-size list backed by the array. The Character receives the
        // abilities in this order, passive first and ultimate last.
        List<Ability> abilities = Arrays.asList(passive, sweepingStrike, block, justiceSpear, curseChain, vengeanceBlades, judgmentHour);

        // "ironinquisitor" is the same id that isIronInquisitor compares against, ignoring case.
        return new Character(
            "ironinquisitor",
            "Железный инквизитор",
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/ironinquisitor.png"),
            abilities,
            "Рыцарь, проклятый собственной сталью, творящий правосудие клинком и цепью",
            "Его броня помнит имена всех, кого он покарал",
            HEALTH,
            DAMAGE,
            MANA,
            MAX_SUMMONS,
            CharacterClass.WARRIOR,
            DIFFICULTY
        );
    }

    // ============================================================
    //                          ТОЧКА ВХОДА
    // ============================================================

    public static boolean useAbility(Player player, Ability ability) {
        // On the client this returns false straight away, so all ability state changes and entity
        // spawning happen only on the server.
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        // Only the six active and ultimate ids are routed here. "battle_thirst" and any unknown id
        // fall to default and return false; the passive's effect comes from onKillByInquisitor.
        return switch (ability.getId()) {
            case "sweeping_strike"  -> useSweepingStrike(serverPlayer, ability);
            case "iron_block"        -> useBlock(serverPlayer, ability);
            case "justice_spear"     -> useJusticeSpear(serverPlayer, ability);
            case "curse_chain"       -> useCurseChain(serverPlayer, ability);
            case "vengeance_blades"  -> useVengeanceBlades(serverPlayer, ability);
            case "judgment_hour"     -> useJudgmentHour(serverPlayer, ability);
            default -> false;
        };
    }

    // ============================================================
    //                      ПРОКЛЯТИЕ (УНИВЕРСАЛЬНОЕ)
    // ============================================================

    private record CurseData(int stacks, long lastHitTick, UUID owner) {}
    /**
     * Keyed by the target's UUID, so each target has one entry no matter how many players cursed
     * it. The player who applied the most recent stack becomes the owner credited with the
     * detonation.
     */
    private static final Map<UUID, CurseData> CURSES = new ConcurrentHashMap<>();

    /**
     * Reads the raw count without checking decay time, so an overdue entry still reports its
     * stacks until tickCurses removes it.
     */
    public static int getCurseStacks(LivingEntity target) {
        CurseData d = CURSES.get(target.getUUID());
        return d == null ? 0 : d.stacks();
    }

    /**
     * Does nothing for zero or negative amounts. Otherwise it adds to the current count, caps it
     * at 4 (3 + 2 becomes 4), resets the decay timer to the current tick and replaces the owner.
     */
    private static void addCurse(ServerLevel level, LivingEntity target, int amount, UUID owner) {
        if (amount <= 0) return;
        CurseData existing = CURSES.get(target.getUUID());
        int stacks = Math.min(CURSE_MAX_STACKS, (existing == null ? 0 : existing.stacks()) + amount);
        CURSES.put(target.getUUID(), new CurseData(stacks, level.getGameTime(), owner));
    }

    /** Тик проклятий: снимает стаки с тех, кого 6 сек не били, и наносит им накопленный урон. */
    public static void tickCurses(ServerLevel level) {
        // Returns early on an empty map, so servers with no curses do no work here.
        if (CURSES.isEmpty()) return;
        long now = level.getGameTime();
        // ConcurrentHashMap iterators are weakly consistent and support remove, so entries can be
        // dropped while the loop runs.
        var it = CURSES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (now - entry.getValue().lastHitTick() > CURSE_DECAY_TICKS) {
                // getEntity only finds entities in this level. A null here means the target is
                // either in another level or not loaded anywhere.
                Entity e = level.getEntity(entry.getKey());
                // If the target is in another level, the entry is left for that level's tickCurses
                // call. If it exists nowhere, execution continues and the entry is removed below
                // without dealing damage.
                if (e == null && existsInOtherLevel(level, entry.getKey())) continue; // тикаем в уровне цели
                if (e instanceof LivingEntity living && living.isAlive()) {
                    // Two damage per stack: four stacks deal 8 magic damage in one hit.
                    float dmg = entry.getValue().stacks() * CURSE_DAMAGE_PER_STACK;
                    // Урон засчитывается игроку, наложившему проклятие
                    ServerPlayer cOwner = level.getServer().getPlayerList().getPlayer(entry.getValue().owner());
                    living.hurt(AbilityDamage.magic(living, cOwner), dmg);
                    level.sendParticles(ParticleTypes.WITCH,
                        living.getX(), living.getY() + living.getBbHeight() / 2.0f, living.getZ(),
                        12, 0.3, 0.4, 0.3, 0.05);
                }
                // The entry is removed whether or not damage was dealt, including targets that
                // died or were found not alive.
                it.remove();
            }
        }
    }

    /** Есть ли сущность с этим UUID в другом уровне сервера. */
    private static boolean existsInOtherLevel(ServerLevel level, UUID id) {
        // Checks every level on the server except the current one. It is called only for entries
        // that are already overdue.
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other != level && other.getEntity(id) != null) return true;
        }
        return false;
    }

    /** При активации ульты мгновенно снимает ВСЕ стаки со всех врагов с уроном. */
    private static void purgeAllCurses(ServerLevel level) {
        // Unlike tickCurses, this ignores timers and owners: every entry in the map goes off,
        // whichever player applied it.
        if (CURSES.isEmpty()) return;
        for (var entry : CURSES.entrySet()) {
            // Only the given level is searched. Targets in other levels, or not loaded, take no
            // damage, and their entries are still wiped by the clear below.
            Entity e = level.getEntity(entry.getKey());
            if (e instanceof LivingEntity living && living.isAlive()) {
                float dmg = entry.getValue().stacks() * CURSE_DAMAGE_PER_STACK;
                // Урон засчитывается игроку, наложившему проклятие
                ServerPlayer cOwner = level.getServer().getPlayerList().getPlayer(entry.getValue().owner());
                living.hurt(AbilityDamage.magic(living, cOwner), dmg);
                level.sendParticles(ParticleTypes.WITCH,
                    living.getX(), living.getY() + living.getBbHeight() / 2.0f, living.getZ(),
                    20, 0.3, 0.5, 0.3, 0.08);
            }
        }
        // Clearing after the loop means every stack is spent, including those on targets that
        // could not be found.
        CURSES.clear();
    }

    /**
     * Центральная точка, через которую проходят атаки Инквизитора. Ничего не
     * делает, если цель — сам владелец, союзник, стойка для брони или уже мертва.
     *
     * Распределение урона: `physicalPart` идёт как стандартный PlayerAttack,
     * `magicPart` идёт через AbilityDamage.magic. В Судном часе оба множатся,
     * а к магической части добавляется бонус.
     * `curseStacks` сразу добавляются в Проклятие.
     */
    private static void dealInquisitorDamage(ServerPlayer owner, LivingEntity target, float physicalPart, float magicPart, int curseStacks) {
        // These checks run before any damage. The ally check uses AttackTargetFilter, and
        // self-damage is excluded explicitly.
        if (target == owner || !target.isAlive() || isAlly(owner, target)) return;
        if (target instanceof ArmorStand) return;
        if (!(owner.level() instanceof ServerLevel level)) return;

        // The ultimate is checked once at entry. The same flag is passed to the kill handler so a
        // kill made in this hit can extend the ultimate.
        boolean judgment = isJudgment(owner);
        float mult = judgment ? JUDGMENT_DAMAGE_MULTIPLIER : 1.0F;
        float phys = physicalPart * mult;
        // Example during the ultimate with a 7 physical / 3.5 magic sweep: physical 9.1, magic 3.5
        // × 1.3 + 5 = 9.55. Because the bonus is added even when magicPart is 0, purely physical
        // calls deal 5 magic damage while the ultimate is active.
        float mag = magicPart * mult + (judgment ? JUDGMENT_BONUS_MAGIC_PER_ATTACK : 0.0F);

        if (phys > 0) {
            target.hurt(owner.damageSources().playerAttack(owner), phys);
        }
        if (mag > 0) {
            // The physical hit starts the target's invulnerability timer. Resetting it lets the
            // magic hit in the same tick land instead of being absorbed.
            if (phys > 0) target.invulnerableTime = 0;
            target.hurt(AbilityDamage.magic(target, owner), mag);
        }
        // Stacks are added even if the target has just died. tickCurses later drops that entry
        // without damage because the target is no longer alive.
        addCurse(level, target, curseStacks, owner.getUUID());

        // A kill is counted only when the target was alive on entry and is not alive after these
        // hits, so each target gives at most one kill reward per call.
        if (!target.isAlive()) {
            onKillByInquisitor(owner, judgment);
        }
    }

    /** Применяет хил и стак "Жажды битвы", в Судном часе продлевает его. */
    private static void onKillByInquisitor(ServerPlayer owner, boolean judgment) {
        // The heal happens on every kill. Stacks grow by one up to 3, and the timer restarts at
        // 100 ticks.
        owner.heal(BLOODLUST_HEAL_PER_KILL);
        UUID uuid = owner.getUUID();
        int stacks = Math.min(BLOODLUST_MAX_STACKS, BLOODLUST_STACKS.getOrDefault(uuid, 0) + 1);
        BLOODLUST_STACKS.put(uuid, stacks);
        BLOODLUST_EXPIRE.put(uuid, owner.level().getGameTime() + BLOODLUST_DURATION_TICKS);
        // Extension changes the existing JudgmentData in place. If no entry exists, nothing
        // happens, even when the judgment flag was true.
        if (judgment) {
            JudgmentData jd = JUDGMENT_ACTIVE.get(uuid);
            if (jd != null) jd.expireTick += JUDGMENT_EXTEND_ON_KILL_TICKS;
        }
    }

    /**
     * These two maps always change together: onKillByInquisitor writes both, and tickBloodlust and
     * clearPlayerState remove both.
     */
    private static final Map<UUID, Integer> BLOODLUST_STACKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long>    BLOODLUST_EXPIRE = new ConcurrentHashMap<>();

    /** Тик модификатора скорости пассивки "Жажда битвы". */
    public static void tickBloodlust(ServerPlayer player) {
        // Recomputes the speed modifier from the current stack count on every call. Expiry is
        // checked only here, not when a kill happens.
        UUID uuid = player.getUUID();
        Long expire = BLOODLUST_EXPIRE.get(uuid);
        long now = player.level().getGameTime();
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);

        // Also runs when there is no entry at all, so the cleanup of maps and modifier repeats
        // harmlessly for players without the passive.
        if (expire == null || now >= expire) {
            BLOODLUST_EXPIRE.remove(uuid);
            BLOODLUST_STACKS.remove(uuid);
            if (speedAttr != null) speedAttr.removeModifier(BLOODLUST_SPEED_ID);
            return;
        }

        int stacks = BLOODLUST_STACKS.getOrDefault(uuid, 0);
        if (speedAttr != null) {
            // Removing by id before adding keeps exactly one bloodlust modifier, sized to the
            // current stack count: 0.05 × stacks of base speed.
            speedAttr.removeModifier(BLOODLUST_SPEED_ID);
            if (stacks > 0) {
                speedAttr.addTransientModifier(new AttributeModifier(BLOODLUST_SPEED_ID, BLOODLUST_SPEED_PER_STACK * stacks, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    // ============================================================
    //                     "Размашистый удар"
    // ============================================================

    /** Состояние комбо Размашистого удара. */
    private record ComboData(int nextHitIndex, long lastHitTick) {}

    /**
     * Charges default to full (3) for players with no entry. SWEEP_NEXT_CHARGE holds the tick of
     * the next regeneration and exists only while the player is below full.
     */
    private static final Map<UUID, ComboData> SWEEP_COMBO = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer>   SWEEP_CHARGES    = new ConcurrentHashMap<>();
    private static final Map<UUID, Long>      SWEEP_NEXT_CHARGE = new ConcurrentHashMap<>();

    /** Возвращает текущее число готовых зарядов для HUD. */
    public static int getSweepCharges(Player player) {
        // A player who has never swept has no entry and reads as fully charged, matching the
        // defaults used in useSweepingStrike and tickSweepCharges.
        return SWEEP_CHARGES.getOrDefault(player.getUUID(), SWEEP_MAX_CHARGES);
    }

    /** Возвращает максимальное число зарядов для HUD. */
    public static int getSweepMaxCharges() {
        return SWEEP_MAX_CHARGES;
    }

    /**
     * During the ultimate, charges and mana are skipped. Otherwise it checks for a charge first,
     * then spends mana, and only then removes a charge, so failing on mana keeps the charge.
     */
    private static boolean useSweepingStrike(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();
        boolean judgment = isJudgment(player);
        long now = player.level().getGameTime();

        if (!judgment) {
            int charges = SWEEP_CHARGES.getOrDefault(uuid, SWEEP_MAX_CHARGES);
            if (charges <= 0) {
                player.displayClientMessage(Component.translatable("message.sealedsouls.ability.iron_inquisitor.no_sweep_charges"), true);
                return false;
            }
            if (!PlayerStatsData.consumeMana(player, SWEEP_MANA_PER_HIT)) {
                player.displayClientMessage(Component.translatable("message.sealedsouls.ability.not_enough_mana_simple"), true);
                return false;
            }
            // The regeneration timer starts only when a charge is used from full. Example: at 3
            // charges a sweep at tick 100 sets the next charge for tick 160. A second sweep at
            // tick 110 (2 to 1) keeps the 160 timer, so charges come back on one continuous
            // schedule.
            boolean wasFull = charges >= SWEEP_MAX_CHARGES;
            SWEEP_CHARGES.put(uuid, charges - 1);
            if (wasFull) {
                SWEEP_NEXT_CHARGE.put(uuid, now + SWEEP_CHARGE_REGEN_TICKS);
            }
            // Syncs after every change the player pays for. Sweeps during the ultimate change
            // nothing here and send no packet.
            sendSweepChargesSync(player);
        }

        ComboData combo = SWEEP_COMBO.get(uuid);
        // The combo index is 0, 1 or 2. It restarts at 0 for a first sweep or after more than 60
        // idle ticks, otherwise it continues from the stored index.
        int hitIndex = (combo == null || now - combo.lastHitTick() > SWEEP_COMBO_RESET_TICKS)
            ? 0 : combo.nextHitIndex();
        // Stored before the hit is performed. (2 + 1) % 3 sends the sequence back to hit 1, and
        // the timestamp starts a new 60-tick window.
        SWEEP_COMBO.put(uuid, new ComboData((hitIndex + 1) % 3, now));

        performSweepHit(player, hitIndex);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.9f);

        // The message gets a 1-based hit number, 1 to 3, for display.
        player.displayClientMessage(
            Component.translatable("message.sealedsouls.ability.iron_inquisitor.sweeping_strike", hitIndex + 1),
            true
        );
        return true;
    }

    /** Тик восстановления зарядов Размашистого удара. */
    public static void tickSweepCharges(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Long next = SWEEP_NEXT_CHARGE.get(uuid);
        if (next == null) return;
        long now = player.level().getGameTime();
        if (now < next) return;

        // Capped at 3. Absent entries count as full, which gives 3 + 1 capped to 3.
        int charges = Math.min(SWEEP_MAX_CHARGES, SWEEP_CHARGES.getOrDefault(uuid, SWEEP_MAX_CHARGES) + 1);
        SWEEP_CHARGES.put(uuid, charges);
        if (charges < SWEEP_MAX_CHARGES) {
            SWEEP_NEXT_CHARGE.put(uuid, now + SWEEP_CHARGE_REGEN_TICKS);
        } else {
            SWEEP_NEXT_CHARGE.remove(uuid);
        }
        sendSweepChargesSync(player);
    }

    /**
     * -1 tells the client no regeneration is pending. The regeneration period is sent as an int so
     * the client can show progress.
     */
    public static void sendSweepChargesSync(ServerPlayer player) {
        UUID uuid = player.getUUID();
        int charges = SWEEP_CHARGES.getOrDefault(uuid, SWEEP_MAX_CHARGES);
        Long next = SWEEP_NEXT_CHARGE.get(uuid);
        PacketDistributor.sendToPlayer(
            player,
            new SyncSweepChargesPacket(charges, SWEEP_MAX_CHARGES, next == null ? -1L : next, (int) SWEEP_CHARGE_REGEN_TICKS)
        );
    }

    /** Удар по области перед игроком по направлению взгляда. */
    private static void performSweepHit(ServerPlayer player, int hitIndex) {
        // The cast binds level for the entity search and particles. Outside a ServerLevel nothing
        // happens, but the caller has already spent the charge and mana.
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 origin = player.getEyePosition();
        Vec3 forward = player.getLookAngle().normalize();

        // A coarse cube that grows the player's box by 4 in every direction. The projection test
        // below narrows it to the strip in front of the player.
        AABB bounds = player.getBoundingBox().inflate(SWEEP_LENGTH);
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, bounds,
            e -> e != player && e.isAlive() && !(e instanceof ArmorStand));

        // 3-й удар получает бонус; магическая часть — доля от физической
        float physical = SWEEP_PHYSICAL_DAMAGE
            + (hitIndex == 2 ? SWEEP_HIT3_BONUS_DAMAGE : 0f)
            + DamageCalculator.getPhysicalDamageBonus(player);
        // Equipment bonus is added to the physical part and half of the total becomes magic. Hit 1
        // with no bonus: 7 + 3.5; hit 3: 9 + 4.5.
        float magic = physical * SWEEP_MAGIC_SHARE;

        for (LivingEntity target : nearby) {
            if (isAlly(player, target)) continue;
            // Measured from the eye position to the target's feet position. proj is the distance
            // along the unit look vector.
            Vec3 toEntity = target.position().subtract(origin);
            double proj = toEntity.dot(forward);
            // Skips targets behind or level with the eyes (proj <= 0) and those more than 4 blocks
            // ahead along the look line.
            if (proj <= 0 || proj > SWEEP_LENGTH) continue;
            // Perpendicular distance by Pythagoras. Math.max stops tiny negative values from
            // rounding error reaching sqrt.
            double perpDistSq = toEntity.lengthSqr() - proj * proj;
            double perp = Math.sqrt(Math.max(0, perpDistSq));
            double allowed = SWEEP_HALF_WIDTH + target.getBbWidth() / 2.0;
            if (perp > allowed) continue;

            // The sweep adds a stack only while the target has fewer than 3, so sweeps alone stop
            // at 3. Other abilities can still raise the count to the cap of 4.
            int curseThisHit = (getCurseStacks(target) < 3) ? 1 : 0;
            // The target may die inside this call, which also triggers the kill reward. The loop
            // still runs the knockback roll for it.
            dealInquisitorDamage(player, target, physical, magic, Math.max(curseThisHit, 0));

            // 10% шанс отброса от игрока
            if (level.getRandom().nextFloat() < SWEEP_KNOCKBACK_CHANCE) {
                Vec3 push = target.position().subtract(player.position());
                // If the target stands exactly at the player's position, the look direction is
                // used so normalize gets a non-zero vector.
                if (push.lengthSqr() < 1.0E-4) push = forward;
                push = push.normalize().scale(SWEEP_KNOCKBACK_DISTANCE * 0.35);
                // The vertical speed is fixed at 0.25 whatever the height difference. hurtMarked
                // makes the server send the new velocity to clients.
                target.setDeltaMovement(push.x, 0.25, push.z);
                target.hurtMarked = true;
            }
        }

        // Визуал: CRIT-частицы по линии удара
        spawnSweepVisual(level, player, hitIndex);
    }

    /**
     * Purely cosmetic: particles along a 2D stroke in the plane facing the player, shaped by the
     * combo index.
     */
    private static void spawnSweepVisual(ServerLevel level, ServerPlayer player, int hitIndex) {
        // Centre of the stroke, 1.6 blocks ahead of the eyes along the look direction.
        Vec3 origin = player.getEyePosition().add(player.getLookAngle().normalize().scale(1.6));
        Vec3 forward = player.getLookAngle().normalize();
        Vec3 worldUp = new Vec3(0, 1, 0);
        // forward × up is horizontal and to the player's right. It becomes nearly zero when
        // looking straight up or down, hence the fallback axis.
        Vec3 right = forward.cross(worldUp);
        if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
        else right = right.normalize();
        // Perpendicular to both right and forward, so the stroke stays in the screen plane even
        // when the player looks up or down.
        Vec3 up = right.cross(forward).normalize();

        // Линия удара: 1-й и 2-й — диагонали в противоположные стороны, 3-й — вертикаль
        Vec3 start, end;
        switch (hitIndex) {
            case 0 -> {
                start = origin.add(right).add(up);  // право-верх
                end   = origin.subtract(right).subtract(up); // лево-низ
            }
            case 1 -> {
                start = origin.subtract(right).subtract(up); // лево-низ
                end   = origin.add(right).add(up);    // право-верх
            }
            default -> {
                start = origin.add(up.scale(1.3));   // сверху
                end   = origin.subtract(up.scale(1.3)); // снизу
            }
        }

        // 8 шагов вдоль линии удара (start..end), вторая половина гуще
        int steps = 8;
        // With i running 0 to 8 inclusive there are 9 points from start to end.
        Vec3 diagonal = end.subtract(start);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = start.add(diagonal.scale(t));
            // Points 5 to 8 (i > 4) send two particles each, so the end of the stroke is denser
            // than the start.
            int density = i > steps/2 ? 2 : 1;
            level.sendParticles(ParticleTypes.CRIT,
                p.x, p.y, p.z, density, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // ============================================================
    //                          "Блок"
    // ============================================================

    /** Срок действия Блока. */
    private static final class BlockData {
        /**
         * Immutable: recasting Block replaces the whole object with a new expiry rather than
         * extending this one.
         */
        final long expireTick;
        BlockData(long expireTick) { this.expireTick = expireTick; }
    }

    /**
     * ACTIVE_BLOCKS holds the timing and BLOCK_ENTITIES the visual shield stand. tickBlock removes
     * both once time runs out.
     */
    private static final Map<UUID, BlockData> ACTIVE_BLOCKS = new ConcurrentHashMap<>();
    private static final Map<UUID, ArmorStand> BLOCK_ENTITIES = new ConcurrentHashMap<>();

    /**
     * Compares game time against expiry, so it returns false as soon as the block ends, even
     * before tickBlock removes the entry.
     */
    public static boolean isBlocking(Player player) {
        BlockData bd = ACTIVE_BLOCKS.get(player.getUUID());
        return bd != null && player.level().getGameTime() < bd.expireTick;
    }

    /**
     * Always returns true. Recasting restarts the 80-tick timer and adds another shield through
     * ShieldManager.
     */
    private static boolean useBlock(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        boolean judgment = isJudgment(player);

        ACTIVE_BLOCKS.put(player.getUUID(), new BlockData(now + BLOCK_DURATION_TICKS));

        // Временный щит: базовое значение + процент от макс. ХП на время Блока
        float maxHp = player.getMaxHealth();
        float shieldAmount = judgment
            ? (BLOCK_SHIELD_FLAT_JUDGMENT + maxHp * BLOCK_SHIELD_PERCENT_MAX_HP_JUDGMENT)
            : (BLOCK_SHIELD_FLAT + maxHp * BLOCK_SHIELD_PERCENT_MAX_HP);
        // The shield amount is rounded to int. The duration passed is BLOCK_DURATION_TICKS / 20 =
        // 4.
        ShieldManager.addShield(player, Math.round(shieldAmount), BLOCK_DURATION_TICKS / 20);

        if (player.level() instanceof ServerLevel level) {
            // Spawned at the player's feet, then moved in front by placeBlockShieldEntity before
            // it is added to the level.
            ArmorStand shieldStand = new NonInteractableArmorStand(level, player.getX(), player.getY(), player.getZ());
            shieldStand.setInvisible(true);
            shieldStand.setInvulnerable(true);
            shieldStand.setNoGravity(true);
            shieldStand.setSilent(true);
            shieldStand.setNoBasePlate(true);
            shieldStand.setShowArms(true);
            shieldStand.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            // With arms shown and the shield in the off hand, this left-arm pose together with the
            // yaw set in placeBlockShieldEntity decides which way the shield faces.
            shieldStand.setLeftArmPose(new Rotations(-90f, 0f, -10f));
            placeBlockShieldEntity(shieldStand, player);
            level.addFreshEntity(shieldStand);
            // Stored so tickBlock can reposition it every tick and discard it when the block ends.
            BLOCK_ENTITIES.put(player.getUUID(), shieldStand);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0f, 0.8f);
        }

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.iron_inquisitor.block"), true);
        return true;
    }

    /**
     * Places the stand 1.2 blocks along the full look vector, 0.4 to the player's left and 0.25
     * lower. Because forward includes pitch, looking down also lowers the shield.
     */
    private static void placeBlockShieldEntity(ArmorStand entity, ServerPlayer player) {
        Vec3 forward = player.getLookAngle().normalize();
        Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 pos = player.position()
            .add(forward.scale(1.2))
            .add(right.scale(-0.4))
            .add(0, -0.25, 0);
        // The stand's yaw is the player's yaw plus 90°. Body and head are set to the same value so
        // the stand does not turn independently.
        float shieldYaw = player.getYRot() + 90f;
        entity.moveTo(pos.x, pos.y, pos.z, shieldYaw, 0f);
        entity.setYBodyRot(shieldYaw);
        entity.setYHeadRot(shieldYaw);
    }

    /** Тик замедления и позиции щита у блокирующего. */
    public static void tickBlock(ServerPlayer player) {
        UUID uuid = player.getUUID();
        BlockData bd = ACTIVE_BLOCKS.get(uuid);
        long now = player.level().getGameTime();
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);

        // Runs for every player without an active block too. Removing a missing modifier or stand
        // has no effect, so the repeated cleanup is harmless.
        if (bd == null || now >= bd.expireTick) {
            if (bd != null) ACTIVE_BLOCKS.remove(uuid);
            if (speedAttr != null) speedAttr.removeModifier(BLOCK_SLOW_ID);
            // Убираем стойку со щитом
            ArmorStand entity = BLOCK_ENTITIES.remove(uuid);
            if (entity != null) entity.discard();
            return;
        }

        if (speedAttr != null) {
            speedAttr.removeModifier(BLOCK_SLOW_ID);
            // Re-evaluated every tick, so starting or ending the ultimate mid-block changes the
            // slow at once: −0.40 normally, −0.20 during the ultimate.
            double slow = isJudgment(player) ? BLOCK_SLOW * 0.5 : BLOCK_SLOW;
            speedAttr.addTransientModifier(new AttributeModifier(BLOCK_SLOW_ID, -slow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Щит следует за игроком
        ArmorStand entity = BLOCK_ENTITIES.get(uuid);
        // A stand that has died or been removed is left where it is rather than moved. It is still
        // discarded through the map once the block expires.
        if (entity != null && entity.isAlive()) {
            placeBlockShieldEntity(entity, player);
        }
    }

    /**
     * Снаряд попал в блок: стрелок получает урон.
     */
    public static void onProjectileBlocked(ServerPlayer defender, LivingEntity shooter) {
        if (shooter == null || !shooter.isAlive()) return;
        shooter.hurt(defender.damageSources().playerAttack(defender), BLOCK_PROJECTILE_REFLECT_DAMAGE);
        if (defender.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT,
                shooter.getX(), shooter.getY() + 0.5, shooter.getZ(),
                10, 0.3, 0.4, 0.3, 0.1);
        }
    }

    /**
     * Атака в упор в блок: атакующий получает 3 урона + 1 стак.
     */
    public static void onMeleeBlocked(ServerPlayer defender, LivingEntity attacker) {
        if (attacker == null || !attacker.isAlive()) return;
        if (!(defender.level() instanceof ServerLevel level)) return;
        attacker.hurt(defender.damageSources().playerAttack(defender), BLOCK_MELEE_RETALIATION_DAMAGE);
        addCurse(level, attacker, BLOCK_MELEE_RETALIATION_CURSE, defender.getUUID());
    }

    // ============================================================
    //        "Копьё правосудия" + повторное нажатие
    // ============================================================

    private static final class SpearData {
        /**
         * The map entry, not the entity, holds the authoritative position. Flight ticks move pos
         * and copy it to the entity.
         */
        Vec3 pos;          // текущая позиция (застрявшего или летящего копья)
        /**
         * Fixed at launch. Range is measured from here, and block hits less than 1 block from it
         * are ignored.
         */
        final Vec3 origin;
        Vec3 velocity;
        final UUID owner;
        boolean stuck       = false;
        /**
         * -1 until the spear lodges. It is then set to the lodge tick plus 30.
         */
        long stuckExpireTick = -1L;
        JusticeSpearEntity entity;

        final long launchTick;

        SpearData(Vec3 pos, Vec3 velocity, UUID owner, long launchTick) {
            this.pos = pos;
            this.origin = pos;
            this.velocity = velocity;
            this.owner = owner;
            this.launchTick = launchTick;
        }
    }

    /**
     * At most one spear per player. A new throw replaces and discards the previous spear's entity.
     */
    private static final Map<UUID, SpearData> ACTIVE_SPEARS = new ConcurrentHashMap<>();
    /** Сила притяжения игрока к копью (множитель дельты). */
    private static final double SPEAR_RECALL_PUSH_FACTOR   = 0.7;
    private static final double SPEAR_PUSH_MIN_SPEED      = 1.0;
    private static final double SPEAR_PUSH_LIFT           = 0.35;

    /**
     * Three cases on entry: a lodged spear inside its window is recalled instead of throwing; a
     * lodged spear past its window is discarded and a new one thrown; a spear still flying is
     * discarded and replaced by the new throw.
     */
    private static boolean useJusticeSpear(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();

        // Повторное нажатие пока копьё застряло — притянуть к нему
        SpearData existing = ACTIVE_SPEARS.get(uuid);
        if (existing != null && existing.stuck) {
            if (player.level().getGameTime() <= existing.stuckExpireTick) {
                // The recall consumes the spear and returns without throwing, so recasting inside
                // the window never throws a second spear.
                recallToSpear(player, existing);
                ACTIVE_SPEARS.remove(uuid);
                return true;
            } else {
                if (existing.entity != null) existing.entity.discard();
                ACTIVE_SPEARS.remove(uuid);
            }
        } else if (existing != null) {
            if (existing.entity != null) existing.entity.discard();
            ACTIVE_SPEARS.remove(uuid);
        }

        Vec3 origin = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        // Starts 0.4 blocks ahead of the eyes along the look direction.
        origin = origin.add(direction.scale(0.4));  // чуть впереди глаз

        // Launch tick is stored. Velocity starts at 0.6 blocks per tick and gravity is added later
        // by tickJusticeSpears.
        SpearData spear = new SpearData(origin, direction.scale(SPEAR_SPEED), uuid, player.level().getGameTime());
        ACTIVE_SPEARS.put(uuid, spear);

        if (player.level() instanceof ServerLevel level) {
            JusticeSpearEntity entity = new JusticeSpearEntity(ModEntities.JUSTICE_SPEAR.get(), level);
            entity.setOwnerUuid(uuid);
            // Yaw and pitch are worked out from the launch velocity so the entity points along its
            // path from the first frame.
            float[] rot = velocityToRotation(spear.velocity);
            entity.moveTo(origin.x, origin.y, origin.z, rot[0], rot[1]);
            entity.setYRot(rot[0]);
            entity.setXRot(rot[1]);
            entity.setDeltaMovement(spear.velocity);
            level.addFreshEntity(entity);
            spear.entity = entity;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        return true;
    }

    /**
     * Launches the player toward the spear's stored position, then damages living entities within
     * 3 blocks of it. The spear entity is discarded at the end.
     */
    private static void recallToSpear(ServerPlayer player, SpearData spear) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 toSpear = spear.pos.subtract(player.position());
        // If the player is already on the spear, no launch happens, but the shockwave still fires.
        if (toSpear.lengthSqr() > 1.0E-4) {
            double pushSpeed = Math.max(toSpear.length() * SPEAR_RECALL_PUSH_FACTOR, SPEAR_PUSH_MIN_SPEED);
            Vec3 horiz = new Vec3(toSpear.x, 0, toSpear.z).normalize().scale(pushSpeed);
            player.setDeltaMovement(horiz.x, Math.max(toSpear.y * SPEAR_RECALL_PUSH_FACTOR, SPEAR_PUSH_LIFT), horiz.z);
            player.hurtMarked = true;
            // Clearing fallDistance stops the fall before the recall from counting toward fall
            // damage when the player lands.
            player.fallDistance = 0f;
        }
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
            spear.pos.x, spear.pos.y + 1, spear.pos.z, 6, 0.2, 0.3, 0.2, 0.05);
        level.playSound(null, spear.pos.x, spear.pos.y, spear.pos.z,
            SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0f, 1.2f);

        // Physical damage only, with no curse. During the ultimate it still gets the 1.3
        // multiplier and the 5 magic bonus through dealInquisitorDamage.
        float shockDmg = SPEAR_SHOCKWAVE_DAMAGE + DamageCalculator.getPhysicalDamageBonus(player);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(spear.pos, SPEAR_SHOCKWAVE_RADIUS * 2, SPEAR_SHOCKWAVE_RADIUS * 2, SPEAR_SHOCKWAVE_RADIUS * 2),
                le -> le.isAlive() && le != player && !(le instanceof ArmorStand))) {
            // Distance is measured to each entity's feet position, giving a sphere of radius 3
            // inside the cubic search box.
            if (e.position().distanceTo(spear.pos) <= SPEAR_SHOCKWAVE_RADIUS) {
                dealInquisitorDamage(player, e, shockDmg, 0, 0);
            }
        }
        if (spear.entity != null) spear.entity.discard();
    }

    /**
     * Тик движения копий. Летящие копья двигаются с гравитацией и проверкой
     * столкновений; застрявшие ждут повторного нажатия либо тайм-аута.
     */
    public static void tickJusticeSpears(ServerLevel level) {
        if (ACTIVE_SPEARS.isEmpty()) return;
        long now = level.getGameTime();
        var it = ACTIVE_SPEARS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            SpearData spear = entry.getValue();
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(spear.owner);
            if (owner != null && owner.level() != level) continue; // тикаем в уровне владельца
            if (owner == null) {
                if (spear.entity != null) spear.entity.discard();
                it.remove();
                continue;
            }

            // A lodged spear does not move. It is discarded once the window passes, unless
            // useJusticeSpear recalls it first.
            if (spear.stuck) {
                if (now > spear.stuckExpireTick) {
                    if (spear.entity != null) spear.entity.discard();
                    it.remove();
                }
                continue;
            }

            // Полёт: гравитация и синхронизация сущности с текущей позицией
            spear.velocity = spear.velocity.add(0, -SPEAR_GRAVITY, 0);
            if (spear.entity == null) { it.remove(); continue; }
            // getHitResultOnMoveVector casts from the entity's position along its delta movement,
            // so both are set from the stored state before the test.
            spear.entity.setOldPosAndRot();
            spear.entity.setPos(spear.pos.x, spear.pos.y, spear.pos.z);
            spear.entity.setDeltaMovement(spear.velocity);

            // Столкновение на отрезке движения (сущности и блоки)
            HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(spear.entity,
                e -> e.isAlive() && e != owner && e != spear.entity
                    && !(e instanceof ArmorStand)
                    && !(e instanceof LivingEntity le && isAlly(owner, le)));

            if (hitResult.getType() == HitResult.Type.ENTITY) {
                Entity hitEntity = ((EntityHitResult) hitResult).getEntity();
                if (hitEntity instanceof LivingEntity target) {
                    // A living hit ends the flight. The entry is removed here and onSpearHitEntity
                    // discards the entity.
                    onSpearHitEntity(level, owner, spear, target);
                    it.remove();
                    continue;
                }
                // A non-living entity does not stop the spear. It keeps flying as if nothing was
                // hit.
                spear.pos = spear.pos.add(spear.velocity);
            } else if (hitResult.getType() == HitResult.Type.BLOCK) {
                Vec3 hitPos = hitResult.getLocation();
                // Block hits less than 1 block from the launch point are ignored and the spear
                // moves on, so it does not lodge in a wall the thrower is standing against.
                if (hitPos.distanceTo(spear.origin) < 1.0) {
                    spear.pos = spear.pos.add(spear.velocity);
                } else {
                    spear.pos = hitPos;
                    spear.stuck = true;
                    // Lodging starts the 30-tick recall window. The entity is frozen at the hit
                    // point and switched to its stuck state.
                    spear.stuckExpireTick = now + SPEAR_STUCK_RECALL_WINDOW_TICKS;
                    spear.entity.setPos(spear.pos.x, spear.pos.y, spear.pos.z);
                    spear.entity.setDeltaMovement(Vec3.ZERO);
                    spear.entity.setStuck(true);
                    level.sendParticles(ParticleTypes.CRIT,
                        spear.pos.x, spear.pos.y, spear.pos.z,
                        8, 0.1, 0.1, 0.1, 0.05);
                    // Skips the range check and trail particles for the tick it lodged in.
                    continue;
                }
            } else {
                spear.pos = spear.pos.add(spear.velocity);
            }

            // Straight-line distance from the origin, so a falling arc is cut off at 25 blocks
            // from the launch point.
            if (spear.pos.distanceTo(spear.origin) > SPEAR_RANGE) {
                spear.entity.discard();
                it.remove();
                continue;
            }

            // Обновляем позицию и поворот рендеринга копья
            float[] rot = velocityToRotation(spear.velocity);
            spear.entity.setPos(spear.pos.x, spear.pos.y, spear.pos.z);
            spear.entity.setYRot(rot[0]);
            spear.entity.setXRot(rot[1]);

            // CRIT-след
            level.sendParticles(ParticleTypes.CRIT,
                spear.pos.x, spear.pos.y, spear.pos.z, 1, 0, 0, 0, 0);
        }
    }

    /** Возвращает {yaw, pitch} в градусах по вектору скорости. */
    private static float[] velocityToRotation(Vec3 v) {
        // yaw = atan2(x, z) and pitch = atan2(−y, horizontal). Velocity along +z gives yaw 0 and
        // pitch 0; a falling spear gets a positive pitch.
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        float yaw = (float) Math.toDegrees(Math.atan2(v.x, v.z));
        float pitch = (float) Math.toDegrees(Math.atan2(-v.y, horiz));
        return new float[]{yaw, pitch};
    }

    /** Общая логика попадания копья в живую цель. */
    private static void onSpearHitEntity(ServerLevel level, ServerPlayer owner, SpearData spear, LivingEntity target) {
        // Первый удар при попадании
        float firstHit = SPEAR_HIT_DAMAGE + DamageCalculator.getPhysicalDamageBonus(owner);
        // The first hit has no curse stacks. During the ultimate it is multiplied and gets the
        // magic bonus like any other call.
        dealInquisitorDamage(owner, target, firstHit, 0f, 0);

        // Рывок владельца к цели
        Vec3 arrivalPos = target.position().subtract(target.getLookAngle().normalize().scale(0.8));
        // The dash aims 0.8 blocks behind the point the target faces. It uses the same 0.7 factor,
        // 1.0 minimum speed and 0.35 minimum lift as recallToSpear, written as literals.
        Vec3 toTarget = arrivalPos.subtract(owner.position());
        if (toTarget.lengthSqr() > 1.0E-4) {
            double pushSpeed = Math.max(toTarget.length() * 0.7, 1.0);
            Vec3 horiz = new Vec3(toTarget.x, 0, toTarget.z).normalize().scale(pushSpeed);
            owner.setDeltaMovement(horiz.x, Math.max(toTarget.y * 0.7, 0.35), horiz.z);
            owner.hurtMarked = true;
            owner.fallDistance = 0;
        }

        // Второй удар и стаки сразу, без задержки
        boolean judgment = isJudgment(owner);
        // The ultimate is checked again here. The 6 bonus and equipment bonus are added before
        // dealInquisitorDamage applies the 1.3 multiplier.
        float bonus = judgment ? SPEAR_ARRIVAL_DAMAGE_JUDGEMENT_BONUS : 0f;
        float arrivalDamage = (SPEAR_ARRIVAL_DAMAGE + bonus) + DamageCalculator.getPhysicalDamageBonus(owner);
        // The first hit just started the invulnerability timer. Resetting it lets the arrival hit
        // land in the same tick.
        target.invulnerableTime = 0;
        // Stacks go on only with this second hit: 2 stacks, capped at 4 by addCurse.
        dealInquisitorDamage(owner, target, arrivalDamage, 0f, SPEAR_CURSE_ON_HIT);

        // Отброс цели в сторону от игрока
        Vec3 push = target.position().subtract(owner.position());
        // If the target and owner are in the same spot, the owner's look vector is used so
        // normalize gets a non-zero vector.
        if (push.lengthSqr() < 1.0E-4) push = owner.getLookAngle();
        push = push.normalize().scale(SPEAR_KNOCKBACK_DISTANCE * 0.4);
        // Horizontal speed is 3.0 × 0.4 = 1.2 per tick, with 0.3 upward. hurtMarked sends the new
        // velocity to clients.
        target.setDeltaMovement(push.x, 0.3, push.z);
        target.hurtMarked = true;

        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
            target.getX(), target.getY() + 1, target.getZ(), 10, 0.3, 0.4, 0.3, 0.1);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
            SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.9f);

        if (spear.entity != null) spear.entity.discard();
    }

    // ============================================================
    //                     "Цепь проклятия"
    // ============================================================

    private static final Map<UUID, Long> STUNNED = new ConcurrentHashMap<>();

    /** Длительность притягивания цепью. */
    private static final long CHAIN_PULL_TICKS = 8L;

    /**
     * Time-checked like isBlocking, so a stun ends on its deadline tick even before tickStuns
     * removes the entry.
     */
    public static boolean isStunned(LivingEntity entity) {
        Long expire = STUNNED.get(entity.getUUID());
        return expire != null && entity.level().getGameTime() < expire;
    }

    /** Состояние притягивания цепью: цель, хозяин и дедлайн. */
    private record PullData(UUID targetUuid, UUID ownerUuid, long expireTick) {}

    /**
     * Keyed by the target. A second chain on the same target, from any player, replaces the pull
     * and its owner.
     */
    private static final Map<UUID, PullData> ACTIVE_PULLS = new ConcurrentHashMap<>();

    /**
     * Returns false only when there is no target or the target is skipped. The nearest target on
     * the aim line is checked, not the nearest non-ally, so a skipped entity in front blocks the
     * cast.
     */
    private static boolean useCurseChain(ServerPlayer player, Ability ability) {
        LivingEntity target = findAlignedTarget(player, CHAIN_RANGE, 2.0);
        if (target == null || isAlly(player, target)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target"), true);
            return false;
        }

        if (!(player.level() instanceof ServerLevel level)) return false;

        float dmg = CHAIN_DAMAGE + DamageCalculator.getMagicDamageBonus(player);
        boolean judgment = isJudgment(player);
        // Magic damage is dealt here directly rather than through dealInquisitorDamage. During the
        // ultimate: (8 + bonus) × 1.3 + 5; for example 8 becomes 15.4.
        target.hurt(AbilityDamage.magic(target, player),
            dmg * (judgment ? JUDGMENT_DAMAGE_MULTIPLIER : 1f) + (judgment ? JUDGMENT_BONUS_MAGIC_PER_ATTACK : 0f));
        addCurse(level, target, CHAIN_CURSE_ON_HIT, player.getUUID());

        // Притягивание выполняется по тикам в tickChainPulls
        long now = level.getGameTime();
        // The pull lasts 8 ticks, and tickChainPulls moves the target toward its owner each tick.
        ACTIVE_PULLS.put(target.getUUID(), new PullData(target.getUUID(), player.getUUID(), now + CHAIN_PULL_TICKS));
        target.hurtMarked = true;

        long stunTicks = judgment ? CHAIN_STUN_TICKS_JUDGEMENT : CHAIN_STUN_TICKS;
        // The stun deadline is 40 ticks from now, or 60 during the ultimate.
        STUNNED.put(target.getUUID(), level.getGameTime() + stunTicks);
        // Slowness at amplifier 250 for the same number of ticks, with ambient off and particles
        // hidden, keeps the target's own movement near zero.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, (int) stunTicks, 250, false, false));

        // Kill detection is done by hand because this path skips dealInquisitorDamage. If the
        // target died from the chain, the pull entry stays until the next pull tick finds it dead.
        if (!target.isAlive()) {
            onKillByInquisitor(player, judgment);
        }

        // The chain shield is cast to int, 5, and passed with the literal 10, the same pair of
        // values shape as the ultimate's shield.
        ShieldManager.addShield(player, (int) CHAIN_SELF_SHIELD, 10);

        // Визуал цепи от ног инквизитора до цели
        spawnChainVisual(level, player.position(), target.position());

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.7f);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.iron_inquisitor.chain_of_curse"), true);
        return true;
    }

    /**
     * Визуализация цепи: линия из частиц-звеньев от ног инквизитора до цели.
     */
    private static void spawnChainVisual(ServerLevel level, Vec3 from, Vec3 to) {
        // Returns early when the two points coincide, which would otherwise divide by a zero
        // length below.
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-4) return;
        // About one link per 0.6 blocks, at least 2. A 6-block chain gives 10 links, drawn at 11
        // points including both ends.
        int links = Math.max(2, (int) Math.round(length / 0.6));
        // Частицы предмета "цепь" выглядят как звенья
        ItemParticleOption chainLink = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.CHAIN));
        for (int i = 0; i <= links; i++) {
            Vec3 p = from.add(delta.scale((double) i / links));
            // Each point is raised 0.5 so the chain is not drawn at ground level between two feet
            // positions.
            level.sendParticles(chainLink, p.x, p.y + 0.5, p.z, 1, 0, 0, 0, 0);
        }
    }

    /** Тик притягивания цепью: каждый тик тянет цель к точке перед инквизитором. */
    public static void tickChainPulls(ServerLevel level) {
        // Runs every pull and ends it when the target is gone or dead, the owner is offline, or
        // the deadline is reached.
        if (ACTIVE_PULLS.isEmpty()) return;
        long now = level.getGameTime();
        var it = ACTIVE_PULLS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            PullData pull = entry.getValue();
            Entity e = level.getEntity(pull.targetUuid());
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pull.ownerUuid());
            // Pulls are handled by the level the owner is in. If the target is in a different
            // level, getEntity fails and the pull is removed.
            if (owner != null && owner.level() != level) continue; // тикаем в уровне владельца
            if (!(e instanceof LivingEntity target) || !target.isAlive() || owner == null || now >= pull.expireTick()) {
                it.remove();
                continue;
            }
            // Точка в 1.5 блока перед инквизитором; путь делится на оставшиеся тики
            Vec3 pullTo = owner.position().add(owner.getLookAngle().normalize().scale(1.5));
            Vec3 toDest = pullTo.subtract(target.position());
            long ticksLeft = Math.max(1, pull.expireTick() - now);
            // Splits the remaining distance evenly over the ticks left. With 8 ticks left and 12
            // blocks to go, the target moves 1.5 per tick. The max(1) guard avoids dividing by
            // zero.
            Vec3 step = toDest.scale(1.0 / ticksLeft);
            // Vertical velocity is clamped at zero or above, so the pull lifts but never pushes
            // down; gravity still applies.
            target.setDeltaMovement(step.x, Math.max(step.y, 0.0), step.z);
            target.hurtMarked = true;
        }
    }

    /** Тикер стана Цепи: чистит таблицу стана по дедлайну. */
    public static void tickStuns(ServerLevel level) {
        // Only trims expired entries. isStunned already checks the time, so this keeps the map
        // small rather than ending stuns.
        if (STUNNED.isEmpty()) return;
        long now = level.getGameTime();
        STUNNED.entrySet().removeIf(e -> now >= e.getValue());
    }

    // ============================================================
    //                     "Клинки возмездия"
    // ============================================================

    /**
     * Один набор клинков с общим таймером атаки и сроком жизни.
     */
    private static final class BladeSet {
        /**
         * All blades in a set share one angle and one attack timer, so they keep fixed spacing and
         * strike on the same tick.
         */
        final List<ArmorStand> blades = new ArrayList<>();
        final long expireTick;
        long nextAttackTick;
        double angle = 0.0;
        final UUID owner;

        BladeSet(long expireTick, long nextAttackTick, UUID owner) {
            this.expireTick = expireTick;
            this.nextAttackTick = nextAttackTick;
            this.owner = owner;
        }
    }

    /**
     * Casting again adds another set rather than replacing one, so several sets can orbit the same
     * player with their own timers.
     */
    private static final Map<UUID, List<BladeSet>> ACTIVE_BLADE_SETS = new ConcurrentHashMap<>();

    /**
     * Blades start at the player's feet + 0.3 and are moved into orbit on the first tick. The
     * first strike comes 20 ticks after casting.
     */
    private static boolean useVengeanceBlades(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();
        if (!(player.level() instanceof ServerLevel level)) return false;

        long now = level.getGameTime();
        BladeSet set = new BladeSet(now + BLADE_DURATION_TICKS, now + BLADE_ATTACK_INTERVAL_TICKS, uuid);

        for (int i = 0; i < BLADE_COUNT; i++) {
            ArmorStand blade = new FloatingItemArmorStand(level, player.getX(), player.getY() + 0.3, player.getZ());
            blade.setInvisible(true);
            blade.setInvulnerable(true);
            blade.setNoGravity(true);
            blade.setSilent(true);
            blade.setShowArms(true);
            blade.setNoBasePlate(true);
            blade.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // Поза правой руки задаёт ориентацию меча
            blade.setRightArmPose(new Rotations(-90f, 0f, 90f));
            level.addFreshEntity(blade);
            set.blades.add(blade);
        }

        // computeIfAbsent creates the player's list the first time. Later casts append to it.
        ACTIVE_BLADE_SETS.computeIfAbsent(uuid, k -> new ArrayList<>()).add(set);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.TRIDENT_RIPTIDE_1, SoundSource.PLAYERS, 1.0f, 1.4f);

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.iron_inquisitor.blades_of_retribution"), true);
        return true;
    }

    /** Тик клинков: вращение вокруг владельца и периодическая авто-атака. */
    public static void tickVengeanceBlades(ServerLevel level) {
        // Handles only players in this level. Sets are removed when their owner is offline or they
        // expire, and empty lists are dropped afterwards.
        if (ACTIVE_BLADE_SETS.isEmpty()) return;
        long now = level.getGameTime();

        for (var entry : ACTIVE_BLADE_SETS.entrySet()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (owner != null && owner.level() != level) continue; // тикаем в уровне владельца
            var sets = entry.getValue().iterator();
            while (sets.hasNext()) {
                BladeSet set = sets.next();
                // If the owner is offline, all of their sets are discarded on this tick, whether
                // or not they have expired.
                if (owner == null || now >= set.expireTick) {
                    for (ArmorStand b : set.blades) b.discard();
                    sets.remove();
                    continue;
                }

                // Клинки равномерно распределены по орбите и вращаются на 6° за тик
                set.angle += 6.0;
                // Blades are spaced 360 / count degrees apart: two blades sit 180° apart. At 6°
                // per tick a full turn takes 60 ticks.
                for (int i = 0; i < set.blades.size(); i++) {
                    ArmorStand blade = set.blades.get(i);
                    if (!blade.isAlive()) continue;
                    double angleDeg = set.angle + (360.0 / set.blades.size()) * i;
                    double a = Math.toRadians(angleDeg);
                    double x = owner.getX() + Math.cos(a) * BLADE_ORBIT_RADIUS;
                    double z = owner.getZ() + Math.sin(a) * BLADE_ORBIT_RADIUS;
                    // Поворот остриём наружу от владельца
                    float outwardYaw = 90.0f - (float) angleDeg;
                    blade.moveTo(x, owner.getY() + BLADE_ORBIT_HEIGHT, z, outwardYaw, 0.0f);
                }

                // Авто-удар — раз в BLADE_ATTACK_INTERVAL_TICKS
                if (now >= set.nextAttackTick) {
                    // The next strike is scheduled from the tick this one fired, not from the old
                    // deadline.
                    set.nextAttackTick = now + BLADE_ATTACK_INTERVAL_TICKS;
                    performBladeAttack(level, owner, set);
                }
            }
        }

        // Чистим пустые списки сетов
        ACTIVE_BLADE_SETS.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    /** Каждый клинок атакует ближайшего врага в радиусе 3 блоков. */
    private static void performBladeAttack(ServerLevel level, ServerPlayer owner, BladeSet set) {
        // Physical only, plus equipment bonus. During the ultimate dealInquisitorDamage adds the
        // multiplier and the 5 magic bonus.
        float dmg = BLADE_DAMAGE + DamageCalculator.getPhysicalDamageBonus(owner);

        for (ArmorStand blade : set.blades) {
            if (!blade.isAlive()) continue;
            LivingEntity nearest = null;
            // Starts at 3² = 9, so only entities within 3 blocks of the blade qualify. The 6-block
            // search cube is centred on the blade.
            double best = 3.0 * 3.0;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(blade.position(), 6, 6, 6),
                    le -> le.isAlive() && le != owner && !isAlly(owner, le) && !(le instanceof ArmorStand))) {
                double d = e.position().distanceToSqr(blade.position());
                // Each blade picks on its own, so both blades of a set can strike the same target
                // on the same tick.
                if (d < best) { best = d; nearest = e; }
            }
            if (nearest == null) continue;

            // Убийство клинком дополнительно лечит владельца
            boolean wasAlive = nearest.isAlive();
            dealInquisitorDamage(owner, nearest, dmg, 0f, BLADE_CURSE_ON_HIT);
            // A blade kill heals 4 through onKillByInquisitor inside dealInquisitorDamage, and
            // this line adds 5 more, for 9 in total.
            if (wasAlive && !nearest.isAlive()) {
                owner.heal(BLADE_KILL_HEAL);
            }

            level.sendParticles(ParticleTypes.CRIT,
                nearest.getX(), nearest.getY() + 0.5, nearest.getZ(),
                6, 0.2, 0.3, 0.2, 0.05);
        }
    }

    // ============================================================
    //               УЛЬТА — "Судный час"
    // ============================================================

    private static final class JudgmentData {
        /**
         * Not final, so kills can push the expiry forward through onKillByInquisitor without
         * replacing the object.
         */
        long expireTick;
        JudgmentData(long expireTick) { this.expireTick = expireTick; }
    }

    private static final Map<UUID, JudgmentData> JUDGMENT_ACTIVE = new ConcurrentHashMap<>();

    /**
     * Time-checked, so the ultimate ends on its deadline even before tickJudgment removes the
     * entry.
     */
    public static boolean isJudgment(Player player) {
        JudgmentData jd = JUDGMENT_ACTIVE.get(player.getUUID());
        return jd != null && player.level().getGameTime() < jd.expireTick;
    }

    private static boolean useJudgmentHour(ServerPlayer player, Ability ability) {
        long now = player.level().getGameTime();
        // Recasting replaces the entry with a fresh 200-tick timer, dropping any extension earned
        // from kills.
        JUDGMENT_ACTIVE.put(player.getUUID(), new JudgmentData(now + JUDGMENT_DURATION_TICKS));

        // The activation shield is cast to int, 15, and passed with the literal 10.
        ShieldManager.addShield(player, (int) JUDGMENT_ACTIVATION_SHIELD, 10);

        if (player.level() instanceof ServerLevel level) {
            // Detonates all curses in this level immediately, whichever player applied them.
            purgeAllCurses(level);
            // Эффект активации
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(), player.getY() + 1, player.getZ(), 50, 0.6, 1.0, 0.6, 0.15);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0f, 0.5f);
        }

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.iron_inquisitor.judgement_day"), true);
        return true;
    }

    /** Тик ульты: модификатор скорости и частицы, пока она активна. */
    public static void tickJudgment(ServerPlayer player) {
        // Like tickBlock, it must keep being called after the ultimate ends, since its expiry
        // branch is what removes the speed modifier.
        UUID uuid = player.getUUID();
        JudgmentData jd = JUDGMENT_ACTIVE.get(uuid);
        long now = player.level().getGameTime();
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);

        if (jd == null || now >= jd.expireTick) {
            if (jd != null) JUDGMENT_ACTIVE.remove(uuid);
            if (speedAttr != null) speedAttr.removeModifier(JUDGMENT_SPEED_ID);
            return;
        }

        if (speedAttr != null) {
            speedAttr.removeModifier(JUDGMENT_SPEED_ID);
            // Reapplied every tick by id, so it stays at exactly +25% of base speed while the
            // ultimate lasts.
            speedAttr.addTransientModifier(new AttributeModifier(JUDGMENT_SPEED_ID, JUDGMENT_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }

        // Частицы ауры раз в 5 тиков
        if (player.level() instanceof ServerLevel level && now % 5 == 0) {
            // Game time modulo 5, so the aura shows on every fifth world tick no matter when the
            // ultimate started.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.3, 0.6, 0.3, 0.02);
        }
    }

    // ============================================================
    //                       СЛУЖЕБНЫЕ УТИЛИТЫ
    // ============================================================

    /**
     * Находит ближайшую сущность на линии прицела в радиусе `radius` и коридоре
     * half-width. Используется Цепью.
     */
    private static LivingEntity findAlignedTarget(ServerPlayer player, double radius, double halfWidth) {
        // Returns the entity with the smallest forward projection inside the corridor, not the one
        // nearest in straight-line distance. Returns null if no entity qualifies.
        Vec3 origin = player.getEyePosition();
        Vec3 forward = player.getLookAngle().normalize();
        // The cube grows the player's box by the full radius in every direction. The projection
        // test trims it to the forward corridor.
        AABB bounds = player.getBoundingBox().inflate(radius);
        LivingEntity best = null;
        double bestProj = Double.MAX_VALUE;

        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                x -> x != player && x.isAlive() && !(x instanceof ArmorStand))) {
            Vec3 toEntity = e.position().subtract(origin);
            double proj = toEntity.dot(forward);
            if (proj <= 0 || proj > radius) continue;
            double perpDistSq = toEntity.lengthSqr() - proj * proj;
            double perp = Math.sqrt(Math.max(0, perpDistSq));
            // Corridor width grows with the target's width. With halfWidth 2.0 a 0.6-wide mob
            // qualifies up to 2.3 blocks off the aim line.
            if (perp <= halfWidth + e.getBbWidth() / 2.0 && proj < bestProj) {
                bestProj = proj;
                best = e;
            }
        }
        return best;
    }

    /** Определяет, выбран ли текущий игрок "Железным инквизитором". */
    @SuppressWarnings("unused")
    private static boolean isIronInquisitor(Player player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        return characterId != null && characterId.equalsIgnoreCase("ironinquisitor");
    }

    /** Проверяет по AttackTargetFilter, нужно ли пропустить цель. */
    private static boolean isAlly(Player player, LivingEntity entity) {
        // Every caller treats whatever AttackTargetFilter.shouldSkip reports as an ally: such
        // targets are never damaged, cursed or picked by the spear filter.
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    // ============================================================
    //                 ОБЩЕЕ СОСТОЯНИЕ ДЛЯ ДРУГИХ КЛАССОВ
    // ============================================================

    /** Стан на `ticks` тиков (как у Цепи): запись в таблицу стана и замедление. */
    public static void applyStun(LivingEntity target, long ticks) {
        // Writes the same STUNNED entry and slowness as the chain, with no damage, curse or pull.
        // A shorter stun overwrites a longer deadline still pending.
        STUNNED.put(target.getUUID(), target.level().getGameTime() + ticks);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, (int) ticks, 250, false, false));
    }

    /** Копьё застряло и ещё ждёт повторного нажатия (рывок к нему). */
    public static boolean hasAnchoredSpear(Player player) {
        // Same test as the recall branch of useJusticeSpear, so true means the next spear cast
        // will recall rather than throw.
        SpearData spear = ACTIVE_SPEARS.get(player.getUUID());
        return spear != null && spear.stuck && player.level().getGameTime() <= spear.stuckExpireTick;
    }

    /** Сброс всего состояния Инквизитора игрока: копьё, блок, клинки, ульта, пассивка, заряды. */
    public static void clearPlayerState(ServerPlayer player) {
        // Removes only entries keyed by this player. Curses and stuns are keyed by target, so
        // stacks this player applied stay and still go off later.
        UUID uuid = player.getUUID();
        SpearData spear = ACTIVE_SPEARS.remove(uuid);
        if (spear != null && spear.entity != null) spear.entity.discard();
        // The block's shield stand is discarded just below and its slow modifier at the end. Any
        // shield already granted through ShieldManager is not touched here.
        ACTIVE_BLOCKS.remove(uuid);
        ArmorStand shieldStand = BLOCK_ENTITIES.remove(uuid);
        if (shieldStand != null) shieldStand.discard();
        List<BladeSet> sets = ACTIVE_BLADE_SETS.remove(uuid);
        if (sets != null) {
            for (BladeSet set : sets) set.blades.forEach(Entity::discard);
        }
        JUDGMENT_ACTIVE.remove(uuid);
        BLOODLUST_STACKS.remove(uuid);
        BLOODLUST_EXPIRE.remove(uuid);
        SWEEP_COMBO.remove(uuid);
        SWEEP_CHARGES.remove(uuid);
        SWEEP_NEXT_CHARGE.remove(uuid);
        // Pulls are keyed by target, so they are matched by owner UUID through the values view.
        ACTIVE_PULLS.values().removeIf(pull -> pull.ownerUuid().equals(uuid));
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // All three speed modifiers are removed directly, because the tick methods that would
            // normally remove them no longer see any state for this player.
            speedAttr.removeModifier(BLOODLUST_SPEED_ID);
            speedAttr.removeModifier(BLOCK_SLOW_ID);
            speedAttr.removeModifier(JUDGMENT_SPEED_ID);
        }
    }
}
