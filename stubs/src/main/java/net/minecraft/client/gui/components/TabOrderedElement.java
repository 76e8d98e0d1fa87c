// Stand-in for Minecraft 1.21.1: tab order
package net.minecraft.client.gui.components;

public interface TabOrderedElement {
    default int getTabOrderGroup() { return 0; }
}
