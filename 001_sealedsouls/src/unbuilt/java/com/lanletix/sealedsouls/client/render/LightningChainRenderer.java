/*
 * Draws a lightning-chain segment entity as a procedurally generated bolt running from the
 * entity's own render origin to the end offset the entity reports. The bolt's shape is
 * re-randomised every 6 ticks.
 */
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
 * Client renderer for {@link LightningChainSegmentEntity} - draws a procedural lightning bolt
 * between the entity (start) and the synced end offset.
 */
public class LightningChainRenderer extends EntityRenderer<LightningChainSegmentEntity> {

    public LightningChainRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(LightningChainSegmentEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        Vec3 end = entity.getEndOffset();
        // Reshape the bolt every 6 ticks
        int shapeBucket = entity.tickCount / 6;
        // The entity ID fills the upper 32 bits and the tick bucket the lower bits. Separate
        // segments therefore get different shapes, while one segment keeps the same shape for
        // every frame within a bucket; ID 5 at tick 13 gives bucket 2 and a seed of (5 << 32) ^ 2.
        long seed = ((long) entity.getId() << 32) ^ shapeBucket;
        // The start is Vec3.ZERO, the entity's own render origin, so the end offset is relative to
        // the entity rather than a world position.
        ProceduralLightning.render(poseStack, buffer, Vec3.ZERO, end, seed, 0.17F, 2);
        poseStack.popPose();
        // Runs after popPose so the base renderer sees the pose unchanged.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LightningChainSegmentEntity entity) {
        return MissingTextureAtlasSprite.getLocation();
    }
}
