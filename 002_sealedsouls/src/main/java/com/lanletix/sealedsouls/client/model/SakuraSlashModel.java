/*
 * Builds a crescent from equal-length flat strips placed around a circle, and a model that draws
 * it unposed. The strip count, radius and arc span set both where each strip sits and how wide it
 * is, so changing one of them reshapes the whole mesh.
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

/**
 * The sakura slash crescent: flat segments along an arc in the XZ plane, bulging toward +Z and
 * thinning toward both horns. The renderer orients, scales and fades it.
 */
public class SakuraSlashModel<T extends Entity> extends HierarchicalModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sakura_slash"), "main");

    private static final int SEGMENTS = 5;
    private static final float RADIUS = 16.0F;
    private static final float ARC_DEGREES = 140.0F;

    private final ModelPart root;

    public SakuraSlashModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        for (int i = 0; i < SEGMENTS; i++) {
            // Angles step evenly across the arc: with 5 segments and 140 degrees they are -70,
            // -35, 0, 35 and 70. SEGMENTS must be above 1, since a single segment makes this
            // divide zero by zero.
            float a = (float) Math.toRadians(-ARC_DEGREES / 2.0F + ARC_DEGREES * i / (SEGMENTS - 1));
            // The middle segment is the widest, the horns the thinnest.
            float width = 4.0F - Math.abs(i - (SEGMENTS - 1) / 2.0F) * 1.2F;
            // Widths run 1.6, 2.8, 4.0, 2.8 and 1.6, and each fits its own 4-row texture band. The
            // strip sits on the radius-16 circle, for example (0, 0, 16) for the middle one, and
            // is turned about Y by its own angle. Beyond 7 segments the outer widths drop to zero
            // or below.
            parts.addOrReplaceChild("arc" + i, CubeListBuilder.create().texOffs(0, i * 4)
                    .addBox(-6.0F, 0.0F, -width / 2.0F, 12.0F, 0.0F, width),
                    PartPose.offsetAndRotation((float) Math.sin(a) * RADIUS, 0.0F, (float) Math.cos(a) * RADIUS,
                            0.0F, a, 0.0F));
        }
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
