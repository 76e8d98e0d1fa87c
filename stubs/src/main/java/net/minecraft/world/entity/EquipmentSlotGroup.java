// Stand-in for Minecraft 1.21.1: EquipmentSlotGroup
package net.minecraft.world.entity;

import java.util.function.Predicate;

/**
 * Unlike the game's enum, no numeric ids or codecs exist here, so groups cannot be looked up by id
 * or serialized through a codec.
 */
public enum EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    ANY("any"), MAINHAND("mainhand", EquipmentSlot.MAINHAND), OFFHAND("offhand", EquipmentSlot.OFFHAND),
    HAND("hand", EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND),
    FEET("feet", EquipmentSlot.FEET), LEGS("legs", EquipmentSlot.LEGS), CHEST("chest", EquipmentSlot.CHEST),
    HEAD("head", EquipmentSlot.HEAD),
    ARMOR("armor", EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY),
    BODY("body", EquipmentSlot.BODY);

    private final String key;
    private final EquipmentSlot[] slots;

    EquipmentSlotGroup(String key, EquipmentSlot... slots) { this.key = key; this.slots = slots; }

    public boolean test(EquipmentSlot slot) {
        if (slots.length == 0) return true;
        for (EquipmentSlot s : slots) if (s == slot) return true;
        return false;
    }
    public String getSerializedName() { return key; }
    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND: return MAINHAND;
            case OFFHAND: return OFFHAND;
            case FEET: return FEET;
            case LEGS: return LEGS;
            case CHEST: return CHEST;
            case HEAD: return HEAD;
            default: return BODY;
        }
    }
}
