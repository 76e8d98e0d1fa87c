package com.lanletix.sealedsouls.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Generates and renders procedural lightning bolts entirely from code using the
 * standard {@code RenderType.lightning()} layer.
 * <p>
 * <b>No PNG texture required.</b>  The effect comes from how the 3-D bolt
 * geometry is built:
 * <ol>
 *   <li>A midpoint-displaced jagged path is computed from the origin to the
 *       target.</li>
 *   <li>The path is swept into a rectangular (square-cross-section) tube by
 *       extruding it along an orthonormal basis.  Because the cross-section is
 *       always square (never collapses to a line) the geometry is visible from
 *       every camera angle.</li>
 *   <li>Two tubes are rendered on top of each other: a wide, faint blue glow
 *       and a thin white core.</li>
 *   <li>Short side-branches are emitted from mid-path points to give the bolt
 *       an organic, electric look.</li>
 * </ol>
 * Geometry is seeded deterministically so it looks identical across multiple
 * render calls for the same bolt -- it only changes whenever the caller passes
 * a new seed.
 */
public final class ProceduralLightning {

    private ProceduralLightning() {
    }

    /**
     * Render a procedural lightning bolt from {@code start} to {@code end}.
     *
     * @param stack     pose stack
     * @param buffers   MultiBufferSource to pull the lightning vertex buffer from
     * @param start     world-space origin of the bolt
     * @param end       world-space termination point
     * @param seed      RNG seed -- same seed = same bolt shape, so callers can
     *                  pass a per-bolt constant to keep the shape stable across
     *                  frames
     * @param coreWidth base width of the white centre tube in world units
     * @param branches  number of short side-branches
     */
    public static void render(PoseStack stack, MultiBufferSource buffers,
                              Vec3 start, Vec3 end, long seed,
                              float coreWidth, int branches) {
        VertexConsumer buf = buffers.getBuffer(RenderType.lightning());
        Matrix4f pose = stack.last().pose();
        Random rng = new Random(seed);

        // Main trunk: 2 iterations -> 5 points, 4 segments.
        List<Vec3> main = buildJaggedPath(start, end, rng, 2, 0.45);

        // A wide faint glow tube plus a thin white core tube.
        renderPath(buf, pose, main, coreWidth * 1.8F, 0.65F, 0.80F, 1.00F, 0.25F);
        renderPath(buf, pose, main, coreWidth, 1.0F, 1.0F, 1.0F, 1.0F);

        // Side-branches: short offshoots from random mid-path points.
        for (int i = 0; i < branches && main.size() >= 3; i++) {
            int fromIdx = 1 + rng.nextInt(main.size() - 2);
            Vec3 from = main.get(fromIdx);
            double bLen = 0.5 + rng.nextDouble() * 1.0;
            Vec3 bDir = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5);
            if (bDir.lengthSqr() < 1e-4) bDir = new Vec3(1, 0, 0);
            bDir = bDir.normalize();
            Vec3 bTo = from.add(bDir.scale(bLen));
            List<Vec3> branch = buildJaggedPath(from, bTo, rng, 1, 0.35);
            renderPath(buf, pose, branch, coreWidth * 0.55F, 0.75F, 0.90F, 1.0F, 0.85F);
        }
    }

    /**
     * Render a burst pattern -- multiple bolts radiating omnidirectionally from
     * {@code center}.
     */
    public static void renderBurst(PoseStack stack, MultiBufferSource buffers,
                                   Vec3 center, double radius, int rays, long seed,
                                   float coreWidth) {
        Random rng = new Random(seed);
        for (int i = 0; i < rays; i++) {
            Vec3 dir = new Vec3(
                    rng.nextDouble() - 0.5,
                    (rng.nextDouble() - 0.5) * 0.6,
                    rng.nextDouble() - 0.5
            );
            if (dir.lengthSqr() < 1e-4) dir = new Vec3(1, 0, 0);
            dir = dir.normalize();
            double len = radius * (0.6 + rng.nextDouble() * 0.4);
            Vec3 end = center.add(dir.scale(len));
            render(stack, buffers, center, end, rng.nextLong(), coreWidth, 0);
        }
    }

    /**
     * Build a jagged path from {@code from} to {@code to} by recursively
     * subdividing the midpoint with random perpendicular offsets.
     *
     * @param iterations subdivision depth -- 2 yields 5 points, 3 yields 9
     * @param displaceRatio max offset magnitude relative to the total length
     */
    private static List<Vec3> buildJaggedPath(Vec3 from, Vec3 to, Random rng,
                                              int iterations, double displaceRatio) {
        List<Vec3> pts = new ArrayList<>();
        pts.add(from);
        pts.add(to);

        double displace = from.distanceTo(to) * displaceRatio;
        for (int iter = 0; iter < iterations; iter++) {
            List<Vec3> next = new ArrayList<>((pts.size() - 1) * 2 + 1);
            for (int i = 0; i < pts.size() - 1; i++) {
                Vec3 a = pts.get(i);
                Vec3 b = pts.get(i + 1);
                Vec3 mid = a.add(b).scale(0.5);
                Vec3 segment = b.subtract(a);
                if (segment.lengthSqr() > 1e-6) {
                    Vec3 perp = randomPerpendicular(segment.normalize(), rng);
                    mid = mid.add(perp.scale((rng.nextDouble() - 0.5) * 2.0 * displace));
                }
                next.add(a);
                next.add(mid);
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
            displace *= 0.5;
        }
        return pts;
    }

    /** Pick one random unit vector perpendicular to {@code dir}. */
    private static Vec3 randomPerpendicular(Vec3 dir, Random rng) {
        Vec3 arbitrary = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 e1 = dir.cross(arbitrary).normalize();
        Vec3 e2 = dir.cross(e1).normalize();
        double angle = rng.nextDouble() * Math.PI * 2.0;
        return e1.scale(Math.cos(angle)).add(e2.scale(Math.sin(angle)));
    }

    /**
     * Sweep a square-cross-section rectangular tube along {@code path}, with
     * width tapering from {@code baseWidth} at the origin to 85% of that at the
     * tip -- this gives the "thicker at the stem" silhouette characteristic
     * of lightning.
     * <p>
     * Each sub-segment contributes four quads (the four side walls).
     */
    private static void renderPath(VertexConsumer buf, Matrix4f pose, List<Vec3> path,
                                   float baseWidth,
                                   float r, float g, float b, float a) {
        int n = path.size();
        if (n < 2) return;

        // Compute a smooth tangent at each path point (forward/central difference).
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
            if (t.lengthSqr() < 1e-8) t = new Vec3(0, 0, 1);
            tangents[i] = t.normalize();
        }

        // Build a parallel-transported orthonormal basis {axisA, axisB} for each
        // path point so the tube does NOT spiral or twist along its length.
        Vec3[] axisA = new Vec3[n];
        Vec3[] axisB = new Vec3[n];

        axisA[0] = randomStablePerpendicular(tangents[0]);
        axisB[0] = tangents[0].cross(axisA[0]).normalize();

        for (int i = 1; i < n; i++) {
            // Project the previous axisA onto the plane perpendicular to the new tangent.
            Vec3 prev = axisA[i - 1];
            Vec3 proj = prev.subtract(tangents[i].scale(prev.dot(tangents[i])));
            if (proj.lengthSqr() < 1e-6) {
                // Rare: tangent is parallel to prev axis -- build a fresh one.
                proj = randomStablePerpendicular(tangents[i]);
            }
            axisA[i] = proj.normalize();
            axisB[i] = tangents[i].cross(axisA[i]).normalize();
        }

        int segments = n - 1;
        for (int i = 0; i < segments; i++) {
            Vec3 p0 = path.get(i);
            Vec3 p1 = path.get(i + 1);

            float t0 = 1.0F - (float) i / segments;    // 1 at origin
            float t1 = 1.0F - (float) (i + 1) / segments;
            float w0 = baseWidth * (0.85F + 0.15F * t0);
            float w1 = baseWidth * (0.85F + 0.15F * t1);

            box(buf, pose, p0, p1,
                    axisA[i], axisB[i],
                    axisA[i + 1], axisB[i + 1],
                    w0, w1,
                    r, g, b, a);
        }
    }

    /** Deterministic unit vector perpendicular to {@code dir}. */
    private static Vec3 randomStablePerpendicular(Vec3 dir) {
        Vec3 arb = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return dir.cross(arb).normalize();
    }

    /**
     * Draw a square-cross-section rectangular tube between two path points.
     * The four corners of the rectangle at each end are built from the supplied
     * orthonormal basis and half-width, then connected by four quads.
     */
    private static void box(VertexConsumer buf, Matrix4f pose,
                            Vec3 p0, Vec3 p1,
                            Vec3 axisA0, Vec3 axisB0,
                            Vec3 axisA1, Vec3 axisB1,
                            float w0, float w1,
                            float r, float g, float b, float a) {
        Vec3[] c0 = squareCorners(p0, axisA0, axisB0, w0 * 0.5F);
        Vec3[] c1 = squareCorners(p1, axisA1, axisB1, w1 * 0.5F);

        // Four side walls.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            quad(buf, pose, c0[i], c0[j], c1[j], c1[i], r, g, b, a);
        }
    }

    private static Vec3[] squareCorners(Vec3 center, Vec3 axisA, Vec3 axisB, float half) {
        Vec3 a = axisA.scale(half);
        Vec3 b = axisB.scale(half);
        return new Vec3[]{
                center.add(a).add(b),
                center.subtract(a).add(b),
                center.subtract(a).subtract(b),
                center.add(a).subtract(b)
        };
    }

    private static void quad(VertexConsumer buf, Matrix4f pose,
                             Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3,
                             float r, float g, float b, float a) {
        vertex(buf, pose, v0, r, g, b, a);
        vertex(buf, pose, v1, r, g, b, a);
        vertex(buf, pose, v2, r, g, b, a);
        vertex(buf, pose, v3, r, g, b, a);
    }

    private static void vertex(VertexConsumer buf, Matrix4f pose, Vec3 pos,
                               float r, float g, float b, float a) {
        buf.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(r, g, b, a);
    }
}
