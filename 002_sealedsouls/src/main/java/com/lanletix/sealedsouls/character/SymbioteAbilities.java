/*
 * Runs the server side of a playable character: it builds the character's ability list, carries
 * out each active ability when useAbility dispatches it, and advances timed effects in tickPlayer.
 * Per-player state lives in STATES, is created lazily by state(), and holds the form, grab,
 * cocoon, ultimate and dash-charge timers as level game-time stamps. Key toggles arrive through
 * onAction. Damage goes through dmg and hit, target searches go through isEnemy and enemiesAround,
 * and visuals go out as SymbioteFxPacket with a numeric kind. sync broadcasts SyncSymbiotePacket
 * only when the state differs from what was last sent, or when forced, and the nested Events class
 * reacts to damage, falls and tracking.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.network.SymbioteFxPacket;
import com.lanletix.sealedsouls.network.SyncSymbiotePacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Symbiote — «Живая масса».
 *
 *  - Пассив: отростки за спиной сами бьют ближайших врагов, по очереди до трёх целей.
 *  - Форма «Передвижение» (двойной пробел): +15% скорости, лазание, без урона от падения.
 *  - Shift+C втягивает отростки (не бьют) или выпускает снова.
 *
 * Тёмная фигура (ульта) длится 15 c:
 *  - три заряда «Теневого рывка», перезарядка 3 c на заряд (без маны).
 *  - +30% урона умениям.
 *  - +25% скорости, обычные удары сильнее на 30%, отростков 10 вместо 6 (см. tendrilCount).
 */
public class SymbioteAbilities {

    /**
     * Character id passed to the Character built in create.
     */
    public static final String ID = "symbiote";

    // VFX palette: dark body, purple tip, pink hot accent.
    public static final int VFX_BODY = 0x14101F;
    /**
     * The tip and hot colours feed VfxUtil.dust particles; VFX_TIP is the one hit uses on every
     * struck target.
     */
    public static final int VFX_TIP = 0x8E3BB8;
    public static final int VFX_HOT = 0xD24FA8;

    /**
     * Values of State.form; tickPlayer only runs the passive tendril strikes in FORM_TENDRILS.
     */
    public static final int FORM_TENDRILS = 0;
    public static final int FORM_MOBILITY = 1;

    // Client keys that want a server-synced action.
    public static final int ACTION_TOGGLE_MOBILITY = 0;
    /**
     * Toggles retracted; retracting while in the mobility form also switches back to
     * FORM_TENDRILS.
     */
    public static final int ACTION_TOGGLE_RETRACT = 1;
    /**
     * Sent when the grab key is released, so the held target is slammed on the next tick.
     */
    public static final int ACTION_GRAB_RELEASE = 2;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SymbioteAbilities() {
    }

    // State

    private static final class State {
        /**
         * Starts in the tendril form, so a fresh state has the passive strikes active.
         */
        int form = FORM_TENDRILS;
        /**
         * Game-time tick stamps; a value at or below the current game time means the effect is
         * over, and 0 means it was never started or has been cleared.
         */
        long ultUntil, cocoonUntil, dashUntil;

        // Захват: держим цель, пока зажата клавиша
        UUID grabbed;      // тот кого держим (игрок или моб)
        /**
         * Entity id of the grabbed target, or -1 when nothing is held; sync sends this id to
         * clients.
         */
        int grabbedId = -1;
        /**
         * For players this is the grab tick plus GRAB_MAX_PLAYER_TICKS; for mobs it is
         * Long.MAX_VALUE, so only the key release or running out of mana ends the hold.
         */
        long grabSlamAt;     // когда впечатать (раньше — держим перед собой)
        /**
         * Carries the fractional mana cost between ticks, because consumeMana takes whole units.
         */
        double grabUpkeep;    // дробная часть маны за удержание
        /**
         * Set at grab time from isEnemy; when false, the slam puts the target down without damage.
         */
        boolean grabHostile;   // держим врага?

        // Пассив: очередной удар отростков
        long nextStrike;
        /**
         * Keeps climbing with each tendril strike and drives target rotation, tendril index and
         * the every-third-strike sound.
         */
        int strikeIdx;

        // Отростки втянуты (не бьют)
        boolean retracted;

        // Заряды рывка в ульте
        int dashCharges;
        /**
         * Tick when the next dash charge returns; 0 means no recharge is running.
         */
        long nextDash;

        // What the tracking clients are currently told (start = divergent so the first sync goes out).

        int sentDash = -2;
        /**
         * These start at -2, -1 or false, values the live state cannot have at the same time, so
         * the first sync call always sends a packet.
         */
        int sentForm = -2;
        int sentGrab = -2;
        /**
         * tendrilCount never returns less than 6, so -1 forces a mismatch.
         */
        int sentTendrils = -1;
        boolean sentUlt, sentCocoon, sentRetracted;
    }

    /**
     * Keyed by player UUID; concurrent so that lookups from event handlers and the tick do not
     * need outside locking.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    // Резонансы сетов аксессуаров
    public static final String SHADOW_SET = "orb_shadow"; // +2 отростка
    public static final String BLOOD_SET = "orb_blood"; // вампиризм отростков
    /**
     * Fraction of each tendril hit healed back: a 4-damage strike heals 0.6.
     */
    private static final float BLOOD_LIFESTEAL = 0.15f;
    public static final String DRAGON_SET = "orb_dragon"; // дольше ульта, сброс кокона
    /**
     * 100 ticks, i.e. 5 s: a 300-tick ultimate becomes 400 ticks.
     */
    private static final int DRAGON_ULT_BONUS_TICKS = 100;

    /**
     * Creates state on first use; ult, tempResistance and the event handlers use STATES.get so
     * they do not create entries for players who never acted.
     */
    private static State state(Player p) {
        // computeIfAbsent keeps creation atomic on the concurrent map.
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    public static boolean isSymbiote(Player p) {
        // The character id is compared case-insensitively, and the call order avoids a null
        // receiver when the player has no character.
        return "symbiote".equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(p));
    }

    // Character definition

    public static Character create() {
        // The mana cost and range passed to each Ability match the figures printed in its
        // description text, e.g. 8 mana and 9.0 blocks for the lash.
        List<Ability> abilities = new ArrayList<>();
        abilities.add(new Ability("symbiote_mass", "Живая масса",
                "Субстанция подчиняется тебе: §e6 отростков§7 за спиной сами бьют врагов рядом. "
                        + "§fДважды пробел§7 — форма Передвижения: ноги-отростки, ползёшь по стенам и потолку, "
                        + "без урона от падения, §e+15%§7 скорости (ещё раз дважды пробел — обратно). "
                        + "§fShift+C§7 — втянуть отростки (не бьют) или выпустить снова.",
                0, AbilityType.PASSIVE));
        abilities.add(new Ability("symbiote_lash", "Хлёст",
                "Отросток выстреливает вперёд на §e9 бл.§7 и хлещет всех на линии: §c5 (+60% физ. бонуса)§7. Мана: 8",
                1, AbilityType.ACTIVE, 8, 9.0, false, DamageType.PHYSICAL, 5.0f));
        abilities.add(new Ability("symbiote_sweep", "Серп",
                "Отростки описывают серп вокруг: §c7 (+80% физ. бонуса)§7 всем в §e5 бл.§7 и отброс. Мана: 25",
                6, AbilityType.ACTIVE, 25, 5.0, false, DamageType.PHYSICAL, 7.0f));
        abilities.add(new Ability("symbiote_spikes", "Шипы",
                "По земле вперёд на §e14 бл.§7 одна за другой вырываются чёрные шипы: §c8 (+70% физ. бонуса)§7, подброс и §eзамедление на 2с§7. Мана: 35",
                9, AbilityType.ACTIVE, 35, 14.0, false, DamageType.PHYSICAL, 8.0f));
        abilities.add(new Ability("symbiote_grab", "Захват",
                "Отросток пронзает цель под прицелом (до §e14 бл.§7) — §c4§7 и держит перед тобой, пока зажата клавиша: §e20 маны/с + 1% макс. маны§7, игрока не дольше §e5с§7, моба — пока есть мана. Отпустил — впечатывает в землю: §c9 (+80% физ. бонуса)§7. Тех, кого режим атаки не бьёт, просто переносишь и ставишь без урона. Мана: 40",
                12, AbilityType.ACTIVE, 40, 14.0, false, DamageType.PHYSICAL, 9.0f));
        abilities.add(new Ability("symbiote_dash", "Теневой рывок",
                "Становишься потоком массы и несёшься на §e10 бл.§7: §c6 (+50% физ. бонуса)§7 всем на пути, §e0.3с§7 неуязвимости. Мана: 30",
                8, AbilityType.ACTIVE, 30, 10.0, false, DamageType.PHYSICAL, 6.0f));
        abilities.add(new Ability("symbiote_cocoon", "Кокон",
                "Масса обматывает тебя на §e3с§7: §bщит 12§7 и §e+20%§7 сопротивления физ. и маг. урону. Затем кокон взрывается шипами — §c10 (+80% физ. бонуса)§7 всем в §e4.5 бл.§7 и отброс. Мана: 40",
                16, AbilityType.ACTIVE, 40, 4.5, false, DamageType.PHYSICAL, 10.0f));
        abilities.add(new Ability("symbiote_ult", "Тёмная фигура",
                "Ультимейт: масса окутывает тебя на §e15с§7 — выброс §c12 (+физ. бонус)§7 всем в §e6 бл.§7. В Тёмной фигуре: способности §c+30%§7 урона, скорость §e+25%§7, обычные удары §c+30%§7, Теневой рывок — §e3 заряда§7 по §e3с§7 без маны, отростков §e10§7. Мана: 120",
                75, AbilityType.ULTIMATE, 120, 6.0, false, DamageType.PHYSICAL, 12.0f));

        // Icon path is namespaced under sealedsouls; the trailing numbers are passed through to
        // Character unchanged.
        return new Character(ID, "Симбиот",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/symbiote.png"),
                abilities, "Живая масса: отростки-лезвия, ноги для стен, Тёмная фигура", "...",
                30, 3, 160, 2, CharacterClass.CHAOS, 4.0);
    }

    // Dispatch

    public static boolean useAbility(Player player, Ability ability) {
        // Abilities run only on the server; on the client this returns false without doing
        // anything.
        if (!(player instanceof ServerPlayer sp))
            return false;
        // Returns the ability's own result; false means nothing happened, for example when the
        // grab finds no target or the ultimate dash has no charges.
        return switch (ability.getId()) {
            case "symbiote_lash" -> useLash(sp, ability);
            case "symbiote_sweep" -> useSweep(sp, ability);
            case "symbiote_spikes" -> useSpikes(sp, ability);
            case "symbiote_grab" -> useGrab(sp, ability);
            case "symbiote_cocoon" -> useCocoon(sp);
            case "symbiote_dash" -> useDash(sp, ability);
            case "symbiote_ult" -> useUlt(sp, ability);
            default -> false;
        };
    }

    private static boolean isEnemy(Player owner, LivingEntity e) {
        // Dead entities and the caster are never targets.
        if (!e.isAlive() || e == owner)
            return false;
        // Minions whose owner is this player are excluded before the attack-mode filter.
        if (SummonManager.getSummonOwner(e) == owner)
            return false; // свой прислужник
        // Everything else counts as an enemy unless AttackTargetFilter says to skip it for this
        // owner.
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    /** Активна ли Тёмная фигура. */
    private static boolean ult(Player p) {
        // Uses get rather than state(), so a player with no state reads as not in the ultimate.
        State s = STATES.get(p.getUUID());
        return s != null && s.ultUntil > p.level().getGameTime();
    }

    /** Физический урон абилки: база + {@code share} от физ. бонуса, под Тёмной фигурой +30%. */
    private static float dmg(Player p, float base, float share) {
        // Example: base 5, physical bonus 10, share 0.6 gives 5 + 6 = 11; inside the ultimate that
        // becomes 11 × 1.3 = 14.3.
        float d = base + DamageCalculator.getPhysicalDamageBonus(p) * share;
        return ult(p) ? d * 1.30f : d;
    }

    private static void hit(ServerPlayer p, LivingEntity t, float amount) {
        // Dead targets are skipped, which also keeps particles off corpses.
        if (!t.isAlive())
            return;
        // Clearing the invulnerability timer lets tendril strikes every 6–10 ticks and several
        // abilities in a row all land.
        t.invulnerableTime = 0; // сбрасываем i-frames, чтобы частые удары проходили
        // Damage is a player attack from this player, so it goes through the usual player-attack
        // handling.
        t.hurt(p.damageSources().playerAttack(p), amount);
        ((ServerLevel) p.level()).sendParticles(ParticleTypes.SQUID_INK,
                t.getX(), t.getY(0.6), t.getZ(), 6, 0.2, 0.3, 0.2, 0.02);
        ((ServerLevel) p.level()).sendParticles(VfxUtil.dust(VFX_TIP, 1.1f),
                t.getX(), t.getY(0.6), t.getZ(), 6, 0.25, 0.3, 0.25, 0.0);
    }

    /**
     * kind selects the client effect: this class uses 0 tendril strike, 1 lash, 2 sweep, 3 spikes,
     * 4 grab, 5 slam, 6 cocoon burst, 7 dash and 10 ultimate. index, targetId, the two vectors and
     * ticks are that effect's parameters, with -1 meaning no target.
     */
    private static void fx(ServerPlayer p, int kind, int index, int targetId, Vec3 a, Vec3 b, int ticks) {
        // Sent to everyone tracking the caster as well as the caster.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new SymbioteFxPacket(p.getId(), kind, index, targetId, a, b, ticks));
    }

    private static List<LivingEntity> enemiesAround(ServerPlayer p, Vec3 c, double r) {
        // The box query is a cube of half-size r around c; the predicate trims it to a true sphere
        // of radius r and applies isEnemy.
        List<LivingEntity> list = p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r),
                e -> isEnemy(p, e) && e.distanceToSqr(c) <= r * r);
        // Nearest first; tickTendrils relies on this order to rotate among the three closest
        // targets.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        return list;
    }

    /** Точка на земле под {@code at}: луч от +2 до -4 блоков. Null — земли нет. */
    private static Vec3 groundAt(ServerPlayer p, Vec3 at) {
        // Block colliders only, fluids ignored, so spikes stand on the ground under water rather
        // than on its surface.
        HitResult h = p.level().clip(new ClipContext(at.add(0, 2, 0), at.add(0, -4, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A miss means no solid block from 2 above to 4 below, and the caller skips that spike.
        return h.getType() == HitResult.Type.MISS ? null : h.getLocation();
    }

    private static void sound(ServerPlayer p, Vec3 at, SoundEvent s, float vol, float pitch) {
        // Passing null as the excluded player makes the caster hear the sound too.
        p.level().playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    // Actions (keypress)

    public static void onAction(ServerPlayer p, int action) {
        // Key actions from players of other characters are ignored.
        if (!isSymbiote(p))
            return;
        State s = state(p);
        switch (action) {
            // Switching forms always brings the tendrils back out, whichever way it goes.
            case ACTION_TOGGLE_MOBILITY -> {
                // Смена формы снова выпускает отростки
                s.retracted = false;

                // Flips between the two forms; setForm swaps the modifiers and plays the effects.
                setForm(p, s, s.form == FORM_MOBILITY ? FORM_TENDRILS : FORM_MOBILITY);
            }
            case ACTION_TOGGLE_RETRACT -> {
                // Retracting stops the passive strikes because tickPlayer checks this flag.
                s.retracted = !s.retracted;
                // Втянуть отростки в Передвижении — значит вернуться в обычную форму
                if (s.retracted && s.form == FORM_MOBILITY)
                    setForm(p, s, FORM_TENDRILS);
                // A higher pitch plays on retract and a lower one on release.
                sound(p, p.position().add(0, 1, 0), SoundEvents.SLIME_SQUISH, 0.8f, s.retracted ? 1.3f : 0.6f);
                // Forced sync, because setForm only syncs when the form actually changed.
                sync(p, true);
            }
            // Does nothing when nothing is held.
            case ACTION_GRAB_RELEASE -> { // клавиша отпущена: впечатываем что держим
                if (s.grabbed != null)
                    s.grabSlamAt = Math.min(s.grabSlamAt, p.level().getGameTime()); // штамп немедленно
            }
            // Unknown action codes are ignored.
            default -> {}
        }
    }

    /**
     * Setting the current form again returns early with no sound or sync.
     */
    private static void setForm(ServerPlayer p, State s, int form) {
        if (form == s.form)
            return;
        // Leaving before the field changes lets leaveForm see the old form and remove its speed
        // modifier and flight.
        leaveForm(p, s);
        s.form = form;
        // enterForm reads the new form and applies its speed and flight.
        enterForm(p, s);

        Vec3 c = p.position().add(0, 1, 0);
        sound(p, c, SoundEvents.SLIME_SQUISH, 0.8f, 0.6f);
        ((ServerLevel) p.level()).sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 20, 0.4, 0.5, 0.4, 0.05);
        // Forced so clients switch their model even if nothing else changed.
        sync(p, true);
    }

    /**
     * Only the mobility form has entry effects; the tendril form needs none.
     */
    private static void enterForm(ServerPlayer p, State s) {
        if (s.form == FORM_MOBILITY) {
            // setSpeed removes before it adds, so calling this again, as sendStateSync does,
            // leaves a single modifier.
            setSpeed(p, true);
            grantClimb(p);
        }
    }

    /**
     * Mirror of enterForm: removes speed and flight only when the form being left is mobility.
     */
    private static void leaveForm(ServerPlayer p, State s) {
        if (s.form == FORM_MOBILITY) {
            setSpeed(p, false);
            revokeClimb(p);
        }
    }

    /**
     * Число отростков: 6, в ульте 10, +2 с резонансом теневого сета.
     */
    public static int tendrilCount(Player p, boolean ult) {
        // Example: in the ultimate with the shadow set, 10 + 2 = 12 tendrils; outside the ultimate
        // without it, 6.
        return (ult ? 10 : 6) + (AccessoryResonance.hasSignature(p, SHADOW_SET) ? 2 : 0);
    }

    // Tick

    public static void tickPlayer(ServerPlayer p) {
        // The tick does nothing for other characters, and their state is not created.
        if (!isSymbiote(p))
            return;
        State s = state(p);
        long now = p.level().getGameTime();
        // Read once at the top, so every step this tick agrees on whether the ultimate is active.
        boolean ult = s.ultUntil > now;

        // Пассив: отростки бьют только в обычной форме и если не втянуты.
        if (s.form == FORM_TENDRILS && !s.retracted)
            tickTendrils(p, s, now, ult);
        // Runs in every form and while retracted, so a held target keeps being carried.
        tickGrab(p, s, now);

        // Checking cocoonUntil > 0 lets the burst fire only once; it is cleared before cocoonBurst
        // runs.
        if (s.cocoonUntil > 0 && now >= s.cocoonUntil) {
            s.cocoonUntil = 0;
            cocoonBurst(p);
        }
        // Clears the ultimate on the first tick at or after its end, removing the buffs and
        // charges.
        if (s.ultUntil > 0 && now >= s.ultUntil)
            endUlt(p, s);

        // Charges only come back while the ultimate is active.
        if (ult)
            tickUltDash(p, s, now);

        // Non-forced: a packet goes out only if something visible changed this tick.
        sync(p, false);
    }

    // Пассив: отросток авто-атакует

    private static final int TENDRIL_INTERVAL = 10; // обычных
    /**
     * Ticks between strikes: 10 normally (2 per second at 20 ticks/s), 6 in the ultimate.
     */
    private static final int TENDRIL_INTERVAL_ULT = 6; // в ульте
    private static final double TENDRIL_RANGE = 6;
    /**
     * Base tendril damage before the physical bonus share and the ultimate multiplier.
     */
    private static final float TENDRIL_DAMAGE = 2; // обычных
    private static final float TENDRIL_BONUS = 0.25f; // физ. бонуса к урону
    public static final int TENDRIL_COUNT = 6;
    public static final int TENDRIL_COUNT_ULT = 10;

    private static void tickTendrils(ServerPlayer p, State s, long now, boolean ult) {
        // Waits out the interval set by the last strike.
        if (now < s.nextStrike)
            return;
        // The search radius is 6 blocks normally and 8 in the ultimate, centred 1 block above the
        // feet.
        List<LivingEntity> near = enemiesAround(p, p.position().add(0, 1, 0), ult ? 8 : TENDRIL_RANGE);
        // With no enemy, nextStrike is left as it is, so the check runs every tick and the first
        // enemy in range is struck at once.
        if (near.isEmpty())
            return;
        // The next strike is scheduled only when a strike actually happens.
        s.nextStrike = now + (ult ? TENDRIL_INTERVAL_ULT : TENDRIL_INTERVAL);
        // Чередуем удары между тремя ближайшими целями
        LivingEntity t = near.get(s.strikeIdx % Math.min(3, near.size()));
        // Какой отросток бьёт (для анимации на клиенте)

        int idx = (s.strikeIdx++) % tendrilCount(p, ult);
        // Example: physical bonus 8 gives 2 + 8 × 0.25 = 4 damage, or 5.2 in the ultimate.
        float tendrilDmg = dmg(p, TENDRIL_DAMAGE, TENDRIL_BONUS);

        // С резонансом кровавого сета — вампиризм от урона отростка.

        hit(p, t, tendrilDmg);
        // Lifesteal is based on the computed damage, whatever the target's armour actually let
        // through.
        if (AccessoryResonance.hasSignature(p, BLOOD_SET))
            p.heal(tendrilDmg * BLOOD_LIFESTEAL);
        fx(p, 0, idx, t.getId(), t.position(), Vec3.ZERO, 8);
        // strikeIdx has already been incremented, so the sound plays on the 3rd, 6th, 9th… strike.
        if (s.strikeIdx % 3 == 0) // звук только на каждый третий удар
            sound(p, t.position(), SoundEvents.PLAYER_ATTACK_WEAK, 0.4f, 0.6f);
    }

    // Форма «Передвижение»: скорость и лазание

    private static final ResourceLocation MOB_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "symbiote_mobility");
    /**
     * Added as a multiple of base speed, 0.15 × base.
     */
    private static final double MOB_SPEED = 0.15; // +15%, меньше чем от Тёмной фигуры

    /** Стандартная скорость полёта игрока. */
    private static final float VANILLA_FLY_SPEED = 0.05f;

    /**
     * Key in the player's persistent data marking that mayfly was granted by this class, so
     * revokeClimb never takes away flight granted elsewhere.
     */
    private static final String CLIMB_TAG = "sealedsouls_symbiote_wings";

    private static void setSpeed(ServerPlayer p, boolean on) {
        var a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // Players without a movement-speed attribute are left untouched.
        if (a == null)
            return;
        // Always removes first, so an addTransientModifier with the same id never clashes with an
        // existing one.
        a.removeModifier(MOB_SPEED_ID);
        if (on)
            a.addTransientModifier(new AttributeModifier(MOB_SPEED_ID, MOB_SPEED,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    // Лазание даётся через Abilities.mayfly; CLIMB_TAG отмечает, что флаг выдали мы.

    private static void grantClimb(ServerPlayer p) {
        // Creative and spectator players already fly, so neither the flag nor the tag is touched.
        if (p.isCreative() || p.isSpectator())
            return; // креатив/наблюдатель не трогаем
        p.getAbilities().mayfly = true;
        // Pushes the changed abilities to the client so it can start flying.
        p.onUpdateAbilities();
        p.getPersistentData().putBoolean(CLIMB_TAG, true);
    }

    private static void revokeClimb(ServerPlayer p) {
        // With no tag, the flight flags were not set here and are left alone.
        if (!p.getPersistentData().getBoolean(CLIMB_TAG))
            return; // не мы обеспечили
        // The tag is removed even for creative or spectator players, so it cannot linger after a
        // game-mode change.
        p.getPersistentData().remove(CLIMB_TAG);
        if (p.isCreative() || p.isSpectator())
            return;
        p.getAbilities().mayfly = false;
        // Stops flight in progress and restores the default flying speed before syncing the
        // abilities.
        p.getAbilities().flying = false;
        p.getAbilities().setFlyingSpeed(VANILLA_FLY_SPEED);
        p.onUpdateAbilities();
        // Clears the fall distance built up while flying, so losing flight mid-air does not count
        // as one long fall.
        p.resetFallDistance();
    }

    // «Хлёст»: удар отростком по линии

    private static final double LASH_RANGE = 9;
    private static final float LASH_BONUS = 0.60f;

    private static boolean useLash(ServerPlayer p, Ability ability) {
        // The lash runs from the eyes along the look vector; end is the first block collider hit,
        // or the point 9 blocks out.
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        HitResult block = p.level().clip(new ClipContext(eye, eye.add(look.scale(LASH_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = block.getLocation();
        float d = dmg(p, ability.getBaseDamage(), LASH_BONUS);
        // Candidates come from the segment's box grown by 1.2; each one's bounding box, grown by
        // 0.6, must actually cross the eye-to-end segment.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.2),
                e -> isEnemy(p, e) && e.getBoundingBox().inflate(0.6).clip(eye, end).isPresent())) {
            hit(p, e, d);
            // Adds a small push along the look direction (0.3 horizontal, 0.15 up) on top of the
            // current motion.
            e.setDeltaMovement(e.getDeltaMovement().add(look.x * 0.30, 0.15, look.z * 0.30));
            // hurtMarked makes the server send the changed velocity to clients.
            e.hurtMarked = true;
        }
        // fx kind 1 draws the lash from eye to end.
        fx(p, 1, 0, -1, eye, end, 8);
        sound(p, eye, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 0.6f);
        sound(p, end, SoundEvents.SLIME_ATTACK, 0.6f, 0.7f);
        return true;
    }

    // «Серп»: широкий горизонтальный сдвиг

    private static final double SWEEP_RADIUS = 5;
    private static final float SWEEP_BONUS = 0.80f;

    private static boolean useSweep(ServerPlayer p, Ability ability) {
        // Centre is 1 block above the feet; enemiesAround returns everyone within 5 blocks.
        Vec3 c = p.position().add(0, 1, 0);
        float d = dmg(p, ability.getBaseDamage(), SWEEP_BONUS);
        for (LivingEntity e : enemiesAround(p, c, SWEEP_RADIUS)) {
            hit(p, e, d);
            // Push direction is the flat direction from the caster to the target, normalised to
            // length 1.
            Vec3 out = e.position().subtract(p.position());
            out = new Vec3(out.x, 0, out.z).normalize().scale(1);
            // slideTarget is tried first; when it returns false, plain velocity with a 0.35 upward
            // lift is used instead.
            if (!ClientMotionPacket.slideTarget(e, out, 3)) {
                e.setDeltaMovement(out.x, 0.35, out.z);
                e.hurtMarked = true;
            }
        }
        // The look vector goes to the client as the second vector so it can orient the sweep.
        fx(p, 2, 0, -1, c, p.getLookAngle(), 8);
        sound(p, c, SoundEvents.PLAYER_ATTACK_SWEEP, 1, 0.5f);
        // Camera shake is sent for the caster only; cocoonBurst and useUlt send theirs to the area
        // around them.
        CameraShakePacket.send(p, 0.35f, 5);
        return true;
    }

    // «Шипы»: волна шипов по земле

    private static final double SPIKES_LENGTH = 14;
    private static final double SPIKES_STEP = 1.2;
    public  static final int    SPIKES_TICKS_PER_STEP = 2;
    private static final float SPIKES_BONUS = 0.70f;
    private static final double SPIKES_HIT_RADIUS = 1.4;

    private static boolean useSpikes(ServerPlayer p, Ability ability) {
        Vec3 look = p.getLookAngle();
        // Spikes travel over the ground, so the vertical part of the look is dropped; looking
        // straight down leaves no horizontal direction.
        Vec3 dir = new Vec3(look.x, 0, look.z).normalize();
        // The first spike starts 1.2 blocks ahead of the feet.
        Vec3 start = p.position().add(dir.scale(1.2));
        // (int)(14 / 1.2) = 11, the step count that sets the effect length and the scheduled
        // callback length.
        int steps = (int) (SPIKES_LENGTH / SPIKES_STEP);
        // Damage is computed once at cast time; stat or ultimate changes during the wave do not
        // change it.
        float d = dmg(p, ability.getBaseDamage(), SPIKES_BONUS);
        // Entity ids already hit this cast, so each target takes at most one spike from the wave.
        Set<Integer> done = new HashSet<>();
        ServerLevel level = (ServerLevel) p.level();

        // Client visual lasts steps × 2 = 22 ticks, matching SPIKES_TICKS_PER_STEP.
        fx(p, 3, 0, -1, start, dir.scale(SPIKES_LENGTH), steps * 2); // визуал шипов на клиентах

        // Удар шипа — на сервере, по тому же таймингу, что и визуал
        VfxUtil.schedule(level, steps * 2 + 1, (lvl, t) -> {
            // Only ticks that are multiples of 2 raise a spike; the wave stops if the caster has
            // been removed from the world.
            if (t % SPIKES_TICKS_PER_STEP != 0 || p.isRemoved()) return;
            int i = t / SPIKES_TICKS_PER_STEP;
            // Example: t = 6 gives step i = 3, placed 3 × 1.2 = 3.6 blocks past start.
            Vec3 at = start.add(dir.scale(i * SPIKES_STEP));
            Vec3 g = groundAt(p, at);
            // Steps over a gap with no ground in reach are skipped without a sound.
            if (g == null) return;
            for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(g, g).inflate(SPIKES_HIT_RADIUS, 2, SPIKES_HIT_RADIUS),
                    e -> isEnemy(p, e) && !done.contains(e.getId()))) {
                done.add(e.getId());
                hit(p, e, d);
                // Slowness amplifier 2 (level III) for 40 ticks, i.e. the 2 s in the description,
                // credited to the caster.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2), p);
                // The client-side lift is preferred; otherwise the vertical velocity is set to
                // 0.55 and horizontal motion is kept.
                if (!ClientMotionPacket.addYTarget(e, 0.5f)) {
                    e.setDeltaMovement(e.getDeltaMovement().x, 0.55, e.getDeltaMovement().z);
                    e.hurtMarked = true;
                }
            }
            lvl.playSound(null, g.x, g.y, g.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 0.7f, 0.6f);
        });
        sound(p, start, SoundEvents.SLIME_SQUISH, 1, 0.4f);
        return true;
    }

    // Захват: тащим и держим вес

    private static final double GRAB_RANGE            = 14;
    /**
     * 100 ticks is the five-second cap on holding a player.
     */
    private static final long   GRAB_MAX_PLAYER_TICKS = 100; // 5с для игроков

    private static final int    GRAB_MANA_PER_SECOND              = 20;
    /**
     * Extra upkeep per second as a share of max mana, added to the flat 20.
     */
    private static final double GRAB_MANA_PER_SECOND_MAX_PART     = 0.01; // доля макс. маны в секунду

    /**
     * Impale is 4 plus 30% of the physical bonus, dealt only to targets isEnemy accepts.
     */
    private static final float GRAB_IMPALE = 4, GRAB_IMPALE_BONUS = 0.30f;
    private static final float GRAB_SLAM_BONUS = 0.80f;

    private static boolean useGrab(ServerPlayer p, Ability ability) {
        // Any living, non-spectator entity under the crosshair within 14 blocks can be grabbed,
        // allies included; whether it is damaged is decided below.
        LivingEntity t = TargetUtil.lookedAt(p, GRAB_RANGE, e -> e.isAlive() && e != p && !e.isSpectator());
        if (t == null) {
            // Shown in the action bar; returning false signals that nothing was done.
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target"), true);
            return false;
        }
        State s = state(p);
        // Hostility is fixed at grab time and decides both the impale and the slam.
        s.grabHostile = isEnemy(p, t);
        if (s.grabHostile) // пронзаем только тех, кого режим атаки позволяет бить
            hit(p, t, dmg(p, GRAB_IMPALE, GRAB_IMPALE_BONUS));
        // Storing the UUID lets tickGrab look the entity up by UUID each tick; the id is kept for
        // packets.
        s.grabbed = t.getUUID();
        s.grabbedId = t.getId();
        long now = p.level().getGameTime();
        // Игроков держим ограниченное время, мобов — пока хватает маны
        s.grabSlamAt = t instanceof Player ? now + GRAB_MAX_PLAYER_TICKS : Long.MAX_VALUE;
        // Starts the fractional upkeep fresh for each grab.
        s.grabUpkeep = 0;
        fx(p, 4, 0, t.getId(), t.position(), Vec3.ZERO, 20);
        sound(p, t.position(), SoundEvents.TRIDENT_HIT, 0.9f, 0.6f);
        // Slam damage is fixed now and read back in tickGrab when the slam happens.
        GRAB_SLAM_DAMAGE.put(p.getUUID(), dmg(p, ability.getBaseDamage(), GRAB_SLAM_BONUS));
        return true;
    }

    /** Точка удержания: немного перед тобой и выше груди. */
    private static Vec3 grabHoldPoint(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // Hold point is 2.6 blocks ahead on the flat look direction and 1.6 up from the feet.
        return p.position().add(flat.scale(2.6)).add(0, 1.6, 0);
    }

    private static void tickGrab(ServerPlayer p, State s, long now) {
        if (s.grabbed == null) return;
        // Looked up by UUID each tick; a missing, non-living or dead entity counts as gone.
        LivingEntity t = ((ServerLevel) p.level()).getEntity(s.grabbed) instanceof LivingEntity e && e.isAlive() ? e : null;
        // The limit is GRAB_RANGE + 4 = 18 blocks, so a lagging target is not dropped at once.
        if (t == null || t.distanceTo(p) > GRAB_RANGE + 4) { // цель пропала или слишком далеко
            // A drop clears the grab with no slam and no damage.
            releaseGrab(s);
            return;
        }
        Vec3 hold = grabHoldPoint(p);
        // Удержание стоит маны; нет маны — сразу впечатываем
        if (now < s.grabSlamAt && !payGrab(p, s))
            s.grabSlamAt = now;
        if (now < s.grabSlamAt) { // HOLDING PER TICK — скользим к руке, не телепортируем
            // holdTarget is tried first; otherwise velocity is set to 35% of the gap, so a target
            // 2 blocks off moves 0.7 blocks this tick.
            if (!ClientMotionPacket.holdTarget(t, hold, 0.9f)) {
                Vec3 to = hold.subtract(t.position());
                t.setDeltaMovement(to.scale(0.35));
                t.hurtMarked = true;
            }
            // Fall distance resets every held tick, so letting go of a high target does not count
            // a fall from where it was picked up.
            t.resetFallDistance(); // без урона от падения, пока держим
            return;
        }
        // SLAM (клавиша отпущена, таймаут или кончилась мана)
        Float dmg = GRAB_SLAM_DAMAGE.remove(p.getUUID());
        // Non-hostile targets are stopped in place and released without damage or camera shake.
        if (!s.grabHostile) { // не враг по режиму атаки — ставим без урона
            t.setDeltaMovement(Vec3.ZERO);
            t.hurtMarked = true;
            t.resetFallDistance();
            ((ServerLevel) p.level()).sendParticles(ParticleTypes.SQUID_INK, t.getX(), t.getY(0.5), t.getZ(), 8, 0.2, 0.3, 0.2, 0.02);
            releaseGrab(s);
            return;
        }
        // Uses the stored damage, or 4 + 5 = 9 when none is stored.
        hit(p, t, dmg != null ? dmg : GRAB_IMPALE + 5); // запасной урон, если значение не сохранено
        // Drives the target downward, through the client if possible, otherwise with a -1.8
        // vertical velocity.
        if (!ClientMotionPacket.addYTarget(t, -1.6f)) {
            t.setDeltaMovement(0, -1.8, 0);
            t.hurtMarked = true;
        }
        fx(p, 5, 0, t.getId(), t.position(), Vec3.ZERO, 8);
        sound(p, t.position(), SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.8f);
        // Shake goes to players within 10 blocks of the impact point.
        CameraShakePacket.sendAround((ServerLevel) p.level(), t.position(), 10, 0.8f, 6);
        releaseGrab(s);
    }

    /** Списывает ману за удержание (за тик); дробная часть копится. false — маны не хватило. */
    private static boolean payGrab(ServerPlayer p, State s) {
        // Creative instant-build players hold for free.
        if (p.getAbilities().instabuild) return true;
        // Per-tick share of the per-second cost: with 200 max mana, (20 + 2) / 20 = 1.1 mana per
        // tick.
        s.grabUpkeep += (GRAB_MANA_PER_SECOND + PlayerStatsData.getMaxMana(p) * GRAB_MANA_PER_SECOND_MAX_PART) / 20.0;
        // Below one whole unit nothing is charged and the hold continues.
        if (s.grabUpkeep < 1) return true; // копим до целой единицы
        int whole = (int) s.grabUpkeep;
        // The whole part is taken off before paying, so 1.1 charges 1 and carries 0.1 to the next
        // tick.
        s.grabUpkeep -= whole;

        // False when consumeMana fails, which makes tickGrab slam at once.
        return PlayerStatsData.consumeMana(p, whole);
    }

    /** Урон впечатывания, рассчитанный в момент захвата. */
    private static final Map<UUID, Float> GRAB_SLAM_DAMAGE = new ConcurrentHashMap<>();

    /**
     * Clears only the target fields; the stored slam damage is removed separately in tickGrab or
     * clearPlayerState.
     */
    private static void releaseGrab(State s) { s.grabbed = null; s.grabbedId = -1; }

    // «Кокон»: щит и сопротивление на 3с, затем взрыв шипами

    private static final int COCOON_TICKS = 60; // 3с
    /**
     * Resistance share returned by tempResistance while the cocoon lasts.
     */
    public static final float COCOON_RESIST = 0.20f;
    private static final int COCOON_SHIELD = 12;
    private static final double COCOON_RADIUS = 4.5;
    /**
     * Burst damage is 10 plus 80% of the physical bonus.
     */
    private static final float COCOON_BONUS = 0.80f, COCOON_BASE = 10;

    public static double tempResistance(Player p) {
        State s = STATES.get(p.getUUID());
        // Returns 0.20 only while the cocoon timer is running, otherwise 0; no state means 0.
        return s != null && s.cocoonUntil > p.level().getGameTime() ? COCOON_RESIST : 0;
    }

    private static boolean useCocoon(ServerPlayer p) {
        State s = state(p);
        // Casting again while active restarts the 60-tick timer, so one burst fires at the new end
        // time.
        s.cocoonUntil = p.level().getGameTime() + COCOON_TICKS;
        // Slowness amplifier 3 (level IV) for the cocoon's duration, without particles or an icon.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, COCOON_TICKS, 3, false, false));
        // Adds a 12-point shield through ShieldManager; the third argument is passed as given.
        ShieldManager.addShield(p, COCOON_SHIELD, 3);
        sound(p, p.position(), SoundEvents.SLIME_SQUISH, 1, 0.3f);
        // Forced so clients show the cocoon at once.
        sync(p, true);
        return true;
    }

    private static void cocoonBurst(ServerPlayer p) {
        Vec3 c = p.position().add(0, 1, 0);
        // Damage is taken at burst time, so it includes the ultimate multiplier if the ultimate is
        // active then.
        float d = dmg(p, COCOON_BASE, COCOON_BONUS);
        for (LivingEntity e : enemiesAround(p, c, COCOON_RADIUS)) {
            hit(p, e, d);
            Vec3 out = e.position().subtract(p.position());
            // Flat outward push of length 1.4, slid through the client if possible, otherwise a
            // velocity with a 0.45 lift.
            out = new Vec3(out.x, 0, out.z).normalize().scale(1.4);
            if (!ClientMotionPacket.slideTarget(e, out, 4)) {
                e.setDeltaMovement(out.x, 0.45, out.z);
                e.hurtMarked = true;
            }
        }
        fx(p, 6, 0, -1, c, Vec3.ZERO, 10);
        sound(p, c, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.3f);
        sound(p, c, SoundEvents.SLIME_BLOCK_BREAK, 1, 0.5f);
        CameraShakePacket.sendAround((ServerLevel) p.level(), c, 10, 0.8f, 8);
        // Forced sync so clients remove the cocoon together with the burst.
        sync(p, true);
    }

    // «Теневой рывок»: дэш

    private static final double DASH_DISTANCE = 10;
    private static final float DASH_BONUS = 0.50f;
    /**
     * 6 ticks of damage cancellation, checked in Events.onIncoming.
     */
    private static final int DASH_INVULN_TICKS = 6; // 0.3с

    private static boolean useDash(ServerPlayer p, Ability ability) {
        // В Тёмной фигуре дэш тратит свои заряды.
        State st = state(p);
        // In the ultimate the dash spends its own charges; outside it nothing is counted here.
        if (ult(p)) {
            // With no charge left the cast fails and shows a message.
            if (st.dashCharges <= 0) {
                p.displayClientMessage(Component.translatable("message.sealedsouls.symbiote.no_dash"), true);
                return false;
            }
            // Перезарядка стартует, если ещё не идёт.

            long now = p.level().getGameTime();
            // Recharge starts only if none is running. Example with no cooldown reduction: dashing
            // at tick 100 with 3 charges leaves 2 and sets nextDash to 160; dashing again at 110
            // leaves 1, and nextDash stays 160.
            if (st.nextDash == 0) {
                st.nextDash = now + AbilityChargeUtil.applyCooldownReduction(p, ULT_DASH_CHARGE_TICKS);
            }
            st.dashCharges--;
        }

        Vec3 look = p.getLookAngle();
        Vec3 from = p.position().add(0, 0.9, 0);
        // The path starts 0.9 above the feet and is cut short by the first block collider within
        // 10 blocks.
        HitResult h = p.level().clip(new ClipContext(from, from.add(look.scale(DASH_DISTANCE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Stops 0.5 blocks short of the hit point so the caster does not end up inside the wall.
        Vec3 to = h.getLocation().subtract(look.scale(0.5));
        float d = dmg(p, ability.getBaseDamage(), DASH_BONUS);
        // Enemies whose box, grown by 1, crosses the path segment are hit once each.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.5),
                e -> isEnemy(p, e) && e.getBoundingBox().inflate(1).clip(from, to).isPresent())) {
            hit(p, e, d);
        }
        // Speed is 0.36 per block of path, capped at 2.8: a 4-block path gives 1.44, while a full
        // 9.5-block path would give 3.42 and is capped.
        Vec3 v = to.subtract(from).normalize().scale(Math.min(2.8, to.distanceTo(from) * 0.36));
        // Vertical speed is at least 0.1 after a 0.15 lift, so a flat dash hops slightly off the
        // ground.
        p.setDeltaMovement(v.x, Math.max(0.1, v.y + 0.15), v.z);
        p.hurtMarked = true;
        // Clears fall distance so dashing out of a fall ends it harmlessly.
        p.resetFallDistance();
        // Starts the 6-tick window in which incoming damage is cancelled.
        state(p).dashUntil = p.level().getGameTime() + DASH_INVULN_TICKS;
        fx(p, 7, 0, -1, from, to, 10);
        sound(p, from, SoundEvents.ENDERMAN_TELEPORT, 0.5f, 0.5f);
        sound(p, from, SoundEvents.SLIME_SQUISH, 1, 0.6f);
        return true;
    }

    // «Тёмная фигура»: 15с, баффы и 3 заряда рывка

    private static final int ULT_TICKS = 300;
    private static final double ULT_RADIUS = 6;
    private static final float ULT_DAMAGE_MULT = 1.30f; // +30% ко всем умениям
    /**
     * Movement speed is added as a multiple of base and melee damage as a multiple of the total.
     */
    private static final double ULT_SPEED = 0.25;
    private static final double ULT_MELEE = 0.30;

    // Максимум зарядов рывка в ульте
    public static final int ULT_DASH_CHARGES = 3;
    // Перезарядка одного заряда, 3с
    private static final int ULT_DASH_CHARGE_TICKS = 60;
    /**
     * Ids separate from MOB_SPEED_ID, so the ultimate and mobility speed modifiers stack without
     * replacing each other.
     */
    private static final ResourceLocation ULT_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "symbiote_ult_speed");
    private static final ResourceLocation ULT_MELEE_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "symbiote_ult_melee");

    /** Это «Теневой рывок» Симбиота во время Тёмной фигуры? */
    public static boolean isUltDash(Player p, String abilityId) {
        // True only for this ability id, on a player of this character, while the ultimate is
        // running.
        return "symbiote_dash".equals(abilityId) && isSymbiote(p) && ult(p);
    }

    /** Баффы ульты: скорость и урон ближнего боя, отдельными от Передвижения модификаторами. */
    private static void setUltBuffs(ServerPlayer p, boolean on) {
        // Each modifier is removed before it is added again, so this is idempotent and calling it
        // with false just strips both.
        var a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null) {
            a.removeModifier(ULT_SPEED_ID);
            if (on)
                a.addTransientModifier(new AttributeModifier(ULT_SPEED_ID, ULT_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        var m = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (m != null) {
            m.removeModifier(ULT_MELEE_ID);
            if (on)
                m.addTransientModifier(new AttributeModifier(ULT_MELEE_ID, ULT_MELEE, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Adds one charge when the timer is due, capped at ULT_DASH_CHARGES.
     */
    private static void tickUltDash(ServerPlayer p, State s, long now) {
        if (s.nextDash != 0 && now >= s.nextDash) {
            s.dashCharges = Math.min(ULT_DASH_CHARGES, s.dashCharges + 1);
            // Keeps recharging while below the cap, otherwise stops. Continuing the useDash
            // example: at 160 charges go to 2 and nextDash to 220; at 220 they reach 3 and
            // nextDash becomes 0.
            s.nextDash = s.dashCharges < ULT_DASH_CHARGES ? now + AbilityChargeUtil.applyCooldownReduction(p, ULT_DASH_CHARGE_TICKS) : 0;
        }
    }

    private static void endUlt(ServerPlayer p, State s) {
        // Zeroing ultUntil stops tickPlayer calling this again; charges are emptied so the HUD and
        // isUltDash see the ultimate as over.
        s.ultUntil = 0;
        s.dashCharges = 0;
        s.nextDash = 0;
        // Only the ultimate modifiers are removed; the mobility form is left as it is.
        setUltBuffs(p, false);
    }

    private static boolean useUlt(ServerPlayer p, Ability ability) {
        State s = state(p);
        // Драконий сет продлевает ульту и сбрасывает кулдаун кокона.
        boolean dragon = AccessoryResonance.hasSignature(p, DRAGON_SET);
        s.ultUntil = p.level().getGameTime() + ULT_TICKS + (dragon ? DRAGON_ULT_BONUS_TICKS : 0);
        if (dragon) {
            PlayerSessionData.setCooldown(p, "symbiote_cocoon", 0);
            AbilityManager.syncCooldownToPlayer(p, "symbiote_cocoon", 0);
        }
        // Recasting refills all three charges and stops any recharge.
        s.dashCharges = ULT_DASH_CHARGES;
        s.nextDash = 0;
        setUltBuffs(p, true);
        Vec3 c = p.position().add(0, 1, 0);
        // Burst damage uses the full physical bonus and skips dmg, so the ultimate's +30% does not
        // apply to this initial burst even though ultUntil is already set.
        float d = ability.getBaseDamage() + DamageCalculator.getPhysicalDamageBonus(p);
        for (LivingEntity e : enemiesAround(p, c, ULT_RADIUS)) {
            hit(p, e, d);
            Vec3 out = e.position().subtract(p.position());
            // Outward push of length 1.2, preferring the client slide with a velocity fallback and
            // a 0.5 lift.
            out = new Vec3(out.x, 0, out.z).normalize().scale(1.2);
            if (!ClientMotionPacket.slideTarget(e, out, 4)) {
                e.setDeltaMovement(out.x, 0.5, out.z);
                e.hurtMarked = true;
            }
        }
        fx(p, 10, 0, -1, c, Vec3.ZERO, 16);
        sound(p, c, SoundEvents.WARDEN_ROAR, 0.6f, 1.4f);
        sound(p, c, SoundEvents.SLIME_BLOCK_BREAK, 1, 0.4f);
        // Strongest shake in the class: players within 14 blocks.
        CameraShakePacket.sendAround((ServerLevel) p.level(), c, 14, 1.2f, 12);
        sync(p, true);
        return true;
    }

    // Sync

    private static void sync(ServerPlayer p, boolean force) {
        State s = state(p);
        long now = p.level().getGameTime();
        // Values derived from timers are worked out afresh, so an expired cocoon or ultimate
        // changes what is sent even when no field was written.
        boolean u = s.ultUntil > now;
        boolean c = s.cocoonUntil > now;
        // -1 while not in the ultimate, which the packet uses to hide the charge display.
        int dash = u ? s.dashCharges : -1; // -1 = не в ульте (скрыть HUD)
        int tendrils = tendrilCount(p, u);
        // Шлём только при изменениях или принудительно.

        if (!force
                && s.sentForm == s.form && s.sentUlt == u && s.sentCocoon == c
                && s.sentGrab == s.grabbedId && s.sentRetracted == s.retracted
                && s.sentDash == dash && s.sentTendrils == tendrils)
            return;
        // Records what was sent, so later non-forced calls compare against it.
        s.sentTendrils = tendrils;
        s.sentDash = dash;
        s.sentForm = s.form;
        s.sentUlt = u;

        s.sentCocoon = c;
        s.sentGrab = s.grabbedId;
        s.sentRetracted = s.retracted;
        // Sent to the player and everyone tracking them; packet() reads the timers itself.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, packet(p, s));
    }

    private static SyncSymbiotePacket packet(ServerPlayer p, State s) {
        long now = p.level().getGameTime();
        boolean u = s.ultUntil > now;
        // Along with the compared fields, it carries nextDash and the per-charge recharge time
        // after cooldown reduction so the client can show recharge progress.
        return new SyncSymbiotePacket(p.getId(), s.form,
                u, s.cocoonUntil > now, s.grabbedId, s.retracted,
                tendrilCount(p, u), u ? s.dashCharges : -1, s.nextDash,
                (int) AbilityChargeUtil.applyCooldownReduction(p, ULT_DASH_CHARGE_TICKS));
    }

    public static void sendStateSync(ServerPlayer p) {
        // Does nothing for other characters.
        if (!isSymbiote(p)) return;
        State s = state(p);
        // Заново применяем эффекты текущей формы.

        enterForm(p, s);
        sync(p, true);
    }

    /**
     * Drops all state for the player, strips both speed modifiers, the melee modifier and any
     * flight granted here, then tells clients.
     */
    public static void clearPlayerState(ServerPlayer p) {
        // A later call to state() starts from a new State, with its sent* fields forcing a first
        // sync.
        STATES.remove(p.getUUID());
        GRAB_SLAM_DAMAGE.remove(p.getUUID());
        setSpeed(p, false);
        setUltBuffs(p, false);
        revokeClimb(p);
        // Сообщаем клиентам, что состояние сброшено.

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new SyncSymbiotePacket(p.getId(), -1, false, false, -1, false, 0, -1, 0, 0));
    }

    // Events

    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        /**
         * Holds only static event handlers.
         */
        private Events() {
        }

        /** Неуязвимость рывка: отменяем входящий урон, пока длится рывок. */
        @SubscribeEvent
        public static void onIncoming(LivingIncomingDamageEvent event) {
            // Only server-side players of this character are considered.
            if (!(event.getEntity() instanceof ServerPlayer p) || !isSymbiote(p))
                return;
            State s = STATES.get(p.getUUID());
            if (s == null)
                return;
            long now = p.level().getGameTime();
            // While the dash window is open, every incoming damage event is cancelled, whatever
            // its source.
            if (s.dashUntil > now) {
                event.setCanceled(true);
                return;
            }

            float dmgIn = event.getAmount();
            event.setAmount(dmgIn);
        }

        /** В Передвижении — без урона от падения. */
        @SubscribeEvent
        public static void onFall(LivingFallEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer p) || !isSymbiote(p))
                return;
            State s = STATES.get(p.getUUID());
            // In the mobility form the fall distance becomes 0, so no fall damage is taken; the
            // tendril form falls normally.
            if (s != null && s.form == FORM_MOBILITY)
                event.setDistance(0);
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            // Acts only when one server player starts tracking another who is this character.
            if (!(event.getTarget() instanceof ServerPlayer target)
                    || !(event.getEntity() instanceof ServerPlayer watcher) || !isSymbiote(target))
                return;
            // Uses get so that watching someone does not create state for them.
            State s = STATES.get(target.getUUID());
            // Sent only to the new watcher, so they see the current form and timers without
            // waiting for a change.
            if (s != null)
                PacketDistributor.sendToPlayer(watcher, packet(target, s));
        }
    }
}
