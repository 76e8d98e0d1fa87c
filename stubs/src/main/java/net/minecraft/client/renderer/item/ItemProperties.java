// Stand-in for Minecraft 1.21.1: item model properties (recorded, computable)
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
        return property;
    }

    /**
     * Minecraft also checks generic properties such as damage for every item; this stub knows only
     * per-item ones.
     */
    public static ItemPropertyFunction getProperty(net.minecraft.world.item.ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> m = PROPERTIES.get(stack.getItem());
        return m == null ? null : m.get(name);
    }
}
