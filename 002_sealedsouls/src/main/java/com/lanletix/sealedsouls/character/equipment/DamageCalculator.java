package com.lanletix.sealedsouls.character.equipment;

import com.lanletix.sealedsouls.accessory.AccessoryManager;
import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Central damage calculator for the leveling and equipment system.
 *
 * Combines an ability's base damage with the player's stat levels and the
 * stat/property bonuses of equipped accessories and gear.
 *
 * Damage formula summary:
 *   Physical = base + (physical stat * 0.10 + equipment flat) * percent multiplier + weapon tier bonus
 *   Magic / Heal = base + (magic stat * 0.10 + equipment flat) * percent multiplier
 *   True damage = base (unaffected)
 *   Defense bonus = max(player.armor * DEFENSE_TO_DAMAGE, MIN_DEFENSE_BONUS)
 */
public class DamageCalculator {

    // ========== Defense form constants ==========

    /** Fraction of the player's armor that converts to defense ability damage */
    public static final float DEFENSE_TO_DAMAGE = 0.25f;
    /** Minimum flat damage added by the defense form (even with 0 armor) */
    public static final float MIN_DEFENSE_BONUS = 3.0f;

    // ========== Internal percentage multipliers ==========

    /** Base percentage multiplier before applying stat bonus: 1.0 + (PERCENT_STAT * 0.01) + (PERCENT_BONUS * 0.01) */
    private static final float BASE_PERCENT = 1.0f;

    // ========== Weapon damage calculation ==========

    /**
     * Calculates the amplified damage for an ability based on the
     * player's physical/magic damage stats and equipment.
     *
     * @param player  The player dealing damage
     * @param ability The ability being used
     * @return The calculated damage, or 0 if the ability has no base damage
     */
    public static float calculateDamage(Player player, Ability ability) {
        float base = ability.getBaseDamage();
        if (base <= 0) return 0f;

        DamageType dmgType = ability.getDamageType();
        return switch (dmgType) {
            case PHYSICAL -> base + getPhysicalDamageBonus(player);
            case MAGIC -> base + getMagicDamageBonus(player);
            case TRUE -> base;
            case HEAL -> base + getMagicDamageBonus(player);
        };
    }

    // ========== Stat-based bonus calculations ==========

    /**
     * Gets the combined accessory + gear stat bonus for a stat type.
     */
    private static double getEquipmentStatBonus(Player player, StatType statType) {
        return AccessoryManager.getTotalStatBonus(player, statType)
                + GearManager.getTotalStatBonus(player, statType);
    }

    /**
     * Gets the combined accessory + gear property bonus for a stat type.
     */
    private static double getPropertyStatBonus(Player player, StatType statType) {
        return AccessoryManager.getTotalPropertyBonus(player, statType)
                + GearManager.getTotalPropertyBonus(player, statType);
    }

    /**
     * Returns the player's total physical damage bonus (stat level + equipment).
     * Formula: (flatStat * 0.10 + flatEquip) * (1.0 + percentStat * 0.01 + percentEquip * 0.01)
     * Plus the equipped weapon's tier bonus.
     */
    public static float getPhysicalDamageBonus(Player player) {
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return 0f;

        int flatStat = data.getStatLevel(StatType.PHYSICAL_DAMAGE);
        int percentStat = data.getStatLevel(StatType.PHYSICAL_DAMAGE_PERCENT);
        double flatEquip = getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE)
                          + getPropertyStatBonus(player, StatType.PHYSICAL_DAMAGE);
        double percentEquip = getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT)
                             + getPropertyStatBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT);

        float flatTotal = (flatStat * 0.10f) + (float) flatEquip;
        float percentMultiplier = BASE_PERCENT + (percentStat * 0.01f) + ((float) (percentEquip * 0.01f));
        float statBonus = flatTotal * percentMultiplier;

        // Add flat weapon tier bonus
        float weaponBonus = (float) GearManager.getEquippedWeaponTierBonus(player);

        return statBonus + weaponBonus;
    }

    /**
     * Returns the player's total magic damage bonus (stat level + equipment).
     * Formula: (flatStat * 0.10 + flatEquip) * (1.0 + percentStat * 0.01 + percentEquip * 0.01)
     * Note: weapon tier bonus is NOT applied to magic.
     */
    public static float getMagicDamageBonus(Player player) {
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return 0f;

        int flatStat = data.getStatLevel(StatType.MAGIC_DAMAGE);
        int percentStat = data.getStatLevel(StatType.MAGIC_DAMAGE_PERCENT);
        double flatEquip = getEquipmentStatBonus(player, StatType.MAGIC_DAMAGE)
                          + getPropertyStatBonus(player, StatType.MAGIC_DAMAGE);
        double percentEquip = getEquipmentStatBonus(player, StatType.MAGIC_DAMAGE_PERCENT)
                             + getPropertyStatBonus(player, StatType.MAGIC_DAMAGE_PERCENT);

        float flatTotal = (flatStat * 0.10f) + (float) flatEquip;
        float percentMultiplier = BASE_PERCENT + (percentStat * 0.01f) + ((float) (percentEquip * 0.01f));
        return flatTotal * percentMultiplier;
    }

    /**
     * Returns the magic damage bonus as an integer.
     * Floors the float result.
     */
    public static int getMagicDamageBonusInt(Player player) {
        return (int) Math.floor(getMagicDamageBonus(player));
    }

    /**
     * Returns the flat armor bonus for defense abilities.
     * Formula: playerArmor * DEFENSE_TO_DAMAGE, minimum MIN_DEFENSE_BONUS
     *
     * @param player The player whose armor is read
     * @return Bonus damage to add to the defense ability
     */
    public static float getDefenseDamageBonus(Player player) {
        float armor = (float) player.getAttributeValue(Attributes.ARMOR);
        float bonus = armor * DEFENSE_TO_DAMAGE;
        return Math.max(MIN_DEFENSE_BONUS, bonus);
    }

}
