package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class GearFactory {

    private static final double MAIN_STAT_FACTOR = 6.0;
    private static final double BONUS_STAT_FACTOR = 2.2;
    private static final double DEBUFF_FACTOR = 2.0;

    private static final List<StatType> DEBUFF_POOL = List.of(
            StatType.MOVE_SPEED, StatType.PHYSICAL_DEFENSE, StatType.MAGIC_RESISTANCE,
            StatType.PHYSICAL_RESISTANCE, StatType.HEALTH_REGEN, StatType.COOLDOWN_REDUCTION
    );

    /**
     * Trade-off properties handed to the property roll, which uses them for cursed gear.
     */
    private static final List<ItemProperty> TRADEOFF_PROPERTIES = List.of(
            ItemProperty.RECKLESS_SOUL, ItemProperty.WHIRLWIND_SPEED,
            ItemProperty.FRAGILE_POWER, ItemProperty.FLEETING_WARD
    );

    public static GearInstance create(GearRole role, Rarity rarity) {
        return create(role, rarity, 0.0);
    }

    /**
     * @param luck player luck; biases the flat bonus, bonus count, property and tool rolls
     */
    public static GearInstance create(GearRole role, Rarity rarity, double luck) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Main stat
        List<StatType> mainPool = role.getMainPool();
        StatType main = mainPool.get(rng.nextInt(mainPool.size()));
        double baseMain = main.getBaseValue() * MAIN_STAT_FACTOR * rarity.getStatMultiplier()
                * main.getGearGenScale();
        baseMain = clampResistanceLike(main, baseMain);

        // Weapons / armour roll a flat bonus for the PHYSICAL_* stat. When the main is
        // already that stat the bonus is merged into the main value; otherwise it goes
        // onto bonusStats.
        StatType vanillaStat = null;
        int vanillaBonus = 0;
        if (role.isWeapon() || role.isArmor()) {
            vanillaStat = role.isWeapon() ? StatType.PHYSICAL_DAMAGE : StatType.PHYSICAL_DEFENSE;
            vanillaBonus = RollLuck.rollFlatBonus(
                    rarity.getFlatBonusMin(), rarity.getFlatBonusMax(), rarity.getFlatBonusChance(),
                    luck, rng
            );
            if (vanillaStat == main) {
                baseMain += vanillaBonus;
                vanillaBonus = 0; // merged into main; no duplicate bonus row
            }
        }

        GearInstance inst = new GearInstance(role, rarity, main, round(baseMain));

        // Bonus stats
        List<StatType> bonusPool = new ArrayList<>(role.getBonusPool());
        bonusPool.remove(main);
        int bonusCount = RollLuck.rollExtraCount(
                rarity.getBonusStatBase(), rarity.getBonusStatExtraChances(), luck, rng);
        bonusCount = Math.min(bonusCount, bonusPool.size());
        for (int i = 0; i < bonusCount; i++) {
            StatType s = bonusPool.remove(rng.nextInt(bonusPool.size()));
            double val = s.getBaseValue() * BONUS_STAT_FACTOR * rarity.getStatMultiplier()
                    * (0.6 + rng.nextDouble() * 0.5)
                    * s.getGearGenScale();
            inst.addBonusStat(s, round(clampResistanceLike(s, val)));
        }

        // Apply the flat-bonus roll — stacks on top of a bonus row for the same stat, or
        // appears as an additional bonus row.
        if (vanillaStat != null && vanillaBonus != 0) {
            double existing = inst.getBonusStats().getOrDefault(vanillaStat, 0.0);
            inst.addBonusStat(vanillaStat, existing + vanillaBonus);
        }

        int propCount = RollLuck.rollExtraCount(
                rarity.getPropertyBase(), rarity.getPropertyExtraChances(), luck, rng);
        if (propCount > 0) {
            for (ItemProperty p : RollLuck.rollProperties(propCount, rarity.isCursed(),
                    TRADEOFF_PROPERTIES, role, rarity.getTier(), rng)) {
                inst.addProperty(p);
            }
        }

        // Tools additionally roll tool-specific properties.
        if (role.isTool()) {
            for (ItemProperty p : RollLuck.rollToolProperties(rarity.getTier(), luck, rng)) {
                inst.addProperty(p);
            }
        }

        // Cursed gear adds one or two debuffs on stats not already on the item.
        if (rarity.isCursed()) {
            Set<StatType> exclude = new HashSet<>(inst.getBonusStats().keySet());
            exclude.add(main);
            List<StatType> debuffPool = new ArrayList<>(DEBUFF_POOL);
            debuffPool.removeAll(exclude);
            int count = 1 + rng.nextInt(2);
            for (int i = 0; i < count && !debuffPool.isEmpty(); i++) {
                StatType s = debuffPool.remove(rng.nextInt(debuffPool.size()));
                double v = s.getBaseValue() * DEBUFF_FACTOR * (0.5 + rng.nextDouble() * 0.5) + 1.0;
                inst.addDebuffStat(s, round(v));
            }
        }

        return inst;
    }

    /**
     * Weighted rarity roll, with the minimum tier floored by the mob level (one tier per
     * {@code MOB_LEVEL_GEAR_TIER_EVERY_N_LEVELS} levels).
     */
    public static Rarity rollRarity() {
        return rollRarity(1, 0.0);
    }

    public static Rarity rollRarity(int mobLevel) {
        return rollRarity(mobLevel, 0.0);
    }

    public static Rarity rollRarity(int mobLevel, double luck) {
        Rarity[] all = Rarity.values();
        int every = Config.MOB_LEVEL_GEAR_TIER_EVERY_N_LEVELS.get();
        int minTier = Math.min(all.length, Math.max(1, mobLevel) / Math.max(1, every) + 1);
        return RollLuck.rollWeightedRarity(all, minTier, luck);
    }

    private static double round(double v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    /**
     * Caps PHYSICAL_RESISTANCE / MAGIC_RESISTANCE at 50 and COOLDOWN_REDUCTION at 45;
     * other stats pass through unchanged.
     */
    public static double clampResistanceLike(StatType stat, double value) {
        if (stat == StatType.PHYSICAL_RESISTANCE || stat == StatType.MAGIC_RESISTANCE) {
            return Math.min(value, 50.0);
        }
        if (stat == StatType.COOLDOWN_REDUCTION) return Math.min(value, 45.0);
        return value;
    }
}
