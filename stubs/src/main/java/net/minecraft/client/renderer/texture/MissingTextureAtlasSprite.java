// Stand-in for Minecraft 1.21.1: the missing texture
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    public static ResourceLocation getLocation() { return MISSING; }
}
