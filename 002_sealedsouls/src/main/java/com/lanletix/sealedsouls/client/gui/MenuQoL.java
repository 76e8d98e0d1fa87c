package com.lanletix.sealedsouls.client.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Quality-of-life wiring shared by the menus of the mod:
 * - {@link #closeKeys} makes the opening key (and inventory) close the menu like Esc does.
 * - Notices raised while a mod menu is open (system chat or local) are drawn as
 *   toasts stacked at the top of the screen, fading out before they expire.
 *
 * {@link #closeKeys} does nothing while an EditBox has focus, so it can't interfere with typing.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class MenuQoL {
    private MenuQoL() {}

    /** Marker interface: screens the notices are drawn over. */
    public interface ModMenu {}

    /** Handle for screens to call from their keyPressed. */
    public static boolean closeKeys(Screen screen, int keyCode, int scanCode, KeyMapping ownKey) {
        if (screen.getFocused() instanceof EditBox box && box.isFocused()) return false;
        Minecraft mc = Minecraft.getInstance();
        boolean own = ownKey != null && ownKey.matches(keyCode, scanCode);
        boolean inventory = mc.options.keyInventory.matches(keyCode, scanCode);
        if (!own && !inventory) return false;
        screen.onClose();
        return true;
    }

    // --- Notices - chat lines shown as toasts over the current menu ---

    private static final int NOTICE_TICKS = 70;
    private static final int MAX_NOTICES = 4;

    private record Notice(Component text, long born) {}

    private static final List<Notice> NOTICES = new ArrayList<>();

    /** Raise a notice locally (e.g. "leveling is disabled"). */
    public static void notice(Component text) {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        // Replace an earlier notice with the same text.
        NOTICES.removeIf(n -> n.text.getString().equals(text.getString()));
        NOTICES.add(new Notice(text, now));
        while (NOTICES.size() > MAX_NOTICES) NOTICES.remove(0);
    }

    @SubscribeEvent
    public static void onSystemChat(ClientChatReceivedEvent.System event) {
        // System chat while a mod menu is open is shown as a toast.
        if (Minecraft.getInstance().screen instanceof ModMenu) {
            notice(event.getMessage());
        }
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ModMenu) || NOTICES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int y = 6;
        Iterator<Notice> it = NOTICES.iterator();
        while (it.hasNext()) {
            Notice n = it.next();
            long age = now - n.born;
            if (age > NOTICE_TICKS || age < 0) {
                it.remove();
                continue;
            }
            float alpha = age > NOTICE_TICKS - 15 ? (NOTICE_TICKS - age) / 15f : 1f;
            List<net.minecraft.util.FormattedCharSequence> lines = mc.font.split(n.text, Math.min(320, w - 40));
            int lw = 0;
            for (var l : lines) lw = Math.max(lw, mc.font.width(l));
            int h = lines.size() * 10 + 6;
            int x = (w - lw) / 2;
            g.pose().pushPose();
            g.pose().translate(0, 0, 400); // above the menu's own background
            g.fill(x - 6, y, x + lw + 6, y + h, ((int) (alpha * 0xC0)) << 24);
            g.fill(x - 6, y, x - 4, y + h, ((int) (alpha * 0xFF)) << 24 | 0x7FD4FF);
            int a = Math.max(4, (int) (alpha * 0xFF)) << 24;
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(mc.font, lines.get(i), x, y + 4 + i * 10, a | 0xFFFFFF, true);
            }
            g.pose().popPose();
            y += h + 3;
        }
    }

    /** Menu is gone - drop anything still queued. */
    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        if (event.getScreen() instanceof ModMenu) NOTICES.clear();
    }
}
