package com.lanletix.sealedsouls.accessory;

/**
 * Categories of accessory slots.
 * Each group has a matching slot type and a set of items.
 */
public enum AccessorySlotGroup {
    HEAD("head", "Голова"),
    EARS("ears", "Уши"),
    NECK("neck", "Шея/Ожерелье"),
    SHOULDERS("shoulders", "Плечи"),
    RING("ring", "Кольцо"),
    GLOVES("gloves", "Перчатки"),
    ARTIFACT("artifact", "Артефакт");

    private final String id;
    private final String ruName;

    AccessorySlotGroup(String id, String ruName) {
        this.id = id;
        this.ruName = ruName;
    }

    public String getId() {
        return id;
    }

    /**
     * @deprecated Use {@link #getTranslationKey()} for localized display names.
     */
    @Deprecated
    public String getRuName() {
        return ruName;
    }

    /**
     * Returns the translation key for this group's localized name.
     */
    public String getTranslationKey() {
        return "slot_group.sealedsouls." + id;
    }

    public static AccessorySlotGroup byId(String id) {
        for (AccessorySlotGroup g : values()) {
            if (g.id.equalsIgnoreCase(id)) return g;
        }
        return null;
    }
}
