/*
 * Defines the fixed set of ring and amulet focuses, each tying a lowercase string id, a legacy
 * Russian label, one main stat and a pool of exactly ten bonus stats. None of the pools contains
 * its focus's own main stat. Callers resolve a stored or typed id through byId and then read the
 * main stat and bonus pool to build an accessory's stats. The display name comes from a
 * translation key derived from the id. All data is fixed per constant, so instances can be shared
 * freely.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.List;

/**
 * Фокус аксессуара — задаёт основную статистику кольца/амулета.
 */
public enum AccessoryFocus {

    /**
     * Arguments are id, legacy label, main stat and bonus pool; the pool holds the percent variant
     * PHYSICAL_DAMAGE_PERCENT but not the flat main stat.
     */
    PHYSICAL("physical", "Физ. урон",  StatType.PHYSICAL_DAMAGE,
            List.of(StatType.PHYSICAL_DAMAGE_PERCENT, StatType.CRIT_DAMAGE, StatType.CRIT_CHANCE,
                    StatType.ATTACK_SPEED, StatType.HEALTH, StatType.HEALTH_REGEN,
                    StatType.LUCK, StatType.COOLDOWN_REDUCTION, StatType.MAGIC_DAMAGE_PERCENT, StatType.MOVE_SPEED)),

    MAGIC("magic", "Маг. урон",  StatType.MAGIC_DAMAGE,
            List.of(StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION,
                    StatType.CRIT_DAMAGE, StatType.MANA, StatType.MANA_PERCENT,
                    StatType.MANA_COST, StatType.MAGIC_RESISTANCE, StatType.HEALTH, StatType.LUCK)),

    HEALTH("health", "Здоровье", StatType.HEALTH,
            List.of(StatType.HEALTH_PERCENT, StatType.HEALTH_REGEN, StatType.PHYSICAL_DEFENSE,
                    StatType.SHIELD, StatType.SHIELD_PERCENT, StatType.SHIELD_REGEN,
                    StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.LUCK, StatType.MANA)),

    MANA("mana", "Мана",   StatType.MANA,
            List.of(StatType.MANA_REGEN, StatType.MANA_COST, StatType.COOLDOWN_REDUCTION,
                    StatType.MAGIC_RESISTANCE, StatType.MAGIC_DAMAGE, StatType.MANA_PERCENT,
                    StatType.HEALTH, StatType.HEALTH_REGEN, StatType.LUCK, StatType.MAGIC_DAMAGE_PERCENT)),

    DEFENSE("defense", "Защита", StatType.PHYSICAL_DEFENSE,
            List.of(StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.SHIELD,
                    StatType.SHIELD_REGEN, StatType.HEALTH, StatType.SHIELD_PERCENT,
                    StatType.HEALTH_PERCENT, StatType.HEALTH_REGEN, StatType.COOLDOWN_REDUCTION, StatType.LUCK)),

    SPEED("speed",  "Скорость", StatType.MOVE_SPEED,
            List.of(StatType.JUMP_HEIGHT, StatType.ATTACK_SPEED, StatType.COOLDOWN_REDUCTION,
                    StatType.CRIT_CHANCE, StatType.LUCK, StatType.HEALTH, StatType.HEALTH_REGEN,
                    StatType.PHYSICAL_RESISTANCE, StatType.MANA_REGEN, StatType.CRIT_DAMAGE)),

    LUCK("luck",   "Удача",    StatType.LUCK,
            List.of(StatType.MOVE_SPEED, StatType.JUMP_HEIGHT, StatType.CRIT_CHANCE,
                    StatType.CRIT_DAMAGE, StatType.COOLDOWN_REDUCTION,
                    StatType.HEALTH, StatType.HEALTH_REGEN, StatType.MANA_REGEN, StatType.ATTACK_SPEED,
                    StatType.PHYSICAL_RESISTANCE)),

    /**
     * Unlike the other focuses, the main stat here is a summon cap rather than damage or a
     * defensive stat, and the pool adds MAX_GUARDIANS.
     */
    SUMMON("summon", "Призыв",   StatType.MAX_SUMMONS,
            List.of(StatType.MAX_GUARDIANS, StatType.HEALTH, StatType.PHYSICAL_DEFENSE,
                    StatType.COOLDOWN_REDUCTION, StatType.MANA, StatType.HEALTH_REGEN,
                    StatType.MANA_REGEN, StatType.LUCK, StatType.PHYSICAL_RESISTANCE, StatType.SHIELD));

    /**
     * Lowercase key that byId matches against and that getTranslationKey appends, so renaming it
     * changes both lookups and the translation entry.
     */
    private final String id;
    /** Подпись на русском (устаревшая, вместо неё — ключ перевода). */
    private final String  ruName;
    /**
     * The one stat every accessory of this focus is built around, kept separate from bonusPool.
     */
    private final StatType mainStat;
    /** Допустимые бонусные статы этого фокуса (без дублирования основной). */
    private final List<StatType> bonusPool;

    /**
     * The lists passed in come from List.of, so they are immutable and cannot hold null.
     */
    AccessoryFocus(String id, String ruName, StatType mainStat, List<StatType> bonusPool) {
        this.id        = id;
        this.ruName    = ruName;
        this.mainStat  = mainStat;
        this.bonusPool = bonusPool;
    }

    public String    getId()       { return id; }
    @Deprecated
    public String    getRuName()   { return ruName; }
    /** Ключ перевода названия фокуса. */
    public String    getTranslationKey() { return "focus.sealedsouls." + id; }
    /**
     * Returns the focus's main stat, which no pool repeats.
     */
    public StatType  getMainStat() { return mainStat; }

    /**
     * Returns the shared immutable list itself; calling add or remove on it throws
     * UnsupportedOperationException, so callers that need changes must copy it.
     */
    public List<StatType> getBonusPool() { return bonusPool; }

    /**
     * Linear scan over all constants with a case-insensitive compare, so "MAGIC" and "magic" both
     * give MAGIC. An unknown id or a null argument matches nothing and yields null, which callers
     * must handle.
     */
    public static AccessoryFocus byId(String id) {
        for (AccessoryFocus f : values()) {
            if (f.id.equalsIgnoreCase(id)) return f;
        }
        return null;
    }
}
