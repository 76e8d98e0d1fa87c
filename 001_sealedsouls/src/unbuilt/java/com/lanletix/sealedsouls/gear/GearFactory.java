/*
 * Builds new GearInstance objects for a role and rarity, and draws rarities by weight. Each
 * instance gets one random main stat, a rarity-driven number of distinct bonus stats and, for
 * cursed rarities, two to five distinct debuffs. Every value starts from the stat's base value, is
 * scaled by a factor constant, and is rounded to three decimals. Randomness comes from
 * ThreadLocalRandom, so calls from different threads share no generator.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class GearFactory {

    /** Main stat strength constant (MAIN_STAT_FACTOR × baseValue × rarity multiplier). */
    private static final double MAIN_STAT_FACTOR = 6.0;

    /** Bonus stat strength constant (BONUS_STAT_FACTOR × baseValue × rarity multiplier × random). */
    private static final double BONUS_STAT_FACTOR = 2.2;

    /** Debuff strength constant (DEBUFF_FACTOR × baseValue × random). */
    private static final double DEBUFF_FACTOR = 8.0;

    /**
     * Debuffs come from this fixed list of six, whatever the role.
     */
    private static final List<StatType> DEBUFF_POOL = List.of(
            StatType.MOVE_SPEED,
            StatType.PHYSICAL_DEFENSE,
            StatType.MAGIC_RESISTANCE,
            StatType.PHYSICAL_RESISTANCE,
            StatType.HEALTH_REGEN,
            StatType.COOLDOWN_REDUCTION
    );

    public static GearInstance create(GearRole role, Rarity rarity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Roll a single main stat from the role's main pool
        List<StatType> mainPool = role.getMainPool();
        // The pick is uniform; an empty main pool would make nextInt(0) throw.
        StatType mainStat = mainPool.get(random.nextInt(mainPool.size()));
        // Example: base 2.0 with rarity multiplier 1.5 and gear-gen scale 1.0 gives 2.0 × 6 × 1.5
        // × 1.0 = 18.0.
        double mainBase = mainStat.getBaseValue() * MAIN_STAT_FACTOR * rarity.getStatMultiplier()
                * mainStat.getGearGenScale();

        GearInstance instance = new GearInstance(role, rarity, mainStat, round(mainBase));

        // Bonus stats — rarity-driven count, capped by pool size
        List<StatType> pool = new ArrayList<>(role.getBonusPool());
        // Capping at the pool size keeps the removals below from running out of entries.
        int bonusCount = Math.min(rarity.getBonusStatCount(), pool.size());

        for (int i = 0; i < bonusCount; i++) {
            // Removing each pick from the copied pool means no bonus stat repeats.
            StatType pick = pool.remove(random.nextInt(pool.size()));
            // The random factor lies in [0.6, 1.1). With base 1 and both scales at 1, the value
            // ranges from 1.32 up to just under 2.42.
            double base = pick.getBaseValue() * BONUS_STAT_FACTOR * rarity.getStatMultiplier()
                    * (0.6 + random.nextDouble() * 0.5) * pick.getGearGenScale();
            instance.addBonusStat(pick, round(base));
        }

        // Debuffs (only for cursed, 2-5 stacks)
        if (rarity.isCursed()) {
            List<StatType> debuffPool = new ArrayList<>(DEBUFF_POOL);
            // nextInt(4) yields 0 to 3, so 2 to 5 debuffs are drawn, each distinct.
            int debuffCount = 2 + random.nextInt(4);
            for (int i = 0; i < debuffCount && !debuffPool.isEmpty(); i++) {
                StatType pick = debuffPool.remove(random.nextInt(debuffPool.size()));
                // Debuffs ignore the rarity multiplier and the gear-gen scale; the factor lies in
                // [0.7, 1.9), so base 1 gives 5.6 up to just under 15.2.
                double base = pick.getBaseValue() * DEBUFF_FACTOR
                        * (0.7 + random.nextDouble() * 1.2);
                instance.addDebuffStat(pick, round(base));
            }
        }

        return instance;
    }

    public static Rarity rollRarity() {
        long totalWeight = 0;
        for (Rarity r : Rarity.values()) totalWeight += r.getDropWeight();
        // nextLong(bound) throws when the total weight is zero or less.
        long roll = ThreadLocalRandom.current().nextLong(totalWeight);
        long cumulative = 0;
        for (Rarity r : Rarity.values()) {
            cumulative += r.getDropWeight();
            // Example: weights 50, 30 and 20 give a total of 100; a roll of 65 passes 50, stops
            // below 80, and returns the second rarity.
            if (roll < cumulative) return r;
        }
        return Rarity.JUNK;
    }

    // Round to 3 decimals.
    private static double round(double value) {
        // Example: 1.23456 becomes 1234.56, rounds to 1235, and gives 1.235.
        return Math.round(value * 1000.0) / 1000.0;
    }

}
