package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Gear: reads, writes and rolls gear instances stored in an item's custom data, scales
 * durability by rarity, and sums bonuses from equipped gear.
 */
public class GearManager {

    private static final String ROOT_KEY = "SealedSoulsGear";

    /** Bonus max durability per unit of rarity stat multiplier. */
    private static final double DURABILITY_PER_STAT_MULT = 350.0;

    /** Reusable component-data check. */
    public static boolean hasInstance(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        var tag = data.copyTag();
        return tag.contains(ROOT_KEY);
    }

    /** Read the gear instance or null if absent/malformed. */
    public static GearInstance readInstance(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        var tag = data.copyTag();
        if (!tag.contains(ROOT_KEY)) return null;
        try {
            return GearInstance.fromNbt(tag.getCompound(ROOT_KEY));
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeInstance(ItemStack stack, GearInstance instance) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        var tag = existing == null ? new CompoundTag() : existing.copyTag();
        tag.put(ROOT_KEY, instance.toNbt());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Return the existing instance, or roll a fresh one, write it to the stack and
     * adjust max durability by its rarity.
     */
    public static GearInstance rollIfAbsent(ItemStack stack) {
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return null;

        GearInstance existing = readInstance(stack);
        if (existing != null) {
            return existing;
        }

        // Fresh roll using the standard rarity tier weights.
        GearInstance rolled = GearFactory.create(role, GearFactory.rollRarity());
        writeInstance(stack, rolled);
        applyDurabilityBonus(stack, rolled.getRarity());
        return rolled;
    }

    /**
     * Force a roll of a specific rarity, replacing any existing instance.
     */
    public static GearInstance roll(ItemStack stack, Rarity rarity) {
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return null;

        GearInstance rolled = GearFactory.create(role, rarity);
        writeInstance(stack, rolled);
        applyDurabilityBonus(stack, rarity);
        return rolled;
    }

    /**
     * Add or subtract a flat durability bonus from the stack, equal to the rarity's stat
     * multiplier times {@code DURABILITY_PER_STAT_MULT}. Cursed items reduce max durability
     * by that amount instead, never below 1.
     */
    private static void applyDurabilityBonus(ItemStack stack, Rarity rarity) {
        double sign = rarity.isCursed() ? -1.0 : 1.0;
        int baseMaxDamage = stack.getMaxDamage();
        if (baseMaxDamage <= 0) return;       // Items without durability are left alone.
        int bonus = (int) Math.round(sign * rarity.getStatMultiplier() * DURABILITY_PER_STAT_MULT);
        int newMax = Math.max(1, baseMaxDamage + bonus);
        if (newMax != baseMaxDamage) {
            stack.set(DataComponents.MAX_DAMAGE, newMax);
        }
    }

    /**
     * {@code rarity.tier × perTier} for a single stack whose role matches {@code roleFilter}, negative
     * for cursed items, rounded to one decimal. Returns 0 if the stack has no gear instance or its
     * role doesn't match.
     */
    private static double tierBonusFor(ItemStack stack, Predicate<GearRole> roleFilter, double perTier) {
        GearInstance instance = readInstance(stack);
        if (instance == null) return 0.0;
        GearRole role = GearRole.fromItem(stack);
        if (role == null || !roleFilter.test(role)) return 0.0;
        Rarity rarity = instance.getRarity();
        double sign = rarity.isCursed() ? -1.0 : 1.0;
        return round1(sign * rarity.getTier() * perTier);
    }

    public static double getEquippedArmorTierBonus(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;

        double total = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            total += tierBonusFor(entity.getItemBySlot(slot), GearRole::isArmor, 0.78);
        }
        return total;
    }

    public static double getEquippedArmorTierToughness(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;

        double total = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            total += tierBonusFor(entity.getItemBySlot(slot), GearRole::isArmor, 0.35);
        }
        return total;
    }

    public static double getEquippedWeaponTierBonus(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;
        return tierBonusFor(entity.getItemBySlot(EquipmentSlot.MAINHAND), GearRole::isWeapon, 0.5);
    }

    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static final EquipmentSlot[] TRACKED_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    /** Sum total contributed by all equipped gear for a given stat. */
    public static double getTotalStatBonus(LivingEntity entity, StatType stat) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;

        double total = 0;
        for (EquipmentSlot slot : TRACKED_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;

            GearInstance instance = readInstance(stack);
            if (instance == null) continue;

            total += instance.getTotalContribution(stat);
        }
        return total;
    }

}
