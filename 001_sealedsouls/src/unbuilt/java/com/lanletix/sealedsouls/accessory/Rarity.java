/*
 * Defines sixteen rarity levels. Each has a tier, an id, a fallback Russian name, a color, stat
 * and essence cost multipliers, a bonus stat count, a cursed flag and a relative drop weight.
 * Tiers run 1 to 16 in declaration order and the ids are distinct, so byTier and byId each match
 * at most one constant and return null otherwise.
 */
package com.lanletix.sealedsouls.accessory;

public enum Rarity {
    /**
     * Arguments: tier, id, ruName, color, statMultiplier, bonusStatCount, essenceCostMultiplier,
     * cursed, dropWeight; every color has top byte FF, which is fully opaque if read as ARGB.
     */
    JUNK(1, "junk", "Мусор", 0xFF707070, 0.5, 0, 0.6, false, 60000),
    COMMON(2, "common", "Обычная", 0xFFBFBFBF, 0.8, 1, 0.8, false, 65000),
    UNCOMMON(3, "uncommon", "Необычная", 0xFF3FCF3F, 1.0, 1, 1.0, false, 32000),
    FINE(4, "fine", "Качественная", 0xFF2FA5A5, 1.2, 2, 1.25, false, 16000),
    RARE(5, "rare", "Редкая", 0xFF3B78E7, 1.9, 2, 1.6, false, 10000),
    EPIC(6, "epic", "Эпическая", 0xFFA23BE7, 3.8, 3, 2.1, false, 6000),
    EXQUISITE(7, "exquisite", "Изысканная", 0xFFD23BC2, 5.1, 3, 2.7, false, 4500),
    UNIQUE(8, "unique", "Уникальная", 0xFFE76B3B, 7.5, 3, 3.4, false, 2000),
    MYTHICAL(9, "mythical", "Мифическая", 0xFFE7B93B, 9.0, 4, 4.3, false, 1000),
    ANCIENT(10, "ancient", "Древняя", 0xFF9C7A3E, 15.6, 4, 5.4, false, 550),
    LEGENDARY(11, "legendary", "Легендарная", 0xFFFFA500, 30.3, 4, 6.8, false, 320),
    /**
     * The only constant with cursed true; it shares LEGENDARY's 6.8 essence cost but has a higher
     * stat multiplier.
     */
    CURSED(12, "cursed", "Проклятая", 0xFF6A0DAD, 35.3, 4, 6.8, true, 150),
    BLESSED(13, "blessed", "Благословенная", 0xFFFFF2A6, 50.2, 5, 8.6, false, 55),
    DIVINE(14, "divine", "Божественная", 0xFFFFFFFF, 60.2, 5, 10.8, false, 28),
    COSMIC(15, "cosmic", "Космическая", 0xFF5CE1E6, 70.5, 6, 13.6, false, 10),
    /**
     * ABSOLUTE jumps from COSMIC's 70.5 / 6 / 13.6 to 100 / 10 / 100 and has weight 1.
     */
    ABSOLUTE(16, "absolute", "Абсолютная", 0xFFFF3860, 100.0, 10, 100.0, false, 1);

    private final int tier;
    private final String id;
    private final String ruName;
    private final int color;
    private final double statMultiplier;
    private final int bonusStatCount;
    private final double essenceCostMultiplier;
    private final boolean cursed;
    /**
     * The sixteen weights sum to 197614, so a draw proportional to weight would pick COMMON about
     * 33% of the time and ABSOLUTE once in 197614.
     */
    private final long dropWeight;

    Rarity(int tier, String id, String ruName, int color, double statMultiplier,
           int bonusStatCount, double essenceCostMultiplier, boolean cursed, long dropWeight) {
        this.tier = tier;
        this.id = id;
        this.ruName = ruName;
        this.color = color;
        this.statMultiplier = statMultiplier;
        this.bonusStatCount = bonusStatCount;
        this.essenceCostMultiplier = essenceCostMultiplier;
        this.cursed = cursed;
        this.dropWeight = dropWeight;
    }

    public int getTier() { return tier; }
    public String getId() { return id; }

    /** @deprecated Hardcoded Cyrillic fallback; use {@link #getTranslationKey()} for UI text. */
    @Deprecated
    public String getRuName() { return ruName; }

    /**
     * Built from id, so RARE gives "rarity.sealedsouls.rare", and changing an id changes its
     * language key.
     */
    public String getTranslationKey() { return "rarity.sealedsouls." + id; }

    public int getColor() { return color; }
    public double getStatMultiplier() { return statMultiplier; }
    public int getBonusStatCount() { return bonusStatCount; }
    public double getEssenceCostMultiplier() { return essenceCostMultiplier; }
    public boolean isCursed() { return cursed; }
    public long getDropWeight() { return dropWeight; }

    /**
     * Case-insensitive linear scan, so "EPIC" and "Epic" both give EPIC; an unknown or null id
     * returns null.
     */
    public static Rarity byId(String id) {
        for (Rarity r : values()) {
            if (r.id.equalsIgnoreCase(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * For example, 5 gives RARE, while 0 or 17 gives null, which callers must handle.
     */
    public static Rarity byTier(int tier) {
        for (Rarity r : values()) {
            if (r.tier == tier) {
                return r;
            }
        }
        return null;
    }
}
