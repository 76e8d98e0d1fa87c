/*
 * Defines a stationary, non-physical entity with synced hit points and two short visual flash
 * timers. On the server it only counts its lifetime and removes itself once that lifetime has
 * passed. On the client it emits ground flames, lava and smoke every tick. Incoming damage is
 * handled on the server and passed to VulcanAbilities.onVolcanoHurt, which decides the outcome.
 * Flash triggers store an end tick in synced data, and the matching query methods compare that
 * tick with tickCount. Nothing is written to disk, so the entity disappears when its chunk
 * unloads.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.character.VulcanAbilities;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class VolcanoEntity extends Entity {

    /**
     * Both flash accessors hold the tick at which the flash ends, not a duration or a flag.
     */
    private static final EntityDataAccessor<Integer> ERUPT_FLASH = SynchedEntityData.defineId(VolcanoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HURT_FLASH = SynchedEntityData.defineId(VolcanoEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HP = SynchedEntityData.defineId(VolcanoEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_HP = SynchedEntityData.defineId(VolcanoEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Defaults to 240 ticks (12 seconds at 20 ticks per second) unless setLifetimeTicks overrides
     * it.
     */
    private int lifetimeTicks = 20 * 12;
    private UUID ownerId;

    public VolcanoEntity(EntityType<? extends VolcanoEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the entity fixed where it was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setLifetimeTicks(int ticks) { this.lifetimeTicks = ticks; }
    public void setOwnerId(UUID id) { this.ownerId = id; }
    public UUID getOwnerId() { return ownerId; }

    /**
     * Sets the maximum and the current value together, so a fresh volcano starts at full health;
     * without this call both stay at the default of 30.
     */
    public void initHp(float maxHp) {
        this.entityData.set(MAX_HP, maxHp);
        this.entityData.set(HP, maxHp);
    }
    public float getHp() { return this.entityData.get(HP); }
    public void setHp(float v) { this.entityData.set(HP, v); }
    public float getHpFraction() {
        float m = this.entityData.get(MAX_HP);
        // Returns 1 when the maximum is zero or negative, which avoids a division by zero;
        // otherwise the result is clamped to 0..1, for example 15 of 30 gives 0.5 and -5 of 30
        // gives 0.
        return m <= 0 ? 1f : Math.max(0f, Math.min(1f, getHp() / m));
    }

    /**
     * At tickCount 100 this stores 106, so isErupting is true for ticks 100 through 105.
     */
    public void triggerEruptFlash() { this.entityData.set(ERUPT_FLASH, this.tickCount + 6); }
    public boolean isErupting() { return this.tickCount < this.entityData.get(ERUPT_FLASH); }

    /**
     * Same scheme as the eruption flash but shorter, for example tickCount 100 stores 104.
     */
    public void triggerHurtFlash() { this.entityData.set(HURT_FLASH, this.tickCount + 4); }
    public boolean isHurtFlashing() { return this.tickCount < this.entityData.get(HURT_FLASH); }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int interpolationSteps) { }

    @Override
    public void tick() {
        // Copying the current position into the previous one before super.tick leaves no motion
        // for rendering to interpolate.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();

        if (this.level().isClientSide()) {
            spawnGroundParticles();
        } else {
            // With the default 240, the entity is discarded on the first tick where tickCount
            // reaches 241.
            if (this.tickCount > lifetimeTicks) this.discard();
        }
    }

    /**
     * Continuous eruption particles at random angles around the volcano.
     */
    private void spawnGroundParticles() {
        RandomSource r = this.random;
        Level lvl = this.level();
        // Small flames are placed on a ring of radius 6 around the centre at ground height.
        double baseR = 6.0;
        double yG = this.getY() + 0.05;

        // Lateral random scatter of small flames (2 per tick)
        for (int i = 0; i < 2; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            lvl.addParticle(ParticleTypes.SMALL_FLAME,
                    this.getX() + Math.cos(a) * baseR,
                    yG,
                    this.getZ() + Math.sin(a) * baseR,
                    0, 0.01d + r.nextDouble() * 0.02d, 0);
        }
        // Per-tick flame near volcano center
        double cr = 0.8 + r.nextDouble() * 1.4;
        double ca = r.nextDouble() * Math.PI * 2;
        lvl.addParticle(ParticleTypes.FLAME,
                this.getX() + Math.cos(ca) * cr,
                yG,
                this.getZ() + Math.sin(ca) * cr,
                0, 0.005d, 0);
        // Roughly 8% of ticks also add a lava particle at 60% of that same offset.
        if (r.nextFloat() < 0.08f) {
            lvl.addParticle(ParticleTypes.LAVA,
                    this.getX() + Math.cos(ca) * cr * 0.6,
                    yG + 0.1,
                    this.getZ() + Math.sin(ca) * cr * 0.6,
                    0, 0, 0);
        }

        // Smoke becomes more frequent as HP drops.
        float hpFrac = getHpFraction();
        // Full health gives a 0.05 chance per tick, half health 0.225 and zero health 0.40.
        float smokeChance = 0.05f + (1f - hpFrac) * 0.35f;
        if (r.nextFloat() < smokeChance) {
            lvl.addParticle(ParticleTypes.LARGE_SMOKE,
                    this.getX() + (r.nextDouble() - 0.5d),
                    this.getY() + 1.2,
                    this.getZ() + (r.nextDouble() - 0.5d),
                    0, 0.04, 0);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ERUPT_FLASH, 0);
        builder.define(HURT_FLASH, 0);
        // Default health of 30 applies until initHp is called.
        builder.define(HP, 30f);
        builder.define(MAX_HP, 30f);
    }

    @Override protected void readAdditionalSaveData(CompoundTag nbt) { }
    @Override protected void addAdditionalSaveData(CompoundTag nbt) { }
    /**
     * Returning false, with both NBT hooks left empty, means the entity is never persisted.
     */
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Stays targetable until it is removed, so players can hit it.
     */
    @Override public boolean isPickable() { return !this.isRemoved(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client reports no damage, and the server's result comes entirely from
        // VulcanAbilities.
        if (this.level().isClientSide()) return false;
        return VulcanAbilities.onVolcanoHurt(this, source, amount);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box by 3 on each horizontal side and 0.5 vertically around the
        // entity's own bounds.
        return this.getBoundingBox().inflate(3.0, 0.5, 3.0);
    }
}
