// Stand-in for Minecraft 1.21.1: narration sink (ignored)
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/**
 * Every method here discards its input, whereas Minecraft's interface leaves both `add` with a
 * `Component` and `nest` abstract.
 */
public interface NarrationElementOutput {
    default void add(NarratedElementType type, Component text) {}

    default void add(NarratedElementType type, String text) {}

    default NarrationElementOutput nest() { return this; }
}
