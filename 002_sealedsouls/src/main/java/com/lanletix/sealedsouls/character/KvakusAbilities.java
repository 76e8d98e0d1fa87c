/*
 * Runs a swamp-toad playable character on the server. create builds its abilities and stats, and
 * useAbility sends an ability id to one of six casters. Casters put short-lived state into static
 * maps and lists keyed by UUID: poison, tongue pulls, leaps, the shield toggle, feasts and tadpole
 * swarms. Public tick methods called from elsewhere then advance, damage and expire that state
 * against the level's game time. Level-wide ticks skip entries whose dimension differs, so each
 * dimension's tick handles only its own. clearPlayerState drops the state owned by one player.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.entity.LightningChainSegmentEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kvakus — «Хозяин топей».
 *
 *  - Пассив «Болотная кожа»: в воде или под дождём (и ещё 5с после) кожа влажная — реген маны ×1.3
 *    (PlayerStatsTickHandler) и здоровья ×1.3; вода и дождь лечат 1 ХП/с (StatGrowth.kvakusRainHealMult).
 *  - Пассив «Бесконечное дыхание»: воздух под водой не кончается.
 *  - Яд Квакуса — свой DoT: бьёт раз в 2с из ServerTickHandler (tickPoisonDamage).
 *  - «Жабий щит» — переключатель: держит щит (ShieldManager), силу задаёт колесо мыши.
 *  - Язык рисуется сегментом ModEntities.TONGUE_SEGMENT (TongueRenderer).
 */
public class KvakusAbilities {

    /**
     * isKvakus matches this id without regard to case, and create passes it as the character id.
     */
    public static final String ID = "kvakus";

    // VFX palette: swamp green, toxic lime, dark tadpole.
    private static final int VFX_SWAMP = 0x4E7A2E;
    /**
     * VFX_TOXIC tints the slime spit and every poison tick, and VFX_TADPOLE draws each tadpole's
     * position as one dust particle.
     */
    private static final int VFX_TOXIC = 0x9BE03C;
    private static final int VFX_TADPOLE = 0x23301A;

    /**
     * Everything here is static, so no instance is ever needed.
     */
    private KvakusAbilities() {
    }

    public static boolean isKvakus(Player p) {
        // equalsIgnoreCase returns false for a null argument, so a player without a stored
        // character is simply not Kvakus.
        return ID.equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(p));
    }

    // Character definition

    public static Character create() {
        List<Ability> abilities = new ArrayList<>();
        abilities.add(new Ability("swamp_skin", "Болотная кожа",
                "В воде или под дождём (и ещё §e5с§7 после) кожа влажная: регенерация маны и здоровья §e×1.3§7. "
                        + "Вода и дождь лечат §a1 ХП/с§7. "
                        + "§8Рост: лечение +10% за каждую +1 регенерации здоровья.",
                0, AbilityType.PASSIVE));
        abilities.add(new Ability("infinite_breath", "Бесконечное дыхание",
                "Квакус дышит под водой: запас воздуха никогда не кончается.",
                0, AbilityType.PASSIVE));
        // useToxicSlime reads the 16.0 back through getRange and the 4.0f through getBaseDamage.
        // The 3-block radius, slow and poison named in the text come from the SLIME_* and POISON_*
        // constants, so changing one side means changing the other.
        abilities.add(new Ability("toxic_slime", "Токсичная слизь",
                "Плевок слизью в точку прицела (до §e16 бл.§7): §d4 (+50% маг. бонуса) маг. урона§7 всем в §e3 бл.§7, "
                        + "§eзамедление на 3с§7 и яд на §e6с§7 — §d2 (+20% маг. бонуса)§7 каждые 2с. Мана: 25",
                6, AbilityType.ACTIVE, 25, 16.0, false, DamageType.MAGIC, 4.0f));
        // The 12.0 range is the lookup distance passed to TargetUtil.lookedAt, and 4.0f is the
        // base of the hit dealt on cast.
        abilities.add(new Ability("tongue_hook", "Язык-крюк",
                "Язык выстреливает в цель под прицелом (до §e12 бл.§7): §c4 (+50% физ. бонуса) физ. урона§7, "
                        + "цель притягивается к тебе. Мана: 20",
                8, AbilityType.ACTIVE, 20, 12.0, false, DamageType.PHYSICAL, 4.0f));
        // For this ability the 3.5 range is not an aim distance: it is stored in the Leap and used
        // as the landing impact radius.
        abilities.add(new Ability("bog_leap", "Болотный прыжок",
                "Прыжок вперёд и вверх, без урона от падения. Приземление — §c6 (+80% физ. бонуса) физ. урона§7 "
                        + "всем в §e3.5 бл.§7, подброс и §eзамедление на 2с§7. Мана: 30",
                10, AbilityType.ACTIVE, 30, 3.5, false, DamageType.PHYSICAL, 6.0f));
        // useToadShield never reads the Ability, so strength, regeneration and mana upkeep all
        // come from the TOAD_SHIELD_* constants.
        abilities.add(new Ability("toad_shield", "Жабий щит",
                "Переключатель: пока включён, тебя держит щит. Колесо мыши — сила §e1–5§7: "
                        + "§b4 щита§7 за уровень, восстановление §b1§7 за уровень в секунду, §e2 маны/с§7 за уровень. "
                        + "Кончилась мана — щит спадает. Выключение бесплатно. Мана: 20",
                3, AbilityType.ACTIVE, 20));
        // The 12.0 is only the aim distance; the 3.5-block bite radius is FEAST_RADIUS, and the
        // 60-tick duration and once-a-second bites are FEAST_TICKS and FEAST_BITE_INTERVAL.
        abilities.add(new Ability("giant_feast", "Гигантский пир",
                "В точке прицела (до §e12 бл.§7) из топи поднимается огромная пасть на §e3с§7: "
                        + "раз в секунду кусает всех в §e3.5 бл.§7 — §c5 (+60% физ. бонуса) физ. урона§7 "
                        + "и сильное замедление. Квакус лечится на §a20%§7 урона укусов. Мана: 45",
                14, AbilityType.ACTIVE, 45, 12.0, false, DamageType.PHYSICAL, 5.0f));
        // The 10.0 range becomes the swarm's enemy search radius around the owner on every tick,
        // not a cast distance.
        abilities.add(new Ability("tadpole_swarm", "Рой головастиков",
                "Ультимейт: §e6§7 головастиков на §e10с§7 плывут к ближайшим врагам в §e10 бл.§7 "
                        + "и кусают: §d2 (+25% маг. бонуса) маг. урона§7 раз в §e0.5с§7. Мана: 120 "
                        + "§8Рост: +1 головастик за каждые 200 маны сверх базы.",
                60, AbilityType.ULTIMATE, 120, 10.0, false, DamageType.MAGIC, 2.0f));

        return new Character(ID, "Квакус",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/kvakus.png"),
                abilities, "Болотный жаб: яд, язык-крюк, жабий щит и рой головастиков",
                "Старый хозяин топей, которому сырость милее солнца",
                28, 2, 240, 0, CharacterClass.SPECIALIST, 3.0);
    }

    // Dispatch

    public static boolean useAbility(Player player, Ability ability) {
        // Abilities act only on the server player; any other Player gets false with no effect.
        if (!(player instanceof ServerPlayer sp))
            return false;
        // The passives and any unknown id fall through to false.
        return switch (ability.getId()) {
            case "toxic_slime" -> useToxicSlime(sp, ability);
            case "tongue_hook" -> useTongueHook(sp, ability);
            case "bog_leap" -> useBogLeap(sp, ability);
            case "toad_shield" -> useToadShield(sp);
            case "giant_feast" -> useGiantFeast(sp, ability);
            case "tadpole_swarm" -> useTadpoleSwarm(sp, ability);
            default -> false;
        };
    }

    /**
     * The checks run in order: dead entities and the caster are rejected, then the caster's own
     * summons, and only then the shared AttackTargetFilter decides.
     */
    private static boolean isEnemy(Player owner, LivingEntity e) {
        if (!e.isAlive() || e == owner)
            return false;
        if (SummonManager.getSummonOwner(e) == owner)
            return false; // свой прислужник
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    /**
     * Scales the player's physical bonus by share and adds the base. For example, base 4, bonus 10
     * and share 0.5 give 9.
     */
    private static float physical(Player p, float base, float share) {
        return base + DamageCalculator.getPhysicalDamageBonus(p) * share;
    }

    /**
     * Same rule with the magic bonus. For example, base 2, bonus 10 and share 0.2 give 4.
     */
    private static float magic(Player p, float base, float share) {
        return base + DamageCalculator.getMagicDamageBonus(p) * share;
    }

    private static void hit(ServerPlayer p, LivingEntity t, float amount, boolean magic) {
        if (!t.isAlive())
            return;
        t.invulnerableTime = 0; // сбрасываем i-frames, чтобы частые удары проходили
        // Magic hits use the mod's AbilityDamage source, and physical hits count as a normal
        // attack by the player.
        t.hurt(magic ? AbilityDamage.magic(t, p) : p.damageSources().playerAttack(p), amount);
    }

    private static List<LivingEntity> enemiesAround(ServerPlayer p, Vec3 c, double r) {
        // The box is a cube of side 2r around c, and the predicate trims it to a sphere by squared
        // distance, so corners of the cube are excluded.
        List<LivingEntity> list = p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r),
                e -> isEnemy(p, e) && e.distanceToSqr(c) <= r * r);
        // The list comes back nearest first, measured from c rather than from the player.
        list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        return list;
    }

    /** Точка прицела, обрезанная блоками. */
    private static Vec3 aimPoint(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        // Fluid.NONE lets the ray pass through water and lava, so only solid block colliders stop
        // the aim.
        BlockHitResult hit = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        // On a block hit the point sits on the block face; otherwise it is the full range ahead of
        // the eyes.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** Цель под прицелом, иначе точка прицела. */
    private static Vec3 aimTarget(ServerPlayer p, double range) {
        // Only an enemy under the crosshair counts, and its feet position is returned; else the
        // block-clipped aim point is used.
        LivingEntity t = TargetUtil.lookedAt(p, range, e -> isEnemy(p, e));
        return t != null ? t.position() : aimPoint(p, range);
    }

    private static Vec3 mouth(Player p) {
        // The mouth point sits 0.3 below the eyes; it is where the slime line and the tongue
        // segment start.
        return p.getEyePosition().add(0, -0.3, 0);
    }

    private static Vec3 midBody(LivingEntity e) {
        // Aims at 55% of the entity's height so the tongue and tadpoles go for the torso, not the
        // feet.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    private static Vec3 flatLook(Player p) {
        Vec3 look = p.getLookAngle();
        // Drops the vertical part of the look so leaps and pulls stay horizontal; looking nearly
        // straight up or down leaves almost no horizontal direction.
        return new Vec3(look.x, 0, look.z).normalize();
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float vol, float pitch) {
        // A null player means the sound is sent to everyone nearby, the caster included.
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    // Пассив «Болотная кожа»

    private static final int SWAMP_SKIN_MOIST_TICKS = 100; // кожа сохнет 5с
    /**
     * healthRegenMultiplier returns this while the skin is moist.
     */
    private static final double SWAMP_SKIN_REGEN_MULT = 1.3;
    private static final float RAIN_HEAL = 1.0f; // ХП в секунду

    /** До какого тика кожа ещё влажная. */
    private static final Map<UUID, Long> MOIST_UNTIL = new ConcurrentHashMap<>();

    public static void tickSwampSkin(ServerPlayer p) {
        // Nothing happens on dry land, so the moist deadline is only ever pushed forward while the
        // player is wet.
        if (!p.isInWaterOrRain() || !isKvakus(p))
            return;
        long now = p.level().getGameTime();
        // The deadline is refreshed on every wet tick, so the skin stays moist for 100 ticks after
        // the player leaves water or rain.
        MOIST_UNTIL.put(p.getUUID(), now + SWAMP_SKIN_MOIST_TICKS);
        // Healing happens only on game ticks divisible by 20, and not at full health, in which
        // case no particles are shown either. For example, a rain heal multiplier of 1.2 heals 1.2
        // HP.
        if (now % 20 == 0 && p.getHealth() < p.getMaxHealth()) {
            p.heal((float) (RAIN_HEAL * StatGrowth.kvakusRainHealMult(p)));
            ((ServerLevel) p.level()).sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    p.getX(), p.getY(0.6), p.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
        }
    }

    /** Влажная кожа: реген маны ×1.3. */
    public static boolean hasSwampSkinBonus(Player p) {
        Long until = MOIST_UNTIL.get(p.getUUID());
        // The check is strict, so moisture ends exactly at the stored tick. Old entries stay in
        // the map but compare false once passed.
        return until != null && until > p.level().getGameTime();
    }

    /** Множитель регенерации здоровья: ×1.3 с влажной кожей. */
    public static double healthRegenMultiplier(Player p) {
        return hasSwampSkinBonus(p) ? SWAMP_SKIN_REGEN_MULT : 1.0;
    }

    // Пассив «Бесконечное дыхание»

    public static void tickInfiniteBreath(ServerPlayer p) {
        // The air supply is refilled whenever the check passes, so under water it never drops.
        if (p.isInWater() && isKvakus(p))
            p.setAirSupply(p.getMaxAirSupply());
    }

    // Яд Квакуса: урон раз в 2с

    private record PoisonData(UUID owner, float damage, long endTick, ResourceKey<Level> dim) {
    }

    /**
     * Keyed by the poisoned entity, so each target has at most one poison entry, whichever player
     * applied it.
     */
    private static final Map<UUID, PoisonData> POISONED = new ConcurrentHashMap<>();

    private static void poison(ServerPlayer owner, LivingEntity target, float damage, int ticks) {
        // End tick is measured on the target's level clock.
        long end = target.level().getGameTime() + ticks;
        PoisonData prev = POISONED.get(target.getUUID());
        // Reapplying keeps the stronger damage and the later end, and takes the new caster as
        // owner. For example, an entry of 3 damage ending at 500 plus a new cast of 2.4 ending at
        // 620 becomes 3 damage ending at 620.
        POISONED.put(target.getUUID(), new PoisonData(owner.getUUID(),
                Math.max(damage, prev != null ? prev.damage() : 0f),
                Math.max(end, prev != null ? prev.endTick() : 0L), target.level().dimension()));
    }

    public static void tickPoisonDamage(ServerLevel level) {
        // A cheap exit before any entry is walked.
        if (POISONED.isEmpty())
            return;
        long now = level.getGameTime();
        // The ConcurrentHashMap iterator supports remove, so expired entries are dropped during
        // the walk.
        var it = POISONED.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            PoisonData d = e.getValue();
            // Entries in another dimension are left untouched for that dimension's own tick.
            if (d.dim() != level.dimension())
                continue;
            Entity ent = level.getEntity(e.getKey());
            // An entry is dropped once past its end tick, when the entity is not found in this
            // level, or when it is dead. With endTick 620 it still damages at 620 and is removed
            // at 621.
            if (now > d.endTick() || !(ent instanceof LivingEntity living) || !living.isAlive()) {
                it.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(d.owner());
            // Clears hurt cooldown so a poison tick lands even right after another hit. Each call
            // damages every live entry once, so the interval is set by how often this is called.
            living.invulnerableTime = 0;
            living.hurt(AbilityDamage.magic(living, owner), d.damage());
            level.sendParticles(VfxUtil.dust(VFX_TOXIC, 1.0f), living.getX(), living.getY(0.6), living.getZ(),
                    8, 0.25, 0.35, 0.25, 0.0);
        }
    }

    // «Токсичная слизь»: плевок в точку прицела

    private static final double SLIME_RADIUS = 3.0;
    private static final float SLIME_BONUS = 0.50f;
    private static final int SLIME_SLOW_TICKS = 60;
    private static final int POISON_TICKS = 120; // 6с
    private static final float POISON_BASE = 2.0f, POISON_BONUS = 0.20f;

    private static boolean useToxicSlime(ServerPlayer p, Ability ability) {
        ServerLevel level = (ServerLevel) p.level();
        // An enemy under the crosshair pulls the splash center onto it; otherwise the spit lands
        // where the aim meets a block.
        Vec3 at = aimTarget(p, ability.getRange());
        float d = magic(p, ability.getBaseDamage(), SLIME_BONUS);
        // The poison strength is fixed at cast time and stored with the entry, so later bonus
        // changes do not alter a running poison.
        float poison = magic(p, POISON_BASE, POISON_BONUS);
        for (LivingEntity e : enemiesAround(p, at, SLIME_RADIUS)) {
            hit(p, e, d, true);
            // Amplifier 1 is Slowness II for 60 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLIME_SLOW_TICKS, 1), p);
            // Merges with any poison the target already carries instead of stacking a second one.
            poison(p, e, poison, POISON_TICKS);
        }
        // The effects play and true is returned even when no enemy was inside the radius.
        VfxUtil.line(level, mouth(p), at.add(0, 0.3, 0), VfxUtil.dust(VFX_TOXIC, 1.0f));
        VfxUtil.ringBurst(level, at.add(0, 0.1, 0), SLIME_RADIUS * 0.5, ParticleTypes.ITEM_SLIME, 0.2);
        level.sendParticles(VfxUtil.dust(VFX_TOXIC, 1.3f), at.x, at.y + 0.2, at.z,
                30, SLIME_RADIUS * 0.5, 0.2, SLIME_RADIUS * 0.5, 0.0);
        sound(level, at, SoundEvents.SLIME_SQUISH, 1.0f, 0.6f);
        return true;
    }

    // «Язык-крюк»: язык цепляет цель и тянет к Квакусу

    private static final int TONGUE_PULL_TICKS = 10;
    private static final float TONGUE_BONUS = 0.50f;

    /** Язык между Квакусом и целью, пока идёт притягивание. */
    private record TongueLink(UUID owner, UUID target, ResourceKey<Level> dim,
                              LightningChainSegmentEntity segment, long endTick) {
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so ticks and clearPlayerState can remove
     * links while looping.
     */
    private static final List<TongueLink> TONGUES = new CopyOnWriteArrayList<>();

    private static boolean useTongueHook(ServerPlayer p, Ability ability) {
        LivingEntity t = TargetUtil.lookedAt(p, ability.getRange(), e -> isEnemy(p, e));
        // Without an enemy under the crosshair the cast fails with a message and returns false.
        if (t == null) {
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target"), true);
            return false;
        }
        ServerLevel level = (ServerLevel) p.level();
        // The damage lands on cast, and the pull happens afterwards over the following ticks.
        hit(p, t, physical(p, ability.getBaseDamage(), TONGUE_BONUS), false);

        Vec3 from = mouth(p);
        LightningChainSegmentEntity tongue = new LightningChainSegmentEntity(ModEntities.TONGUE_SEGMENT.get(), level);
        tongue.moveTo(from.x, from.y, from.z, 0.0f, 0.0f);
        // The end offset is relative to the segment's own position, so it is recomputed whenever
        // either end moves.
        tongue.setEndOffset(midBody(t).subtract(from));
        // The entity outlives the pull by 2 ticks. tickTongueLinks discards it explicitly when the
        // link ends, and this lifetime is only a backstop.
        tongue.setLifetimeTicks(TONGUE_PULL_TICKS + 2);
        level.addFreshEntity(tongue);
        // endTick is 10 ticks after cast, and the pull tick uses it to split the remaining
        // distance.
        TONGUES.add(new TongueLink(p.getUUID(), t.getUUID(), level.dimension(), tongue,
                level.getGameTime() + TONGUE_PULL_TICKS));
        sound(level, from, SoundEvents.FROG_TONGUE, 1.0f, 0.7f);
        return true;
    }

    /** Каждый тик: язык следует за ртом и целью, цель тянется к точке перед Квакусом. */
    public static void tickTongueLinks(ServerLevel level) {
        if (TONGUES.isEmpty())
            return;
        long now = level.getGameTime();
        for (TongueLink link : TONGUES) {
            // Links in another dimension are left for that dimension's tick.
            if (link.dim() != level.dimension())
                continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(link.owner());
            Entity e = level.getEntity(link.target());
            // A link ends if the owner is offline, the target is gone or dead, or time is up; its
            // segment entity is discarded with it.
            if (owner == null || !(e instanceof LivingEntity t) || !t.isAlive() || now >= link.endTick()) {
                link.segment().discard();
                TONGUES.remove(link);
                continue;
            }
            Vec3 from = mouth(owner);
            // Both tongue ends are re-anchored each tick so the tongue follows the moving mouth
            // and target.
            link.segment().setPos(from.x, from.y, from.z);
            link.segment().setEndOffset(midBody(t).subtract(from));
            // Путь до точки в 1.5 бл. перед Квакусом делится на оставшиеся тики
            Vec3 dest = owner.position().add(flatLook(owner).scale(1.5));
            // Remaining ticks divide the distance. For example, 8 blocks left with 4 ticks left
            // gives a step of 2 per tick, and the final tick moves the whole rest; Math.max keeps
            // the divisor at least 1.
            Vec3 step = dest.subtract(t.position()).scale(1.0 / Math.max(1, link.endTick() - now));
            // Downward motion is clamped to zero so the pull never drives the target into the
            // ground; it can still lift it.
            t.setDeltaMovement(step.x, Math.max(step.y, 0.0), step.z);
            // hurtMarked makes the server send the new velocity to clients, which is needed for
            // the motion to show up.
            t.hurtMarked = true;
            // The target takes no fall damage from being dragged.
            t.resetFallDistance();
        }
    }

    // «Болотный прыжок»: прыжок и удар при приземлении

    private static final double LEAP_FORWARD = 1.1, LEAP_UP = 0.8;
    private static final int LEAP_MIN_AIR_TICKS = 5; // раньше не считаем приземлением
    private static final int LEAP_MAX_TICKS = 100;   // так и не приземлился — прыжок сгорает
    /**
     * For example, base 6 with a physical bonus of 10 gives 6 + 10 × 0.8 = 14 on landing.
     */
    private static final float LEAP_BONUS = 0.80f;
    private static final int LEAP_SLOW_TICKS = 40;

    /**
     * startTick times the air phase, while damage and radius are frozen at cast.
     */
    private record Leap(long startTick, float damage, double radius) {
    }

    /**
     * One entry per player, so recasting mid-air overwrites it and restarts the timer.
     */
    private static final Map<UUID, Leap> LEAPS = new ConcurrentHashMap<>();

    private static boolean useBogLeap(ServerPlayer p, Ability ability) {
        ServerLevel level = (ServerLevel) p.level();
        // The accessory dash multiplier scales only the forward push, not the fixed vertical
        // LEAP_UP.
        Vec3 dir = flatLook(p).scale(LEAP_FORWARD * AccessoryMechanics.dashRange(p));
        // Velocity is replaced, not added, so earlier momentum is lost.
        p.setDeltaMovement(dir.x, LEAP_UP, dir.z);
        p.hurtMarked = true;
        p.resetFallDistance();
        LEAPS.put(p.getUUID(), new Leap(level.getGameTime(),
                physical(p, ability.getBaseDamage(), LEAP_BONUS), ability.getRange()));
        level.sendParticles(ParticleTypes.ITEM_SLIME, p.getX(), p.getY() + 0.1, p.getZ(), 16, 0.4, 0.1, 0.4, 0.05);
        sound(level, p.position(), SoundEvents.SLIME_SQUISH, 1.0f, 0.5f);
        return true;
    }

    public static void tickBogLeapLanding(ServerPlayer p) {
        Leap leap = LEAPS.get(p.getUUID());
        if (leap == null)
            return;
        // Ticks since the cast; landing is found by polling this each time the method runs for the
        // player.
        long air = p.level().getGameTime() - leap.startTick();
        // Fall distance is reset even before the expiry check, so no fall damage builds up while a
        // leap is pending.
        p.resetFallDistance(); // без урона от падения, пока длится прыжок
        // A leap with no landing after 100 ticks is dropped without any impact.
        if (air > LEAP_MAX_TICKS) {
            LEAPS.remove(p.getUUID());
            return;
        }
        // The first 5 ticks are ignored because the player is still on the ground at takeoff.
        // Touching water counts as landing.
        if (air < LEAP_MIN_AIR_TICKS || !(p.onGround() || p.isInWater()))
            return;
        // The entry is removed before dealing damage, so a leap hits only once.
        LEAPS.remove(p.getUUID());

        ServerLevel level = (ServerLevel) p.level();
        Vec3 c = p.position();
        // The search center is raised 0.5 above the feet.
        for (LivingEntity e : enemiesAround(p, c.add(0, 0.5, 0), leap.radius())) {
            hit(p, e, leap.damage(), false);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, LEAP_SLOW_TICKS, 0), p);
            // If ClientMotionPacket.addYTarget returns false, the knock-up falls back to setting
            // vertical velocity 0.4 on the server and flagging it for sync.
            if (!ClientMotionPacket.addYTarget(e, 0.4f)) {
                e.setDeltaMovement(e.getDeltaMovement().x, 0.4, e.getDeltaMovement().z);
                e.hurtMarked = true;
            }
        }
        VfxUtil.ringBurst(level, c.add(0, 0.1, 0), leap.radius() * 0.7, ParticleTypes.ITEM_SLIME, 0.2);
        VfxUtil.shockwave(level, c.add(0, 0.1, 0), leap.radius(), 6, VfxUtil.dust(VFX_SWAMP, 1.3f));
        sound(level, c, SoundEvents.SLIME_BLOCK_BREAK, 1.0f, 0.5f);
        CameraShakePacket.sendAround(level, c, 10, 0.6f, 6);
    }

    // «Жабий щит»: переключатель, сила — колесо мыши

    public static final int TOAD_SHIELD_MAX_LEVEL = 5;
    /**
     * At the default level 2 the shield caps at 8, regenerates 2 per second and costs 4 mana per
     * second.
     */
    private static final int TOAD_SHIELD_DEFAULT_LEVEL = 2;
    private static final int TOAD_SHIELD_PER_LEVEL = 4;       // щит за уровень
    private static final int TOAD_SHIELD_REGEN_PER_LEVEL = 1; // восстановление в секунду за уровень
    private static final int TOAD_SHIELD_MANA_PER_LEVEL = 2;  // мана в секунду за уровень
    /** Щит держится, пока включён; снимаем его сами. */
    private static final int TOAD_SHIELD_SECONDS = 60 * 60 * 24;
    /** Щит длиннее часа — наш (других долгих щитов у Квакуса нет). */
    private static final int TOAD_SHIELD_FINGERPRINT_TICKS = 20 * 60 * 60;

    /**
     * Holds the on/off toggle separately from the shield amount, which ShieldManager keeps.
     */
    private static final Set<UUID> TOAD_SHIELD_ACTIVE = ConcurrentHashMap.newKeySet();
    /** Выбранная сила щита, помнится между включениями. */
    private static final Map<UUID, Integer> TOAD_SHIELD_LEVEL = new ConcurrentHashMap<>();

    public static boolean isShieldActive(Player player) {
        return TOAD_SHIELD_ACTIVE.contains(player.getUUID());
    }

    private static int shieldLevel(Player p) {
        // A level chosen with the mouse wheel is kept after the shield is turned off; until then
        // the default is used.
        return TOAD_SHIELD_LEVEL.getOrDefault(p.getUUID(), TOAD_SHIELD_DEFAULT_LEVEL);
    }

    private static int shieldCap(Player p) {
        // Cap is level × 4, so levels 1–5 give 4 to 20.
        return shieldLevel(p) * TOAD_SHIELD_PER_LEVEL;
    }

    private static boolean useToadShield(ServerPlayer p) {
        // Второе нажатие выключает (бесплатно — см. AbilityManager)
        if (isShieldActive(p)) {
            // Turning off costs nothing here and still returns true.
            stopToadShield(p);
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.kvakus.toad_shield_off"), true);
            return true;
        }
        TOAD_SHIELD_ACTIVE.add(p.getUUID());
        // Passing the full cap as the amount fills the shield from whatever is already there up to
        // the cap.
        topUpShield(p, shieldCap(p));
        ServerLevel level = (ServerLevel) p.level();
        VfxUtil.spiral(level, p.position().add(0, 0.1, 0), 0.8, 2.0, 1.5, VfxUtil.dust(VFX_SWAMP, 1.1f));
        sound(level, p.position(), SoundEvents.SLIME_SQUISH, 1.0f, 0.4f);
        p.displayClientMessage(Component.translatable("message.sealedsouls.ability.kvakus.toad_shield_on",
                shieldLevel(p), shieldCap(p)), true);
        return true;
    }

    /** Доливает щит к потолку силы, не больше чем на {@code amount}. */
    private static void topUpShield(ServerPlayer p, int amount) {
        // Adds the smaller of amount and the missing part. For example, cap 8, current 5 and
        // amount 2 add 2. Current 9 gives a negative gap, so nothing is added.
        int add = Math.min(amount, shieldCap(p) - ShieldManager.getShieldAmount(p));
        if (add > 0)
            ShieldManager.addShield(p, add, TOAD_SHIELD_SECONDS);
    }

    private static void stopToadShield(ServerPlayer p) {
        TOAD_SHIELD_ACTIVE.remove(p.getUUID());
        // Only a shield whose duration exceeds 72000 (one hour in ticks) is removed, so a shorter
        // shield from another source survives turning this one off.
        if (PlayerSessionData.getShieldDuration(p) > TOAD_SHIELD_FINGERPRINT_TICKS)
            ShieldManager.removeShield(p);
    }

    /** Раз в секунду: плата маной и восстановление щита. */
    public static void tickToadShield(ServerPlayer p) {
        if (!isShieldActive(p))
            return;
        long now = p.level().getGameTime();
        // The ring is drawn every 5 ticks while the shield is on.
        if (now % 5 == 0)
            VfxUtil.ring((ServerLevel) p.level(), p.position().add(0, 1.0, 0), 0.7, VfxUtil.dust(VFX_SWAMP, 0.9f));
        // Upkeep and regeneration happen once per 20 game ticks.
        if (now % 20 != 0)
            return;
        int level = shieldLevel(p);
        // Cost is level × 2 mana. If it cannot be paid the shield turns off and nothing is
        // regenerated.
        if (!PlayerStatsData.consumeMana(p, level * TOAD_SHIELD_MANA_PER_LEVEL)) {
            stopToadShield(p);
            p.displayClientMessage(Component.translatable("message.sealedsouls.ability.kvakus.toad_shield_no_mana"), true);
            return;
        }
        topUpShield(p, level * TOAD_SHIELD_REGEN_PER_LEVEL);
    }

    public static void onToadShieldScroll(ServerPlayer p, float delta) {
        // The wheel changes the level only while the shield is on.
        if (!isShieldActive(p))
            return;
        // One step per event whatever the size of delta, and a delta of 0 counts as down. The
        // result is clamped to 1–5, so scrolling up at 5 stays at 5.
        int level = Mth.clamp(shieldLevel(p) + (delta > 0 ? 1 : -1), 1, TOAD_SHIELD_MAX_LEVEL);
        TOAD_SHIELD_LEVEL.put(p.getUUID(), level);
        int cap = shieldCap(p);
        // Сила упала — срезаем щит до нового потолка
        if (ShieldManager.getShieldAmount(p) > cap) {
            ShieldManager.removeShield(p);
            ShieldManager.addShield(p, cap, TOAD_SHIELD_SECONDS);
        }
        p.displayClientMessage(Component.translatable("message.sealedsouls.ability.kvakus.toad_shield_strength",
                level, cap, level * TOAD_SHIELD_MANA_PER_LEVEL), true);
    }

    // «Гигантский пир»: пасть из топи кусает всех вокруг

    private static final double FEAST_RADIUS = 3.5;
    /**
     * 60 ticks at a 20-tick bite interval gives three bites per feast.
     */
    private static final int FEAST_TICKS = 60;
    private static final int FEAST_BITE_INTERVAL = 20;
    private static final float FEAST_BONUS = 0.60f;
    /**
     * The owner heals 20% of the computed bite damage per enemy bitten.
     */
    private static final float FEAST_HEAL_SHARE = 0.20f;

    /**
     * Everything is fixed at cast except nextBite, which the tick advances after each bite.
     */
    private static final class Feast {
        final UUID owner;
        final ResourceKey<Level> dim;
        final Vec3 center;
        final float damage;
        final long endTick;
        long nextBite;

        Feast(UUID owner, ResourceKey<Level> dim, Vec3 center, float damage, long endTick, long nextBite) {
            this.owner = owner;
            this.dim = dim;
            this.center = center;
            this.damage = damage;
            this.endTick = endTick;
            this.nextBite = nextBite;
        }
    }

    /**
     * CopyOnWriteArrayList allows the tick loop to remove finished feasts while iterating.
     */
    private static final List<Feast> FEASTS = new CopyOnWriteArrayList<>();

    private static boolean useGiantFeast(ServerPlayer p, Ability ability) {
        ServerLevel level = (ServerLevel) p.level();
        Vec3 at = aimTarget(p, ability.getRange());
        long now = level.getGameTime();
        // nextBite starts at the cast tick, so the first bite comes on the first feast tick that
        // runs.
        FEASTS.add(new Feast(p.getUUID(), level.dimension(), at,
                physical(p, ability.getBaseDamage(), FEAST_BONUS), now + FEAST_TICKS, now));
        VfxUtil.ringBurst(level, at.add(0, 0.1, 0), FEAST_RADIUS, ParticleTypes.ITEM_SLIME, 0.15);
        sound(level, at, SoundEvents.SLIME_SQUISH, 1.2f, 0.3f);
        return true;
    }

    public static void tickGiantFeasts(ServerLevel level) {
        if (FEASTS.isEmpty())
            return;
        long now = level.getGameTime();
        for (Feast f : FEASTS) {
            if (f.dim != level.dimension())
                continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(f.owner);
            // A feast ends early if its owner is offline, since damage and healing are credited to
            // that player.
            if (owner == null || now >= f.endTick) {
                FEASTS.remove(f);
                continue;
            }
            // The outline ring is redrawn every 4 ticks for the whole duration.
            if (now % 4 == 0)
                VfxUtil.ring(level, f.center.add(0, 0.1, 0), FEAST_RADIUS, VfxUtil.dust(VFX_SWAMP, 1.2f));
            if (now < f.nextBite)
                continue;
            // The next bite is scheduled before damage is dealt, so each interval gives one bite
            // even if nothing is in range.
            f.nextBite = now + FEAST_BITE_INTERVAL;
            int bitten = 0;
            for (LivingEntity e : enemiesAround(owner, f.center, FEAST_RADIUS)) {
                hit(owner, e, f.damage, false);
                // Amplifier 2 is Slowness III, and 30 ticks outlasts the 20-tick bite interval, so
                // the slow does not lapse between bites.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FEAST_BITE_INTERVAL + 10, 2), owner);
                bitten++;
            }
            if (bitten > 0)
                owner.heal(f.damage * FEAST_HEAL_SHARE * bitten);
            // Bite particles and sound play even on a bite that hit nobody.
            level.sendParticles(ParticleTypes.ITEM_SLIME, f.center.x, f.center.y + 0.5, f.center.z,
                    24, FEAST_RADIUS * 0.4, 0.6, FEAST_RADIUS * 0.4, 0.1);
            sound(level, f.center, SoundEvents.SLIME_ATTACK, 1.0f, 0.4f);
        }
    }

    // «Рой головастиков» (ульта): головастики плывут к врагам и кусают

    private static final int TADPOLE_BASE_COUNT = 6;
    private static final int TADPOLE_TICKS = 200; // 10с
    /**
     * Tadpoles move at most 0.45 blocks per tick toward their goal.
     */
    private static final double TADPOLE_SPEED = 0.45;
    private static final double TADPOLE_BITE_RANGE = 0.8;
    /**
     * Each tadpole bites at most once per 10 ticks, on its own timer.
     */
    private static final int TADPOLE_BITE_INTERVAL = 10;
    private static final float TADPOLE_BONUS = 0.25f;

    /**
     * A tadpole is only a position and a bite timer on the server, with no entity; particles are
     * all the client sees.
     */
    private static final class Tadpole {
        Vec3 pos;
        long nextBite;

        Tadpole(Vec3 pos) {
            this.pos = pos;
        }
    }

    /**
     * damage and range are fixed at cast, and the tadpole list is filled once at cast and never
     * resized.
     */
    private static final class TadpoleSwarm {
        final UUID owner;
        final ResourceKey<Level> dim;
        final float damage;
        final double range;
        final long endTick;
        final List<Tadpole> tadpoles = new ArrayList<>();

        TadpoleSwarm(UUID owner, ResourceKey<Level> dim, float damage, double range, long endTick) {
            this.owner = owner;
            this.dim = dim;
            this.damage = damage;
            this.range = range;
            this.endTick = endTick;
        }
    }

    private static final List<TadpoleSwarm> SWARMS = new CopyOnWriteArrayList<>();

    private static boolean useTadpoleSwarm(ServerPlayer p, Ability ability) {
        ServerLevel level = (ServerLevel) p.level();
        // The count is 6 plus the growth bonus from StatGrowth.
        int count = TADPOLE_BASE_COUNT + StatGrowth.kvakusExtraTadpoles(p);
        TadpoleSwarm swarm = new TadpoleSwarm(p.getUUID(), level.dimension(),
                magic(p, ability.getBaseDamage(), TADPOLE_BONUS), ability.getRange(),
                level.getGameTime() + TADPOLE_TICKS);
        for (int i = 0; i < count; i++) {
            // Tadpoles spawn evenly on a 1.2-block circle, 0.4 above the caster's feet; six are 60
            // degrees apart.
            double a = Math.PI * 2 * i / count;
            swarm.tadpoles.add(new Tadpole(p.position().add(Math.cos(a) * 1.2, 0.4, Math.sin(a) * 1.2)));
        }
        SWARMS.add(swarm);
        VfxUtil.ringBurst(level, p.position().add(0, 0.2, 0), 1.2, ParticleTypes.ITEM_SLIME, 0.2);
        sound(level, p.position(), SoundEvents.SLIME_SQUISH, 1.0f, 1.6f);
        return true;
    }

    public static void tickTadpoleSwarm(ServerLevel level) {
        if (SWARMS.isEmpty())
            return;
        long now = level.getGameTime();
        // Swarms in another dimension wait for that dimension's tick.
        for (TadpoleSwarm swarm : SWARMS) {
            if (swarm.dim != level.dimension())
                continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(swarm.owner);
            // A swarm ends after 200 ticks or as soon as its owner is offline.
            if (owner == null || now >= swarm.endTick) {
                SWARMS.remove(swarm);
                continue;
            }
            // Foes are searched once per tick around the owner, not around each tadpole, so
            // tadpoles only chase enemies within the range of the caster.
            List<LivingEntity> foes = enemiesAround(owner, owner.position(), swarm.range);
            int n = swarm.tadpoles.size();
            for (int i = 0; i < n; i++) {
                Tadpole t = swarm.tadpoles.get(i);
                LivingEntity target = null;
                double best = Double.MAX_VALUE;
                // Each tadpole picks the live foe nearest to itself, so several tadpoles can share
                // one target.
                for (LivingEntity e : foes) {
                    double d = midBody(e).distanceToSqr(t.pos);
                    if (e.isAlive() && d < best) {
                        best = d;
                        target = e;
                    }
                }
                // Без цели — кружат вокруг Квакуса
                double a = Math.PI * 2 * i / n + now * 0.1;
                Vec3 goal = target != null ? midBody(target)
                        : owner.position().add(Math.cos(a) * 1.2, 0.4, Math.sin(a) * 1.2);
                Vec3 to = goal.subtract(t.pos);
                double len = to.length();
                // Tiny distances are skipped to avoid dividing by zero. The scale moves 0.45
                // blocks, or the whole way when closer; at 3 blocks it moves 0.45, at 0.3 it
                // reaches the goal.
                if (len > 1.0e-4)
                    t.pos = t.pos.add(to.scale(Math.min(1.0, TADPOLE_SPEED / len)));
                // Bite reach grows with the target's width: a 0.6-wide target is bitten within 0.8
                // + 0.3 = 1.1 blocks of its torso point.
                if (target != null && now >= t.nextBite
                        && t.pos.distanceTo(goal) <= TADPOLE_BITE_RANGE + target.getBbWidth() * 0.5) {
                    t.nextBite = now + TADPOLE_BITE_INTERVAL;
                    hit(owner, target, swarm.damage, true);
                    level.sendParticles(ParticleTypes.ITEM_SLIME, t.pos.x, t.pos.y, t.pos.z, 4, 0.1, 0.1, 0.1, 0.05);
                }
                // Trail dust is drawn every other tick per tadpole.
                if (now % 2 == 0)
                    level.sendParticles(VfxUtil.dust(VFX_TADPOLE, 0.9f), t.pos.x, t.pos.y, t.pos.z, 1, 0, 0, 0, 0);
            }
        }
    }

    // Reset

    public static void clearPlayerState(ServerPlayer p) {
        UUID id = p.getUUID();
        // The shield is stopped before its stored level is dropped, so a long-lived shield is also
        // removed from ShieldManager.
        if (isShieldActive(p))
            stopToadShield(p);
        TOAD_SHIELD_LEVEL.remove(id);
        MOIST_UNTIL.remove(id);
        LEAPS.remove(id);
        // Each tongue link owned by the player also discards its segment entity, so no tongue is
        // left behind in the world.
        for (TongueLink link : TONGUES) {
            if (link.owner().equals(id)) {
                link.segment().discard();
                TONGUES.remove(link);
            }
        }
        // Feasts and swarms owned by the player stop at once instead of waiting for the
        // owner-offline check in their ticks.
        FEASTS.removeIf(f -> f.owner.equals(id));
        SWARMS.removeIf(s -> s.owner.equals(id));
    }
}
