// Stand-in for Minecraft 1.21.1: TamableAnimal (an animal with an owner UUID)
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; }

    @Override
    public LivingEntity getOwner() {
        if (ownerUUID == null || level() == null) return null;
        Entity e = level().getPlayerByUUID(ownerUUID);
        if (e == null) e = level().getEntity(ownerUUID);
        return e instanceof LivingEntity le ? le : null;
    }

    public boolean isTame() { return tame; }

    /**
     * The second argument is ignored; in Minecraft true also calls applyTamingSideEffects.
     */
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }

    /**
     * No tame-animal advancement trigger fires here, unlike Minecraft.
     */
    public void tame(net.minecraft.world.entity.player.Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }

    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(ownerUUID); }

    public boolean isOrderedToSit() { return orderedToSit; }

    public void setOrderedToSit(boolean sit) { orderedToSit = sit; }

    public boolean isInSittingPose() { return inSittingPose; }

    public void setInSittingPose(boolean sitting) { inSittingPose = sitting; }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            tame = true;
        }
        // Minecraft also sets the sitting pose from Sitting on load.
        orderedToSit = tag.getBoolean("Sitting");
    }
}
