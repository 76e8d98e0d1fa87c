// Stand-in for Minecraft 1.21.1: AbstractHurtingProjectile (accelerating straight-line projectile, no gravity)
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Flies straight and speeds up by accelerationPower each tick, but unlike Minecraft it moves only
 * on the server (the client returns before moving) and has no burning or water slowdown.
 */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, double x, double y, double z, Vec3 movement, Level level) {
        this(type, level);
        moveTo(x, y, z, getYRot(), getXRot());
        assignDirectionalMovement(movement, accelerationPower);
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, owner.getX(), owner.getY(), owner.getZ(), movement, level);
        setOwner(owner);
        setRot(owner.getYRot(), owner.getXRot());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    private void assignDirectionalMovement(Vec3 movement, double power) {
        setDeltaMovement(movement.normalize().scale(power));
        hasImpulse = true;
    }

    protected float getInertia() { return 0.95F; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(v);
        HitResult ground = ProjectileUtil.groundHit(level(), from, to);
        if (ground.getType() != HitResult.Type.MISS) to = ground.getLocation();
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity);
        HitResult hit = ehr != null ? ehr : ground;
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflectSelf(hit);
            if (isRemoved()) return;
        }
        setPos(from.x + v.x, from.y + v.y, from.z + v.z);
        updateRotation();
        float inertia = getInertia();
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(inertia));
        if (tickCount > 1200) discard();
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Never changes the flight, unlike Minecraft, where a hit from an attacking entity
        // deflects the projectile.
        return !isInvulnerableTo(source);
    }
}
