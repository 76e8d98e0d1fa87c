// Stand-in for Minecraft 1.21.1: Player (profile, inventory, abilities, attack, experience, messages printed)
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public abstract class Player extends LivingEntity {
    /** NeoForge: the sub-tag of getPersistentData() that is kept when the player respawns. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    private boolean fallFlying;
    private ItemStack lastItemInMainHand = ItemStack.EMPTY;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        this.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1F).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5).add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SUBMERGED_MINING_SPEED).add(Attributes.SNEAKING_SPEED)
                .add(Attributes.MINING_EFFICIENCY).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); }

    // ---- identity ----
    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public Component getDisplayName() {
        // Gives the custom name or else the bare profile name; the game's player instead builds
        // the name from the profile, formatted for the player's team and given hover, click and
        // insertion styling.
        Component custom = getCustomName();
        return custom != null ? custom : getName();
    }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() { return false; }

    public Inventory getInventory() { return inventory; }

    /** Stand-in (client): uses another player's Inventory object (the LocalPlayer shares its server twin's). */
    protected void standInShareInventory(Inventory shared) {
        this.inventory = shared;
        this.inventoryMenu = new InventoryMenu(shared, level() == null || !level().isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Abilities getAbilities() { return abilities; }

    public void onUpdateAbilities() { }

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    // plain food level (no hunger simulation)
    private int foodLevel = 20;

    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodLevel < 20; }

    /** Stand-in: the food level (20 = full); nothing drains it. */
    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(20, level)); }

    @Override
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        // Only nutrition is added; the game's food data also adds saturation.
        if (food != null) setFoodLevel(foodLevel + food.nutrition());
        return super.eat(level, stack, food);
    }

    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }

    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    // ---- messages (printed per the contract) ----
    /** Shows a message: in the chat, or in the action bar when overlay is true. */
    public void displayClientMessage(Component message, boolean overlay) {
        printMessage(overlay ? "actionbar" : "chat", message);
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Stand-in: one line on System.out, "[kind] text", or "[kind:name] text" while several players are online. */
    protected void printMessage(String kind, Component message) {
        String text = message == null ? "" : message.getString();
        String prefix = kind;
        MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.getPlayerCount() > 1) prefix = kind + ":" + gameProfile.getName();
        System.out.println("[" + prefix + "] " + text);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    // ---- equipment via the inventory ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND: return inventory.getSelected();
            case OFFHAND: return inventory.offhand.get(0);
            case BODY: return ItemStack.EMPTY;
            default: return inventory.armor.get(slot.getIndex());
        }
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        switch (slot) {
            case MAINHAND: inventory.setItem(inventory.selected, stack); break;
            case OFFHAND: inventory.offhand.set(0, stack); break;
            case BODY: break;
            default: inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    @Override
    public Iterable<ItemStack> getHandSlots() { return List.of(inventory.getSelected(), inventory.offhand.get(0)); }

    /**
     * Always right-handed here, while the game reads the main arm from synched entity data.
     */
    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        // With randomly set the item gets no velocity here, where the game throws it in a random
        // direction; the aimed throw also lacks the game's small random spread.
        if (!randomly) {
            float f = getXRot() * ((float) Math.PI / 180F), g = getYRot() * ((float) Math.PI / 180F);
            item.setDeltaMovement(-Math.sin(g) * Math.cos(f) * 0.3, -Math.sin(f) * 0.3 + 0.1, Math.cos(g) * Math.cos(f) * 0.3);
        }
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    // ---- menus ----
    public void closeContainer() { containerMenu = inventoryMenu; }

    protected boolean isImmobile() { return super.isImmobile(); }

    // ---- damage / attack ----
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game's player also becomes invulnerable to drowning, fall, fire and freeze damage
        // when the matching game rule is off; this stub checks no game rules.
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (isDeadOrDying()) return false;
        if (source.scalesWithDifficulty() && level() != null) {
            Difficulty d = level().getDifficulty();
            if (d == Difficulty.PEACEFUL) amount = 0.0F;
            else if (d == Difficulty.EASY) amount = Math.min(amount / 2.0F + 1.0F, amount);
            else if (d == Difficulty.HARD) amount = amount * 3.0F / 2.0F;
        }
        return amount == 0.0F ? false : super.hurt(source, amount);
    }

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Attacks the target: AttackEntityEvent (cancelable), CriticalHitEvent, then hurt by the attack damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Unlike the game, no enchantment damage bonus, sweep attack, hit sounds, particles, stats
        // or exhaustion come into the hit; knockback comes from the attribute alone.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = getAttackStrengthScale(0.5F);
        damage *= 0.2F + scale * scale * 0.8F;
        if (damage <= 0.0F) return;
        boolean strong = scale > 0.9F;
        boolean vanillaCrit = strong && fallDistance > 0.0F && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && target instanceof LivingEntity && !isSprinting();
        CriticalHitEvent crit = new CriticalHitEvent(this, target, 1.5F, vanillaCrit);
        NeoForge.EVENT_BUS.post(crit);
        if (crit.isCriticalHit()) damage *= crit.getDamageMultiplier();
        resetAttackStrengthTicker();
        boolean hurt = target.hurt(damageSources().playerAttack(this), damage);
        if (hurt) {
            if (target instanceof LivingEntity living) {
                float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && strong ? 1.0F : 0.0F);
                if (kb > 0.0F) {
                    living.knockback(kb * 0.5F, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
                    setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
                    setSprinting(false);
                }
            }
            setLastHurtMob(target);
            ItemStack weapon = getMainHandItem();
            if (!level().isClientSide() && !weapon.isEmpty() && target instanceof LivingEntity living
                    && weapon.hurtEnemy(living, this)) weapon.postHurtEnemy(living, this);
        }
    }

    public void crit(Entity target) { }

    public void magicCrit(Entity target) { }

    // ---- experience ----
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + points));
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // The game also notes the level-up time and plays the level-up sound; this stub only
        // changes the numbers.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- flying ----
    @Override
    public boolean isFallFlying() { return fallFlying; }

    public void startFallFlying() { fallFlying = true; }

    public void stopFallFlying() { fallFlying = false; }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        ItemStack main = getMainHandItem();
        if (!ItemStack.matches(lastItemInMainHand, main)) {
            if (!ItemStack.isSameItem(lastItemInMainHand, main)) resetAttackStrengthTicker();
            lastItemInMainHand = main.copy();
        }
        if (level() != null && !level().isClientSide()) {
            if (containerMenu != null && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
            if (isAlive() && !isSpectator()) touchItems();
        }
    }

    /** Picks up item entities the player stands in. */
    protected void touchItems() {
        AABB box = getBoundingBox().inflate(1.0, 0.5, 1.0);
        // Only item entities are touched; the game touches every entity in the box, experience
        // orbs included.
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, box, e -> !e.isRemoved())) {
            item.playerTouch(this);
        }
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            boolean ng = isNoGravity();
            setNoGravity(true);
            super.travel(input);
            setNoGravity(ng);
        } else {
            super.travel(input);
        }
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        if (abilities.mayfly) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected void onDeathFinished() { }

    /**
     * Empty here, so nothing drops on death, where the game drops the whole inventory unless the
     * keepInventory rule is on.
     */
    @Override
    protected void dropEquipment() { }

    @Override
    protected int getExperienceReward(net.minecraft.server.level.ServerLevel level, Entity killer) {
        // The keepInventory rule is ignored here; in the game it makes the reward 0.
        return !isSpectator() ? Math.min(experienceLevel * 7, 100) : 0;
    }

    // ---- save ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The food level is not written, so it is back to 20 after a reload, unlike the game's
        // saved food data.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
    }
}
