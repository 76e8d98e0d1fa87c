// Stand-in for Minecraft 1.21.1: read access to a level.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();
}
