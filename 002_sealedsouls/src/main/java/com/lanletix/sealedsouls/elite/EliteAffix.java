/*
 * Defines the fixed set of elite-mob affixes, each with a string id and one or more orb material
 * ids. An affix's color comes from the material of its first orb, and its translation key is built
 * from the id. Random selection picks only ordinary affixes, and lookup by id maps saved strings
 * back to constants.
 */
package com.lanletix.sealedsouls.elite;

import com.lanletix.sealedsouls.accessory.AccessoryMaterials;

import net.minecraft.util.RandomSource;

/**
 * Identifiers shared across elite-mob systems.
 */
public enum EliteAffix {

    SHINING("shining", "orb_sun"),
    STORM("storm", "orb_storm"),
    BLOOMING("blooming", "orb_bloom"),
    VENOMOUS("venomous", "orb_venom"),
    WHIRLING("whirling", "orb_wind"),
    /**
     * LUNAR is the only affix with two orbs. Every constant has at least one orb, so orbs[0] is
     * always valid.
     */
    LUNAR("lunar", "orb_moon", "orb_stars"),
    FIERY("fiery", "orb_ash"),
    FROZEN("frozen", "orb_frost"),
    SEA("sea", "orb_sea"),
    SHADOW("shadow", "orb_shadow"),
    BONE("bone", "orb_bone"),
    BLOODY("bloody", "orb_blood"),
    VOID("void", "orb_void"),

    DRACONIC("draconic", "orb_dragon"),
    WANDERING("wandering", "orb_wanderer"),
    CRIMSON("crimson", "orb_crimson_moon");

    private final String id;
    private final String[] orbs;

    EliteAffix(String id, String... orbs) {
        this.id = id;
        this.orbs = orbs;
    }

    public String getId() { return id; }

    public String[] getOrbs() { return orbs; }

    public String getTranslationKey() {
        // For example, STORM gives "elite.sealedsouls.storm".
        return "elite.sealedsouls." + id;
    }

    /** Color of the first orb's material; CRIMSON uses the material's gem color instead. */
    public int getColor() {
        if (this == CRIMSON) {
            return AccessoryMaterials.get(orbs[0]).getGemColor();
        }
        return AccessoryMaterials.get(orbs[0]).getColor();
    }

    /**
     * This uses rejection sampling: 14 of the 16 constants are accepted, so each draw succeeds
     * with probability 14/16, and DRACONIC and CRIMSON are never returned.
     */
    public static EliteAffix randomOrdinary(RandomSource random) {
        EliteAffix a;
        do {
            a = EliteAffix.values()[random.nextInt(EliteAffix.values().length)];
        } while (a == DRACONIC || a == CRIMSON);
        return a;
    }

    /**
     * This is a linear scan that returns null for an unknown or null id, so callers must handle
     * null.
     */
    public static EliteAffix byId(String id) {
        for (EliteAffix affix : EliteAffix.values()) {
            if (affix.id.equals(id)) return affix;
        }
        return null;
    }
}
