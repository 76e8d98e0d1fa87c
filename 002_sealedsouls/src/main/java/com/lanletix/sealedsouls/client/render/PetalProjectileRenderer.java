/*
 * Draws each homing petal so it points along its flight, then spins it around that line. The frame
 * is set up in order: first a lift to the middle of the bounding box, then yaw and pitch from the
 * movement since the previous tick, then a roll that grows with age. After that the frame is
 * scaled up and the petal is drawn at full brightness with a pink tint. The model is baked once in
 * the constructor and shared by every petal, and getTextureLocation returns the same texture the
 * draw call uses.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SakuraPetalModel;
import com.lanletix.sealedsouls.entity.PetalProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Renders the homing petal: a glowing pink petal pointing along its flight, fluttering as it goes. */
public class PetalProjectileRenderer extends EntityRenderer<PetalProjectileEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/sakura_petal.png");

    private final SakuraPetalModel model;

    public PetalProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SakuraPetalModel(context.bakeLayer(SakuraPetalModel.LAYER_LOCATION));
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(PetalProjectileEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Moving to the middle of the bounding box first makes every later rotation and the scale
        // pivot about the petal's centre rather than its feet.
        poseStack.translate(0.0, entity.getBbHeight() / 2.0, 0.0);
        // Point the tip along the last tick's travel.
        Vec3 motion = entity.position().subtract(entity.xo, entity.yo, entity.zo);
        // The threshold is squared length, so the cutoff is 0.001 blocks per tick. Below that the
        // direction is too unsteady, and the petal keeps its unrotated facing.
        if (motion.lengthSqr() > 1.0E-6) {
            double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
            // Yaw from atan2(x, z) turns +Z toward the travel direction: motion (1, 0, 0) gives
            // 90°. Pitch uses -y, so a petal that is falling gets a positive X rotation, which
            // tips +Z downward.
            poseStack.mulPose(Axis.YP.rotationDegrees((float) (Mth.atan2(motion.x, motion.z) * Mth.RAD_TO_DEG)));
            poseStack.mulPose(Axis.XP.rotationDegrees((float) (Mth.atan2(-motion.y, horizontal) * Mth.RAD_TO_DEG)));
        }
        // Flutter: roll around the flight axis.
        float age = entity.tickCount + partialTicks;
        // The petal rolls 25° per tick, one full turn every 14.4 ticks. The id term adds 40° per
        // entity, so petals fired together don't flutter in step.
        poseStack.mulPose(Axis.ZP.rotationDegrees(age * 25.0f + entity.getId() * 40.0f));
        poseStack.scale(1.6f, 1.6f, 1.6f);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // The light value 0xF000F0 is full block light and full sky light, used in place of
        // packedLight so the petal glows in the dark. The colour is opaque ARGB and tints the
        // texture pink.
        model.renderToBuffer(poseStack, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFB7D5);
        poseStack.popPose();
        // This is called after popPose, so the base renderer works with the caller's untransformed
        // stack.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(PetalProjectileEntity entity) {
        return TEXTURE;
    }
}
