/*
 * Defines the six character archetypes, each with a legacy Russian label, an emoji icon and a
 * display color. Translation keys are derived from the constant name instead of the stored label.
 */
package com.lanletix.sealedsouls.character;

/**
 * Класс персонажа
 */
public enum CharacterClass {
    SUPPORT("Поддержка", "🛡️", 0x66FF66),
    TANK("Танк", "⛨", 0x8B5A2B),
    WARRIOR("Воин", "⚔️", 0xFF6B6B),
    SPECIALIST("Специалист", "🗡️", 0xFFD93D),
    MAGE("Маг", "🔮", 0x6C5CE7),
    CHAOS("Хаос", "🌑", 0xFD79A8);

    private final String displayName;
    private final String icon;
    /**
     * Color is a packed 24-bit RGB value, e.g. 0x66FF66 for SUPPORT.
     */
    private final int color;
    
    CharacterClass(String displayName, String icon, int color) {
        this.displayName = displayName;
        this.icon = icon;
        this.color = color;
    }

    /** @deprecated используйте {@link #getTranslationKey()} + I18n.get() */
    @Deprecated
    public String getDisplayName() { return displayName; }

    /** Ключ перевода класса, напр. "class.sealedsouls.mage" */
    public String getTranslationKey() {
        // Built from the constant name, e.g. TANK gives "class.sealedsouls.tank", so renaming a
        // constant changes the key that language files must provide.
        return "class.sealedsouls." + name().toLowerCase();
    }
    public String getIcon() { return icon; }
    public int getColor() { return color; }
}
