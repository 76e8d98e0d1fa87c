/*
 * Stationary ice pillar tied to an Isolde by UUID. It has no gravity, blocks movement, cannot be
 * picked or damaged, and is never saved. On the server it checks every 20 ticks whether its owner
 * still lives and crumbles if not. During its first 10 ticks it draws a particle column that grows
 * to its full height. bind must be called before spawning so the owner check has a UUID to test.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Solid, invulnerable ice pillar conjured by the Isolde. It crumbles once its owner is no longer alive.
 */
public class IcePillarEntity extends Entity implements IsoldeMinion {

    /**
     * Set only by bind and not persisted. Since shouldBeSaved returns false, the pillar never
     * outlives a reload anyway.
     */
    private UUID owner;

    public IcePillarEntity(EntityType<? extends IcePillarEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public void bind(IsoldeEntity isolde) {
        this.owner = isolde.getUUID();
    }

    @Override
    public UUID getIsoldeUUID() {
        return this.owner;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            return;
        }
        // The owner check runs only every 20 ticks, so a pillar can stand for up to a second after
        // its owner dies.
        if (this.tickCount % 20 == 0 && !IsoldeMinion.ownerAlive((ServerLevel) this.level(), this.owner)) {
            this.crumble();
            return;
        }
        // Particle column grows to the full height over the first 10 ticks.
        if (this.tickCount < 10) {
            // The column height scales with age; for example, a 3-block-tall pillar at tick 5
            // draws a 1.5-block column.
            VfxUtil.column((ServerLevel) this.level(), this.position(), this.getBbHeight() * this.tickCount / 10.0D,
                    VfxUtil.dust(0xCFEFFF, 1.1F));
        }
    }

    /** Shatter: burst of crystals, then discard. */
    public void crumble() {
        if (this.level() instanceof ServerLevel level) {
            // The burst and sound come from the pillar's vertical middle.
            Vec3 c = this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D);
            VfxUtil.burst(level, c, VfxUtil.dust(0x9BE7FF, 1.4F), 30, 0.3D);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.3F, 0.5F);
        }
        // discard runs outside the ServerLevel check, so a call on the client still removes the
        // entity, just without effects.
        this.discard();
    }

    // Solid for collisions, but not targetable and immune to damage.
    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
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
