/*
 * A thrown katana that flies straight, then homes back to its thrower and disappears. It runs only
 * on the server. launch sets the owner, direction, speed and damage. Each tick then checks that
 * the owner is still alive, moves the blade forward or back, and hurts the living entities it
 * overlaps. The owner id and the returning flag are synced to clients. Direction, speed, damage,
 * the frozen flag and the set of entities already hit stay server-side and are never saved.
 * Removal always goes through KatanaThrowAbility.clearFlightByKatana first, so the ability's
 * record of the flight is cleared along with the entity.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.weapon.KatanaThrowAbility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
 * Брошенная катана.
 *
 * <p>Полёт: до FLIGHT_TICKS тиков вперёд (или до блока) → летит обратно к владельцу.
 * <p>Наносит урон при пролёте — каждая сущность один раз за проход (hitThisPass).
 */
public class ThrownKatanaEntity extends Entity {

    /** Длина прямого полёта до возврата. */
    public static final int FLIGHT_TICKS = 40;

    /**
     * Synced network id of the thrower, defaulting to -1 until launch; tick resolves the owner
     * from it every tick.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(ThrownKatanaEntity.class, EntityDataSerializers.INT);
    /**
     * Synced phase flag: false while flying outward, true once startReturning has run.
     */
    private static final EntityDataAccessor<Boolean> RETURNING =
            SynchedEntityData.defineId(ThrownKatanaEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Unit vector after launch; stays zero if launch is never called.
     */
    private Vec3  flightDirection = Vec3.ZERO;
    private double speed          = 1.0D;
    private float  damage         = 1.0F;
    /**
     * UUIDs already damaged in the current direction of travel; cleared when the blade turns back.
     */
    private final Set<UUID> hitThisPass = new HashSet<>();
    /** Заморожена — стоит на месте и не наносит урон. */
    private boolean frozen = false;

    /**
     * noPhysics and no gravity mean the position changes only through the explicit setPos calls
     * below.
     */
    public ThrownKatanaEntity(EntityType<? extends ThrownKatanaEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Стартовое направление, скорость и урон. */
    public void launch(Player owner, Vec3 direction, double speed, float damage) {
        this.entityData.set(OWNER_ID, owner.getId());
        this.flightDirection = direction.normalize();
        this.speed  = speed;
        this.damage = damage;
        // Starts 0.6 blocks ahead of the eyes, so the first clip begins in front of the thrower.
        Vec3 start = owner.getEyePosition().add(flightDirection.scale(0.6D));
        this.setPos(start.x, start.y, start.z);
        this.setYRot(owner.getYRot());
        this.setXRot(owner.getXRot());
    }

    public int getOwnerId()    { return entityData.get(OWNER_ID); }
    public boolean isReturning() { return entityData.get(RETURNING); }
    public void freeze()       { this.frozen = true; this.setDeltaMovement(Vec3.ZERO); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID,   -1);
        builder.define(RETURNING, false);
    }

    /**
     * Nothing is written to or read from save data, so none of the flight state survives saving
     * the world.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag)  {}

    @Override
    public void tick() {
        super.tick();
        // Clients only run super.tick; movement, damage and removal happen on the server.
        if (level().isClientSide()) return;

        Player owner = (level().getEntity(getOwnerId()) instanceof Player p) ? p : null;
        // A missing or dead owner ends the throw in any phase, including while frozen.
        if (owner == null || !owner.isAlive()) {
            KatanaThrowAbility.clearFlightByKatana(this.getId());
            discard();
            return;
        }

        // A frozen katana skips movement and damage, but the owner check above still runs.
        if (frozen) return; // стоит на месте

        if (isReturning()) tickReturn(owner);
        else               tickForward(owner);

        // Damage runs after the move, so it hits whatever the blade overlaps at its new position.
        damageTargetsAt(owner);
    }

    /** Прямой полёт — в блок → запуск возврата. */
    private void tickForward(Player owner) {
        // Moves `speed` blocks per tick; for example, speed 1.5 covers about 60 blocks over
        // FLIGHT_TICKS before turning back.
        Vec3 next = position().add(flightDirection.scale(speed));

        // Ray from the current to the next position against block colliders, ignoring fluids, so
        // fast blades cannot tunnel through thin walls.
        BlockHitResult hit = level().clip(new ClipContext(
                position(), next,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            // Snaps to the impact point and starts returning on the same tick without moving
            // further.
            startReturning(hit.getLocation());
            return;
        }

        setPos(next.x, next.y, next.z);

        // Without a block hit, the outward phase ends once tickCount reaches FLIGHT_TICKS.
        if (tickCount >= FLIGHT_TICKS) {
            startReturning(position());
        }
    }

    /** Полёт обратно к владельцу, затем исчезает. */
    private void tickReturn(Player owner) {
        // Recomputed every tick from the owner's current eye position, so the blade follows a
        // moving thrower.
        Vec3 toOwner = owner.getEyePosition().subtract(position());
        double dist  = toOwner.length();

        // With speed 1, a blade 1.9 blocks away steps to 0.9 and is removed on the next tick.
        if (dist < 1.2D) {
            KatanaThrowAbility.clearFlightByKatana(this.getId());
            discard();
            return;
        }

        Vec3 step = toOwner.normalize().scale(speed);
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    private void startReturning(Vec3 at) {
        setPos(at.x, at.y, at.z);
        entityData.set(RETURNING, true);
        // Clearing lets an entity hit on the way out be hit once more on the way back.
        hitThisPass.clear();
    }

    /**
     * Наносит урон всем LivingEntity в хитбоксе, расширенном на 0.6 во все стороны.
     * Каждый UUID получает урон только один раз за проход — чтобы не бить
     * повторно на соседних тиках.
     */
    private void damageTargetsAt(Player owner) {
        // The 0.8 box inflated by 0.6 on every side gives a 2.0-block cube around the blade.
        AABB box = this.getBoundingBox().inflate(0.6D);
        List<Entity> hits = level().getEntities(this, box,
                e -> e instanceof net.minecraft.world.entity.LivingEntity
                        && e != owner
                        && e.isAlive()
                        && e.isPickable());
        for (Entity entity : hits) {
            // Set.add returns false for a UUID already present, so each entity takes damage at
            // most once per pass.
            if (!hitThisPass.add(entity.getUUID())) continue;
            // Indirect magic damage, with the katana as the direct source and the owner as the
            // attacker.
            entity.hurt(damageSources().indirectMagic(this, owner), damage);
        }
    }

    @Override
    protected AABB makeBoundingBox() {
        // A 0.8-block cube centred on the entity position.
        return new AABB(getX() - 0.4, getY() - 0.4, getZ() - 0.4,
                getX() + 0.4, getY() + 0.4, getZ() + 0.4);
    }
}
