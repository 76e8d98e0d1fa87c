/*
 * Adds vanilla attribute modifiers to rolled gear stacks whenever an item's modifiers are
 * requested, so a piece's physical defense appears as ARMOR and its physical damage as
 * ATTACK_DAMAGE. It reads the stack's role and stored gear data, then maps armor roles to their
 * body slot and weapons to the main hand. Nothing is added when the rarity option is off, the item
 * has no role or stored instance, or the computed total is exactly zero.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

/**
 * Mirrors the rolled physical defense (armor) and physical damage (weapons) of gear
 * onto the vanilla ARMOR / ATTACK_DAMAGE attributes via item attribute modifiers.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class GearAttributeModifierHandler {

    /**
     * Constant identifiers, one per attribute, so each call produces the same modifier identity
     * for that attribute.
     */
    private static final ResourceLocation PHYS_DEFENSE_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_physical_defense");
    private static final ResourceLocation PHYS_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_physical_damage");

    @SubscribeEvent
    public static void onItemAttributeModifiers(ItemAttributeModifierEvent event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;

        ItemStack stack = event.getItemStack();
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return;

        GearInstance instance = GearManager.readInstance(stack);
        if (instance == null) return;

        if (role.isArmor()) {
            EquipmentSlotGroup slot = switch (role) {
                case HELMET -> EquipmentSlotGroup.HEAD;
                case CHESTPLATE -> EquipmentSlotGroup.CHEST;
                case LEGGINGS -> EquipmentSlotGroup.LEGS;
                case BOOTS -> EquipmentSlotGroup.FEET;
                default -> null;
            };
            // Armor roles other than the four body pieces get no slot, so no modifier is added.
            if (slot == null) return;

            double value = instance.getTotalContribution(StatType.PHYSICAL_DEFENSE);
            // The total includes upgrade scaling and subtracts debuffs, so it can be negative and
            // then lowers armor; only exactly zero is skipped.
            if (value == 0.0) return;

            event.addModifier(Attributes.ARMOR,
                    new AttributeModifier(PHYS_DEFENSE_ID, value, AttributeModifier.Operation.ADD_VALUE),
                    slot);
        } else if (role.isWeapon()) {
            double value = instance.getTotalContribution(StatType.PHYSICAL_DAMAGE);
            if (value == 0.0) return;

            event.addModifier(Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(PHYS_DAMAGE_ID, value, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        }
    }
}
