package com.lanletix.sealedsouls.boss;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Base for the Isolde's scripted ice constructs (spikes, icicles, rings, beams): non-physical,
 * invulnerable entities that live for a synced number of ticks and are discarded server-side afterwards.
 *
 * <p>The {@link #progress(float)} helper gives the 0..1 animation progress over that lifetime.
 */
public abstract class IceVisualEntity extends Entity implements IsoldeMinion {

    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(IceVisualEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.defineId(IceVisualEntity.class, EntityDataSerializers.FLOAT);

    protected IceVisualEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Sets lifetime and scale. Call right after creation, server-side. */
    public IceVisualEntity setup(int lifetimeTicks, float scale) {
        this.entityData.set(DATA_LIFE, lifetimeTicks);
        this.entityData.set(DATA_SCALE, scale);
        return this;
    }

    public int getLife() {
        return this.entityData.get(DATA_LIFE);
    }

    public float getScale() {
        return this.entityData.get(DATA_SCALE);
    }

    /** 0..1 animation progress at a given interpolated age. */
    public float progress(float partialTick) {
        int life = Math.max(1, this.getLife());
        return Math.min(1.0F, (this.tickCount + partialTick) / (float) life);
    }

    @Override
    public UUID getIsoldeUUID() {
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide && this.tickCount >= this.getLife()) {
            this.discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 20);
        builder.define(DATA_SCALE, 1.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        return false;
    }
}
