package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.item.ItemProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Luck-based rolls for gear generation, including chains of sequential chances that give
 * increasingly rare outcomes, where each failed roll stops the chain.
 */
public class RollLuck {

    /**
     * Roll for extra properties. Returns the total count (base + any extras gained).
     *
     * @param base         guaranteed number of properties (e.g., 1 or 2)
     * @param extraChances chance for each extra property slot. The first chance gives +1,
     *                     if it succeeds the second chance is rolled, etc. Each is checked
     *                     sequentially — if one fails, no further rolls happen.
     * @param luck         player luck value
     * @return total property count
     */
    public static int rollExtraCount(int base, double[] extraChances, double luck, ThreadLocalRandom rng) {
        int count = base;
        for (double chance : extraChances) {
            double roll = rng.nextDouble() * 100.0;
            if (roll < chance + luck) {
                count++;
            } else {
                break; // chain stops on first failure
            }
        }
        return count;
    }

    /**
     * Roll for a small flat linear bonus. Returns min by default, max if the roll succeeds.
     *
     * @param min    guaranteed minimum value
     * @param max    maximum value (rolled if lucky)
     * @param chance base % chance for the max value
     * @param luck   player luck value
     * @return the rolled bonus
     */
    public static int rollFlatBonus(int min, int max, double chance, double luck, ThreadLocalRandom rng) {
        if (min == max) return min;
        double roll = rng.nextDouble() * 100.0;
        if (roll < chance + luck) {
            return max;
        }
        return min;
    }

    /**
     * Roll random properties for a gear slot. Draws without replacement from the pool of
     * properties eligible for the role and tier.
     *
     * <p>When {@code guaranteeTradeoff} is true and {@code tradeoffPool} is non-empty,
     * one random eligible property from the tradeoff pool is force-picked first. The remaining
     * slots are filled from the normal pool (with tradeoffs possibly included by chance).
     */
    public static List<ItemProperty> rollProperties(int count, boolean guaranteeTradeoff,
                                                     List<ItemProperty> tradeoffPool, GearRole role, int itemTier,
                                                     ThreadLocalRandom rng) {
        Set<ItemProperty> picked = new LinkedHashSet<>();
        // Mining mechanics are not rollable — handled by rollToolProperties.
        List<ItemProperty> allPool = new ArrayList<>();
        for (ItemProperty p : ItemProperty.values()) {
            if (!p.isMiningMechanic() && isEligible(p, role, itemTier)) {
                allPool.add(p);
            }
        }

        // Force-pick one random tradeoff
        if (guaranteeTradeoff && count > 0 && !tradeoffPool.isEmpty()) {
            List<ItemProperty> eligibleTradeoffs = new ArrayList<>();
            for (ItemProperty p : tradeoffPool) {
                if (isEligible(p, role, itemTier)) eligibleTradeoffs.add(p);
            }
            if (!eligibleTradeoffs.isEmpty()) {
                ItemProperty forced = eligibleTradeoffs.get(rng.nextInt(eligibleTradeoffs.size()));
                picked.add(forced);
                allPool.remove(forced);
            }
        }

        // Fill remaining slots from all eligible properties (including tradeoffs by chance)
        while (picked.size() < count && !allPool.isEmpty()) {
            ItemProperty next = allPool.remove(rng.nextInt(allPool.size()));
            picked.add(next);
        }

        return new ArrayList<>(picked);
    }

    private static boolean isEligible(ItemProperty property, GearRole role, int itemTier) {
        if (itemTier < property.getMinTier()) return false;
        return switch (property.getTarget()) {
            case UNIVERSAL -> true;
            case ARMOR_ONLY -> role != null && role.isArmor();
            case ARMOR_OR_ACCESSORY -> role == null || role.isArmor();
            case WEAPON_ONLY -> role != null && role.isWeapon();
            case TOOL_ONLY -> role != null && role.isTool();
        };
    }

    /**
     * Roll mining mechanics for a tool. At most one dig area is rolled; larger areas are
     * tried first with lower chances. Returns a list (may be empty).
     */
    public static List<ItemProperty> rollToolProperties(int itemTier, double luck, ThreadLocalRandom rng) {
        List<ItemProperty> result = new ArrayList<>();
        // Dig area — each size is gated by its minimum tier
        ItemProperty digArea = null;
        if (itemTier >= ItemProperty.DIG_AREA_7.getMinTier() && roll(35.0, luck, rng)) {
            digArea = ItemProperty.DIG_AREA_7;
        } else if (itemTier >= ItemProperty.DIG_AREA_5.getMinTier() && roll(40.0, luck, rng)) {
            digArea = ItemProperty.DIG_AREA_5;
        } else if (itemTier >= ItemProperty.DIG_AREA_3.getMinTier() && roll(45.0, luck, rng)) {
            digArea = ItemProperty.DIG_AREA_3;
        }
        if (digArea != null) result.add(digArea);

        // Miner's Fortune — also gated by its minimum tier
        if (itemTier >= ItemProperty.MINERS_FORTUNE.getMinTier() && roll(50.0, luck, rng)) {
            result.add(ItemProperty.MINERS_FORTUNE);
        }

        return result;
    }

    private static boolean roll(double chance, double luck, ThreadLocalRandom rng) {
        return rng.nextDouble() * 100.0 < chance + luck;
    }

    /**
     * Weighted rarity roll: filters by min tier (floor), then picks by weight. Higher luck boosts rarer items exponentially:
     * each rarity's weight is multiplied by (1 + 0.0025 * luck)^tier, so tier 0 is unchanged.
     */
    public static Rarity rollWeightedRarity(Rarity[] values, int minTier, double luck) {
        // Exponential scaling: higher-tier outcomes grow faster the luckier the player is.
        double luckFactor = 1.0 + Math.max(0, luck) * 0.0025;

        double totalWeight = 0;
        double[] weights = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            Rarity r = values[i];
            if (r.getTier() >= minTier) {
                double w = r.getDropWeight() * Math.pow(luckFactor, r.getTier());
                weights[i] = w;
                totalWeight += w;
            }
        }
        if (totalWeight <= 0) return values[values.length - 1]; // fallback to the last rarity
        double roll = ThreadLocalRandom.current().nextDouble() * totalWeight;

        double cumulative = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].getTier() >= minTier) {
                cumulative += weights[i];
                if (roll < cumulative) return values[i];
            }
        }
        return Rarity.JUNK; // fallback
    }

    /**
     * Get a player's luck attribute value.
     */
    public static double getPlayerLuck(Player player) {
        if (player == null) return 0;
        AttributeInstance attr = player.getAttribute(Attributes.LUCK);
        return attr != null ? attr.getValue() : 0;
    }
}
