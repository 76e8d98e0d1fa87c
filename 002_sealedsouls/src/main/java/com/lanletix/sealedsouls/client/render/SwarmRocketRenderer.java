/*
 * Draws a Swarm rocket entity. render lifts the pose to the middle of the hitbox and turns it by
 * the interpolated yaw and pitch. It then draws the model cutout with world light, and for a stuck
 * rocket it may draw the same model again as a translucent emissive overlay with a fixed tint. All
 * transforms sit inside one push/pop pair, so they don't reach super.render.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SwarmRocketModel;
import com.lanletix.sealedsouls.entity.SwarmRocketEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders a Swarm rocket nose-first along its heading (vanilla yaw/pitch, set by the entity as it
 * flies). A stuck mine blinks: every other few ticks the rocket is drawn again, emissive red.
 */
public class SwarmRocketRenderer extends EntityRenderer<SwarmRocketEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/swarm_rocket.png");

    private final SwarmRocketModel model;

    public SwarmRocketRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SwarmRocketModel(context.bakeLayer(SwarmRocketModel.LAYER_LOCATION));
    }

    @Override
    public void render(SwarmRocketEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0, entity.getBbHeight() / 2.0, 0.0);
        // rotLerp blends yaw along the shorter way round, so going from 179 to -179 degrees
        // doesn't spin the rocket the long way between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
        model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Integer division groups ticks by four: ticks 0-3 draw the overlay, 4-7 don't, 8-11 do,
        // and so on. This gives the blink.
        if (entity.isStuck() && (entity.tickCount / 4) % 2 == 0) {
            model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE)),
                    0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFF3A2A);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SwarmRocketEntity entity) {
        return TEXTURE;
    }
}
