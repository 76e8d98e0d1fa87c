package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.weapon.KatanaSlashStage;
import com.lanletix.sealedsouls.weapon.KatanaSlashTargeting;
import com.lanletix.sealedsouls.weapon.SakuraKatanaCombat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible slash hitbox.
 *
 *  - the slash lives for a few ticks after it is placed
 *  - hits are dealt once, after a configurable hit delay
 *  - each {@link KatanaSlashStage} has its own size (half width, depth, half height)
 *
 * The slash is owned by a player entity id and a {@link KatanaSlashStage}.
 */
public class KatanaSlashEntity extends Entity {

    /**
     * Stored as ordinal + 1, so stages are numbered from 1; getStage() decodes it with
     * byOrdinalNumber.
     */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(KatanaSlashEntity.class, EntityDataSerializers.INT);
    /**
     * The owner is stored as an entity id. The default -1 matches no Player, so dealDamage() does
     * nothing.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(KatanaSlashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HIT_DELAY =
            SynchedEntityData.defineId(KatanaSlashEntity.class, EntityDataSerializers.INT);

    /** Total tick-life. After ticks &gt; HIT_DELAY + LIFESPAN_TICKS the entity removes itself. */
    public static final int LIFESPAN_TICKS = 7;

    /**
     * Override flat damage when set to &gt; 0, instead of a regular player attack.
     * Damage path goes through {@link EnchantmentHelper#modifyDamage} so the
     * held weapon's enchantments still apply on top.
     */
    private float flatDamage = 0f;

    /**
     * Not synced or saved; after a reload it is 0 and hits fall back to owner.attack.
     */
    public void setFlatDamage(float damage) { this.flatDamage = damage; }

    /** When true, {@link #dealDamage()} skips attacks and only plays the VFX. */
    private boolean visualOnly = false;

    /** Fraction of the stage depth the slash is spawned ahead of the tracing origin. */
    private static final double SPAWN_FORWARD_FRACTION = 0.22;

    private static double spawnForwardOffset(KatanaSlashStage stage) {
        // For example, depth 4 with no extra gives a 0.88-block offset.
        return stage.depth() * SPAWN_FORWARD_FRACTION + stage.extraSpawnForwardBlocks();
    }

    public KatanaSlashEntity(EntityType<? extends KatanaSlashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Place the slash ahead of the player's tracing origin and copy their facing rotation. */
    public void placeFor(Player player, KatanaSlashStage stage, int hitDelayTicks) {
        this.setStage(stage);
        this.entityData.set(OWNER_ID, player.getId());
        // Negative delays are clamped to 0.
        this.entityData.set(HIT_DELAY, Math.max(0, hitDelayTicks));

        Vec3 origin = KatanaSlashTargeting.tracingOrigin(player);
        Vec3 forward = player.getLookAngle().normalize();
        Vec3 pos = origin.add(forward.scale(spawnForwardOffset(stage)));
        this.setPos(pos.x, pos.y, pos.z);
        this.setYRot(player.getYRot());
        this.setXRot(player.getXRot());
        // The previous rotation is set to the new one so the first rendered frame doesn't
        // interpolate from 0.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        // Entity.setPos already rebuilt the box, but with the old yaw, so it is rebuilt here after
        // the rotation is set.
        setBoundingBox(makeBoundingBox());
    }

    public void setStage(KatanaSlashStage stage) { this.entityData.set(STAGE, stage.ordinal() + 1); }

    /**
     * Like {@link #placeFor(Player, KatanaSlashStage, int)} but with explicit yaw/pitch
     * instead of the player's current look vector and no hit delay.
     * Marks the entity as visual-only ({@link #dealDamage} early-returns).
     */
    public void placeVisual(Player player, KatanaSlashStage stage, float yaw, float pitch) {
        this.setStage(stage);
        this.entityData.set(OWNER_ID, player.getId());
        this.entityData.set(HIT_DELAY, 0);
        this.visualOnly = true;

        Vec3 origin = KatanaSlashTargeting.tracingOrigin(player);
        // Vec3.directionFromRotation takes pitch first, then yaw.
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw).normalize();
        Vec3 pos = origin.add(forward.scale(spawnForwardOffset(stage)));
        this.setPos(pos.x, pos.y, pos.z);
        this.setYRot(yaw);
        this.setXRot(pitch);
        this.yRotO = yaw;
        this.xRotO = pitch;
        setBoundingBox(makeBoundingBox());
    }

    public KatanaSlashStage getStage() {
        return KatanaSlashStage.byOrdinalNumber(this.entityData.get(STAGE));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STAGE, 1);
        builder.define(OWNER_ID, -1);
        builder.define(HIT_DELAY, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Clamped to 1..stage count; a missing tag reads 0 and becomes the first stage. Only the
        // stage is saved.
        this.entityData.set(STAGE, Math.max(1, Math.min(KatanaSlashStage.values().length, tag.getInt("Stage"))));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", this.entityData.get(STAGE));
    }

    @Override
    public void tick() {
        super.tick();
        int delay = this.getHitDelay();

        if (!this.level().isClientSide()) {
            // Equality makes the hit fire at most once; delays 0 and 1 both hit at tickCount 1.
            if (this.tickCount == Math.max(1, delay)) this.dealDamage();
            // For example, with delay 3 the slash is discarded when tickCount reaches 11.
            if (this.tickCount > delay + LIFESPAN_TICKS) this.discard();
        }
    }

    private void dealDamage() {
        // Visual-only slashes skip damage entirely.
        if (this.visualOnly) return;

        // The owner is looked up when the hit lands. If the owner is gone, nothing is hit and no
        // notify is sent.
        if (!(this.level().getEntity(this.getOwnerId()) instanceof Player owner)) return;
        KatanaSlashStage stage = this.getStage();
        java.util.List<Entity> targets = KatanaSlashTargeting.findTargets(owner, stage);
        for (Entity target : targets) {
            if (this.flatDamage > 0f) dealEnchantedDamage(owner, target, this.flatDamage);
            else owner.attack(target);
        }
        // Called once per slash, even when no target was found.
        SakuraKatanaCombat.notifyInternalAttack(owner);
    }

    /**
     * Apply direct {@code hurt} with a base value passed through
     * {@link EnchantmentHelper#modifyDamage} for the main-hand item, then
     * trigger post-attack enchantment effects.
     */
    private void dealEnchantedDamage(Player owner, Entity target, float base) {
        // The enchantment helpers need a ServerLevel.
        if (!(this.level() instanceof ServerLevel level)) return;
        DamageSource source = this.damageSources().playerAttack(owner);
        float finalDamage = EnchantmentHelper.modifyDamage(
                level, owner.getMainHandItem(), target, source, base);
        target.hurt(source, finalDamage);
        EnchantmentHelper.doPostAttackEffects(level, target, source);
    }

    public int getHitDelay() { return this.entityData.get(HIT_DELAY); }
    public int getOwnerId() { return this.entityData.get(OWNER_ID); }
    public int getStageNumber() { return this.entityData.get(STAGE); }

    /**
     * Axis-aligned box enclosing the slash rectangle rotated by the slash's yaw.
     * The rectangle starts at the tracing origin (behind the entity by the spawn offset)
     * and spans the stage's {@code depth} forward and {@code halfWidth} to each side;
     * vertically it covers {@code halfHeight} above and below the entity.
     */
    protected AABB makeBoundingBox() {
        KatanaSlashStage stage = getStage();
        double halfWidth = stage.halfWidth();
        double depth = stage.depth();
        double halfHeight = stage.halfHeight();

        double yawRad = Math.toRadians(getYRot());
        // This is the horizontal forward vector; yaw 0 faces +Z. Pitch is ignored.
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        // This is the perpendicular side vector; its sign doesn't matter because both +halfWidth
        // and -halfWidth are used.
        double rx = Math.cos(yawRad);
        double rz = Math.sin(yawRad);

        // Steps back from the entity position to the tracing origin the rectangle starts from.
        double backOff = spawnForwardOffset(stage);
        double ox = getX() - fx * backOff;
        double oz = getZ() - fz * backOff;

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        // The box covers the four corners of the rotated rectangle. At yaw 90, X spans the depth
        // and Z spans 2 × halfWidth.
        for (double f : new double[] {0, depth}) {
            for (double s : new double[] {-halfWidth, halfWidth}) {
                double cx = ox + fx * f + rx * s;
                double cz = oz + fz * f + rz * s;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minZ = Math.min(minZ, cz);
                maxZ = Math.max(maxZ, cz);
            }
        }
        return new AABB(
                minX,
                this.getY() - halfHeight,
                minZ,
                maxX,
                this.getY() + halfHeight,
                maxZ);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients rebuild the box when the synced stage arrives, since the box size depends on the
        // stage.
        if (STAGE.equals(key)) setBoundingBox(makeBoundingBox());
    }

    /** Lifecycle factor for client-side render fade-out: 0 before the hit delay, then 1.0 → 0.0 over LIFESPAN_TICKS. */
    public float getLifeProgress(float partialTicks) {
        // For example, with delay 2, tickCount 5 and partialTicks 0, age is 3 and the result is 1
        // − 3/7 ≈ 0.57.
        float age = this.tickCount + partialTicks - this.getHitDelay();
        if (age < 0) return 0f;
        return 1f - Math.min(1f, age / (float) LIFESPAN_TICKS);
    }
}
