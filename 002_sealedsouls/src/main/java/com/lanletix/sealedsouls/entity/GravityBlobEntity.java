/*
 * Moves a blob straight along a velocity held in synced data, so client and server step the same
 * path each tick while only the server flips direction on block contact. On the server it hurts
 * nearby living entities, keeping a per-target cooldown, and slows down on every tick that lands a
 * hit. A non-fragment that reaches enough hitting ticks spawns two fragments, aimed at the nearest
 * valid targets or spread randomly, then removes itself. Too many bouncing ticks or an exceeded
 * lifetime cap also discard it.
 */
package com.lanletix.sealedsouls.entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile that flies in a straight line (no vanilla projectile gravity) and bounces off blocks. A
 * non-fragment blob splits into fragments after enough hits; fragments never split.
 */
public class GravityBlobEntity extends Entity {
    /**
     * Velocity lives here rather than in vanilla motion so the client can advance position in
     * tick() itself; components are narrowed to float.
     */
    private static final EntityDataAccessor<Float> VX = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VY = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VZ = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Counts ticks in which at least one target was damaged, not the number of targets hurt.
     */
    private static final EntityDataAccessor<Integer> HIT_COUNT = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> IS_FRAGMENT = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> SHAPE_SEED = SynchedEntityData.defineId(GravityBlobEntity.class, EntityDataSerializers.LONG);

    /**
     * Half-width of the damage cube, which is therefore 4 blocks on each side.
     */
    private static final double HIT_RADIUS = 2.0D;
    private static final long DAMAGE_PERIOD_TICKS = 20L;
    private static final int HITS_TO_SPLIT = 5;
    private static final float SLOWDOWN_FACTOR = 0.85F;
    /**
     * Default cap; fragments instead receive 50 to 69 ticks.
     */
    private static final int MAX_LIFETIME_TICKS = 140;

    private UUID ownerUuid;
    private float damagePerHit = 2.0F;
    private int lifetimeCapTicks = MAX_LIFETIME_TICKS;
    /**
     * Maps each target UUID to this blob's tickCount at which it may be hurt again; a fresh
     * fragment starts with an empty map.
     */
    private final Map<UUID, Long> targetNextHitTick = new HashMap<>();
    private int bounces = 0;

    public GravityBlobEntity(EntityType<? extends GravityBlobEntity> type, Level level) {
        super(type, level);
        // Vanilla collision is off; tick() tests blocks itself and sets the position directly.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwnerUuid(UUID owner) {
        this.ownerUuid = owner;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public void setDamagePerHit(float damagePerHit) {
        this.damagePerHit = damagePerHit;
    }

    public void setLifetimeCapTicks(int ticks) {
        this.lifetimeCapTicks = ticks;
    }

    public void setVelocityVec(Vec3 v) {
        this.entityData.set(VX, (float) v.x);
        this.entityData.set(VY, (float) v.y);
        this.entityData.set(VZ, (float) v.z);
    }

    public Vec3 getVelocityVec() {
        return new Vec3(
                this.entityData.get(VX),
                this.entityData.get(VY),
                this.entityData.get(VZ)
        );
    }

    public void setFragment(boolean fragment) {
        this.entityData.set(IS_FRAGMENT, fragment);
    }

    public boolean isFragment() {
        return this.entityData.get(IS_FRAGMENT);
    }

    public void setShapeSeed(long seed) {
        this.entityData.set(SHAPE_SEED, seed);
    }

    public long getShapeSeed() {
        return this.entityData.get(SHAPE_SEED);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // No vanilla interpolation: the position is advanced in tick() on both sides.
    }

    @Override
    public void tick() {
        // Saves the previous position before moving so rendering can interpolate from xo/yo/zo to
        // the new position.
        xo = getX();
        yo = getY();
        zo = getZ();
        super.tick();

        Vec3 vel = getVelocityVec();
        Vec3 pos = position();

        // Each axis is probed from the unmoved position, so sliding along a wall keeps the free
        // components, e.g. velocity (0.5, 0, 0.5) with a solid block only at x+0.5 yields nx =
        // pos.x and nz = pos.z + 0.5.
        double nx = tryAxis(pos.x, vel.x, pos.y, pos.z, Axis.X);
        double ny = tryAxis(pos.y, vel.y, pos.x, pos.z, Axis.Y);
        double nz = tryAxis(pos.z, vel.z, pos.x, pos.y, Axis.Z);

        // An axis bounced when it had motion but tryAxis returned the old coordinate; a zero
        // component never counts.
        boolean bouncedX = nx == pos.x && vel.x != 0;
        boolean bouncedY = ny == pos.y && vel.y != 0;
        boolean bouncedZ = nz == pos.z && vel.z != 0;
        // Only the server reverses velocity and counts bounces; the client learns the new
        // direction through synced data.
        if ((bouncedX || bouncedY || bouncedZ) && !level().isClientSide()) {
            setVelocityVec(new Vec3(
                    bouncedX ? -vel.x : vel.x,
                    bouncedY ? -vel.y : vel.y,
                    bouncedZ ? -vel.z : vel.z
            ));
            bounces++;
            // A tick bouncing on several axes counts once, so the seventh bouncing tick discards
            // the blob.
            if (bounces > 6) {
                discard();
                return;
            }
        }

        // Blocked axes stay put this tick; the reversed velocity takes effect on the next tick.
        setPos(nx, ny, nz);

        // Checked after moving: with a cap of 140 the blob is discarded on the tick where
        // tickCount reaches 141.
        if (tickCount > lifetimeCapTicks) {
            discard();
            return;
        }

        if (level().isClientSide()) {
            return;
        }

        // Without an owner UUID, or with no such player in this level, nothing is damaged and no
        // splitting happens.
        var owner = ownerUuid != null ? level().getPlayerByUUID(ownerUuid) : null;
        if (owner == null) {
            return;
        }

        AABB box = AABB.ofSize(position(), HIT_RADIUS * 2, HIT_RADIUS * 2, HIT_RADIUS * 2);
        boolean hitAny = false;
        long now = tickCount;
        for (var target : level().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, box)) {
            if (target == owner || com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(owner, target)) {
                continue;
            }
            long next = targetNextHitTick.getOrDefault(target.getUUID(), 0L);
            if (now < next) {
                continue;
            }
            // The cooldown is recorded before hurting, so one target is hit at most every 20 ticks
            // of this blob's life.
            targetNextHitTick.put(target.getUUID(), now + DAMAGE_PERIOD_TICKS);
            target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(target, owner), damagePerHit);
            hitAny = true;
        }

        if (!hitAny) {
            return;
        }

        // Speed drops 15% once per hitting tick however many targets were struck; after three such
        // ticks it is 0.85^3 ≈ 0.61 of the start.
        setVelocityVec(getVelocityVec().scale(SLOWDOWN_FACTOR));

        if (isFragment()) {
            return;
        }

        // With one target staying inside the cube and hit at tick t, the fifth hit and the split
        // come at t+80.
        int hits = this.entityData.get(HIT_COUNT) + 1;
        this.entityData.set(HIT_COUNT, hits);
        if (hits >= HITS_TO_SPLIT) {
            // split reads this blob's position and already slowed velocity, so it must run before
            // discard.
            split(owner);
            discard();
        }
    }

    private enum Axis {
        X, Y, Z
    }

    /**
     * Returns current+delta when the block containing the stepped point has an empty collision
     * shape, otherwise current; a zero delta returns current without a block lookup.
     */
    private double tryAxis(double current, double delta, double otherA, double otherB, Axis axis) {
        if (delta == 0.0D) {
            return current;
        }
        double next = current + delta;
        Vec3 testPoint = switch (axis) {
            case X -> new Vec3(next, otherA, otherB);
            case Y -> new Vec3(otherA, next, otherB);
            case Z -> new Vec3(otherA, otherB, next);
        };
        BlockPos pos = BlockPos.containing(testPoint.x, testPoint.y, testPoint.z);
        BlockState state = level().getBlockState(pos);
        if (state.getCollisionShape(level(), pos).isEmpty()) {
            return next;
        }
        return current;
    }

    private void split(Player owner) {
        // Fragments are spawned only on a server level; the pattern variable supplies it for
        // addFreshEntity.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 vel = getVelocityVec();
        double speed = vel.length();
        Random random = new Random();

        // Up to two nearest valid living entities inside a 20-block cube around the blob, ordered
        // by squared distance.
        List<net.minecraft.world.entity.LivingEntity> nearby = level().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                AABB.ofSize(position(), 20.0D, 20.0D, 20.0D)
        ).stream()
                .filter(e -> e != owner && !com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(owner, e))
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(this)))
                .limit(2L)
                .toList();

        // Always exactly two fragments: fragment i heads at the i-th nearest target if one exists,
        // otherwise in a random direction.
        for (int i = 0; i < 2; i++) {
            Vec3 dir;
            if (i < nearby.size()) {
                Vec3 toTarget = nearby.get(i).position().subtract(position());
                // A target closer than 0.1 blocks gives no usable direction, so the parent heading
                // is kept.
                dir = toTarget.lengthSqr() > 0.01 ? toTarget.normalize() : vel.normalize();
            } else {
                // The angle lies within ±0.45π (about ±81°) and turns the heading only
                // horizontally; the vertical part of the direction is kept.
                double angle = (random.nextDouble() - 0.5D) * Math.PI * 0.9D;
                dir = rotateAroundY(vel.normalize(), angle);
            }

            GravityBlobEntity fragment = new GravityBlobEntity(ModEntities.GRAVITY_BLOB.get(), level);
            fragment.setOwnerUuid(owner.getUUID());
            fragment.setDamagePerHit(damagePerHit);
            fragment.setFragment(true);
            fragment.setShapeSeed(random.nextLong());
            fragment.setLifetimeCapTicks(50 + random.nextInt(20));
            fragment.moveTo(getX(), getY(), getZ(), 0.0F, 0.0F);
            // Fragment speed is 75% of the parent's current speed, e.g. 1.0 becomes 0.75.
            fragment.setVelocityVec(dir.scale(speed * 0.75D));
            level.addFreshEntity(fragment);
        }
    }

    /**
     * Rotates x and z about the Y axis by angleRad, leaving y and the vector length unchanged.
     */
    private static Vec3 rotateAroundY(Vec3 v, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // All velocity components default to zero, so a blob never given a velocity does not move,
        // since tryAxis returns the current coordinate.
        builder.define(VX, 0.0F);
        builder.define(VY, 0.0F);
        builder.define(VZ, 0.0F);
        builder.define(HIT_COUNT, 0);
        builder.define(IS_FRAGMENT, false);
        builder.define(SHAPE_SEED, 0L);
    }

    /**
     * Nothing beyond base entity data is stored, so a blob loaded from disk has no owner and
     * default damage, lifetime and synced values.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Excluded from crosshair and ray picking, so players cannot target or hit it directly.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * Rendered at any distance from the camera.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }
}
