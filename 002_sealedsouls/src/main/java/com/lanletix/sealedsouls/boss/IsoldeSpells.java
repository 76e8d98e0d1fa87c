package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Isolde's spells: shard fans, frost circles, the ice path, storm volleys, lance rain, the cryo ring
 * and the beam. Cold from these feeds the {@link ColdGauge} of players they hit.
 */
public final class IsoldeSpells {

    public static final int ICE = 0x9BE7FF;
    public static final int FROST = 0xE8F8FF;
    public static final int DEEP = 0x2F6FD6;

    private IsoldeSpells() {}

    public static final float SPEAR_DAMAGE = 11f, SPEAR_COLD = 10f; // single shard
    private static final double SPEAR_SPEED = 0.9; // shard travel speed
    private static final double SPEAR_SPREAD_DEG = 12;
    public static final double CIRCLE_RADIUS = 2.5; // frost circle
    public static final int CIRCLE_DELAY = 16; // circle telegraph ticks before it lands
    public static final float CIRCLE_DAMAGE = 18f, CIRCLE_COLD = 22f; // frost circle hit
    public static final double PATH_LENGTH = 14; // ice path length
    public static final double PATH_HALF_WIDTH = 0.9; // ice path half width
    public static final int PATH_TICKS = 160; // ice path duration in ticks
    // Per tick; the path only damages every 10th tick.
    public static final float PATH_COLD_PER_TICK = 0.6f;
    public static final float PATH_DAMAGE = 3f; // ice path chip dmg
    public static final float STORM_DAMAGE = 7f, STORM_COLD = 6f; // storm arm hit
    public static final double STORM_SPEED = 0.55; // storm shard speed
    public static final double STORM_TURN_DEG = 9; // storm turn per volley
    public static final float RAIN_DAMAGE = 12f, RAIN_COLD = 12f; // rain impact
    public static final double RAIN_RADIUS = 1.3; // rain impact radius
    public static final int RAIN_DELAY = 20; // rain telegraph ticks before impact
    private static final int RAIN_STAGGER = 2; // rain spacing in ticks
    private static final double RAIN_LEAD_TICKS = 18; // ticks of target velocity the rain aim leads by
    private static final double RAIN_SPREAD = 3.5; // rain aim spread radius
    private static final int ICICLE_FALL = 6; // icicle fall ticks before impact
    public static final float RING_DAMAGE = 14f, RING_COLD = 15f; // ring hit
    public static final double RING_START = 8; // ring start radius
    public static final int RING_TICKS = 40; // ring duration in ticks
    public static final double RING_GAP_DEG = 50; // ring gap angle
    private static final double RING_BAND = 0.7; // ring hit band thickness
    public static final float BEAM_DAMAGE = 4f; // beam tick hit dmg
    public static final int BEAM_HIT_EVERY = 5; // beam hit-tick cadence
    public static final float BEAM_COLD_PER_TICK = 1.5f; // beam cold per tick
    public static final double BEAM_LENGTH = 26; // beam reach
    public static final double BEAM_WIDTH = 0.9; // beam half-width
    public static final double BEAM_TURN_DEG = 0.8; // beam turn rate per tick

    /** Base damage plus the caster's attack damage bonus over its base value, all scaled by {@code power}. */
    public static float dmg(Mob caster, float base, float power) {
        AttributeInstance a = caster.getAttribute(Attributes.ATTACK_DAMAGE);
        double sword = a == null ? 0 : Math.max(0, a.getValue() - a.getBaseValue());
        return (float) ((base + sword) * power);
    }

    /** A fan of ice shards aimed at the target. {@code power} scales damage and cold. */
    public static void spears(Mob caster, LivingEntity target, int count, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 from = caster.position().add(0, caster.getBbHeight() * 0.7, 0);
        Vec3 aim = target.getBoundingBox().getCenter().subtract(from).normalize();
        double baseYaw = Math.atan2(aim.z, aim.x);
        double pitch = Math.asin(Math.max(-1, Math.min(1, aim.y)));
        for (int i = 0; i < count; i++) {
            // Spread the fan horizontally around the aim line, keeping the aim pitch.
            double off = (i - (count - 1) / 2.0) * Math.toRadians(SPEAR_SPREAD_DEG);
            double yaw = baseYaw + off;
            Vec3 dir = new Vec3(
                    Math.cos(yaw) * Math.cos(pitch),
                    Math.sin(pitch),
                    Math.sin(yaw) * Math.cos(pitch));
            IceShardEntity shard = ModEntities.ICE_SHARD.get().create(level);
            if (shard == null) continue;
            shard.launch(caster, from.add(dir.scale(0.8)), dir.scale(SPEAR_SPEED),
                    dmg(caster, SPEAR_DAMAGE, power), SPEAR_COLD * power);
            level.addFreshEntity(shard);
        }
        VfxUtil.burst(level, from, VfxUtil.dust(FROST, 1.0f), 10, 0.1);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0f, 1.5f);
    }

    /** Frost circle at {@code at}: telegraphed, then damages + heavily chills anyone standing in it. */
    public static void circle(Mob caster, Vec3 at, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 ground = at.add(0, 0.1, 0); // standing on the floor, not hovering at the foot

        VfxUtil.telegraph(level, ground, CIRCLE_RADIUS, CIRCLE_DELAY, VfxUtil.dust(ICE, 1.1f));

        VfxUtil.schedule(level, CIRCLE_DELAY + 1, (lvl, t) -> {
            if (t != CIRCLE_DELAY) return;
            AABB box = new AABB(ground, ground).inflate(CIRCLE_RADIUS, 2.5, CIRCLE_RADIUS);
            for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !IsoldeMinion.isFriendly(e))) {
                // Flat radius, not the inflated AABB - otherwise the circle becomes a square's corners.
                double dx = e.getX() - ground.x, dz = e.getZ() - ground.z;
                if (dx * dx + dz * dz > CIRCLE_RADIUS * CIRCLE_RADIUS) continue;
                e.invulnerableTime = 0;
                e.hurt(lvl.damageSources().indirectMagic(caster, caster), dmg(caster, CIRCLE_DAMAGE, power));
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.5, 0));
                e.hurtMarked = true;
                if (e instanceof ServerPlayer p) ColdGauge.add(p, CIRCLE_COLD * power);
            }
            // Spikes on the rim as well as the centre mark the footprint.
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * i / 4;
                IceEffects.spike(lvl, ground.add(Math.cos(a) * CIRCLE_RADIUS * 0.75, -0.1,
                        Math.sin(a) * CIRCLE_RADIUS * 0.75), 0.9f, 22);
            }
            // Scatter between centre and rim.
            for (int i = 0; i < 4; i++) {
                double a = lvl.random.nextDouble() * Math.PI * 2;
                double r = lvl.random.nextDouble() * CIRCLE_RADIUS * 0.5;
                IceEffects.spike(lvl, ground.add(Math.cos(a) * r, -0.1, Math.sin(a) * r), 0.7f, 20);
            }
            IceEffects.spike(lvl, ground.add(0, -0.1, 0), 1.6f, 26);
            RibbonUtil.ring(lvl, (byte) 0, ground.add(0, 0.4, 0), (float) CIRCLE_RADIUS, 5, ICE, FROST, 6, 0);
            lvl.playSound(null, ground.x, ground.y, ground.z,
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.3f, 0.7f);
            lvl.playSound(null, ground.x, ground.y, ground.z,
                    SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.8f, 1.2f);
        });
    }

    /** Ice path: a telegraphed frozen strip aimed through the target's position that chills, slows and chips
     *  players standing on it. */
    public static void path(Mob caster, LivingEntity target, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 origin = new Vec3(caster.getX(), target.getY() + 0.05, caster.getZ());
        Vec3 dir = new Vec3(target.getX() - origin.x, 0, target.getZ() - origin.z);
        if (dir.lengthSqr() < 1.0e-4) dir = caster.getLookAngle().multiply(1, 0, 1);
        dir = dir.normalize();
        Vec3 start = origin.add(dir.scale(1.5));
        Vec3 end = start.add(dir.scale(PATH_LENGTH));
        VfxUtil.line(level, start, end, VfxUtil.dust(FROST, 1.3f));
        level.playSound(null, start.x, start.y, start.z, SoundEvents.POWDER_SNOW_PLACE, SoundSource.HOSTILE, 1.2f, 0.8f);

        Vec3 lineDir = dir;
        VfxUtil.schedule(level, PATH_TICKS, (lvl, t) -> {
            // Redraw the strip every 5 ticks in alternating colours, with snowflakes along it every second.
            if (t % 5 == 0) {
                VfxUtil.line(lvl, start, end, VfxUtil.dust((t % 10 == 0) ? ICE : FROST, 0.9f));
                if (t % 20 == 0) {
                    lvl.sendParticles(ParticleTypes.SNOWFLAKE, (start.x + end.x) / 2, start.y + 0.2,
                            (start.z + end.z) / 2, 12, PATH_LENGTH / 4, 0.05, PATH_LENGTH / 4, 0);
                }
            }
            for (ServerPlayer p : lvl.players()) {
                if (p.isSpectator() || p.isCreative()) continue;
                Vec3 rel = p.position().subtract(start);
                double along = rel.x * lineDir.x + rel.z * lineDir.z;
                if (along < 0 || along > PATH_LENGTH || Math.abs(rel.y) > 1.5) continue;
                double across = Math.abs(rel.x * -lineDir.z + rel.z * lineDir.x);
                if (across > PATH_HALF_WIDTH) continue;
                ColdGauge.add(p, PATH_COLD_PER_TICK * power);
                if (t % 10 == 0) {
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 0, false, false, true));
                    p.invulnerableTime = 0;
                    p.hurt(lvl.damageSources().indirectMagic(caster, caster), dmg(caster, PATH_DAMAGE, power));
                }
            }
        });
    }

    /** Storm Volley: one volley of {@code arms} shards fired outward in a ring at the target's height; each
     *  volley rotates the ring by {@link #STORM_TURN_DEG}. {@code power} scales damage and cold. */
    public static void stormVolley(Mob caster, LivingEntity target, int volley, int arms, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 from = new Vec3(caster.getX(), target.getY() + target.getBbHeight() * 0.55, caster.getZ());
        double base = Math.toRadians(volley * STORM_TURN_DEG);
        for (int i = 0; i < arms; i++) {
            double angle = base + i * Math.PI * 2 / arms;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            IceShardEntity shard = ModEntities.ICE_SHARD.get().create(level);
            if (shard == null) continue;
            shard.launch(caster, from.add(dir.scale(1.0)), dir.scale(STORM_SPEED),
                    dmg(caster, STORM_DAMAGE, power), STORM_COLD * power);
            level.addFreshEntity(shard);
        }
        if (volley % 3 == 0) {
            level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.HOSTILE, 1.0f, 1.6f);
        }
    }

    /** Rain of Lances: {@code count} telegraphed impacts around where the target is heading, landing
     *  staggered from one second on. {@code power} scales damage and cold. */
    public static void rain(Mob caster, LivingEntity target, int count, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // Lead the target: aim at where they're going, not where they were.
        Vec3 vel = target.getDeltaMovement();
        Vec3 lead = target.position().add(vel.x * RAIN_LEAD_TICKS, 0, vel.z * RAIN_LEAD_TICKS);
        for (int i = 0; i < count; i++) {
            double angle = caster.getRandom().nextDouble() * Math.PI * 2;
            // The first lands on the lead point; the rest scatter around it for area denial.
            double radius = i == 0 ? 0 : Math.sqrt(caster.getRandom().nextDouble()) * RAIN_SPREAD;
            Vec3 at = new Vec3(lead.x + Math.cos(angle) * radius, target.getY() + 0.1, lead.z + Math.sin(angle) * radius);
            int delay = RAIN_DELAY + i * RAIN_STAGGER;
            VfxUtil.telegraph(level, at, RAIN_RADIUS, delay, VfxUtil.dust(ICE, 0.9f));

            VfxUtil.schedule(level, delay + 1, (lvl, t) -> {
                // The icicle starts falling into the ring slightly ahead of impact.
                if (t == delay - ICICLE_FALL) IceEffects.icicle(lvl, at, 8.0, ICICLE_FALL);
                if (t != delay) return;
                AABB box = new AABB(at, at).inflate(RAIN_RADIUS, 2.0, RAIN_RADIUS);
                for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e.isAlive() && !IsoldeMinion.isFriendly(e))) {
                    double dx = e.getX() - at.x, dz = e.getZ() - at.z;
                    if (dx * dx + dz * dz > RAIN_RADIUS * RAIN_RADIUS) continue; // ring, not square
                    e.invulnerableTime = 0;
                    e.hurt(lvl.damageSources().indirectMagic(caster, caster), dmg(caster, RAIN_DAMAGE, power));
                    if (e instanceof ServerPlayer p) ColdGauge.add(p, RAIN_COLD * power);
                }
                VfxUtil.burst(lvl, at.add(0, 0.3, 0), VfxUtil.dust(ICE, 1.2f), 10, 0.2);
                lvl.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.7f, 1.3f);
            });
        }
    }

    /** Cryo Ring: a wall closing in on the target's position with a {@link #RING_GAP_DEG deg} gap to step
     *  into. Only entities within the wall's band get caught, each at most once. */
    public static void ring(Mob caster, LivingEntity target, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        Vec3 c = new Vec3(target.getX(), target.getY() + 0.1, target.getZ());
        double gap = caster.getRandom().nextDouble() * Math.PI * 2;
        double halfGap = Math.toRadians(RING_GAP_DEG / 2);
        Set<UUID> hit = new HashSet<>();

        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 0.6f);
        IceEffects.ring(level, c, RING_START, RING_TICKS, gap, halfGap * 2);

        VfxUtil.schedule(level, RING_TICKS, (lvl, t) -> {
            double progress = t / (double) RING_TICKS;
            double ringRadius = RING_START * (1 - progress) + 0.3;
            if (t % 4 == 0) { // the gap's edges, so the safe side reads as a sector, not a guess
                for (double a : new double[] { gap - halfGap, gap + halfGap }) {
                    VfxUtil.column(lvl, c.add(Math.cos(a) * ringRadius, 0, Math.sin(a) * ringRadius),
                            1.5, VfxUtil.dust(DEEP, 1.0f));
                }
            }
            for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(ringRadius + 1, 2.5, ringRadius + 1),
                    e -> e.isAlive() && !IsoldeMinion.isFriendly(e))) {
                if (hit.contains(e.getUUID())) continue;
                double dx = e.getX() - c.x, dz = e.getZ() - c.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (Math.abs(dist - ringRadius) > RING_BAND) continue; // the wall is a band, not a sphere
                // In the gap: pass.
                if (angleDiff(Math.atan2(dz, dx), gap) < halfGap) continue;
                hit.add(e.getUUID());
                e.invulnerableTime = 0;
                e.hurt(lvl.damageSources().indirectMagic(caster, caster), dmg(caster, RING_DAMAGE, power));
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.35, 0));
                e.hurtMarked = true;
                if (e instanceof ServerPlayer p) ColdGauge.add(p, RING_COLD * power);
                VfxUtil.burst(lvl, e.getBoundingBox().getCenter(), VfxUtil.dust(ICE, 1.2f), 8, 0.2);
            }
        });
    }

    private static double angleDiff(double a, double b) {
        double d = Math.abs(a - b) % (Math.PI * 2);
        return d > Math.PI ? Math.PI * 2 - d : d;
    }

    /** Beam steering: a clamped step of {@code dir} toward the target - slow enough to walk out of. */
    public static Vec3 turnBeam(Vec3 dir, Vec3 from, LivingEntity target) {
        Vec3 want = target.getBoundingBox().getCenter().subtract(from).normalize();
        double cos = Math.max(-1, Math.min(1, dir.dot(want)));
        double ang = Math.acos(cos);
        double turn = Math.toRadians(BEAM_TURN_DEG);
        if (ang <= turn) return want;
        return dir.scale(Math.sin(ang - turn)).add(want.scale(Math.sin(turn))).scale(1 / Math.sin(ang)).normalize();
    }

    /** One tick of the beam: applies cold and periodic damage along it and returns how far it reached.
     *  {@code stopAt} cuts the beam short at the first sampled point it accepts. */
    public static double beamTick(Mob caster, Vec3 from, Vec3 dir, int tick, float power,
                                  Predicate<Vec3> stopAt) {
        if (!(caster.level() instanceof ServerLevel level)) return 0;
        Vec3 to = from.add(dir.scale(BEAM_LENGTH));
        // Stop at walls.
        BlockHitResult clip = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 end = clip.getType() == HitResult.Type.MISS ? to : clip.getLocation();
        // Walk the beam in half-block steps and cut it short where stopAt matches.
        double len = end.distanceTo(from);
        for (double d = 1.0; d < len; d += 0.5) {
            if (stopAt.test(from.add(dir.scale(d)))) { len = d; end = from.add(dir.scale(d)); break; }
        }
        // Particles at the contact point.
        if (tick % 2 == 0) level.sendParticles(VfxUtil.dust(FROST, 1.6f), end.x, end.y, end.z, 4, 0.2, 0.2, 0.2, 0.02);

        AABB box = new AABB(from, end).inflate(BEAM_WIDTH);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !IsoldeMinion.isFriendly(e))) {
            if (e.getBoundingBox().inflate(0.45).clip(from, end).isEmpty()) continue; // not actually in the beam
            if (e instanceof ServerPlayer p) ColdGauge.add(p, BEAM_COLD_PER_TICK * power);
            if (tick % BEAM_HIT_EVERY == 0) {
                e.invulnerableTime = 0;
                e.hurt(level.damageSources().indirectMagic(caster, caster), dmg(caster, BEAM_DAMAGE, power));
            }
        }
        return len;
    }
}
