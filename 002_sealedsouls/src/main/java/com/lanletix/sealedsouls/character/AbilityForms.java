package com.lanletix.sealedsouls.character;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Links base abilities to their alt-form abilities. The alt-form is picked server-side at
 * activation time via {@link #resolve}.
 */
public final class AbilityForms {
    private AbilityForms() {}

    private static final Map<String, String> ALT_OF = new HashMap<>();
    private static final Map<String, String> BASE_OF = new HashMap<>();

    /** The alt-form ability ids. */
    private static final Set<String> ALT_IDS = new HashSet<>();

    /** Link a base ability id to its alt-form ability id. */
    public static void link(String baseId, String altId) {
        ALT_OF.put(baseId, altId);
        BASE_OF.put(altId, baseId);
        ALT_IDS.add(altId);
    }

    /** The base id an alt-form id is linked to (null if the id isn't an alt). */
    public static String baseOf(String altId) {
        return BASE_OF.get(altId);
    }

    /** {@code true} for an alt-form ability. */
    public static boolean isAlt(String abilityId) {
        return ALT_IDS.contains(abilityId);
    }

    /**
     * Returns the alt-form {@link Ability} linked to {@code base}, looked up in
     * {@code character}'s ability list. Falls back to {@code base} unchanged when {@code altForm}
     * is false or no matching alt is found.
     */
    public static Ability resolve(Character character, Ability base, boolean altForm) {
        if (!altForm || character == null || base == null) return base;
        String altId = ALT_OF.get(base.getId());
        if (altId == null) return base;
        for (Ability a : character.getAbilities()) {
            if (a.getId().equals(altId)) return a;
        }
        return base;
    }

    /**
     * Same resolution as {@link #resolve}, but on ids only.
     */
    public static String resolveId(String baseId, boolean altForm) {
        if (!altForm || baseId == null) return baseId;
        return ALT_OF.getOrDefault(baseId, baseId);
    }
}
