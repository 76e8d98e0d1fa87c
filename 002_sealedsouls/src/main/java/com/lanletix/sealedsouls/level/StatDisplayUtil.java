/*
 * Turns raw stat numbers into scaled display values and formats them as text with a sign and unit.
 * It also computes signed slot bonuses for items from their rarity tier. toRealValue scales each
 * stat, and formatMagnitude and formatSigned both start from it. isPercent picks between percent
 * and two-decimal output. slotsFromItem multiplies a tier table value by a group weight and keeps
 * only the sign of raw.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;

public final class StatDisplayUtil {

    private StatDisplayUtil() {}

    /**
     * Each listed stat has a fixed scale factor, and any stat not listed passes through unchanged,
     * slot stats included. For example, ATTACK_SPEED raw 6 becomes 30.0.
     */
    public static double toRealValue(StatType type, double raw) {
        return switch (type) {
            case ATTACK_SPEED       -> raw * 5.0;
            case MOVE_SPEED         -> raw * 50.0;
            case JUMP_HEIGHT        -> raw * 23.80952380952381;
            case COOLDOWN_REDUCTION   -> raw * 0.16;
            case PHYSICAL_RESISTANCE  -> raw * 0.32;
            case MAGIC_RESISTANCE     -> raw * 0.32;
            case MANA_COST            -> raw * 0.2;
            case MANA_REGEN           -> raw * 0.2;
            case HEALTH_REGEN         -> raw * 0.05;
            case SHIELD_REGEN         -> raw * 0.1;
            case MAX_SUMMONS, MAX_GUARDIANS -> raw;
            default                   -> raw;
        };
    }

    /** Slots granted by one item: tier value times group weight, signed like {@code raw}. */
    public static double slotsFromItem(double raw, Rarity rarity, AccessorySlotGroup group) {
        // Zero raw, or a missing rarity or group, gives no slots. Otherwise only raw's sign
        // matters, so raw 3 and raw 0.1 give the same result. Example: tier 3 gives 0.18 × 2.5 =
        // 0.45, or -0.45 when raw is negative.
        if (raw == 0 || rarity == null || group == null) return 0.0;
        double perUnit = slotValueForTier(rarity.getTier()) * slotGroupWeight(group);
        return raw > 0 ? perUnit : -perUnit;
    }

    /**
     * Tier 1 and any tier outside 1 to 16 both give zero.
     */
    private static double slotValueForTier(int tier) {
        return switch (tier) {
            case 1  -> 0.000;
            case 2  -> 0.100;
            case 3  -> 0.180;
            case 4  -> 0.250;
            case 5  -> 0.320;
            case 6  -> 0.450;
            case 7  -> 0.550;
            case 8  -> 0.680;
            case 9  -> 0.820;
            case 10 -> 0.910;
            case 11 -> 1.000;
            case 12 -> 1.100;
            case 13 -> 1.220;
            case 14 -> 1.320;
            case 15 -> 1.500;
            case 16 -> 1.700;
            default -> 0.0;
        };
    }

    /** Same weight for every slot group. */
    private static double slotGroupWeight(AccessorySlotGroup group) {
        return 2.5;
    }

    public static boolean isSlotStat(StatType type) {
        return type == StatType.MAX_SUMMONS || type == StatType.MAX_GUARDIANS;
    }

    public static boolean isPercent(StatType type) {
        return switch (type) {
            case ATTACK_SPEED, MOVE_SPEED, JUMP_HEIGHT,
                 COOLDOWN_REDUCTION, PHYSICAL_RESISTANCE, MAGIC_RESISTANCE, MANA_COST,
                 PHYSICAL_DAMAGE_PERCENT, MAGIC_DAMAGE_PERCENT,
                 CRIT_DAMAGE, CRIT_CHANCE, MANA_PERCENT, HEALTH_PERCENT, SHIELD_PERCENT -> true;
            default -> false;
        };
    }

    public static String formatMagnitude(StatType type, double raw) {
        // The sign is dropped here so that formatSigned can add its own without doubling it.
        double real = Math.abs(toRealValue(type, raw));
        return isPercent(type) ? String.format("%.1f%%", real) : String.format("%.2f", real);
    }

    public static String formatSlots(double slots) {
        // Zero counts as positive, so 0 prints as "+0.00".
        String sign = slots >= 0 ? "+" : "-";
        return sign + String.format("%.2f", Math.abs(slots));
    }

    /** Signed display, e.g. "+30.0%" or "-1.20". Sign follows the real value. */
    public static String formatSigned(StatType type, double raw) {
        double real = toRealValue(type, raw);
        // The sign comes from the scaled value, and zero shows "+". Example: ATTACK_SPEED raw
        // -0.24 scales to -1.2 and prints "-1.2%".
        String sign = real >= 0 ? "+" : "-";
        return sign + formatMagnitude(type, raw);
    }
}
