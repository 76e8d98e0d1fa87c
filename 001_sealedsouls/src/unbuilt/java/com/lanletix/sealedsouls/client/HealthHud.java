/*
 * Replaces the vanilla heart row with a horizontal health bar in the top-left corner. One handler
 * cancels the vanilla health layer before it draws. The other runs after the whole GUI has
 * rendered: it draws the empty bar texture, overlays the full texture cropped to the health
 * fraction, and prints current/maximum health to the right of the bar.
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
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class HealthHud {
    
    private static final ResourceLocation HEALTH_EMPTY = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/hp_hud_1_empty.png");
    private static final ResourceLocation HEALTH_FULL = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/hp_hud_1_full.png");
    
    private static final int BAR_WIDTH = 300;
    private static final int BAR_HEIGHT = 14;
    
    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 5;
    
    @SubscribeEvent
    public static void onRenderVanillaHealth(RenderGuiLayerEvent.Pre event) {
        // Only the health layer is cancelled; every other vanilla layer still draws.
        if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)) {
            event.setCanceled(true);
        }
    }
    
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        
        // Nothing is drawn while the player has the HUD hidden.
        if (mc.options.hideGui) return;
        
        Player player = mc.player;
        if (player == null) return;
        
        float health = player.getHealth();
        float maxHealth = player.getMaxHealth();
        
        // Guards the division below against a zero or negative maximum.
        if (maxHealth <= 0) return;
        
        int x = X_OFFSET;
        int y = Y_OFFSET;
        
        GuiGraphics guiGraphics = event.getGuiGraphics();
        
        // Capped at 1 so health above the maximum never draws past the bar. For example, 15 of 20
        // health gives 0.75 and a filled width of 225 of 300 pixels.
        float percent = Math.min(1.0f, health / maxHealth);
        int filledWidth = (int) (BAR_WIDTH * percent);
        
        RenderSystem.setShaderTexture(0, HEALTH_EMPTY);
        guiGraphics.blit(HEALTH_EMPTY, x, y, 0, 0, 
                BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        
        if (filledWidth > 0) {
            RenderSystem.setShaderTexture(0, HEALTH_FULL);
            // The last two arguments give the full texture size, so the texture is not scaled. The
            // fill is therefore a left-aligned crop rather than a squashed copy.
            guiGraphics.blit(HEALTH_FULL, x, y, 0, 0, 
                    filledWidth, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        }
        
        // Both values are truncated to whole numbers, so 7.5 health shows as 7.
        String text = (int)health + "/" + (int)maxHealth;
        guiGraphics.drawString(mc.font, text, 
                x + BAR_WIDTH + 6, y + 3, 0xD00809, true);
    }
}
