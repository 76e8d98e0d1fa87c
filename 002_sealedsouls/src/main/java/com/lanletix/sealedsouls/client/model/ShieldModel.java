/*
 * Holds the shield's fixed mesh of a plate, a two-bar rim and a boss, drawn with no animation.
 * Every part pivots at the origin, so the cube coordinates alone place the geometry.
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

/** The standing block shield: a tall plate rising from the origin, its boss on the +Z (front) face. */
public class ShieldModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "block_shield"), "main");

    private final ModelPart root;

    public ShieldModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // The plate runs from Y 0 to 18 and is one unit thick, Z -0.5 to 0.5; the rim and the boss
        // are sized around it.
        parts.addOrReplaceChild("plate", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-6.0F, 0.0F, -0.5F, 12.0F, 18.0F, 1.0F), PartPose.ZERO);
        // Both rim bars are 2 deep, Z -1 to 1, so they stand half a unit beyond the plate front
        // and back. The 14-wide bar caps Y 16 to 18, and the 10-wide bar covers Y 0 to 1.
        parts.addOrReplaceChild("rim", CubeListBuilder.create().texOffs(26, 0)
                .addBox(-7.0F, 16.0F, -1.0F, 14.0F, 2.0F, 2.0F)
                .texOffs(26, 4)
                .addBox(-5.0F, 0.0F, -1.0F, 10.0F, 1.0F, 2.0F), PartPose.ZERO);
        // Starts at Z 0.5, the plate's front face, and stands one unit out from it.
        parts.addOrReplaceChild("boss", CubeListBuilder.create().texOffs(0, 19)
                .addBox(-2.0F, 7.0F, 0.5F, 4.0F, 4.0F, 1.0F), PartPose.ZERO);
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
