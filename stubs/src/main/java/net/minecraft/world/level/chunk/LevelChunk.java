// Stand-in for Minecraft 1.21.1: a loaded chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, int cx, int cz) { super(level, cx, cz); }
    public Level getLevel() { return level; }
}
