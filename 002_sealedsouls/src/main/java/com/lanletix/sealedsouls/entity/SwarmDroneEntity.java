package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.SwarmAbilities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A hovering drone that flies in formation behind its owner. The rocket module fires
 * homing rockets at nearby targets; the repair module heals the owner and its sibling
 * drones; the shield module holds charges that soak hits and recharge after a delay.
 *
 * <p>Drones can't be hurt by their owner and teleport back to their formation slot when
 * they fall too far behind.
 *
 * <p>Lifetime is timed; when it runs out, or the owner is gone, the drone vanishes in a
 * puff of smoke.
 */
public class SwarmDroneEntity extends Mob {

    /** The module a drone runs, fixed at deploy time. */
    public enum Module {
        ROCKET,
        REPAIR,
        SHIELD;

        /** The module after stepping {@code step} rounds forward, wrapping. */
        public Module next(int step) {
            Module[] all = values();
            return all[Math.floorMod(ordinal() + step, all.length)];
        }
    }

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(SwarmDroneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Ordinal of the deployed {@link Module}. */
    private static final EntityDataAccessor<Integer> MODULE =
            SynchedEntityData.defineId(SwarmDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SHIELD_CHARGES =
            SynchedEntityData.defineId(SwarmDroneEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks after spawning during which the drone is not yet operational — module
     * actions stay locked until this period has passed.
     */
    public static final int DEPLOY_TICKS = 20;

    /** Beyond this distance the drone snaps back to its formation slot. */
    private static final double TELEPORT_DISTANCE = 24.0;
    /** Cap on follow speed; the drone flies toward its anchor no faster than this (blocks/tick). */
    private static final double MAX_SPEED = 0.9;
    private static final double TARGET_RANGE = 16.0;
    private static final int FIRE_INTERVAL = 40;   // 2s between rockets
    private static final int REPAIR_INTERVAL = 20; // 1s between heals
    private static final double REPAIR_RANGE = 8.0;
    private static final float REPAIR_OWNER = 1.0F;  // half a heart per beat on the owner
    private static final float REPAIR_DRONE = 0.5F;  // half of that on sibling drones

    /** Ticks after depletion before the shield drone regains its barrier. */
    private static final int SHIELD_RECHARGE_TICKS = 300;

    // -- Fixed local-space offsets on each drone's body. --
    /** Lateral distance of each side supporter from the centerline. */
    private static final double SIDE_POD_OFFSET = 0.36;
    /** Height of the supporter pods above the body origin. */
    private static final double SIDE_POD_HEIGHT = 0.19;
    /** How far ahead of the body origin the supporter pods sit. */
    private static final double SIDE_POD_FORWARD = 0.16;

    /** World ticks remaining until the drone poofs out of existence. */
    private int lifeTicks = 1200;
    private int fireCooldown = FIRE_INTERVAL;
    private int repairCooldown = REPAIR_INTERVAL;
    /** Entity id of the current rocket target (-1 = none). */
    private int targetId = -1;
    /** Tick at which a depleted shield module regains its barrier (-1 = not depleted). */
    private int shieldRechargeAt = -1;
    /** Which supporter pod fires next — the two alternate like a gunship. */
    private boolean fireFromLeft;
    /** When non-null the drone is kamikaze-diving to this point for a self-destruct blast. */
    private net.minecraft.world.phys.Vec3 diveTarget;
    private float diveDamage;
    private double diveRadius;
    private int diveTicks;
    /** Kamikaze dive tuning. */
    private static final double DIVE_SPEED = 1.25;
    private static final int DIVE_MAX_TICKS = 60;

    public SwarmDroneEntity(EntityType<? extends SwarmDroneEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, TARGET_RANGE);
    }

    /** Binds this drone to its owner and assigns its module and lifetime. */
    public void setup(Player owner, Module module, int lifeTicks) {
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        this.entityData.set(MODULE, module.ordinal());
        this.lifeTicks = lifeTicks;
        if (module == Module.SHIELD) refillShield();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(MODULE, Module.ROCKET.ordinal());
        builder.define(SHIELD_CHARGES, 0);
    }

    @Override
    protected void registerGoals() {
        // Hand-rolled formation flight + firing; no flying-navigation goals needed.
    }

    public Module getModule() {
        int ordinal = this.entityData.get(MODULE);
        return ordinal >= 0 && ordinal < Module.values().length ? Module.values()[ordinal] : Module.ROCKET;
    }

    /**
     * Whether the deploy period has passed. Module actions — rocket fire, repair beats
     * and shield soaking — stay inert until then; the drone still follows its owner
     * meanwhile.
     */
    public boolean isModuleReady() {
        return this.tickCount >= DEPLOY_TICKS;
    }

    /** Whether a shield drone still has a barrier to soak hits. */
    public boolean hasShieldCharge() {
        return isModuleReady() && this.entityData.get(SHIELD_CHARGES) > 0;
    }

    /** How many hits the shield module can still soak (0 = depleted; only meaningful for shield drones). */
    public int getShieldCharges() {
        return this.entityData.get(SHIELD_CHARGES);
    }

    /** Spends one shield charge; when the last one goes, the barrier recharges after a delay. */
    public void consumeShieldCharge() {
        int remaining = Math.max(0, this.entityData.get(SHIELD_CHARGES) - 1);
        this.entityData.set(SHIELD_CHARGES, remaining);
        if (remaining == 0) this.shieldRechargeAt = this.tickCount + SHIELD_RECHARGE_TICKS;
    }

    /** Refills the barrier with one or two charges and clears any pending recharge. */
    private void refillShield() {
        this.entityData.set(SHIELD_CHARGES, 1 + this.random.nextInt(2));
        this.shieldRechargeAt = -1;
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public Player getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : this.level().getPlayerByUUID(id);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (this.level().isClientSide()) return;

        Player owner = getOwner();
        if (owner == null || !owner.isAlive() || --this.lifeTicks <= 0) {
            poofAndDiscard();
            return;
        }

        if (this.diveTarget != null) {
            tickDive(owner);
            return;
        }

        followOwner(owner);
        faceSomething(owner);
        if (!isModuleReady()) return;

        switch (getModule()) {
            case ROCKET -> tickRocket(owner);
            case REPAIR -> tickRepair(owner);
            case SHIELD -> tickShield(owner);
        }
    }

    // ------------------------------------------------------------------ movement

    private void followOwner(Player owner) {
        Vec3 goal = anchorPoint(owner);
        if (distanceToSqr(goal) > TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
            teleportTo(goal.x, goal.y, goal.z);
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Pure kinematic pursuit: pull a fixed fraction of the remaining distance,
        // capped at MAX_SPEED, so the drone eases into its anchor without overshooting.
        Vec3 pull = goal.subtract(position()).scale(0.3);
        if (pull.length() > MAX_SPEED) pull = pull.normalize().scale(MAX_SPEED);
        setDeltaMovement(pull);
    }

    /**
     * A hover point behind and above the owner. The first two slots sit out to either
     * side; any further drones spread along a ring behind and above them — no fixed cap.
     */
    private Vec3 anchorPoint(Player owner) {
        float rad = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
        Vec3 right = new Vec3(-Mth.cos(rad), 0.0, -Mth.sin(rad));
        int slot = indexAmongOwnerDrones(owner);
        Vec3 base = owner.position().add(0, 1.95, 0).subtract(forward.scale(0.55));
        if (slot < 2) {
            double side = slot == 0 ? 1.0 : -1.0;
            return base.add(right.scale(side * 0.95));
        }
        // Further drones are placed around a ring behind the first two.
        int ring = slot - 2;
        double angle = ring * (Math.PI / 3);
        Vec3 center = base.add(0, 0.45, 0).subtract(forward.scale(0.7));
        return center.add(right.scale(Math.cos(angle) * 1.1))
                .add(0, Math.sin(angle) * 0.5, 0);
    }

    /** Stable 0-based slot of this drone among its owner's drones (by entity id). */
    private int indexAmongOwnerDrones(Player owner) {
        java.util.List<SwarmDroneEntity> mine = new java.util.ArrayList<>(SwarmAbilities.getDrones(owner));
        mine.sort(java.util.Comparator.comparingInt(Entity::getId));
        return Math.max(0, mine.indexOf(this));
    }

    /** Points the drone's nose at its combat target, otherwise along its owner's facing. */
    private void faceSomething(Player owner) {
        LivingEntity target = currentTarget();
        float yaw;
        if (target != null) {
            net.minecraft.world.phys.Vec3 d = target.position().subtract(position());
            yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        } else {
            yaw = owner.getYRot();
        }
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    private LivingEntity currentTarget() {
        return this.level().getEntity(this.targetId) instanceof LivingEntity le && le.isAlive() ? le : null;
    }

    // ----------------------------------------------------------- kamikaze dive

    /** Command the drone to dive to a point and self-destruct there. */
    public void commandDive(net.minecraft.world.phys.Vec3 point, float damage, double radius) {
        this.diveTarget = point;
        this.diveDamage = damage;
        this.diveRadius = radius;
        this.diveTicks = 0;
    }

    /** Whether the drone is currently mid-dive toward a kamikaze target. */
    public boolean isDiving() {
        return this.diveTarget != null;
    }

    /** Server-side: fly straight at the dive point, detonate on arrival / collision / timeout. */
    private void tickDive(Player owner) {
        net.minecraft.world.phys.Vec3 toGoal = this.diveTarget.subtract(position());
        boolean arrived = toGoal.lengthSqr() < 1.0;
        boolean collided = this.horizontalCollision || this.verticalCollision;
        if (arrived || collided || ++this.diveTicks > DIVE_MAX_TICKS) {
            diveExplode(owner);
            return;
        }
        net.minecraft.world.phys.Vec3 step = toGoal.normalize().scale(DIVE_SPEED);
        setDeltaMovement(step);
        float yaw = (float) (Mth.atan2(-step.x, step.z) * Mth.RAD_TO_DEG);
        setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 0.3, getZ(),
                    2, 0.1, 0.1, 0.1, 0.01);
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.3, getZ(), 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** Detonate: damage eligible entities in the blast radius, play effects, then discard. */
    private void diveExplode(Player owner) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        net.minecraft.world.phys.Vec3 at = position().add(0, 0.3, 0);
        // Hurt everything in the sphere except this drone, the owner, their summons,
        // holograms, and entities the owner's target filter skips.
        java.util.List<LivingEntity> inRadius = sl.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(at, at).inflate(diveRadius));
        for (LivingEntity e : inRadius) {
            if (e == this || e == owner || !e.isAlive()) continue;
            if (e instanceof SwarmHologramEntity) continue;
            if (e.distanceToSqr(at) > diveRadius * diveRadius) continue;
            if (com.lanletix.sealedsouls.summon.SummonManager.getSummonOwner(e) == owner) continue;
            if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(owner, e)) continue;
            e.hurt(sl.damageSources().explosion(this, owner), diveDamage);
        }
        // Dust shockwave ring at the blast.
        com.lanletix.sealedsouls.vfx.VfxUtil.shockwave(sl, at, diveRadius, 7,
                com.lanletix.sealedsouls.vfx.VfxUtil.dust(0xE52230, 1.2f));
        sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 30, 0.8, 0.8, 0.8, 0.3);
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 20, 0.7, 0.7, 0.7, 0.08);
        sl.playSound(null, at.x, at.y, at.z,
                com.lanletix.sealedsouls.ModSounds.SWARM_MINE_BOOM.get(), SoundSource.PLAYERS, 1.0F, 1.1F);
        com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(sl, at, 12.0, 0.7f, 9);
        discard();
    }

    // --------------------------------------------------------------- ROCKET module

    private void tickRocket(Player owner) {
        if (this.tickCount % 10 == 0) {
            LivingEntity target = findTarget(owner);
            this.targetId = target == null ? -1 : target.getId();
        }
        if (--this.fireCooldown > 0) return;

        LivingEntity target = currentTarget();
        if (target == null) {
            this.fireCooldown = 5; // nothing to shoot; check again soon
            return;
        }
        this.fireCooldown = FIRE_INTERVAL;

        SwarmRocketEntity rocket = ModEntities.SWARM_ROCKET.get().create(this.level());
        if (rocket == null) return;
        // Launch from whichever side supporter pod is up, so they alternate like a gunship.
        Vec3 from = sidePod();
        rocket.launchHoming(owner, from, target, SwarmAbilities.droneRocketDamage(owner), 1.5);
        this.level().addFreshEntity(rocket);
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 2, 0.03, 0.03, 0.03, 0.01);
        }
        this.level().playSound(null, from.x, from.y, from.z,
                ModSounds.SWARM_LAUNCH.get(), SoundSource.PLAYERS, 0.35F, 1.25F);
    }

    /** World position of the next side supporter pod to fire (alternates left/right). */
    private Vec3 sidePod() {
        float rad = this.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
        Vec3 right = new Vec3(-Mth.cos(rad), 0.0, -Mth.sin(rad));
        this.fireFromLeft = !this.fireFromLeft;
        double side = this.fireFromLeft ? -SIDE_POD_OFFSET : SIDE_POD_OFFSET;
        return position().add(0, SIDE_POD_HEIGHT, 0)
                .add(forward.scale(SIDE_POD_FORWARD))
                .add(right.scale(side));
    }

    /** Nearest attackable entity in range with line of sight (owner and their summons skipped). */
    private LivingEntity findTarget(Player owner) {
        LivingEntity best = null;
        double bestDistSq = TARGET_RANGE * TARGET_RANGE;
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(TARGET_RANGE))) {
            if (e == this || e == owner || !e.isAlive()) continue;
            if (e instanceof SwarmHologramEntity) continue;
            if (com.lanletix.sealedsouls.summon.SummonManager.getSummonOwner(e) == owner) continue;
            if (!com.lanletix.sealedsouls.summon.SummonManager.shouldAttack(this, e)) continue;
            // Respect the owner's target filter.
            if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(owner, e)) continue;
            double dist = distanceToSqr(e);
            if (dist >= bestDistSq || !hasClearShot(e)) continue;
            bestDistSq = dist;
            best = e;
        }
        return best;
    }

    /** Only shoot targets with a clear line of sight through block colliders. */
    private boolean hasClearShot(LivingEntity e) {
        Vec3 from = position().add(0, getBbHeight() * 0.7, 0);
        Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0);
        net.minecraft.world.level.ClipContext clip = new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this);
        return this.level().clip(clip).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // --------------------------------------------------------------- REPAIR module

    private void tickRepair(Player owner) {
        if (--this.repairCooldown > 0) return;
        this.repairCooldown = REPAIR_INTERVAL;
        if (!(this.level() instanceof ServerLevel sl)) return;

        if (this.distanceTo(owner) <= REPAIR_RANGE && owner.getHealth() < owner.getMaxHealth()) {
            owner.heal(REPAIR_OWNER);
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, owner.getX(),
                    owner.getY() + 1.0, owner.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
        }
        for (SwarmDroneEntity sibling : SwarmAbilities.getDrones(owner)) {
            if (sibling != this && sibling.getHealth() < sibling.getMaxHealth()) {
                sibling.heal(REPAIR_DRONE);
            }
        }
    }

    // --------------------------------------------------------------- SHIELD module

    private void tickShield(Player owner) {
        // A depleted shield regains its barrier once the recharge delay has passed.
        if (this.shieldRechargeAt >= 0 && this.tickCount >= this.shieldRechargeAt) {
            refillShield();
            if (this.level() instanceof ServerLevel recharged) {
                recharged.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.3, getZ(), 12, 0.25, 0.2, 0.25, 0.15);
            }
            this.level().playSound(null, getX(), getY(), getZ(), ModSounds.SWARM_SHIELD_BLOCK.get(),
                    SoundSource.PLAYERS, 0.4F, 1.5F);
        }

        // While charged, draw a band of electric sparks in front of the owner.
        if (getShieldCharges() <= 0) return;
        if (this.tickCount % 8 != 0 || !(this.level() instanceof ServerLevel sl)) return;
        float rad = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
        Vec3 right = new Vec3(-Mth.cos(rad), 0.0, -Mth.sin(rad));
        Vec3 arc = owner.position().add(0, 1.1, 0).add(forward.scale(1.1));
        // Five points along a shallow arc, curving back toward the owner at the ends.
        for (int i = -2; i <= 2; i++) {
            Vec3 p = arc.add(right.scale(i * 0.35)).subtract(forward.scale(Math.abs(i) * 0.08));
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.0, 0.25, 0.0, 0.0);
        }
    }

    // ------------------------------------------------------------------ overrides

    @Override
    public void travel(Vec3 input) {
        // Pure flight: integrate motion and bleed off drift, ignoring the input vector.
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.91));
    }

    /** The owner can't hurt their own drones. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return ownerProof(source) ? false : super.hurt(source, amount);
    }

    /** Drones hold formation — they can't be shoved by the player or each other. */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // Drones don't push other entities.
    }

    private boolean ownerProof(DamageSource source) {
        UUID ownerId = getOwnerUUID();
        return ownerId != null && source.getEntity() instanceof Player p
                && ownerId.equals(p.getUUID());
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Smoke puff — purely cosmetic, the drone just vanishes. */
    private void poofAndDiscard() {
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 0.3, getZ(), 8, 0.2, 0.2, 0.2, 0.02);
        }
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}
