/*
 * On client setup, registers a "sealedsouls:material" item property on the accessory item, so the
 * item's model JSON can choose overrides by material. The property reads the Material string from
 * the stack's custom data and turns AccessoryMaterials' index for it into a small float. The
 * registration runs in enqueueWork, which defers it to the main thread instead of the parallel
 * setup thread.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryMaterials;
import com.lanletix.sealedsouls.accessory.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "sealedsouls", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientHandler {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // ItemProperties.register writes to a shared static registry, which is why it is queued
        // here rather than called directly.
        event.enqueueWork(() -> {
            SealedSouls.LOGGER.info("🔧 Client setup complete!");

            // Register custom model predicate so item model JSON can differentiate materials
            ItemProperties.register(
                    ModItems.getItem(),
                    ResourceLocation.fromNamespaceAndPath("sealedsouls", "material"),
                    (stack, level, entity, seed) -> {
                        // Read the custom data component
                        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
                        // A stack with no custom data component reports 0.0.
                        if (customData == null) return 0.0f;

                        // copyTag returns a tag to read from, and only the Material string is read
                        // from it.
                        CompoundTag tag = customData.copyTag();
                        String material = tag.getString("Material");

                        // Return the material's index so each material maps to a different model override
                        return (AccessoryMaterials.indexOf(material) + 1) / 100.0f;
                    }
            );
        });
    }
}
