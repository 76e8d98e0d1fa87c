// Stand-in for Minecraft 1.21.1: model manager (every model is empty)
package net.minecraft.client.resources.model;

public class ModelManager {
    public BakedModel getModel(ModelResourceLocation id) { return BakedModel.EMPTY; }

    public BakedModel getMissingModel() { return BakedModel.EMPTY; }
}
