// Stand-in for Minecraft 1.21.1: ContainerListener (told when a SimpleContainer changes)
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
