package com.lanletix.sealedsouls.accessory;

import java.util.function.IntUnaryOperator;

/**
 * The kind of accessory slot space an item occupies. S1/S2/S3 are the trio
 * belonging to slots 1–3; FREE covers the slots 4–10. Random generation gives
 * S1/S2/S3 a 1-in-10 chance each and FREE a 7-in-10.
 */
public enum AccessorySlotGroup {

    S1(1),
    S2(2),
    S3(3),
    FREE(0);

    public static final int SLOT_COUNT = 10;

    private final int number;

    AccessorySlotGroup(int number) {
        this.number = number;
    }

    /** 1..3 for the trio, 0 for FREE. */
    public int getNumber() { return number; }

    public boolean isFree() { return this == FREE; }

    /** Stable text id for saves and lang keys: "1", "2", "3" or "free". */
    public String getId() { return isFree() ? "free" : String.valueOf(number); }

    /** Lang key suffix for display: slot_group.sealedsouls.{1|2|3|free}. */
    public String getTranslationKey() { return "slot_group.sealedsouls." + getId(); }

    public double getStatDivisor() { return 1.0; }

    /** A concrete slot (1..10) maps to its group: slots 1–3 are the trio, 4–10 free. */
    public static AccessorySlotGroup forSlotNumber(int slot) {
        return switch (slot) {
            case 1 -> S1;
            case 2 -> S2;
            case 3 -> S3;
            default -> FREE;
        };
    }

    /**
     * Random group for generation: 1-in-10 chance each for S1, S2 and S3, 70 %
     * FREE. Takes an int source so the caller keeps its own RNG.
     */
    public static AccessorySlotGroup random(IntUnaryOperator nextInt) {
        return switch (nextInt.applyAsInt(SLOT_COUNT)) {
            case 0 -> S1;
            case 1 -> S2;
            case 2 -> S3;
            default -> FREE;
        };
    }

    /**
     * Parses "free" or a slot number "1".."10" (mapped to its group); null when unknown.
     */
    public static AccessorySlotGroup byId(String id) {
        if (id == null) return null;
        String s = id.trim().toLowerCase();
        if (s.equals("free")) return FREE;
        try {
            int n = Integer.parseInt(s);
            return n >= 1 && n <= SLOT_COUNT ? forSlotNumber(n) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** Enum name, with S4..S10 mapped to FREE. */
    public static AccessorySlotGroup fromName(String name) {
        if (name != null && name.matches("S([4-9]|10)")) return FREE;
        return valueOf(name); // throws for anything else
    }
}
