// Stand-in for Minecraft 1.21.1: in-game HUD holder
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private int tickCount;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public void tick() { tickCount++; }

    public int getGuiTicks() { return tickCount; }

    /**
     * Prints to standard output here, where Minecraft shows it above the hotbar.
     */
    public void setOverlayMessage(Component message, boolean animate) {
        System.out.println("[actionbar] " + message.getString());
    }

    public void setTitle(Component title) { System.out.println("[title] " + title.getString()); }

    public void setSubtitle(Component subtitle) { System.out.println("[subtitle] " + subtitle.getString()); }
}
