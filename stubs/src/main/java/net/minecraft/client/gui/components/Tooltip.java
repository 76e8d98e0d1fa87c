// Stand-in for Minecraft 1.21.1: widget tooltip
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The split is redone on every call, while the game's Tooltip caches the lines until the language
 * changes.
 */
public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) { return new Tooltip(message, message); }

    public static Tooltip create(Component message, Component narration) { return new Tooltip(message, narration); }

    public Component getMessage() { return message; }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return minecraft.font.split(message, 170);
    }
}
