/*
 * A short-lived, non-interactive arc that runs from the entity's position to an end offset held in
 * three synced floats, so clients can read it for drawing. The culling box covers both ends, the
 * server discards the entity after lifetimeTicks, and getLifeProgress turns age into a 1-to-0 fade
 * factor. lifetimeTicks is a plain field: it is neither synced nor saved.
 */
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
 * Электроразряд молнии между двумя точками.
 * Каждые 2 тика форма дуги меняется (seed обновляется) — иллюзия живой молнии.
 * Неинтерактивен, живёт всего несколько тиков.
 */
public class SakuraTrailEntity extends Entity {
    private int lifetimeTicks = 5; // по умолчанию — короткая вспышка

    /**
     * The value is clamped to at least 1, so getLifeProgress never divides by zero;
     * setLifetimeTicks(0) stores 1.
     */
    public void setLifetimeTicks(int ticks) { this.lifetimeTicks = Math.max(1, ticks); }

    private static final EntityDataAccessor<Float> END_X =
            SynchedEntityData.defineId(SakuraTrailEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Y =
            SynchedEntityData.defineId(SakuraTrailEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> END_Z =
            SynchedEntityData.defineId(SakuraTrailEntity.class, EntityDataSerializers.FLOAT);

    public SakuraTrailEntity(EntityType<? extends SakuraTrailEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Смещение конца молнии от стартовой точки. */
    public void setEndOffset(Vec3 offset) {
        // Each component is narrowed to float to match the FLOAT accessors.
        entityData.set(END_X, (float) offset.x);
        entityData.set(END_Y, (float) offset.y);
        entityData.set(END_Z, (float) offset.z);
    }

    public Vec3 getEndOffset() {
        return new Vec3(entityData.get(END_X), entityData.get(END_Y), entityData.get(END_Z));
    }

    public int getLifetimeTicks() { return lifetimeTicks; }

    /**
     * AABB охватывает обе точки молнии — иначе frustum culling скрывает энтити
     * когда старт за экраном, хотя конец в кадре.
     */
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        Vec3 end = getEndOffset();
        Vec3 a = this.position();
        Vec3 b = a.add(end);
        // Adds a 0.5 margin on each side: start (0,64,0) with offset (4,0,0) gives a box from
        // (-0.5,63.5,-0.5) to (4.5,64.5,0.5).
        return new net.minecraft.world.phys.AABB(a, b).inflate(0.5);
    }

    /**
     * Removal uses a strict check, so with a lifetime of 5 the entity is discarded on tick 6.
     */
    @Override
    public void tick() {
        // Previous and current positions are made equal, so partial-tick interpolation has nothing
        // to blend.
        xo = getX(); yo = getY(); zo = getZ();
        super.tick();
        // На сервере исчезает по истечении lifetimeTicks
        if (!level().isClientSide && tickCount > lifetimeTicks) discard();
    }

    /** Прогресс жизни 1→0 для анимации затухания. */
    public float getLifeProgress(float partialTick) {
        float t = tickCount + partialTick;
        // With lifetime 5, tickCount 2 and partialTick 0.5, t is 2.5 and the result is 0.5; past
        // the lifetime, min clamps the result to 0.
        return 1.0f - Math.min(1f, t / lifetimeTicks);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The offset defaults to zero, so the arc has no length until setEndOffset is called.
        builder.define(END_X, 0.0f);
        builder.define(END_Y, 0.0f);
        builder.define(END_Z, 0.0f);
    }

    /**
     * Nothing is persisted, so a reloaded entity has a zero offset and the default lifetime.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }
}
