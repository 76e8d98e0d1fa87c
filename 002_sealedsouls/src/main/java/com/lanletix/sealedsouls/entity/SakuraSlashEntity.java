package com.lanletix.sealedsouls.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Short-lived visual of a sakura slash: a crescent of a given size tier that fades out over its life.
 */
public class SakuraSlashEntity extends Entity {

    private static final EntityDataAccessor<Integer> SIZE_TIER =
            SynchedEntityData.defineId(SakuraSlashEntity.class, EntityDataSerializers.INT);

    /** Total tick-life; after it the entity removes itself. */
    public static final int LIFESPAN_TICKS = 8;

    public SakuraSlashEntity(EntityType<? extends SakuraSlashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setSizeTier(int tier) { this.entityData.set(SIZE_TIER, tier); }
    public int getSizeTier() { return this.entityData.get(SIZE_TIER); }

    /** Fade factor for the renderer: 1.0 at spawn → 0.0 at the end of the life. */
    public float getLifeProgress(float partialTicks) {
        return 1f - Math.min(1f, (this.tickCount + partialTicks) / (float) LIFESPAN_TICKS);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide() && this.tickCount > LIFESPAN_TICKS) this.discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SIZE_TIER, 0);
    }

    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
    @Override public boolean shouldBeSaved() { return false; }
}
