package com.lanletix.sealedsouls.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A polymorphic Gravity attachment.
 *
 * <p>The slot positions itself every tick relative to its owner player according to its
 * {@link Mode}, and is discarded on the server once the owner can no longer be found.
 */
public class GravitySatelliteEntity extends Entity {

    public enum Mode {
        /** The shared formation ring behind the owner. */
        ORBIT,
        /** Held out along the owner's look direction, or pinned in place while frozen. */
        ZONE,
        /** Parked behind the owner's head. */
        HOOK,
        /** Eases toward the anchor at the slot's flight speed. */
        FLY_TO,
        /** Singularity core; not moved by this entity's tick. */
        SINGULARITY,
        /** Formation shown in front of the owner for targeting. */
        PREVIEW,
    }

    public enum Formation {
        /** Four slots on a ring — the default "floating" look. */
        CIRCLE,
        /** Four slots on a square — rigid, wall-like. */
        SQUARE,
        /** Three slots on a ring, with a fourth slot at the center. */
        TRIANGLE,
    }

    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ORBIT_INDEX =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> FORCE =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> SHAPE_SEED =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> LEASH_LENGTH =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FROZEN =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> ANCHOR_X =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANCHOR_Y =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ANCHOR_Z =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    /** Render-only size multiplier. */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HP =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_HP =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    /** Singularity growth stage; distortion particles are drawn below stage 2. */
    private static final EntityDataAccessor<Integer> SING_PHASE =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.INT);
    /** Singularity field radius, used to size the distortion shell. */
    private static final EntityDataAccessor<Float> SING_RADIUS =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    /** Shared-orbit formation ({@link Formation} ordinal). */
    private static final EntityDataAccessor<Integer> FORMATION =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.INT);
    /** Whether this slot has a link target (LINK_X/Y/Z). */
    private static final EntityDataAccessor<Boolean> HAS_LINK =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.BOOLEAN);
    /** Fraction of the remaining distance covered per tick while flying to the anchor. */
    private static final EntityDataAccessor<Float> FLIGHT_SPEED =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LINK_X =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LINK_Y =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LINK_Z =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.FLOAT);
    /** Entity id of a moving link target (-1 = fixed point). */
    private static final EntityDataAccessor<Integer> LINK_ENTITY_ID =
            SynchedEntityData.defineId(GravitySatelliteEntity.class, EntityDataSerializers.INT);

    private static final double ORBIT_RADIUS = 1.1D;
    /** Position captured when the slot became frozen; it stays pinned there while frozen. */
    private Vec3 frozenTarget = null;

    public static final double CONSTELLATION_MAX_LENGTH = 5D;

    public GravitySatelliteEntity(EntityType<? extends GravitySatelliteEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void setOwnerUuid(UUID uuid) { this.entityData.set(OWNER_UUID, Optional.ofNullable(uuid)); }

    public UUID getOwnerUuid() { return this.entityData.get(OWNER_UUID).orElse(null); }

    public void setMode(Mode mode) { this.entityData.set(MODE, mode.ordinal()); }

    public Mode getMode() {
        int ord = this.entityData.get(MODE);
        Mode[] values = Mode.values();
        return ord >= 0 && ord < values.length ? values[ord] : Mode.ORBIT;
    }

    public void setOrbitIndex(int index) { this.entityData.set(ORBIT_INDEX, index); }

    public int getOrbitIndex() { return this.entityData.get(ORBIT_INDEX); }

    public void setForce(float force) { this.entityData.set(FORCE, Math.max(-1F, Math.min(1F, force))); }

    public float getForce() { return this.entityData.get(FORCE); }

    public void setLeashLength(float length) { this.entityData.set(LEASH_LENGTH, length); }

    public float getLeashLength() { return this.entityData.get(LEASH_LENGTH); }

    public void setFrozen(boolean frozen) { this.entityData.set(FROZEN, frozen); }

    public boolean isFrozen() { return this.entityData.get(FROZEN); }

    public void setAnchor(Vec3 pos) {
        this.entityData.set(ANCHOR_X, (float) pos.x);
        this.entityData.set(ANCHOR_Y, (float) pos.y);
        this.entityData.set(ANCHOR_Z, (float) pos.z);
    }

    public Vec3 getAnchor() {
        return new Vec3(
                this.entityData.get(ANCHOR_X),
                this.entityData.get(ANCHOR_Y),
                this.entityData.get(ANCHOR_Z)
        );
    }

    /** Render scale multiplier. */
    public void setScaleMultiplier(float scale) { this.entityData.set(SCALE, scale); }

    public float getScaleMultiplier() { return this.entityData.get(SCALE); }

    public void setShapeSeed(long seed) { this.entityData.set(SHAPE_SEED, seed); }

    public long getShapeSeed() { return this.entityData.get(SHAPE_SEED); }

    public void setMaxHp(float maxHp) {
        this.entityData.set(MAX_HP, maxHp);
        this.entityData.set(HP, maxHp);
    }

    public float getHp() { return this.entityData.get(HP); }

    public float getMaxHp() { return this.entityData.get(MAX_HP); }

    /**
     * Slots are shootable targets. Server-side this subtracts HP and discards
     * the slot once it reaches 0. Returns false on the client or when the slot
     * is already removed.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide()) return false;
        if (this.isRemoved()) return false;
        float newHp = this.entityData.get(HP) - amount;
        this.entityData.set(HP, Math.max(0F, newHp));
        if (newHp <= 0F) {
            this.discard();
        }
        return true;
    }

    public void setSingularityPhase(int phase) { this.entityData.set(SING_PHASE, phase); }

    public int getSingularityPhase() { return this.entityData.get(SING_PHASE); }

    public void setSingularityRadius(float radius) { this.entityData.set(SING_RADIUS, radius); }

    public float getSingularityRadius() { return this.entityData.get(SING_RADIUS); }

    public void setFormation(Formation formation) { this.entityData.set(FORMATION, formation.ordinal()); }

    public Formation getFormation() {
        int ord = this.entityData.get(FORMATION);
        Formation[] values = Formation.values();
        return ord >= 0 && ord < values.length ? values[ord] : Formation.CIRCLE;
    }

    /** Aim THIS slot at a fixed point and mark it linked. */
    public void setLinkTarget(Vec3 point) {
        this.entityData.set(HAS_LINK, true);
        this.entityData.set(LINK_X, (float) point.x);
        this.entityData.set(LINK_Y, (float) point.y);
        this.entityData.set(LINK_Z, (float) point.z);
        this.entityData.set(LINK_ENTITY_ID, -1);
    }

    /** Aim THIS slot at an entity, storing its current position and its id. */
    public void setLinkTargetEntity(Entity target) {
        this.setLinkTarget(target.position());
        this.entityData.set(LINK_ENTITY_ID, target.getId());
    }

    public void clearLinkTarget() {
        this.entityData.set(HAS_LINK, false);
        this.entityData.set(LINK_ENTITY_ID, -1);
    }

    public boolean hasLinkTarget() { return this.entityData.get(HAS_LINK); }

    /** Entity id of the moving link target, or -1 for a fixed-point target. */
    public int getLinkTargetEntityId() { return this.entityData.get(LINK_ENTITY_ID); }

    public void setFlightSpeed(float speed) { this.entityData.set(FLIGHT_SPEED, speed); }

    public float getFlightSpeed() { return this.entityData.get(FLIGHT_SPEED); }

    public Vec3 getLinkTarget() {
        return new Vec3(
                this.entityData.get(LINK_X),
                this.entityData.get(LINK_Y),
                this.entityData.get(LINK_Z)
        );
    }

    /**
     * The point just behind the owner's back at hip height, derived from the
     * owner's yaw. Returns null when the owner is unknown or not present.
     */
    public Vec3 getOwnerBackPosition() {
        UUID ownerUuid = this.getOwnerUuid();
        if (ownerUuid == null) return null;
        Player owner = this.level().getPlayerByUUID(ownerUuid);
        if (owner == null) return null;
        Vec3 flatBack = flatBackFromYaw(owner.getYRot());
        return owner.position().add(0.0D, 0.9D, 0.0D).add(flatBack.scale(0.4D));
    }

    /** Camera-aligned flight direction as a horizontal vector (no vertical bleed on pitch). */
    public static Vec3 flatForwardFromYaw(float yawDeg) {
        double yawRad = Math.toRadians(yawDeg);
        // Minecraft yaw 0 looks toward +Z; forward = (-sin(yaw), 0, cos(yaw)).
        return new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
    }

    public static Vec3 flatBackFromYaw(float yawDeg) {
        return flatForwardFromYaw(yawDeg).scale(-1.0D);
    }

    /** Fixed per-slot placement inside the shape, driven by the shared formation. */
    private Vec3 formationOffset(double time, double radius) {
        int index = this.getOrbitIndex();
        switch (this.getFormation()) {
            case SQUARE -> {
                double baseAngle = Math.PI / 4.0D + index * (Math.PI / 2.0D);
                double ang = baseAngle + time * 0.015D;
                return new Vec3(Math.cos(ang), 0.0D, Math.sin(ang)).scale(radius * 1.05D);
            }
            case TRIANGLE -> {
                // Slot 3 sits dead-center; 0-2 stay on a tripod (2π/3 apart).
                if (index == 3) return Vec3.ZERO;
                double ang = (Math.PI / 2.0D) + index * 2.0943951023931953D + time * 0.015D;
                return new Vec3(Math.cos(ang), 0.0D, Math.sin(ang)).scale(radius * 1.10D);
            }
            default -> {
                double phase = index * (Math.PI / 2.0D) + Math.PI / 4.0D;
                double ang = time * 0.05D + phase;
                return new Vec3(Math.cos(ang), 0.0D, Math.sin(ang)).scale(radius);
            }
        }
    }

    /** Server position updates are ignored here; the slot places itself every tick. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Intentionally empty.
    }

    /** Moves the entity the given fraction of the way toward the target. */
    private static void smoothMoveTowards(Entity self, Vec3 target, double smoothing) {
        Vec3 current = self.position();
        Vec3 next = current.lerp(target, smoothing);
        self.setPos(next.x, next.y, next.z);
    }

    @Override
    public void tick() {
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        super.tick();

        UUID ownerUuid = this.getOwnerUuid();
        Player owner = ownerUuid != null ? this.level().getPlayerByUUID(ownerUuid) : null;
        if (owner == null) {
            if (!this.level().isClientSide()) this.discard();
            return;
        }

        if (this.getMode() == Mode.SINGULARITY) {
            // Singularity slots are not moved here.
            frozenTarget = null;
        } else if (this.getMode() == Mode.ORBIT) {
            frozenTarget = null;
            // Shared formation ring BEHIND the player.
            Vec3 flatBack = flatBackFromYaw(owner.getYRot());
            Vec3 right = new Vec3(-flatBack.z, 0.0D, flatBack.x);
            // Orbit plane is tilted 30° so its far side dips downward.
            double tiltRad = Math.toRadians(30.0D);
            Vec3 tiltedAxis = flatBack.scale(Math.cos(tiltRad))
                    .add(new Vec3(0.0D, -Math.sin(tiltRad), 0.0D));
            // Shape centered 2.5 blocks above the feet, behind the player.
            Vec3 center = owner.position().add(0.0D, 2.5D, 0.0D).add(flatBack.scale(1.6D));
            Vec3 offset = this.formationOffset(this.level().getGameTime(), ORBIT_RADIUS);
            Vec3 target = center.add(right.scale(offset.x)).add(tiltedAxis.scale(offset.z));
            // Keep the slot at least 2.1 blocks above the owner's feet.
            double minY = owner.position().y + 2.1D;
            if (target.y < minY) target = new Vec3(target.x, minY, target.z);
            smoothMoveTowards(this, target, 0.5D);
        } else if (this.getMode() == Mode.PREVIEW) {
            // Formation shown upright in front of the owner's eyes.
            frozenTarget = null;
            Vec3 flatLook = flatForwardFromYaw(owner.getYRot());
            Vec3 right = new Vec3(-flatLook.z, 0.0D, flatLook.x);
            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 center = owner.getEyePosition().add(flatLook.scale(2.4D));
            // Linked previews hold a fixed phase instead of spinning.
            double freezeTime = this.hasLinkTarget() ? 0.0D : this.level().getGameTime();
            Vec3 offset = this.formationOffset(freezeTime, 0.95D);
            Vec3 target = center.add(right.scale(offset.x)).add(up.scale(offset.z));
            smoothMoveTowards(this, target, 0.4D);
        } else if (this.getMode() == Mode.FLY_TO) {
            frozenTarget = null;
            // Ease toward the anchor at the slot's own flight speed.
            smoothMoveTowards(this, this.getAnchor(), this.getFlightSpeed());
        } else if (this.getMode() == Mode.HOOK) {
            // Park behind and above the owner's head.
            frozenTarget = null;
            Vec3 target = owner.position().add(0.0D, 2.4D, 0.0D)
                    .subtract(owner.getLookAngle().scale(1.2D));
            smoothMoveTowards(this, target, 0.5D);
        } else {
            boolean frozen = this.isFrozen();
            Vec3 target;
            if (frozen) {
                // Pin at the captured point.
                if (frozenTarget == null) frozenTarget = this.position();
                target = frozenTarget;
            } else {
                frozenTarget = null;
                target = owner.getEyePosition().add(owner.getLookAngle().scale(this.getLeashLength()));
            }
            // Non-frozen slots ease; frozen slots latch instantly.
            smoothMoveTowards(this, target, frozen ? 1.0D : 0.35D);
        }

        if (this.level().isClientSide()) {
            this.drawSingularityDistortion();
        }
    }

    private static final DustParticleOptions DISTORTION_DUST = new DustParticleOptions(
            new Vector3f(0.10F, 0.04F, 0.18F), 0.8F);

    /**
     * Index of the next slot around the formation ring: CIRCLE and SQUARE are
     * 4-loops, TRIANGLE a 3-ring. Returns -1 for the triangle's center slot.
     */
    private static int nextInShape(Formation formation, int index) {
        if (formation == Formation.TRIANGLE) {
            return index >= 3 ? -1 : (index + 1) % 3; // slot 3 is the center, off-ring
        }
        return (index + 1) % 4;
    }

    /**
     * The next ring slot of the same owner and mode within
     * {@link #CONSTELLATION_MAX_LENGTH}, or null. Only ORBIT slots and unlinked
     * PREVIEW slots have neighbors.
     */
    public GravitySatelliteEntity findConstellationNeighbor() {
        Mode mode = this.getMode();
        boolean pickingFormation = mode == Mode.PREVIEW && !this.hasLinkTarget();
        if (mode != Mode.ORBIT && !pickingFormation) return null;
        int next = nextInShape(this.getFormation(), this.getOrbitIndex());
        if (next < 0) return null; // the center slot of a triangle holds no ring segment
        UUID owner = this.getOwnerUuid();
        if (owner == null) return null;
        for (GravitySatelliteEntity sat : this.level().getEntitiesOfClass(
                GravitySatelliteEntity.class, this.getBoundingBox().inflate(CONSTELLATION_MAX_LENGTH),
                s -> s != this && s.isAlive() && s.getOrbitIndex() == next
                        && s.getMode() == mode && owner.equals(s.getOwnerUuid()))) {
            return sat;
        }
        return null;
    }

    /**
     * Client-side look for the early singularity stages: near-black dust on a
     * shell around the core plus enchant particles drawn in toward the center.
     */
    private void drawSingularityDistortion() {
        if (this.getMode() != Mode.SINGULARITY) return;
        int phase = this.getSingularityPhase();
        if (phase >= 2) return; // only stages 0 and 1 draw distortion

        Vec3 center = this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D);
        double shell = 0.6D + this.getSingularityRadius() * 0.35D;

        for (int i = 0; i < 2; i++) {
            Vec3 dir = this.randomUnit();
            Vec3 at = center.add(dir.scale(shell * (0.9D + this.random.nextDouble() * 0.25D)));
            this.level().addParticle(DISTORTION_DUST, at.x, at.y, at.z, 0.0D, 0.0D, 0.0D);
        }
        if (this.tickCount % 2 == 0) {
            Vec3 from = this.randomUnit().scale(shell * 1.3D);
            this.level().addParticle(ParticleTypes.ENCHANT, center.x, center.y, center.z,
                    from.x, from.y, from.z);
        }
    }

    private Vec3 randomUnit() {
        double z = this.random.nextDouble() * 2.0D - 1.0D;
        double ang = this.random.nextDouble() * Math.PI * 2.0D;
        double r = Math.sqrt(1.0D - z * z);
        return new Vec3(Math.cos(ang) * r, z, Math.sin(ang) * r);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, Mode.ORBIT.ordinal());
        builder.define(ORBIT_INDEX, 0);
        builder.define(FORCE, 0F);
        builder.define(SHAPE_SEED, 0L);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(LEASH_LENGTH, 6F);
        builder.define(FROZEN, false);
        builder.define(ANCHOR_X, 0F);
        builder.define(ANCHOR_Y, 0F);
        builder.define(ANCHOR_Z, 0F);
        builder.define(SCALE, 1F);
        builder.define(HP, 20F);
        builder.define(MAX_HP, 20F);
        builder.define(SING_PHASE, 0);
        builder.define(SING_RADIUS, 0F);
        builder.define(FORMATION, 0);
        builder.define(HAS_LINK, false);
        builder.define(FLIGHT_SPEED, 0.6F);
        builder.define(LINK_X, 0F);
        builder.define(LINK_Y, 0F);
        builder.define(LINK_Z, 0F);
        builder.define(LINK_ENTITY_ID, -1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Transient attachments — no persistence.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Transient attachments — no persistence.
    }

    @Override
    public boolean isPickable() {
        return this.isAlive();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }
}
