package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.SwarmAbilities;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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

import org.joml.Vector3f;

/**
 * A small Swarm rocket. A no-physics Entity flown along a precomputed arc
 * from its start to its target point.
 *
 * <p><b>Arc:</b> the straight start→target line lifted by a parabola whose
 * peak is {@link #ARC_HEIGHT} above the line at the midpoint.</p>
 *
 * <p><b>Tracking:</b> {@link #launchHoming} locks a victim — after half the
 * arc the flight bends toward it, until it dies or stays out of line of sight
 * for more than {@link #LOSE_TARGET_TICKS}; then the rocket finishes on a new
 * arc toward the last-seen point. <b>Mine</b> rockets stick where they land
 * (on terrain or inside a victim) and explode when the host dies or after
 * {@link #MINE_LIFETIME} ticks. The blast hits enemies only: never the owner
 * or the owner's summons.</p>
 */
public class SwarmRocketEntity extends Entity {

    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.defineId(SwarmRocketEntity.class, EntityDataSerializers.INT);
    /** Mine rockets flag this the moment they stick — clients blink a light. */
    private static final EntityDataAccessor<Boolean> STUCK =
            SynchedEntityData.defineId(SwarmRocketEntity.class, EntityDataSerializers.BOOLEAN);

    /** Blocks the midpoint lifts above the straight line. */
    private static final double ARC_HEIGHT = 3.5;
    /** Horizontal blocks per tick used to size the flight time. */
    private static final double FLIGHT_SPEED = 0.9;
    /** Clamp on flight duration. */
    private static final int MIN_FLIGHT_TICKS = 10;
    private static final int MAX_FLIGHT_TICKS = 45;

    /** Homing step per tick (blocks). */
    private static final double HOMING_SPEED = 0.95;
    /** Ticks without line of sight before a homing rocket gives up its victim. */
    private static final int LOSE_TARGET_TICKS = 40;
    /** Ticks a stuck mine waits before exploding on its own. */
    private static final int MINE_LIFETIME = 400;
    /** Hard kill so a rocket can't fly forever. */
    private static final int MAX_AGE = 200;

    private Vec3 start = Vec3.ZERO;
    private Vec3 target = Vec3.ZERO;
    private int flightTicks = 20;
    private int age;
    private float damage = 4.0F;
    private double radius = 2.5;
    // Mine rockets stick instead of exploding on impact.
    private boolean mine;
    private int stuckTicks;
    // Homing flights: the locked victim (entity id — server-side state) and
    // how long it's been out of line of sight.
    private int homingTargetId = -1;
    private int lostTicks;
    // The victim a mine stuck in (id) + the offset from its position, so
    // the mine follows its host.
    private int attachedId = -1;
    private Vec3 attachOffset = Vec3.ZERO;
    private UUID ownerUUID;

    public SwarmRocketEntity(EntityType<? extends SwarmRocketEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;   // collisions are traced by hand in tick()
        this.setNoGravity(true); // gravity comes from the arc, not the engine
    }

    /** Configure the arc flight. */
    public void launchAt(Player owner, Vec3 from, Vec3 point, float damage, double radius, boolean mine) {
        this.entityData.set(OWNER_ID, owner.getId());
        this.ownerUUID = owner.getUUID();
        this.start = from;
        this.target = point;
        this.damage = damage;
        this.radius = radius;
        this.mine = mine;
        this.flightTicks = computeFlightTicks(from, point);
        this.setPos(from.x, from.y, from.z);
        faceAlong(point.subtract(from).add(0, ARC_HEIGHT, 0));
    }

    /** Configure a TRACKING flight — the rocket bends toward the live victim. */
    public void launchHoming(Player owner, Vec3 from, LivingEntity victim, float damage, double radius) {
        launchHoming(owner, from, victim, damage, radius, false);
    }

    /** {@code sticky} = the rocket is a mine: it sticks where it lands
     *  instead of exploding. */
    public void launchHoming(Player owner, Vec3 from, LivingEntity victim,
                             float damage, double radius, boolean sticky) {
        launchAt(owner, from, centerOf(victim), damage, radius, sticky);
        this.homingTargetId = victim.getId();
    }

    /** Flight ticks from horizontal distance at the fixed speed, clamped. */
    private static int computeFlightTicks(Vec3 from, Vec3 to) {
        double horizontal = Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z));
        return Mth.clamp((int) Math.round(horizontal / FLIGHT_SPEED),
                MIN_FLIGHT_TICKS, MAX_FLIGHT_TICKS);
    }

    private static Vec3 centerOf(LivingEntity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(STUCK, false);
    }

    public boolean isStuck() {
        return this.entityData.get(STUCK);
    }

    public boolean isMine() {
        return this.mine;
    }

    public Player getOwnerPlayer() {
        // Resolve by the synced entity id first; on the server fall back to
        // the owner's UUID (the id changes when the player re-joins or
        // changes dimension) and refresh the synced id.
        if (this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof Player owner) {
            return owner;
        }
        if (this.ownerUUID != null && !this.level().isClientSide()) {
            Player byUuid = this.level().getPlayerByUUID(this.ownerUUID);
            if (byUuid != null) {
                this.entityData.set(OWNER_ID, byUuid.getId()); // heal for client/next read
                return byUuid;
            }
        }
        return null;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // transient combat projectile
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            clientEffects();
            return;
        }

        // A stuck mine follows its host — re-pinned to the attachment offset
        // each tick, exploding the moment the host is gone or dead.
        if (this.isStuck()) {
            if (this.attachedId >= 0) {
                if (!(this.level().getEntity(this.attachedId) instanceof LivingEntity host)
                        || !host.isAlive()) {
                    explode(this.position());
                    return;
                }
                Vec3 p = host.position().add(this.attachOffset);
                this.setPos(p.x, p.y, p.z);
            }
            // The mine explodes by itself once its lifetime runs out.
            if (++this.stuckTicks >= MINE_LIFETIME) {
                explode(this.position());
            }
            return;
        }

        if (++this.age > MAX_AGE) {
            explode(this.position());
            return;
        }

        Vec3 current = this.position();
        final Vec3 next;
        if (this.homingActive()) {
            next = homingStep(current);
        } else {
            double t = (double) this.age / Math.max(1, this.flightTicks);
            next = parabolaPoint(t);
        }

        BlockHitResult blockHit = this.level().clip(new ClipContext(
                current, next,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            Vec3 impact = blockHit.getLocation();
            if (this.mine) {
                stick(impact, next.subtract(current));   // sticks to the block, no blast yet
            } else {
                explode(impact);
            }
            return;
        }

        LivingEntity hittable = firstEntityOnPath(current, next);
        if (hittable != null) {
            if (this.mine) {
                // A mine sticks in the victim instead of exploding.
                attach(hittable, current, next.subtract(current));
            } else {
                explode(centerOf(hittable));
            }
            return;
        }

        faceAlong(next.subtract(current));
        this.setPos(next.x, next.y, next.z);

        // End of the arc: mines stick, rockets explode. (Homing rockets
        // keep chasing past the arc's end.)
        if (!this.homingActive() && this.age >= this.flightTicks) {
            if (this.mine) {
                stick(this.position(), next.subtract(current));
            } else {
                explode(this.position());
            }
        }
    }

    /** Point on the straight line lifted by a parabola peaking at the midpoint. */
    private Vec3 parabolaPoint(double t) {
        t = Mth.clamp(t, 0.0, 1.0);
        Vec3 linear = this.start.lerp(this.target, t);
        return linear.add(0, 4.0 * ARC_HEIGHT * t * (1.0 - t), 0);
    }

    /** True once a locked homing rocket is past the first half of its arc. */
    private boolean homingActive() {
        return this.homingTargetId >= 0 && this.age >= this.flightTicks / 2;
    }

    /**
     * One tick of homing flight: refresh line-of-sight memory (the victim
     * MOVES), advance toward the victim's center at {@link #HOMING_SPEED}
     * — or, on a dead/gone victim or more than {@link #LOSE_TARGET_TICKS}
     * without line of sight, restart the arc from here toward the last-seen
     * point. Returns where the rocket flies TO THIS TICK (the victim's center
     * when it is within one step).
     */
    private Vec3 homingStep(Vec3 current) {
        if (!(this.level().getEntity(this.homingTargetId) instanceof LivingEntity victim)
                || !victim.isAlive()) {
            loseTarget(current);
            return parabolaPoint((double) this.age / this.flightTicks);
        }
        // Line of sight is only checked every 5 ticks.
        if (this.age % 5 == 0) {
            boolean los = this.level()
                    .clip(new ClipContext(current, centerOf(victim),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS;
            this.lostTicks = los ? 0 : this.lostTicks + 5;
            if (this.lostTicks > LOSE_TARGET_TICKS) {
                loseTarget(current);
                return parabolaPoint((double) this.age / this.flightTicks);
            }
        }
        this.target = centerOf(victim);

        Vec3 toTarget = this.target.subtract(current);
        double dist = toTarget.length();
        if (dist < HOMING_SPEED) {
            return this.target; // arrives this tick
        }
        return current.add(toTarget.normalize().scale(HOMING_SPEED));
    }

    /** Give up on the victim: a new arc starts here toward the last-seen
     *  spot, and the usual landing logic resumes. */
    private void loseTarget(Vec3 current) {
        this.homingTargetId = -1;
        this.start = current;
        this.flightTicks = computeFlightTicks(current, this.target);
        this.age = 0;
    }

    /** Closest enemy inside the swept box of the path, or null. */
    private LivingEntity firstEntityOnPath(Vec3 from, Vec3 to) {
        Player owner = getOwnerPlayer();
        AABB sweep = new AABB(from, to).inflate(0.3);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, sweep)) {
            if (!isEnemy(owner, e)) continue;
            double d = e.distanceToSqr(from);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * A mine touched a victim: stick at the nearest point of its box and
     * remember the offset so the mine follows the host each tick.
     */
    private void attach(LivingEntity victim, Vec3 at, Vec3 incoming) {
        AABB box = victim.getBoundingBox();
        Vec3 planted = new Vec3(
                Mth.clamp(at.x, box.minX, box.maxX),
                Mth.clamp(at.y, box.minY, box.maxY),
                Mth.clamp(at.z, box.minZ, box.maxZ));
        this.attachedId = victim.getId();
        this.attachOffset = planted.subtract(victim.position());
        stick(planted, incoming);
        this.level().playSound(null, planted.x, planted.y, planted.z,
                ModSounds.SWARM_MINE_ARM.get(),
                SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /** Stick: snap to the point, orient along the incoming motion, hold still. */
    private void stick(Vec3 at, Vec3 incoming) {
        this.setPos(at.x, at.y, at.z);
        faceAlong(incoming);
        this.entityData.set(STUCK, true);
        this.stuckTicks = 0;
    }

    private void faceAlong(Vec3 dir) {
        if (dir.lengthSqr() < 1.0e-7) return;
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        this.setYRot((float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG));
        this.setXRot((float) (Mth.atan2(-dir.y, horizontal) * Mth.RAD_TO_DEG));
    }

    /** Radius damage to enemies + effects; reports hits and the blast to the owner's abilities. */
    public void explode(Vec3 at) {
        if (!(this.level() instanceof ServerLevel level) || this.isRemoved()) return;

        Player owner = getOwnerPlayer();
        boolean hitAny = false;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(this.radius))) {
            if (e.distanceToSqr(at) > this.radius * this.radius) continue;
            if (!isEnemy(owner, e)) continue;
            // Clear the i-frame window so every rocket of a volley lands,
            // not just the first.
            e.invulnerableTime = 0;
            e.hurt(level.damageSources().explosion(this, owner), this.damage);
            hitAny = true;
        }
        if (hitAny && owner instanceof ServerPlayer hitOwner) {
            SwarmAbilities.onRocketHit(hitOwner);
        }
        if (owner instanceof ServerPlayer explodingOwner) {
            SwarmAbilities.onRocketExploded(explodingOwner, at, this.damage);
        }

        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 10, 0.4, 0.3, 0.4, 0.06);
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 8, 0.4, 0.3, 0.4, 0.03);
        if (this.mine) {
            // Mines get a bigger blast: sparks, a louder boom and a camera shake.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 12, 0.5, 0.4, 0.5, 0.2);
            level.playSound(null, at.x, at.y, at.z,
                    ModSounds.SWARM_MINE_BOOM.get(),
                    SoundSource.PLAYERS, 1.0F,
                    0.9F + this.random.nextFloat() * 0.2F);
            CameraShakePacket.sendAround(level, at, 12.0, 0.9F, 10);
        } else {
            level.playSound(null, at.x, at.y, at.z,
                    ModSounds.SWARM_EXPLODE.get(),
                    SoundSource.PLAYERS, 0.55F,
                    0.9F + this.random.nextFloat() * 0.3F);
        }
        // Shockwave ring at the bang.
        VfxUtil.ringBurst(level, at, this.radius * 0.5,
                VfxUtil.dust(0xE52230, 0.9F), 0.08);

        discard();
    }

    /** True when {@code e} is a valid enemy for the {@code owner}
     *  — excludes the caster, their own summons, and filter-rule targets. */
    private static boolean isEnemy(Player owner, LivingEntity e) {
        if (!e.isAlive() || e instanceof SwarmHologramEntity) return false;
        if (owner == null) return false;
        if (e == owner) return false;
        if (SummonManager.getSummonOwner(e) == owner) return false;
        if (AttackTargetFilter.shouldSkip(owner, e)) return false;
        return true;
    }

    private static final DustParticleOptions MINE_BLINK =
            new DustParticleOptions(
                    new Vector3f(0.88F, 0.23F, 0.27F), 0.8F);

    private void clientEffects() {
        if (this.isStuck()) {
            if (this.tickCount % 10 == 0) {
                // the blink of a stuck mine (crimson).
                this.level().addParticle(MINE_BLINK,
                        this.getX(), this.getY() + 0.15, this.getZ(), 0, 0, 0);
            }
            return;
        }
        Vec3 dir = Vec3.directionFromRotation(this.getXRot(), this.getYRot());
        Vec3 nozzle = this.position().subtract(dir.scale(0.25));
        this.level().addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                nozzle.x, nozzle.y, nozzle.z,
                -dir.x * 0.02, -dir.y * 0.02, -dir.z * 0.02);
        if (this.tickCount % 2 == 0) {
            this.level().addParticle(ParticleTypes.SMOKE, nozzle.x, nozzle.y, nozzle.z, 0, 0.01, 0);
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) { }
}
