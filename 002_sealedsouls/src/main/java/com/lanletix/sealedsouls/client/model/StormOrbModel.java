package com.lanletix.sealedsouls.client.model;

import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * The storm orb: two nested cubes, "bone" and "bone2", both pivoting on the orb's center
 * (model Y 23, which the renderers use as {@code MODEL_CENTER_Y}). {@link StormOrbAnimation#FLY}
 * turns them against each other; renderers that want a still orb reset the parts instead.
 */
public class StormOrbModel extends HierarchicalModel<Entity> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "storm_orb"), "main");

    private static final Vector3f ANIMATION_CACHE = new Vector3f();

    private final ModelPart root;

    public StormOrbModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // Outer shell and the inner core, both centered on the pivot so they spin in place.
        parts.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 23.0F, 0.0F));
        parts.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.5F)),
                PartPose.offset(0.0F, 23.0F, 0.0F));
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** Plays the looping fly animation at the given age. */
    @Override
    public void setupAnim(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        KeyframeAnimations.animate(this, StormOrbAnimation.FLY, (long) (ageInTicks * 50.0F), 1.0F, ANIMATION_CACHE);
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
