package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.LightningChainSegmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a lightning-chain tongue segment. The segment entity carries an
 * end offset; this renderer draws a lightning line from the entity's
 * origin to that offset in the entity's local space.
 */
public class TongueRenderer extends EntityRenderer<LightningChainSegmentEntity> {

    public TongueRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(LightningChainSegmentEntity entity, float entityYaw,
                       float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        Vec3 end = entity.getEndOffset();
        long seed = entity.getId();
        ProceduralLightning.renderFlatColored(poseStack, buffer, Vec3.ZERO, end, seed,
            0.30f, 0, 0.0, 0.95f, 0.35f, 0.55f);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LightningChainSegmentEntity entity) {
        return MissingTextureAtlasSprite.getLocation();
    }
}
