package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Static helper for reading, writing, rolling, and querying {@link GearInstance}
 * data on equipment ItemStacks.
 * <p>
 * Data is stored in a {@code "SealedSoulsGear"} sub-compound within the item's
 * {@link CustomData} component.
 */
public class GearManager {

    private static final String ROOT_KEY = "SealedSoulsGear";

    // ── NBT read/write ─────────────────────────────────────────────────

    /**
     * Returns {@code true} if the given stack has been rolled (has gear instance data).
     */
    public static boolean hasInstance(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        // Works on a copy, so checking never modifies the stack.
        CompoundTag tag = data.copyTag();
        return tag.contains(ROOT_KEY);
    }

    /**
     * Reads the gear instance from a stack, or returns {@code null} if not rolled.
     */
    public static GearInstance readInstance(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(ROOT_KEY)) return null;
        // Any parse failure is reported as "not rolled", so callers such as rollIfAbsent will roll
        // and write fresh data over the unreadable compound.
        try {
            return GearInstance.fromNbt(tag.getCompound(ROOT_KEY));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a gear instance into the stack's custom data component and
     * refreshes the stack's display name.
     */
    public static void writeInstance(ItemStack stack, GearInstance instance) {
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        // Starts from a copy of the whole existing tag so other custom-data keys survive; only
        // ROOT_KEY is replaced.
        CompoundTag tag = existing != null ? existing.copyTag() : new CompoundTag();
        tag.put(ROOT_KEY, instance.toNbt());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        updateDisplayName(stack, instance);
    }

    private static void updateDisplayName(ItemStack stack, GearInstance instance) {
        // Rebuilt from the item's base description on every write, so " +N" suffixes never
        // accumulate. Any existing custom name is replaced.
        MutableComponent name = stack.getItem().getDescription().copy();
        if (instance.getUpgradeLevel() > 0) {
            name = name.append(Component.literal(" +" + instance.getUpgradeLevel()));
        }
        int color = instance.getRarity().getColor();
        name = name.withStyle(style -> style.withColor(color));
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    // ── Rolling ────────────────────────────────────────────────────────

    /**
     * Rolls rarity + stats for a gear item if it doesn't already have data.
     * Returns the gear instance, or {@code null} if the item isn't a recognized gear role.
     */
    public static GearInstance rollIfAbsent(ItemStack stack) {
        // Defaults to mob level 1 and no luck.
        return rollIfAbsent(stack, 1, 0.0);
    }

    /**
     * Rolls rarity + stats for a gear item if it doesn't already have data,
     * factoring in the mob level.
     * Returns the gear instance, or {@code null} if the item isn't a recognized gear role.
     */
    public static GearInstance rollIfAbsent(ItemStack stack, int mobLevel) {
        return rollIfAbsent(stack, mobLevel, 0.0);
    }

    /**
     * Rolls rarity + stats for a gear item if it doesn't already have data,
     * factoring in the mob level and player luck.
     * Returns the gear instance, or {@code null} if the item isn't a recognized gear role.
     */
    public static GearInstance rollIfAbsent(ItemStack stack, int mobLevel, double luck) {
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return null;

        GearInstance existing = readInstance(stack);
        if (existing != null) return existing;

        Rarity rarity = GearFactory.rollRarity(mobLevel, luck);
        GearInstance gear = GearFactory.create(role, rarity, luck);
        writeInstance(stack, gear);
        // Runs only when no instance was readable, so the current max damage is treated as the
        // unscaled base.
        applyDurabilityBonus(stack, gear.getRarity());
        return gear;
    }

    /**
     * Force-creates a gear instance at the given rarity, overriding any existing data.
     */
    public static GearInstance roll(ItemStack stack, Rarity rarity) {
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return null;

        GearInstance previous = readInstance(stack);
        // Luck is not applied on a forced roll.
        GearInstance gear = GearFactory.create(role, rarity);
        writeInstance(stack, gear);
        // A previous instance means max damage already carries the old rarity's bonus, so it has
        // to be backed out rather than stacked again.
        if (previous != null) {
            rerollDurability(stack, previous.getRarity(), rarity);
        } else {
            applyDurabilityBonus(stack, rarity);
        }
        return gear;
    }

    /**
     * Adjusts the stack's max damage to reflect a new rarity.
     * Always uses a stable base (un-modified by rarity) to avoid compounding on rerolls.
     */
    public static void rerollDurability(ItemStack stack, Rarity oldRarity, Rarity newRarity) {
        double oldPercent = oldRarity.getDurabilityPercent();
        // Recovers the unscaled base by undoing the old rarity's percentage, so repeated rerolls
        // never compound. For example, a current 300 with an old 0.2 gives a base of 250, and a
        // new 0.5 then gives 375. Rounding at each step can shift the result by one.
        int trueBase = Math.max(1, (int) Math.round(stack.getMaxDamage() / (1 + oldPercent)));
        int newMax = Math.max(1, (int) Math.round(trueBase * (1 + newRarity.getDurabilityPercent())));
        stack.set(DataComponents.MAX_DAMAGE, newMax);
    }

    private static void applyDurabilityBonus(ItemStack stack, Rarity rarity) {
        int baseMaxDamage = stack.getMaxDamage();
        // A max damage of 0 or less marks an item without durability, so no bonus is applied.
        if (baseMaxDamage <= 0) return;

        int newMax = Math.max(1, (int) Math.round(baseMaxDamage * (1 + rarity.getDurabilityPercent())));
        // Sets the component only on an actual change, leaving the stack untouched when the
        // percentage rounds away.
        if (newMax != baseMaxDamage) {
            stack.set(DataComponents.MAX_DAMAGE, newMax);
        }
    }

    // ── Stat Resolution ────────────────────────────────────────────────

    /**
     * Returns the total gear contribution for a stat across all equipped gear pieces
     * on the given entity.
     */
    public static double getTotalStatBonus(LivingEntity entity, StatType type) {
        // Gear bonuses resolve only on the server; client-side calls and a null entity yield 0.
        if (entity == null || entity.level().isClientSide()) return 0;
        // With rarity disabled, existing gear data is ignored rather than removed.
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;

        double total = 0;
        for (EquipmentSlot slot : TRACKED_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            GearInstance instance = readInstance(stack);
            if (instance == null) continue;
            total += instance.getTotalContribution(type);
        }
        return total;
    }

    /**
     * Returns the total slot-based gear contribution for a stat.
     * <p>
     * Currently always returns 0.
     */
    public static double getTotalSlotBonus(LivingEntity entity, StatType type) {
        return 0;
    }

    /**
     * Returns the total property-only gear contribution for a stat.
     */
    public static double getTotalPropertyBonus(LivingEntity entity, StatType type) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;

        double total = 0;
        for (EquipmentSlot slot : TRACKED_SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            GearInstance instance = readInstance(stack);
            if (instance == null) continue;
            total += instance.getPropertyContribution(type);
        }
        return total;
    }

    // ── Tiered Gear Scaling ────────────────────────────────────────────────

    private static double round1(double value) {
        // Keeps one decimal place; for example, 0.35 × 2 = 0.7 stays 0.7, and 2.34 becomes 2.3.
        return Math.round(value * 10.0) / 10.0;
    }

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static double tierBonusFor(ItemStack stack, Predicate<GearRole> roleFilter, double perTier) {
        GearInstance instance = readInstance(stack);
        if (instance == null) return 0;
        // An instance alone is not enough; the item's current role must also pass the filter. For
        // example, a weapon worn in an armor slot adds nothing.
        GearRole role = GearRole.fromItem(stack);
        if (role == null || !roleFilter.test(role)) return 0;
        Rarity rarity = instance.getRarity();
        // Cursed rarities turn the tier bonus into a penalty
        double sign = rarity.isCursed() ? -1.0 : 1.0;
        // Rounded per piece before the callers sum. For example, tier 3 at 0.78 gives 2.34, which
        // becomes 2.3, or -2.3 when cursed.
        return round1(sign * rarity.getTier() * perTier);
    }

    /**
     * Sum of {@code tier * 0.78} for every equipped armor piece
     * (negated for cursed rarities). Includes all four armor slots.
     */
    public static double getEquippedArmorTierBonus(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;
        double total = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            total += tierBonusFor(entity.getItemBySlot(slot), GearRole::isArmor, 0.78);
        }
        return total;
    }

    /**
     * Sum of {@code tier * 0.35} for every equipped armor piece
     * (negated for cursed rarities). Includes all four armor slots.
     */
    public static double getEquippedArmorTierToughness(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;
        double total = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            total += tierBonusFor(entity.getItemBySlot(slot), GearRole::isArmor, 0.35);
        }
        return total;
    }

    /**
     * Computes the rarity-tier flat damage contribution for the equipped mainhand
     * weapon. Formula: {@code tier * 0.5}.
     */
    public static double getEquippedWeaponTierBonus(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return 0;
        if (!Config.ENABLE_GEAR_RARITY.get()) return 0;
        return tierBonusFor(entity.getItemBySlot(EquipmentSlot.MAINHAND), GearRole::isWeapon, 0.5);
    }

    /** Gear slots queried when resolving stat bonuses. */
    private static final EquipmentSlot[] TRACKED_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };
}
