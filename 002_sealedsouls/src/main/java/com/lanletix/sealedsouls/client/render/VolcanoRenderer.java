/*
 * Draws the volcano entity as two layers: a flat glowing cracks decal on the ground, then a
 * scaled, full-bright dome model on top. Both layers read the same time and damage values computed
 * once per frame in render, where damage is the share of HP lost. The dome color is picked in
 * priority order (hurt flash, then eruption, then a pulse that speeds up and shifts color as
 * damage rises). The model is shared by every volcano this renderer draws, so its pose is reset
 * before each draw.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.entity.VolcanoEntity;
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
import net.minecraft.util.Mth;

/** Renders the stationary magma dome, which pulses faster and darkens as it loses HP. */
public class VolcanoRenderer extends EntityRenderer<VolcanoEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/storm_orb.png");
    private static final ResourceLocation CRACKS = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/volcano_cracks.png");
    /** Half-size of the cracks decal. Scales up slightly as damage accrues. */
    private static final float CRACKS_HALF_SIZE = 2.0f;
    /**
     * Added to the decal half-size in proportion to damage, so at zero HP the half-size is 2.0 +
     * 0.8 = 2.8, a decal 5.6 blocks across.
     */
    private static final float CRACKS_DAMAGE_GROWTH = 0.8f;
    /**
     * Model-space height of the model's center, used to lift the scaled model so that center sits
     * at mid-hitbox.
     */
    private static final double MODEL_CENTER_Y = 23f / 16f;

    private final StormOrbModel model;

    public VolcanoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new StormOrbModel(context.bakeLayer(StormOrbModel.LAYER_LOCATION));
    }

    @Override
    public void render(VolcanoEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Fractional tick time so the pulse animates smoothly between ticks.
        float time = entity.tickCount + partialTicks;
        float damage = 1f - entity.getHpFraction();
        renderCracks(entity, poseStack, buffer, time, damage);

        poseStack.pushPose();
        float baseScale = 2.4f;
        // The offset is applied before scaling, so it is in world units: 2.4 × 23/16 = 3.45 is how
        // far the scaled center would sit above the origin, and subtracting it moves that center
        // to half the bounding-box height.
        poseStack.translate(0.0, (entity.getBbHeight() / 2.0) - baseScale * MODEL_CENTER_Y, 0.0);

        int color;
        if (entity.isHurtFlashing()) {
            color = 0xFFFFD8B0;
        } else if (entity.isErupting()) {
            color = 0xFFFF7A1A;
        } else {
            // The sine frequency rises from 0.05 at full HP to 0.30 at zero HP; at half HP it is
            // 0.05 + 0.125 = 0.175 per tick, and pulse always stays within 0 to 1.
            float pulse = 0.5f + 0.5f * Mth.sin(time * (0.05f + damage * 0.25f));
            // As damage grows, both endpoints of the pulse move toward their second color, capped
            // at 70% and 60% of the way.
            int base = lerpColor(0x501010, 0x2A2220, damage * 0.7f);
            int glow = lerpColor(0xB0301A, 0x5A3A30, damage * 0.6f);
            color = 0xFF000000 | lerpColor(base, glow, pulse);
        }

        poseStack.scale(baseScale, baseScale, baseScale);
        // Clears part transforms left over from earlier draws of the shared model instance.
        model.root().getAllParts().forEach(ModelPart::resetPose);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // Maximum packed light makes the dome glow regardless of the surrounding world light.
        model.renderToBuffer(poseStack, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, color);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** Draws a flat, glowing cracks decal on the ground, larger as the volcano is hurt. */
    private void renderCracks(VolcanoEntity entity, PoseStack poseStack, MultiBufferSource buffer,
                              float time, float damage) {
        poseStack.pushPose();
        // Raising the decal slightly above the ground keeps it from z-fighting with the block
        // surface.
        poseStack.translate(0, 0.03, 0);
        // A rotation derived from the entity id stays constant across frames for one volcano but
        // varies between volcanoes; for example, id 10 gives 470 % 360 = 110 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.getId() * 47) % 360));
        float half = CRACKS_HALF_SIZE + CRACKS_DAMAGE_GROWTH * damage;
        // Glow swings between 0.3 and 1.0, so alpha ranges from 76 to 255, and eruption pins it
        // fully opaque.
        float glow = 0.65f + 0.35f * Mth.sin(time * 0.12f);
        if (entity.isErupting()) glow = 1.0f;
        int alpha = (int) (Mth.clamp(glow, 0f, 1f) * 255);
        int color = (alpha << 24) | 0xFFFFFF;
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(CRACKS));
        // The four corners wind around the quad in order, with UVs mapping the whole texture once.
        vertex(vc, pose, -half, -half, 0f, 0f, color);
        vertex(vc, pose, -half,  half, 0f, 1f, color);
        vertex(vc, pose,  half,  half, 1f, 1f, color);
        vertex(vc, pose,  half, -half, 1f, 0f, color);
        poseStack.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float z, float u, float v, int color) {
        vc.addVertex(pose, x, 0, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Interpolates each RGB channel separately and truncates toward zero; any alpha bits in the
     * inputs are dropped, so callers add alpha themselves.
     */
    private static int lerpColor(int from, int to, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public ResourceLocation getTextureLocation(VolcanoEntity entity) {
        return TEXTURE;
    }
}
