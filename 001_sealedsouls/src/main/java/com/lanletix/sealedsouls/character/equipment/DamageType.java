package com.lanletix.sealedsouls.character.equipment;

/**
 * Тип урона способности.
 * Определяет, какие стат-бонусы применяются к base_damage.
 * Формулы применяются в DamageCalculator.
 */
public enum DamageType {
    /**
     * Физический урон. Применяет stat_damage (плоский) и stat_damage_percent (процентный).
     * Формула: base_damage + (stat_damage * 0.1) * (1 + stat_damage_percent * 0.025)
     */
    PHYSICAL("физический"),

    /**
     * Магический урон. Применяет stat_magic_damage (плоский) и stat_magic_damage_percent (%).
     * Формула: base_damage + (stat_magic_damage * 0.1) * (1 + stat_magic_damage_percent * 0.01)
     */
    MAGIC("магический"),

    /**
     * Истинный урон.
     * Формула: base_damage (без бонусов)
     */
    TRUE("истинный"),

    /**
     * Исцеление. Применяет магический бонус.
     * Формула: base_damage + магический бонус
     */
    HEAL("исцеление");

    private final String displayName;

    DamageType(String displayName) {
        this.displayName = displayName;
    }

    @Deprecated
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Ключ перевода для отображения названия типа урона.
     * Формат: damage_type.sealedsouls.<name_lowercase>
     */
    public String getTranslationKey() {
        return "damage_type.sealedsouls." + name().toLowerCase();
    }

    /**
     * Цвет типа урона для отображения в тултипах.
     */
    public String getColorCode() {
        return switch (this) {
            case PHYSICAL -> "§c";    // красный
            case MAGIC    -> "§b";    // голубой
            case TRUE     -> "§d";    // фиолетовый
            case HEAL     -> "§a";    // зелёный
        };
    }
}
