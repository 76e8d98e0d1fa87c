// Stand-in for Minecraft 1.21.1: narratable element
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    enum NarrationPriority { NONE, HOVERED, FOCUSED }

    default NarrationPriority narrationPriority() { return NarrationPriority.NONE; }

    default boolean isActive() { return true; }
}
