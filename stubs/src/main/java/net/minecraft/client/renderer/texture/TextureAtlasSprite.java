// Stand-in for Minecraft 1.21.1: atlas sprite (whole texture)
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }

    public ResourceLocation contentsName() { return name; }

    /**
     * Fixed bounds: the sprite spans its whole atlas, unlike Minecraft's sub-rectangle.
     */
    public float getU0() { return 0F; }

    public float getU1() { return 1F; }

    public float getV0() { return 0F; }

    public float getV1() { return 1F; }

    public float getU(float u) { return u; }

    public float getV(float v) { return v; }
}
