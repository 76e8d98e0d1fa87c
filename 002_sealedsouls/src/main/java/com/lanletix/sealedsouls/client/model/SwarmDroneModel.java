/*
 * Builds a drone mesh and poses it each frame from the look angles and the entity's age. The
 * rotors are children of the body, so they follow its yaw, pitch and roll and add their own spin
 * about Y. The constructor looks parts up by the names createBodyLayer gives them, so renaming a
 * part there makes getChild fail.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The Swarm drone: a compact body with its eye on the front and a rotor on each side. The body
 * follows the look; the rotors spin against each other. The emissive eye layer draws this same
 * model with the glow texture.
 */
public class SwarmDroneModel<T extends Entity> extends HierarchicalModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_drone"), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart leftRotor;
    private final ModelPart rightRotor;

    public SwarmDroneModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.leftRotor = body.getChild("left_rotor");
        this.rightRotor = body.getChild("right_rotor");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // The second box, Z -4 to -3, juts one unit out of the body's -Z face as the eye.
        PartDefinition body = parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 5.0F, 6.0F)
                .texOffs(0, 11)
                .addBox(-1.5F, -2.0F, -4.0F, 3.0F, 2.0F, 1.0F), PartPose.offset(0.0F, 19.0F, 0.0F));
        // Each rotor is a flat cross of two 6-long bars that pivots on its own center, 5 units to
        // the side, so turning it about Y spins it in place.
        body.addOrReplaceChild("left_rotor", CubeListBuilder.create().texOffs(0, 14)
                .addBox(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F)
                .texOffs(14, 14)
                .addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), PartPose.offset(5.0F, -3.5F, 0.0F));
        body.addOrReplaceChild("right_rotor", CubeListBuilder.create().texOffs(0, 14)
                .addBox(-3.0F, -0.5F, -0.5F, 6.0F, 1.0F, 1.0F)
                .texOffs(14, 14)
                .addBox(-0.5F, -0.5F, -3.0F, 1.0F, 1.0F, 6.0F), PartPose.offset(-5.0F, -3.5F, 0.0F));
        body.addOrReplaceChild("struts", CubeListBuilder.create().texOffs(0, 22)
                .addBox(-5.0F, -3.0F, -0.5F, 10.0F, 1.0F, 1.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Every line below assigns rather than adds, so the reset matters for the values they
        // leave alone, such as the rotors' pitch and roll.
        root.getAllParts().forEach(ModelPart::resetPose);
        body.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        // Pitch is halved: a 40 degree look tilts the body about 0.35 rad, or 20 degrees.
        body.xRot = headPitch * Mth.DEG_TO_RAD * 0.5F;
        // A slight roll while hovering.
        body.zRot = Mth.sin(ageInTicks * 0.09F) * 0.06F;
        // At 1.3 rad per tick the rotors turn about 26 rad, roughly 4 turns, each second at 20
        // ticks per second. The opposite sign turns the right rotor the other way.
        leftRotor.yRot = ageInTicks * 1.3F;
        rightRotor.yRot = -ageInTicks * 1.3F;
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
