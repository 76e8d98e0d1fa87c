// Stand-in for Minecraft 1.21.1: zombie model
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Arms are never raised for an aggressive zombie here, unlike Minecraft's zombie model.
 */
public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieModel(ModelPart root) { super(root); }
}
