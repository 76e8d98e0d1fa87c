// Stand-in for Minecraft 1.21.1: ItemEntity (a dropped stack: pickup delay, lifetime, picked up by touching players)
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

/**
 * Falls and slides with its own simple physics: gravity 0.04, snapping onto the MOTION_BLOCKING
 * heightmap and a fixed 0.6 ground friction. It never floats in water or lava and never merges
 * with nearby stacks. Minecraft's item entity does both and takes friction from the block
 * underneath.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    public int lifespan = LIFETIME;
    public final float bobOffs;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.bobOffs = random.nextFloat() * (float) Math.PI * 2.0F;
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }

    public int getAge() { return age; }

    public void setPickUpDelay(int delay) { pickupDelay = delay; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    public void setNoPickUpDelay() { pickupDelay = 0; }

    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }

    public void setExtendedLifetime() { age = -6000; }

    public void makeFakeItem() {
        setNeverPickUp();
        age = lifespan - 1;
    }

    public void setThrower(Entity entity) { thrower = entity == null ? null : entity.getUUID(); }

    public Entity getOwner() { return thrower == null || level() == null ? null : level().getEntity(thrower); }

    public void setTarget(UUID target) { this.target = target; }

    public UUID getTarget() { return target; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0.0, -0.04, 0.0);
        if (v.lengthSqr() > 1.0E-7) move(MoverType.SELF, v);
        double ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
        if (getY() <= ground) {
            if (getY() < ground) setPos(getX(), ground, getZ());
            onGround = true;
            v = new Vec3(v.x * 0.6, 0.0, v.z * 0.6);
        }
        v = v.multiply(0.98, 0.98, 0.98);
        if (v.lengthSqr() < 1.0E-6) v = Vec3.ZERO;
        setDeltaMovement(v);
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    /** A player touching the item picks it up (ItemEntityPickupEvent.Pre may refuse; Post after). */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) return;
        if (pickupDelay > 0 || (target != null && !target.equals(player.getUUID()))) return;
        ItemEntityPickupEvent.Pre pre = new ItemEntityPickupEvent.Pre(player, this);
        NeoForge.EVENT_BUS.post(pre);
        if (!pre.canPickup()) return;
        ItemStack copy = item.copy();
        int before = item.getCount();
        // No pickup animation, sound or statistic follows here, while Minecraft has the player
        // take the item and awards the pickup stat.
        player.getInventory().add(item);
        if (item.getCount() != before) {
            if (item.isEmpty()) {
                discard();
                item.setCount(before);
            }
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, copy));
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any damage the entity is not invulnerable to counts here. Minecraft also spares a nether
        // star from explosions and items that cannot be hurt by the source, such as fire-resistant
        // ones in fire.
        if (isInvulnerableTo(source) || level().isClientSide()) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.contains("Item")) setItem(ItemStack.parseOptional(level().registryAccess(), tag.getCompound("Item")));
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(level().registryAccess()));
    }
}
