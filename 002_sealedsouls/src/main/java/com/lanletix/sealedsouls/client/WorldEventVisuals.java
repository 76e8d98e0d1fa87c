/*
 * Holds a world-event byte set from elsewhere and a shared fade value that eases toward 1 while
 * moonWanted holds and toward 0 otherwise. Only onFog advances fade, so the rate of easing depends
 * on how often fog colour is computed. onFog tints the fog by fade, and onRenderStage draws over
 * the moon after the sky is rendered, using the same fade, so both effects appear and fade out
 * together. Logging out resets the event and the fade.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Небесные признаки событий мира: пока в верхнем мире идёт событие 1,
 * туман краснеет, а луна окрашивается в красный и получает красный ореол.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class WorldEventVisuals {

    private WorldEventVisuals() {}

    private static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");
    /** Текущее событие мира: 0 — нет, 1 — красная луна. Сбрасывается при выходе. */
    private static byte current = 0;
    /** Плавность появления и угасания эффекта, от 0 до 1. Сбрасывается при выходе. */
    private static float fade = 0f;

    /**
     * No validation is done; any value other than 1 shows no sky effect.
     */
    public static void set(byte event) {
        current = event;
    }

    /** Текущее событие мира (0 — нет). */
    public static byte current() {
        return current;
    }

    private static boolean moonWanted() {
        ClientLevel level = Minecraft.getInstance().level;
        return ClientConfig.on(ClientConfig.EVENT_SKY)
                && current == 1
                && level != null && level.dimension() == Level.OVERWORLD;
    }

    /** Подмешивает красный к цвету тумана. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.ComputeFogColor event) {
        float target = moonWanted() ? 1f : 0f;
        // Экспоненциальное приближение к целевому значению
        fade += (target - fade) * 0.02f;
        // On fade-out from 1 it takes about 228 calls to fall below this threshold.
        if (fade < 0.01f) {
            return;
        }

        // Each channel moves toward (0.32, 0.03, 0.06) by k, at most 0.45; e.g. red 0.7 at full
        // fade becomes 0.7 + (0.32 − 0.7) × 0.45 ≈ 0.529.
        float k = 0.45f * fade;
        event.setRed(event.getRed() + (0.32f - event.getRed()) * k);
        event.setGreen(event.getGreen() + (0.03f - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (0.06f - event.getBlue()) * k);
    }

    /**
     * Рисуется поверх ванильной луны: сначала из неё вычитаются зелёный и
     * синий, затем добавляются два красных ореола.
     */
    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // This checks fade rather than moonWanted, so the moon effect keeps drawing while fade is
        // still easing out.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || fade < 0.01f) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Level.OVERWORLD) {
            return;
        }

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Та же ориентация, что у ванильных солнца и луны
        PoseStack ps = new PoseStack();
        ps.mulPose(event.getModelViewMatrix());
        ps.mulPose(Axis.YP.rotationDegrees(-90f));
        ps.mulPose(Axis.XP.rotationDegrees(level.getTimeOfDay(pt) * 360f));
        Matrix4f m = ps.last().pose();

        // Фазы луны лежат в листе сеткой 4×2
        int phase = level.getMoonPhase();
        float u0 = (phase % 4) / 4f;
        float v0 = ((phase / 4) % 2) / 2f;
        float u1 = u0 + 0.25f;
        float v1 = v0 + 0.5f;

        // Depth writes are turned off so the overlays do not hide anything drawn later; every
        // state change made here is undone at the end of the method.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, MOON);

        // GL_FUNC_REVERSE_SUBTRACT: убираем зелёный и синий из луны
        RenderSystem.blendEquation(32779);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        // At full fade 230 is subtracted from green and blue while red is left unchanged.
        int sub = (int)(230 * fade);
        moonQuad(m, 20f, u0, v0, u1, v1, 0, sub, sub, 255);

        // GL_FUNC_ADD: красные ореолы
        RenderSystem.blendEquation(32774);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        int alpha = (int)(110 * fade);
        // The two halos at half-sizes 34 and 52 are larger than the 20-unit quad over the moon
        // itself, and the outer one uses half the alpha.
        moonQuad(m, 34f, u0, v0, u1, v1, 255, 30, 40, alpha);
        moonQuad(m, 52f, u0, v0, u1, v1, 200, 10, 25, alpha / 2);

        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Builds one quad in the plane y = −100 of the rotated frame, with half-size s, and draws it
     * at once; u0 and u1 are swapped relative to x, so u1 lies at −s.
     */
    private static void moonQuad(Matrix4f m, float s, float u0, float v0, float u1, float v1, int r, int g, int b, int a) {
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buf.addVertex(m, -s, -100f, s).setUv(u1, v1).setColor(r, g, b, a);
        buf.addVertex(m, s, -100f, s).setUv(u0, v1).setColor(r, g, b, a);
        buf.addVertex(m, s, -100f, -s).setUv(u0, v0).setColor(r, g, b, a);
        buf.addVertex(m, -s, -100f, -s).setUv(u1, v0).setColor(r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears both values so the next world does not start with a leftover tint.
        current = 0;
        fade = 0f;
    }
}
