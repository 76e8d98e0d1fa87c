// Stand-in for Minecraft 1.21.1: cube definition
package net.minecraft.client.model.geom.builders;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final String comment;
    private final float originX, originY, originZ, dimX, dimY, dimZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final float texU, texV, texScaleU, texScaleV;
    private final Set<Direction> visibleFaces;

    CubeDefinition(String comment, float texU, float texV, float originX, float originY, float originZ,
                   float dimX, float dimY, float dimZ, CubeDeformation grow, boolean mirror,
                   float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
        this.texScaleU = texScaleU;
        this.texScaleV = texScaleV;
        this.visibleFaces = visibleFaces;
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) texU, (int) texV, originX, originY, originZ, dimX, dimY, dimZ,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth * texScaleU, texHeight * texScaleV, visibleFaces);
    }
}
