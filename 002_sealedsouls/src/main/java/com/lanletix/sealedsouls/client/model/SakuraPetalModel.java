/*
 * Defines a flat two-box petal mesh and a model that draws it as baked. setupAnim does nothing, so
 * any movement has to come from outside the model.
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

/** A single flat cherry-blossom petal lying in the XZ plane, its tip toward +Z. */
public class SakuraPetalModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sakura_petal"), "main");

    private final ModelPart root;

    public SakuraPetalModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // Both boxes have zero height, so each is a flat sheet at Y 0. The blade covers X -1.5 to
        // 1.5 and Z -2 to 2, and the 1 by 1 tip continues from Z 2 to 3.
        parts.addOrReplaceChild("petal", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-1.5F, 0.0F, -2.0F, 3.0F, 0.0F, 4.0F)
                .texOffs(0, 4)
                .addBox(-0.5F, 0.0F, 2.0F, 1.0F, 0.0F, 1.0F), PartPose.ZERO);
        // The blade unwraps to 14 by 4 texels, which is why the tip starts at row 4 of the 16 by
        // 16 sheet.
        return LayerDefinition.create(mesh, 16, 16);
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
