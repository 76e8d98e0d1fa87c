// Stand-in for Minecraft 1.21.1: a chunk (a view of its level's block map).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    protected final int chunkX, chunkZ;
    protected ChunkAccess(Level level, int cx, int cz) { this.level = level; this.chunkX = cx; this.chunkZ = cz; }
    /** Local x/z (0-15): top set block of the column (or ground - 1), as vanilla's heightmap minus one. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (chunkX << 4) + (x & 15), (chunkZ << 4) + (z & 15)) - 1;
    }
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
