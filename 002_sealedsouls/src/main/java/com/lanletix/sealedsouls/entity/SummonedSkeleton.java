package com.lanletix.sealedsouls.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

/**
 * A skeleton archer raised by the Corpse Lord (Summon Skeleton, Legion of Death).
 * SummonManager gives it its AI (targeting, following, modes); the entity keeps its
 * {@link SummonedUndead} record, vanishes when its lifetime runs out and can't be hurt
 * by its owner.
 */
public class SummonedSkeleton extends Skeleton implements SummonedUndead {

    private final Data summon = new Data();

    public SummonedSkeleton(EntityType<? extends SummonedSkeleton> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractSkeleton.createAttributes();
    }

    @Override
    public Data summonData() {
        return summon;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!this.level().isClientSide() && summon.tickLife()) {
            discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return summon.fromOwner(source) ? false : super.hurt(source, amount);
    }

    /** Summons stay with their owner; they never despawn for distance. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        summon.save(tag, this);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        summon.load(tag);
    }
}
