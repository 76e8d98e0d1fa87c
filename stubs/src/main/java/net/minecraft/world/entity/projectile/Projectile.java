// Stand-in for Minecraft 1.21.1: Projectile (owner, shooting, hit handling posting ProjectileImpactEvent)
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Keeps the owner, aiming and hit dispatch of a projectile, but a hit is only posted as
 * ProjectileImpactEvent and passed on, with no deflection and no block reaction.
 */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        if (owner != null) {
            ownerUUID = owner.getUUID();
            cachedOwner = owner;
        } else {
            ownerUUID = null;
            cachedOwner = null;
        }
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() != null) {
            cachedOwner = level().getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public Entity getEffectSource() { return getOwner(); }

    public boolean ownedBy(Entity entity) { return entity != null && entity.getUUID().equals(ownerUUID); }

    @Override
    public void tick() {
        if (!hasBeenShot) hasBeenShot = true;
        if (!leftOwner) leftOwner = checkLeftOwner();
        super.tick();
    }

    private boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) return true;
        return !owner.getBoundingBox().inflate(1.0).intersects(getBoundingBox().expandTowards(getDeltaMovement()));
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize()
                .add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy))
                .scale(velocity);
        setDeltaMovement(v);
        double h = v.horizontalDistance();
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        float f = -(float) Math.sin(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        float g = -(float) Math.sin((xRot + zOffset) * (Math.PI / 180.0));
        float h = (float) Math.cos(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        shoot(f, g, h, velocity, inaccuracy);
        Vec3 sv = shooter.getKnownMovement();
        setDeltaMovement(getDeltaMovement().add(sv.x, shooter.onGround() ? 0.0 : sv.y, sv.z));
    }

    /** Posts ProjectileImpactEvent; when not canceled, calls onHit. True when the hit was handled. */
    protected boolean hitTargetOrDeflectSelf(HitResult result) {
        // Returns a boolean and never deflects, unlike Minecraft, whose version returns a
        // ProjectileDeflection and can turn the projectile away.
        if (NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, result)).isCanceled()) return false;
        onHit(result);
        return true;
    }

    protected void onHit(HitResult result) {
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (type == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) { }

    /**
     * Empty in this stub, unlike Minecraft, which passes the hit to the block state's
     * onProjectileHit.
     */
    protected void onHitBlock(BlockHitResult result) { }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) return false;
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target) && owner != target;
    }

    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        double h = v.horizontalDistance();
        setXRot((float) (Math.atan2(v.y, h) * 180.0 / Math.PI));
        setYRot((float) (Math.atan2(v.x, v.z) * 180.0 / Math.PI));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        if (leftOwner) tag.putBoolean("LeftOwner", true);
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
