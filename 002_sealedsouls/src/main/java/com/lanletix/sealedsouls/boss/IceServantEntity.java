package com.lanletix.sealedsouls.boss;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Isolde's ice servant, summoned at her phase changes. It walks at her current target and strikes
 * it in melee.
 *
 * <p>It is discarded as soon as its owning Isolde is gone or dead.</p>
 */
public class IceServantEntity extends Monster implements IsoldeMinion {

    /** Ticks between two strikes. */
    private static final int ATTACK_COOLDOWN = 20;
    /** Reach beyond the two bodies' half widths. */
    private static final double ATTACK_REACH = 1.0D;

    private UUID owner;
    private int attackCooldown;

    public IceServantEntity(EntityType<? extends IceServantEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /** Tie this servant to the boss that summoned it. */
    public void bind(IsoldeEntity isolde) {
        this.owner = isolde.getUUID();
    }

    @Override
    public UUID getIsoldeUUID() {
        return this.owner;
    }

    @Override
    protected void registerGoals() {
        // Movement and strikes are driven in tick().
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        ServerLevel level = (ServerLevel) this.level();

        if (!IsoldeMinion.ownerAlive(level, this.owner)) {
            this.discard();
            return;
        }
        IsoldeEntity isolde = (IsoldeEntity) level.getEntity(this.owner);
        LivingEntity target = isolde.getTarget();
        if (this.attackCooldown > 0) this.attackCooldown--;
        if (target == null || !target.isAlive() || IsoldeMinion.isFriendly(target)) {
            this.setTarget(null);
            return;
        }
        this.setTarget(target);

        Vec3 to = new Vec3(target.getX() - this.getX(), 0, target.getZ() - this.getZ());
        float yaw = (float) (Math.atan2(to.z, to.x) * (180F / Math.PI)) - 90F;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;

        double reach = ATTACK_REACH + (this.getBbWidth() + target.getBbWidth()) / 2.0D;
        if (to.length() > reach) {
            Vec3 step = to.normalize().scale(this.getAttributeValue(Attributes.MOVEMENT_SPEED));
            this.setDeltaMovement(step.x, this.getDeltaMovement().y, step.z);
        } else if (this.attackCooldown <= 0) {
            this.doHurtTarget(target);
            this.attackCooldown = ATTACK_COOLDOWN;
        }
    }
}
