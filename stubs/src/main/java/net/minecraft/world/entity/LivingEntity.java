// Stand-in for Minecraft 1.21.1: LivingEntity (health, attributes, effects, equipment, damage/death with NeoForge events)
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Health and absorption sit in plain fields, and the empty defineSynchedData registers nothing,
 * whereas the game keeps health, the item-use flags and effect particles in synched entity data
 * sent to clients.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public float attackAnim, oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float xxa, yya, zza;
    protected boolean jumping;
    public int removeArrowTime;
    public int removeStingerTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected boolean dead;
    protected int noActionTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private float speed;
    private Collection<ItemEntity> capturedDrops;
    private boolean effectsDirty;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yRotO = getYRot();
        this.yHeadRot = this.yBodyRot = getYRot();
        this.onGround = true;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY).add(Attributes.MOVEMENT_EFFICIENCY).add(Attributes.ATTACK_KNOCKBACK);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    /** Once a tick, after all of its changes: a modifier removed and added back within a tick cuts nothing. */
    private void refreshDirtyAttributes() {
        Set<AttributeInstance> dirty = attributes.getAttributesToUpdate();
        for (AttributeInstance instance : dirty) onAttributeUpdated(instance);
        dirty.clear();
    }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute().equals(Attributes.MAX_HEALTH)) {
            float max = getMaxHealth();
            if (health > max) health = max;
        } else if (instance.getAttribute().equals(Attributes.SCALE)) {
            refreshDimensions();
        } else if (instance.getAttribute().equals(Attributes.MAX_ABSORPTION)) {
            float max = getMaxAbsorption();
            if (absorptionAmount > max) absorptionAmount = max;
        }
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    private double attributeOr(Holder<Attribute> attribute, double fallback) {
        return attributes.hasAttribute(attribute) ? attributes.getValue(attribute) : fallback;
    }

    public float getScale() { return (float) attributeOr(Attributes.SCALE, 1.0); }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    /** 1.21: /kill and similar hurt with generic_kill (bypasses invulnerability), so the death events fire. */
    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getMaxAbsorption() { return (float) attributeOr(Attributes.MAX_ABSORPTION, 0.0); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, Math.min(amount, getMaxAbsorption())); }

    /** Stand-in: sets absorption without the MAX_ABSORPTION clamp (the client copy uses it). */
    public void internalSetAbsorptionAmount(float amount) { this.absorptionAmount = amount; }

    public void heal(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        amount = NeoForge.EVENT_BUS.post(event).isCanceled() ? 0.0F : event.getAmount();
        if (amount <= 0.0F) return;
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public int getArmorValue() { return (int) Math.floor(attributeOr(Attributes.ARMOR, 0.0)); }

    public boolean isSensitiveToWater() { return false; }

    public boolean isBaby() { return false; }

    /**
     * Fixed false in this stub; the game reports sleeping whenever a sleeping position is stored.
     */
    public boolean isSleeping() { return false; }

    /**
     * Fixed false here, unlike the game, which checks the block at the entity's position against
     * the climbable block tag.
     */
    public boolean onClimbable() { return false; }

    public boolean isAffectedByPotions() { return true; }

    public boolean attackable() { return true; }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && level() != null && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }

    // ---- combat memory ----
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity le) this.lastHurtMob = le;
        else this.lastHurtMob = null;
        this.lastHurtMobTimestamp = tickCount;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public DamageSource getLastDamageSource() {
        if (level() != null && level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public int getNoActionTime() { return noActionTime; }

    public void setNoActionTime(int t) { noActionTime = t; }

    // ---- damage ----
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game's hurt, nothing here wakes a sleeper, raises freeze or falling-block
        // damage, lets a shield block, plays hurt sounds or records the hit in a combat tracker.
        if (isInvulnerableTo(source)) return false;
        if (level() == null || level().isClientSide()) return false;
        if (isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;

        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, container);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled()) return false;
        amount = container.getNewDamage();
        noActionTime = 0;
        if (amount < 0.0F) amount = 0.0F;

        boolean fresh = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            container.setNewDamage(amount - lastHurt);
            actuallyHurt(source, container);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            container.setNewDamage(amount);
            actuallyHurt(source, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }

        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.is(DamageTypeTags.NO_ANGER)) setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fresh) {
            markHurt();
            if (!source.is(DamageTypeTags.NO_KNOCKBACK)) {
                Entity direct = source.getDirectEntity();
                Vec3 from = source.getSourcePosition();
                if (direct != null || from != null) {
                    double dx = from != null ? from.x - getX() : 0.0;
                    double dz = from != null ? from.z - getZ() : 0.0;
                    if (direct instanceof net.minecraft.world.entity.projectile.Projectile) {
                        dx = -direct.getDeltaMovement().x;
                        dz = -direct.getDeltaMovement().z;
                    }
                    knockback(0.4F, dx, dz);
                }
            }
        }

        // A lethal hit calls die at once; the game first tries a totem of undying held in either
        // hand and plays the death sound.
        if (isDeadOrDying()) {
            die(source);
        }
        if (fresh || amount > 0.0F) {
            lastDamageSource = source;
            lastDamageStamp = level().getGameTime();
        }
        return true;
    }

    /** Armor, resistance, LivingDamageEvent.Pre, absorption, health, LivingDamageEvent.Post. */
    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        if (isInvulnerableTo(source)) return;
        float dmg = container.getNewDamage();
        float afterArmor = getDamageAfterArmorAbsorb(source, dmg);
        reduce(container, DamageContainer.Reduction.ARMOR, dmg - afterArmor);
        dmg = container.getNewDamage();
        float afterEffects = getDamageAfterMagicAbsorb(source, dmg);
        reduce(container, DamageContainer.Reduction.MOB_EFFECTS, dmg - afterEffects);

        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float damage = Math.max(0.0F, container.getNewDamage());
        container.setNewDamage(damage);

        float absorbed = Math.min(getAbsorptionAmount(), damage);
        absorbed = reduce(container, DamageContainer.Reduction.ABSORPTION, absorbed);
        absorbed = Math.min(absorbed, damage);
        if (absorbed > 0.0F) internalSetAbsorptionAmount(Math.max(0.0F, getAbsorptionAmount() - absorbed));
        float toHealth = container.getNewDamage();
        if (toHealth != 0.0F) {
            setHealth(getHealth() - toHealth);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    private static float reduce(DamageContainer container, DamageContainer.Reduction type, float reduction) {
        float r = container.setReduction(type, reduction);
        container.setNewDamage(container.getNewDamage() - Math.max(0.0F, r));
        return r;
    }

    /**
     * Same clamped formula as the game's armor rule, but worn armor loses no durability and no
     * enchantment changes armor effectiveness, both of which the game applies here.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return damage;
        float armor = (float) getArmorValue();
        float toughness = (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(armor * 0.2F, Math.min(armor - damage / f, 20.0F));
        return damage * (1.0F - g / 25.0F);
    }

    /**
     * Only Resistance lowers damage here; the game also cuts it by the protection enchantments on
     * worn armor.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return damage;
        if (hasEffect(MobEffects.DAMAGE_RESISTANCE) && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            int i = (getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() + 1) * 5;
            int j = 25 - i;
            damage = Math.max(damage * j / 25.0F, 0.0F);
        }
        return damage;
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength <= 0.0) return;
        hasImpulse = true;
        while (x * x + z * z < 1.0E-5F) {
            x = (Math.random() - Math.random()) * 0.01;
            z = (Math.random() - Math.random()) * 0.01;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, fallDistance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        fallDistance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        int damage = calculateFallDamage(fallDistance, multiplier);
        if (damage > 0) {
            hurt(source, (float) damage);
            return true;
        }
        return false;
    }

    /**
     * No check of the fall-damage-immune entity type tag, unlike the game, which returns 0 for
     * those types before this formula; no fall sounds play either.
     */
    protected int calculateFallDamage(float fallDistance, float multiplier) {
        double safe = attributeOr(Attributes.SAFE_FALL_DISTANCE, 3.0);
        double mult = attributeOr(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
        return (int) Math.ceil((fallDistance - safe) * multiplier * mult);
    }

    // ---- death ----
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            dropAllDeathLoot(serverLevel, source);
        }
        setPose(Pose.DYING);
        onDeathFinished();
    }

    /** Stand-in: a dead non-player entity is removed at once (no 20-tick death animation). */
    protected void onDeathFinished() {
        remove(RemovalReason.KILLED);
    }

    public boolean wasDead() { return dead; }

    protected boolean shouldDropLoot() { return !isBaby(); }

    protected boolean shouldDropExperience() { return !isBaby(); }

    /**
     * Loot drops without consulting the doMobLoot game rule, which the game checks before rolling
     * loot and before experience.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        captureDrops(new ArrayList<>());
        if (shouldDropLoot()) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (ItemEntity e : drops) level.addFreshEntity(e);
        }
    }

    /**
     * Empty in this stub, so no loot-table items drop; the game rolls the entity type's loot table
     * here.
     */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) { }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { }

    protected void dropEquipment() { }

    /**
     * The event is posted but its amount is discarded: no experience orbs spawn, whereas the game
     * awards the event's value as orbs at the death position.
     */
    protected void dropExperience(Entity killer) {
        if (level() instanceof ServerLevel && !level().isClientSide() && shouldDropExperience()
                && (lastHurtByPlayerTime > 0 || isAlwaysExperienceDropper())) {
            int reward = getExperienceReward((ServerLevel) level(), killer);
            LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, lastHurtByPlayer, reward);
            NeoForge.EVENT_BUS.post(event);
        }
    }

    protected boolean isAlwaysExperienceDropper() { return false; }

    protected int getExperienceReward(ServerLevel level, Entity killer) { return 0; }

    public int getExperienceReward() { return level() instanceof ServerLevel sl ? getExperienceReward(sl, null) : 0; }

    /** NeoForge: while non-null, spawnAtLocation adds item entities to this list instead of the level. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = capturedDrops;
        capturedDrops = value;
        return old;
    }

    public Collection<ItemEntity> captureDrops() { return capturedDrops; }

    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null) return super.spawnAtLocation(stack, yOffset);
        if (stack.isEmpty() || level() == null || level().isClientSide()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }

    /**
     * Null in this stub, where the game returns the generic hurt sound; the next method likewise
     * gives null instead of the generic death sound.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    protected float getSoundVolume() { return 1.0F; }

    /**
     * Fixed 1.0 here; the game randomizes the pitch around 1.0, or around 1.5 for babies.
     */
    public float getVoicePitch() { return 1.0F; }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect, source)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    public boolean canBeAffected(MobEffectInstance effect) { return canBeAffected(effect, null); }

    private boolean canBeAffected(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect, source);
        NeoForge.EVENT_BUS.post(event);
        return event.getApplicationResult();
    }

    /** Stand-in: the vanilla answer of canBeAffected (MobEffectEvent.Applicable's DEFAULT result). */
    public boolean canBeAffectedDefault(MobEffectInstance effect) { return true; }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (!activeEffects.containsKey(effect)) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect)).isCanceled()) return false;
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectRemoved(removed);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (level() != null && level().isClientSide()) return false;
        boolean any = false;
        for (Holder<MobEffect> h : new ArrayList<>(activeEffects.keySet())) {
            if (removeEffect(h)) any = true;
        }
        return any;
    }

    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        effectsDirty = true;
        if (level() != null && !level().isClientSide()) {
            effect.getEffect().value().addAttributeModifiers(getAttributes(), effect.getAmplifier());
            effect.onEffectStarted(this);
        }
        updateInvisibilityStatus();
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        effectsDirty = true;
        if (reapply && level() != null && !level().isClientSide()) {
            MobEffect e = effect.getEffect().value();
            e.removeAttributeModifiers(getAttributes());
            e.addAttributeModifiers(getAttributes(), effect.getAmplifier());
        }
        updateInvisibilityStatus();
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effectsDirty = true;
        if (level() != null && !level().isClientSide()) {
            effect.getEffect().value().removeAttributeModifiers(getAttributes());
        }
        updateInvisibilityStatus();
    }

    protected void updateInvisibilityStatus() { setInvisible(hasEffect(MobEffects.INVISIBILITY)); }

    protected void tickEffects() {
        if (activeEffects.isEmpty()) return;
        if (level() != null && level().isClientSide()) return;
        List<Holder<MobEffect>> keys = new ArrayList<>(activeEffects.keySet());
        for (Holder<MobEffect> key : keys) {
            MobEffectInstance inst = activeEffects.get(key);
            if (inst == null) continue;
            if (!inst.tick(this, () -> onEffectUpdated(inst, true, null))) {
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst));
                if (activeEffects.get(key) == inst) {
                    activeEffects.remove(key);
                    onEffectRemoved(inst);
                }
            }
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.EMPTY : s;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> list = new ArrayList<>(4);
        list.add(getItemBySlot(EquipmentSlot.FEET));
        list.add(getItemBySlot(EquipmentSlot.LEGS));
        list.add(getItemBySlot(EquipmentSlot.CHEST));
        list.add(getItemBySlot(EquipmentSlot.HEAD));
        return list;
    }

    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }

    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) list.add(getItemBySlot(s));
        return list;
    }

    /**
     * Always RIGHT in this stub; in the game subclasses decide, and a player's main arm follows
     * their settings.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }

    public boolean isHolding(Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }

    public boolean isHolding(java.util.function.Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.isArmor() && stack.canEquip(s, this)) return s;
        }
        return EquipmentSlot.MAINHAND;
    }

    /** Posts LivingEquipmentChangeEvent for each slot whose stack changed since the last check. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.get(slot);
            if (last == null) last = ItemStack.EMPTY;
            ItemStack now = getItemBySlot(slot);
            if (!ItemStack.matches(now, last)) {
                lastEquipment.put(slot, now.copy());
                if (!(now.isEmpty() && last.isEmpty())) {
                    if (!last.isEmpty()) removeItemAttributeModifiers(slot, last);
                    if (!now.isEmpty()) addItemAttributeModifiers(slot, now);
                    NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
                }
            }
        }
    }

    private void removeItemAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        stack.forEachModifier(slot, (attr, mod) -> {
            AttributeInstance inst = getAttribute(attr);
            if (inst != null) inst.removeModifier(mod.id());
        });
    }

    private void addItemAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        stack.forEachModifier(slot, (attr, mod) -> {
            AttributeInstance inst = getAttribute(attr);
            if (inst != null) {
                inst.removeModifier(mod.id());
                inst.addTransientModifier(mod);
            }
        });
    }

    // ---- using items ----
    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }

    public InteractionHand getUsedItemHand() { return usedItemHand; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this));
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || event.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = event.getDuration();
        usedItemHand = hand;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedItemHand), useItem)) {
            stopUsingItem();
            return;
        }
        LivingEntityUseItemEvent.Tick event = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            stopUsingItem();
            return;
        }
        useItemRemaining = event.getDuration();
        if (useItemRemaining > 0) {
            useItem.onUseTick(level(), this, useItemRemaining);
        }
        // Completes on the server when the count runs out for every item; the game skips this for
        // items that finish on release instead, such as crossbows.
        if (--useItemRemaining <= 0 && level() != null && !level().isClientSide()) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack copy = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result);
        NeoForge.EVENT_BUS.post(event);
        result = event.getResultStack();
        if (result != useItem) setItemInHand(usedItemHand, result);
        stopUsingItem();
    }

    public void releaseUsingItem() {
        if (isUsingItem()) {
            LivingEntityUseItemEvent.Stop event = new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
                useItem.releaseUsing(level(), this, event.getDuration());
            }
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * Fixed false, so shields never block here; the game reports true once a shield has been
     * raised for at least five ticks.
     */
    public boolean isBlocking() { return false; }

    /** Eats the food: applies nothing but consumes one item (players also fill their food level). */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        stack.consume(1, this);
        return stack;
    }

    public ItemStack eat(Level level, ItemStack stack) { return eat(level, stack, null); }

    // ---- swing / animation ----
    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * The swing length is fixed at 6 ticks (restart allowed past 3), and updateSwingTime uses the
     * same 6; the game derives it from Haste and Mining Fatigue and, on the server, broadcasts the
     * swing to clients.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partialTick;
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    @Override
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    protected float tickHeadTurn(float yRot, float animStep) {
        float f = wrapDegrees(yRot - yBodyRot);
        yBodyRot += f * 0.3F;
        float g = wrapDegrees(getYRot() - yBodyRot);
        float max = 50.0F;
        if (Math.abs(g) > max) yBodyRot += g - Math.signum(g) * max;
        return animStep;
    }

    protected static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public void setXxa(float v) { xxa = v; }

    public void setYya(float v) { yya = v; }

    public void setZza(float v) { zza = v; }

    /**
     * Uses the raw JUMP_STRENGTH attribute; the game's jump power also scales by the block's jump
     * factor, adds Jump Boost, pushes forward when sprinting and posts a NeoForge jump event.
     */
    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(attributeOr(Attributes.JUMP_STRENGTH, 0.42), v.y), v.z);
        hasImpulse = true;
        onGround = false;
    }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (level() != null && !level().isClientSide()) {
            detectEquipmentUpdates();
        }
        aiStep();
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByPlayerTime > 0) {
            if (--lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        tickEffects();
        float bodyBefore = yBodyRot;
        yBodyRotO = bodyBefore;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        tickHeadTurn(getYRot(), 0.0F);
        updateSwingTime();
        refreshDirtyAttributes();
        walkAnimation.tick();
        if (isDeadOrDying() && !isRemoved() && level() != null && !level().isClientSide()) tickDeath();
    }

    public void aiStep() {
        if (isImmobile()) {
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() { }

    protected boolean isImmobile() { return isDeadOrDying(); }

    /** Moves by the motion (no collisions); gravity pulls down to the level's ground height, landing posts fall damage. */
    public void travel(Vec3 input) {
        // The input vector is ignored, so xxa, yya and zza never move the entity; the game turns
        // them into motion using the movement speed.
        if (level() == null || level().isClientSide()) return;
        Vec3 v = getDeltaMovement();
        boolean gravityOn = !isNoGravity() && !noPhysics;
        double ground = groundHeight();
        if (gravityOn && getY() > ground + 1.0E-4) onGround = false;
        if (gravityOn && !onGround) v = new Vec3(v.x, v.y - attributeOr(Attributes.GRAVITY, 0.08), v.z);
        if (v.x != 0.0 || v.y != 0.0 || v.z != 0.0) move(MoverType.SELF, v);
        if (!noPhysics && getY() <= ground) {
            if (getY() < ground) setPos(getX(), ground, getZ());
            if (v.y < 0.0) v = new Vec3(v.x, 0.0, v.z);
            if (!onGround && gravityOn) {
                onGround = true;
                float fd = fallDistance;
                fallDistance = 0.0F;
                if (fd > 0.0F) causeFallDamage(fd, 1.0F, damageSources().fall());
            } else if (!gravityOn) {
                fallDistance = 0.0F;
            }
        }
        // A fixed ground drag of 0.546 matches normal block friction 0.6 times 0.91; the game
        // reads the friction of the block underneath, so ice slides there but not here.
        double drag = onGround ? 0.546 : 0.91;
        double x = v.x * drag, y = v.y * 0.98, z = v.z * drag;
        if (Math.abs(x) < 0.003) x = 0.0;
        if (Math.abs(y) < 0.003) y = 0.0;
        if (Math.abs(z) < 0.003) z = 0.0;
        setDeltaMovement(x, y, z);
    }

    /** Stand-in: the floor below this entity (top set block + 1, or the level's ground level). */
    protected double groundHeight() {
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING, getBlockX(), getBlockZ());
    }

    /**
     * No death particles are broadcast before removal, unlike the game.
     */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved() && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    // ---- save / load ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, the hurt-by timestamp, elytra flight, sleeping position and brain
        // memories are not written here, nor read back in the load method below.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        ListTag attrs = new ListTag();
        for (AttributeInstance inst : attributes.getInstances()) {
            CompoundTag a = new CompoundTag();
            net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(inst.getAttribute().value());
            if (key == null) continue;
            a.putString("id", key.toString());
            a.putDouble("base", inst.getBaseValue());
            ListTag mods = new ListTag();
            for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : inst.getPermanentModifiers()) mods.add(m.save());
            if (!mods.isEmpty()) a.put("modifiers", mods);
            attrs.add(a);
        }
        tag.put("attributes", attrs);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) effects.add(e.save());
            tag.put("active_effects", effects);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        internalSetAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) {
            ListTag attrs = tag.getList("attributes", Tag.TAG_COMPOUND);
            for (int i = 0; i < attrs.size(); i++) {
                CompoundTag a = attrs.getCompound(i);
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(a.getString("id"));
                if (id == null) continue;
                java.util.Optional<Holder<Attribute>> holder = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(id).map(h -> (Holder<Attribute>) h);
                if (holder.isEmpty()) continue;
                AttributeInstance inst = getAttribute(holder.get());
                if (inst == null) continue;
                inst.setBaseValue(a.getDouble("base"));
                ListTag mods = a.getList("modifiers", Tag.TAG_COMPOUND);
                for (int j = 0; j < mods.size(); j++) {
                    net.minecraft.world.entity.ai.attributes.AttributeModifier m =
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.load(mods.getCompound(j));
                    inst.removeModifier(m.id());
                    inst.addPermanentModifier(m);
                }
            }
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(effects.getCompound(i));
                if (e != null) activeEffects.put(e.getEffect(), e);
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
