/*
 * Straight-flying ice projectile that does its own collision instead of vanilla physics. Each
 * server tick it traces from its position to the next step. A block hit cuts the trace short.
 * Among living non-friendly entities whose widened boxes cross the trace, it picks the one entered
 * nearest the start. A hit deals indirect magic damage credited to the caster, adds cold to
 * players and shatters the shard. Otherwise it shatters on the block or moves on and leaves a
 * trail. Clients only move it along its velocity. launch sets owner, damage, cold, position and
 * velocity.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ice shard that flies straight, hits the first living non-friendly entity along its path (adding cold
 * to players), and shatters. Despawns after {@link #LIFESPAN} ticks.
 */
public class IceShardEntity extends Entity implements IsoldeMinion {

    /**
     * Lifetime in ticks; the server discards the shard once tickCount passes it.
     */
    private static final int LIFESPAN = 60;
    /**
     * Widens both the search box and each candidate's box, so a shard passing within 0.45 blocks
     * still hits.
     */
    private static final double HIT_RADIUS = 0.45D;

    private UUID owner;
    /**
     * Defaults used if launch is never called.
     */
    private float damage = 6.0F;
    private float cold = 8.0F;

    public IceShardEntity(EntityType<? extends IceShardEntity> type, Level level) {
        super(type, level);
        // Turns off vanilla collision; position changes only through the setPos calls in tick.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void launch(LivingEntity caster, Vec3 from, Vec3 velocity, float damage, float cold) {
        this.owner = caster.getUUID();
        this.damage = damage;
        this.cold = cold;
        this.setPos(from);
        this.setDeltaMovement(velocity);
        this.faceMotion();
    }

    @Override
    public UUID getIsoldeUUID() {
        return this.owner;
    }

    private void faceMotion() {
        Vec3 v = this.getDeltaMovement();
        // Skips turning at speeds below 0.001 per tick, keeping the last facing instead of
        // snapping to the zero angles atan2 gives there.
        if (v.lengthSqr() < 1.0E-6D) {
            return;
        }
        this.setYRot((float) (Math.atan2(v.x, v.z) * 57.29577951308232D));
        this.setXRot((float) (Math.atan2(v.y, v.horizontalDistance()) * 57.29577951308232D));
        // Matching the previous rotations to the new ones stops the renderer from interpolating a
        // spin between frames.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = this.position();
        Vec3 to = from.add(this.getDeltaMovement());
        this.faceMotion();
        if (this.level().isClientSide) {
            // The client just advances along its velocity; hits and removal are decided on the
            // server.
            this.setPos(to);
            return;
        }
        if (this.tickCount > LIFESPAN) {
            this.discard();
            return;
        }

        ServerLevel level = (ServerLevel) this.level();

        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Ending the trace at the block hit point keeps entities behind a wall from being hit.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(HIT_RADIUS),
                c -> c.isAlive() && !IsoldeMinion.isFriendly(c))) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(HIT_RADIUS).clip(from, end);
            if (clip.isPresent()) {
                // The nearest entity is chosen by squared distance to where the path enters its
                // box. Entries at 1 and 2 blocks compare as 1 against 4, so the first one wins.
                double distSq = from.distanceToSqr(clip.get());
                if (distSq < best) {
                    best = distSq;
                    hit = e;
                }
            }
        }

        if (hit != null) {
            // If the owner is gone or not a living entity, the damage has no attacker, but the
            // shard is still the direct source.
            Entity srcEntity = this.owner != null ? level.getEntity(this.owner) : null;
            hit.hurt(level.damageSources().indirectMagic(this,
                    srcEntity instanceof LivingEntity l ? l : null), this.damage);
            if (hit instanceof ServerPlayer sp) {
                ColdGauge.add(sp, this.cold);
            }
            // Shatters at the target's center rather than at the point where the path entered its
            // box.
            this.shatter(level, hit.getBoundingBox().getCenter());
            return;
        }
        // An entity hit has already returned, so entities in front of a block take priority over
        // it.
        if (block.getType() != HitResult.Type.MISS) {
            this.shatter(level, end);
            return;
        }

        // Moves only when nothing was hit, so a shattered shard does not jump forward first.
        this.setPos(to);
        if (this.tickCount % 2 == 0) {
            // The trail puff is left at the previous position every other tick.
            level.sendParticles(VfxUtil.dust(0xCFEFFF, 0.8F), from.x, from.y, from.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private void shatter(ServerLevel level, Vec3 at) {
        VfxUtil.burst(level, at, VfxUtil.dust(0x9BE7FF, 1.0F), 10, 0.15D);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.6F, 1.4F);
        this.discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
