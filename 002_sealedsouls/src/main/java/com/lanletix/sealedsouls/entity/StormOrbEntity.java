/*
 * Moves a storm orb in a straight line at its current delta movement every tick, without collision
 * or gravity. It is never saved.
 */
package com.lanletix.sealedsouls.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Thunderlord's storm orb body. It only flies along its motion; hits, zaps and the explosion are
 * resolved by {@code ThunderlordAbilities.tickStormOrbs}.
 */
public class StormOrbEntity extends Entity {

    public StormOrbEntity(EntityType<? extends StormOrbEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    public void tick() {
        // The old position is recorded before moving, so renderers can interpolate between
        // xo/yo/zo and the new position. Recording it after the move would make the orb jump a
        // full step each tick.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();
        this.setPos(this.getX() + getDeltaMovement().x, this.getY() + getDeltaMovement().y, this.getZ() + getDeltaMovement().z);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
    @Override public boolean shouldBeSaved() { return false; }
}
