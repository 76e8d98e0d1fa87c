/*
 * Adds a button to the player inventory screen that opens the equipment screen. The handler runs
 * each time an inventory screen finishes initialising, so the button is rebuilt at a position
 * computed from the panel's current left and top edges.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.client.gui.EquipmentScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class InventoryEquipmentButton {
    
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        
        if (screen instanceof InventoryScreen invScreen) {
            int guiLeft = invScreen.getGuiLeft();
            int guiTop = invScreen.getGuiTop();
            
            int buttonWidth = 44;
            int buttonHeight = 16;
            
            // The button's right edge lands 176 units right of the panel's left edge. For example,
            // guiLeft 100 gives x = 100 + 176 - 44 = 232.
            int x = guiLeft + 176 - buttonWidth;
            // Places the button above the panel with a 2-unit gap. For example, guiTop 50 gives y
            // = 50 - 16 - 2 = 32.
            int y = guiTop- buttonHeight - 2;
            
            Button equipmentButton = Button.builder(
                Component.translatable("gui.sealedsouls.button.equipment_short"),
                (button) -> {
                    Minecraft mc = Minecraft.getInstance();
                    mc.setScreen(new EquipmentScreen());
                }
            )
            .bounds(x, y, buttonWidth, buttonHeight)
            .build();
            
            // Adding it through the event makes the screen draw the button and route clicks to it.
            event.addListener(equipmentButton);
        }
    }
}
