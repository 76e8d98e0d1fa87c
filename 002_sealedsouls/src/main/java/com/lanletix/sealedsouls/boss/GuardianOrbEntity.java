package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Guardian orb that circles the Isolde at {@link #ORBIT_RADIUS}, bobbing up and down. It never
 * pathfinds: its position is a deterministic function of the owner's position and tick count, so it
 * needs no goals. It is discarded once the owner is gone or dead.
 */
public class GuardianOrbEntity extends Monster implements IsoldeMinion {

    /** Horizontal distance from the Isolde the guardian holds while orbiting. */
    public static final float ORBIT_RADIUS = 3.0F;
    private static final float ORBIT_SPEED = 0.05F;

    private UUID owner;
    private int index;
    private int count = 4;

    public GuardianOrbEntity(EntityType<? extends GuardianOrbEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    /** Binds the guardian to its {@code index}-th share of {@code count} orbit slots around the owner. */
    public void bind(IsoldeEntity isolde, int index, int count) {
        this.owner = isolde.getUUID();
        this.index = index;
        this.count = count;
        this.setPos(orbitPos(isolde));
    }

    @Override
    public UUID getIsoldeUUID() {
        return this.owner;
    }

    private Vec3 orbitPos(IsoldeEntity isolde) {
        double angle = (double) this.index * Math.PI * 2.0D / this.count + this.tickCount * ORBIT_SPEED;
        double bob = Math.sin(this.tickCount * 0.1D + this.index) * 0.4D;
        return isolde.position().add(
                Math.cos(angle) * ORBIT_RADIUS,
                isolde.getBbHeight() * 0.55D + bob,
                Math.sin(angle) * ORBIT_RADIUS);
    }

    @Override
    protected void registerGoals() {
        // Intentionally no goals: the orbit is fully synthesised each tick, nothing to plan.
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        if (this.owner == null || !(level.getEntity(this.owner) instanceof IsoldeEntity isolde) || !isolde.isAlive()) {
            this.discard();
            return;
        }
        Vec3 p = orbitPos(isolde);
        this.setPos(p);
        this.setDeltaMovement(Vec3.ZERO);
        if (this.tickCount % 4 == 0) {
            level.sendParticles(VfxUtil.dust(0xCFEFFF, 0.7F), p.x, p.y + 0.3D, p.z, 1, 0.1D, 0.1D, 0.1D, 0D);
        }
    }

    @Override
    public void die(DamageSource damageSource) {
        super.die(damageSource);
        if (this.level() instanceof ServerLevel level) {
            Vec3 c = this.getBoundingBox().getCenter();
            VfxUtil.burst(level, c, VfxUtil.dust(0x9BE7FF, 1.3F), 20, 0.3D);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.2F, 0.8F);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
        // Guardians never shove other entities.
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
