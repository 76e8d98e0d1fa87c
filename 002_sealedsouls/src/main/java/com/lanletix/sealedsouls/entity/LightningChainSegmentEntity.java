package com.lanletix.sealedsouls.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One segment of a lightning chain — a bolt whose two ends live at different
 * world positions.
 *
 * <p>The body itself is non-physical (no collision, no gravity). Its own
 * position is the start of the segment; the end is a <em>relative</em> offset
 * synchronised through the entity data system.
 *
 * <p>The segment discards itself after its lifetime (18 ticks by default,
 * or the value set via {@link #setLifetimeTicks(int)}).
 */
public class LightningChainSegmentEntity extends Entity {

    /** Lifetime override in ticks; values &lt;= 0 use the default. */
    private int lifetimeOverrideTicks = -1;

    /** Override the default 18-tick lifetime. Pass -1 to revert to default. */
    public void setLifetimeTicks(int ticks) { this.lifetimeOverrideTicks = ticks; }

    /** Default lifetime in ticks. */
    private static final int LIFETIME_TICKS = 18;

    // ─── Endpoint synched fields ─────────────────────────────────────────
    //
    // The entity's own world position is the start; END is an offset from it,
    // synced to clients as three floats.

    private static final EntityDataAccessor<Float> END_X =
            SynchedEntityData.defineId(LightningChainSegmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Y =
            SynchedEntityData.defineId(LightningChainSegmentEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Z =
            SynchedEntityData.defineId(LightningChainSegmentEntity.class, EntityDataSerializers.FLOAT);

    public LightningChainSegmentEntity(EntityType<? extends LightningChainSegmentEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Set the current end-of-bolt offset (relative to self-pos). */
    public void setEndOffset(Vec3 offset) {
        this.entityData.set(END_X, (float) offset.x);
        this.entityData.set(END_Y, (float) offset.y);
        this.entityData.set(END_Z, (float) offset.z);
    }

    public Vec3 getEndOffset() {
        return new Vec3(
                this.entityData.get(END_X),
                this.entityData.get(END_Y),
                this.entityData.get(END_Z)
        );
    }

    /**
     * The culling box covers self-pos (start) to self-pos+offset (end), so the
     * segment isn't culled while any part of its span may be in view.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        Vec3 end = getEndOffset();
        Vec3 a = this.position();
        Vec3 b = a.add(end);
        return new AABB(a, b).inflate(0.5);
    }

    @Override
    public void tick() {
        // Snapshot positions so the renderer interpolates without movement.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();
        if (!this.level().isClientSide()) {
            int lifetime = lifetimeOverrideTicks > 0 ? lifetimeOverrideTicks : LIFETIME_TICKS;
            if (this.tickCount > lifetime) this.discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(END_X, 0.0F);
        builder.define(END_Y, 0.0F);
        builder.define(END_Z, 0.0F);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
}
