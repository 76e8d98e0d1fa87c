/*
 * Spawns a rooted, gravity-free decoy that copies a player's facing and, depending on a synced
 * kind, either vanishes after a short lifetime or goes off in an area blast. setup records the
 * owner, kind and blast settings, and tick then counts toward the lifetime or fuse. For the blast
 * kind, hurt fires detonate early. detonate runs once: it damages and slows living entities inside
 * a sphere, sparing the owner, the owner's summons and filtered targets, then plays particles,
 * sound and camera shake and removes the entity.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A Swarm hologram entity — one class, two kinds:
 *
 * <ul>
 *   <li><b>PHANTOM</b> — a decoy with a short fuse. It explodes when the fuse
 *       runs out or when it is hit: a blast of damage + slow at its position.</li>
 *   <li><b>ECHO</b> — never explodes and ignores damage; it disappears by
 *       itself after a short lifetime.</li>
 * </ul>
 *
 * The PHANTOM blast spares the owner and the owner's summons.
 */
public class SwarmHologramEntity extends LivingEntity {

    public enum Kind {PHANTOM, ECHO}

    /**
     * Synced so clients can read the owner; it stays empty until setup runs.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(SwarmHologramEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Stored as the enum ordinal, so reordering Kind changes what existing values mean.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(SwarmHologramEntity.class, EntityDataSerializers.INT);

    /** PHANTOM fuse length in ticks. */
    public static final int PHANTOM_FUSE = 30;
    /** ECHO lifetime in ticks before it disappears. */
    public static final int ECHO_LIFETIME = 14;

    /**
     * A runtime entity id that is neither synced nor saved. At -1 the owner lookup in detonate
     * finds no Player, and the blast spares no one.
     */
    private int ownerEntityId = -1;
    /**
     * Defaults used when setup is never called; setup overwrites all three.
     */
    private float blastDamage = 8.0F;
    private double blastRadius = 3.0;
    private int slowTicks = 40;
    /**
     * Guards detonate so the fuse and a hit on the same tick cannot blast twice before discard
     * takes effect.
     */
    private boolean detonated;

    public SwarmHologramEntity(EntityType<? extends SwarmHologramEntity> type, Level level) {
        super(type, level);
        // Together with zeroing the motion each tick, this keeps the hologram fixed where it
        // spawned.
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 1.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Takes over the owner's facing (body, head and pitch). */
    public void setup(Player owner, Kind kind, float blastDamage, double blastRadius, int slowTicks) {
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        this.entityData.set(KIND, kind.ordinal());
        this.ownerEntityId = owner.getId();
        this.blastDamage = blastDamage;
        this.blastRadius = blastRadius;
        this.slowTicks = slowTicks;
        float yaw = owner.getYRot();
        this.setYRot(yaw);
        // Previous-tick rotations are set equal to the current ones, so rendering does not
        // interpolate from a stale angle on the first frame.
        this.yRotO = yaw;
        this.yBodyRot = owner.yBodyRot;
        this.yBodyRotO = owner.yBodyRot;
        this.yHeadRot = owner.getYHeadRot();
        this.yHeadRotO = owner.getYHeadRot();
        this.setXRot(owner.getXRot());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(KIND, Kind.PHANTOM.ordinal());
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public Kind getKind() {
        int k = this.entityData.get(KIND);
        // Any out-of-range ordinal falls back to PHANTOM rather than throwing.
        return (k >= 0 && k < Kind.values().length) ? Kind.values()[k] : Kind.PHANTOM;
    }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);          // rooted where spawned
        // Lifetime and detonation are decided only on the server; the client only zeroes motion.
        if (this.level().isClientSide()) return;

        if (getKind() == Kind.ECHO) {
            // tickCount is advanced by super.tick, so with ECHO_LIFETIME 14 the discard happens on
            // the tick where it reaches 14.
            if (this.tickCount >= ECHO_LIFETIME) this.discard();
            return;
        }
        // PHANTOM: detonate when the fuse runs out.
        if (this.tickCount >= PHANTOM_FUSE) detonate();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A struck PHANTOM detonates at once.
        if (!this.level().isClientSide() && getKind() != Kind.ECHO) {
            // The hit deals no damage to the hologram itself; both kinds, on either side, report
            // false.
            detonate();
            return false;
        }
        return false;  // ECHO is untouchable.
    }

    private void detonate() {
        if (detonated || !(this.level() instanceof ServerLevel level)) return;
        detonated = true;
        // The owner is resolved by entity id in this level. If it is absent or not a Player, owner
        // is null and the exclusions below are skipped.
        Player owner = (level.getEntity(ownerEntityId) instanceof Player p) ? p : null;
        // The blast centre is one block above the feet, and every effect below is placed there.
        Vec3 at = this.position().add(0, 1.0, 0);
        // The inflated box is a cube with side 2 × blastRadius; the distance check trims it to a
        // sphere. For example, at radius 3 an entity 2.5 blocks off on both x and z has squared
        // distance 12.5, which exceeds 9, so it is skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(blastRadius))) {
            // Other holograms are skipped, so this blast never calls their hurt and never sets off
            // a chain of detonations.
            if (e == this || !e.isAlive() || e instanceof SwarmHologramEntity) continue;
            if (e.distanceToSqr(at) > blastRadius * blastRadius) continue;
            if (owner != null
                    && (e == owner || SummonManager.getSummonOwner(e) == owner
                        || AttackTargetFilter.shouldSkip(owner, e))) continue;
            // The explosion source has this hologram as the direct entity and the owner, possibly
            // null, as the causer.
            e.hurt(level.damageSources().explosion(this, owner), blastDamage);
            // Amplifier 1 gives Slowness II; the flags mean not ambient, with particles and an
            // icon shown.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowTicks, 1,
                    false, true, true));
        }
        // The pop: a shockwave ring + a colored burst.
        VfxUtil.shockwave(level, this.position().add(0, 0.1, 0), blastRadius, 6,
                VfxUtil.dust(0xE52230, 1.1F));
        VfxUtil.burst(level, at, VfxUtil.dust(0x3FC8F2, 1.0F), 14, 0.3);
        level.sendParticles(ParticleTypes.EXPLOSION,
                at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                at.x, at.y, at.z, 30, 0.6, 0.8, 0.6, 0.08);
        // Electric sparks crackle at the pop.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 20, 0.6, 0.8, 0.6, 0.2);
        level.playSound(null, at.x, at.y, at.z,
                ModSounds.SWARM_MINE_BOOM.get(),
                SoundSource.PLAYERS, 0.9F, 1.3F);
        CameraShakePacket.sendAround(
                level, at, 10.0, 0.6F, 8);
        // Discarding after the effects ends ticking, so the fuse check cannot fire again.
        this.discard();
    }

    // ─────────────────────────────────────────────────────────────────────
    // Inert body overrides
    // ─────────────────────────────────────────────────────────────────────

    private static final NonNullList<ItemStack> NO_ARMOR =
            NonNullList.withSize(4, ItemStack.EMPTY);

    @Override
    public Iterable<ItemStack> getArmorSlots() { return NO_ARMOR; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) { }

    /**
     * Only PHANTOM can be targeted and struck; an ECHO is never pickable.
     */
    @Override
    public boolean isPickable() { return getKind() == Kind.PHANTOM && super.isPickable(); }

    @Override
    public boolean shouldShowName() { return false; }

    /**
     * Nothing is written or read here, so owner id, blast settings and kind are not kept across a
     * save.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) { }
}
