/*
 * Defines the spear's unposed mesh of shaft, crossguard and head. All three pivot at the origin,
 * so turning the root turns the spear about a point on the shaft near its middle.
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

/** The Justice Spear: a shaft along +Z with a crossguard and a broad head at the tip, centered on the origin. */
public class SpearModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "justice_spear"), "main");

    private final ModelPart root;

    public SpearModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // The shaft spans Z -14 to 8. With the point ending at 15, the whole spear covers Z -14 to
        // 15.
        parts.addOrReplaceChild("shaft", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-0.5F, -0.5F, -14.0F, 1.0F, 1.0F, 22.0F), PartPose.ZERO);
        // The guard sits on the last unit of the shaft, Z 7 to 8, and reaches 2 units out on each
        // side.
        parts.addOrReplaceChild("guard", CubeListBuilder.create().texOffs(0, 23)
                .addBox(-2.5F, -0.5F, 7.0F, 5.0F, 1.0F, 1.0F), PartPose.ZERO);
        // The blade starts where the shaft ends and runs from Z 8 to 13. The 1 by 1 point then
        // continues to Z 15.
        parts.addOrReplaceChild("head", CubeListBuilder.create().texOffs(12, 23)
                .addBox(-1.5F, -0.5F, 8.0F, 3.0F, 1.0F, 5.0F)
                .texOffs(24, 0)
                .addBox(-0.5F, -0.5F, 13.0F, 1.0F, 1.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
