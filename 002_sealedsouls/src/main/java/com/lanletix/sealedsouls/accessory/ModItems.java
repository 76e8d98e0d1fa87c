/*
 * Registers the single accessory item in the "sealedsouls" namespace; getItem resolves the holder,
 * so it works only after the register has been attached and registration has run.
 */
package com.lanletix.sealedsouls.accessory;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sealedsouls");

    public static final DeferredHolder<Item, Item> ACCESSORY = ITEMS.register("accessory",
            () -> new AccessoryItem(new Item.Properties()));

    public static Item getItem() {
        return ACCESSORY.get();
    }

    /**
     * Attaches the deferred register to the mod event bus; call once during setup.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
