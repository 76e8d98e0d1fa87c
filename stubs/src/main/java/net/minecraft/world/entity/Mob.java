// Stand-in for Minecraft 1.21.1: Mob (goal selectors, target, navigation and controls, persistence, equipment drops)
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean leftHanded;
    private MobSpawnType spawnType;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    protected int xpReward;
    public int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, s == EquipmentSlot.BODY ? 2.0F : 0.085F);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() { }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public Sensing getSensing() { return sensing; }

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    // ---- target ----
    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        if (target == this.target) return;
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        this.target = event.getNewAboutToBeSetTarget();
    }

    /** Turns head and body toward the entity (at most the given angles per call). */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float xRot = (float) -(Math.atan2(dy, h) * 180.0 / Math.PI);
        float yRot = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        setXRot(rotlerp(getXRot(), xRot, maxXRotIncrease));
        setYRot(rotlerp(getYRot(), yRot, maxYRotIncrease));
    }

    private static float rotlerp(float from, float to, float max) {
        float d = wrapDegrees(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }

    public boolean isAggressive() { return aggressive; }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        double reach = Math.sqrt(2.04) - 0.6;
        return getBoundingBox().inflate(reach, 0.0, reach).intersects(entity.getBoundingBox());
    }

    /**
     * Only checks the level and liveness; Minecraft also casts a ray between the two eyes and
     * fails when a block is in the way.
     */
    @Override
    public boolean hasLineOfSight(Entity other) { return other.level() == level() && other.isAlive(); }

    /** Hurts the target by ATTACK_DAMAGE with a mob-attack damage source. */
    public boolean doHurtTarget(Entity target) {
        // Enchantments on the held item change neither damage nor knockback here, unlike
        // Minecraft.
        float damage = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            float kb = getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F;
            if (kb > 0.0F && target instanceof LivingEntity living) {
                living.knockback(kb * 0.5F, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    // ---- AI ----
    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || isNoAi(); }

    @Override
    protected final void serverAiStep() {
        noActionTime++;
        // Minecraft adds the entity id to tickCount when choosing between a full and a light goal
        // pass, and ticks sensing first; this stub does neither.
        if (tickCount % 2 != 0 && tickCount > 1) {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        } else {
            targetSelector.tick();
            goalSelector.tick();
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() { }

    @Override
    public void aiStep() { super.aiStep(); }

    @Override
    public void tick() {
        super.tick();
    }

    // ---- spawning / persistence ----
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        // Minecraft also gives FOLLOW_RANGE a random spawn bonus modifier here.
        this.spawnType = spawnType;
        setLeftHanded(getRandom().nextFloat() < 0.05F);
        return spawnGroupData;
    }

    public MobSpawnType getSpawnType() { return spawnType; }

    private boolean spawnCancelled;

    /** NeoForge: set by FinalizeSpawnEvent.setSpawnCancelled; spawners then do not add the mob. */
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

    public boolean isSpawnCancelled() { return spawnCancelled; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean requiresCustomPersistence() { return isPassenger(); }

    public boolean removeWhenFarAway(double distanceSq) { return true; }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public boolean isLeftHanded() { return leftHanded; }

    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setBaby(boolean baby) { }

    // ---- interaction ----
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Minecraft handles leads and other built-in item uses before mobInteract; this stub goes
        // straight to it.
        if (!isAlive()) return InteractionResult.PASS;
        InteractionResult r = mobInteract(player, hand);
        return r == null ? InteractionResult.PASS : r;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- equipment drops ----
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            // Minecraft also randomizes the damage of a damageable item whose chance is not above
            // 1 before dropping it.
            if (!stack.isEmpty() && (recentlyHit || chance > 1.0F) && getRandom().nextFloat() < chance) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Minecraft adds 1 to 3 per equipped item whose drop chance is at most 1 when xpReward is
     * above 0.
     */
    @Override
    protected int getExperienceReward(ServerLevel level, Entity killer) { return xpReward; }

    protected SoundEvent getAmbientSound() { return null; }

    /**
     * Empty here; Minecraft plays getAmbientSound() when it is not null.
     */
    public void playAmbientSound() { }

    // ---- save ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also writes equipment and drop chances.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
