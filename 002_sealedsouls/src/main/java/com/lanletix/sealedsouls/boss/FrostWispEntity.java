package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A homing frost wisp fired by Isolde. Flies straight for a beat, then tracks
 * its target; on reaching a player it deals damage and adds cold. A player who
 * hits the wisp redirects it at Isolde; Isolde sends it back up to
 * {@link #ISOLDE_MAX_PARRIES} times, after which it damages her. A wisp that
 * hits a wall, loses its owner or outlives its lifespan fizzles.
 */
public class FrostWispEntity extends Monster implements IsoldeMinion {
    private static final EntityDataAccessor<Integer> DATA_PARRIES =
        SynchedEntityData.defineId(FrostWispEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TO_ISOLDE =
        SynchedEntityData.defineId(FrostWispEntity.class, EntityDataSerializers.BOOLEAN);

    // Base damage before IsoldeSpells.dmg scaling.
    public static final float BASE_DAMAGE = 10f;
    /** Cold added to a player the wisp hits. */
    public static final float COLD = 12f;
    /**
     * Growth per parry -- each redirect makes the wisp faster and hit harder.
     * Isolde sends it back at most {@link #ISOLDE_MAX_PARRIES} times.
     */
    public static final float PER_PARRY = 0.1f;
    public static final int ISOLDE_MAX_PARRIES = 10;

    private static final double SPEED = 0.15;
    private static final double SPEED_PER_PARRY = 0.006;
    private static final double STEER = 0.12;      // velocity blend per tick
    private static final int RISE_TICKS = 12;      // straight flight before homing
    private static final int LIFESPAN = 500;       // ticks before the wisp fizzles
    private static final double PLAYER_TOUCH = 0.05; // player hitbox inflation for contact
    private static final double ISOLDE_HIT_DISTANCE = 1.1;

    private UUID owner;
    private UUID target;
    private UUID lastParrier;
    private float damage = BASE_DAMAGE;
    private int isoldeParries;
    private ServerPlayer pendingParrier;
    private long pendingTick;
    public static final int COLOR = 0x7FD4FF;

    public FrostWispEntity(EntityType<? extends FrostWispEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
        this.xpReward = 0;
        // Glowing so the wisp stays visible through walls.
        setGlowingTag(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 1.0)
            .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    public void launch(IsoldeEntity isolde, LivingEntity target, Vec3 from, Vec3 initialVelocity) {
        this.owner = isolde.getUUID();
        this.target = target.getUUID();
        this.damage = IsoldeSpells.dmg(isolde, BASE_DAMAGE, 1.0f);
        setPos(from);
        setDeltaMovement(initialVelocity);
    }

    @Override
    public java.util.UUID getIsoldeUUID() {
        return owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PARRIES, 0);
        builder.define(DATA_TO_ISOLDE, false);
    }

    public int getParries() {
        return entityData.get(DATA_PARRIES);
    }

    public boolean isToIsolde() {
        return entityData.get(DATA_TO_ISOLDE);
    }

    public int getTeamColor() {
        return COLOR;
    }

    @Override
    protected void registerGoals() {
        // Movement is driven in tick().
    }

    private float currentDamage() {
        return damage * (1f + PER_PARRY * getParries());
    }

    private double currentSpeed() {
        return SPEED + SPEED_PER_PARRY * getParries();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        ServerLevel level = (ServerLevel) level();
        if (owner == null || !(level.getEntity(owner) instanceof IsoldeEntity isolde)
            || !isolde.isAlive() || tickCount > LIFESPAN) {
            fizzle(level);
            return;
        }

        // Resolve a deferred parry once its tick has passed, if the player
        // landed no hit on that tick.
        if (pendingParrier != null && level.getGameTime() > pendingTick) {
            if (ParryTracker.hitsAt(pendingParrier, pendingTick) == 0 && !isToIsolde()) parry(level, pendingParrier);
            pendingParrier = null;
        }

        LivingEntity aim = isToIsolde() ? isolde : resolvePlayer(level);
        if (aim == null) {
            fizzle(level); // nobody left to fly at
            return;
        }

        Vec3 pos = position();
        Vec3 to = aim.getBoundingBox().getCenter();
        Vec3 vel = getDeltaMovement();
        if (tickCount > RISE_TICKS) {
            Vec3 want = to.subtract(getBoundingBox().getCenter()).normalize().scale(currentSpeed());
            vel = vel.lerp(want, STEER); // blend toward target: curving homing flight
            if (vel.lengthSqr() > 1.0e-6) vel = vel.normalize().scale(currentSpeed());
        } else {
            vel = vel.scale(0.9); // slow down during the initial straight flight
        }
        setDeltaMovement(vel);

        // No clip-through: sweep the segment, and wisps don't survive walls.
        Vec3 center = getBoundingBox().getCenter();
        BlockHitResult clip = level.clip(new ClipContext(center, center.add(vel),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (clip.getType() != HitResult.Type.MISS) {
            fizzle(level);
            return;
        }
        setPos(pos.add(vel));

        // Particle trail.
        if (tickCount % 2 == 0)
            level.sendParticles(VfxUtil.dust(COLOR, 1.4f), pos.x, pos.y + 0.35, pos.z, 2, 0.1, 0.1, 0.1, 0);

        boolean touched = aim instanceof ServerPlayer
            ? getBoundingBox().intersects(aim.getBoundingBox().inflate(PLAYER_TOUCH))
            : getBoundingBox().getCenter().distanceTo(to) < ISOLDE_HIT_DISTANCE + aim.getBbWidth() * 0.5;
        if (touched) arrive(level, isolde, aim);
    }

    /** The original target if still up, else the nearest survival player within range. */
    private LivingEntity resolvePlayer(ServerLevel level) {
        if (target != null && level.getEntity(target) instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()) return p;
        ServerPlayer best = null;
        double bestD = 48.0 * 48.0;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            double d = p.distanceToSqr(this);
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best != null) target = best.getUUID();
        return best;
    }

    private void arrive(ServerLevel level, IsoldeEntity isolde, LivingEntity aim) {
        Vec3 c = getBoundingBox().getCenter();
        if (aim instanceof ServerPlayer player) {
            // Wisps are independent hits, not one sustained contact: clear the
            // invulnerable window so every wisp can land.
            player.invulnerableTime = 0;
            player.hurt(level.damageSources().indirectMagic(this, isolde), currentDamage());
            ColdGauge.add(player, COLD);
            VfxUtil.burst(level, c, VfxUtil.dust(0x9BE7FF, 1.3f), 16, 0.25);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1f, 1.2f);
            discard();
            return;
        }
        if (isoldeParries < ISOLDE_MAX_PARRIES) {
            // Isolde sends it back: it tracks the last parrier again.
            isoldeParries++;
            entityData.set(DATA_PARRIES, getParries() + 1);
            entityData.set(DATA_TO_ISOLDE, false);
            if (lastParrier != null) target = lastParrier;
            setDeltaMovement(getDeltaMovement().scale(-1)); // knocked back, then steers
            RibbonUtil.cutAt(level, c, isolde.getEyePosition(), 0.9f, level.random.nextFloat() * 180f,
                0x9BE7FF, 0xE8F8FF, 5, 0, level.random.nextBoolean());
            level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 1.4f, 0.8f + isoldeParries * 0.08f);
            return;
        }
        // Budget spent: it hits Isolde, credited to whoever parried it last.
        Entity by = lastParrier != null ? level.getEntity(lastParrier) : null;
        isolde.invulnerableTime = 0; // same independence as the player branch
        isolde.hurt(level.damageSources().indirectMagic(this,
            by instanceof LivingEntity l ? l : null), currentDamage());
        VfxUtil.burst(level, c, VfxUtil.dust(0xE8F8FF, 1.6f), 30, 0.35);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.6f, 0.6f);
        discard();
    }

    /**
     * A player parried the wisp -- it turns on Isolde and flies away from the player.
     */
    private void parry(ServerLevel level, ServerPlayer player) {
        lastParrier = player.getUUID();
        entityData.set(DATA_PARRIES, getParries() + 1);
        entityData.set(DATA_TO_ISOLDE, true);
        Vec3 c = getBoundingBox().getCenter();
        Vec3 away = c.subtract(player.getEyePosition()).normalize().scale(currentSpeed());
        setDeltaMovement(away);
        RibbonUtil.cutAt(level, c, player.getEyePosition(), 0.9f, level.random.nextFloat() * 180f,
            0xE8F8FF, 0x9BE7FF, 5, 0, level.random.nextBoolean());
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.4f, 1.2f + getParries() * 0.04f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /** Burst-shatter and vanish. */
    private void fizzle(ServerLevel level) {
        VfxUtil.burst(level, position().add(0, 0.3, 0), VfxUtil.dust(0xE8F8FF, 0.9f), 8, 0.1);
        discard();
    }

    /** Player hits parry the wisp instead of damaging it. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isToIsolde())
            return false;
        if (source.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = (ServerLevel) level();
            Entity direct = source.getDirectEntity();
            if (direct == player && source.is(DamageTypes.PLAYER_ATTACK)) {
                parry(level, player); // melee swat
            } else if (direct instanceof Projectile) {
                parry(level, player); // projectiles deflect too
            } else if (player.getLookAngle().dot(
                getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize()) > 0.7) {
                // Facing the wisp: defer the parry, resolved in tick().
                pendingParrier = player;
                pendingTick = level.getGameTime();
            }
        }
        return false; // the wisp never takes damage
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
