// Stand-in for Minecraft 1.21.1: access to a level.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

public interface LevelAccessor extends LevelReader, EntityGetter {
    RandomSource getRandom();
    MinecraftServer getServer();
}
