// Stand-in for NeoForge 21.1: client extension registration (mod bus)
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public RegisterClientExtensionsEvent() {}

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // A repeated item is silently overwritten, while NeoForge throws for an already registered
        // item.
        for (Item item : items) ITEMS.put(item, extensions);
    }

    public boolean isItemRegistered(Item item) { return ITEMS.containsKey(item); }

    /** Stand-in lookup. */
    static IClientItemExtensions itemExtensions(Item item) { return ITEMS.get(item); }
}
