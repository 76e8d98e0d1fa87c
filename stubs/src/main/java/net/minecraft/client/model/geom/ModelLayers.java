// Stand-in for Minecraft 1.21.1: vanilla model layer ids
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only a few of the game's layer ids are defined here, and ARMOR_STAND and FOX have no definition
 * in EntityModelSet, so baking them throws.
 */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = inner("player");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = outer("player");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = inner("player_slim");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = outer("player_slim");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = inner("zombie");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = outer("zombie");
    public static final ModelLayerLocation HUSK = main("husk");
    public static final ModelLayerLocation HUSK_INNER_ARMOR = inner("husk");
    public static final ModelLayerLocation HUSK_OUTER_ARMOR = outer("husk");
    public static final ModelLayerLocation SKELETON = main("skeleton");
    public static final ModelLayerLocation SKELETON_INNER_ARMOR = inner("skeleton");
    public static final ModelLayerLocation SKELETON_OUTER_ARMOR = outer("skeleton");
    public static final ModelLayerLocation ARMOR_STAND = main("armor_stand");
    public static final ModelLayerLocation FOX = main("fox");

    private static ModelLayerLocation main(String name) { return of(name, "main"); }

    private static ModelLayerLocation inner(String name) { return of(name, "inner_armor"); }

    private static ModelLayerLocation outer(String name) { return of(name, "outer_armor"); }

    private static ModelLayerLocation of(String name, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), layer);
    }
}
