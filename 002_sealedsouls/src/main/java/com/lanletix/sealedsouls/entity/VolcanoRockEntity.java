package com.lanletix.sealedsouls.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A boulder lobbed by Vulcan's volcano. It flies a ballistic arc onto its target; impacts are
 * resolved by {@code VulcanAbilities.tickVolcanoRocks}.
 */
public class VolcanoRockEntity extends Entity {

    /** Downward pull per tick, blocks/tick². */
    private static final double GRAVITY = 0.05;
    /** Rocks that never land are removed after this long. */
    private static final int MAX_LIFETIME_TICKS = 20 * 10;

    private UUID ownerId;

    public VolcanoRockEntity(EntityType<? extends VolcanoRockEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public void setOwnerId(UUID id) { this.ownerId = id; }
    public UUID getOwnerId() { return ownerId; }

    /** Sets the motion so that the arc reaches {@code target} after {@code flightTicks} ticks. */
    public void launchTowards(Vec3 target, int flightTicks) {
        double t = Math.max(1, flightTicks);
        Vec3 delta = target.subtract(this.position());
        // y(t) = vy*t - GRAVITY*t*(t-1)/2 for the per-tick integration below.
        double vy = (delta.y + GRAVITY * t * (t - 1) / 2.0) / t;
        this.setDeltaMovement(delta.x / t, vy, delta.z / t);
    }

    @Override
    public void tick() {
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();
        Vec3 motion = this.getDeltaMovement();
        this.setPos(this.getX() + motion.x, this.getY() + motion.y, this.getZ() + motion.z);
        this.setDeltaMovement(motion.x, motion.y - GRAVITY, motion.z);
        if (!this.level().isClientSide() && this.tickCount > MAX_LIFETIME_TICKS) this.discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
    @Override public boolean shouldBeSaved() { return false; }
}
