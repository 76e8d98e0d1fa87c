/*
 * Draws the storm orb entity each frame with a baked StormOrbModel. render shifts the model so its
 * centre sits at the middle of the entity's box, advances the model's animation by the entity's
 * age, and draws it through a translucent emissive layer. It uses a fixed light value and a
 * constant tint in place of packedLight, so world lighting does not darken it.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.entity.StormOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders Thunderlord's storm orb: the glowing orb with its shells turning against each other (the FLY animation). */
public class StormOrbRenderer extends EntityRenderer<StormOrbEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/storm_orb.png");
    private static final double MODEL_CENTER_Y = 23f / 16f;

    private final StormOrbModel model;

    public StormOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new StormOrbModel(context.bakeLayer(StormOrbModel.LAYER_LOCATION));
    }

    @Override
    public void render(StormOrbEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        float scale = 1.0f;
        // MODEL_CENTER_Y (23/16 = 1.4375 blocks) is the model height that should land on the
        // middle of the box. With a hitbox 0.5 high, the model moves by 0.25 - 1.4375 = -1.1875
        // blocks. The offset is multiplied by scale, so a different scale stays centred.
        poseStack.translate(0.0, (entity.getBbHeight() / 2.0) - scale * MODEL_CENTER_Y, 0.0);
        poseStack.scale(scale, scale, scale);
        model.setupAnim(entity, 0.0f, 0.0f, entity.tickCount + partialTicks, 0.0f, 0.0f);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        model.renderToBuffer(poseStack, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFF9FDFFF);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(StormOrbEntity entity) {
        return TEXTURE;
    }
}
