package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.KatanaSlashEntity;
import com.lanletix.sealedsouls.weapon.KatanaSlashStage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the katana slash as a double-sided, self-lit textured quad in the
 * slash's plane. The sprite sheet holds {@link #FRAME_COUNT} frames stacked
 * vertically; over the slash's life neighbouring frames crossfade, while the
 * quad grows slightly and fades out. Left- and right-click stages use
 * different textures (see {@link #textureFor}).
 */
public class KatanaSlashRenderer extends EntityRenderer<KatanaSlashEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/entity/katana_slash.png");
    private static final ResourceLocation TEXTURE_RIGHT_CLICK = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/entity/katana_slash_rmb.png");

    private static ResourceLocation textureFor(KatanaSlashStage stage) {
        return stage.isRightClick() ? TEXTURE_RIGHT_CLICK : TEXTURE;
    }

    /** Multiplier on the stage's half width. */
    private static final float WIDTH_FUDGE = 1.0f;

    /** Frames stacked vertically in each sprite sheet. */
    private static final int FRAME_COUNT = 3;

    public KatanaSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(KatanaSlashEntity entity) {
        // Texture variant by stage.
        return textureFor(entity.getStage());
    }

    @Override
    public void render(KatanaSlashEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        KatanaSlashStage stage = entity.getStage();
        float life = entity.getLifeProgress(partialTicks);
        if (life <= 0) return; // expired: nothing to draw
        poseStack.pushPose();

        // Align with the entity's yaw and pitch.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getXRot() + 90f));
        // Roll into the cut's plane.
        poseStack.mulPose(Axis.YP.rotationDegrees(stage.roll()));
        final float growth = 0.80f + 0.20f * (1f - life);
        // Size from the stage's extents, growing from 80% to 100% over the life.
        float dw = (float) stage.halfWidth() * WIDTH_FUDGE * growth;
        float dh = (float) (stage.depth() * 0.5) * growth;

        // Overall alpha: solid until life drops below 0.625, then fades out.
        int overall = (int) (255 * Math.min(1f, life * 1.6f));
        if (overall <= 2) { poseStack.popPose(); return; } // fully transparent

        // Translucent emissive buffer so the slash lights itself.
        VertexConsumer buffer = bufferSource.getBuffer(
                RenderType.entityTranslucentEmissive(textureFor(stage)));
        var matrix = poseStack.last().pose();
        int skyLight = 0xF000F0;

        // Frame index over the life; the current and next frame crossfade,
        // and the last frame holds.
        float agePos = (1f - life) * FRAME_COUNT;
        int f = (int) agePos;
        float inBlend = agePos - f;
        if (f >= FRAME_COUNT - 1) { f = FRAME_COUNT - 1; inBlend = 0f; } // last frame holds
        boolean mirror = stage.mirrored();

        int[] ink = {(int) (overall * (1f - inBlend)), (int) (overall * inBlend)};
        for (int h = 0; h < 2; h++) {
            if (ink[h] <= 2) continue;
            float v0 = (f + h) / (float) FRAME_COUNT, v1 = (f + h + 1) / (float) FRAME_COUNT;
            quad(buffer, matrix, poseStack, dw, dh, ink[h], skyLight, false, mirror, v0, v1);
            quad(buffer, matrix, poseStack, dw, dh, ink[h], skyLight, true, mirror, v0, v1);
        }
        poseStack.popPose();
    }

    /**
     * One face of the slash quad, sampling the frame slice v0..v1 of the
     * sprite sheet. The back face is wound the other way so both sides show;
     * {@code mirrored} flips the texture horizontally.
     */
    private static void quad(VertexConsumer buffer, Matrix4f matrix,
                             PoseStack poseStack, float dw, float dh, int overall, int skyLight,
                             boolean backFace, boolean mirrored, float v0, float v1) {
        float nz = backFace ? -1f : 1f;
        // Each corner: x, y, u, v (v relative to the frame slice).
        float[][] corners = backFace
                ? new float[][]{{-dw, -dh, 0f, 1f}, {dw, -dh, 1f, 1f}, {dw, dh, 1f, 0f}, {-dw, dh, 0f, 0f}}
                : new float[][]{{-dw, dh, 0f, 0f}, {dw, dh, 1f, 0f}, {dw, -dh, 1f, 1f}, {-dw, -dh, 0f, 1f}};
        for (float[] c : corners) {
            float u = mirrored ? 1f - c[2] : c[2];
            float v = v0 + c[3] * (v1 - v0);
            buffer.addVertex(matrix, c[0], c[1], 0f).setColor(255, 255, 255, overall).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(skyLight)
                    .setNormal(poseStack.last(), 0f, 0f, nz);
        }
    }
}
