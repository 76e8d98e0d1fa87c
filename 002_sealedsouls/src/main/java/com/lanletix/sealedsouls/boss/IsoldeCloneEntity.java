/*
 * A mirror-image minion that the boss puppets, with no AI goals of its own. On every server tick
 * it discards itself if the owner set by bind is no longer alive. Otherwise it steers toward the
 * point mirrored through the arena centre and faces a target. It also counts down its animation
 * and any queued echo. echo() stores a spell that castEcho fires ECHO_DELAY ticks later at
 * ECHO_POWER, and the spell id goes into synced DATA_ANIM, which clients timestamp to time the
 * animation.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Isolde's mirror image. It hovers at the mirrored position across the arena
 * centre and <b>echoes</b> a queued spell with a weaker version after a short
 * delay.
 *
 * <p>It is discarded as soon as its owning Isolde is gone or dead.</p>
 */
public class IsoldeCloneEntity extends Monster implements IsoldeAnimated, IsoldeMinion {

    /**
     * Spell id of the current animation, where 0 means idle; on change, clients record the tick it
     * started.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM =
            SynchedEntityData.defineId(IsoldeCloneEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks from echo() to the cast: pendingIn starts at 20 and is decremented once per tick, so a
     * spell queued at tick 100 fires at tick 120.
     */
    public static final int ECHO_DELAY = 20;
    /** A clone's echo is weaker than the original. */
    public static final float ECHO_POWER = 0.6f;

    /**
     * Set only by bind and never saved, since shouldBeSaved returns false.
     */
    private UUID owner;

    // Deferred echo.
    private int pendingSpell = 0;
    /**
     * Counted down only while pendingSpell is nonzero.
     */
    private int pendingIn;
    private LivingEntity pendingTarget;
    /**
     * Target position captured at queue time, so the circle echo lands where the target stood
     * rather than where it moved.
     */
    private Vec3 pendingPos;

    /**
     * Server ticks left before DATA_ANIM is reset to 0.
     */
    private int animLeft;
    /**
     * Client tickCount at the last DATA_ANIM change; it is the zero point for getAnimTicks.
     */
    private int animStartClient;

    public IsoldeCloneEntity(EntityType<? extends IsoldeCloneEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed and full knockback resistance leave tick's steering as the only
        // thing that moves it.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0);
    }

    /** Tie this clone to the boss it mirrors. */
    public void bind(IsoldeEntity isolde) {
        this.owner = isolde.getUUID();
    }

    @Override
    public UUID getIsoldeUUID() {
        return this.owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANIM, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ANIM.equals(key)) {
            this.animStartClient = this.tickCount;
        }
    }

    @Override
    public int getAnim() {
        return this.entityData.get(DATA_ANIM);
    }

    @Override
    public float getAnimTicks(float partialTick) {
        // If the animation changed at tick 200, then at tick 205 with partialTick 0.5 this gives
        // 5.5.
        return (this.tickCount - this.animStartClient) + partialTick;
    }

    @Override
    public int getPhase() {
        return 3;
    }

    /** Queue an echo of a spell. */
    public void echo(int spell, LivingEntity target) {
        // A new echo overwrites any pending one and restarts the delay.
        this.pendingSpell = spell;
        this.pendingIn = ECHO_DELAY;
        this.pendingTarget = target;
        this.pendingPos = target.position();
    }

    @Override
    protected void registerGoals() {
        // Puppeted by Isolde only.
    }

    /** Keep the body glued to the head so the clone never looks out of step. */
    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        this.yBodyRot = this.yHeadRot;
        return animStep;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides after super.tick, so the current and previous body yaw match the head
        // and no twist is interpolated.
        this.yBodyRot = this.yHeadRot;
        this.yBodyRotO = this.yHeadRotO;

        if (this.level().isClientSide) return;
        ServerLevel level = (ServerLevel) this.level();

        if (!IsoldeMinion.ownerAlive(level, this.owner)) {
            this.discard();
            return;
        }
        // ownerAlive has just confirmed the owner exists, and the cast assumes it is an
        // IsoldeEntity.
        IsoldeEntity isolde = (IsoldeEntity) level.getEntity(this.owner);

        // Sit at the point mirrored across the arena centre — Isolde's mirror image.
        Vec3 c = isolde.getArenaCenter();
        // With the centre at x=0, z=0 and Isolde at (5, 64, -3), this gives (-5, 64, 3); the
        // height follows Isolde.
        Vec3 mirror = new Vec3(2 * c.x - isolde.getX(), isolde.getY(), 2 * c.z - isolde.getZ());
        Vec3 delta = mirror.subtract(this.position());
        // Moves 12% of the remaining gap each tick, so it eases in: a 10-block gap gives 1.2
        // blocks on the first tick.
        this.setDeltaMovement(delta.scale(0.12));

        // Face the pending echo target, otherwise the same enemy as the original.
        LivingEntity look = this.pendingTarget != null ? this.pendingTarget : isolde.getTarget();
        if (look != null) {
            this.getLookControl().setLookAt(look, 30, 30);
            // atan2 measures from +X, and subtracting 90 converts that to yaw, where 0 faces +Z; a
            // target due +Z gives 90 - 90 = 0.
            float yaw = (float) (Math.atan2(look.getZ() - this.getZ(), look.getX() - this.getX()) * (180F / Math.PI)) - 90F;
            this.setYRot(yaw);
            this.yBodyRot = yaw;
            this.yHeadRot = yaw;
        }

        if (this.animLeft > 0 && --this.animLeft == 0) {
            this.entityData.set(DATA_ANIM, 0);
        }
        // The echo is cleared even when castEcho bails out, so a dead target cancels it for good.
        if (this.pendingSpell != 0 && --this.pendingIn <= 0) {
            this.castEcho();
            this.pendingSpell = 0;
            this.pendingTarget = null;
        }

        // One particle every 4 ticks.
        if (this.tickCount % 4 == 0) {
            level.sendParticles(VfxUtil.dust(0xE8F8FF, 0.7f),
                    this.getX(), this.getY() + 1.5, this.getZ(), 1, 0.3, 0.6, 0.3, 0);
        }
    }

    private void castEcho() {
        LivingEntity t = this.pendingTarget;
        // Dropped if the target died or is in another level.
        if (t == null || !t.isAlive() || t.level() != this.level()) return;
        this.entityData.set(DATA_ANIM, this.pendingSpell);
        this.animLeft = IsoldeAnimated.lengthOf(this.pendingSpell);
        // Only ids 1, 2, 3 and 11 cast anything; other ids still play their animation.
        switch (this.pendingSpell) {
            case 1 -> IsoldeSpells.spears(this, t, 3, ECHO_POWER);
            case 2 -> IsoldeSpells.circle(this, this.pendingPos, ECHO_POWER);
            case 3 -> IsoldeSpells.path(this, t, ECHO_POWER);
            case 11 -> IsoldeSpells.rain(this, t, 5, ECHO_POWER);
            default -> { }
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Effects are only sent from the server.
        if (this.level() instanceof ServerLevel level) {
            Vec3 c = this.getBoundingBox().getCenter();
            VfxUtil.burst(level, c, VfxUtil.dust(0x9BE7FF, 1.4f), 30, 0.35);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.4f, 0.6f);
        }
    }

    @Override public boolean isPushable() { return false; }
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean shouldBeSaved() { return false; }
}
