package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.GravitySatelliteEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders {@link GravitySatelliteEntity}: a small dark octahedron core wrapped
 * in a spinning, tilted lightning ring, plus an optional curved arm to its
 * link target and a thin bond line to a constellation neighbour.
 *
 * <p>The ring colour depends on the mode; in ZONE mode it encodes the signed
 * {@link GravitySatelliteEntity#getForce()}: positive reads on the blue side,
 * negative on the red side. The {@link
 * GravitySatelliteEntity#getScaleMultiplier() scale multiplier} enlarges the
 * whole drawing.
 */
public class GravitySatelliteRenderer extends EntityRenderer<GravitySatelliteEntity> {
    /** Radius of the inner core octahedron. */
    private static final float CORE_RADIUS = 0.143f;
    /**
     * Exactly twice CORE_RADIUS.
     */
    private static final float RING_RADIUS = 0.286f;
    private static final int RING_SEGMENTS = 7;
    private static final long SEED_CHANGE_PERIOD = 5;
    /** Constellation luminous edge: a whisper of pale violet between two satellites. */
    private static final float CONSTELLATION_WIDTH = 0.012f;
    private static final float CONSTELLATION_R = 0.50f;
    private static final float CONSTELLATION_G = 0.43f;
    private static final float CONSTELLATION_B = 0.80f;
    /** Per satellite: the singularity phase last seen and the tick it began. */
    private final Map<GravitySatelliteEntity, int[]> phaseStarts = new WeakHashMap<>();

    public GravitySatelliteRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Whole ticks since the given singularity phase was first seen for this satellite. */
    private int ticksInPhase(GravitySatelliteEntity entity, int phase) {
        int[] start = phaseStarts.get(entity);
        // A new phase, or a satellite seen for the first time, restarts the count at the current
        // tick, so the first call in a phase returns 0. Keys are weak, so entries go away once the
        // entity is no longer referenced.
        if (start == null || start[0] != phase) {
            start = new int[] {phase, entity.tickCount};
            phaseStarts.put(entity, start);
        }
        return entity.tickCount - start[1];
    }

    @Override
    public void render(GravitySatelliteEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The entity's origin is at the bottom centre of its bounding box,
        // so shift up by half the height.
        poseStack.translate(0, entity.getBbHeight() / 2.0, 0);

        // Constellation bond: a thin luminous line to a neighbour of the same
        // constellation. Drawn BEFORE the spin transforms below, so it stays
        // world-fixed instead of rotating with the orb.
        drawConstellationEdge(entity, partialTicks, poseStack, buffer);

        // Link arm: a curved line from the orb to its link target, sagging
        // below and bulging outward from the straight line. Skipped in
        // Formation.CIRCLE.
        if (entity.hasLinkTarget() && entity.getFormation() != GravitySatelliteEntity.Formation.CIRCLE) {
            Vec3 linkPos = entity.getLinkTarget();
            // Link target in the same local space as the drawings above — and before
            // the spin — so it does not rotate with the orb.
            Vec3 toLink = linkPos.subtract(entity.getPosition(partialTicks));
            // Skip the arm when the target is within 0.1 of the orb.
            if (toLink.lengthSqr() > 0.01) {
                int segments = 8;
                // Horizontal direction pointing away from the link target.
                Vec3 outwardHoriz = new Vec3(-toLink.x, 0, -toLink.z);
                // If the target is nearly straight above or below, there is no horizontal
                // direction, so fall back to +X to avoid normalizing a near-zero vector.
                if (outwardHoriz.lengthSqr() < 0.01) outwardHoriz = new Vec3(1, 0, 0);
                outwardHoriz = outwardHoriz.normalize();

                // The control point for the curve, not a point on it. Example: toLink (4,0,0)
                // gives mid (0,-2.2,0), and the curve at t=0.5 passes through (1,-1.1,0).
                Vec3 mid = toLink.scale(0.5)
                        .add(0, -toLink.length() * 0.55, 0) // downward sag
                        .add(outwardHoriz.scale(toLink.length() * 0.5)); // outward bulge

                List<Vec3> path = new ArrayList<>();
                path.add(Vec3.ZERO);
                for (int i = 1; i <= segments; i++) {
                    float t = (float) i / segments;
                    path.add(bezier(Vec3.ZERO, mid, toLink, t));
                }
                ProceduralLightning.renderPathColored(poseStack, buffer, path, 0.035f, 0.65f, 0.5f, 1f);
            }
        }

        // Spin, except while linked in Formation.CIRCLE.
        boolean disableSpin = entity.hasLinkTarget()
                && entity.getFormation() == GravitySatelliteEntity.Formation.CIRCLE;
        if (!disableSpin) {
            // 2.2 degrees per tick, about one full turn every 164 ticks.
            float spin = (entity.tickCount + partialTicks) * 2.2f;
            poseStack.mulPose(Axis.YP.rotationDegrees(spin));
        }
        poseStack.mulPose(Axis.XP.rotationDegrees(70f)); // orbital-style tilt of the rings

        // Extra size multiplier for the whole drawing.
        float extraScale = entity.getScaleMultiplier();
        if (extraScale != 1.0f) {
            poseStack.scale(extraScale, extraScale, extraScale);
        }

        // Singularity: the size and colour follow the singularity phase —
        // phase 1 shrinks toward a near-black core, phase 2 grows as a white
        // flash, otherwise a dark violet core scaled by the singularity radius.
        if (entity.getMode() == GravitySatelliteEntity.Mode.SINGULARITY) {
            int phase = entity.getSingularityPhase();
            float phaseTime = ticksInPhase(entity, phase) + partialTicks;
            // Singularity radius 0 leaves the orb at normal size. Each unit of radius adds 1.1 to
            // the scale.
            float baseScale = 1.0f + entity.getSingularityRadius() * 1.10f;
            float scale, r, g, b;
            if (phase == 1) {
                // Shrinks from baseScale to 0.30 over 8 ticks, then holds at 0.30.
                float t = Mth.clamp(phaseTime / 8.0f, 0f, 1f);
                scale = Mth.lerp(t, baseScale, 0.30f);
                r = 0.05f; g = 0.03f; b = 0.08f;
            } else if (phase == 2) {
                float t = Mth.clamp(phaseTime / 6.0f, 0f, 1f);
                // Grows from 0.30 to 0.30 + 1.6 * baseScale over 6 ticks. Example: singularity
                // radius 1 gives baseScale 2.1, ending at 3.66.
                scale = 0.30f + t * baseScale * 1.60f;
                r = 1.0f; g = 1.0f; b = 1.0f;                      // white flash
            } else {
                scale = baseScale;
                r = 0.45f; g = 0.25f; b = 0.70f;                   // dark violet
            }
            poseStack.scale(scale, scale, scale);
            drawCoreAndRing(poseStack, buffer, entity, partialTicks, r, g, b, false, false);
            // Pop before super.render so it gets the pose stack exactly as it was passed in.
            poseStack.popPose();
            super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            return;
        }

        // Colour by mode: ZONE shows the signed force as blue/red; HOOK is a
        // bright near-white orb; any other mode is a violet core. ZONE and
        // HOOK pulse the ring width.
        boolean zone = entity.getMode() == GravitySatelliteEntity.Mode.ZONE;
        boolean hook = entity.getMode() == GravitySatelliteEntity.Mode.HOOK;
        float force = entity.getForce();
        float r, g, b;
        if (hook) {
            r = 0.90f; g = 0.85f; b = 1.00f; // near-white blue hook
        } else if (!zone) {
            r = 0.55f; g = 0.42f; b = 0.95f; // violet core
        } else if (force >= 0) {
            // Stronger positive force darkens green toward the 0.25 floor: force 0 gives 0.45, and
            // force 1 or more gives 0.25.
            r = 0.45f; g = Math.max(0.25f, 0.45f - 0.20f * force); b = 1f;
        } else {
            // Stronger negative force lowers green: force -0.5 gives 0.40, and -1 or below is
            // capped at 0.20.
            r = 1f; g = Math.max(0.20f, 0.55f + 0.30f * force); b = 0.25f;
        }
        drawCoreAndRing(poseStack, buffer, entity, partialTicks, r, g, b, zone, hook);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Draws the constellation bond to this satellite's neighbour in the same
     * constellation (if any, and within a sane visual distance — distant
     * satellites must not stretch a line across the map). Called in
     * entity-local space BEFORE the orb's spin transforms are applied, so the
     * line stays world-fixed.
     */
    private static void drawConstellationEdge(GravitySatelliteEntity entity, float partialTicks,
                                              PoseStack poseStack, MultiBufferSource buffer) {
        GravitySatelliteEntity other = entity.findConstellationNeighbor();
        if (other == null) return;

        Vec3 toOther = other.getPosition(partialTicks).subtract(entity.getPosition(partialTicks));
        double lenSqr = toOther.lengthSqr();
        double max = 5.0; // beyond 5m this no longer reads as one cage
        // Bond only between 0.2 and 5 blocks apart, compared squared to avoid a square root.
        if (lenSqr < 0.04 || lenSqr > max * max) return;

        // Start and end just outside each orb's ring so the bond never runs
        // through the cores.
        Vec3 dir = toOther.normalize();
        Vec3 start = dir.scale(RING_RADIUS);     // RING_RADIUS is the furthest local offset
        Vec3 end = toOther.subtract(dir.scale(RING_RADIUS));
        // True once the centres are no more than 2 * RING_RADIUS (0.572) apart, where start and
        // end would cross.
        if (end.subtract(start).dot(dir) <= 0) return; // cores nearly touching — skip the stub

        ProceduralLightning.renderPathColored(poseStack, buffer, List.of(start, end),
                CONSTELLATION_WIDTH, CONSTELLATION_R, CONSTELLATION_G, CONSTELLATION_B);
    }

    /**
     * The bond line can span meters while this renderer's bounds cover just the
     * orb, so let it cull against the combined box of orb and neighbour.
     */
    @Override
    public boolean shouldRender(GravitySatelliteEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) return true;
        GravitySatelliteEntity other = entity.findConstellationNeighbor();
        // Tests the union of both boxes, so the bond still draws when only the neighbour is in
        // view.
        return other != null && frustum.isVisible(entity.getBoundingBox().minmax(other.getBoundingBox()));
    }

    /** Draws the core octahedron and the lightning ring in the given colour. */
    private static void drawCoreAndRing(PoseStack poseStack, MultiBufferSource buffer,
                                        GravitySatelliteEntity entity, float partialTicks,
                                        float r, float g, float b,
                                        boolean zone, boolean hook) {
        // Inner core marker — a small dark octahedron at the heart of the orb.
        VertexConsumer solid = buffer.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = poseStack.last().pose();
        // Core colour is a fixed near-black (8,6,14 out of 255), whatever the mode colour.
        drawOctahedron(solid, matrix, CORE_RADIUS, 8, 6, 14);

        // Zone and hook modes pulse the ring width between 60% and 100%.
        float pulse = zone || hook
                ? 0.8f + 0.2f * Mth.sin((entity.tickCount + partialTicks) * 0.3f)
                : 1.0f;

        // Closed ring path around the core.
        List<Vec3> ringPath = new ArrayList<>();
        // Runs to i == RING_SEGMENTS, so there are 8 points and the last one repeats the first to
        // close the 7-sided ring.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double a = (2.0 * Math.PI / RING_SEGMENTS) * i;
            ringPath.add(new Vec3(Math.cos(a) * RING_RADIUS, 0, Math.sin(a) * RING_RADIUS));
        }
        ProceduralLightning.renderPathColored(poseStack, buffer, ringPath, 0.020f * pulse, r, g, b);
    }

    /**
     * Quadratic Bézier. Returns a at t=0 and b at t=1, and at t=0.5 it lies halfway between the
     * chord's midpoint and the control point.
     */
    private static Vec3 bezier(Vec3 a, Vec3 control, Vec3 b, float t) {
        double x = (1 - t) * (1 - t) * a.x + 2 * (1 - t) * t * control.x + t * t * b.x;
        double y = (1 - t) * (1 - t) * a.y + 2 * (1 - t) * t * control.y + t * t * b.y;
        double z = (1 - t) * (1 - t) * a.z + 2 * (1 - t) * t * control.z + t * t * b.z;
        return new Vec3(x, y, z);
    }

    /** Cubic Bézier evaluation — the two-control-point variant of the above. */
    private static Vec3 cubicBezier(Vec3 a, Vec3 c1, Vec3 c2, Vec3 b, float t) {
        double mt = 1 - t;
        double x = mt * mt * mt * a.x + 3 * mt * mt * t * c1.x + 3 * mt * t * t * c2.x + t * t * t * b.x;
        double y = mt * mt * mt * a.y + 3 * mt * mt * t * c1.y + 3 * mt * t * t * c2.y + t * t * t * b.y;
        double z = mt * mt * mt * a.z + 3 * mt * mt * t * c1.z + 3 * mt * t * t * c2.z + t * t * t * b.z;
        return new Vec3(x, y, z);
    }

    /** Draws a small solid octahedron in the given color (the core). */
    private static void drawOctahedron(VertexConsumer buf, Matrix4f matrix, float radius,
                                       int r, int g, int blue) {
        Vec3 top = new Vec3(0, radius, 0);
        Vec3 bottom = new Vec3(0, -radius, 0);
        Vec3[] mid = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double ang = Math.PI / 2.0 * i;
            mid[i] = new Vec3(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
        }
        for (int i = 0; i < 4; i++) {
            Vec3 a = mid[i];
            Vec3 bNext = mid[(i + 1) % 4];
            triangle(buf, matrix, top, a, bNext, r, g, blue);
            // The bottom faces list their corners in reverse order so they keep the same outward
            // winding as the top faces.
            triangle(buf, matrix, bottom, bNext, a, r, g, blue);
        }
    }

    private static void triangle(VertexConsumer buf, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c,
                                 int r, int g, int blue) {
        addVertex(buf, matrix, a, r, g, blue);
        addVertex(buf, matrix, b, r, g, blue);
        addVertex(buf, matrix, c, r, g, blue);
        // Each triangle is sent as a quad whose last corner repeats the third, because debugQuads
        // takes four vertices per face. Emitting only three would shift every later face out of
        // step.
        addVertex(buf, matrix, c, r, g, blue);
    }

    private static void addVertex(VertexConsumer buf, Matrix4f matrix, Vec3 p, int r, int g, int blue) {
        buf.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, blue, 255);
    }

    @Override
    public ResourceLocation getTextureLocation(GravitySatelliteEntity entity) {
        return MissingTextureAtlasSprite.getLocation();
    }
}
