// Stand-in for Minecraft 1.21.1: Entity (id, UUID, position, rotation, motion, box, tags, data, save/load)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class Entity implements SyncedDataHolder, net.minecraft.commands.CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    // deterministic UUIDs within a run
    private static final Random UUID_RANDOM = new Random(0x5EA1ED5L);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    private Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x, y, z;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;

    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean minorHorizontalCollision;
    public float fallDistance;
    public float walkDist, walkDistO, moveDist;
    public int invulnerableTime;
    public boolean wasTouchingWater;
    protected boolean onGround;
    protected boolean firstTick = true;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowingTag;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int boardingCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Every entity draws its UUID from one shared Random with a fixed seed, so the same UUIDs
        // come out in the same order on each run. Minecraft builds the UUID from the entity's own
        // random source, so it differs between runs.
        this.uuid = new UUID((UUID_RANDOM.nextLong() & ~0xF000L) | 0x4000L,
                (UUID_RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L);
        this.stringUUID = uuid.toString();
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) { }

    public void onSyncedDataUpdated(List<SynchedEntityData.DataItem<?>> items) { }

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- identity ----
    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }

    public String getStringUUID() { return stringUUID; }

    public String getScoreboardName() { return stringUUID; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public Level getCommandSenderWorld() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return DamageSources.get(); }

    public boolean isControlledByLocalInstance() { return false; }

    public boolean isEffectiveAi() { return level != null && !level.isClientSide(); }

    // ---- names ----
    public Component getName() {
        Component c = getCustomName();
        return c != null ? c : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }

    public String getEncodeId() {
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + String.format(java.util.Locale.ROOT, "%.2f", x)
                + ", y=" + String.format(java.util.Locale.ROOT, "%.2f", y) + ", z=" + String.format(java.util.Locale.ROOT, "%.2f", z) + "]";
    }

    // ---- position ----
    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getX(double scale) { return x + getBbWidth() * scale; }

    public double getY(double scale) { return y + getBbHeight() * scale; }

    public double getZ(double scale) { return z + getBbWidth() * scale; }

    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }

    public double getRandomY() { return getY(random.nextDouble()); }

    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }

    public double getEyeY() { return y + eyeHeight; }

    public final Vec3 position() { return position; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public BlockPos blockPosition() { return blockPosition; }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public final void setPosRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.position = new Vec3(x, y, z);
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
            this.blockPosition = new BlockPos(bx, by, bz);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        setOldRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        setOldRot();
    }

    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
    }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setOldRot();
    }

    public void setOldRot() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }

    public void lerpHeadTo(float yaw, int steps) { setYHeadRot(yaw); }

    // ---- bounding box / size ----
    public final AABB getBoundingBox() { return bb; }

    public final void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(x, y, z); }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public final float getEyeHeight() { return eyeHeight; }

    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public void refreshDimensions() {
        EntityDimensions old = this.dimensions;
        EntityDimensions fresh = getDimensions(getPose());
        EntityEvent.Size event = new EntityEvent.Size(this, getPose(), old, fresh);
        NeoForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = this.dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public final Vec3 getEyePosition(float partialTick) {
        double px = xo + (x - xo) * partialTick;
        double py = yo + (y - yo) * partialTick + eyeHeight;
        double pz = zo + (z - zo) * partialTick;
        return new Vec3(px, py, pz);
    }

    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }

    // ---- rotation / look ----
    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (!Float.isFinite(yRot)) return;
        this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (!Float.isFinite(xRot)) return;
        this.xRot = xRot;
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() { return 0.0F; }

    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }

    public net.minecraft.core.Direction getMotionDirection() { return getDirection(); }

    public void setYHeadRot(float yHeadRot) { }

    public void setYBodyRot(float yBodyRot) { }

    public float getVisualRotationYInDegrees() { return getYRot(); }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public Vec3 getForward() { return Vec3.directionFromRotation(getRotationVector()); }

    public Vec2 getRotationVector() { return new Vec2(getXRot(), getYRot()); }

    public Vec3 getUpVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float g = -yRot * ((float) Math.PI / 180F);
        float h = (float) Math.cos(g);
        float i = (float) Math.sin(g);
        float j = (float) Math.cos(f);
        float k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot(wrapDegreesF((float) -(Math.atan2(dy, h) * 180.0 / Math.PI)));
        setYRot(wrapDegreesF((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    private static float wrapDegreesF(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** Ray along the view up to the distance: the first block (the ground) hit, or a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    private int airSupply = 300;

    public int getMaxAirSupply() { return 300; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { airSupply = air; }

    // ---- distance ----
    public float distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    public boolean closerThan(Entity other, double horizontal, double vertical) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return dx * dx + dz * dz < horizontal * horizontal && dy * dy < vertical * vertical;
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 add) { setDeltaMovement(getDeltaMovement().add(add)); }

    public final Vec3 getKnownMovement() { return getDeltaMovement(); }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double f = Math.min(1.0, 1.0 / max) * 0.05;
            dx *= f;
            dz *= f;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    /** Moves by the given amount; no collisions in the stand-in. */
    public void move(MoverType type, Vec3 movement) {
        // The mover type is ignored here, and this method can only clear onGround, never set it.
        // In Minecraft, move resolves collisions, sets onGround and the collision flags from the
        // result, and applies fall damage.
        if (movement.x == 0.0 && movement.y == 0.0 && movement.z == 0.0) return;
        setPos(x + movement.x, y + movement.y, z + movement.z);
        double h = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        walkDist += (float) h * 0.6F;
        moveDist += (float) h * 0.6F;
        if (movement.y < 0.0) fallDistance -= (float) movement.y;
        else if (movement.y > 0.0) onGround = false;
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0.0F; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    public boolean isPushable() { return false; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }

    public boolean isAttackable() { return true; }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    public float getPickRadius() { return 0.0F; }

    protected void doPush(Entity entity) { entity.push(this); }

    // ---- ticking / removal ----
    public void tick() { baseTick(); }

    /**
     * Minecraft's baseTick also refreshes the water, lava, powder-snow and freezing state. None of
     * that runs here, so wasTouchingWater and ticksFrozen change only when code sets them.
     */
    public void baseTick() {
        setOldPosAndRot();
        walkDistO = walkDist;
        tickCount++;
        if (boardingCooldown > 0) boardingCooldown--;
        if (remainingFireTicks > 0) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && level != null && !level.isClientSide()) {
                    hurt(damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (invulnerableTime > 0) invulnerableTime--;
        firstTick = false;
    }

    /**
     * Minecraft clears the motion before ticking a passenger and then lets the vehicle place it.
     * This stub only calls tick, so a passenger keeps its own motion and position.
     */
    public void rideTick() { tick(); }

    public boolean isAlive() { return !isRemoved(); }

    public final boolean isRemoved() { return removalReason != null; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
        onRemovedFromLevel();
    }

    public void onRemovedFromLevel() { }

    public void onClientRemoval() { }

    /** Stand-in: lets the level bring a removed entity back (e.g. a respawned player). */
    public void unsetRemoved() { removalReason = null; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    /**
     * The trailing "|| true" makes the vehicle term always pass, so a vehicle carrying a single
     * player is still saved. Minecraft skips saving a vehicle whose only passenger is a player.
     */
    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && (!isVehicle() || true);
    }

    public boolean isAlwaysTicking() { return false; }

    public void onAddedToLevel() { }

    public void checkDespawn() { }

    // ---- damage ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer())
                || (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune());
    }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20.0F)); }

    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }

    public void clearFire() { setRemainingFireTicks(0); }

    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }

    public int getTicksRequiredToFreeze() { return 140; }

    public boolean isFullyFrozen() { return ticksFrozen >= getTicksRequiredToFreeze(); }

    public float getPercentFrozen() { return Math.min((float) ticksFrozen, (float) getTicksRequiredToFreeze()) / getTicksRequiredToFreeze(); }

    public boolean canFreeze() { return true; }

    // ---- flags ----
    public boolean isSpectator() { return false; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvisible() { return invisible; }

    public boolean isInvisibleTo(Player player) { return isInvisible(); }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean hasGlowingTag() { return glowingTag; }

    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    public boolean isCurrentlyGlowing() { return glowingTag; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean isSuppressingBounce() { return isShiftKeyDown(); }

    public boolean isDiscrete() { return isShiftKeyDown(); }

    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isVisuallySwimming() { return false; }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isInWaterOrRain() { return isInWater() || isInRain(); }

    public boolean isInWaterRainOrBubble() { return isInWaterOrRain(); }

    /** Rain falls where the level says it rains at the feet or the head. */
    protected boolean isInRain() {
        return level() != null && (level().isRainingAt(blockPosition())
                || level().isRainingAt(BlockPos.containing(getX(), getBoundingBox().maxY, getZ())));
    }

    public boolean isInWaterOrBubble() { return isInWater(); }

    /**
     * The checks for under water, lava, powder snow and inside a wall return fixed values here
     * (false, and isFree always true). Minecraft computes them from the blocks and fluids around
     * the entity.
     */
    public boolean isUnderWater() { return false; }

    public boolean isInLava() { return false; }

    public boolean isInPowderSnow() { return false; }

    public boolean isInWall() { return false; }

    public boolean isFree(double dx, double dy, double dz) { return true; }

    public boolean isFallFlying() { return false; }

    public boolean isDescending() { return isShiftKeyDown(); }

    public boolean isOnPortalCooldown() { return false; }

    public boolean dampensVibrations() { return false; }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = getBoundingBox().getSize();
        if (Double.isNaN(d)) d = 1.0;
        d *= 64.0;
        return distance < d * d;
    }

    public boolean shouldRender(double px, double py, double pz) { return shouldRenderAtSqrDistance(distanceToSqr(px, py, pz)); }

    public boolean broadcastToPlayer(ServerPlayer player) { return true; }

    public void startSeenByPlayer(ServerPlayer player) { }

    public void stopSeenByPlayer(ServerPlayer player) { }

    // ---- interaction ----
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) { return InteractionResult.PASS; }

    public void playerTouch(Player player) { }

    /**
     * Only compares the two levels and never casts a ray, so a wall between the entities does not
     * block sight in this stub.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level; }

    /**
     * Always false, and getTeam always gives null, so no two entities count as allies here.
     * Minecraft decides alliance through the scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    public boolean is(Entity other) { return this == other; }

    /**
     * Both overloads do nothing. Minecraft plays the sound at the entity's position unless the
     * entity is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { }

    public void playSound(net.minecraft.sounds.SoundEvent sound) { }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void sendSystemMessage(Component message) { }

    public boolean acceptsSuccess() { return false; }

    public boolean acceptsFailure() { return false; }

    public boolean shouldInformAdmins() { return false; }

    public int getPermissionLevel() { return 0; }

    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public net.minecraft.world.scores.PlayerTeam getTeam() { return null; }

    // ---- riding ----
    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }

    public boolean hasPassenger(java.util.function.Predicate<Entity> predicate) {
        for (Entity e : passengers) if (predicate.test(e)) return true;
        return false;
    }

    /**
     * Compares only the direct vehicles. Minecraft compares the root vehicles, so there an entity
     * counts as sharing a vehicle with the vehicle it rides, or with riders further down a stack.
     * Here both must sit directly on the same non-null vehicle.
     */
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /**
     * The force flag is ignored. No canRide, capacity or riding-loop check is made, and no mount
     * event is posted, all of which Minecraft does before adding the passenger. Mounting something
     * that already rides this entity is not refused here.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void removeVehicle() { stopRiding(); }

    public void ejectPassengers() {
        for (Entity e : new ArrayList<>(passengers)) e.stopRiding();
    }

    public LivingEntity getControllingPassenger() { return null; }

    // ---- tags / persistent data / attachments ----
    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** NeoForge: custom data saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        Object v = attachments.get(type);
        if (v == null) {
            v = type.createDefault();
            attachments.put(type, v);
        }
        return (T) v;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    public boolean hasAttachments() { return !attachments.isEmpty(); }

    /** Stand-in: copies the attachments that are saved with the entity (those with a serializer) from another entity. */
    public void copySavedAttachmentsFrom(Entity other) {
        for (Map.Entry<AttachmentType<?>, Object> e : other.attachments.entrySet()) {
            if (e.getKey().codec() != null) attachments.put(e.getKey(), e.getValue());
        }
    }

    /** Stand-in: copies attachments (all, or only copy-on-death ones) from another entity. */
    public void copyAttachmentsFrom(Entity other, boolean onlyCopyOnDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : other.attachments.entrySet()) {
            if (!onlyCopyOnDeath || e.getKey().isCopyOnDeath()) attachments.put(e.getKey(), e.getValue());
        }
    }

    // ---- save / load ----
    public boolean save(CompoundTag tag) {
        if (isPassenger()) return false;
        String id = getEncodeId();
        if (removalReason != null && !removalReason.shouldSave() || id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    /**
     * Writes only a subset of Minecraft's keys, with no Air, portal cooldown or passengers.
     * CustomName is stored as plain text, so its styling is lost. Minecraft stores the name as a
     * serialized component.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(x));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(y));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.x));
        motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.y));
        motion.add(net.minecraft.nbt.DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rot = new ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.valueOf(s));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    /**
     * CustomName is read back as a literal text component, matching the plain-text save above.
     * Unlike Minecraft, positions and rotations are not clamped or checked for non-finite values
     * here; only non-finite rotations are dropped by setYRot and setXRot.
     */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
            xo = xOld = x;
            yo = yOld = y;
            zo = zOld = z;
        }
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
            setOldRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }

    /** Copies position, rotation and saved data from another entity (used for conversions / respawn). */
    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
    }

    public void copyPosition(Entity other) { moveTo(other.getX(), other.getY(), other.getZ(), other.getYRot(), other.getXRot()); }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL
    }
}
