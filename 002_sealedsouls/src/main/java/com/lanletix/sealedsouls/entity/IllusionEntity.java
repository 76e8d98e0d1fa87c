package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.character.NightwhisperAbilities;
import com.lanletix.sealedsouls.team.TeamManager;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Illusion — a false self conjured by Nightwhisper.
 *
 * <ul>
 *   <li>Stays next to its owner via position updates every 2 ticks (see
 *       {@link #updatePositionAndRotation()}).</li>
 *   <li><b>Has its own {@link net.minecraft.world.entity.ai.attributes.Attributes#MAX_HEALTH}
 *       pool — 20% of the caster's max HP.</b> When it dies, the caster receives a
 *       localised message.</li>
 *   <li>The owner and the owner's allies can't damage it.</li>
 *   <li>No natural damage — falling, drowning, suffocation in walls, cactus,
 *       sweet berry bushes, starving and falling out of the world are rejected.</li>
 *   <li>No gravity — the clone floats beside the caster.</li>
 * </ul>
 */
public class IllusionEntity extends LivingEntity {
    /**
     * Synced so a client can find the owner by UUID in getOwner(); the server keeps its own
     * reference in the owner field.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(IllusionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Slot into COPY_POSITIONS, taken modulo the array length; for example, index 7 uses slot 2.
     */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.defineId(IllusionEntity.class, EntityDataSerializers.INT);

    /** Synced owner display name. */
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.defineId(IllusionEntity.class, EntityDataSerializers.STRING);

    /** 5 preset offsets on the XZ plane, rotated by the owner's yaw. */
    private static final Vec3[] COPY_POSITIONS = {
        new Vec3(-2, 0, -2),
        new Vec3( 2, 0, -2),
        new Vec3(-2, 0,  0),
        new Vec3( 2, 0,  0),
        new Vec3( 0, 0, -2)
    };

    /**
     * The last applied owner rotation, so rotation setters run only when the owner's rotation has
     * changed.
     */
    private float lastYaw = 0f;
    private float lastPitch = 0f;
    private float lastHeadYaw = 0f;
    /**
     * Not saved; after a reload the 2-tick cadence restarts from zero.
     */
    private int tickCounter = 0;
    /**
     * Not persisted; after a reload tick() resolves it again from OWNER_UUID.
     */
    private Player owner;

    /** Owner max HP at spawn time. */
    private float ownerMaxHealth;

    /** Synced shadow-phase flag: when true, the clone is invisible and shows no fire or glow. */
    private static final EntityDataAccessor<Boolean> SHADOW_PHASE =
            SynchedEntityData.defineId(IllusionEntity.class, EntityDataSerializers.BOOLEAN);

    public IllusionEntity(EntityType<? extends IllusionEntity> entityType, Level level) {
        super(entityType, level);
        setNoGravity(true);
        setInvulnerable(false);
    }

    /**
     * Vanilla attribute baseline. The health attribute is overridden per-instance
     * at spawn time to match 20% of the caster's max HP.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(INDEX, 0);
        builder.define(OWNER_NAME, "");
        builder.define(SHADOW_PHASE, false);
    }

    // ========================= SHADOW PHASE (dream-eater) =========================

    /** Whether this clone is currently in the shadow phase (dream-eater active). */
    public boolean isShadowPhase() {
        return this.entityData.get(SHADOW_PHASE);
    }

    /**
     * Sets the shadow-phase flag for this clone. When true, {@link #isInvisible()}
     * returns true.
     */
    public void setShadowPhase(boolean shadow) {
        this.entityData.set(SHADOW_PHASE, shadow);
    }

    @Override
    public boolean isInvisible() {
        return isShadowPhase() || super.isInvisible();
    }

    @Override
    public boolean displayFireAnimation() {
        // Disable the burning overlay while shadowed.
        return !isShadowPhase() && super.displayFireAnimation();
    }

    // Suppress the glowing outline while shadowed.
    @Override
    public boolean isCurrentlyGlowing() {
        return !isShadowPhase() && super.isCurrentlyGlowing();
    }

    /** Wire this illusion up to its owner + clone slot index. */
    public void setOwnerInfo(Player owner, int index) {
        this.owner = owner;
        // Captured once at spawn; later changes to the owner's max health don't resize the clone.
        this.ownerMaxHealth = owner.getMaxHealth();
        this.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        this.entityData.set(INDEX, index);
        this.entityData.set(OWNER_NAME, owner.getName().getString());

        // The clone gets 20% of the caster's max HP, set as the max health attribute.
        float hp = this.ownerMaxHealth * 0.20f;
        // The base value is raised before setHealth, because LivingEntity clamps health to max
        // health. Without it, a 150 HP owner's 30 HP clone would be capped at the default 20.
        AttributeInstance healthAttr = this.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            healthAttr.setBaseValue(hp);
        }
        // For example, a 20 HP owner gives a clone with 4.0 max and current health.
        this.setHealth(hp);

        this.lastYaw = owner.getYRot();
        this.lastPitch = owner.getXRot();
        this.lastHeadYaw = owner.getYHeadRot();
        // The initial facing is copied so the clone doesn't turn from yaw 0 on its first update.
        this.setYRot(lastYaw);
        this.setXRot(lastPitch);
        this.setYHeadRot(lastHeadYaw);
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public int getIndex() {
        return this.entityData.get(INDEX);
    }

    /** Owner's name string, synced to clients. */
    public String getOwnerName() {
        return this.entityData.get(OWNER_NAME);
    }

    public Player getOwner() {
        // Only the client looks the owner up lazily here; on the server, tick() does it.
        if (this.owner == null && this.level().isClientSide()) {
            UUID uuid = getOwnerUUID();
            if (uuid != null) {
                this.owner = this.level().getPlayerByUUID(uuid);
            }
        }
        return this.owner;
    }

    @Override
    public void tick() {
        super.tick();

        // Owner tracking, the shadow flag and position are server-side only; clients see them
        // through synced data and position updates.
        if (this.level().isClientSide()) {
            return;
        }

        // Sync shadow-phase flag from the owner's Dream Eater state so clients see the change.
        boolean shadow = owner != null && NightwhisperAbilities.isDreamEaterActive(owner);
        // This runs before the every-2-ticks skip, so the shadow flag follows Dream Eater on every
        // tick.
        if (shadow != isShadowPhase()) {
            setShadowPhase(shadow);
        }

        tickCounter++;

        // Update position every 2 ticks (~10 times per second)
        if (tickCounter % 2 != 0) {
            // Only even counter values reach the owner checks and the repositioning below.
            return;
        }

        // Soft fallback for owner resolution
        if (owner == null) {
            UUID uuid = getOwnerUUID();
            if (uuid != null) {
                owner = level().getPlayerByUUID(uuid);
            }
            // The owner can't be found, for example when they are offline after a reload, so the
            // clone is removed.
            if (owner == null) {
                // No owner reference at all — clean up.
                discard();
                return;
            }
        }

        if (!owner.isAlive() || getHealth() <= 0f) {
            // Owner died or the clone has no health left — vanish.
            discard();
            return;
        }

        // Clones no longer tracked by the ability are removed.
        if (!NightwhisperAbilities.isTrackedCopy(this)) {
            // The ability's own tracking decides whether the clone still exists; any clone it no
            // longer tracks is removed.
            discard();
            return;
        }

        updatePositionAndRotation();
    }

    /**
     * Positions the Illusion relative to its owner.
     */
    private void updatePositionAndRotation() {
        if (owner == null) return;

        // For example, index 5 wraps back to slot 0.
        int idx = getIndex() % COPY_POSITIONS.length;
        Vec3 pos = COPY_POSITIONS[idx];

        // Owner position + local offset rotated to match owner's facing
        Vec3 ownerPos = owner.position();
        float yaw = owner.getYRot();
        double rad = Math.toRadians(yaw);
        // The offset is rotated by the owner's yaw. At yaw 90, (-2, 0, -2) becomes (2, 0, -2); at
        // yaw 0 it is unchanged.
        double rotatedX = pos.x * Math.cos(rad) - pos.z * Math.sin(rad);
        double rotatedZ = pos.x * Math.sin(rad) + pos.z * Math.cos(rad);

        // All offsets have y = 0 and gravity is off, so the clone stays level with the owner's
        // feet.
        this.setPos(ownerPos.x + rotatedX, ownerPos.y + pos.y, ownerPos.z + rotatedZ);

        // Sync rotation from owner
        float ownerYaw = owner.getYRot();
        float ownerPitch = owner.getXRot();
        float ownerHeadYaw = owner.getYHeadRot();

        if (ownerYaw != lastYaw) {
            this.setYRot(ownerYaw);
            lastYaw = ownerYaw;
        }
        if (ownerPitch != lastPitch) {
            this.setXRot(ownerPitch);
            lastPitch = ownerPitch;
        }
        if (ownerHeadYaw != lastHeadYaw) {
            this.setYHeadRot(ownerHeadYaw);
            lastHeadYaw = ownerHeadYaw;
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is decided only on the server.
        if (this.level().isClientSide()) return false;

        // No natural damage — these environmental sources do nothing.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        if (source.is(DamageTypes.IN_WALL)) return false;
        if (source.is(DamageTypes.DROWN)) return false;
        if (source.is(DamageTypes.FALL)) return false;
        if (source.is(DamageTypes.CACTUS)) return false;
        if (source.is(DamageTypes.SWEET_BERRY_BUSH)) return false;
        if (source.is(DamageTypes.STARVE)) return false;

        // Attacker-based filters: the owner and the owner's allies can't damage the clone.
        if (source.getEntity() instanceof Player attacker) {
            UUID ownerUUID = getOwnerUUID();
            // Compared by UUID, so this works even before the owner reference is resolved.
            if (ownerUUID != null && attacker.getUUID().equals(ownerUUID)) {
                return false;
            }
            Player ownerPlayer = getOwner();
            // On the server getOwner() does no lookup; while the owner field is unset, the ally
            // check is skipped.
            if (ownerPlayer != null
                    && TeamManager.areAllies(ownerPlayer, attacker)) {
                return false;
            }
        }

        // Let the vanilla path handle damage and death; notify the owner if the clone died.
        boolean result = super.hurt(source, amount);
        // The death message goes to the owner's action bar, and only while the owner reference is
        // held.
        if (!this.isAlive() && owner != null) {
            owner.displayClientMessage(
                    Component.translatable(
                            "message.sealedsouls.illusion.died"),
                    true);
        }
        return result;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Collections.emptyList();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Writes are ignored, so getItemBySlot always reports empty.
     */
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // No equipment
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID uuid = getOwnerUUID();
        if (uuid != null) {
            tag.putUUID("Owner", uuid);
        }
        tag.putInt("Index", getIndex());
        // The clone's max health itself is restored by the vanilla attribute save.
        tag.putFloat("OwnerMaxHealth", ownerMaxHealth);
        tag.putString("OwnerName", getOwnerName());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // If no owner is stored, OWNER_UUID stays empty and the next server tick on an even
        // counter discards the clone.
        if (tag.hasUUID("Owner")) {
            this.entityData.set(OWNER_UUID, Optional.of(tag.getUUID("Owner")));
        }
        // A missing key reads as 0, which is slot 0.
        this.entityData.set(INDEX, tag.getInt("Index"));
        this.ownerMaxHealth = tag.getFloat("OwnerMaxHealth");
        if (tag.contains("OwnerName")) {
            this.entityData.set(OWNER_NAME, tag.getString("OwnerName"));
        }
    }

    @Override
    public boolean isPushable() {
        // Collisions can't push the clone away from its slot between the 2-tick repositions.
        return false;
    }

}
