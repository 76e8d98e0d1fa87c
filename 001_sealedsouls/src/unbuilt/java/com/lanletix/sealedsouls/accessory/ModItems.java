/*
 * Registers one AccessoryItem for every pair of slot group and focus in a static block. It keeps
 * the holders in nested enum maps so callers can look an item up by slot and focus. getItem
 * resolves a holder, so it works only after ITEMS has been attached with register(eventBus) and
 * item registration has run.
 */
package com.lanletix.sealedsouls.accessory;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("sealedsouls");

    /** Зарегистрированные предметы: slot → focus → holder. */
    private static final Map<AccessorySlotGroup, Map<AccessoryFocus, DeferredHolder<Item, Item>>> REGISTRY =
            new EnumMap<>(AccessorySlotGroup.class);

    static {
        for (AccessorySlotGroup slot : AccessorySlotGroup.values()) {
            Map<AccessoryFocus, DeferredHolder<Item, Item>> byFocus = new EnumMap<>(AccessoryFocus.class);
            for (AccessoryFocus focus : AccessoryFocus.values()) {
                // Locale.ROOT keeps lowercasing locale-independent; for example, a slot id "ring"
                // with a focus id "Magic" would give "accessory_ring_magic".
                String name = "accessory_" + slot.getId() + "_" + focus.getId().toLowerCase(Locale.ROOT);
                DeferredHolder<Item, Item> holder = ITEMS.register(name,
                        () -> new AccessoryItem(slot, focus, new Item.Properties()));
                byFocus.put(focus, holder);
            }
            REGISTRY.put(slot, byFocus);
        }
    }

    public static Item getItem(AccessorySlotGroup slot, AccessoryFocus focus) {
        // Every pair is filled by the static block, so enum arguments always find a holder; a null
        // slot or focus ends in a NullPointerException.
        return REGISTRY.get(slot).get(focus).get();
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
