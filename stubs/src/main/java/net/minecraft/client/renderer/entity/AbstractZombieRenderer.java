// Stand-in for Minecraft 1.21.1: zombie-like renderer base
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

public abstract class AbstractZombieRenderer<T extends Zombie, M extends ZombieModel<T>> extends HumanoidMobRenderer<T, M> {
    private static final ResourceLocation ZOMBIE_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    protected AbstractZombieRenderer(EntityRendererProvider.Context context, M model, M innerArmor, M outerArmor) {
        // innerArmor and outerArmor are ignored; the real renderer adds an armor layer with them.
        super(context, model, 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(Zombie entity) { return ZOMBIE_LOCATION; }
}
