/*
 * Eases a displayed copy of the cold value, pushed in through set, toward that value each client
 * tick, and clears both when no level is loaded. Each GUI render draws the copy as a centred bar
 * near the screen bottom between HudLayout.begin and end, and skips it while the GUI is hidden, no
 * player exists or the copy is near zero.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The client half of the cold system: an eased local display of the cold value
 * as the snowflake gauge, drawn through the {@link ClientConfig#COLD} HUD layout.
 * This is feedback only.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class ColdHud {

    private ColdHud() {
    }

    private static final int WIDTH = 90;
    private static final int HEIGHT = 5;
    private static final int Y_FROM_BOTTOM = 62;

    /**
     * Latest cold value from set; shown trails it and is what gets drawn.
     */
    private static int cold;
    private static float shown;

    public static void set(int value) {
        cold = value;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().level == null) {
            cold = 0;
            shown = 0;
            return;
        }
        // Closes 30% of the remaining gap each tick, so rising from 0 toward 100 gives 30, then
        // 51, then 65.7.
        shown += (cold - shown) * 0.3F;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!HudLayout.begin(event.getGuiGraphics(), ClientConfig.COLD)) return;
        try {
            renderLayout(event);
        } finally {
            // Sits in finally so end follows a successful begin even if drawing throws.
            HudLayout.end(event.getGuiGraphics());
        }
    }

    private static void renderLayout(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        // Below 0.5 the gauge is hidden rather than drawn empty.
        if (shown < 0.5F) return;

        GuiGraphics g = event.getGuiGraphics();
        int x = (g.guiWidth() - WIDTH) / 2;
        int y = g.guiHeight() - Y_FROM_BOTTOM;
        float frac = Math.min(1.0F, shown / 100.0F);

        g.fill(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xAA000000);
        // Shown 50 gives frac 0.5 and a 45-pixel fill, while values over 100 clamp to the full 90.
        int fill = (int) (WIDTH * frac);
        int color = frac < 0.7F
                ? 0xFF5CB8FF   // icy blue
                : 0xFFCFEFFF;  // near-frozen pale
        // From 90 up, the colour alternates with white every 150 ms.
        if (frac >= 0.9F && (System.currentTimeMillis() / 150L) % 2L == 0L) {
            color = 0xFFFFFFFF; // freeze-warning flash
        }
        g.fill(x, y, x + fill, y + HEIGHT, color);
        // Two faint marks at 40% and 70% so the zones read.
        g.fill(x + WIDTH * 40 / 100, y, x + WIDTH * 40 / 100 + 1, y + HEIGHT, 0x88FFFFFF);
        g.fill(x + WIDTH * 70 / 100, y, x + WIDTH * 70 / 100 + 1, y + HEIGHT, 0x88FFFFFF);

        String label = "\u2744 " + (int) shown;
        g.drawString(mc.font, label, x + WIDTH + 4, y - 2, 0xCFEFFF, true);
    }
}
