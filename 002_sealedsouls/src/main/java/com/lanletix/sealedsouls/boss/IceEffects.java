/*
 * Static factories that spawn the Isolde's short-lived ice visual entities and the four entity
 * classes they create. Each factory creates an entity from its registered type, gives it a
 * lifetime and scale through setup, places it, and adds it to the server level. If creation
 * returns null, nothing is spawned. Spike has no behaviour of its own. Icicle moves itself each
 * tick. Ring and Beam keep extra synced values for client rendering, and their factories return
 * the entity so the caller can keep adjusting it.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Factories for the Isolde's scripted ice visual entities.
 */
public final class IceEffects {

    private IceEffects() {
    }

    /** Short-lived ice spike. */
    public static class Spike extends IceVisualEntity {
        public Spike(EntityType<? extends Spike> type, Level level) {
            super(type, level);
        }
    }

    /** Falling icicle; moves by its velocity each tick and bursts into particles on its last tick. */
    public static class Icicle extends IceVisualEntity {
        public Icicle(EntityType<? extends Icicle> type, Level level) {
            super(type, level);
        }

        @Override
        public void tick() {
            super.tick();
            // Moves by adding the velocity directly rather than through physics, on both client
            // and server, so both sides follow the same path. For example, height 6 and fallTicks
            // 12 give -0.5 per tick.
            this.setPos(this.position().add(this.getDeltaMovement()));
            // Only the server spawns the burst, and only once tickCount reaches one less than
            // getLife().
            if (!this.level().isClientSide && this.tickCount >= this.getLife() - 1
                    && this.level() instanceof ServerLevel level) {
                VfxUtil.burst(level, this.position(), VfxUtil.dust(0x9BE7FF, 1.1F), 8, 0.2D);
            }
        }
    }

    /** Contracting ice ring with a gap. */
    public static class Ring extends IceVisualEntity {
        /**
         * Synced so the client renderer can draw the gap. Both values are in radians and default
         * to 0 and 0.8.
         */
        private static final EntityDataAccessor<Float> DATA_GAP =
                SynchedEntityData.defineId(Ring.class, EntityDataSerializers.FLOAT);
        private static final EntityDataAccessor<Float> DATA_GAP_WIDTH =
                SynchedEntityData.defineId(Ring.class, EntityDataSerializers.FLOAT);

        public Ring(EntityType<? extends Ring> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_GAP, 0.0F);
            builder.define(DATA_GAP_WIDTH, 0.8F);
        }

        /** Sets the gap: {@code angleRad} is its center direction, {@code widthRad} its arc width. */
        public void setGap(double angleRad, double widthRad) {
            // The doubles are narrowed to float because the synced fields hold floats.
            this.entityData.set(DATA_GAP, (float) angleRad);
            this.entityData.set(DATA_GAP_WIDTH, (float) widthRad);
        }

        public float getGap() {
            return this.entityData.get(DATA_GAP);
        }

        public float getGapWidth() {
            return this.entityData.get(DATA_GAP_WIDTH);
        }

        /** Radius at a given interpolated age: shrinks from {@link #getScale()} + 0.3 down to 0.3. */
        public double radiusAt(float partialTick) {
            // The start radius is read from getScale() and the ring collapses toward a 0.3 floor.
            // With scale 5: progress 0 gives 5.3, progress 0.5 gives 2.8, and progress 1 gives
            // 0.3.
            return this.getScale() * (1.0D - this.progress(partialTick)) + 0.3D;
        }
    }

    /** Beam entity whose pitch/yaw orient a client-rendered ice beam of synced length. */
    public static class Beam extends IceVisualEntity {
        private static final EntityDataAccessor<Float> DATA_LENGTH =
                SynchedEntityData.defineId(Beam.class, EntityDataSerializers.FLOAT);

        public Beam(EntityType<? extends Beam> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_LENGTH, 1.0F);
        }

        public float getLength() {
            return this.entityData.get(DATA_LENGTH);
        }

        /** Updates origin, orientation and length (server-side; flows to the client through sync). */
        public void update(Vec3 from, Vec3 dir, double length) {
            this.setPos(from);
            // Converts the direction into yaw and pitch in degrees. Yaw is atan2(x, z), so (1, 0,
            // 0) gives 90. Pitch is measured against the horizontal length, so (0, 1, 0) gives 90.
            // A zero vector gives 0 for both.
            this.setYRot((float) (Math.atan2(dir.x, dir.z) * 57.29577951308232D));
            this.setXRot((float) (Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * 57.29577951308232D));
            // The length is stored in synced data so clients render the beam at the server's
            // length.
            this.entityData.set(DATA_LENGTH, (float) length);
        }
    }

    public static void spike(ServerLevel level, Vec3 at, float scale, int ticks) {
        Spike e = ModEntities.ICE_SPIKE.get().create(level);
        if (e == null) {
            return;
        }
        e.setup(ticks, scale);
        // Random yaw with zero pitch varies how each spike looks.
        e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(e);
    }

    /** Summons an icicle {@code fallTicks} from impact, starting {@code height} higher, straight down. */
    public static void icicle(ServerLevel level, Vec3 at, double height, int fallTicks) {
        Icicle e = ModEntities.ICICLE.get().create(level);
        if (e == null) {
            return;
        }
        // fallTicks doubles as the lifetime, so the final-tick burst happens at the impact point.
        // It must be positive because it is used as a divisor.
        e.setup(fallTicks, 1.0F);
        e.moveTo(at.x, at.y + height, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        // The downward speed is height / fallTicks, so the icicle covers the full height in
        // exactly fallTicks ticks.
        e.setDeltaMovement(0.0D, -height / fallTicks, 0.0D);
        level.addFreshEntity(e);
    }

    public static Ring ring(ServerLevel level, Vec3 center, double startRadius, int ticks,
                            double gapAngle, double gapWidth) {
        Ring e = ModEntities.ICE_RING.get().create(level);
        if (e == null) {
            return null;
        }
        // The start radius goes in as the scale, which radiusAt later reads as the ring's starting
        // size.
        e.setup(ticks, (float) startRadius);
        e.setGap(gapAngle, gapWidth);
        e.moveTo(center.x, center.y, center.z, 0.0F, 0.0F);
        level.addFreshEntity(e);
        return e;
    }

    public static Beam beam(ServerLevel level, Vec3 from, Vec3 dir, int ticks) {
        Beam e = ModEntities.ICE_BEAM.get().create(level);
        if (e == null) {
            return null;
        }
        e.setup(ticks, 1.0F);
        // Starts with length 1 aimed along dir. Callers call update on the returned beam to re-aim
        // and stretch it.
        e.update(from, dir, 1.0D);
        level.addFreshEntity(e);
        return e;
    }
}
