/*
 * Draws the block shield's model from the entity's feet, turned about the vertical axis to match
 * its yaw. It uses world light, no hurt overlay and no tint. The yaw is read directly each frame,
 * without interpolation between ticks.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.ShieldModel;
import com.lanletix.sealedsouls.entity.BlockShieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders the block shield standing on the ground, its face turned the way the entity faces. */
public class ShieldEntityRenderer extends EntityRenderer<BlockShieldEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/block_shield.png");

    private final ShieldModel model;

    public ShieldEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model is baked once here and reused for every shield entity.
        this.model = new ShieldModel(context.bakeLayer(ShieldModel.LAYER_LOCATION));
    }

    @Override
    public void render(BlockShieldEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The yaw is negated because entity yaw and a positive Axis.YP rotation turn in opposite
        // directions. Since it is not interpolated, a change of yaw shows as a snap.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // Cutout drops fully transparent texels, and no-cull keeps back faces, so the shield stays
        // visible from behind.
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
        // This is called after popPose, so the base renderer is not affected by the shield's
        // rotation.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BlockShieldEntity entity) {
        return TEXTURE;
    }
}
