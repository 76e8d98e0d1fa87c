/*
 * Defines a physics-free, gravity-free entity that records an owner UUID and saves it under
 * "OwnerUUID". Players cannot pick or target it, and it cannot be pushed.
 */
package com.lanletix.sealedsouls.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlockShieldEntity extends Entity {

    /**
     * The owner is null until set or loaded. It is not part of synched data, so clients do not
     * receive it.
     */
    private UUID ownerUuid;

    public BlockShieldEntity(EntityType<? extends BlockShieldEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwnerUuid(UUID uuid) {
        this.ownerUuid = uuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The guard keeps the owner null when the tag has no UUID, for example if no owner was set
        // before saving.
        if (tag.hasUUID("OwnerUUID")) {
            this.ownerUuid = tag.getUUID("OwnerUUID");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // No key is written when the owner is null, which matches the guarded read.
        if (ownerUuid != null) {
            tag.putUUID("OwnerUUID", ownerUuid);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
