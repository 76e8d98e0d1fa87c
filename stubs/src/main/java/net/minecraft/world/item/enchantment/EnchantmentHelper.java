// Stand-in for Minecraft 1.21.1: EnchantmentHelper (levels are real; effects are plain except sharpness)
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    public static int getTagEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return getItemEnchantmentLevel(enchantment, stack);
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(DataComponents.ENCHANTMENTS, enchantments);
    }

    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int max = 0;
        // Takes the highest level over every equipment slot; vanilla only looks at the slots the
        // enchantment is defined for.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            max = Math.max(max, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
        }
        return max;
    }

    public static boolean hasAnyEnchantments(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    /** Damage after the weapon's enchantments: sharpness adds 0.5 * level + 0.5; others plain. */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        ItemEnchantments e = weapon.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (var entry : e.entrySet()) {
            if (entry.getKey().is(Enchantments.SHARPNESS) && entry.getValue() > 0) damage += 0.5F * entry.getValue() + 0.5F;
        }
        return damage;
    }

    /**
     * Does nothing here, while vanilla applies the post-attack effects of the enchantments
     * involved.
     */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}

}
