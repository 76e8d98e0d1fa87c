package com.lanletix.sealedsouls.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural geometry kit for the symbiote — blades, spikes, mass cubes,
 * membranes and eyes — built from sampled control paths. It is handed a
 * {@link PoseStack.Pose} and emits quads in that pose, leaving the caller's
 * pose stack alone. Blade and spike quads get a normal pointing toward the
 * camera point; most shapes also get a full-bright emissive copy drawn with
 * {@code RenderType.eyes}.
 *
 * Textures live under {@code textures/vfx/} of the mod's assets.
 */
public final class SymbioteMesh {

    private static ResourceLocation tex(String n) {
        return ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/vfx/" + n + ".png");
    }

    public static final ResourceLocation WHITE         = tex("white");

    public static final ResourceLocation BLADE         = tex("symbiote_blade");
    public static final ResourceLocation BLADE_GLOW    = tex("symbiote_blade_glow");
    public static final ResourceLocation SPIKE         = tex("symbiote_spike");
    public static final ResourceLocation SPIKE_GLOW    = tex("symbiote_spike_glow");
    public static final ResourceLocation MASS          = tex("symbiote_mass");
    public static final ResourceLocation MASS_GLOW     = tex("symbiote_mass_glow");
    public static final ResourceLocation MEMBRANE      = tex("symbiote_membrane");

    private final MultiBufferSource buffers;
    private final PoseStack.Pose pose;
    private final int light;
    /** Camera position in the same local space as the geometry. */
    private final Vec3 cam;
    private double nearCull = 0;   // 0 = off; else skip blade quads whose end point lies inside this radius of the local origin

    public SymbioteMesh(MultiBufferSource buffers, PoseStack.Pose pose, int light, Vec3 camInLocal) {
        this.buffers = buffers;
        this.pose = pose;
        this.light = light;
        this.cam = camInLocal;
    }

    /** Skip blade quads close to the local origin (within radius {@code r}). */
    public SymbioteMesh nearCull(double r) { this.nearCull = r; return this; }

    /* ---------------------------------------------------------- fundamentals */

    private void v(VertexConsumer vc, Vec3 p, float u, float vv, int argb, int l, Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
          .setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, (argb >>> 24) & 255)
          .setUv(u, vv)
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(l)
          .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    /** One quad (4 corners in order) in {@code tex}, normal toward the camera,
     *  plus an optional full-bright copy in {@code glow}. */
    private void quad(ResourceLocation tex, ResourceLocation glow, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                      float u0, float v0, float u1, float v1, int argb) {
        Vec3 n = cam.subtract(a.add(c).scale(0.5)).normalize();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(tex));
        v(vc, a, u0, v0, argb, light, n);
        v(vc, b, u1, v0, argb, light, n);
        v(vc, c, u1, v1, argb, light, n);
        v(vc, d, u0, v1, argb, light, n);
        // full-bright emissive copy on the dedicated glow layer
        if (glow != null) {
            VertexConsumer g = buffers.getBuffer(RenderType.eyes(glow));
            v(g, a, u0, v0, 0xFFffffff, LightTexture.FULL_BRIGHT, n);
            v(g, b, u1, v0, 0xFFffffff, LightTexture.FULL_BRIGHT, n);
            v(g, c, u1, v1, 0xFFffffff, LightTexture.FULL_BRIGHT, n);
            v(g, d, u0, v1, 0xFFffffff, LightTexture.FULL_BRIGHT, n);
        }
    }

    /* ------------------------------------------------------------------- path */

    /** Sample a cubic bezier (start, c1, c2, end) into {@code steps+1} points. */
    public static List<Vec3> bezier(Vec3 p0, Vec3 c1, Vec3 c2, Vec3 p3, int steps) {
        List<Vec3> out = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps, u = 1 - t;
            out.add(p0.scale(u * u * u)
                    .add(c1.scale(3 * u * u * t))
                    .add(c2.scale(3 * u * t * t))
                    .add(p3.scale(t * t * t)));
        }
        return out;
    }

    /** Subdivide a control polygon with a Catmull-Rom spline so blades curve
     *  smoothly through the points. */
    public static List<Vec3> smooth(List<Vec3> pts, int sub) {
        if (pts.size() < 3) return pts;
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < pts.size() - 1; i++) {
            Vec3 p0 = pts.get(Math.max(0, i - 1)), p1 = pts.get(i),
                 p2 = pts.get(i + 1), p3 = pts.get(Math.min(pts.size() - 1, i + 2));
            for (int s = 0; s < sub; s++) {
                double t = s / (double) sub, t2 = t * t, t3 = t2 * t;
                // Catmull-Rom basis
                Vec3 p = p1.scale(2)
                        .add(p2.subtract(p0).scale(t))
                        .add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t2))
                        .add(p3.subtract(p0).add(p1.scale(3)).subtract(p2.scale(3)).scale(t3))
                        .scale(0.5);
                out.add(p);
            }
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /* ----------------------------------------------------------------- blade */

    /**
     * Constant-width ribbon along {@code pts} (part-local). The ribbon width
     * is perpendicular to the local tangent and to the camera direction; v
     * runs 1 → 0 along the path by arc length. {@code flip} swaps u across
     * the width. {@code width} is the full ribbon width.
     */
    public void blade(List<Vec3> pts, float width, boolean flip) {
        int n = pts.size(); if (n < 2) return;
        // cumulative length for uniform v
        double total = 0; double[] acc = new double[n];
        for (int i = 1; i < n; i++) { total += pts.get(i).distanceTo(pts.get(i - 1)); acc[i] = total; }
        if (total < 1e-4) return;

        Vec3 prevA = null, prevB = null; float prevV = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            Vec3 tan = pts.get(Math.min(n - 1, i + 1)).subtract(pts.get(Math.max(0, i - 1)));
            Vec3 side = tan.cross(cam.subtract(p));
            if (side.lengthSqr() < 1e-10) side = new Vec3(1, 0, 0);
            side = side.normalize().scale(width * 0.5);
            Vec3 A = p.add(side), B = p.subtract(side);
            float vv = (float) (1.0 - acc[i] / total);
            if (prevA != null) {
                boolean tooClose = nearCull > 0 && p.lengthSqr() < nearCull * nearCull;
                if (!tooClose) {
                    float uL = flip ? 1f : 0f, uR = flip ? 0f : 1f;
                    quad(BLADE, BLADE_GLOW, prevA, prevB, B, A, uL, prevV, uR, vv, 0xFFffffff);
                }
            }
            prevA = A; prevB = B; prevV = vv;
        }
    }

    /* ---------------------------------------------------------------- spike */

    /**
     * A directional spike: two crossed planes along {@code dir} from
     * {@code base}. Its length scales with {@code grow} (0→1) and its v span
     * runs 0 → {@code grow}, so the texture extends with it. Nothing is drawn
     * while {@code grow} is at most 0.01.
     */
    public void spike(Vec3 base, Vec3 dir, float length, float width, float grow) {
        if (grow <= 0.01f) return;
        Vec3 d = dir.normalize();
        Vec3 a = Math.abs(d.y) < 0.95 ? d.cross(new Vec3(0, 1, 0)).normalize()
                                      : d.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 b = d.cross(a).normalize();
        Vec3 tip = base.add(d.scale(length * grow));
        float hw = width * 0.5f;
        for (Vec3 s : new Vec3[]{ a, b }) {
            Vec3 L = s.scale(hw);
            quad(SPIKE, SPIKE_GLOW,
                 tip.add(L), tip.subtract(L), base.subtract(L), base.add(L),
                 1f, 0f, 0f, grow, 0xFFffffff);
        }
    }

    /* ----------------------------------------------------------------- mass */

    /**
     * An oriented box centered on {@code cen}, framed by {@code fwd} and
     * {@code up}; {@code sr/su/sf} are the half-extents along right, up and
     * forward. Normals are flat per face; each face is drawn in the mass
     * texture and again full-bright in the mass glow texture.
     */
    public void cube(Vec3 cen, Vec3 fwd, Vec3 up, double sr, double su, double sf) {
        // local frame from the given axes
        Vec3 F = fwd.normalize(), U = up.normalize(), R = F.cross(U).normalize();
        R = R.scale(sr); U = U.scale(su); F = F.scale(sf);
        // 8 corners
        Vec3[] c = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            double sx = (i & 1) == 0 ? -1 : 1, sy = (i & 2) == 0 ? -1 : 1, sz = (i & 4) == 0 ? -1 : 1;
            c[i] = cen.add(R.scale(sx)).add(U.scale(sy)).add(F.scale(sz));
        }
        // 6 faces, each a quad of 4 corner indices — solid + glow
        int[][] faces = { {0,1,3,2}, {4,6,7,5}, {0,2,6,4}, {1,5,7,3}, {2,3,7,6}, {0,4,5,1} };
        for (int[] f : faces) {
            Vec3 nrm = c[f[1]].subtract(c[f[0]]).cross(c[f[3]].subtract(c[f[0]])).normalize();
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(MASS));
            v(vc, c[f[0]], 0, 0, 0xFFffffff, light, nrm);
            v(vc, c[f[1]], 1, 0, 0xFFffffff, light, nrm);
            v(vc, c[f[2]], 1, 1, 0xFFffffff, light, nrm);
            v(vc, c[f[3]], 0, 1, 0xFFffffff, light, nrm);
            VertexConsumer g = buffers.getBuffer(RenderType.eyes(MASS_GLOW));
            v(g, c[f[0]], 0, 0, 0xFFffffff, LightTexture.FULL_BRIGHT, nrm);
            v(g, c[f[1]], 1, 0, 0xFFffffff, LightTexture.FULL_BRIGHT, nrm);
            v(g, c[f[2]], 1, 1, 0xFFffffff, LightTexture.FULL_BRIGHT, nrm);
            v(g, c[f[3]], 0, 1, 0xFFffffff, LightTexture.FULL_BRIGHT, nrm);
        }
    }

    /* ------------------------------------------------------------- membrane */

    /**
     * A translucent sheet strung between two point chains {@code a} and
     * {@code b} with a uniform {@code alpha}. u runs 0 at {@code a} to 1 at
     * {@code b}; v runs 0 → 1 along the chains.
     */
    public void membrane(List<Vec3> a, List<Vec3> b, float alpha) {
        int n = Math.min(a.size(), b.size());
        int argb = (Mth.clamp((int) (alpha * 255), 0, 255) << 24) | 0xFFFFFF;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(MEMBRANE));
        for (int i = 0; i < n - 1; i++) {
            Vec3 nrm = a.get(i + 1).subtract(a.get(i)).cross(b.get(i).subtract(a.get(i)));
            nrm = nrm.lengthSqr() < 1e-10 ? new Vec3(0, 1, 0) : nrm.normalize();
            float v0 = i / (float) (n - 1), v1 = (i + 1) / (float) (n - 1);
            v(vc, a.get(i),     0, v0, argb, light, nrm);
            v(vc, a.get(i + 1), 0, v1, argb, light, nrm);
            v(vc, b.get(i + 1), 1, v1, argb, light, nrm);
            v(vc, b.get(i),     1, v0, argb, light, nrm);
        }
    }

    /* ------------------------------------------------------------------ eye */

    /** A small opaque camera-facing square of color {@code rgb}, drawn
     *  full-bright (eyes) with the white texture. */
    public void eye(Vec3 p, float r, int rgb) {
        Vec3 toCam = cam.subtract(p).normalize();
        Vec3 rt = Math.abs(toCam.y) < 0.9 ? toCam.cross(new Vec3(0, 1, 0)).normalize()
                                          : toCam.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 up = toCam.cross(rt);
        VertexConsumer g = buffers.getBuffer(RenderType.eyes(WHITE));
        int c = 0xFF000000 | rgb;
        Vec3 a = p.add(rt.scale(r)).add(up.scale(r)),
             b = p.subtract(rt.scale(r)).add(up.scale(r)),
             cc = p.subtract(rt.scale(r)).subtract(up.scale(r)),
             d = p.add(rt.scale(r)).subtract(up.scale(r));
        v(g, a, 0,0,c,LightTexture.FULL_BRIGHT,toCam); v(g, b, 1,0,c,LightTexture.FULL_BRIGHT,toCam);
        v(g, cc,1,1,c,LightTexture.FULL_BRIGHT,toCam); v(g, d, 0,1,c,LightTexture.FULL_BRIGHT,toCam);
    }
}
