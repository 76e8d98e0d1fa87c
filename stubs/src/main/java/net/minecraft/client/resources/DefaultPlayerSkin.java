// Stand-in for Minecraft 1.21.1: default skins (picked from the UUID)
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null,
            PlayerSkin.Model.WIDE, true);
    private static final PlayerSkin ALEX = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null, null, null,
            PlayerSkin.Model.SLIM, true);

    public static ResourceLocation getDefaultTexture() { return STEVE.texture(); }

    public static PlayerSkin getDefaultSkin() { return STEVE; }

    /**
     * Only two defaults here; Minecraft picks among eighteen skins by the UUID hash.
     */
    public static PlayerSkin get(UUID uuid) { return (uuid.hashCode() & 1) == 0 ? STEVE : ALEX; }
}
