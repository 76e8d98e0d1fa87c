// Stand-in for Minecraft 1.21.1: baked model (no geometry)
package net.minecraft.client.resources.model;

public interface BakedModel {
    BakedModel EMPTY = new BakedModel() {};

    default boolean useAmbientOcclusion() { return false; }

    default boolean isGui3d() { return false; }
}
