/*
 * Draws each essence orb entity as a single textured square that always faces the camera and
 * hovers slightly above its position. The square bobs gently and grows with the orb's value. The
 * render method builds up the pose and then writes four vertices through a small helper into the
 * entity-cutout buffer for the orb texture.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.EssenceOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class EssenceOrbRenderer extends EntityRenderer<EssenceOrbEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/essence_orb.png");

    public EssenceOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn for orbs.
        this.shadowRadius = 0F;
    }

    @Override
    public void render(EssenceOrbEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Pushed so that the translation, scale and camera rotation below affect only this quad;
        // popPose undoes them before the base render.
        poseStack.pushPose();

        // Float 0.25 blocks above ground, with sine wave bob
        float bob = Mth.sin((entity.tickCount + partialTicks) * 0.1f) * 0.05f;
        // The bob spans ±0.05 blocks. The sine argument advances 0.1 per tick, giving a period of
        // about 63 ticks, and adding partialTicks keeps the motion smooth between ticks.
        poseStack.translate(0, 0.25 + bob, 0);

        // Scale 0.35-0.6 based on value (small to medium orb)
        float scale = 0.35f + Mth.clamp(entity.getValue() / 500f, 0f, 1f) * 0.25f;
        // A value of 0 or less gives 0.35, a value of 250 gives 0.35 + 0.5 × 0.25 = 0.475, and
        // anything at or above 500 is clamped to 0.6.
        poseStack.scale(scale, scale, scale);

        // Billboard facing camera
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());

        // Render quad
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutout(TEXTURE));
        var pose = poseStack.last().pose();

        int overlay = OverlayTexture.NO_OVERLAY;

        // Corners run counter-clockwise from the bottom-left over a unit square centred on the
        // origin; V is 1 at the bottom so the texture appears upright.
        vertex(pose, vertexConsumer, -0.5f, -0.5f, 0f, 1f, packedLight, overlay);
        vertex(pose, vertexConsumer, 0.5f, -0.5f, 1f, 1f, packedLight, overlay);
        vertex(pose, vertexConsumer, 0.5f, 0.5f, 1f, 0f, packedLight, overlay);
        vertex(pose, vertexConsumer, -0.5f, 0.5f, 0f, 0f, packedLight, overlay);

        poseStack.popPose();
        // Called after popPose so the base renderer works from the untransformed pose.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Every vertex is opaque white with a fixed upward normal, so only the texture and the packed
     * light change how the orb looks.
     */
    private static void vertex(Matrix4f matrix, VertexConsumer consumer,
                                float x, float y, float u, float v, int light, int overlay) {
        consumer.addVertex(matrix, x, y, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(EssenceOrbEntity entity) {
        return TEXTURE;
    }
}
