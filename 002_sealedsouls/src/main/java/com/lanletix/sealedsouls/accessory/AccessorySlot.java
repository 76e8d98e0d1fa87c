/*
 * Defines the ten fixed accessory slots, each bound to one slot group and a layout position, in
 * two columns of five rows stepping by 0.11. Slot numbers follow declaration order, so reordering
 * constants changes numbers, lookups by number and translation keys together. An item group fits a
 * slot only on an exact match, so S1–S3 items each have one slot and FREE items share slots 4–10.
 */
package com.lanletix.sealedsouls.accessory;

/**
 * The ten accessory slots, grouped by {@link AccessorySlotGroup}:
 * slots 1–3 are S1/S2/S3, the rest are FREE.
 */
public enum AccessorySlot {

    SLOT_1(AccessorySlotGroup.S1, 0.385f, 0.20f),
    SLOT_2(AccessorySlotGroup.S2, 0.385f, 0.31f),
    SLOT_3(AccessorySlotGroup.S3, 0.385f, 0.42f),
    SLOT_4(AccessorySlotGroup.FREE, 0.385f, 0.53f),
    SLOT_5(AccessorySlotGroup.FREE, 0.385f, 0.64f),
    SLOT_6(AccessorySlotGroup.FREE, 0.615f, 0.20f),
    SLOT_7(AccessorySlotGroup.FREE, 0.615f, 0.31f),
    SLOT_8(AccessorySlotGroup.FREE, 0.615f, 0.42f),
    SLOT_9(AccessorySlotGroup.FREE, 0.615f, 0.53f),
    SLOT_10(AccessorySlotGroup.FREE, 0.615f, 0.64f);

    private final AccessorySlotGroup group;
    private final float layoutX;
    private final float layoutY;

    AccessorySlot(AccessorySlotGroup group, float layoutX, float layoutY) {
        this.group = group;
        this.layoutX = layoutX;
        this.layoutY = layoutY;
    }

    public AccessorySlotGroup getGroup() { return group; }

    /**
     * Built from the constant name, so SLOT_4 gives "slot.sealedsouls.slot_4"; renaming a constant
     * changes its key.
     */
    public String getTranslationKey() { return "slot.sealedsouls." + name().toLowerCase(); }

    public float getLayoutX() { return layoutX; }
    public float getLayoutY() { return layoutY; }

    /**
     * Exact equality, no hierarchy: a FREE item is refused by SLOT_1 and an S1 item by every FREE
     * slot.
     */
    public boolean accepts(AccessorySlotGroup itemGroup) { return group == itemGroup; }

    /** 1..10. */
    public int getNumber() { return ordinal() + 1; }

    /** Parses "1".."10" or the constant name ("SLOT_1"); null when unknown. */
    public static AccessorySlot byId(String id) {
        if (id == null) return null;
        try {
            // Numeric input is trimmed and 1-based: " 10 " gives values()[9], SLOT_10; "0" or "11"
            // give null without trying the name path.
            int n = Integer.parseInt(id.trim());
            return n >= 1 && n <= values().length ? values()[n - 1] : null;
        } catch (NumberFormatException ignored) {
            try {
                // Reached only for non-numeric input and not trimmed: "slot_3" matches SLOT_3, but
                // " SLOT_3" gives null.
                return valueOf(id.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
