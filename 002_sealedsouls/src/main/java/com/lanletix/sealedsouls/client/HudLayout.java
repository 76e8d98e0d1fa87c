package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared layout logic for the HUD modules. Every module draws its elements
 * on screen-pixel coordinates, so layout changes here are mechanical: a
 * global scale + placement offset applied as a translate/scale transform
 * around the bottom-center anchor. With defaults (offset 0, scale 1) the
 * transform is the identity.
 *
 * <p>Call order per module:
 * <pre>
 *   if (!HudLayout.begin(g, ClientConfig.HEALTH)) return;
 *   try { ...draw... } finally { HudLayout.end(g); }
 * </pre>
 *
 * <p>The per-module enable switch is also consulted by each module's raw
 * event handler (for example HealthHud cancels the vanilla health bar on
 * the raw listener, not only in its post handler), so disabling a module
 * must go through {@link #enabled}.
 */
public final class HudLayout {

    private HudLayout() {}

    /** Master enable switch, readable from any render path. */
    public static boolean enabled(ClientConfig.Hud hud) {
        return !ClientConfig.loaded() || hud.enabled.get();
    }

    /** Pushes the module transform. Returns false, without pushing, when the
     * module should not render this frame. */
    public static boolean begin(GuiGraphics g, ClientConfig.Hud hud) {
        if (!enabled(hud)) return false;
        g.pose().pushPose();
        if (ClientConfig.loaded()) {
            float s = hud.scale.get().floatValue();
            float px = g.guiWidth() / 2f;
            float py = g.guiHeight();
            g.pose().translate(hud.offsetX.get(), hud.offsetY.get(), 0f);
            if (s != 1f) {
                g.pose().translate(px, py, 0f);
                g.pose().scale(s, s, 1f);
                g.pose().translate(-px, -py, 0f);
            }
        }
        return true;
    }

    public static void end(GuiGraphics g) {
        g.pose().popPose();
    }
}
