/*
 * Draws the volcano's rock projectile as a small, constantly spinning, full-bright copy of the
 * same orb model the volcano uses, in a fixed orange tint. Each frame it centers the scaled model
 * on the hitbox, spins it, resets the shared model's pose, and then draws.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.entity.VolcanoRockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders volcano rocks as small spinning glowing stones. */
public class VolcanoRockRenderer extends EntityRenderer<VolcanoRockEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/storm_orb.png");
    private static final double MODEL_CENTER_Y = 23f / 16f;

    private final StormOrbModel model;

    public VolcanoRockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new StormOrbModel(context.bakeLayer(StormOrbModel.LAYER_LOCATION));
    }

    @Override
    public void render(VolcanoRockEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        float scale = 0.6f;
        // The offset is in world units because it comes before scale: 0.6 × 23/16 = 0.8625 is
        // subtracted so the model's center lands at half the bounding-box height.
        poseStack.translate(0.0, (entity.getBbHeight() / 2.0) - scale * MODEL_CENTER_Y, 0.0);
        poseStack.scale(scale, scale, scale);
        // Spins 12 degrees per tick, a full turn every 30 ticks, with partial ticks keeping the
        // motion smooth between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * 12f));
        // The model instance is shared by every rock drawn, so stale part transforms are cleared
        // before drawing.
        model.root().getAllParts().forEach(ModelPart::resetPose);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        model.renderToBuffer(poseStack, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFF8A2A);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(VolcanoRockEntity entity) {
        return TEXTURE;
    }
}
