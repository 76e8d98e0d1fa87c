package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.SakuraTrailEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Рендерер SakuraTrailEntity.
 * Каждые 2 тика меняет форму молнии — создаётся иллюзия электрической дуги.
 * Ширина и синий канал убывают вместе с оставшимся временем жизни.
 */
public class SakuraTrailRenderer extends EntityRenderer<SakuraTrailEntity> {

    public SakuraTrailRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
    @Override
    public void render(SakuraTrailEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();

        Vec3 end = entity.getEndOffset();

        // Шум меняется каждые 2 тика — видимый «дёрг» дуги, но не на каждом кадре
        int shapeBucket = entity.tickCount / 2;
        long seed = ((long) entity.getId() << 32) ^ shapeBucket;

        // Ширина и синий канал затухают к концу жизни
        float life = entity.getLifeProgress(partialTicks); // 1→0
        float width = 0.06f + life * 0.03f;
        float green = 1.0f;
        float blue  = 0.35f + life * 0.35f;
        float alpha = 0.75f;

        ProceduralLightning.renderColored(
                poseStack, buffer,
                Vec3.ZERO, end,
                seed,
                width,
                0,
                0.0,
                green, blue, alpha);

        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SakuraTrailEntity entity) {
        return MissingTextureAtlasSprite.getLocation();
    }
}
