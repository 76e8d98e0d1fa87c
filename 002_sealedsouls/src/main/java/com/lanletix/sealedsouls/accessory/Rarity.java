/*
 * Defines sixteen rarity tiers. Each constant carries a fixed row of values: tier number, id,
 * display color, stat and essence-cost multipliers, drop weight, a flat-bonus range with its
 * chance, bonus-stat and property base counts with extra-chance arrays, and a cursed flag. The
 * constructors set these values once, and the getters read them back. getDurabilityPercent builds
 * a durability modifier from the flat-bonus fields through avgFlatBonus. byId and byTier find a
 * constant by scanning values().
 */
package com.lanletix.sealedsouls.accessory;

public enum Rarity {
    //   tier, id,        color,  mult, weight, essenceMult, flatBase, flatMax, flatChance, statBase, statChances,
    //   propertyBase, propertyChances
    JUNK (1,  "junk",      0xFF707070,  0.5,  60000, 0.6, -1,-1, 0,   1, new double[]{},                 0, new double[]{}),
    COMMON  (2, "common",  0xFFBFBFBF,  0.80, 65000, 0.8,  0, 0,    0,    1, new double[]{},                 0, new double[]{}),
    UNCOMMON(3, "uncommon", 0xFF3FCF3F, 1.0, 32000, 1.0,   1, 1,    0,    1, new double[]{},                 0, new double[]{}),
    FINE    (4, "fine",     0xFF2FA5A5, 1.2, 16000, 1.25,  1, 2, 40.0,   1, new double[] {40},              0, new double[]{}),
    RARE    (5, "rare",     0xFF3B78E7, 1.9, 10000, 1.6,   3, 4, 40.0,   2, new double[]{},                 0, new double[]{}),
    EPIC    (6, "epic",     0xFFA23BE7, 3.8, 6000,  2.1,   4, 5, 40.0,   2, new double[]{},                 0, new double[]{}),
    EXQUISITE(7, "exquisite", 0xFFD23BC2, 5.1, 4500,  2.7, 5, 6, 40.0,    2, new double[] {40},             0, new double[]{}),
    UNIQUE  (8, "unique",   0xFFE76B3B, 7.5, 2000,  3.4,   6, 7, 40.0,   3, new double[]{},                 0, new double[]{}),
    MYTHICAL(9, "mythical", 0xFFE7B93B, 9.0, 1000,  4.3,   7, 8, 40.0,   3, new double[]{},                 0, new double[]{}),
    /**
     * First tier with a nonzero propertyBase; every tier below it has 0 and an empty
     * property-chance array.
     */
    ANCIENT (10, "ancient", 0xFF9C7A3E, 15.6, 550,  5.4,   8, 9, 40.0,   3, new double[]{40},                1, new double[] {85}),
    LEGENDARY(11, "legendary", 0xFFFFA500, 30.3, 320,  6.8, 9, 10, 40.0,  3, new double[] {50, 40},          1, new double[] {30}),
    /**
     * Only constant passing the trailing true, so isCursed is true here and getDurabilityPercent
     * negates its modifier.
     */
    CURSED(12, "cursed",    0xFF6A0DAD, 35.3, 150,  6.8,  10, 12, 40.0,  4, new double[] {50},              1, new double[] {100, 40}, true),
    BLESSED(13, "blessed",  0xFFFFF2A6, 50.2, 55,  8.6,   12, 14, 40.0,  4, new double[] {40},            2, new double[] {25}),
    DIVINE  (14, "divine",  0xFFFFFFFF, 60.2, 28, 10.8,   14, 17, 40.0,  4, new double[] {50, 40},         2, new double[] {40}),
    COSMIC  (15, "cosmic",  0xFF5CE1E6, 70.5, 10, 13.6,   17, 20, 40.0,  5, new double[] {40},             3, new double[] {40}),
    ABSOLUTE(16, "absolute", 0xFFFF3860, 100.0, 1, 100.0, 20, 30, 40.0,   5, new double[] {60, 45},           5, new double[] {60});

    private final int tier;
    private final String id;
    private final int color;
    private final double statMultiplier;
    private final long dropWeight;
    private final double essenceCostMultiplier;
    private final int flatBonusMin;
    private final int flatBonusMax;
    private final double flatBonusChance;
    private final int bonusStatBase;
    private final double[] bonusStatExtraChances;
    private final int propertyBase;
    private final double[] propertyExtraChances;
    private final boolean cursed;

    /**
     * Thirteen-argument form used by every constant except CURSED; it fixes cursed to false and
     * delegates to the full constructor.
     */
    Rarity(int tier, String id, int color, double statMultiplier, long dropWeight, double essenceCostMultiplier, int flatBonusMin, int flatBonusMax, double flatBonusChance, int bonusStatBase, double[] bonusStatExtraChances, int propertyBase, double[] propertyExtraChances) {
        this(tier, id, color, statMultiplier, dropWeight, essenceCostMultiplier, flatBonusMin, flatBonusMax, flatBonusChance, bonusStatBase, bonusStatExtraChances, propertyBase, propertyExtraChances, false);
    }

    Rarity(int tier, String id, int color, double statMultiplier, long dropWeight, double essenceCostMultiplier, int flatBonusMin, int flatBonusMax, double flatBonusChance, int bonusStatBase, double[] bonusStatExtraChances, int propertyBase, double[] propertyExtraChances, boolean cursed) {
        this.tier = tier;
        this.id = id;
        this.color = color;
        this.statMultiplier = statMultiplier;
        this.dropWeight = dropWeight;
        this.essenceCostMultiplier = essenceCostMultiplier;
        this.flatBonusMin = flatBonusMin;
        this.flatBonusMax = flatBonusMax;
        this.flatBonusChance = flatBonusChance;
        this.bonusStatBase = bonusStatBase;
        this.bonusStatExtraChances = bonusStatExtraChances;
        this.propertyBase = propertyBase;
        this.propertyExtraChances = propertyExtraChances;
        this.cursed = cursed;
    }

    public int getTier() {
        return tier;
    }

    public String getId() {
        return id;
    }

    /**
     * Built from id, so RARE yields rarity.sealedsouls.rare.
     */
    public String getTranslationKey() {
        return "rarity.sealedsouls." + id;
    }

    public int getColor() {
        return color;
    }

    public double getStatMultiplier() {
        return statMultiplier;
    }

    public long getDropWeight() {
        return dropWeight;
    }

    public double getEssenceCostMultiplier() {
        return essenceCostMultiplier;
    }

    public int getFlatBonusMin() {
        return flatBonusMin;
    }

    public int getFlatBonusMax() {
        return flatBonusMax;
    }

    public double getFlatBonusChance() {
        return flatBonusChance;
    }

    public int getBonusStatBase() {
        return bonusStatBase;
    }

    /**
     * Returns the enum's own array rather than a copy, so callers must treat it as read-only; it
     * may be empty, as for COMMON.
     */
    public double[] getBonusStatExtraChances() {
        return bonusStatExtraChances;
    }

    public int getPropertyBase() {
        return propertyBase;
    }

    public double[] getPropertyExtraChances() {
        return propertyExtraChances;
    }

    public boolean isCursed() {
        return cursed;
    }

    private static final double DURABILITY_PERCENT_COEFFICIENT = 0.81;

    /**
     * Durability modifier as a fraction (0.25 = +25%), scaled to this
     * tier's average flat bonus as {@code 0.81 * avgFlatBonus^1.5}.
     *
     * <ul>
     *   <li>Junk: fixed -10%.</li>
     *   <li>Common: exactly neutral (0).</li>
     *   <li>Cursed: negates the normal modifier, floored at -50%.</li>
     * </ul>
     */
    public double getDurabilityPercent() {
        // These checks test the tier number, not the constant, so they depend on JUNK and COMMON
        // keeping tiers 1 and 2.
        if (tier == 1) return -0.1;  // JUNK: flat penalty
        if (tier == 2) return 0.0;   // COMMON: no flat bonus roll, neutral

        // For FINE, avg is 1 + (2 - 1) * 0.40 = 1.4, and 0.81 * 1.4 * sqrt(1.4) is about 1.34, a
        // +134% modifier; UNCOMMON, with min and max both 1, gives exactly 0.81.
        double avg = avgFlatBonus();
        double percent = DURABILITY_PERCENT_COEFFICIENT * avg * Math.sqrt(avg);
        // CURSED averages 10 + 2 * 0.40 = 10.8, which gives about 28.75, so its negated value
        // -28.75 is clamped to -0.5.
        return cursed ? Math.max(-0.5, -percent) : percent;
    }

    /** Average flat bonus: the chance-weighted point in a positive range, else the minimum. */
    private double avgFlatBonus() {
        // When max does not exceed min, as for COMMON and UNCOMMON, the chance is ignored and min
        // is returned; the chance field is a percentage, hence the division by 100.
        return flatBonusMax > flatBonusMin
                ? flatBonusMin + (flatBonusMax - flatBonusMin) * (flatBonusChance / 100.0) : flatBonusMin;
    }

    public static Rarity byId(String id) {
        // Case-insensitive linear scan over all constants; a null or unknown id matches nothing
        // and yields null, so callers must check the result.
        for (Rarity r : values()) if (r.id.equalsIgnoreCase(id)) return r;
        return null;
    }

    public static Rarity byTier(int tier) {
        // The shown tiers run 1 to 16 with no repeats, so any value outside that range returns
        // null.
        for (Rarity r : values()) if (r.tier == tier) return r;
        return null;
    }
}
