/*
 * Minecraft entity that stores an owner UUID and a stuck flag, with physics and gravity switched
 * off at construction. The stuck flag sits in synced entity data so changes reach clients; the
 * owner UUID is an unsynced field that only travels through save data.
 */
package com.lanletix.sealedsouls.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Justice Spear — an entity carrying an owner UUID and a synced "stuck" flag.
 *
 * No collision, no gravity.
 */
public class JusticeSpearEntity extends Entity {

    /**
     * Registered against this class, so defineSynchedData must give it a default before any get or
     * set.
     */
    private static final EntityDataAccessor<Boolean> STUCK =
            SynchedEntityData.defineId(JusticeSpearEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Null until set or loaded; a null owner is simply left out of saved data.
     */
    private UUID ownerUuid;

    public JusticeSpearEntity(EntityType<? extends JusticeSpearEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwnerUuid(UUID uuid) { this.ownerUuid = uuid; }
    public UUID getOwnerUuid() { return ownerUuid; }

    public void setStuck(boolean stuck) { this.entityData.set(STUCK, stuck); }
    public boolean isStuck() { return this.entityData.get(STUCK); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STUCK, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without the key, ownerUuid keeps its current value.
        if (tag.hasUUID("OwnerUUID")) this.ownerUuid = tag.getUUID("OwnerUUID");
        // A missing Stuck key reads as false, matching the synced default.
        this.setStuck(tag.getBoolean("Stuck"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) tag.putUUID("OwnerUUID", ownerUuid);
        tag.putBoolean("Stuck", isStuck());
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }
}
