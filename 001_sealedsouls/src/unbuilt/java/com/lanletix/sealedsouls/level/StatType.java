/*
 * Enumerates the stats a player can level and equipment can carry. Each has a string id, a fixed
 * display label, a base value and a scale for gear generation. The id builds the translation key.
 * The three-argument constructor gives a scale of 1.0, so only the resistances, movement stats and
 * cooldown reduction use other scales.
 */
package com.lanletix.sealedsouls.level;

public enum StatType {
    // Damage Stats
    PHYSICAL_DAMAGE("physical_damage", "Физ урон", 0.1),
    PHYSICAL_DAMAGE_PERCENT("physical_damage_percent", "Физ урон %", 0.01),
    MAGIC_DAMAGE("magic_damage", "Маг урон", 0.1),
    MAGIC_DAMAGE_PERCENT("magic_damage_percent", "Маг урон %", 0.01),
    CRIT_DAMAGE("crit_damage", "Крит урон", 0.25),
    CRIT_CHANCE("crit_chance", "Крит шанс", 0.25),
    ATTACK_SPEED("attack_speed", "Скор. атаки", 0.05),

    // Leadership Stats
    MAX_SUMMONS("max_summons", "Макс. призывных", 0.05),
    MAX_GUARDIANS("max_guardians", "Макс. стражей", 0.05),

    // Resource Stats
    MANA("mana", "Количество маны", 5.0),
    MANA_PERCENT("mana_percent", "Кол-во маны %", 1.0),
    MANA_REGEN("mana_regen", "Регенерация маны", 0.5),
    MANA_COST("mana_cost", "Потреб. маны", 0.5),

    // Defense Stats
    PHYSICAL_DEFENSE("physical_defense", "Физ защита", 0.1),
    PHYSICAL_RESISTANCE("physical_resistance", "Физ сопротивление", 1.0, 0.2),
    MAGIC_RESISTANCE("magic_resistance", "Маг сопротивление", 1.0, 0.2),
    HEALTH("health", "Здоровье", 0.25),
    HEALTH_PERCENT("health_percent", "Здоровье %", 1.0),
    HEALTH_REGEN("health_regen", "Реген. здоровья", 0.05),
    SHIELD("shield", "Щит", 0.5),
    SHIELD_REGEN("shield_regen", "Восст. щита", 0.1),

    // Movement Stats
    MOVE_SPEED("move_speed", "Скор. передвижения", 0.025, 0.4),
    JUMP_HEIGHT("jump_height", "Высота прыжка", 0.025, 0.4),

    // Misc Stats
    LUCK("luck", "Удача", 0.1),
    COOLDOWN_REDUCTION("cooldown_reduction", "Скор. перезарядки", 0.5, 0.6);

    private final String id;
    private final String displayName;
    private final double baseValue;
    /**
     * Weights this stat when gear is generated: 0.2 for the resistances, 0.4 for movement and
     * jump, and 0.6 for cooldown reduction.
     */
    private final double gearGenScale;

    StatType(String id, String displayName, double baseValue) {
        this(id, displayName, baseValue, 1.0);
    }

    StatType(String id, String displayName, double baseValue, double gearGenScale) {
        this.id = id;
        this.displayName = displayName;
        this.baseValue = baseValue;
        this.gearGenScale = gearGenScale;
    }

    /**
     * The id is also the suffix of the translation key, so renaming it changes that key too.
     */
    public String getId() {
        return id;
    }

    @Deprecated
    public String getDisplayName() {
        return displayName;
    }

    public String getTranslationKey() {
        // For MANA this yields stat.sealedsouls.mana, a lookup key used in place of the fixed
        // label from getDisplayName.
        return "stat.sealedsouls." + id;
    }

    public double getBaseValue() {
        return baseValue;
    }

    /**
     * Scale used for this stat when generating gear (defaults to 1.0).
     */
    public double getGearGenScale() {
        return gearGenScale;
    }
}
