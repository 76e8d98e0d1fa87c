// Stand-in for Minecraft 1.21.1: ContainerData (indexed ints synced with a menu)
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
