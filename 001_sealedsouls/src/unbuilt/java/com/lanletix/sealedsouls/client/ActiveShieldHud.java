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

/**
 * Renders an "active shield" overlay bar based on the player's current shield amount.
 * Shown when Shields > 0. Uses ClientCharacterData for client-side data.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class ActiveShieldHud {
    private static final ResourceLocation ACTIVE_SHIELD_EMPTY = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/empty_hud_bar.png");
    private static final ResourceLocation ACTIVE_SHIELD_FULL = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/ashield_hud_1_full.png");
    private static final int BAR_WIDTH = 300;
    private static final int BAR_HEIGHT = 12;
    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 55;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        Player player = mc.player;
        if (player == null) return;

        int activeShield = ClientCharacterData.getShield(player.getUUID());
        if (activeShield <= 0) return; // Do not render when no shield

        // Bar fill is capped at the max shield (100).
        int maxActiveShield = 100;

        int x = X_OFFSET;
        int y = Y_OFFSET;

        GuiGraphics guiGraphics = event.getGuiGraphics();

        // Compute fill width based on current/max shield
        float percent = Math.min(1.0f, activeShield / (float) maxActiveShield);
        int filledWidth = (int) (BAR_WIDTH * percent);

        // Draw empty bar background
        RenderSystem.setShaderTexture(0, ACTIVE_SHIELD_EMPTY);
        guiGraphics.blit(ACTIVE_SHIELD_EMPTY, x, y, 0.0f, 0.0f, BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);

        if (filledWidth > 0) {
            RenderSystem.setShaderTexture(0, ACTIVE_SHIELD_FULL);
            // Blit only the first 'filledWidth' pixels of the full texture
            guiGraphics.blit(ACTIVE_SHIELD_FULL, x, y, 0.0f, 0.0f, filledWidth, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        }

        // Draw cur/max text to the right of the bar
        String text = activeShield + "/" + maxActiveShield;
        guiGraphics.drawString(mc.font, text, x + BAR_WIDTH + 6, y + 2, 0x7C1E92, true);
    }
}
