package com.lanletix.sealedsouls.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The camera body of Isolde's intro: a client-side, non-physical entity the view is moved to while
 * {@code client.IsoldeCinematic} orbits it around the boss.
 */
public class CinematicCameraEntity extends Entity {

    public CinematicCameraEntity(EntityType<? extends CinematicCameraEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
}
