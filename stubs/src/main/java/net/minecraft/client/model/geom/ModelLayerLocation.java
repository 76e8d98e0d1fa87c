// Stand-in for Minecraft 1.21.1: model layer id
package net.minecraft.client.model.geom;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    public ResourceLocation getModel() { return model; }

    public String getLayer() { return layer; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelLayerLocation m && m.model.equals(model) && m.layer.equals(layer);
    }

    @Override
    public int hashCode() { return Objects.hash(model, layer); }

    @Override
    public String toString() { return model + "#" + layer; }
}
