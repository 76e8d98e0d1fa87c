/*
 * Keeps a client-side list of short-lived slash arcs anchored in world space and draws each one as
 * a textured quad whose animation frame follows its age. Network packets enter through add, which
 * filters by distance before handing off to addLocal; local callers use addLocal directly.
 * addLocal builds an orthonormal frame for the arc and appends it to the shared RIBBONS list,
 * evicting the oldest entries past the quality cap. Each client tick first counts down an arc's
 * delay, then its age, and removes it once age reaches life. At the AFTER_PARTICLES stage every
 * arc past its delay and not crossing the camera is drawn, with a glowing edge added on FULL.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.network.RibbonSlashPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Дуги ударов: раскадрованные текстуры, привязанные к мировым координатам.
 * Основной слой рисуется полупрозрачным ({@code entityTranslucentEmissive}),
 * на качестве FULL поверх добавляется светящаяся кромка ({@code eyes}).
 * Дуги, проходящие слишком близко к камере, не рисуются.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class SlashRibbons {

    private SlashRibbons() {}

    /** Форма дуги: каждой соответствует свой текстурный лист и привязка. */
    public enum Template {
        ARC("slash_arc", 4, 32, 16f, 33.4f, 15.4f, 1.08f),
        HEAVY("slash_heavy", 4, 32, 15.5f, 29.5f, 14.5f, 1.5f);

        final ResourceLocation texture;
        final int frames;
        final int frameSize;
        /** Положение рукояти дуги в кадре, в пикселях текстуры. */
        final float centerU;
        final float centerV;
        /** Радиус дуги в пикселях кадра. */
        final float radiusPx;
        /** Половина угла разворота дуги в радианах. */
        final float halfAngle;


        Template(String name, int frames, int frameSize, float centerU, float centerV, float radiusPx, float halfAngle) {
            this.halfAngle = halfAngle;
            this.texture = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/vfx/" + name + ".png");
            this.frames = frames;
            this.frameSize = frameSize;
            this.centerU = centerU;
            this.centerV = centerV;
            this.radiusPx = radiusPx;
        }

        /**
         * Out-of-range ids fall back to ARC, so an unknown template number such as -1 or 2 still
         * draws something.
         */
        static Template of(int id) {
            Template[] all = values();
            return id >= 0 && id < all.length ? all[id] : ARC;
        }
    }

    /**
     * Дуга. Рукоять в pivot, forward — направление от рукояти к лезвию,
     * sweep лежит в плоскости дуги перпендикулярно forward, normal —
     * перпендикуляр к плоскости дуги.
     */

    private static final class Ribbon {
        /**
         * After addLocal these four vectors are unit length and, apart from pivot, mutually
         * perpendicular; life is at least 1, delay at least 0, and age counts ticks only once
         * delay has reached 0.
         */
        Vec3 pivot, forward, normal, sweep;
        float radius;
        int rgb, edgeRgb;
        Template template;
        int life, delay, age;
    }

    /** Предел одновременных дуг на качестве FULL. */
    private static final int MAX_FULL = 48;
    /** Предел одновременных дуг на качестве REDUCED. */
    private static final int MAX_REDUCED = 12;
    /** Дальше этого расстояния от игрока дуги из пакетов не добавляются. */

    private static final double MAX_DISTANCE = 48.0;
    /** Минимальное расстояние от точек дуги до камеры. */
    private static final double EYE_CLEARANCE = 1.0;
    /** Во сколько раз кромка шире основного слоя. */
    private static final float EDGE_RADIUS_MUL = 1.06f;
    /**
     * Ordered oldest first: addLocal appends at the end and evicts from index 0.
     */
    private static final List<Ribbon> RIBBONS = new ArrayList<>();

    public static void add(RibbonSlashPacket p) {
        Config.VfxQuality quality = Config.RIBBON_VFX_QUALITY.get();
        if (quality == Config.VfxQuality.OFF) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Squared distances are compared, so the limit is 48 × 48 = 2304.
        if (mc.player == null || mc.player.distanceToSqr(p.x(), p.y(), p.z()) > MAX_DISTANCE * MAX_DISTANCE) {
            return;
        }
        addLocal(new Vec3(p.x(), p.y(), p.z()), new Vec3(p.fx(), p.fy(), p.fz()), new Vec3(p.nx(), p.ny(), p.nz()), p.radius(), p.rgb(), p.edgeRgb(), p.template(), p.life(), p.delay(), p.mirror());
    }

    /**
     * Worked frame: forward (0,0,1) and normal (0,1,0) give sweep = forward × normal = (-1,0,0),
     * and the rebuilt normal = sweep × forward = (0,1,0).
     */
    public static void addLocal(Vec3 pivot, Vec3 forward, Vec3 normal, float radius, int rgb, int edgeRgb, int template,
            int life, int delay, boolean mirror) {
        Config.VfxQuality quality = Config.RIBBON_VFX_QUALITY.get();
        if (quality == Config.VfxQuality.OFF) {
            return;
        }
        if (forward.lengthSqr() < 1e-6 || normal.lengthSqr() < 1e-6) {
            return;
        }
        forward = forward.normalize();
        Vec3 sweep = forward.cross(normal);
        // A forward parallel to the normal has a zero cross product and defines no plane, so the
        // arc is dropped.
        if (sweep.lengthSqr() < 1e-6) {
            return;
        }
        sweep = sweep.normalize();
        // Нормаль заново ортогонализуется к forward и sweep
        normal = sweep.cross(forward).normalize();
        // Flipping only sweep mirrors the texture across the forward axis, because texture u is
        // laid along sweep in corner.
        if (mirror) {
            sweep = sweep.scale(-1.0);
        }

        Ribbon r = new Ribbon();
        r.pivot = pivot;
        r.forward = forward;
        r.normal = normal;
        r.sweep = sweep;
        r.radius = radius;
        r.rgb = rgb;
        r.edgeRgb = edgeRgb;
        r.template = Template.of(template);
        // life is at least 1 so the division by life in onRenderLevel is never by zero.
        r.life = Math.max(1, life);
        r.delay = Math.max(0, delay);

        // При переполнении вытесняются самые старые дуги
        int max = quality == Config.VfxQuality.REDUCED ? MAX_REDUCED : MAX_FULL;
        // A loop rather than a single check, because switching from FULL to REDUCED can leave up
        // to 48 arcs; they are trimmed down to 11 before the new one is appended.
        while (RIBBONS.size() >= max) {
            RIBBONS.remove(0);
        }
        RIBBONS.add(r);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, leftover arcs are discarded rather than carried into the next
        // world.
        if (mc.level == null) {
            RIBBONS.clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        Iterator<Ribbon> it = RIBBONS.iterator();
        while (it.hasNext()) {
            Ribbon r = it.next();
            // Example: delay 2 and life 4 spend two ticks waiting, then age reaches 1, 2, 3, 4 and
            // the arc is removed at 4, so it renders at ages 0 to 3.
            if (r.delay > 0) {
                r.delay--;
                continue;
            }
            if (++r.age >= r.life) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RIBBONS.isEmpty()) {
            return;
        }
        Config.VfxQuality quality = Config.RIBBON_VFX_QUALITY.get();
        if (quality == Config.VfxQuality.OFF) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Вершины задаются относительно камеры, поэтому поза единичная
        PoseStack.Pose last = new PoseStack().last();
        for (Ribbon r : RIBBONS) {
            if (r.delay > 0 || passesNearEyes(r, cam)) {
                continue;
            }
            // Clamping below 1 keeps frame under frames; e.g. 4 frames, age 2, partial 0.5, life 4
            // give t = 0.625 and frame 2.
            float t = Mth.clamp((r.age + partial) / r.life, 0f, 0.999f);
            int frame = Math.min(r.template.frames - 1, (int) (t * r.template.frames));
            // На последнем кадре дуга гаснет до 30% непрозрачности
            float lastStart = (float) (r.template.frames - 1) / r.template.frames;
            // With 4 frames lastStart is 0.75; at t = 0.875 fade is 1 − 0.5 × 0.7 = 0.65, giving
            // alpha (int)(235 × 0.65) = 152.
            float fade = t < lastStart ? 1f : 1f - (t - lastStart) / (1f - lastStart) * 0.7f;
            int a = (int) (235f * fade);

            VertexConsumer main = buffer.getBuffer(RenderType.entityTranslucentEmissive(r.template.texture));
            // Alpha goes into the top byte; the mask strips any alpha bits already present in rgb.
            quad(main, last, cam, r, frame, r.radius, a << 24 | r.rgb & 0xFFFFFF, false);

            // Отрицательный edgeRgb — дуга без кромки
            if (quality == Config.VfxQuality.FULL && r.edgeRgb >= 0) {
                VertexConsumer glow = buffer.getBuffer(RenderType.eyes(r.template.texture));
                // The edge is drawn fully opaque, so the fade is applied by dimming its RGB
                // channels instead.
                int edge = scaleRgb(r.edgeRgb, fade * 0.85f);
                quad(glow, last, cam, r, frame, r.radius * EDGE_RADIUS_MUL, 0xFF000000 | edge, true);
            }
        }
        // Flushes the buffered geometry now, so the arcs are drawn at this stage.
        buffer.endBatch();
    }

    /** Проверяет пять точек вдоль дуги на близость к камере. */
    private static boolean passesNearEyes(Ribbon r, Vec3 cam) {
        double limit = EYE_CLEARANCE * EYE_CLEARANCE;
        for (int i = -2; i <= 2; i++) {
            double ang = i * r.template.halfAngle * 0.5;
            Vec3 p = r.pivot.add(r.forward.scale(Math.cos(ang) * r.radius)).add(r.sweep.scale(Math.sin(ang) * r.radius));
            if (p.distanceToSqr(cam) < limit) {
                return true;
            }
        }
        return false;
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Ribbon r, int frame, float radius,
            int argb, boolean bothSides) {
        Template tp = r.template;
        // Масштаб: блоков на пиксель кадра
        float k = radius / tp.radiusPx;
        float s = tp.frameSize;
        Vec3 p00 = corner(r, k, 0f, 0f, tp).subtract(cam);
        Vec3 p10 = corner(r, k, s, 0f, tp).subtract(cam);
        Vec3 p11 = corner(r, k, s, s, tp).subtract(cam);
        Vec3 p01 = corner(r, k, 0f, s, tp).subtract(cam);
        // Кадры расположены в листе по вертикали
        float v0 = (float) frame / tp.frames;
        float v1 = (float) (frame + 1) / tp.frames;
        float nx = (float) r.normal.x;
        float ny = (float) r.normal.y;
        float nz = (float) r.normal.z;
        vertex(vc, pose, p00, 0f, v0, argb, nx, ny, nz);
        vertex(vc, pose, p01, 0f, v1, argb, nx, ny, nz);
        vertex(vc, pose, p11, 1f, v1, argb, nx, ny, nz);
        vertex(vc, pose, p10, 1f, v0, argb, nx, ny, nz);
        // The second copy repeats the corners in reverse order with a negated normal, so the quad
        // also has a face for the other side.
        if (bothSides) {
            vertex(vc, pose, p10, 1f, v0, argb, -nx, -ny, -nz);
            vertex(vc, pose, p11, 1f, v1, argb, -nx, -ny, -nz);
            vertex(vc, pose, p01, 0f, v1, argb, -nx, -ny, -nz);
            vertex(vc, pose, p00, 0f, v0, argb, -nx, -ny, -nz);
        }
    }

    /**
     * Texture pixel (centerU, centerV) maps onto the pivot; u to its right moves along sweep, and
     * v above it (smaller v) moves along forward, because texture v grows downward.
     */
    private static Vec3 corner(Ribbon r, float k, float u, float v, Template tp) {
        return r.pivot.add(r.sweep.scale((u - tp.centerU) * k)).add(r.forward.scale((tp.centerV - v) * k));
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, int argb, float nx,
            float ny, float nz) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose, nx, ny, nz);
    }

    /**
     * Scales each channel separately and drops the top byte; e.g. 0xFF8040 at 0.5 becomes
     * 0x7F4020.
     */
    private static int scaleRgb(int rgb, float f) {
        int r = (int) ((rgb >> 16 & 0xFF) * f);
        int g = (int) ((rgb >> 8 & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return r << 16 | g << 8 | b;
    }
}
