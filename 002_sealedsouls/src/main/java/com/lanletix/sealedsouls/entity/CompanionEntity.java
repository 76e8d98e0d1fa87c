/*
 * Defines a flying, owner-bound pet whose behaviour runs entirely in its server-side aiStep rather
 * than in goals. Each tick it discards itself if the owner is gone, then picks a fighter target or
 * runs a heal, looks for loot if it is a gatherer, and steers its velocity toward that target,
 * that item or a bobbing anchor beside the owner. Owner id, type ordinal, level, sitting flag and
 * a gesture counter live in synced entity data. Gestures are pulsed on the server and decoded on
 * the client into a kind and start tick. targetId and actionCooldown are shared by the fighter,
 * gatherer and healer paths. The owner's right-click feeds it, toggles sitting or pets it.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.companion.CompanionManager;
import com.lanletix.sealedsouls.companion.CompanionType;
import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Permanent pet. Hovers near its owner; never wanders off unsupervised.
 *
 * Behaviour by {@link CompanionType.Role}:
 *  • FIGHTER  — assists the owner's combat by hitting whatever the owner hit
 *               (or was hit by), staying in melee range instead of standing out
 *               of the fight. Skipped entirely while the companion is sitting.
 *  • HEALER   — periodically heals the owner while they're in combat.
 *  • GATHERER — sweeps nearby dropped loot into the owner's inventory.
 *
 * Players interact via right-click: food heals it, sneaking toggles follow/stay,
 * a plain click pets it.
 */
public class CompanionEntity extends PathfinderMob implements OwnableEntity {

    /**
     * Owner UUID, empty until setup runs; while it is empty, getOwner returns null and the next
     * server aiStep discards the entity.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Holds the CompanionType ordinal, not the type itself; getCompanionType maps out-of-range
     * values to FOX_SPIRIT.
     */
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * While true, aiStep chooses no fighter or gather target and move only damps the current
     * velocity.
     */
    private static final EntityDataAccessor<Boolean> SITTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Gesture event for the animator: bumped counter in bits 0-15, kind in bits 16-31. */
    private static final EntityDataAccessor<Integer> GESTURE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * Gesture kinds, packed into the upper 16 bits of GESTURE by gesture().
     */
    public static final int GESTURE_ATTACK = 1;
    public static final int GESTURE_HEAL = 2;
    public static final int GESTURE_PET = 3;
    public static final int GESTURE_PICKUP = 4;

    private static final double TELEPORT_DISTANCE = 20.0;
    /** Flight-controller speed cap per tick. */
    private static final double MAX_SPEED = 0.7;
    /**
     * Used both as the follow-range attribute and as valid()'s cutoff: a target more than 16
     * blocks from the owner (256 squared) is dropped.
     */
    private static final double TARGET_RANGE = 16.0;
    /**
     * Ticks between strikes; since actionCooldown counts down once per aiStep, a fighter hits at
     * most once every 20 ticks.
     */
    private static final int ATTACK_INTERVAL = 20;
    private static final int HEAL_INTERVAL = 40;
    /**
     * The owner counts as in combat if they hurt a mob, or were hurt by one, within the last 160
     * ticks.
     */
    private static final int COMBAT_WINDOW = 160;
    /**
     * The gatherer runs its entity query only on ticks where tickCount is a multiple of 10.
     */
    private static final int GATHER_SCAN_INTERVAL = 10;

    /**
     * Ticks left before the next strike or heal; strike and tickHealer set it, and aiStep lowers
     * it by one per server tick.
     */
    private int actionCooldown;
    /** Cached entity-id of whatever we're sticking to (combat target or loot). -1 = none. Avoids a world scan every tick. */
    private int targetId = -1;
    /**
     * Server-side 16-bit counter, so each gesture writes a new GESTURE value even when the same
     * kind repeats.
     */
    private int gesture;
    /** Client-only: kind + start tick of the most recent gesture, read by the renderer for a one-shot action. */
    public int gestureKind;
    /**
     * Client tick at which the last GESTURE change arrived; the -1000 default lies far before any
     * real tickCount.
     */
    public int gestureStart = -1000;

    /**
     * Gravity is off and xpReward is zero, so the companion floats and gives no experience on
     * death.
     */
    public CompanionEntity(EntityType<? extends CompanionEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // No wall collision — we steer with direct velocity.
        this.noPhysics = true;
        this.xpReward = 0;
    }

    /**
     * Base attributes; setup overwrites MAX_HEALTH per type and level.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, TARGET_RANGE);
    }

    /**
     * Defaults are no owner, type ordinal 0, level 1, not sitting and gesture 0.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(OWNER, Optional.empty());
        b.define(TYPE, 0);
        b.define(LEVEL, 1);
        b.define(SITTING, false);
        b.define(GESTURE, 0);
    }

    @Override
    protected void registerGoals() {
        // Behaviour is driven manually in aiStep.
    }

    // ---- setup & accessors ----

    public void setup(Player owner, CompanionType type, int level) {
        // Health is filled last, after max health is set from type.health(level), so it lands on
        // the new maximum rather than the old base value of 20.
        this.entityData.set(OWNER, Optional.of(owner.getUUID()));
        this.entityData.set(TYPE, type.ordinal());
        this.entityData.set(LEVEL, level);
        AttributeInstance hp = this.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(type.health(level));
        this.setHealth(this.getMaxHealth());
    }

    /** Refresh the synced visual identity without re-running spawn logic. */
    public void setPreview(CompanionType type, int level) {
        // Changes only the synced type and level; owner, health and attributes are left as they
        // are.
        this.entityData.set(TYPE, type.ordinal());
        this.entityData.set(LEVEL, level);
    }

    public CompanionType getCompanionType() {
        // An out-of-range ordinal, such as a negative value, yields FOX_SPIRIT instead of
        // throwing.
        int i = entityData.get(TYPE);
        CompanionType[] all = CompanionType.values();
        return i >= 0 && i < all.length ? all[i] : CompanionType.FOX_SPIRIT;
    }

    public int getCompanionLevel() { return entityData.get(LEVEL); }
    public boolean isSitting() { return entityData.get(SITTING); }

    @Override
    public UUID getOwnerUUID() { return entityData.get(OWNER).orElse(null); }

    @Override
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        // Only players in this level are searched, so an owner who is offline or in another
        // dimension yields null.
        return id == null ? null : level().getPlayerByUUID(id);
    }

    /** Damage per strike / heal amount / pickup radius, scaled by type and level. */
    private float power() {
        // This one value serves as strike damage, heal amount and gather radius.
        return getCompanionType().power(getCompanionLevel());
    }

    // ---- tick ----

    /** Pulse the gesture channel; the client picks up the change in {@link #onSyncedDataUpdated}. */
    private void gesture(int kind) {
        // The counter wraps from 65535 to 0 and the kind sits above it; a heal at counter 5 gives
        // (2 << 16) | 5 = 131077.
        gesture = (gesture + 1) & 0xFFFF;
        entityData.set(GESTURE, (kind << 16) | gesture);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the client records the gesture; shifting right by 16 drops the counter and keeps
        // the kind, e.g. 131077 >> 16 = 2.
        if (key == GESTURE && level().isClientSide()) {
            gestureKind = entityData.get(GESTURE) >> 16;
            gestureStart = tickCount;
        }
    }

    @Override
    public void aiStep() {
        // noPhysics is set again every tick before the parent step runs, so movement keeps
        // ignoring block collision.
        this.noPhysics = true;
        super.aiStep();
        // Everything below runs on the server only; the client just receives position and synced
        // data.
        if (level().isClientSide()) return;

        // The companion is discarded when its owner is not a player found in this level or is
        // dead; because shouldBeSaved is false, it is never written to disk either.
        if (!(getOwner() instanceof Player owner) || !owner.isAlive() || owner.level() != level()) {
            this.discard();
            return;
        }

        if (actionCooldown > 0) actionCooldown--;

        LivingEntity target = null;
        // A FIGHTER picks a target only while not sitting, but a HEALER still heals while sitting,
        // because tickHealer never reads the flag.
        switch (getCompanionType().role) {
            case FIGHTER -> target = isSitting() ? null : fighterTarget(owner);
            case HEALER -> tickHealer(owner);
            default -> { }
        }
        // Only a GATHERER that is not sitting looks for loot; for every other role, item stays
        // null.
        ItemEntity item = (getCompanionType().role == CompanionType.Role.GATHERER && !isSitting())
                ? gatherTarget(owner) : null;

        // Direct flight steering: set velocity toward the goal instead of relying
        // on the pathfinder.
        Vec3 goal;
        // Goal priority: sitting stops it, then a combat target, then loot, otherwise the anchor
        // beside the owner.
        if (isSitting()) {
            goal = null;
        } else if (target != null) {
            // It aims at 60% of the target's height and hovers 1.1 blocks away on the side it
            // already occupies; if the two points lie within 0.01 blocks, a fixed +X offset avoids
            // normalizing a zero vector.
            Vec3 to = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Vec3 off = position().subtract(to);
            goal = to.add(off.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : off.normalize().scale(1.1));
            // A strike needs the aim point within 2.6 blocks (a distance of 2.5 gives 6.25 < 6.76)
            // and an expired cooldown.
            if (distanceToSqr(to) < 2.6 * 2.6 && actionCooldown <= 0) strike(owner, target);
        } else if (item != null) {
            goal = item.position().add(0, 0.3, 0);
            // Pickup happens within about 1.1 blocks (squared distance under 1.2) of a point 0.3
            // above the item.
            if (distanceToSqr(goal) < 1.2) pickUp(owner, item);
        } else {
            goal = anchor(owner);
        }
        move(owner, goal);
        // The companion faces its target or item; with neither, it takes the owner's look
        // direction.
        face(owner, target != null ? target.position() : item != null ? item.position() : null);
    }

    /** Slow "idle bob and weave" position — companion floats behind & above the owner's shoulder. */
    private Vec3 anchor(Player owner) {
        // fwd and right are unit vectors from the owner's yaw; at yaw 0, fwd is (0,0,1) and right
        // is (-1,0,0).
        float yaw = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // t grows by 0.05 per tick, so the ±0.2 sideways sway repeats about every 126 ticks
        // (2π/0.05), and the ±0.15 vertical bob runs 1.3 times faster.
        double t = tickCount * 0.05;
        // The result sits 1.75 to 2.05 blocks above the owner's feet, 0.7 behind and 0.8 to 1.2 to
        // the side.
        return owner.position()
                .add(0, 1.9 + Math.sin(t * 1.3) * 0.15, 0)
                .subtract(fwd.scale(0.7))
                .add(right.scale(1.0 + Math.sin(t) * 0.2));
    }

    /**
     * Flight controller: fly toward the goal by easing the current velocity toward
     * a per-tick target. Far out of range → snap behind the owner instead of
     * an unbounded chase.
     */
    private void move(Player owner, Vec3 goal) {
        if (goal == null) {
            // Sitting: damp to a gentle stop.
            setDeltaMovement(getDeltaMovement().scale(0.6));
            return;
        }
        // Beyond 20 blocks from the owner (400 squared), it jumps straight to the anchor and
        // clears velocity, even when the goal was a target or an item.
        if (distanceToSqr(owner) > 400.0) {
            Vec3 a = anchor(owner);
            teleportTo(a.x, a.y, a.z);
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Desired velocity is a quarter of the remaining gap, capped at MAX_SPEED: a goal 2 blocks
        // away gives 0.5, and one 4 blocks away gives 1.0, capped to 0.7.
        Vec3 pull = goal.subtract(position()).scale(0.25);
        if (pull.length() > MAX_SPEED) pull = pull.normalize().scale(MAX_SPEED);
        // Keeping 40% of the old velocity and adding 60% of the pull smooths turns; under a
        // constant pull the velocity converges to the pull.
        setDeltaMovement(getDeltaMovement().scale(0.4).add(pull.scale(0.6)));
    }

    private void face(Player owner, Vec3 at) {
        Vec3 d = at != null ? at.subtract(position()) : owner.getLookAngle();
        // atan2(-x, z) gives the yaw where 0 faces +Z, and rotation, body and head are all set to
        // that same value.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    // ---- fighter assist ----

    private LivingEntity fighterTarget(Player owner) {
        // A cached target is reused while it is still a living entity that passes valid();
        // otherwise a new one is chosen.
        LivingEntity cur = level().getEntity(targetId) instanceof LivingEntity e && valid(owner, e) ? e : null;
        if (cur != null) return cur;

        // It prefers the mob the owner hurt within the last 100 ticks, then falls back to whatever
        // last hurt the owner.
        LivingEntity hit = owner.getLastHurtMob();
        if (hit != null && owner.tickCount - owner.getLastHurtMobTimestamp() < 100 && valid(owner, hit)) {
            cur = hit;
        }
        if (cur == null) {
            LivingEntity by = owner.getLastHurtByMob();
            if (by != null && valid(owner, by)) cur = by;
        }
        // Caches the choice, or -1 when nothing qualifies, so the next tick skips the search if
        // the target is still valid.
        targetId = cur == null ? -1 : cur.getId();
        return cur;
    }

    private boolean valid(Player owner, LivingEntity e) {
        // Rejects dead entities, the owner, itself and every CompanionEntity, including other
        // players' companions.
        if (!e.isAlive() || e == owner || e == this || e instanceof CompanionEntity) return false;
        if (e.distanceToSqr(owner) > TARGET_RANGE * TARGET_RANGE) return false;
        // Summons owned by this player are excluded, and AttackTargetFilter makes the final
        // decision.
        if (SummonManager.getSummonOwner(e) == owner) return false;
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    private void strike(Player owner, LivingEntity target) {
        // Resets the cooldown, then deals power() as mob-attack damage attributed to this
        // companion.
        actionCooldown = ATTACK_INTERVAL;
        target.hurt(damageSources().mobAttack(this), power());
        gesture(GESTURE_ATTACK);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.6), target.getZ(),
                    1, 0, 0, 0, 0);
        }
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.FOX_BITE, SoundSource.NEUTRAL, 0.7f, 1.4f);
    }

    // ---- healer ----

    private void tickHealer(Player owner) {
        // Does nothing while on cooldown or when the owner is already at full health.
        if (actionCooldown > 0 || owner.getHealth() >= owner.getMaxHealth()) return;
        boolean inCombat = owner.tickCount - owner.getLastHurtByMobTimestamp() < COMBAT_WINDOW
                || owner.tickCount - owner.getLastHurtMobTimestamp() < COMBAT_WINDOW;
        // Heals only while the owner is in combat and within 10 blocks (100 squared).
        if (!inCombat || distanceToSqr(owner) > 100) return;

        actionCooldown = HEAL_INTERVAL;
        owner.heal(power());
        gesture(GESTURE_HEAL);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, owner.getX(), owner.getY(1.0), owner.getZ(),
                    6, 0.3, 0.3, 0.3, 0);
            sl.sendParticles(ParticleTypes.HEART, getX(), getY(0.8), getZ(), 1, 0.1, 0.1, 0.1, 0);
        }
    }

    // ---- gatherer (drop magnet into owner's inventory) ----

    private ItemEntity gatherTarget(Player owner) {
        // Keeps a cached item while it is alive and inside the power-based radius around the
        // owner.
        if (level().getEntity(targetId) instanceof ItemEntity it && it.isAlive()
                && it.distanceToSqr(owner) < radiusSq()) {
            return it;
        }
        targetId = -1;

        // Between scans it returns null, so for up to 9 ticks the goal falls back to the anchor.
        if (tickCount % GATHER_SCAN_INTERVAL != 0) return null;

        double r = Math.sqrt(radiusSq());
        // Searches a box around the owner inflated by the radius, skipping items still on pickup
        // delay and items whose owner is this player.
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class, owner.getBoundingBox().inflate(r),
                it -> it.isAlive() && !it.hasPickUpDelay() && it.getOwner() != owner);
        // Picks the item nearest the companion, not the one nearest the owner.
        ItemEntity best = items.stream()
                .min(Comparator.comparingDouble(it -> it.distanceToSqr(this))).orElse(null);
        if (best != null) targetId = best.getId();
        return best;
    }

    private double radiusSq() {
        // The pickup radius equals power(); squaring it lets callers compare squared distances
        // directly.
        double r = power();
        return r * r;
    }

    private void pickUp(Player owner, ItemEntity item) {
        ItemStack stack = item.getItem();
        int before = stack.getCount();
        // Inserting a copy leaves the dropped stack untouched until it is known how much fit.
        ItemStack copy = stack.copy();
        // If add fails and nothing was taken, the item is abandoned; a partial insert falls
        // through, leaving the remainder on the ground.
        if (!owner.getInventory().add(copy) && copy.getCount() == before) {
            targetId = -1;
            return;
        }
        if (copy.isEmpty()) item.discard();
        else item.setItem(copy);
        targetId = -1;
        gesture(GESTURE_PICKUP);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.4f, 1.6f);
    }

    // ---- interaction: feed / follow-stay toggle / pet ----

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the owner gets a response; everyone else passes.
        if (!player.getUUID().equals(getOwnerUUID())) return InteractionResult.PASS;

        ItemStack held = player.getItemInHand(hand);
        // Let name tags fall through to their own handling.
        if (held.is(Items.NAME_TAG)) return InteractionResult.PASS;

        // The client reports success at once; feeding, sitting and petting run only on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        FoodProperties food = held.get(DataComponents.FOOD);
        // Food is eaten only when the companion is hurt; at full health a held food falls through
        // to the sit toggle or petting. Nutrition 6 heals 8.
        if (food != null && getHealth() < getMaxHealth()) {
            // Feeding heals by the food's nutrition plus two.
            heal(2 + food.nutrition());
            // Players with instabuild keep the item.
            if (!player.getAbilities().instabuild) held.shrink(1);
            gesture(GESTURE_PET);
            ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, getX(), getY(0.8), getZ(),
                    3, 0.2, 0.2, 0.2, 0);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.6f, 1.5f);
            return InteractionResult.SUCCESS;
        }

        // A sneak-click flips SITTING and shows the stay or follow message on the action bar.
        if (player.isShiftKeyDown()) {
            boolean sit = !isSitting();
            entityData.set(SITTING, sit);
            player.displayClientMessage(Component.translatable(
                    sit ? "message.sealedsouls.companion.stay" : "message.sealedsouls.companion.follow"), true);
            return InteractionResult.SUCCESS;
        }

        // Plain click → affection: a heart burst, a happy chirp and the pet gesture.
        gesture(GESTURE_PET);
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, getX(), getY(0.9), getZ(),
                4, 0.25, 0.2, 0.25, 0);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundSource.NEUTRAL, 0.6f, 1.3f);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Owner hitting their own companion: ignore.
        if (source.getEntity() != null && source.getEntity().getUUID().equals(getOwnerUUID())) return false;
        // No fall or in-wall damage.
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.IN_WALL)) return false;
        // All other damage goes through the normal path.
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // After normal death handling, the server notifies CompanionManager, but only if the owner
        // is still a player in this level.
        super.die(source);
        if (!level().isClientSide() && getOwner() instanceof Player owner) {
            CompanionManager.onCompanionDied(owner, this);
        }
    }

    // ---- misc ----

    @Override
    protected boolean shouldDropLoot() { return false; }

    /**
     * It is not pushed and pushes nothing, so collisions never add to the velocity set by move.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity e) { }

    /**
     * It never despawns by distance and is never saved, so its lifetime depends on the owner
     * checks in aiStep.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public boolean shouldBeSaved() { return false; }
}
