/*
 * Enumerates accessory focuses, each pairing a lowercase id, a display name, one main stat and an
 * immutable five-entry pool of bonus stats. AccessoryFactory uses the main stat for the item's
 * fixed value and copies the pool to draw distinct bonuses. The id builds a translation key and is
 * matched case-insensitively by byId. No pool lists its own focus's main stat, so a bonus never
 * repeats the main stat on the same item.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.List;

/**
 * Фокус предмета-аксессуара.
 * Определяет, на какой основной стат нацелен предмет и какие статы могут стать бонусами.
 */
public enum AccessoryFocus {

    /**
     * Every pool has exactly five entries, which caps any rarity's bonus count at five for every
     * focus.
     */
    PHYSICAL("physical", "Физ. урон",
        StatType.PHYSICAL_DAMAGE,
        List.of(StatType.PHYSICAL_DAMAGE_PERCENT, StatType.CRIT_DAMAGE, StatType.CRIT_CHANCE,
                StatType.ATTACK_SPEED, StatType.HEALTH)),

    MAGIC("magic", "Маг. урон",
        StatType.MAGIC_DAMAGE,
        List.of(StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION,
                StatType.CRIT_DAMAGE, StatType.MANA)),

    HEALTH("health", "Здоровье",
        StatType.HEALTH,
        List.of(StatType.HEALTH_PERCENT, StatType.HEALTH_REGEN, StatType.PHYSICAL_DEFENSE,
                StatType.SHIELD, StatType.SHIELD_REGEN)),

    MANA("mana", "Мана",
        StatType.MANA,
        List.of(StatType.MANA_REGEN, StatType.MANA_COST, StatType.COOLDOWN_REDUCTION,
                StatType.MAGIC_RESISTANCE, StatType.MAGIC_DAMAGE)),

    DEFENSE("defense", "Защита",
        StatType.PHYSICAL_DEFENSE,
        List.of(StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.SHIELD,
                StatType.SHIELD_REGEN, StatType.HEALTH)),

    SPEED("speed", "Скорость",
        StatType.MOVE_SPEED,
        List.of(StatType.JUMP_HEIGHT, StatType.ATTACK_SPEED, StatType.COOLDOWN_REDUCTION,
                StatType.CRIT_CHANCE, StatType.LUCK)),

    LUCK("luck", "Удача",
        StatType.LUCK,
        List.of(StatType.MOVE_SPEED, StatType.JUMP_HEIGHT, StatType.CRIT_CHANCE,
                StatType.CRIT_DAMAGE, StatType.COOLDOWN_REDUCTION)),

    // Фокус призыва.
    SUMMON("summon", "Призыв",
        StatType.MAX_SUMMONS,
        List.of(StatType.MAX_GUARDIANS, StatType.HEALTH, StatType.PHYSICAL_DEFENSE,
                StatType.COOLDOWN_REDUCTION, StatType.MANA));

    private final String id;
    /**
     * This field is read only by the deprecated getter.
     */
    private final String ruName;
    private final StatType mainStat;
    /** Пул потенциальных бонусных статов для этого фокуса. */
    private final List<StatType> bonusPool;

    AccessoryFocus(String id, String ruName, StatType mainStat, List<StatType> bonusPool) {
        this.id        = id;
        this.ruName    = ruName;
        this.mainStat  = mainStat;
        // The list is stored and returned as given. The constants pass immutable List.of lists, so
        // callers must copy a pool before removing from it.
        this.bonusPool = bonusPool;
    }

    public String getId()               { return id; }

    /** @deprecated используйте getTranslationKey(). */
    @Deprecated
    public String getRuName()           { return ruName; }

    public String getTranslationKey() {
        // Example: LUCK yields "focus.sealedsouls.luck".
        return "focus.sealedsouls." + id;
    }
    public StatType getMainStat()       { return mainStat; }
    public List<StatType> getBonusPool(){ return bonusPool; }

    public static AccessoryFocus byId(String id) {
        // The scan covers all eight constants and ignores case, so "Magic" resolves to MAGIC.
        // Because equalsIgnoreCase returns false for null, a null or unknown id returns null
        // instead of throwing, and callers must check for it.
        for (AccessoryFocus f : values()) if (f.id.equalsIgnoreCase(id)) return f;
        return null;
    }
}
