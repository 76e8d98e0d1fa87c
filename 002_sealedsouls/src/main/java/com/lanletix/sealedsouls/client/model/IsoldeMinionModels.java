/*
 * Builds five fixed meshes for minion and ice-effect layers, and a model that draws any one of
 * them without posing it. Each layer location names a layer whose geometry comes from the create
 * method of the same shape. Every create method returns a new mesh of named cubes under the root,
 * together with its texture size. Simple keeps the baked root it is given and never moves a part.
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
 * Layer definitions for Isolde's minions and ice effects, and the plain model that carries them.
 * The minion renderers draw their ice as blocks; the model only gives their mob renderers a body.
 */
public final class IsoldeMinionModels {

    private IsoldeMinionModels() {}

    /**
     * All five share the layer name "main" and differ only by path, so a new entry needs a path
     * not already used in the sealedsouls namespace.
     */
    public static final ModelLayerLocation ORB = layer("guardian_orb");
    public static final ModelLayerLocation PILLAR = layer("ice_pillar");
    public static final ModelLayerLocation SHARD = layer("ice_shard");
    public static final ModelLayerLocation BEAM = layer("ice_beam");
    public static final ModelLayerLocation COCOON = layer("ice_cocoon");

    private static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("sealedsouls", name), "main");
    }

    // --- Layer definitions ---------------------------------------------------------------------------

    /** A core cube with three small slivers around it. */
    public static LayerDefinition createOrb() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        parts.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -4.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.offset(0.0F, 18.0F, 0.0F));
        // The three slivers sit at even steps around the core. a is 0, 2π/3 and 4π/3 radians, so
        // sliver1 lands at about (-4, 18, 6.93), eight units from the core's center on the XZ
        // circle. It is turned by a about Y and by 0.7854 rad about Z.
        for (int i = 0; i < 3; i++) {
            float a = (float) (Math.PI * 2.0 * i / 3.0);
            // Each sliver needs its own name, because addOrReplaceChild with a repeated name would
            // replace the earlier part.
            parts.addOrReplaceChild("sliver" + i, CubeListBuilder.create().texOffs(0, 16)
                    .addBox(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
                    PartPose.offsetAndRotation((float) Math.cos(a) * 8.0F, 18.0F, (float) Math.sin(a) * 8.0F,
                            0.0F, a, 0.7854F));
        }
        // The core unwraps to 32 by 16 texels from (0, 0), which fills the sheet's width; that is
        // why the sliver starts at row 16.
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** A tall column with a turned cap. */
    public static LayerDefinition createPillar() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // After its offset the column spans Y -16 to 24. The cap pivots at -16 and spans -26 to
        // -16, so it meets the column's end.
        parts.addOrReplaceChild("column", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-8.0F, -40.0F, -8.0F, 16.0F, 40.0F, 16.0F), PartPose.offset(0.0F, 24.0F, 0.0F));
        parts.addOrReplaceChild("cap", CubeListBuilder.create().texOffs(64, 0)
                .addBox(-5.0F, -10.0F, -5.0F, 10.0F, 10.0F, 10.0F),
                PartPose.offsetAndRotation(0.0F, -16.0F, 0.0F, 0.0F, 0.7854F, 0.0F));
        return LayerDefinition.create(mesh, 128, 64);
    }

    /** A long thin shard pointing along +Z. */
    public static LayerDefinition createShard() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        parts.addOrReplaceChild("shard", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-1.0F, -1.0F, -5.0F, 2.0F, 2.0F, 10.0F)
                .texOffs(0, 12)
                .addBox(-0.5F, -0.5F, 5.0F, 1.0F, 1.0F, 4.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** One block-long beam segment along +Z: a core inside a husk. */
    public static LayerDefinition createBeam() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // Both boxes start at the pivot and run 16 units along Z. The 8-wide husk encloses the
        // 4-wide core by 2 units on each side.
        parts.addOrReplaceChild("core", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-2.0F, -2.0F, 0.0F, 4.0F, 4.0F, 16.0F), PartPose.ZERO);
        parts.addOrReplaceChild("husk", CubeListBuilder.create().texOffs(0, 20)
                .addBox(-4.0F, -4.0F, 0.0F, 8.0F, 8.0F, 16.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The freeze cocoon: a tall box with a turned chunk at its lower end. */
    public static LayerDefinition createCocoon() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // After its offset the shell spans Y -11 to 24, and the base spans 24 to 32, turned 45
        // degrees about Y.
        parts.addOrReplaceChild("shell", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-8.0F, -35.0F, -8.0F, 16.0F, 35.0F, 16.0F), PartPose.offset(0.0F, 24.0F, 0.0F));
        parts.addOrReplaceChild("base", CubeListBuilder.create().texOffs(64, 0)
                .addBox(-6.0F, 0.0F, -6.0F, 12.0F, 8.0F, 12.0F),
                PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.7854F, 0.0F));
        return LayerDefinition.create(mesh, 128, 64);
    }

    // --- Model ---------------------------------------------------------------------------------------

    /** Renders a baked minion layer as it is; no animation. */
    public static class Simple<T extends Entity> extends HierarchicalModel<T> {
        private final ModelPart root;

        public Simple(ModelPart root) {
            this.root = root;
        }

        /**
         * Nothing here moves a part, so the baked pose is what renders every frame.
         */
        @Override
        public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
        }

        @Override
        public ModelPart root() {
            return root;
        }
    }
}
