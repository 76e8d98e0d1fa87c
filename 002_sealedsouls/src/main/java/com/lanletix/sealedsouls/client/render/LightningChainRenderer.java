package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.LightningChainSegmentEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders each chain hop purely as the procedural, animated lightning segment
 * spanning from its birth point (local origin) to where it struck. The entity
 * exists only to carry those two endpoints, so its on-screen appearance is
 * entirely this.
 *
 * <p>A hop whose centerline passes close to the first-person camera is not
 * drawn, so it cannot fill the screen.
 */
public class LightningChainRenderer extends EntityRenderer<LightningChainSegmentEntity> {

    public LightningChainRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Screen-blocking distance: a hop passes THROUGH the first-person camera
     * when its world-space centerline comes within this many blocks of the
     * view point.
     */
    private static final double FIRST_PERSON_CLEARANCE = 0.6;

    /** Draws the hop's path procedurally — unless it crosses the camera. */
    @Override
    public void render(LightningChainSegmentEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (passesThroughFirstPersonCamera(entity, partialTicks)) {
            super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        poseStack.pushPose();
        // The bolt shape comes from a seed of the entity id and a tick bucket,
        // so it holds for 6 ticks and then changes.
        Vec3 end = entity.getEndOffset(); // body-relative source→strike
        int shapeBucket = entity.tickCount / 6;
        long seed = (((long) entity.getId()) << 32) ^ shapeBucket;
        ProceduralLightning.render(poseStack, buffer, Vec3.ZERO, end, seed, 0.17f, 2);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** Does this hop's centerline pass within {@link #FIRST_PERSON_CLEARANCE} of the camera? */
    private static boolean passesThroughFirstPersonCamera(LightningChainSegmentEntity entity, float partialTicks) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (camera.isDetached()) return false; // only the first-person camera is checked
        Vec3 cam = camera.getPosition();
        Vec3 start = entity.getPosition(partialTicks);
        Vec3 seg = entity.getEndOffset();
        double lenSqr = seg.lengthSqr();
        double t = lenSqr < 1.0e-6 ? 0.0 : Math.max(0.0, Math.min(1.0, cam.subtract(start).dot(seg) / lenSqr));
        Vec3 closest = start.add(seg.scale(t));
        return closest.distanceToSqr(cam) < FIRST_PERSON_CLEARANCE * FIRST_PERSON_CLEARANCE;
    }

    @Override
    public ResourceLocation getTextureLocation(LightningChainSegmentEntity entity) {
        return MissingTextureAtlasSprite.getLocation(); // the lightning is drawn procedurally, not blitted
    }
}
