/*
 * Enumerates five effect kinds; each constant pairs a lowercase id with a display name that
 * carries a formatting prefix, and the two getters expose these values without changing them.
 */
package com.lanletix.sealedsouls.effects;

public enum EffectType {
    BLESSING("blessing", "§aБлагословение"),
    FROST("frost", "§bИней"),
    RADIATION("radiation", "§5Радиация"),
    FEAR("fear", "§4Страх"),
    SHIELD("shield", "§bЩит");

    private final String id;
    private final String displayName;

    EffectType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
