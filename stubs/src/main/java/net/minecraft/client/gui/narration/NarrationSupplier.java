// Stand-in for Minecraft 1.21.1: narration source
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput output);
}
