package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.CompanionModelDefs;
import com.lanletix.sealedsouls.companion.CompanionType;
import com.lanletix.sealedsouls.entity.CompanionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders a companion with the model of its {@link CompanionType}: the fox spirit, the sprout or
 * the lamp. The model is swapped per entity before drawing; all three float with a gentle bob and
 * play the one-shot gesture the entity last received ({@link CompanionEntity#gestureKind}).
 */
public class CompanionRenderer extends MobRenderer<CompanionEntity, CompanionRenderer.CompanionModel> {

    /** Ticks a gesture plays for. */
    private static final float GESTURE_TICKS = 12.0F;

    private static final Map<CompanionType, ResourceLocation> TEXTURES = new EnumMap<>(CompanionType.class);

    static {
        for (CompanionType type : CompanionType.values()) {
            TEXTURES.put(type, ResourceLocation.fromNamespaceAndPath("sealedsouls",
                    "textures/entity/companion/" + type.id + ".png"));
        }
    }

    private final Map<CompanionType, CompanionModel> models = new EnumMap<>(CompanionType.class);

    public CompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new FoxSpiritModel(context.bakeLayer(CompanionModelDefs.FOX_SPIRIT)), 0.3F);
        models.put(CompanionType.FOX_SPIRIT, this.model);
        models.put(CompanionType.SPROUT, new SproutModel(context.bakeLayer(CompanionModelDefs.SPROUT)));
        models.put(CompanionType.LAMP, new LampModel(context.bakeLayer(CompanionModelDefs.LAMP)));
    }

    @Override
    public void render(CompanionEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        this.model = models.get(entity.getCompanionType());
        poseStack.pushPose();
        // Float bob, phase-shifted per entity; a sitting companion hovers still.
        if (!entity.isSitting()) {
            float t = entity.tickCount + partialTicks + entity.getId() * 5.1F;
            poseStack.translate(0.0, 0.1 + Mth.sin(t * 0.12F) * 0.06, 0.0);
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    @Override
    protected int getBlockLightLevel(CompanionEntity entity, BlockPos pos) {
        // The lamp lights itself.
        return entity.getCompanionType() == CompanionType.LAMP ? 15 : super.getBlockLightLevel(entity, pos);
    }

    @Override
    public ResourceLocation getTextureLocation(CompanionEntity entity) {
        return TEXTURES.get(entity.getCompanionType());
    }

    // --- Models --------------------------------------------------------------------------------------

    /** Base of the companion models: the root part and the running gesture. */
    public abstract static class CompanionModel extends HierarchicalModel<CompanionEntity> {
        private final ModelPart root;

        CompanionModel(ModelPart root) {
            this.root = root;
        }

        @Override
        public ModelPart root() {
            return root;
        }

        /** Progress 0..1 of the given gesture kind, or -1 when that gesture isn't playing. */
        static float gesture(CompanionEntity entity, int kind, float ageInTicks) {
            if (entity.gestureKind != kind) return -1.0F;
            float g = (ageInTicks - entity.gestureStart) / GESTURE_TICKS;
            return g >= 0.0F && g <= 1.0F ? g : -1.0F;
        }

        /** A 0 → 1 → 0 arc over a gesture's progress. */
        static float arc(float g) {
            return g < 0.0F ? 0.0F : Mth.sin(g * Mth.PI);
        }
    }

    /** The fox spirit: looks around, wags its tail, lunges on an attack and tilts its head when petted. */
    static class FoxSpiritModel extends CompanionModel {
        private final ModelPart body;
        private final ModelPart head;
        private final ModelPart tail;
        private final ModelPart rightEar;
        private final ModelPart leftEar;

        FoxSpiritModel(ModelPart root) {
            super(root);
            this.body = root.getChild("body");
            this.head = body.getChild("head");
            this.tail = body.getChild("tail");
            this.rightEar = head.getChild("right_ear");
            this.leftEar = head.getChild("left_ear");
        }

        @Override
        public void setupAnim(CompanionEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            root().getAllParts().forEach(ModelPart::resetPose);
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot = headPitch * Mth.DEG_TO_RAD;
            float attack = arc(gesture(entity, CompanionEntity.GESTURE_ATTACK, ageInTicks));
            float pet = arc(gesture(entity, CompanionEntity.GESTURE_PET, ageInTicks));
            // Lunge: dip forward, head thrust out.
            body.xRot += attack * 0.35F;
            head.z -= attack * 2.0F;
            // Petted: a head tilt, ears flat.
            head.zRot += pet * 0.4F;
            rightEar.xRot += pet * 0.6F;
            leftEar.xRot += pet * 0.6F;
            // The tail sways, faster while happy.
            float wag = entity.isSitting() ? 0.05F : 0.15F + pet * 0.5F;
            tail.yRot = Mth.sin(ageInTicks * (0.2F + pet * 0.6F)) * (0.3F + wag);
            tail.xRot += entity.isSitting() ? 0.5F : Mth.sin(ageInTicks * 0.1F) * 0.1F;
            rightEar.zRot -= Mth.sin(ageInTicks * 0.05F) * 0.08F;
            leftEar.zRot += Mth.sin(ageInTicks * 0.05F + 1.0F) * 0.08F;
        }
    }

    /** The sprout: sways, spreads its leaves to heal and wiggles when petted. */
    static class SproutModel extends CompanionModel {
        private final ModelPart body;
        private final ModelPart leaves;
        private final ModelPart rightLeaf;
        private final ModelPart leftLeaf;

        SproutModel(ModelPart root) {
            super(root);
            this.body = root.getChild("body");
            this.leaves = body.getChild("leaves");
            this.rightLeaf = leaves.getChild("right_leaf");
            this.leftLeaf = leaves.getChild("left_leaf");
        }

        @Override
        public void setupAnim(CompanionEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            root().getAllParts().forEach(ModelPart::resetPose);
            body.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            float heal = gesture(entity, CompanionEntity.GESTURE_HEAL, ageInTicks);
            float pet = arc(gesture(entity, CompanionEntity.GESTURE_PET, ageInTicks));
            body.zRot = Mth.sin(ageInTicks * 0.08F) * 0.06F + Mth.sin(ageInTicks * 1.5F) * 0.2F * pet;
            float flap = Mth.sin(ageInTicks * 0.15F) * 0.1F;
            // Healing: the leaves lift and the crown spins once.
            float lift = arc(heal);
            rightLeaf.zRot += flap + lift * 0.6F;
            leftLeaf.zRot -= flap + lift * 0.6F;
            if (heal >= 0.0F) leaves.yRot = heal * Mth.TWO_PI;
        }
    }

    /** The lamp: swings from its handle, swinging wider on a pickup or a pet; the flame flickers. */
    static class LampModel extends CompanionModel {
        private final ModelPart lamp;
        private final ModelPart flame;

        LampModel(ModelPart root) {
            super(root);
            this.lamp = root.getChild("lamp");
            this.flame = lamp.getChild("flame");
        }

        @Override
        public void setupAnim(CompanionEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            root().getAllParts().forEach(ModelPart::resetPose);
            lamp.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            float pickup = arc(gesture(entity, CompanionEntity.GESTURE_PICKUP, ageInTicks));
            float pet = arc(gesture(entity, CompanionEntity.GESTURE_PET, ageInTicks));
            float swing = 0.08F + 0.3F * Math.max(pickup, pet);
            lamp.zRot = Mth.sin(ageInTicks * 0.1F + (pickup + pet) * 4.0F) * swing;
            lamp.xRot = Mth.cos(ageInTicks * 0.07F) * 0.05F;
            flame.yRot = ageInTicks * 0.3F;
            flame.y += Mth.sin(ageInTicks * 0.9F) * 0.3F;
        }
    }
}
