package com.lanletix.sealedsouls.level;

/**
 * Stat types that can appear on gear.
 *
 * <p>Each stat has an id, a legacy display name, a base value and a gear-generation
 * scale (1.0 when not given).
 */
public enum StatType {
    PHYSICAL_DAMAGE("physical_damage", "Физ урон", 0.1),
    PHYSICAL_DAMAGE_PERCENT("physical_damage_percent", "Физ урон %", 0.01),
    MAGIC_DAMAGE("magic_damage", "Маг урон", 0.1),
    MAGIC_DAMAGE_PERCENT("magic_damage_percent", "Маг урон %", 0.01),
    CRIT_DAMAGE("crit_damage", "Крит урон", 0.25),
    CRIT_CHANCE("crit_chance", "Крит шанс", 0.25),
    ATTACK_SPEED("attack_speed", "Скор. атаки", 0.05),
    MAX_SUMMONS("max_summons", "Макс. призывных", 0.05),
    MAX_GUARDIANS("max_guardians", "Макс. стражей", 0.05),
    MANA("mana", "Количество маны", 5.0),
    MANA_PERCENT("mana_percent", "Кол-во маны %", 1.0),
    MANA_REGEN("mana_regen", "Регенерация маны", 0.5),
    MANA_COST("mana_cost", "Потреб. маны", 0.5),
    PHYSICAL_DEFENSE("physical_defense", "Физ защита", 0.1),
    PHYSICAL_RESISTANCE("physical_resistance", "Физ сопротивление", 1.0, 0.20),
    MAGIC_RESISTANCE("magic_resistance", "Маг сопротивление", 1.0, 0.20),
    HEALTH("health", "Здоровье", 0.25),
    HEALTH_PERCENT("health_percent", "Здоровье %", 1.0),
    HEALTH_REGEN("health_regen", "Реген. здоровья", 0.05),
    SHIELD("shield", "Щит", 0.5),
    SHIELD_PERCENT("shield_percent", "Щит %", 1.0),
    SHIELD_REGEN("shield_regen", "Восст. щита", 0.1),
    MOVE_SPEED("move_speed", "Скор. передвижения", 0.025, 0.40),
    JUMP_HEIGHT("jump_height", "Высота прыжка", 0.025, 0.40),
    LUCK("luck", "Удача", 0.1),
    COOLDOWN_REDUCTION("cooldown_reduction", "Скор. перезарядки", 0.5, 0.60);

    private final String id;
    private final String displayName;
    private final double baseValue;
    private final double gearGenScale;

    StatType(String id, String displayName, double baseValue) {
        this(id, displayName, baseValue, 1.0);
    }

    /**
     * @param gearGenScale scale applied to this stat during gear generation.
     */
    StatType(String id, String displayName, double baseValue, double gearGenScale) {
        this.id = id;
        this.displayName = displayName;
        this.baseValue = baseValue;
        this.gearGenScale = gearGenScale;
    }

    /** Identifier, matched case-insensitively by {@link #byId} and used in the translation key. */
    public String getId() {
        return id;
    }

    public static StatType byId(String id) {
        for (StatType t : values()) {
            if (t.id.equalsIgnoreCase(id)) return t;
        }
        return null;
    }

    /** Russian display name; prefer {@link #getTranslationKey}. */
    @Deprecated
    public String getDisplayName() { return displayName; }

    /** Translation key for this stat. */
    public String getTranslationKey() { return "stat.sealedsouls." + id; }

    /** Base value of this stat. */
    public double getBaseValue() { return baseValue; }

    /** Gear-generation scale. */
    public double getGearGenScale() { return gearGenScale; }
}
