/*
 * Holds a purely visual sphere entity whose radius and phase live in synced entity data, so values
 * set on the server through setRadius and setPhase reach clients for rendering. The lifetime is a
 * plain field, used only by the server-side check in tick, which discards the entity once its age
 * passes it. It has no physics or gravity and is never saved, so it does not come back after a
 * reload.
 */
package com.lanletix.sealedsouls.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Visual of Collapsar's singularity: a sphere whose radius and phase (0 pull, 1 charge, 2 detonation)
 * are driven by {@code CollapsarAbilities} and synced to the renderer. Gone after its lifetime.
 */
public class SingularityZoneEntity extends Entity {

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(SingularityZoneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(SingularityZoneEntity.class, EntityDataSerializers.INT);

    /**
     * The default of 60 ticks applies when setLifetimeTicks is never called. The value is neither
     * synced nor saved.
     */
    private int lifetimeTicks = 60;

    public SingularityZoneEntity(EntityType<? extends SingularityZoneEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setLifetimeTicks(int ticks) { this.lifetimeTicks = ticks; }

    public void setRadius(float radius) { this.entityData.set(RADIUS, radius); }
    public float getRadius() { return this.entityData.get(RADIUS); }

    public void setPhase(int phase) { this.entityData.set(PHASE, phase); }
    public int getPhase() { return this.entityData.get(PHASE); }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide() && this.tickCount > lifetimeTicks) this.discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 0f);
        builder.define(PHASE, 0);
    }

    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
    @Override public boolean shouldBeSaved() { return false; }
}
