// Stand-in for Minecraft 1.21.1: texture size
package net.minecraft.client.model.geom.builders;

public class MaterialDefinition {
    final int xTexSize;
    final int yTexSize;

    public MaterialDefinition(int xTexSize, int yTexSize) {
        this.xTexSize = xTexSize;
        this.yTexSize = yTexSize;
    }
}
