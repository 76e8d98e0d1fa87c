// Stand-in for Minecraft 1.21.1: AbstractArrow (flies with gravity, hurts the entity it hits by speed x base damage)
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean noPhysicsFlag;
    private byte pierceLevel;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem == null ? ItemStack.EMPTY : pickupItem.copy();
        this.firedFromWeapon = weapon;
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) pickup = Pickup.ALLOWED;
    }

    /**
     * Crit and pierce level are plain fields here, where the game keeps them in synched entity
     * data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }

    public void setCritArrow(boolean crit) { critArrow = crit; }

    public boolean isCritArrow() { return critArrow; }

    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
        this.noPhysicsFlag = noPhysics;
    }

    public boolean isNoPhysics() { return noPhysicsFlag; }

    // private as in the game (the mod sets it by reflection)
    private void setPierceLevel(byte level) { pierceLevel = level; }

    public byte getPierceLevel() { return pierceLevel; }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    public ItemStack getWeaponItem() { return firedFromWeapon; }

    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

    protected double getDefaultGravity() { return 0.05; }

    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && pickup != Pickup.ALLOWED && inGroundTime >= 1200) discard();
            else if (!level().isClientSide() && inGroundTime >= 1200) discard();
            return;
        }
        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(v);
        if (!isNoPhysics() && !level().isClientSide()) {
            HitResult ground = ProjectileUtil.groundHit(level(), from, to);
            if (ground.getType() != HitResult.Type.MISS) to = ground.getLocation();
            EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                    getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity);
            HitResult hit = ehr != null ? ehr : ground;
            if (hit.getType() != HitResult.Type.MISS) {
                hitTargetOrDeflectSelf(hit);
                hasImpulse = true;
                if (isRemoved() || inGround) return;
            }
        }
        setPos(from.x + v.x, from.y + v.y, from.z + v.z);
        updateRotation();
        // Always 0.99, where the game slows arrows more in water.
        double drag = 0.99;
        Vec3 nv = v.scale(drag);
        if (!isNoGravity() && !isNoPhysics()) nv = nv.add(0.0, -getDefaultGravity(), 0.0);
        setDeltaMovement(nv);
        // Here life counts ticks in flight, so a flying arrow goes after 1200 ticks; in the game
        // only ticks in the ground count.
        if (++life >= 1200 && !level().isClientSide()) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, 2.147483647E9)));
        if (critArrow) damage = (int) Math.min((long) random.nextInt(damage / 2 + 2) + damage, 2147483647L);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (owner instanceof LivingEntity lo) lo.setLastHurtMob(target);
        // A burning arrow does not set the target on fire here, as it does in the game.
        if (target.hurt(source, (float) damage)) {
            if (target instanceof LivingEntity living) doPostHurtEffects(living);
            if (pierceLevel <= 0) discard();
        } else if (pierceLevel <= 0) {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
            if (!level().isClientSide() && getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    protected void doPostHurtEffects(LivingEntity target) { }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 loc = result.getLocation();
        setPos(loc.x, loc.y, loc.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
        pierceLevel = 0;
    }

    @Override
    protected boolean canHitEntity(Entity target) { return super.canHitEntity(target); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) life);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", critArrow);
        tag.putByte("PierceLevel", pierceLevel);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        critArrow = tag.getBoolean("crit");
        pierceLevel = tag.getByte("PierceLevel");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) ordinal = 0;
            return values()[ordinal];
        }
    }
}
