package com.lanletix.sealedsouls.companion;

/**
 * The companion types, each with a role, a linear stat curve and an accent color.
 */
public enum CompanionType {
    FOX_SPIRIT("fox_spirit", Role.FIGHTER, 20f, 4f, 3f, 0.50f, 0xFFFFFF),
    SPROUT("sprout", Role.HEALER, 16f, 3f, 1f, 0.15f, 0x7FD957),
    LAMP("lamp", Role.GATHERER, 16f, 3f, 6f, 0.20f, 0xFFC93C);

    /** Companion role. */
    public enum Role {
        FIGHTER,
        HEALER,
        GATHERER
    }

    /** Stable id, used as the data key and in translation keys. */
    public final String id;

    /** Companion role. */
    public final Role role;

    /** Stat curve: {@code base + perLevel * (level - 1)}. */
    public final float baseHealth;

    public final float healthPerLevel;
    public final float basePower;
    public final float powerPerLevel;

    /** Accent color (RGB). */
    public final int color;

    CompanionType(String id, Role role, float health, float healthPerLevel, float power, float powerPerLevel, int color) {
        this.id = id;
        this.role = role;
        this.baseHealth = health;
        this.healthPerLevel = healthPerLevel;
        this.basePower = power;
        this.powerPerLevel = powerPerLevel;
        this.color = color;
    }

    public float health(int level) {
        return baseHealth + (healthPerLevel * (level - 1));
    }

    public float power(int level) {
        return basePower + (powerPerLevel * (level - 1));
    }

    public boolean isStarter() {
        return true;
    }

    public static CompanionType byId(String id) {
        for (CompanionType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
