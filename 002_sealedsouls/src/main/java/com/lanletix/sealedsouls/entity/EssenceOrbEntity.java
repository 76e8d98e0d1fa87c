/*
 * Defines a dropped orb of star essence currency. spawn splits an amount into orbs using a
 * descending denomination table. On each server tick an orb pulls toward the nearest player within
 * 8 blocks and merges with nearby orbs that share its boss flag. After 10 ticks it credits its
 * whole value to a touching player through PlayerLevelData and StarEssenceHandler. Value and boss
 * flag are synced and saved to NBT; gravity, buoyancy, bounce and drag run on both sides, while
 * the server discards the orb once it is collected, emptied or 6000 ticks old.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StarEssenceHandler;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A floating orb of Star Essence. Auto-pickup feeds the player's personal
 * star essence currency.
 *
 * Lifespan: 6000 ticks. Despawns silently if not picked up.
 */
public class EssenceOrbEntity extends Entity {

    /**
     * Orb value; it is set to 0 on collection, and any value of 0 or below discards the orb at the
     * end of the tick.
     */
    private static final EntityDataAccessor<Integer> DATA_VALUE =
            SynchedEntityData.defineId(EssenceOrbEntity.class, EntityDataSerializers.INT);
    /**
     * Boss orbs merge only with boss orbs and show a different pickup message.
     */
    private static final EntityDataAccessor<Boolean> DATA_BOSS =
            SynchedEntityData.defineId(EssenceOrbEntity.class, EntityDataSerializers.BOOLEAN);

    /** Orb denominations, largest first. */
    private static final int[] VALUE_TIERS = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};

    /**
     * Pull acts within 8 blocks of the orb; pickup needs a player inside the bounding box inflated
     * by 1 block.
     */
    private static final double FOLLOW_RANGE = 8.0;
    private static final double PICKUP_RANGE = 1.0;
    /**
     * Pickup is skipped until tickCount exceeds 10.
     */
    private static final int NO_PICKUP_DELAY = 10;
    private static final int LIFESPAN_TICKS = 6000;
    private static final double MERGE_RADIUS = 0.5;

    public EssenceOrbEntity(EntityType<? extends EssenceOrbEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Launches the orb upward at 0.2 to 0.4 per tick with up to ±0.2 of horizontal spread.
     */
    private EssenceOrbEntity(Level level, double x, double y, double z, int value, boolean boss) {
        this(ModEntities.ESSENCE_ORB.get(), level);
        setPos(x, y, z);
        setValue(value);
        setBoss(boss);
        double spread = 0.2;
        setDeltaMovement(
                (random.nextDouble() * 2.0 - 1.0) * spread,
                random.nextDouble() * 0.2 + 0.2,
                (random.nextDouble() * 2.0 - 1.0) * spread);
    }

    public static void spawn(ServerLevel level, Vec3 pos, long amount, boolean boss) {
        // Greedy split: 2500 becomes orbs of 2477, 17, 3 and 3, since 23 = 17 + 3 + 3; an amount
        // of zero or less spawns nothing.
        while (amount > 0) {
            int orbValue = pickTier(amount);
            amount -= orbValue;
            EssenceOrbEntity orb = new EssenceOrbEntity(level, pos.x, pos.y, pos.z, orbValue, boss);
            level.addFreshEntity(orb);
        }
    }

    /**
     * Returns the largest tier not above amount; the trailing 1 is never reached from spawn, which
     * only passes amounts of at least 1.
     */
    private static int pickTier(long amount) {
        for (int tier : VALUE_TIERS) {
            if (amount >= tier) return tier;
        }
        return 1;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VALUE, 1);
        builder.define(DATA_BOSS, false);
    }

    public int getValue() {
        return entityData.get(DATA_VALUE);
    }

    private void setValue(int value) {
        entityData.set(DATA_VALUE, value);
    }

    public boolean isBossEssence() {
        return entityData.get(DATA_BOSS);
    }

    private void setBoss(boolean boss) {
        entityData.set(DATA_BOSS, boss);
    }

    @Override
    public void tick() {
        // The previous position is recorded before moving, which gives client interpolation a
        // start point.
        xo = getX();
        yo = getY();
        zo = getZ();

        super.tick();

        if (!level().isClientSide) {
            if (this.tickCount > NO_PICKUP_DELAY) {
                tryPickup();
            }
            followNearestPlayer();
            tryMerge();
        }

        boolean inWater = isInWater();
        if (inWater) {
            Vec3 m = getDeltaMovement();
            // In water the orb rises slowly, adding 0.002 per tick while its vertical speed is
            // below 0.06; airborne out of water it falls 0.03 per tick.
            if (m.y < 0.06) setDeltaMovement(m.x, m.y + 0.002, m.z);
        } else if (!onGround()) {
            setDeltaMovement(getDeltaMovement().add(0, -0.03, 0));
        }

        move(MoverType.SELF, getDeltaMovement());

        Vec3 motion = getDeltaMovement();
        // Landing with downward speed bounces it back at half speed, so -0.2 becomes 0.1.
        if (onGround() && motion.y < 0) {
            motion = new Vec3(motion.x, -motion.y * 0.5, motion.z);
        }

        // Horizontal drag is 0.99 in water, 0.85 on ground and 0.98 in air; vertical drag is 0.99
        // in water and 0.98 otherwise.
        double drag = inWater ? 0.99 : (onGround() ? 0.85 : 0.98);
        setDeltaMovement(motion.multiply(drag, inWater ? 0.99 : 0.98, drag));

        if (!level().isClientSide) {
            if (this.tickCount >= LIFESPAN_TICKS || getValue() <= 0) {
                discard();
            }
        }
    }

    /**
     * Every tick, absorb other alive essence orbs of the same kind within
     * {@link #MERGE_RADIUS}. The orb with the lower entity id keeps the
     * combined value; the other one is discarded.
     */
    private void tryMerge() {
        if (!isAlive()) return;
        var pool = level().getEntitiesOfClass(EssenceOrbEntity.class, getBoundingBox().inflate(MERGE_RADIUS),
                e -> e != this && e.isAlive() && e.isBossEssence() == isBossEssence());
        for (EssenceOrbEntity other : pool) {
            // Each pair merges from one side only, so a combined value is counted once; on the
            // higher-id orb's tick nothing happens.
            if (getId() < other.getId()) {
                setValue(getValue() + other.getValue());
                other.discard();
            }
        }
    }

    private void followNearestPlayer() {
        Player nearest = level().getNearestPlayer(this, FOLLOW_RANGE);
        if (nearest == null || nearest.isSpectator()) return;
        double dx = nearest.getX() - getX();
        // It aims at half the player's eye height above their feet.
        double dy = (nearest.getY() + nearest.getEyeHeight() * 0.5) - getY();
        double dz = nearest.getZ() - getZ();
        double distSq = dx * dx + dy * dy + dz * dz;
        // No pull applies out of range or when practically on the player; the lower bound also
        // prevents dividing by a zero distance.
        if (distSq >= FOLLOW_RANGE * FOLLOW_RANGE || distSq <= 1.0e-4) return;
        double dist = Math.sqrt(distSq);
        // Pull grows quadratically as the orb nears: at 4 blocks, (1 - 0.5)² × 0.1 adds 0.025 per
        // tick, and at 8 blocks it adds nothing.
        double pull = 1.0 - dist / FOLLOW_RANGE;
        pull = pull * pull * 0.1;
        setDeltaMovement(getDeltaMovement().add(dx / dist * pull, dy / dist * pull, dz / dist * pull));
    }

    private void tryPickup() {
        List<Player> nearby = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(PICKUP_RANGE));
        for (Player player : nearby) {
            // Only non-spectating server players with level data can collect, and the first one
            // found takes the whole value.
            if (player.isSpectator() || !(player instanceof ServerPlayer serverPlayer)) continue;
            PlayerLevelData data = PlayerLevelData.get(serverPlayer);
            if (data == null) continue;
            int value = getValue();
            data.addStarEssence(value);
            StarEssenceHandler.syncEssence(serverPlayer, data);
            serverPlayer.level().playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    0.15f, (float) ((random.nextDouble() - random.nextDouble()) * 0.35 + 0.9) * 2.0f);
            serverPlayer.displayClientMessage(Component.literal(
                    (isBossEssence() ? "§d✦✦✦ +" : "§d✦ +") + value + " §7Звёздной Эссенции"
                            + (isBossEssence() ? " §5(БОСС!)" : "")), true);
            setValue(0);
            discard();
            return;
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing tags read as 0 and false, so an orb loaded without a Value is discarded on its
        // first tick.
        setValue(tag.getInt("Value"));
        setBoss(tag.getBoolean("Boss"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Value", getValue());
        tag.putBoolean("Boss", isBossEssence());
    }

    /**
     * The orb cannot be targeted, pushed or attacked.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
