/*
 * Builds the mesh and texture layout of each of three companion models as a tree of named parts. A
 * child part's offset and rotation are relative to its parent, so moving or turning a parent
 * carries its children along. Each layer location lives in the sealedsouls namespace with the
 * "main" layer name. Texture offsets are pixel positions in the texture size each method passes at
 * its end.
 */
package com.lanletix.sealedsouls.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layer definitions of the three companions, one per {@code CompanionType}. The models that pose
 * them live in {@code CompanionRenderer}; the part names here are the ones they look up.
 */
public final class CompanionModelDefs {

    private CompanionModelDefs() {}

    public static final ModelLayerLocation FOX_SPIRIT = layer("companion_fox_spirit");
    public static final ModelLayerLocation SPROUT = layer("companion_sprout");
    public static final ModelLayerLocation LAMP = layer("companion_lamp");

    /**
     * All three layers share this namespace and the "main" layer name, so only the path tells them
     * apart.
     */
    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("sealedsouls", name), "main");
    }

    /** A small floating fox: body, head with snout and ears, tucked paws and a big tail. */
    public static LayerDefinition foxSpirit() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // With the offset of 18 the body spans y 15 to 20, and the paws below it reach y 22.
        PartDefinition body = parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-3.0F, -3.0F, -4.0F, 6.0F, 5.0F, 8.0F)
                // Paws tucked under the body.
                .texOffs(28, 0)
                .addBox(-2.5F, 2.0F, -3.5F, 2.0F, 2.0F, 2.0F)
                .addBox(0.5F, 2.0F, -3.5F, 2.0F, 2.0F, 2.0F)
                .addBox(-2.5F, 2.0F, 1.5F, 2.0F, 2.0F, 2.0F)
                .addBox(0.5F, 2.0F, 1.5F, 2.0F, 2.0F, 2.0F), PartPose.offset(0.0F, 18.0F, 0.0F));
        // The head hangs off the body's front face at z -4. Its box runs z -5 to 0, and the snout
        // at z -7 to -5 sits right in front of it.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 13)
                .addBox(-3.0F, -4.0F, -5.0F, 6.0F, 5.0F, 5.0F)
                .texOffs(22, 13)
                .addBox(-1.5F, -1.5F, -7.0F, 3.0F, 2.0F, 2.0F), PartPose.offset(0.0F, -2.0F, -4.0F));
        // The ears sit on the head's top edge, y -4, two units either side of centre.
        head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(0, 23)
                .addBox(-1.0F, -3.0F, -0.5F, 2.0F, 3.0F, 1.0F), PartPose.offset(-2.0F, -4.0F, -2.5F));
        head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(6, 23)
                .addBox(-1.0F, -3.0F, -0.5F, 2.0F, 3.0F, 1.0F), PartPose.offset(2.0F, -4.0F, -2.5F));
        // The tail starts at the body's back face, z 4, tilted by 0.4 radians (about 23 degrees)
        // around the x axis.
        body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(30, 20)
                .addBox(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 9.0F),
                PartPose.offsetAndRotation(0.0F, -1.0F, 4.0F, -0.4F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** A seedling bulb with a stem and two leaves on top. */
    public static LayerDefinition sprout() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // The 7-unit bulb spans y -7 to 0 of the body, and the 1-unit stem rises from y -7 to -10
        // on top of it.
        PartDefinition body = parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-3.5F, -7.0F, -3.5F, 7.0F, 7.0F, 7.0F)
                .texOffs(0, 14)
                .addBox(-0.5F, -10.0F, -0.5F, 1.0F, 3.0F, 1.0F), PartPose.offset(0.0F, 21.0F, 0.0F));
        // The leaves part has no boxes of its own. It is a pivot at the stem's top, y -10, so both
        // leaves turn together with it.
        PartDefinition leaves = body.addOrReplaceChild("leaves", CubeListBuilder.create(),
                PartPose.offset(0.0F, -10.0F, 0.0F));
        // Each leaf is a flat plane with zero height. The right one spans x -5 to 0 and is tilted
        // +0.35 radians about z, the left one mirrors it, and together they open in a V.
        leaves.addOrReplaceChild("right_leaf", CubeListBuilder.create().texOffs(4, 14)
                .addBox(-5.0F, 0.0F, -1.5F, 5.0F, 0.0F, 3.0F), PartPose.rotation(0.0F, 0.0F, 0.35F));
        leaves.addOrReplaceChild("left_leaf", CubeListBuilder.create().texOffs(4, 17)
                .addBox(0.0F, 0.0F, -1.5F, 5.0F, 0.0F, 3.0F), PartPose.rotation(0.0F, 0.0F, -0.35F));
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** A hanging lantern: handle, cap, glass, base and the flame inside; it swings from its handle. */
    public static LayerDefinition lamp() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // Stacked top to bottom are the handle (y -2 to 0), cap (0 to 1), glass (1 to 7) and base
        // (7 to 8). The pivot is at the handle's bottom edge, so a swing turns everything about
        // that point. Cap and base share texture offset 0,3 and so the same pixels.
        PartDefinition lamp = parts.addOrReplaceChild("lamp", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-2.0F, -2.0F, -0.5F, 4.0F, 2.0F, 1.0F)
                .texOffs(0, 3)
                .addBox(-3.0F, 0.0F, -3.0F, 6.0F, 1.0F, 6.0F)
                .texOffs(0, 10)
                .addBox(-2.5F, 1.0F, -2.5F, 5.0F, 6.0F, 5.0F)
                .texOffs(0, 3)
                .addBox(-3.0F, 7.0F, -3.0F, 6.0F, 1.0F, 6.0F), PartPose.offset(0.0F, 15.0F, 0.0F));
        // The flame is its own part so it can be posed apart from the lamp. From offset y 4 it
        // spans y 2.5 to 5.5, inside the glass's 1 to 7.
        lamp.addOrReplaceChild("flame", CubeListBuilder.create().texOffs(20, 10)
                .addBox(-1.0F, -1.5F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.offset(0.0F, 4.0F, 0.0F));
        // This layout uses a 32 by 32 texture, half the fox's width.
        return LayerDefinition.create(mesh, 32, 32);
    }
}
