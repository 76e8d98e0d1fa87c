/*
 * Builds a small rocket mesh and returns its baked root to the hierarchical renderer, which draws
 * it without any animation. createBodyLayer defines the body, nose and fins on a 32×16 texture.
 * The constructor keeps the baked root, and root() returns it to the renderer. Because setupAnim
 * does nothing, the parts stay in their defined pose, and whatever draws the rocket must orient it
 * with the pose stack.
 */
package com.lanletix.sealedsouls.client.model;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A Swarm rocket pointing along +Z: body, nose cone and four tail fins, centered on the origin. */
public class SwarmRocketModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_rocket"), "main");

    /**
     * Baked root from the constructor, returned by root() so the inherited rendering walks the
     * whole part tree.
     */
    private final ModelPart root;

    public SwarmRocketModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // The body runs from z -3 to 3, and the nose continues it from z 3 to 5. The fins sit at
        // the tail, from z -3 to -1, as two zero-thickness planes crossing on the axis: one 4 wide
        // and one 4 tall, which makes four fins in a cross.
        parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-1.0F, -1.0F, -3.0F, 2.0F, 2.0F, 6.0F), PartPose.ZERO);
        parts.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(0, 8)
                .addBox(-0.5F, -0.5F, 3.0F, 1.0F, 1.0F, 2.0F), PartPose.ZERO);
        parts.addOrReplaceChild("fins", CubeListBuilder.create().texOffs(8, 8)
                .addBox(-2.0F, 0.0F, -3.0F, 4.0F, 0.0F, 2.0F)
                .addBox(0.0F, -2.0F, -3.0F, 0.0F, 4.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 16);
    }

    /**
     * Left empty on purpose: no part ever moves relative to the root.
     */
    @Override
    public void setupAnim(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
