/*
 * Turns the gear stat totals reported by GearManager into attribute modifiers on a non-player mob,
 * on the server side only and only when gear rarity is enabled in Config. Each bonus is written
 * under its own fixed id. apply first removes any modifier with that id, so calling applyStats
 * again replaces the earlier values instead of stacking them. Percentage bonuses are scaled from
 * the attribute's base value, so they never compound with the other modifiers added here.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Applies gear stat bonuses from equipped gear to mob attributes.
 */
public class MobGearStatApplier {
    /**
     * Attack damage and armor each get two ids, so the stat bonus and the material tier bonus live
     * side by side on the same attribute.
     */
    private static final ResourceLocation ID_HEALTH = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_health");
    private static final ResourceLocation ID_DAMAGE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_damage");
    private static final ResourceLocation ID_DAMAGE_TIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_damage_tier");
    private static final ResourceLocation ID_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_attack_speed");
    private static final ResourceLocation ID_ARMOR = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_armor");
    private static final ResourceLocation ID_ARMOR_TIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_armor_tier");
    private static final ResourceLocation ID_TOUGHNESS_TIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_toughness_tier");
    private static final ResourceLocation ID_SPEED = ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_gear_speed");

    public static void applyStats(LivingEntity mob) {
        // A mob lacking a level would fail here; client-side copies are skipped so modifiers are
        // only set where the server owns the entity.
        if (mob == null || mob.level().isClientSide()) return;
        if (mob instanceof Player) return;
        if (mob instanceof ArmorStand) return;
        if (!Config.ENABLE_GEAR_RARITY.get()) return; // No gear = no stat bonuses

        // Flat damage bonus + percentage of base damage
        double phyDmg = GearManager.getTotalStatBonus(mob, StatType.PHYSICAL_DAMAGE);
        double physDmgPct = GearManager.getTotalStatBonus(mob, StatType.PHYSICAL_DAMAGE_PERCENT);
        double baseDmg = safeBase(mob, Attributes.ATTACK_DAMAGE);
        double dmgWeaponFlat = phyDmg;
        // Example: base damage 4 with 25 percent gives 4 * 25 * 0.01 = 1.0; with 3 flat points the
        // single modifier is 4.0.
        double dmgWeaponPct = baseDmg * physDmgPct * 0.01;
        apply(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE, dmgWeaponFlat + dmgWeaponPct, AttributeModifier.Operation.ADD_VALUE);

        // Material tier base damage bonus from equipped weapon
        apply(mob, Attributes.ATTACK_DAMAGE, ID_DAMAGE_TIER, GearManager.getEquippedWeaponTierBonus(mob), AttributeModifier.Operation.ADD_VALUE);

        // Attack speed: each point = 5% faster
        double atkSpeed = GearManager.getTotalStatBonus(mob, StatType.ATTACK_SPEED);
        // ADD_MULTIPLIED_BASE adds value times the base, so 4 points give 0.2, which raises a base
        // of 4.0 by 0.8; mobs without this attribute are skipped inside apply.
        apply(mob, Attributes.ATTACK_SPEED, ID_ATTACK_SPEED, atkSpeed * 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Physical defense: gear defense points translate to armor directly
        double physDef = GearManager.getTotalStatBonus(mob, StatType.PHYSICAL_DEFENSE);
        apply(mob, Attributes.ARMOR, ID_ARMOR, physDef, AttributeModifier.Operation.ADD_VALUE);

        // Material tier defense bonus from equipped armor
        apply(mob, Attributes.ARMOR, ID_ARMOR_TIER, GearManager.getEquippedArmorTierBonus(mob), AttributeModifier.Operation.ADD_VALUE);

        // Material tier toughness bonus from equipped armor
        apply(mob, Attributes.ARMOR_TOUGHNESS, ID_TOUGHNESS_TIER, GearManager.getEquippedArmorTierToughness(mob), AttributeModifier.Operation.ADD_VALUE);

        // Flat health bonus + percentage health bonus
        double flatHp = GearManager.getTotalStatBonus(mob, StatType.HEALTH);
        // Example: base health 20 with 50 percent adds 10; with 4 flat points the modifier is 14.
        double pctHp = mob.getAttribute(Attributes.MAX_HEALTH) != null
                ? mob.getAttribute(Attributes.MAX_HEALTH).getBaseValue() * GearManager.getTotalStatBonus(mob, StatType.HEALTH_PERCENT) * 0.01
                : 0;
        apply(mob, Attributes.MAX_HEALTH, ID_HEALTH, flatHp + pctHp, AttributeModifier.Operation.ADD_VALUE);

        // Move speed: each point = 0.05 added to movement speed
        double moveStat = GearManager.getTotalStatBonus(mob, StatType.MOVE_SPEED);
        // The 0.05 per point is added to the raw speed value, so 2 points add 0.1 no matter what
        // the mob's base speed is.
        apply(mob, Attributes.MOVEMENT_SPEED, ID_SPEED, moveStat * 0.05, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * A missing attribute leaves the mob unchanged.
     */
    private static void apply(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, double value, AttributeModifier.Operation op) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance == null) return;
        // Removal comes first because adding a second modifier under an id that is already present
        // throws in vanilla AttributeInstance.
        instance.removeModifier(id);
        // A zero total leaves the attribute with no modifier at all under this id.
        if (value != 0) {
            // Transient modifiers are not saved with the entity, so they must be applied again
            // after a reload.
            instance.addTransientModifier(new AttributeModifier(id, value, op));
        }
    }

    /**
     * Returns 0 when the attribute is missing, which makes the percent damage bonus zero for such
     * mobs.
     */
    private static double safeBase(LivingEntity entity, Holder<Attribute> attr) {
        AttributeInstance instance = entity.getAttribute(attr);
        return instance != null ? instance.getBaseValue() : 0.0;
    }
}
