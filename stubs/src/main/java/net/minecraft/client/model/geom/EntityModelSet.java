// Stand-in for Minecraft 1.21.1: the registered layer definitions, baked on demand
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Bakes only the player, zombie, husk and skeleton body and armor layers, plus those added through
 * registerLayer; any other vanilla layer, such as FOX, makes bakeLayer throw, unlike the game.
 */
public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> SUPPLIERS = new HashMap<>();
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    static {
        Supplier<LayerDefinition> humanoid = () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
        Supplier<LayerDefinition> inner = () -> LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
        Supplier<LayerDefinition> outer = () -> LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
        register(ModelLayers.PLAYER, () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        register(ModelLayers.PLAYER_SLIM, () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        for (ModelLayerLocation l : new ModelLayerLocation[] {ModelLayers.ZOMBIE, ModelLayers.HUSK, ModelLayers.SKELETON}) {
            // The skeleton gets the plain humanoid mesh here, not the game's thinner-limbed
            // skeleton layer.
            register(l, humanoid);
        }
        for (ModelLayerLocation l : new ModelLayerLocation[] {ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_SLIM_INNER_ARMOR,
                ModelLayers.ZOMBIE_INNER_ARMOR, ModelLayers.HUSK_INNER_ARMOR, ModelLayers.SKELETON_INNER_ARMOR}) {
            register(l, inner);
        }
        for (ModelLayerLocation l : new ModelLayerLocation[] {ModelLayers.PLAYER_OUTER_ARMOR, ModelLayers.PLAYER_SLIM_OUTER_ARMOR,
                ModelLayers.ZOMBIE_OUTER_ARMOR, ModelLayers.HUSK_OUTER_ARMOR, ModelLayers.SKELETON_OUTER_ARMOR}) {
            register(l, outer);
        }
    }

    private static void register(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
        SUPPLIERS.put(location, supplier);
    }

    /** Stand-in: records a layer definition supplier (RegisterLayerDefinitions). */
    public static void registerLayer(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
        SUPPLIERS.put(location, supplier);
    }

    public static boolean has(ModelLayerLocation location) { return SUPPLIERS.containsKey(location); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition def = roots.get(location);
        if (def == null) {
            Supplier<LayerDefinition> s = SUPPLIERS.get(location);
            if (s == null) throw new IllegalArgumentException("No model for layer " + location);
            def = s.get();
            roots.put(location, def);
        }
        return def.bakeRoot();
    }
}
