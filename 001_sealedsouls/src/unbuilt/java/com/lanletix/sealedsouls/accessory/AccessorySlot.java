package com.lanletix.sealedsouls.accessory;

/**
 * 18 equipment slots in the accessory GUI.
 * Each slot has a specific type and a position on the layout.
 * Layout coordinates are in the range 0.0–1.0.
 */
public enum AccessorySlot {

    // Head
    HEAD(AccessorySlotGroup.HEAD, "Голова", 0.498f, 0.194f),

    // Ears
    EAR_LEFT(AccessorySlotGroup.EARS, "Левое ухо", 0.418f, 0.287f),
    EAR_RIGHT(AccessorySlotGroup.EARS, "Правое ухо", 0.581f, 0.287f),

    // Shoulders and necklaces
    SHOULDER_LEFT(AccessorySlotGroup.SHOULDERS, "Левое плечо", 0.367f, 0.376f),
    NECK_LEFT(AccessorySlotGroup.NECK, "Ожерелье (слева)", 0.418f, 0.376f),
    NECK_RIGHT(AccessorySlotGroup.NECK, "Ожерелье (справа)", 0.581f, 0.376f),
    SHOULDER_RIGHT(AccessorySlotGroup.SHOULDERS, "Правое плечо", 0.631f, 0.376f),

    // Rings
    RING_1(AccessorySlotGroup.RING, "Кольцо 1", 0.367f, 0.484f),
    RING_2(AccessorySlotGroup.RING, "Кольцо 2", 0.418f, 0.484f),
    RING_3(AccessorySlotGroup.RING, "Кольцо 3", 0.367f, 0.575f),
    RING_4(AccessorySlotGroup.RING, "Кольцо 4", 0.418f, 0.575f),
    RING_5(AccessorySlotGroup.RING, "Кольцо 5", 0.581f, 0.484f),
    RING_6(AccessorySlotGroup.RING, "Кольцо 6", 0.631f, 0.484f),
    RING_7(AccessorySlotGroup.RING, "Кольцо 7", 0.581f, 0.575f),
    RING_8(AccessorySlotGroup.RING, "Кольцо 8", 0.631f, 0.575f),

    // Gloves
    GLOVE_LEFT(AccessorySlotGroup.GLOVES, "Левая перчатка", 0.442f, 0.675f),
    GLOVE_RIGHT(AccessorySlotGroup.GLOVES, "Правая перчатка", 0.554f, 0.675f),

    // Artifact
    ARTIFACT(AccessorySlotGroup.ARTIFACT, "Артефакт", 0.498f, 0.900f);

    private final AccessorySlotGroup group;
    private final String ruName;
    private final float layoutX;
    private final float layoutY;

    AccessorySlot(AccessorySlotGroup group, String ruName, float layoutX, float layoutY) {
        this.group = group;
        this.ruName = ruName;
        this.layoutX = layoutX;
        this.layoutY = layoutY;
    }

    public AccessorySlotGroup getGroup() {
        return group;
    }

    /**
     * @deprecated Use {@link #getTranslationKey()} for localized display names.
     */
    @Deprecated
    public String getRuName() {
        return ruName;
    }

    /**
     * Returns the translation key for this slot's localized name.
     */
    public String getTranslationKey() {
        return "slot.sealedsouls." + name().toLowerCase();
    }

    public float getLayoutX() {
        return layoutX;
    }

    public float getLayoutY() {
        return layoutY;
    }

    /**
     * Whether this slot accepts items from the given group.
     */
    public boolean accepts(AccessorySlotGroup itemGroup) {
        return this.group == itemGroup;
    }

    public static AccessorySlot byId(String id) {
        try {
            return valueOf(id.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
