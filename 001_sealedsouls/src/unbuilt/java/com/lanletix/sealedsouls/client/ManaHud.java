/*
 * Draws a mana bar below the health bar in the top-left corner, after the rest of the GUI has
 * rendered. Current and maximum mana come from the client-side character data for the local
 * player. The bar is an empty texture overlaid by the full texture cropped to the mana fraction,
 * followed by a current/maximum label.
 */
package com.lanletix.sealedsouls.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class ManaHud {
    
    private static final ResourceLocation MANA_EMPTY = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/empty_hud_bar.png");
    private static final ResourceLocation MANA_FULL = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/mana_hud_1_full.png");
    
    private static final int BAR_WIDTH = 300;
    private static final int BAR_HEIGHT = 12;
    
    private static final int X_OFFSET = 0;
    /**
     * An offset of 23 places this bar below the 14-tall health bar that starts at 5, leaving a
     * 4-unit gap.
     */
    private static final int Y_OFFSET = 23;
    
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.options.hideGui) return;
        
        Player player = mc.player;
        if (player == null) return;
        
        int currentMana = ClientCharacterData.getCurrentMana(player.getUUID());
        int maxMana = ClientCharacterData.getMaxMana(player.getUUID());
        
        // A maximum of zero or less hides the bar entirely and also avoids dividing by zero.
        if (maxMana <= 0) return;
        
        int x = X_OFFSET;
        int y = Y_OFFSET;
        
        GuiGraphics guiGraphics = event.getGuiGraphics();
        
        // The float cast avoids integer division. For example, 30 of 120 mana gives 0.25 and 75
        // filled pixels.
        float percent = Math.min(1.0f, (float) currentMana / maxMana);
        int filledWidth = (int) (BAR_WIDTH * percent);
        
        RenderSystem.setShaderTexture(0, MANA_EMPTY);
        guiGraphics.blit(MANA_EMPTY, x, y, 0, 0, 
                BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        
        if (filledWidth > 0) {
            RenderSystem.setShaderTexture(0, MANA_FULL);
            guiGraphics.blit(MANA_FULL, x, y, 0, 0, 
                    filledWidth, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        }
        
        String text = currentMana + "/" + maxMana;
        // The label sits 6 units right of the bar and 2 units down, to line up with this 12-tall
        // bar.
        guiGraphics.drawString(mc.font, text, 
                x + BAR_WIDTH + 6, y + 2, 0x78F7FE, true);
    }
}
