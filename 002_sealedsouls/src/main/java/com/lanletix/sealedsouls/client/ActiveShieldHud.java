/*
 * Draws a shield bar with a value label on the client HUD after each GUI render, reading the local
 * player's shield from ClientCharacterData. The event handler brackets drawing between
 * HudLayout.begin and HudLayout.end, and renderLayout does the actual drawing. The empty texture
 * is drawn first, then the full texture is cropped to the fill fraction over it.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;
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
public class ActiveShieldHud {

    // HUD textures
    private static final ResourceLocation ACTIVE_SHIELD_EMPTY = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/empty_hud_bar.png");
    private static final ResourceLocation ACTIVE_SHIELD_FULL = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/ashield_hud_1_full.png");

    // Dimensions
    private static final int BAR_WIDTH = 300; // render width override
    private static final int BAR_HEIGHT = 12; // render height override

    // Placement
    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 55;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // A false result from begin skips both drawing and the matching end call.
        if (!HudLayout.begin(event.getGuiGraphics(), ClientConfig.ACTIVE_SHIELD)) return;
        try {
            renderLayout(event);
        } finally {
            // Runs in finally so end always pairs with a successful begin, even if drawing returns
            // early or throws.
            HudLayout.end(event.getGuiGraphics());
        }
    }

    private static void renderLayout(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        Player player = mc.player;
        if (player == null) return;

        int activeShield = ClientCharacterData.getShield(player.getUUID());
        // Zero or negative shield hides the whole bar and label.
        if (activeShield <= 0) return; // only render when active shield present

        int maxActiveShield = 100;

        int x = X_OFFSET;
        int y = Y_OFFSET;

        GuiGraphics guiGraphics = event.getGuiGraphics();

        // Compute fill percent based on active shield value
        float percent = Math.min(1.0f, (float) activeShield / (float) maxActiveShield);
        // Example: shield 55 gives 0.55, so 165 of 300 pixels. Shield 150 is clamped to 1.0,
        // giving 300 pixels, while the label still reads "150/100".
        int filledWidth = (int) (BAR_WIDTH * percent);

        // Render empty background scaled
        RenderSystem.setShaderTexture(0, ACTIVE_SHIELD_EMPTY);
        guiGraphics.blit(ACTIVE_SHIELD_EMPTY, x, y, 0, 0, BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);

        // Render filled portion scaled
        if (filledWidth > 0) {
            RenderSystem.setShaderTexture(0, ACTIVE_SHIELD_FULL);
            // Source width filledWidth with texture size 300x12 crops the full texture rather than
            // squeezing it.
            guiGraphics.blit(ACTIVE_SHIELD_FULL, x, y, 0, 0, filledWidth, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        }

        // Render numeric text next to the bar (e.g., "55/100")
        String text = activeShield + "/" + maxActiveShield;
        // With offsets 0 and 55, the label sits at x 306 and y 57 (55 + 6 - 4).
        guiGraphics.drawString(mc.font, text, x + BAR_WIDTH + 6, y + (BAR_HEIGHT / 2) - 4, 0x7C1E92, true);
    }
}
