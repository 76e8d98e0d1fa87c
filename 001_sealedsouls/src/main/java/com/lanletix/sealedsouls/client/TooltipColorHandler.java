/*
 * Recolors item tooltip borders on the client by rarity. For each tooltip color event it looks up
 * a rarity from the stack and sets both border ends to that rarity's color. Accessory items read
 * their rarity from accessory data and every other item from gear data. A stack with no readable
 * instance keeps its default border.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.gear.GearInstance;
import com.lanletix.sealedsouls.gear.GearManager;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class TooltipColorHandler {

    @SubscribeEvent
    public static void onTooltipColor(RenderTooltipEvent.Color event) {
        Rarity rarity = resolveRarity(event.getItemStack());
        if (rarity == null) return;

        // The top (alpha) byte is forced to 0xFF so the border draws opaque, e.g. a rarity color
        // of 0x3366FF becomes 0xFF3366FF.
        int color = 0xFF000000 | rarity.getColor();
        event.setBorderStart(color);
        event.setBorderEnd(color);
    }

    private static Rarity resolveRarity(ItemStack stack) {
        // Accessories never fall through to the gear lookup, so an accessory without instance data
        // gives null.
        if (stack.getItem() instanceof AccessoryItem) {
            AccessoryInstance instance = AccessoryItem.readInstance(stack);
            return instance != null ? instance.getRarity() : null;
        }

        GearInstance gear = GearManager.readInstance(stack);
        return gear != null ? gear.getRarity() : null;
    }
}
