package com.lanletix.sealedsouls.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a jagged, glowing lightning bolt as quads (box cross-section per segment)
 * using Minecraft's lightning render type. Pure geometry — no post-pass glow.
 */
public final class ProceduralLightning {

    private ProceduralLightning() {
    }

    /** Renders a jagged bolt from {@code start} to {@code end} with optional side branches. */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource,
                              Vec3 start, Vec3 end, long seed, float coreWidth, int branches) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();
        Random random = new Random(seed);

        List<Vec3> mainPath = buildJaggedPath(start, end, random, 2, 0.45);

        // Outer soft glow (wider, dimmer) then bright core on top.
        renderPath(buffer, matrix, mainPath, coreWidth * 1.8F, 0.65F, 0.8F, 1.0F, 0.25F);
        renderPath(buffer, matrix, mainPath, coreWidth, 1.0F, 1.0F, 1.0F, 1.0F);

        // Branches fork randomly from interior points of the main path.
        for (int i = 0; i < branches && mainPath.size() >= 3; i++) {
            int fromIndex = 1 + random.nextInt(mainPath.size() - 2);
            Vec3 branchStart = mainPath.get(fromIndex);
            double branchLen = 0.5 + random.nextDouble() * 1.0;
            Vec3 randomDir = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5);
            if (randomDir.lengthSqr() < 1.0E-4) {
                randomDir = new Vec3(1, 0, 0);
            }
            Vec3 branchEnd = branchStart.add(randomDir.normalize().scale(branchLen));
            List<Vec3> branchPath = buildJaggedPath(branchStart, branchEnd, random, 1, 0.35);
            renderPath(buffer, matrix, branchPath, coreWidth * 0.55F, 0.75F, 0.9F, 1.0F, 0.85F);
        }
    }

    /**
     * Same jagged bolt geometry as {@link #render} but exposes color and jag parameters, so
     * callers can draw several bolts in one frame with distinct colors and explicit seeds.
     */
    public static void renderColored(PoseStack poseStack, MultiBufferSource bufferSource,
                                     Vec3 start, Vec3 end, long seed, float coreWidth,
                                     int jaggedIterations, double displacementRatio,
                                     float r, float g, float b) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();
        Random random = new Random(seed);
        List<Vec3> mainPath = buildJaggedPath(start, end, random, jaggedIterations, displacementRatio);
        // Soft outer glow tinted with the color, then the full-color core.
        renderPath(buffer, matrix, mainPath, coreWidth * 1.8F, r * 0.75F, g * 0.75F, b * 0.75F, 0.3F);
        renderPath(buffer, matrix, mainPath, coreWidth, r, g, b, 1.0F);
    }

    /**
     * Renders a bolt through explicit control points as a chain of boxes. A second wider,
     * dimmer pass keeps the bolt readable/glowing.
     */
    public static void renderPathColored(PoseStack poseStack, MultiBufferSource bufferSource,
                                         java.util.List<Vec3> path, float coreWidth,
                                         float r, float g, float b) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();
        // Soft outer glow, then the full-color core.
        renderPath(buffer, matrix, path, coreWidth * 1.8F, r * 0.75F, g * 0.75F, b * 0.75F, 0.3F);
        renderPath(buffer, matrix, path, coreWidth, r, g, b, 1.0F);
    }

    /**
     * The satellite-link line: the bolt core/glow drawn with translucent, depth-writing,
     * non-culled position-color quads.
     */
    private static final RenderType OCCLUDED_LINK = RenderType.create("sealedsouls_satellite_link",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    public static void renderPathColoredOccluded(PoseStack poseStack, MultiBufferSource bufferSource,
                                                 java.util.List<Vec3> path, float coreWidth,
                                                 float r, float g, float b) {
        VertexConsumer buffer = bufferSource.getBuffer(OCCLUDED_LINK);
        Matrix4f matrix = poseStack.last().pose();
        renderPath(buffer, matrix, path, coreWidth * 1.8F, r * 0.75F, g * 0.75F, b * 0.75F, 0.3F);
        renderPath(buffer, matrix, path, coreWidth, r, g, b, 1.0F);
    }

    /**
     * Same jagged arc as {@link #renderColored} but built as a FLAT ribbon instead of a 3D box.
     * Both ends are full-width (no taper). Offsetting along a per-point stable perpendicular
     * axis keeps the ribbon from twisting or disappearing.
     */
    public static void renderFlatColored(PoseStack poseStack, MultiBufferSource bufferSource,
                                         Vec3 start, Vec3 end, long seed, float width,
                                         int jaggedIterations, double displacementRatio,
                                         float r, float g, float b) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lightning());
        Matrix4f matrix = poseStack.last().pose();
        Random random = new Random(seed);
        List<Vec3> path = buildJaggedPath(start, end, random, jaggedIterations, displacementRatio);
        renderFlatPath(buffer, matrix, path, width, r, g, b, 1.0F);
    }

    private static void renderFlatPath(VertexConsumer buffer, Matrix4f matrix,
                                       List<Vec3> path, float width,
                                       float r, float g, float b, float a) {
        int n = path.size();
        if (n < 2) {
            return;
        }

        Vec3[] tangents = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 t;
            if (i == 0) {
                t = path.get(1).subtract(path.get(0));
            } else if (i == n - 1) {
                t = path.get(n - 1).subtract(path.get(n - 2));
            } else {
                t = path.get(i + 1).subtract(path.get(i - 1));
            }
            if (t.lengthSqr() < 1.0E-8) {
                t = new Vec3(0, 0, 1);
            }
            tangents[i] = t.normalize();
        }

        // Project a running perpendicular along the path so the ribbon twists minimally
        // instead of flipping at each jag.
        Vec3[] axes = new Vec3[n];
        axes[0] = randomStablePerpendicular(tangents[0]);
        for (int i = 1; i < n; i++) {
            Vec3 prev = axes[i - 1];
            Vec3 proj = prev.subtract(tangents[i].scale(prev.dot(tangents[i])));
            axes[i] = proj.lengthSqr() < 1.0E-6 ? randomStablePerpendicular(tangents[i]) : proj.normalize();
        }

        int segments = n - 1;
        for (int i = 0; i < segments; i++) {
            Vec3 p0 = path.get(i);
            Vec3 p1 = path.get(i + 1);
            Vec3 a0 = axes[i].scale(width * 0.5F);
            Vec3 a1 = axes[i + 1].scale(width * 0.5F);
            Vec3 v0a = p0.add(a0);
            Vec3 v0b = p0.subtract(a0);
            Vec3 v1a = p1.add(a1);
            Vec3 v1b = p1.subtract(a1);
            quad(buffer, matrix, v0a, v0b, v1b, v1a, r, g, b, a);
            quad(buffer, matrix, v1a, v1b, v0b, v0a, r, g, b, a); // back face
        }
    }

    /**
     * Procedural burst/flash: a radial star of jagged bolts from {@code center}.
     */
    public static void renderBurst(PoseStack poseStack, MultiBufferSource bufferSource,
                                   Vec3 center, double radius, int rayCount, long seed, float coreWidth) {
        Random random = new Random(seed);
        for (int i = 0; i < rayCount; i++) {
            Vec3 dir = new Vec3(
                    random.nextDouble() - 0.5,
                    (random.nextDouble() - 0.5) * 0.6,
                    random.nextDouble() - 0.5);
            if (dir.lengthSqr() < 1.0E-4) {
                dir = new Vec3(1, 0, 0);
            }
            dir = dir.normalize();
            double len = radius * (0.6 + random.nextDouble() * 0.4);
            Vec3 end = center.add(dir.scale(len));
            render(poseStack, bufferSource, center, end, random.nextLong(), coreWidth, 0);
        }
    }

    // ─── Path generation ────────────────────────────────────────────────────

    /** Midpoint-displacement jag: returns the ordered zigzag points from {@code from} to {@code to}. */
    private static List<Vec3> buildJaggedPath(Vec3 from, Vec3 to, Random random, int iterations, double displacementRatio) {
        List<Vec3> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        double displacement = from.distanceTo(to) * displacementRatio;

        for (int iter = 0; iter < iterations; iter++) {
            List<Vec3> next = new ArrayList<>((points.size() - 1) * 2 + 1);
            for (int i = 0; i < points.size() - 1; i++) {
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                Vec3 mid = a.add(b).scale(0.5);
                Vec3 dir = b.subtract(a);
                if (dir.lengthSqr() > 1.0E-6) {
                    Vec3 perp = randomPerpendicular(dir.normalize(), random);
                    mid = mid.add(perp.scale((random.nextDouble() - 0.5) * 2.0 * displacement));
                }
                next.add(a);
                next.add(mid);
            }
            next.add(points.get(points.size() - 1));
            points = next;
            displacement *= 0.5;
        }
        return points;
    }

    private static Vec3 randomPerpendicular(Vec3 dir, Random random) {
        Vec3 arbitrary = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perpA = dir.cross(arbitrary).normalize();
        Vec3 perpB = dir.cross(perpA).normalize();
        double angle = random.nextDouble() * Math.PI * 2.0;
        return perpA.scale(Math.cos(angle)).add(perpB.scale(Math.sin(angle)));
    }

    // ─── Geometry ───────────────────────────────────────────────────────────

    /**
     * Renders a jagged path as a chain of boxes with stable cross-sections, tapering
     * slightly toward the end, so bends read as angular lightning.
     */
    private static void renderPath(VertexConsumer buffer, Matrix4f matrix, List<Vec3> path,
                                   float baseWidth, float r, float g, float b, float a) {
        int n = path.size();
        if (n < 2) {
            return;
        }

        Vec3[] tangents = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 t;
            if (i == 0) {
                t = path.get(1).subtract(path.get(0));
            } else if (i == n - 1) {
                t = path.get(n - 1).subtract(path.get(n - 2));
            } else {
                t = path.get(i + 1).subtract(path.get(i - 1));
            }
            if (t.lengthSqr() < 1.0E-8) {
                t = new Vec3(0, 0, 1);
            }
            tangents[i] = t.normalize();
        }

        Vec3[] axesA = new Vec3[n];
        Vec3[] axesB = new Vec3[n];
        axesA[0] = randomStablePerpendicular(tangents[0]);
        axesB[0] = tangents[0].cross(axesA[0]).normalize();
        for (int i = 1; i < n; i++) {
            Vec3 prev = axesA[i - 1];
            Vec3 proj = prev.subtract(tangents[i].scale(prev.dot(tangents[i])));
            if (proj.lengthSqr() < 1.0E-6) {
                // prev axis is (nearly) parallel to this tangent — projecting collapses the quad.
                proj = randomStablePerpendicular(tangents[i]);
            }
            axesA[i] = proj.normalize();
            axesB[i] = tangents[i].cross(axesA[i]).normalize();
        }

        int segments = n - 1;
        for (int i = 0; i < segments; i++) {
            Vec3 p0 = path.get(i);
            Vec3 p1 = path.get(i + 1);
            float t0 = 1.0F - (float) i / segments;
            float t1 = 1.0F - (float) (i + 1) / segments;
            float w0 = baseWidth * (0.85F + 0.15F * t0);
            float w1 = baseWidth * (0.85F + 0.15F * t1);
            box(buffer, matrix, p0, p1, axesA[i], axesB[i], axesA[i + 1], axesB[i + 1], w0, w1, r, g, b, a);
        }
    }

    private static Vec3 randomStablePerpendicular(Vec3 dir) {
        Vec3 arbitrary = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return dir.cross(arbitrary).normalize();
    }

    /**
     * Emits the 4 side faces of a square box between two rings (corners offset along the
     * given perpendicular axes). Sharing per-point axes keeps consecutive segments aligned
     * so corners meet cleanly at bends.
     */
    private static void box(VertexConsumer buffer, Matrix4f matrix,
                            Vec3 p0, Vec3 p1,
                            Vec3 axisA0, Vec3 axisB0,
                            Vec3 axisA1, Vec3 axisB1,
                            float w0, float w1,
                            float r, float g, float b, float a) {
        Vec3[] c0 = squareCorners(p0, axisA0, axisB0, w0 * 0.5F);
        Vec3[] c1 = squareCorners(p1, axisA1, axisB1, w1 * 0.5F);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            quad(buffer, matrix, c0[i], c0[j], c1[j], c1[i], r, g, b, a);
        }
    }

    private static Vec3[] squareCorners(Vec3 center, Vec3 axisA, Vec3 axisB, float half) {
        Vec3 a = axisA.scale(half);
        Vec3 bVec = axisB.scale(half);
        return new Vec3[]{
                center.add(a).add(bVec),
                center.subtract(a).add(bVec),
                center.subtract(a).subtract(bVec),
                center.add(a).subtract(bVec)
        };
    }

    private static void quad(VertexConsumer buffer, Matrix4f matrix,
                             Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                             float r, float g, float b, float a) {
        vertex(buffer, matrix, v0, r, g, b, a);
        vertex(buffer, matrix, v1, r, g, b, a);
        vertex(buffer, matrix, v2, r, g, b, a);
        vertex(buffer, matrix, v3, r, g, b, a);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 pos, float r, float g, float b, float a) {
        buffer.addVertex(matrix, (float) pos.x, (float) pos.y, (float) pos.z).setColor(r, g, b, a);
    }
}
