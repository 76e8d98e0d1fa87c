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

/**
 * Mana bar HUD: {@code empty_hud_bar.png} is the empty background and
 * {@code mana_hud_1_full.png} a full fill drawn over it. The fill is clipped to the
 * current mana fraction (left-to-right); a low-mana pulse tints it red to signal
 * running dry.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class ManaHud {

    private static final ResourceLocation MANA_EMPTY =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/empty_hud_bar.png");
    private static final ResourceLocation MANA_FULL =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/mana_hud_1_full.png");

    // The bar's on-screen size and position within the HUD layout.
    private static final int BAR_WIDTH = 300;
    private static final int BAR_HEIGHT = 12;
    private static final int X_OFFSET = 0;
    private static final int Y_OFFSET = 23;

    /** Fraction below which the bar pulses red. */
    private static final float LOW_MANA_FRACTION = 0.20f;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // HudLayout decides whether and where the bar is drawn.
        if (!HudLayout.begin(event.getGuiGraphics(), ClientConfig.MANA)) return;
        try { renderLayout(event); } finally { HudLayout.end(event.getGuiGraphics()); }
    }

    private static void renderLayout(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;

        Player player = mc.player;
        if (player == null) return;

        // No max mana → nothing to draw.
        int currentMana = ClientCharacterData.getCurrentMana(player.getUUID());
        int maxMana = ClientCharacterData.getMaxMana(player.getUUID());
        if (maxMana <= 0) return;

        int x = X_OFFSET;
        int y = Y_OFFSET;

        GuiGraphics guiGraphics = event.getGuiGraphics();
        float percent = Math.min(1.0f, (float) currentMana / (float) maxMana);
        int filledWidth = (int) (BAR_WIDTH * percent);

        // Background: draw the full empty bar.
        RenderSystem.setShaderTexture(0, MANA_EMPTY);
        guiGraphics.blit(MANA_EMPTY, x, y, 0, 0, BAR_WIDTH, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);

        // Foreground: the mana fill, clipped to the current fraction (left-to-right).
        if (filledWidth > 0) {
            RenderSystem.setShaderTexture(0, MANA_FULL);
            guiGraphics.blit(MANA_FULL, x, y, 0, 0, filledWidth, BAR_HEIGHT, BAR_WIDTH, BAR_HEIGHT);
        }

        // Low-mana pulse: tint the filled region red, breathing in strength, while you're
        // nearly dry.
        boolean low = percent < LOW_MANA_FRACTION;
        if (low) {
            double wave = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 140.0);
            int alpha = (int) (40 + 90 * wave); // breathes 40..130
            if (filledWidth > 0) {
                guiGraphics.fill(x, y, x + filledWidth, y + BAR_HEIGHT, (alpha << 24) | 0xFF3030);
            }
        }

        // Numeric "current/max" readout to the right of the bar.
        String text = currentMana + "/" + maxMana;
        guiGraphics.drawString(mc.font, text, x + BAR_WIDTH + 6, y + 2,
                low ? 0xFF6060 : 0x78F7FE, true);
    }
}
