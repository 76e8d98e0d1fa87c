/*
 * All motion is driven on the server. Each tick the petal steers toward the synced target, adds a
 * wobble, rescales to its fixed speed, ray-casts the step against blocks and then checks for
 * touching living entities. Without a call to launch, both ids stay -1 and the velocity stays
 * zero, so the petal sits still until its lifespan ends.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.character.BloomingBladeAbilities;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Small homing cherry-blossom projectile. Wobbles in flight, deals magic damage to the
 * first valid target it touches, and can optionally apply a Blooming Blade stack.
 */
public class PetalProjectileEntity extends Entity {
    /**
     * Target and owner are kept as synced entity ids and resolved again each tick, so a target
     * that vanishes simply stops the homing.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(PetalProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(PetalProjectileEntity.class, EntityDataSerializers.INT);

    /**
     * 110 ticks, about five and a half seconds at 20 ticks per second.
     */
    private static final int LIFESPAN = 110;
    private static final double DEFAULT_SPEED = 0.26;
    private static final double WOBBLE = 0.03;
    /**
     * Share of each tick's motion replaced by the straight line to the target; 0.55 gives sharp
     * turns.
     */
    private static final double HOMING = 0.55;

    private float damage = 3.0F;
    private double speed = DEFAULT_SPEED;
    private boolean appliesStack = false;
    private float wobblePhase;

    public PetalProjectileEntity(EntityType<? extends PetalProjectileEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void launch(Player owner, LivingEntity target, Vec3 from, float damage) {
        launch(owner, target, from, damage, DEFAULT_SPEED);
    }

    public void launch(Player owner, LivingEntity target, Vec3 from, float damage, double speed) {
        this.entityData.set(OWNER_ID, owner.getId());
        this.entityData.set(TARGET_ID, target.getId());
        this.damage = damage;
        this.speed = speed;
        // A random phase between 0 and 2π makes petals launched together wobble out of step.
        this.wobblePhase = random.nextFloat() * (float) Math.PI * 2.0F;
        setPos(from.x, from.y, from.z);
        // Aims at the target's mid-height rather than its feet, using the same point that homing
        // steers to.
        Vec3 dir = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(from).normalize();
        setDeltaMovement(dir.scale(speed));
    }

    public void setAppliesStack(boolean appliesStack) {
        this.appliesStack = appliesStack;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        // -1 matches no entity, so both lookups return null.
        b.define(TARGET_ID, -1);
        b.define(OWNER_ID, -1);
    }
    /**
     * Nothing is persisted, which fits the noSave registration.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void tick() {
        super.tick();
        // Sakura petal trail every other tick.
        if (level() instanceof ServerLevel sl && tickCount % 2 == 0) {
            sl.sendParticles(ModParticles.SAKURA_PETAL.get(), getX(), getY(), getZ(),
                    1, 0.05, 0.05, 0.05, 0.0);
        }
        // The client only shows the particles; movement and hits are decided on the server.
        if (level().isClientSide) return;
        // Discarded on tick 111.
        if (tickCount > LIFESPAN) { discard(); return; }

        Entity target = level().getEntity(this.entityData.get(TARGET_ID));
        Vec3 motion = getDeltaMovement();
        if (target instanceof LivingEntity living && living.isAlive()) {
            Vec3 toTarget = living.position().add(0, living.getBbHeight() * 0.5, 0).subtract(position());
            // Example: speed 0.26, moving +x at 0.26, target due +z gives (0.117, 0, 0.143) before
            // the wobble and rescale.
            motion = motion.scale(1.0 - HOMING).add(toTarget.normalize().scale(speed * HOMING));
        }

        float t = tickCount * 0.35f + wobblePhase;
        // Crossing with up gives the horizontal perpendicular. Near-vertical motion makes it
        // almost zero, and the wobble is then skipped to avoid normalizing a zero vector.
        Vec3 side = motion.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() > 1.0E-6) {
            side = side.normalize();
            // Sideways swing of up to 0.03 and vertical swing of up to 0.015. t advances 0.35
            // radians per tick, so one sideways cycle takes about 18 ticks.
            motion = motion.add(side.scale(Math.sin(t) * WOBBLE)).add(0, Math.cos(t * 0.7f) * WOBBLE * 0.5, 0);
        }
        // Rescaling keeps the speed constant whatever the homing and wobble added.
        motion = motion.normalize().scale(speed);
        setDeltaMovement(motion);

        Vec3 next = position().add(motion);
        // noPhysics disables normal collision, so blocks are caught here, and the petal is
        // discarded before it would enter one.
        BlockHitResult hit = level().clip(new ClipContext(position(), next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 at = hit.getLocation();
            if (level() instanceof ServerLevel sl)
                sl.sendParticles(ModParticles.SAKURA_PETAL.get(), at.x, at.y, at.z,
                        6, 0.15, 0.15, 0.15, 0.05);
            discard();
            return;
        }
        setPos(next.x, next.y, next.z);
        tryHit();
    }

    private void tryHit() {
        // If the owner is gone, the damage has no attacker, and the target filter and stack are
        // skipped.
        Player owner = level().getEntity(this.entityData.get(OWNER_ID)) instanceof Player p ? p : null;
        // The 0.4 cube grows to 1.3 blocks per side for touch checks.
        AABB box = getBoundingBox().inflate(0.45);
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (victim == owner || !victim.isAlive()) continue;
            if (owner != null && AttackTargetFilter.shouldSkip(owner, victim)) continue;
            // Clearing the hurt cooldown lets the hit land even if the victim was damaged moments
            // before.
            victim.invulnerableTime = 0;
            victim.hurt(damageSources().indirectMagic(this, owner), damage);
            // Apply a Blooming Blade stack when enabled.
            if (appliesStack && owner != null) {
                BloomingBladeAbilities.addStack(owner, victim, damage);
            }
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ModParticles.SAKURA_PETAL.get(), getX(), getY(), getZ(),
                        8, 0.2, 0.2, 0.2, 0.1);
                VfxUtil.burst(sl, position(), VfxUtil.dust(0xFFB7C5, 1.0f), 8, 0.2);
                VfxUtil.ring(sl, position(), 0.4, VfxUtil.dust(0xFFF0F5, 0.7f));
            }
            // Only the first valid entity in the list is hit.
            discard();
            return;
        }
    }

    @Override protected AABB makeBoundingBox() {
        // Centered on the position rather than placed at the feet, so the box sits on the flight
        // point used for the clip and touch checks.
        return new AABB(getX() - 0.2, getY() - 0.2, getZ() - 0.2, getX() + 0.2, getY() + 0.2, getZ() + 0.2);
    }
}
