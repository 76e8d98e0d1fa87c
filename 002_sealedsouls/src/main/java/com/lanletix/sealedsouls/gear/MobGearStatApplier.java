/*
 * Recomputes gear attribute modifiers for a non-player mob from totals that GearManager sums over
 * its equipped gear. Each stat passes through apply, which removes the modifier with a fixed ID
 * before adding a new transient one. Calling applyStats again after the equipment changes
 * therefore replaces bonuses instead of stacking them. Percentage bonuses scale the attribute's
 * base value read by safeBase, so other modifiers don't affect them.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Reapplies gear-rarity attribute modifiers to a non-player LivingEntity based on its
 * currently-equipped gear: attack damage (melee mobs only), attack speed, armor,
 * toughness, health and movement speed.
 */
public class MobGearStatApplier {

    /**
     * Fixed IDs let each modifier be found and replaced; damage and damage tier use separate IDs
     * so both can sit on ATTACK_DAMAGE at once.
     */
    private static final ResourceLocation ID_HEALTH         = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_health");
    private static final ResourceLocation ID_DAMAGE         = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_damage");
    private static final ResourceLocation ID_DAMAGE_TIER    = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_damage_tier");
    private static final ResourceLocation ID_ATTACK_SPEED   = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_attack_speed");
    private static final ResourceLocation ID_ARMOR_TIER     = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_armor_tier");
    private static final ResourceLocation ID_TOUGHNESS_TIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_toughness_tier");
    private static final ResourceLocation ID_SPEED          = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_speed");
    /**
     * Returns early on the client, for players and armor stands, or with gear rarity disabled; in
     * those cases no modifier is touched.
     */
    public static void applyStats(LivingEntity mob) {
        if (mob == null || mob.level().isClientSide()) return;
        if (mob instanceof Player) return; // never apply to player entities
        if (mob instanceof ArmorStand) return;
        if (!Config.ENABLE_GEAR_RARITY.get()) return;

        // ATTACK_DAMAGE: skipped for caster mobs.
        boolean isCaster = AttackTargetFilter.isCasterMob(mob);
        // Caster mobs get neither damage modifier added or removed by this call.
        if (!isCaster) {
            double baseDamage  = safeBase(mob, Attributes.ATTACK_DAMAGE);
            double damagePct = GearManager.getTotalStatBonus(mob, StatType.PHYSICAL_DAMAGE_PERCENT);
            // Percent of base damage: base 3 with 20 percent gives 0.6 added.
            double damageMelee = baseDamage * damagePct * 0.01;
            apply(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE, damageMelee, AttributeModifier.Operation.ADD_VALUE);
            apply(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE_TIER,
                    GearManager.getEquippedWeaponTierBonus(mob), AttributeModifier.Operation.ADD_VALUE);
        }

        double asbBonus  = GearManager.getTotalStatBonus(mob, StatType.ATTACK_SPEED);
        // Each point of attack speed stat adds 5% of base; 4 points give 0.2 as
        // ADD_MULTIPLIED_BASE, i.e. +20%.
        apply(mob, Attributes.ATTACK_SPEED, ID_ATTACK_SPEED, asbBonus * 0.05,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        apply(mob, Attributes.ARMOR, ID_ARMOR_TIER,
                GearManager.getEquippedArmorTierBonus(mob), AttributeModifier.Operation.ADD_VALUE);
        apply(mob, Attributes.ARMOR_TOUGHNESS, ID_TOUGHNESS_TIER,
                GearManager.getEquippedArmorTierToughness(mob), AttributeModifier.Operation.ADD_VALUE);

        double baseHealth    = safeBase(mob, Attributes.MAX_HEALTH);
        double healthFlat    = GearManager.getTotalStatBonus(mob, StatType.HEALTH);
        // Flat plus percent of base: base 20, flat 4 and 10 percent give 4 + 2 = 6 extra health.
        double healthBonus   = healthFlat + (baseHealth * GearManager.getTotalStatBonus(mob, StatType.HEALTH_PERCENT)) * 0.01;
        apply(mob, Attributes.MAX_HEALTH, ID_HEALTH, healthBonus,
                AttributeModifier.Operation.ADD_VALUE);

        double mobBaseSpeed  = safeBase(mob, Attributes.MOVEMENT_SPEED);
        // Each point of MOVE_SPEED counts as 50 percent: 0.2 points give 10 percent, so base 0.25
        // gains 0.025.
        double mobSpeedPercent = GearManager.getTotalStatBonus(mob, StatType.MOVE_SPEED) * 50;
        double speedBonus      = mobBaseSpeed * (mobSpeedPercent / 100.0);
        apply(mob, Attributes.MOVEMENT_SPEED, ID_SPEED, speedBonus,
                AttributeModifier.Operation.ADD_VALUE);

    }

    private static void apply(LivingEntity entity, net.minecraft.core.Holder<Attribute> attributeHolder,
                              ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attributeHolder);
        if (inst == null) return;
        inst.removeModifier(id);
        // A zero amount leaves no modifier after removal, so a bonus falling to zero clears the
        // old one.
        if (amount != 0.0) {
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * A missing attribute yields base 0, so every bonus scaled from it is 0 and apply adds nothing
     * for it.
     */
    private static double safeBase(LivingEntity entity, net.minecraft.core.Holder<Attribute> attributeHolder) {
        AttributeInstance inst = entity.getAttribute(attributeHolder);
        return inst != null ? inst.getBaseValue() : 0.0;
    }
}
