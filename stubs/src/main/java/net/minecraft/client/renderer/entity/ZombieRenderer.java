// Stand-in for Minecraft 1.21.1: zombie renderer
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.world.entity.monster.Zombie;

public class ZombieRenderer extends AbstractZombieRenderer<Zombie, ZombieModel<Zombie>> {
    public ZombieRenderer(EntityRendererProvider.Context context) {
        this(context, ModelLayers.ZOMBIE, ModelLayers.ZOMBIE_INNER_ARMOR, ModelLayers.ZOMBIE_OUTER_ARMOR);
    }

    public ZombieRenderer(EntityRendererProvider.Context context, ModelLayerLocation main, ModelLayerLocation inner,
                          ModelLayerLocation outer) {
        super(context, new ZombieModel<>(context.bakeLayer(main)), new ZombieModel<>(context.bakeLayer(inner)),
                new ZombieModel<>(context.bakeLayer(outer)));
    }
}
