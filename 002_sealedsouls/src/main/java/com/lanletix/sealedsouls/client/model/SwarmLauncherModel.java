package com.lanletix.sealedsouls.client.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Swarm Launcher worn on the back. A humanoid armour model whose only geometry hangs off
 * {@code body}: the launcher pack with two racks of rocket tips on top, one tip per loaded
 * share of the magazine. Every other humanoid part is empty, so nothing covers the wearer.
 */
public class SwarmLauncherModel extends HumanoidModel<LivingEntity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_launcher"), "main");

    /** Rocket tips on the rack: two rows of four. */
    private static final int ROCKETS = 8;

    private final ModelPart[] rockets = new ModelPart[ROCKETS];

    public SwarmLauncherModel(ModelPart root) {
        super(root);
        ModelPart launcher = body.getChild("launcher");
        for (int i = 0; i < ROCKETS; i++) {
            rockets[i] = launcher.getChild("rocket_" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        CubeListBuilder empty = CubeListBuilder.create();
        parts.addOrReplaceChild("head", empty, PartPose.ZERO);
        parts.addOrReplaceChild("hat", empty, PartPose.ZERO);
        parts.addOrReplaceChild("right_arm", empty, PartPose.offset(-5.0F, 2.0F, 0.0F));
        parts.addOrReplaceChild("left_arm", empty, PartPose.offset(5.0F, 2.0F, 0.0F));
        parts.addOrReplaceChild("right_leg", empty, PartPose.offset(-1.9F, 12.0F, 0.0F));
        parts.addOrReplaceChild("left_leg", empty, PartPose.offset(1.9F, 12.0F, 0.0F));
        PartDefinition body = parts.addOrReplaceChild("body", empty, PartPose.ZERO);

        // The pack sits behind the torso (+Z is the back), straps over the shoulders.
        PartDefinition launcher = body.addOrReplaceChild("launcher", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, 1.0F, 2.0F, 8.0F, 10.0F, 4.0F)
                .texOffs(24, 0).addBox(-4.5F, 0.0F, -2.5F, 1.0F, 1.0F, 5.0F)
                .texOffs(24, 0).addBox(3.5F, 0.0F, -2.5F, 1.0F, 1.0F, 5.0F), PartPose.ZERO);
        for (int i = 0; i < ROCKETS; i++) {
            float x = -2.25F + (i % 4) * 1.5F;
            float z = i < 4 ? 3.0F : 5.0F;
            launcher.addOrReplaceChild("rocket_" + i, CubeListBuilder.create().texOffs(0, 14)
                    .addBox(-0.5F, -3.0F, -0.5F, 1.0F, 3.0F, 1.0F), PartPose.offset(x, 1.0F, z));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Shows as many rocket tips as the share of {@code loaded} out of {@code max} asks for. */
    public void setLoaded(int loaded, int max) {
        int shown = max <= 0 ? 0 : Mth.clamp(Mth.ceil(loaded * (float) ROCKETS / max), 0, ROCKETS);
        for (int i = 0; i < ROCKETS; i++) {
            rockets[i].visible = i < shown;
        }
    }
}
