/*
 * Assigns levels to mobs from the levels of nearby players and turns a level into attribute
 * bonuses. computeAreaLevel gives the baseline, and rollMobLevel or rollBossLevel turns it into a
 * mob's level. applyLevel stores that level in the mob's persistent data, adds flat health, damage
 * and armor modifiers, refills health and sends the level to tracking clients. getLevel and
 * hasLevel read the stored tag back.
 */
package com.lanletix.sealedsouls.moblevel;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.boss.IsoldeEntity;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.network.SyncMobLevelPacket;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class MobLevelManager {

    /**
     * Key in the entity's persistent data. Its presence marks a mob as leveled, and the stored int
     * stays with the entity across save and reload.
     */
    private static final String NBT_KEY = "SealedSoulsMobLevel";

    /**
     * Fixed modifier ids, one per attribute, let applyFlatBonus find and replace its own earlier
     * bonus.
     */
    private static final ResourceLocation ID_HEALTH = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_level_health");
    private static final ResourceLocation ID_DAMAGE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_level_damage");
    private static final ResourceLocation ID_ARMOR = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_level_armor");

    /**
     * Mean level of the players near {@code pos}, the difficulty baseline for mobs
     * spawning in that area. Returns 1 when no qualifying player is within range.
     */
    public static int computeAreaLevel(ServerLevel level, Vec3 pos) {
        int radius = Config.MOB_LEVEL_SCAN_RADIUS.get();
        // Compares squared distances, so no square root is taken, and widens the radius to double
        // before squaring so a large configured radius cannot overflow int. Players in other
        // dimensions are dropped even when their coordinates match.
        List<ServerPlayer> nearby = level.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == level
                        && player.position().distanceToSqr(pos) <= (double) radius * radius)
                .toList();
        if (nearby.isEmpty()) return 1;

        int sum = 0;
        for (ServerPlayer p : nearby) {
            sum += new PlayerLevelData(p).getLevel();
        }
        // Rounds the mean half up: players at levels 3 and 4 give 7 / 2 = 3.5, so 4.
        return Math.max(1, Math.round((float) sum / nearby.size()));
    }

    /**
     * Level for a newly spawned regular mob: the area level reduced by a random
     * percentage in [min, max], never below 1.
     */
    public static int rollMobLevel(int areaLevel) {
        int minPct = Config.MOB_LEVEL_REDUCTION_MIN_PERCENT.get();
        int maxPct = Config.MOB_LEVEL_REDUCTION_MAX_PERCENT.get();
        // nextInt's upper bound is exclusive, hence maxPct + 1. When min is not below max the roll
        // is skipped and min is used, since nextInt rejects an empty range.
        int pct = minPct >= maxPct ? minPct : ThreadLocalRandom.current().nextInt(minPct, maxPct + 1);
        // Example: area level 10 and a 25 percent roll give round(10 * 0.75) = round(7.5) = 8. A
        // percentage above 100 makes this negative, and the clamp below lifts it to 1.
        int mobLevel = Math.round(areaLevel * (1.0f - pct / 100f));
        return Math.max(1, mobLevel);
    }

    /** Boss level: the area level times 1.5. */
    public static int rollBossLevel(int areaLevel) {
        // Area level 5 gives round(7.5) = 8, and area level 1 gives round(1.5) = 2.
        return Math.max(1, Math.round(areaLevel * 1.5f));
    }

    public static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon || entity instanceof IsoldeEntity || entity instanceof WitherBoss;
    }

    public static int getLevel(LivingEntity mob) {
        CompoundTag tag = mob.getPersistentData();
        // Unleveled mobs read as 1, so callers that must tell them apart from level-1 mobs use
        // hasLevel.
        return tag.contains(NBT_KEY) ? tag.getInt(NBT_KEY) : 1;
    }

    public static boolean hasLevel(LivingEntity mob) {
        return mob.getPersistentData().contains(NBT_KEY);
    }

    public static void applyLevel(Mob mob, int level) {
        // Levels below 1 are stored and applied as 1.
        level = Math.max(1, level);
        mob.getPersistentData().putInt(NBT_KEY, level);

        // Flat bonuses scale with level using the StatType base values.
        applyFlatBonus(mob, Attributes.MAX_HEALTH, ID_HEALTH, level * StatType.HEALTH.getBaseValue());
        // Caster mobs get no melee-damage bonus.
        if (!AttackTargetFilter.isCasterMob(mob)) {
            applyFlatBonus(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE, level * StatType.PHYSICAL_DAMAGE.getBaseValue());
        }
        applyFlatBonus(mob, Attributes.ARMOR, ID_ARMOR, level * StatType.PHYSICAL_DEFENSE.getBaseValue());

        // Top up current health to the leveled maximum.
        AttributeInstance healthAttr = mob.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            // Must run after the max-health modifier is applied, since setHealth clamps to the
            // current maximum. It also fully heals a mob that is re-leveled while hurt.
            mob.setHealth((float) healthAttr.getValue());
        }

        // Sync the level to clients tracking the mob.
        PacketDistributor.sendToPlayersTrackingEntity(mob, new SyncMobLevelPacket(mob.getId(), level));
    }

    private static void applyFlatBonus(Mob mob, Holder<Attribute> attributeHolder, ResourceLocation id, double amount) {
        AttributeInstance instance = mob.getAttribute(attributeHolder);
        if (instance == null) return;
        // Removing first makes repeated calls replace the bonus rather than stack a second one. A
        // zero amount leaves the attribute with no bonus.
        instance.removeModifier(id);
        if (amount != 0) {
            // Transient modifiers are not written to the entity's saved attributes, unlike the
            // level tag.
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
