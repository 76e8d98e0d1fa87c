// Stand-in for Minecraft 1.21.1: level renderer (draws nothing)
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void allChanged() {}

    public int getTicks() { return 0; }

    /**
     * Always full bright, unlike the real version, which reads the level's light.
     */
    public static int getLightColor(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }
}
