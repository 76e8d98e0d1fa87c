/*
 * Draws a sakura slash entity as a flat, textured crescent that twists, swells and fades over its
 * lifetime. Each frame it interpolates the yaw and reads the life progress and size tier from the
 * entity. It builds a rotation and a scale from these values, then renders the baked model
 * translucent at full brightness, with an alpha taken from the remaining life.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SakuraSlashModel;
import com.lanletix.sealedsouls.entity.SakuraSlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public class SakuraSlashRenderer extends EntityRenderer<SakuraSlashEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/sakura_slash.png");

    private final SakuraSlashModel<SakuraSlashEntity> model;

    public SakuraSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SakuraSlashModel<>(context.bakeLayer(SakuraSlashModel.LAYER_LOCATION));
    }

    @Override
    public void render(SakuraSlashEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();

        // Interpolating between last tick's yaw and the current yaw keeps the heading smooth
        // between ticks.
        float yaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        float life = entity.getLifeProgress(partialTicks);
        // 1 at spawn -> 0 before discard; invert so the wave "grows" outward.
        float appear = 1.0F - life;

        // Crescent lies flat, rotated to face the entity's heading.
        var rot = new Quaternionf().rotationX((float) Math.toRadians(90.0));
        rot.mul(new Quaternionf().rotationY((float) Math.toRadians(-yaw)));
        // The Z twist follows appear, so it runs from 0 to 18 degrees; at appear 0.5 the crescent
        // is turned 9 degrees.
        rot.mul(new Quaternionf().rotationZ((float) Math.toRadians(appear * 18.0F)));
        poseStack.mulPose(rot);

        // Grow from a small nub to full size as it expands, then fade out near the end.
        float scale = 0.5F + 0.7F * Math.min(1.0F, appear * 3.0F);
        // Size tier swells the crescent.
        scale *= 1.0F + entity.getSizeTier() * 0.18F;
        // Only the model's X and Z axes are scaled, so the crescent widens without getting
        // thicker. Example: appear 0.2 gives 0.5 + 0.7 * 0.6 = 0.92, and size tier 2 multiplies
        // that by 1.36 to about 1.25.
        poseStack.scale(scale, 1.0F, scale);

        // Alpha stays at 1 until life drops below one third, then falls linearly; life 0.1 gives
        // alpha 0.3, which becomes 76 in the colour's top byte.
        float alpha = Math.min(1.0F, life * 3.0F);
        int fullBright = 0x00F000F0;
        int colorFaded = ((int) (alpha * 255.0F) << 24) | 0xFFFFFF;

        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucent(TEXTURE));
        model.renderToBuffer(poseStack, consumer, fullBright, OverlayTexture.NO_OVERLAY, colorFaded);

        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(SakuraSlashEntity entity) {
        return TEXTURE;
    }
}
