// Stand-in for Minecraft 1.21.1: skeleton model
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;

/**
 * No bow-aiming or aggressive arm poses here, unlike Minecraft's skeleton model.
 */
public class SkeletonModel<T extends Mob> extends HumanoidModel<T> {
    public SkeletonModel(ModelPart root) { super(root); }
}
