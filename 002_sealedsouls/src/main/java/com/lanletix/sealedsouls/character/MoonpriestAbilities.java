/*
 * Runs the support character's abilities on the server and keeps two kinds of shared static state:
 * a map of entities carrying "Благословение" stacks, and a list of short-lived healing circles.
 * useAbility dispatches each cast by ability id to one handler. The handlers add or take blessing
 * stacks through addBlessing or EffectManager, and they damage, teleport or shield targets that
 * isSupportAlly or isShacklesEnemy has picked. The nested Events class calls tickHealCircles and
 * then tickBlessings after every server tick, so healing circles pulse for one second and
 * untouched stacks decay. Both collections are plain HashMap/ArrayList, so all access is expected
 * on the server tick thread.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.effects.CharacterEffect;
import com.lanletix.sealedsouls.effects.EffectManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.team.TeamManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Реализация способностей Лунного Жреца - персонажа поддержки.
 */
public class MoonpriestAbilities {

    /**
     * Проверяет, является ли entity поддерживаемым союзником для данного Moonpriest'а.
     */
    public static boolean isSupportAlly(Player caster, LivingEntity entity) {
        // Dead or missing entities are never allies, so a corpse cannot be healed, blessed,
        // shielded or stepped to.
        if (caster == null || entity == null || !entity.isAlive()) return false;
        if (entity == caster) return true; // сам себе всегда поддержка
        // Another player counts only through the shared UUID, team or clan checks in
        // arePlayersAllied.
        if (entity instanceof Player other) return arePlayersAllied(caster, other);
        // Мобы: суммоны и приручённые существа союзных игроков
        Player owner = SummonManager.getSummonOwner(entity);
        if (owner == null && entity instanceof OwnableEntity ownable && ownable.getOwner() instanceof Player p)
            owner = p;
        // A mob with no player owner, such as a wild creature, is never an ally.
        return owner != null && arePlayersAllied(caster, owner);
    }

    /**
     * Symmetric ally test used for both players and mob owners. An equal UUID matches the caster
     * itself, even when a different Player object stands for it.
     */
    private static boolean arePlayersAllied(Player a, Player b) {
        if (a.getUUID().equals(b.getUUID())) return true;
        if (TeamManager.areAllies(a, b)) return true;
        // The clan check needs a ServerLevel, so on a client level only the UUID and team checks
        // can succeed.
        return a.level() instanceof ServerLevel sl && ClanManager.areAllies(a, b, sl);
    }

    // Палитра: серебристо-голубой свет + мягкие переходы
    private static final DustParticleOptions SILVER_DUST = new DustParticleOptions(
            new org.joml.Vector3f(0.82f, 0.88f, 1.0f), 0.7f);
    /**
     * Same silver-blue tint as SILVER_DUST at scale 1.1 instead of 0.7, used for the heal ring,
     * per-target bursts and the Full Moon crescent.
     */
    private static final DustParticleOptions SILVER_DUST_BIG = new DustParticleOptions(
            new org.joml.Vector3f(0.88f, 0.92f, 1.0f), 1.1f);

    /**
     * Colours are packed 0xRRGGBB ints handed to VfxUtil.dust, VfxUtil.dustFade and the ribbon
     * helpers rather than DustParticleOptions.
     */
    private static final int MOON_SILVER = 0xD6E2FF;  // лунный серебристый
    private static final int MOON_BLUE = 0x7FA7FF;    // холодный синий луч
    private static final int MOON_SHADOW = 0x2A2F4A;    // мягкий индиготно-серый

    // === Blessing stack tracking ===
    private static final String BLESSING_ID = "blessing";
    /**
     * Passed as the cap to every CharacterEffect created here; the spawnBlessingIndicator ring
     * draws one particle per stack, so at most 10.
     */
    private static final int BLESSING_MAX_STACKS = 10;
    /**
     * Decay period for an untouched entity. Example: 4 stacks from Full Moon with no refresh drop
     * to 3 after 200 ticks and disappear after 800 ticks.
     */
    private static final int BLESSING_DECAY_TICKS = 200;           // каждые 10с без обновления → -1 стак
    /**
     * Effect duration given to every CharacterEffect created here, 12000 ticks; the tick-driven
     * decay is what normally lowers the stacks.
     */
    private static final int BLESSING_SAFETY_DURATION_TICKS = 12000; // 10 Minutes

    /**
     * Decay bookkeeping for one blessed entity, keyed in BLESSED by UUID. A player is held only by
     * UUID and found again through the player list each tick. A mob is held by reference because
     * the player list cannot find it.
     */
    private static final class BlessingTrack {
        final LivingEntity mob;  // null for players (decay loop resolves them by UUID on the server)
        final boolean isPlayer;
        long nextDecayAt;
        BlessingTrack(LivingEntity entity, long nextDecayAt) {
            this.isPlayer = entity instanceof Player;
            this.mob = isPlayer ? null : entity;
            this.nextDecayAt = nextDecayAt;
        }
    }
    /**
     * UUID to decay track for every entity whose stacks should decay. Written by addBlessing and
     * the periodic player rescan, entries are removed in tickBlessings and by Lunar Eclipse.
     */
    private static final java.util.Map<java.util.UUID, BlessingTrack> BLESSED = new java.util.HashMap<>();

    /**
     * Adds stacks on top of any existing blessing via EffectManager.applyEffect and restarts that
     * entity's decay timer. Any gain postpones the next loss by a full 200 ticks. With no server
     * reachable from the level, the effect is still applied but the entity is not tracked.
     */
    private static void addBlessing(LivingEntity entity, int stacks) {
        CharacterEffect blessing = new CharacterEffect(BLESSING_ID, "Благословение",
                BLESSING_MAX_STACKS, BLESSING_SAFETY_DURATION_TICKS);
        blessing.addStacks(stacks);
        EffectManager.applyEffect(entity, blessing);
        MinecraftServer server = entity.level().getServer();
        if (server != null) {
            BLESSED.put(entity.getUUID(), new BlessingTrack(entity, server.getTickCount() + BLESSING_DECAY_TICKS));
        }
    }

    /**
     * Перезадает ровно столько стаков, чтобы стало {@code stacks} (0 снимает эффект).
     */
    private static void setBlessingStacks(LivingEntity entity, int stacks) {
        // Rebuilds the effect from scratch: it removes the effect, then applies a fresh one with
        // exactly the requested stacks. Calling it with 0 or less only removes. BLESSED and the
        // decay timer are left untouched; the caller handles both.
        EffectManager.removeEffect(entity, BLESSING_ID);
        if (stacks <= 0) return;
        CharacterEffect blessing = new CharacterEffect(BLESSING_ID, "Благословение",
                BLESSING_MAX_STACKS, BLESSING_SAFETY_DURATION_TICKS);
        blessing.addStacks(stacks);
        EffectManager.applyEffect(entity, blessing);
    }

    /**
     * The indicator is drawn on ticks divisible by 15, about every 0.75 s at 20 ticks per second.
     */
    private static final int BLESSING_INDICATOR_INTERVAL = 15; // ~раз в 0.75с: дыхание + плотная аура.

    /**
     * Runs once per server tick after the heal circles. It lowers each tracked entity by one stack
     * once its timer passes and drops entries whose entity is gone, dead or down to zero stacks.
     * It also draws the overhead indicator on indicator ticks.
     */
    private static void tickBlessings(MinecraftServer server) {
        long now = server.getTickCount();
        // Раз в секунду подхватываем игроков с Благословением, которых ещё нет в трекинге
        if (now % 20L == 0L) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!BLESSED.containsKey(p.getUUID())
                        && EffectManager.getEffectStacks(p, BLESSING_ID) > 0) {
                    BLESSED.put(p.getUUID(), new BlessingTrack(p, now + BLESSING_DECAY_TICKS));
                }
            }
        }
        if (BLESSED.isEmpty()) return;
        // Decided once per tick so that all blessed entities pulse their indicator on the same
        // ticks.
        boolean drawIndicator = now % BLESSING_INDICATOR_INTERVAL == 0L;
        var it = BLESSED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlessingTrack track = entry.getValue();
            // Players are looked up by UUID each tick; a player who is offline yields null here.
            LivingEntity entity = track.isPlayer
                    ? server.getPlayerList().getPlayer(entry.getKey())
                    : track.mob;
            // The entry is dropped without touching the effect. For an offline player the stacks
            // stay on the entity until the once-a-second rescan tracks them again.
            if (entity == null) { it.remove(); continue; }
            // A removed or dead mob also has its effect stripped, because its entry is dropped for
            // good and no rescan covers mobs.
            if (!track.isPlayer && (entity.isRemoved() || !entity.isAlive())) {
                EffectManager.removeEffect(entity, BLESSING_ID);
                it.remove();
                continue;
            }
            int stacks = EffectManager.getEffectStacks(entity, BLESSING_ID);
            // Stacks already gone, for example removed by another path, end tracking with no
            // further work.
            if (stacks <= 0) { it.remove(); continue; }
            // Loses exactly one stack per period, then pushes the deadline a full period ahead.
            // Example: decay due at tick 1000 with 3 stacks leaves 2 and sets the next decay to
            // tick 1200.
            if (now >= track.nextDecayAt) {
                stacks -= 1;
                setBlessingStacks(entity, stacks);
                track.nextDecayAt = now + BLESSING_DECAY_TICKS;
                if (stacks <= 0) { it.remove(); continue; }
            }
            // Invisible entities get no indicator, and nothing is drawn outside indicator ticks.
            // Decay has already run by this point either way.
            if (!drawIndicator || !(entity.level() instanceof ServerLevel level) || entity.isInvisible())
                continue;
            spawnBlessingIndicator(level, entity, stacks, now);
        }
    }

    /**
     * Индикатор благословения: кольцо частиц над головой, по одной на стак,
     * медленно вращается; чем больше стаков, тем шире кольцо. При 5+ стаках — лунная звезда.
     */
    private static void spawnBlessingIndicator(ServerLevel level, LivingEntity entity, int stacks, long now) {
        // Ring height sits 0.35 blocks above the top of the entity's bounding box, so it clears
        // the head for any mob size.
        double y = entity.getY() + entity.getBbHeight() + 0.35;
        // Worked values: 1 stack gives radius 0.28, 5 stacks 0.40, 10 stacks 0.55.
        double radius = 0.25 + 0.03 * stacks; // с числом стаков кольцо расходится
        // Phase advances 0.05 radians per tick and repeats every 360 ticks; it is shared by all
        // entities because it comes from the server tick.
        double phase = (now % 360L) * 0.05;   // медленное вращение «дыхания»
        for (int i = 0; i < stacks; i++) {
            // Stacks are evenly spaced around the ring; stacks is at least 1 here because
            // zero-stack entries were removed before this call.
            double angle = phase + (Math.PI * 2 / stacks) * i;
            level.sendParticles(SILVER_DUST,
                    entity.getX() + Math.cos(angle) * radius, y,
                    entity.getZ() + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
        }
        if (stacks >= 5) { // лунная «звезда» поверх кольца при 5+ стаках
            // With particle count 0 the offset arguments act as a motion vector, so the single
            // END_ROD drifts slowly upward.
            level.sendParticles(ParticleTypes.END_ROD,
                    entity.getX(), y + 0.15, entity.getZ(), 0, 0, 0.005, 0, 1.0);
        }
    }

    // === Heal circles (Lunar Healing) ===
    private static final java.util.List<HealCircle> HEAL_CIRCLES = new java.util.ArrayList<>();
    /**
     * Circle timeline: ticksLeft starts at 20 and drops before each check. Pulses run at 18, 16 …
     * 2 (nine ticks) after the cast-time pulse, rings redraw at 15, 10 and 5, and the circle is
     * removed at 0.
     */
    private static final int MOON_HEAL_ZONE_TICKS = 20;    // 1с зона
    private static final int MOON_HEAL_CHECK_INTERVAL = 2; // проверка каждые 2 тика
    private static final int MOON_HEAL_RING_INTERVAL = 5;  // перерисовка кольца каждые 5 тиков

    /**
     * One Lunar Healing zone fixed at the cast position; it does not follow the caster. The owner
     * is stored by UUID so the tick can resolve them and end the circle once they are offline.
     */
    private static final class HealCircle {
        final net.minecraft.server.level.ServerLevel level;
        final Vec3 center;
        final UUID owner;
        final double radius;
        /**
         * Base heal frozen at cast time as ability base plus the caster's magic bonus; per-target
         * stack bonus and multipliers are applied per pulse.
         */
        final float baseHeal;
        /**
         * Because the healed set blocks repeats, an ally who walks into the circle later in its
         * second still gets exactly one heal and one stack.
         */
        final java.util.Set<UUID> healed = new java.util.HashSet<>(); // каждого лечим один раз за круг
        int ticksLeft = MOON_HEAL_ZONE_TICKS;
        HealCircle(net.minecraft.server.level.ServerLevel level, Vec3 center, UUID owner, double radius, float baseHeal) {
            this.level = level; this.center = center; this.owner = owner; this.radius = radius; this.baseHeal = baseHeal;
        }
    }

    // Full Moon
    private static final int FULL_MOON_STACKS = 4;
    private static final int FULL_MOON_PARTICLES = 10;
    // Lunar Eclipse
    private static final int ECLIPSE_PARTICLES = 12;
    /**
     * Lunar Eclipse converts each consumed stack into 3 shield points lasting 10 seconds, applied
     * after a 4-tick windup.
     */
    private static final int ECLIPSE_SHIELD_PER_STACK = 3;
    private static final int ECLIPSE_SHIELD_SECONDS = 10;
    private static final int ECLIPSE_WINDUP_TICKS = 4;
    // Resonance signatures: multiplier given to Lunar Healing.
    private static final float SIG_HEAL_BONUS = 0.20f; // +20% к лечению заклинания.

    /**
     * Множитель лечения Лунным Жрецом.
     */
    private static float healMultiplier(Player owner) {
        // A null owner gets no bonus; otherwise each matching resonance adds 0.20 on top of 1.0.
        if (owner == null) return 1f;
        float mult = 1f;
        if (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(owner, "orb_sun"))
            mult += SIG_HEAL_BONUS;
        // The sea orb bonus only counts while the owner's level reports night, so with both
        // signatures the multiplier is 1.4 at night and 1.2 by day.
        if (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(owner, "orb_sea")
                && owner.level().isNight())
            mult += SIG_HEAL_BONUS;
        return mult;
    }

    // Silver Shackles
    private static final double SHACKLES_AOE_RADIUS = 3.5;
    /**
     * Both slowness and blindness last 50 ticks, 2.5 seconds.
     */
    private static final int SHACKLES_DURATION_TICKS = 50; // 2.5с
    /**
     * Amplifier 4 is the fifth level of Slowness in vanilla numbering.
     */
    private static final int SHACKLES_SLOW_AMPLIFIER = 4;
    /**
     * Caps only the ribbon visuals; enemies past the sixth are still damaged and slowed.
     */
    private static final int SHACKLES_RIBBON_MAX_TARGETS = 6;
    // Moon Step
    private static final double MOON_STEP_SOLO_DISTANCE = 8.0;

    /**
     * Создаёт полный объект Character для Лунного Жреца.
     */
    public static Character create() {
        // Builds the character definition; the passive has no case in useAbility and works only
        // through the stacks the active abilities add.
        Ability passive = new Ability(
                "moonlight",
                "Лунный свет",
                "Способности накладывают на союзников стаки 'Благословения' (максимум 10). Если стаки не обновлять, каждые 10с снимается один.",
                0, AbilityType.PASSIVE);
        // The 8.0 in the range slot is what useMoonHeal reads via getRange as the circle radius,
        // and the 8.0f base is read via getBaseDamage as the heal base.
        Ability heal = new Ability(
                "moon_heal",
                "Лунное исцеление",
                "Создаёт круг исцеления радиусом 8 блоков на §e1с§7: каждый союзник (и ты сам), оказавшийся в нём, исцеляется на §a8 (+маг. бонус) хп§7 + §a1 хп§7 за каждый стак 'Благословения' и получает 1 стак. Перезарядка 7 секунд. Мана: 32",
                7, AbilityType.ACTIVE, 32, 8.0, false, DamageType.HEAL, 8.0f);
        // Range 10.0 is scaled in useFullMoon by the caster's radius multiplier before use.
        Ability fullMoon = new Ability(
                "full_moon",
                "Полнолуние",
                "Ты и все союзники в радиусе 10 блоков получаете 4 стака 'Благословения'. Перезарядка 10 секунд. Мана: 38",
                10, AbilityType.ACTIVE, 38, 10.0, false, DamageType.HEAL, 0);
        // Range 10.0 is the aiming distance for the target point; the 3.5 area radius comes from
        // SHACKLES_AOE_RADIUS, not from this object.
        Ability silverShackles = new Ability(
                "silver_shackles",
                "Серебряные оковы",
                "Сковывает врагов в радиусе 3.5 блоков от точки прицела (до 10 блоков) серебряным светом: §d3 (+маг. бонус) маг. урона§7, §eсильное замедление и слепота на 2.5с§7. Перезарядка 16 секунд. Мана: 45",
                16, AbilityType.ACTIVE, 45, 10.0, false, DamageType.MAGIC, 3.0f);
        // Range 20.0 is the look distance for finding an ally; the solo step length comes from
        // MOON_STEP_SOLO_DISTANCE instead.
        Ability moonStep = new Ability(
                "moon_step",
                "Лунный шаг",
                "Смотришь на союзника в пределах 20 блоков — мгновенно шагаешь к нему лунным светом, и вы оба получаете 1 стак 'Благословения'. Не смотришь на союзника — короткий шаг вперёд (8 блоков) по линии взгляда и 1 стак себе. Перезарядка 12 секунд. Мана: 30",
                12, AbilityType.ACTIVE, 30, 20.0, true, DamageType.HEAL, 0);
        // Range 15.0 is the look distance for choosing the shield target.
        Ability eclipse = new Ability(
                "lunar_eclipse",
                "Лунное затмение",
                "Снимает все стаки 'Благословения' с союзника под прицелом (или с себя, если ни на кого не смотришь) и превращает их в щит (1 стак = §b3 хп щита§7) на §e10с§7. Перезарядка 28 секунд. Мана: 60",
                28, AbilityType.ULTIMATE, 60, 15.0, true, DamageType.HEAL, 0);
        // Ability order in this list is the order given to Character.
        List<Ability> abilities = Arrays.asList(passive, heal, fullMoon, silverShackles, moonStep, eclipse);

        return new Character(
                "moonpriest",
                "Лунный Жрец",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/moonpriest.png"),
                abilities,
                "Поддержка, исцеляющая союзников лунным светом",
                "Хранитель лунной магии, дарящий благословения",
                30,
                2,
                300,
                0,
                CharacterClass.SUPPORT,
                2.5
        );
    }

    /**
     * Использует способность.
     */
    public static boolean useAbility(Player player, Ability ability) {
        // Client calls always fail, so every ability effect here runs only on the server.
        if (player.level().isClientSide()) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            // Ids not listed, including the passive "moonlight", return false. Each handler
            // returns whether the cast went through.
            return switch (ability.getId()) {
                case "moon_heal" -> useMoonHeal(serverPlayer, ability);
                case "full_moon" -> useFullMoon(serverPlayer, ability);
                case "silver_shackles" -> useSilverShackles(serverPlayer, ability);
                case "moon_step" -> useMoonStep(serverPlayer, ability);
                case "lunar_eclipse" -> useLunarEclipse(serverPlayer, ability);
                default -> false;
            };
        }
        return false;
    }

    // === Lunar Healing — кольцо исцеления на землю ===
    private static boolean useMoonHeal(ServerPlayer player, Ability ability) {
        // Needs a ServerLevel because the circle stores it for the following pulses.
        if (!(player.level() instanceof ServerLevel level)) return false;

        double range = ability.getRange();
        Vec3 center = player.position();
        // Example: base 8 plus a magic bonus of 2 gives a baseHeal of 10 for every pulse of this
        // circle.
        float baseHeal = ability.getBaseDamage() + DamageCalculator.getMagicDamageBonus(player);
        // The circle is anchored at the caster's feet at cast time, so the caster can walk out of
        // their own zone.
        HealCircle circle = new HealCircle(level, center, player.getUUID(), range, baseHeal);
        // Первый импульс — сразу при касте, по тем, кто уже в круге
        int healed = pulseHealCircle(circle, player);
        spawnHealCircleRing(circle);
        // From here on tickHealCircles owns the circle and drops it after 20 ticks or when the
        // owner leaves.
        HEAL_CIRCLES.add(circle);

        VfxUtil.spiral(level, center, 0.9, 1.6, 2.0, VfxUtil.dust(MOON_SILVER, 0.8f));
        VfxUtil.shockwave(level, center.add(0, 0.15, 0), range, 8, VfxUtil.dust(MOON_BLUE, 1.1f));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.9f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                com.lanletix.sealedsouls.ModSounds.HEAL_SOUND_1.get(), SoundSource.PLAYERS, 0.8f, 1.2f);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.lunar_healing", healed),
                true);
        return true;
    }

    /**
     * Один импульс круга исцеления: всем союзникам (и себе) в радиусе — хил +1 хп за стак
     * благословения и +1 стак.
     */
    private static int pulseHealCircle(HealCircle circle, Player owner) {
        // The box is only a coarse query of side 2r; the predicate keeps entities whose position
        // lies within the sphere of that radius and who have not yet been healed by this circle.
        var radiusBox = net.minecraft.world.phys.AABB.ofSize(circle.center,
                circle.radius * 2, circle.radius * 2, circle.radius * 2);
        // Каждого лечим не больше одного раза за круг.
        var inCircle = circle.level.getEntitiesOfClass(LivingEntity.class, radiusBox,
                e -> e.isAlive()
                        && !circle.healed.contains(e.getUUID())
                        && e.position().distanceTo(circle.center) <= circle.radius);
        int healed = 0;
        for (LivingEntity entity : inCircle) {
            // Allegiance is checked against the owner resolved this tick, so it reflects any team
            // or clan change during the circle's second.
            if (!isSupportAlly(owner, entity)) continue;
            // Stacks are read before the new one is added, so a target's own fresh stack does not
            // boost this heal. Example: baseHeal 10, 3 stacks, sun orb gives (10 + 3) × 1.2 =
            // 15.6.
            int stacks = EffectManager.getEffectStacks(entity, BLESSING_ID);
            // Множитель умножает весь хил (база + бонус стаков).
            AccessoryMechanics.healAlly(owner, entity, (circle.baseHeal + stacks) * healMultiplier(owner));
            addBlessing(entity, 1); // прирост стака — без множителей
            // Recorded after healing so the filter skips this entity on every later pulse of the
            // same circle.
            circle.healed.add(entity.getUUID());
            healed++;
            // Явный отклик: серебряный всплеск + лунное «сияние» над тем, кого подобрало кольцо.
            circle.level.sendParticles(SILVER_DUST_BIG,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(),
                    8, 0.3, 0.4, 0.3, 0);
            circle.level.sendParticles(ParticleTypes.END_ROD,
                    entity.getX(), entity.getY() + 0.3, entity.getZ(),
                    3, 0.2, 0.1, 0.2, 0.03);
            VfxUtil.column(circle.level, entity.position(), entity.getBbHeight() + 0.4,
                    VfxUtil.dust(MOON_SILVER, 0.7f));
        }
        return healed;
    }

    private static void spawnHealCircleRing(HealCircle circle) {
        net.minecraft.server.level.ServerLevel level = circle.level;
        Vec3 c = circle.center;
        // 48 points spaced 7.5 degrees apart outline the full radius just above the floor.
        int points = 48;
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 / points) * i;
            double x = c.x + Math.cos(angle) * circle.radius;
            double z = c.z + Math.sin(angle) * circle.radius;
            level.sendParticles(SILVER_DUST_BIG, x, c.y + 0.15, z, 1, 0, 0, 0, 0);
        }
        // Лунный полумесяц в центре + редкая пыль внутри — читаемый маркер лечения.
        spawnCrescent(level, c, circle.radius * 0.5, 0, 360.0, 20, ParticleTypes.END_ROD);
        for (int i = 0; i < 12; i++) {
            // The square root spreads the 12 filler particles evenly over the disc area rather
            // than bunching them near the centre.
            double r = Math.sqrt(Math.random()) * circle.radius;
            double a = Math.random() * Math.PI * 2;
            level.sendParticles(SILVER_DUST, c.x + Math.cos(a) * r, c.y + 0.2 + Math.random() * 0.4,
                    c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Advances every live circle by one tick, pulsing and redrawing on their own intervals. The
     * iterator is used so expired circles can be removed during the loop.
     */
    private static void tickHealCircles(MinecraftServer server) {
        if (HEAL_CIRCLES.isEmpty()) return;
        Iterator<HealCircle> it = HEAL_CIRCLES.iterator();
        while (it.hasNext()) {
            HealCircle circle = it.next();
            // Decrementing first means the circle never pulses or redraws at 20; see the timeline
            // on the constants.
            circle.ticksLeft--;
            Player owner = server.getPlayerList().getPlayer(circle.owner);
            // Круг живёт, пока не истёк срок и владелец в сети
            if (circle.ticksLeft <= 0 || owner == null) { it.remove(); continue; }
            // Pulses run with the owner resolved this tick; the returned heal count is discarded
            // because no message follows tick pulses.
            if (circle.ticksLeft % MOON_HEAL_CHECK_INTERVAL == 0) pulseHealCircle(circle, owner);
            if (circle.ticksLeft % MOON_HEAL_RING_INTERVAL == 0) spawnHealCircleRing(circle);
        }
    }

    /**
     * Drops only the healing circles this player owns; blessing tracking is keyed by target and is
     * left to tickBlessings.
     */
    public static void clearPlayerState(ServerPlayer player) {
        java.util.UUID uuid = player.getUUID();
        HEAL_CIRCLES.removeIf(c -> c.owner.equals(uuid));
    }

    // === Full Moon ===
    private static boolean useFullMoon(ServerPlayer player, Ability ability) {
        // Radius is the ability range times StatGrowth.moonpriestRadiusMult for this caster, and
        // the box, distance check and particles all use the scaled value.
        double range = ability.getRange() * StatGrowth.moonpriestRadiusMult(player);
        Vec3 center = player.position();

        var radiusBox = net.minecraft.world.phys.AABB.ofSize(center, range * 2, range * 2, range * 2);
        // The caster is excluded from the query because they are blessed directly just below and
        // would otherwise receive stacks twice.
        var inRadius = player.level().getEntitiesOfClass(LivingEntity.class, radiusBox,
                e -> e != player && e.isAlive());

        // The caster is blessed even when no ally is near, so the cast never fails for lack of
        // targets.
        addBlessing(player, FULL_MOON_STACKS); // сам себе — тоже

        // Starts at 1 to count the caster in the number sent to the status message.
        int affected = 1;
        for (LivingEntity entity : inRadius) {
            // The cube query can return corners beyond the radius; this distance check keeps the
            // area round.
            double dist = entity.distanceTo(player);
            if (dist > range) continue;
            if (!isSupportAlly(player, entity)) continue;
            addBlessing(entity, FULL_MOON_STACKS);
            affected++;

            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(SILVER_DUST_BIG, entity.getX(), entity.getY() + entity.getBbHeight() + 0.3,
                        entity.getZ(), 6, 0.25, 0.1, 0.25, 0);
                VfxUtil.line(level, center.add(0, 1.1, 0), entity.position().add(0, entity.getBbHeight() * 0.6, 0),
                        VfxUtil.dust(MOON_BLUE, 0.7f));
            }
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.9f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);

        spawnFullMoonParticles(player, center, range, FULL_MOON_PARTICLES);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.full_moon", affected),
                true);
        return true;
    }

    // === Silver Shackles — скованность врагов в области под прицелом ===
    private static boolean isShacklesEnemy(Player player, LivingEntity entity) {
        // An enemy is anything not a support ally that AttackTargetFilter does not tell the caster
        // to skip.
        return !isSupportAlly(player, entity) && !AttackTargetFilter.shouldSkip(player, entity);
    }

    private static boolean useSilverShackles(ServerPlayer player, Ability ability) {
        double castRange = ability.getRange();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // Область создаётся там, куда смотришь — на враге под прицелом или в прицельной точке.
        LivingEntity aimed = com.lanletix.sealedsouls.combat.TargetUtil.lookedAt(player, castRange,
                e -> isShacklesEnemy(player, e));
        // The area centre is the aimed enemy's position when one is found within cast range, else
        // the first solid block on the look ray, else the ray's end point in the air.
        Vec3 point;
        if (aimed != null) {
            point = aimed.position();
        } else {
            // Fluids are ignored and blocks use their collision shape, so the point can land under
            // water or pass through plants.
            net.minecraft.world.phys.HitResult hit = player.level().clip(new net.minecraft.world.level.ClipContext(
                    eye, eye.add(look.scale(castRange)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // A miss does not cancel the cast; the area is placed in mid-air 10 blocks ahead.
            point = hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    ? hit.getLocation()
                    : eye.add(look.scale(castRange));
        }

        // Same cube-then-sphere filtering as the heal circle, with the fixed 3.5 radius.
        var radiusBox = net.minecraft.world.phys.AABB.ofSize(point, SHACKLES_AOE_RADIUS * 2,
                SHACKLES_AOE_RADIUS * 2, SHACKLES_AOE_RADIUS * 2);
        var inRadius = player.level().getEntitiesOfClass(LivingEntity.class, radiusBox,
                e -> e != player && e.isAlive());

        int shackled = 0;
        for (LivingEntity entity : inRadius) {
            // Measured from the entity's feet position, so a tall mob counts by where it stands.
            if (entity.position().distanceTo(point) > SHACKLES_AOE_RADIUS) continue;
            if (!isShacklesEnemy(player, entity)) continue;

            // Damage comes from DamageCalculator using this ability's base (3 per its
            // description), dealt as magic damage credited to the caster.
            entity.hurt(AbilityDamage.magic(entity, player), DamageCalculator.calculateDamage(player, ability));
            // Slowness and blindness share the same 50-tick duration; blindness uses amplifier 0.
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, SHACKLES_DURATION_TICKS, SHACKLES_SLOW_AMPLIFIER));
            entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.BLINDNESS, SHACKLES_DURATION_TICKS, 0));
            shackled++;

            // Серебряные ленты на закованных (не больше SHACKLES_RIBBON_MAX_TARGETS)
            if (shackled <= SHACKLES_RIBBON_MAX_TARGETS && player.level() instanceof ServerLevel ribbonLevel) {
                Vec3 mid = entity.getBoundingBox().getCenter();
                // Ribbon radius follows the target's height but never drops below 0.7. Example: a
                // 1.8-tall player gets 0.99, while a short mob gets 0.7.
                float r = (float) Math.max(0.7, entity.getBbHeight() * 0.55);
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(ribbonLevel, mid, eye, r, 45f,
                        MOON_SILVER, MOON_BLUE, 8, 0, false);
                com.lanletix.sealedsouls.vfx.RibbonUtil.cutAt(ribbonLevel, mid, eye, r, 135f,
                        MOON_SILVER, MOON_BLUE, 8, 1, true);
            }
        }

        // Sounds and the area visuals play even when nothing was hit, and the cast still returns
        // true.
        player.level().playSound(null, point.x, point.y, point.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.1f, 1.3f);
        player.level().playSound(null, point.x, point.y, point.z,
                SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.7f);

        // The effect radius matches the damage radius, so the drawn ring is the real area.
        spawnShacklesEffect(player, point, SHACKLES_AOE_RADIUS);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.silver_shackles", shackled),
                true);
        return true;
    }

    // === Moon Step — в назначенное место (союзник) или на шаг вперёд (иначе) ===
    private static boolean useMoonStep(ServerPlayer player, Ability ability) {
        // The ServerLevel is required for the collision checks in both branches.
        if (!(player.level() instanceof ServerLevel level)) return false;

        // Союзник под прицелом — шаг к нему; иначе короткая вылазка перед собой.
        LivingEntity ally = com.lanletix.sealedsouls.combat.TargetUtil.lookedAt(player, ability.getRange(),
                e -> isSupportAlly(player, e));
        Vec3 origin = player.position();
        Vec3 landing;
        // With no ally in sight the caster dashes along the look direction, vertical part
        // included, so looking up or down steps diagonally.
        if (ally == null) {
            Vec3 direction = player.getLookAngle().normalize();
            net.minecraft.world.phys.AABB playerBox = player.getBoundingBox();
            double travelDistance = 0.0;
            final double step = 0.2;
            // The solo distance is 8 blocks times the accessory dash-range factor.
            double maxDist = MOON_STEP_SOLO_DISTANCE * com.lanletix.sealedsouls.accessory.AccessoryMechanics.dashRange(player);
            // Searches backward from the farthest distance in 0.2-block steps and takes the first
            // spot where the caster's box fits. Only endpoints are tested, so the dash can pass
            // through a thin wall to open space beyond.
            for (double d = maxDist; d >= 0; d -= step) {
                Vec3 candidate = origin.add(direction.scale(d));
                net.minecraft.world.phys.AABB candidateBox = playerBox.move(candidate.subtract(origin));
                // If no spot fits, not even at distance 0, travelDistance stays 0 and the caster
                // stays put yet still gets the effects and stack.
                if (level.noCollision(player, candidateBox)) {
                    travelDistance = d;
                    break;
                }
            }
            landing = origin.add(direction.scale(travelDistance));
        } else {
            // Null from the ring search cancels the whole cast, with a message and no stacks
            // given.
            landing = findSafeSpotNear(player, ally);
            if (landing == null) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.ability.moonpriest.moon_step_no_room"), true);
                return false;
            }
        }

        // Trail and silhouette are drawn from the old position, so they must run before teleportTo
        // moves the player.
        spawnMoonStepTrail(player, origin, landing);
        // Силуэт-остаток в точке старта — перемещение читается
        com.lanletix.sealedsouls.vfx.RibbonUtil.silhouette(player, origin, MOON_SILVER, 18, true);
        // Landing for an ally step is at the ally's feet height, offset 1.5 blocks sideways.
        player.teleportTo(landing.x, landing.y, landing.z);
        // Any fall distance carried into the step is reset so landing does not deal fall damage.
        player.fallDistance = 0.0f;
        com.lanletix.sealedsouls.vfx.FeelUtil.dash(player, origin, landing, MOON_SILVER);

        // 1 стак получает сам жрец и союзник, если шаг был к нему
        addBlessing(player, 1);
        // Each addBlessing also resets that entity's decay timer.
        if (ally != null) addBlessing(ally, 1);

        player.level().playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.4f);
        player.level().playSound(null, landing.x, landing.y, landing.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5f, 1.3f);

        player.displayClientMessage(
                Component.translatable("message.sealedsouls.ability.moonpriest.moon_step"), true);
        return true;
    }

    /** Первая свободная для хитбокса игрока точка на кольце 1.5 блока вокруг цели. */
    private static Vec3 findSafeSpotNear(ServerPlayer player, LivingEntity target) {
        // Tests eight evenly spaced points 1.5 blocks from the target's feet and returns the first
        // where the caster's current hitbox fits.
        if (!(player.level() instanceof ServerLevel level)) return null;
        net.minecraft.world.phys.AABB playerBox = player.getBoundingBox();
        Vec3 targetPos = target.position();
        // Eight attempts give 45-degree steps: east of the target first, then clockwise in
        // Minecraft's x/z axes.
        int attempts = 8;
        for (int i = 0; i < attempts; i++) {
            double angle = (Math.PI * 2 / attempts) * i;
            Vec3 candidate = targetPos.add(Math.cos(angle) * 1.5, 0, Math.sin(angle) * 1.5);
            // Shifts the caster's current box by the move to the candidate, so the test uses the
            // caster's real size and pose.
            net.minecraft.world.phys.AABB candidateBox = playerBox.move(candidate.subtract(player.position()));
            if (level.noCollision(player, candidateBox)) return candidate;
        }
        return null;
    }

    // === Lunar Eclipse — берет все стаки под прицелом и превращает их в щит (по числу стаков) ===
    private static boolean useLunarEclipse(ServerPlayer player, Ability ability) {
        // Щит — поддержка: только союзник под прицелом; если никого нет — на себя.
        LivingEntity target = com.lanletix.sealedsouls.combat.TargetUtil.lookedAt(player, ability.getRange(),
                e -> isSupportAlly(player, e));
        // The self-fallback applies only when the caster looks at no entity at all; looking at a
        // non-ally fails the cast with a player or creature message.
        if (target == null) {
            // This second lookup has no filter, so it detects any entity in sight that the ally
            // filter rejected.
            LivingEntity any = com.lanletix.sealedsouls.combat.TargetUtil.lookedAt(player, ability.getRange());
            if (any != null) {
                player.displayClientMessage(Component.translatable(any instanceof Player
                        ? "message.sealedsouls.ability.target_not_ally"
                        : "message.sealedsouls.ability.creature_not_ally"), true);
                return false;
            }
            target = player;
        }

        // Zero stacks fails the cast before anything is removed.
        int blessingStacks = EffectManager.getEffectStacks(target, BLESSING_ID);
        if (blessingStacks == 0) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.moonpriest.no_blessing_stacks"), true);
            return false;
        }

        // Stacks are consumed at once, before the windup. If the target dies or changes level
        // during the 4 ticks, the stacks are lost and no shield is given.
        EffectManager.removeEffect(target, BLESSING_ID);
        // Dropping the track stops tickBlessings from acting on a target whose blessing was just
        // removed.
        BLESSED.remove(target.getUUID());

        // Example: 7 stacks give a 21-point shield; the maximum 10 stacks give 30.
        int shieldAmount = blessingStacks * ECLIPSE_SHIELD_PER_STACK;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 0.9f);

        // Щит накладывается после короткого замаха; если цель умерла или сменила мир — тихий пропуск.
        LivingEntity eclipseTarget = target;
        // The callback runs after the windup; it uses eclipseTarget, a local copy, because target
        // is reassigned above and cannot be captured by the lambda.
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(player, ECLIPSE_WINDUP_TICKS,
                MOON_SILVER, () -> {
                    // Checked when the windup ends, not at cast time, so a target that died or
                    // moved level in between is skipped without a message.
                    if (!eclipseTarget.isAlive() || eclipseTarget.level() != player.level()) return;
                    // Duration is 10 seconds, or 12 if the caster has the stars orb signature at
                    // the moment the shield lands.
                    com.lanletix.sealedsouls.shield.ShieldManager.addShield(eclipseTarget, shieldAmount,
                            ECLIPSE_SHIELD_SECONDS
                                    + (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_stars") ? 2 : 0));

                    player.level().playSound(null, eclipseTarget.getX(), eclipseTarget.getY(), eclipseTarget.getZ(),
                            SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.0f, 0.8f);

                    spawnEclipseParticles(player, eclipseTarget, ECLIPSE_PARTICLES);

                    player.displayClientMessage(Component.translatable(
                            "message.sealedsouls.ability.moonpriest.lunar_eclipse",
                            shieldAmount, blessingStacks), true);

                    // Only another player gets the chat notice; a self-cast or a mob target gets
                    // just the action-bar message.
                    if (eclipseTarget instanceof Player targetPlayer && targetPlayer != player) {
                        targetPlayer.displayClientMessage(Component.translatable(
                                "message.sealedsouls.ability.moonpriest.shield_received",
                                player.getName(), shieldAmount), false);
                    }
                });
        return true;
    }

    // === Helpers ===

    /** Полумесяц: дуга частиц по окружности с небольшим подъёмом к середине. */
    private static void spawnCrescent(net.minecraft.server.level.ServerLevel level, Vec3 center,
                                       double radius, double startDeg, double sweepDeg, int count,
                                       ParticleOptions particle) {
        // Draws count points along an arc from startDeg, covering sweepDeg degrees in total, with
        // both ends included.
        for (int i = 0; i < count; i++) {
            // t runs from 0 to 1; a count of 1 or less pins t to 0 to avoid dividing by zero.
            // Example: count 20 puts a point every 1/19 of the sweep.
            double t = count <= 1 ? 0 : (i / (double) (count - 1));
            double angle = Math.toRadians(startDeg + sweepDeg * t);
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // The lift peaks at 0.35 above the base at t = 0.5 and is 0 at both ends.
            double y = center.y + 0.15 + Math.sin(t * Math.PI) * 0.35; // слегка изогнуть
            level.sendParticles(particle, x, y, z, 1, 0, 0.01, 0, 0);
        }
    }

    /** Full Moon — взрыв звёздной пыли вокруг жреца, полумесяц и колонна света над ним, волна по радиусу. */
    private static void spawnFullMoonParticles(ServerPlayer player, Vec3 center, double range, int count) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // The range is passed as the spread, so the END_ROD burst scatters over the whole Full
        // Moon radius, half as high as it is wide.
        level.sendParticles(ParticleTypes.END_ROD,
                center.x, center.y + 0.5, center.z,
                count, range, range * 0.5, range, 0.05);
        // Лунный полумесяц над головой — маркер Полнолуния
        spawnCrescent(level, center.add(0, 2.4, 0), 0.8, 0, 360.0, 16, SILVER_DUST_BIG);
        VfxUtil.column(level, center.add(0, 2.4, 0), 3.0, VfxUtil.dust(MOON_SILVER, 1.2f));
        VfxUtil.shockwave(level, center.add(0, 0.15, 0), range, 12, VfxUtil.dust(MOON_BLUE, 1.2f));
    }

    /** Eclipse — темная/лунная пыль от жреца к цели, плюс пульс света на цели. */
    private static void spawnEclipseParticles(ServerPlayer player, LivingEntity target, int count) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3 center = target.position();
        // Soul particles burst around the target's position, which is the caster on a self-cast.
        level.sendParticles(ParticleTypes.SOUL,
                center.x, center.y + 0.5, center.z,
                count, 0.8, 0.8, 0.8, 0.05);
        // The connecting line is drawn only when the shield goes to someone else.
        if (target != player) {
            VfxUtil.line(level, player.position().add(0, 1.1, 0),
                    center.add(0, target.getBbHeight() * 0.6, 0), VfxUtil.dust(MOON_SILVER, 0.8f));
        }
        // Вихрь теней вокруг цели + кольцевая вспышка у ног
        VfxUtil.spiral(level, center, 0.9, target.getBbHeight() + 0.3, 3.0,
                VfxUtil.dustFade(MOON_SHADOW, MOON_SILVER, 1.1f));
        VfxUtil.ringBurst(level, center.add(0, 0.15, 0), 1.2, VfxUtil.dust(MOON_BLUE, 1.0f), 0.25);
        // The camera shake is sent to the caster, not to the shielded target.
        com.lanletix.sealedsouls.network.CameraShakePacket.send(player, 0.4f, 8);
    }

    /** Shackles — луч к точке прицела, волна, кольцо и сходящиеся к центру цепи. */
    private static void spawnShacklesEffect(ServerPlayer player, Vec3 point, double radius) {
        if (!(player.level() instanceof ServerLevel level)) return;

        // Луч от жреца к точке прицела
        Vec3 from = player.position().add(0, 1.1, 0).add(player.getLookAngle().scale(0.8));
        // The beam starts 0.8 blocks ahead of the caster's chest along the look direction and ends
        // one block above the area centre.
        VfxUtil.line(level, from, point.add(0, 1.0, 0), VfxUtil.dust(MOON_SILVER, 0.8f));

        // Волна под прицелом по радиусу оков
        VfxUtil.shockwave(level, point.add(0, 0.1, 0), radius, 6, VfxUtil.dust(MOON_BLUE, 1.0f));

        // Открытый полумесяц над точкой — маркер оков
        spawnCrescent(level, point.add(0, 1.6, 0), radius * 0.5, 200, 140, 14, ParticleTypes.END_ROD);

        // Ободок из частиц душ по границе области
        int ringPoints = 20;
        // Twenty soul particles outline the exact damage radius at ground level.
        for (int i = 0; i < ringPoints; i++) {
            double angle = (Math.PI * 2 / ringPoints) * i;
            double x = point.x + Math.cos(angle) * radius;
            double z = point.z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.SOUL, x, point.y + 0.1, z, 1, 0, 0.01, 0, 0);
        }

        // Цепи — мелкие частицы, тянущиеся от кольца к центру
        int chains = 14;
        for (int i = 0; i < chains; i++) {
            double angle = (Math.PI * 2 / chains) * i;
            double x = point.x + Math.cos(angle) * radius;
            double z = point.z + Math.sin(angle) * radius;
            double y = point.y + 0.3 + Math.random() * 0.4;
            // Each chain points from its rim point toward a spot 0.3 above the centre; the 0.22
            // scale sets the drift speed.
            Vec3 dir = new Vec3(point.x - x, point.y + 0.3 - y, point.z - z).normalize().scale(0.22);
            // With count 0 the offsets become velocity, so each END_ROD moves inward along dir
            // instead of scattering.
            level.sendParticles(ParticleTypes.END_ROD, x, y, z, 0, dir.x, dir.y, dir.z, 1.0);
        }
    }

    /** Лунный шаг — след лунного света арки по траектории игрока + вспышка в точках. */
    private static void spawnMoonStepTrail(ServerPlayer player, Vec3 origin, Vec3 destination) {
        // Visuals only; positions are passed in because the teleport happens after this call.
        if (!(player.level() instanceof ServerLevel level)) return;

        // Лунный вихрь в обеих точках — момент исчезновения и появления читается
        spawnCrescent(level, origin.add(0, 1.2, 0), 0.5, 0, 360.0, 10, ParticleTypes.END_ROD);
        spawnCrescent(level, destination.add(0, 1.2, 0), 0.5, 0, 360.0, 10, ParticleTypes.END_ROD);
        VfxUtil.ringBurst(level, origin.add(0, 0.1, 0), 0.8, VfxUtil.dust(MOON_BLUE, 0.9f), 0.15);
        VfxUtil.ringBurst(level, destination.add(0, 0.1, 0), 0.8, VfxUtil.dust(MOON_SILVER, 0.9f), 0.15);

        // Лунная арка между точками — плавная кривая из сегментов END_ROD
        double distance = origin.distanceTo(destination);
        // Two samples per block with a floor of 4 segments. Example: an 8-block solo step gives 16
        // segments, 17 points.
        int steps = Math.max(4, (int) (distance * 2));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 p = origin.lerp(destination, t);
            // Дуга вверх по центру — лунная траектория
            double arch = Math.sin(t * Math.PI) * 0.5;
            // The arc rides 1.0 above the line between the feet positions, rising 0.5 more at the
            // midpoint.
            level.sendParticles(ParticleTypes.END_ROD,
                    p.x, p.y + 1.0 + arch, p.z,
                    1, 0.02, 0.02, 0.02, 0);
            // Soul particles on every second point only, to keep the trail light.
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.SOUL,
                        p.x, p.y + 1.0 + arch, p.z,
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    /**
     * Серверный тик: круги исцеления и распад стаков Благословения.
     */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        /**
         * Private constructor: the class only carries the static tick handler.
         */
        private Events() {}

        /**
         * Runs in the Post phase of every server tick.
         */
        @SubscribeEvent
        public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
            MinecraftServer server = event.getServer();
            // Circles tick first, so stacks they add in a tick are already in place before that
            // tick's decay pass.
            tickHealCircles(server);
            tickBlessings(server);
        }
    }
}
