// Stand-in for Minecraft 1.21.1: ArmorStand (poses and flags kept; equipment as any living entity)
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Flags and poses are plain fields rather than synced entity data. So setSmall and setMarker
 * change no size or hitbox here, unlike Minecraft's armor stand, where a marker or small stand
 * gets a different bounding box.
 */
public class ArmorStand extends LivingEntity {
    private static final Rotations DEFAULT_HEAD_POSE = new Rotations(0.0F, 0.0F, 0.0F);
    private static final Rotations DEFAULT_BODY_POSE = new Rotations(0.0F, 0.0F, 0.0F);
    private static final Rotations DEFAULT_LEFT_ARM_POSE = new Rotations(-10.0F, 0.0F, -10.0F);
    private static final Rotations DEFAULT_RIGHT_ARM_POSE = new Rotations(-15.0F, 0.0F, 10.0F);
    private static final Rotations DEFAULT_LEFT_LEG_POSE = new Rotations(-1.0F, 0.0F, -1.0F);
    private static final Rotations DEFAULT_RIGHT_LEG_POSE = new Rotations(1.0F, 0.0F, 1.0F);

    private boolean small;
    private boolean showArms;
    private boolean noBasePlate;
    private boolean marker;
    private Rotations headPose = DEFAULT_HEAD_POSE;
    private Rotations bodyPose = DEFAULT_BODY_POSE;
    private Rotations leftArmPose = DEFAULT_LEFT_ARM_POSE;
    private Rotations rightArmPose = DEFAULT_RIGHT_ARM_POSE;
    private Rotations leftLegPose = DEFAULT_LEFT_LEG_POSE;
    private Rotations rightLegPose = DEFAULT_RIGHT_LEG_POSE;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0);
    }

    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean isShowArms() { return showArms; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public boolean isNoBasePlate() { return noBasePlate; }
    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }

    public Rotations getHeadPose() { return headPose; }
    public void setHeadPose(Rotations pose) { headPose = pose; }
    public Rotations getBodyPose() { return bodyPose; }
    public void setBodyPose(Rotations pose) { bodyPose = pose; }
    public Rotations getLeftArmPose() { return leftArmPose; }
    public void setLeftArmPose(Rotations pose) { leftArmPose = pose; }
    public Rotations getRightArmPose() { return rightArmPose; }
    public void setRightArmPose(Rotations pose) { rightArmPose = pose; }
    public Rotations getLeftLegPose() { return leftLegPose; }
    public void setLeftLegPose(Rotations pose) { leftLegPose = pose; }
    public Rotations getRightLegPose() { return rightLegPose; }
    public void setRightLegPose(Rotations pose) { rightLegPose = pose; }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    public boolean isPickable() { return super.isPickable() && !isMarker(); }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean isAffectedByPotions() { return false; }

    @Override
    public boolean attackable() { return false; }

    /** Plain: an armor stand hit by anything it is not invulnerable to breaks (is removed). */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level() == null || level().isClientSide() || isRemoved()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            kill();
            return false;
        }
        if (isInvulnerableTo(source) || isInvulnerable() || isMarker()) return false;
        // Breaks on the first hit and drops nothing. In Minecraft, a survival player must punch
        // twice in quick succession, fire burns the stand down over time, and breaking it drops
        // the stand item and its equipment.
        kill();
        return true;
    }

    @Override
    public void kill() { remove(RemovalReason.KILLED); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Poses and disabled slots are neither saved nor loaded here, while Minecraft writes them
        // under "Pose" and "DisabledSlots".
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
        if (marker) tag.putBoolean("Marker", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setInvisible(tag.getBoolean("Invisible"));
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
        marker = tag.getBoolean("Marker");
    }
}
