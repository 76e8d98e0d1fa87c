/*
 * Keeps a client-side queue of shape effects built from received packets and draws them every
 * frame as camera-relative quads. add filters each packet by the quality setting and by distance
 * to the player, then appends it while evicting the oldest entries past a cap. The tick handler
 * counts down each entry's delay, then ages it until its life is spent and removes it. The render
 * handler turns age plus partial tick into progress t from 0 to 1 and picks a composition by
 * packet kind. Every shape goes into one translucent emissive buffer through Canvas, and that
 * buffer is flushed once per frame.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.network.ShapeFxPacket;
import com.lanletix.sealedsouls.vfx.ShapeFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.client.Camera;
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

import org.joml.Vector3f;

/**
 * Renders {@link ShapeFx} bursts directly with a {@link VertexConsumer},
 * batched into one buffer per frame.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class ShapeFxRenderer {

    /**
     * Private constructor: the class holds only static state and helpers and is never
     * instantiated.
     */
    private ShapeFxRenderer() {
    }

    /**
     * Texture for every shape; each vertex samples the single UV point (0.5, 0.5), so shape colour
     * is set per vertex through argb.
     */
    static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/vfx/white.png");

    /**
     * Queue caps, chosen in add: 160 at FULL quality and 50 at REDUCED.
     */
    private static final int MAX_FULL = 160;
    private static final int MAX_REDUCED = 50;
    /**
     * add drops an effect whose start point is farther than this from the player, compared as a
     * squared distance of 2304.
     */
    private static final double MAX_DISTANCE = 48.0;

    /**
     * Per-effect state: from and to come from the packet's a and b coordinates, delay counts down
     * ticks before the effect starts, and age then counts up to life.
     */
    private static final class Fx {
        ShapeFxPacket packet;
        Vec3 from;
        Vec3 to;
        int life;
        int delay;
        int age;
    }

    /**
     * Shared queue in insertion order, so index 0 is the oldest; add appends and evicts from the
     * front, the tick handler removes finished entries, and the render handler only reads it.
     */
    private static final List<Fx> FX = new ArrayList<>();
    private static final double HOOP_SLASH_SPAN = 1.4;

    /**
     * Queues one effect and drops it instead when quality is OFF, there is no player, or the start
     * point is beyond MAX_DISTANCE.
     */
    public static void add(ShapeFxPacket p) {
        Config.VfxQuality q = Config.RIBBON_VFX_QUALITY.get();
        if (q == Config.VfxQuality.OFF) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.player.distanceToSqr(p.ax(), p.ay(), p.az()) > MAX_DISTANCE * MAX_DISTANCE) return;

        Fx f = new Fx();
        f.packet = p;
        f.from = new Vec3(p.ax(), p.ay(), p.az());
        f.to = new Vec3(p.bx(), p.by(), p.bz());
        // Keeping life at least 1 means the progress division (age + partial) / life never divides
        // by zero; a negative delay becomes 0, so the effect starts at once.
        f.life = Math.max(1, p.life());
        f.delay = Math.max(0, p.delay());
        // The loop evicts from index 0 until there is room for one more. With 50 queued at
        // REDUCED, one entry goes before the append; after a switch from FULL with 160 queued, 111
        // go in a single call, leaving 50.
        int limit = q == Config.VfxQuality.REDUCED ? MAX_REDUCED : MAX_FULL;
        while (FX.size() >= limit) FX.remove(0);
        FX.add(f);
    }

    /**
     * Runs after each client tick. Without a level the queue is cleared, so effects do not outlive
     * the world they were shown in; while the game is paused nothing advances.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            FX.clear();
            return;
        }
        if (mc.isPaused()) return;
        // An explicit iterator lets finished entries be removed during the loop.
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            // Age stays 0 while the delay runs down; with delay 3 and life 10 the entry is removed
            // on the 13th tick.
            if (f.delay > 0) {
                f.delay--;
                continue;
            }
            f.age++;
            if (f.age >= f.life) it.remove();
        }
    }

    /**
     * The event fires at several stages each frame, so drawing only at AFTER_PARTICLES keeps each
     * shape from being drawn more than once per frame.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (Config.RIBBON_VFX_QUALITY.get() == Config.VfxQuality.OFF) return;

        Minecraft mc = Minecraft.getInstance();
        // The partial tick interpolates between game ticks so motion stays smooth at frame rates
        // above the tick rate.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Every effect shares this one consumer, so all of them batch into a single buffer.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        Canvas canvas = new Canvas(vc, event.getCamera());

        for (Fx f : FX) {
            // Delayed effects are not drawn yet. Progress is clamped to 0..1; age 4, partial 0.5
            // and life 10 give t = 0.45.
            if (f.delay > 0) continue;
            float t = Mth.clamp((f.age + partial) / f.life, 0F, 1F);
            draw(canvas, f, t);
        }
        // HsinVisuals draws into the same canvas, so its quads are flushed with the rest.
        HsinVisuals.renderWorld(canvas, partial);

        // Flushes this frame's vertices after every shape has been added.
        buffer.endBatch();
    }

    // --- per-kind composition ------------------------------------------------

    private static void draw(Canvas canvas, Fx f, float t) {
        // The composition is chosen by packet kind, and p, q, s and the two colours take a
        // different meaning in each kind.
        ShapeFxPacket p = f.packet;
        // Alpha holds at 1 for the first 60% of life, then falls linearly to 0; t = 0.8 gives 1 -
        // 0.2 / 0.4 = 0.5.
        float globalFade = t < 0.6F ? 1F : 1F - (t - 0.6F) / 0.4F;
        switch (p.kind()) {
            // Kind 0: a projectile on a quadratic arc raised by p; each trail sample looks back
            // 0.045 in time, clamped at the start.
            case 0 -> {
                Vec3 pos = arc(f.from, f.to, p.p(), ease(t));
                float spin = t * 14F;
                // Trail width comes from s when it is positive, otherwise 0.22.
                float trailW = p.s() > 0F ? p.s() : 0.22F;
                // streak behind the projectile, plus a hoop
                canvas.trail(i -> arc(f.from, f.to, p.p(), ease(Math.max(0F, t - i * 0.045F))), 9, trailW, p.rgb(), globalFade);
                canvas.hoop(pos, p.q(), spin, 0.35F, p.rgb2(), globalFade);
            }
            case 1 -> {
                // helix winding around the origin while rising
                double start = f.to.x, turns = f.to.y, rise = f.to.z;
                // The to vector here holds start angle, turns and rise rather than a position.
                // Each trail sample lags 0.03 of eased progress, and angle = start + tt·turns·2π,
                // so turns 2 winds twice by the end.
                float r = p.p();
                IntFunction<Vec3> helix = i -> {
                    float tt = Math.max(0F, ease(t) - i * 0.03F);
                    double ang = start + tt * turns * Math.PI * 2.0;
                    return f.from.add(Math.cos(ang) * r, rise * tt, Math.sin(ang) * r);
                };
                canvas.trail(helix, 12, 0.3F, p.rgb(), globalFade);
                // Sample 0 is the helix head, so the hoop rides at the front of the trail.
                canvas.hoop(helix.apply(0), p.q(), t * 10F, 0.6F, p.rgb2(), globalFade);
            }
            // Kind 2: e = 1 - t shrinks flare and star linearly while fading their alpha; the
            // flare's thickness keeps a 0.01 floor.
            case 2 -> {
                float e = 1F - t;
                canvas.flare(f.from, p.p() * (0.6F + 0.4F * e), 0.05F * e + 0.01F, p.rgb(), e);
                canvas.star(f.from, p.q() * (0.4F + 0.8F * e), p.rgb2(), e);
            }
            // Kind 3: at least one star; offsets come from a seed of the origin, so every frame
            // picks the same layout without stored state.
            case 3 -> {
                int stars = Math.max(1, (int) p.q());
                long seed = seed(f.from);
                for (int i = 0; i < stars; i++) {
                    double ox = hash(seed, i * 3) * 2 - 1, oz = hash(seed, i * 3 + 1) * 2 - 1;
                    double ang = hash(seed, i * 3 + 2);
                    // Spread grows with sqrt(t) while height rises and falls with sin(πt); p 2 at
                    // t 0.25 gives a radius of 2·(0.3 + 0.7·0.5) = 1.3.
                    double rad = p.p() * (0.3 + 0.7 * Math.sqrt(t));
                    Vec3 pt = f.from.add(ox * rad, ang * 0.9 * Math.sin(t * Math.PI) + 0.1, oz * rad);
                    float size = (float) (0.09 + 0.12 * hash(seed, i + 77)) * (1F - t * 0.6F);
                    canvas.cube(pt, size, p.rgb(), globalFade);
                }
            }
            // Kind 4: the flower grows over the first 35% of life. There are at least 3 petals;
            // each outer petal's angle gets up to 0.35 rad of jitter, and a smaller inner petal in
            // the second colour sits halfway between neighbours.
            case 4 -> {
                float grow = ease(Math.min(1F, t / 0.35F));
                int petals = Math.max(3, (int) p.q());
                long seed = seed(f.from);
                canvas.disc(f.from.add(0, 0.03, 0), p.p() * 1.15F * grow, p.rgb(), 0.35F * globalFade);
                for (int i = 0; i < petals; i++) {
                    double ang = Math.PI * 2.0 * i / petals + hash(seed, i) * 0.35;
                    float len = (float) (p.p() * grow * (0.8 + 0.3 * hash(seed, i + 40)));
                    canvas.petal(f.from, ang, len, 0.35F, 0.75F, p.rgb(), globalFade);
                    canvas.petal(f.from, ang + Math.PI / petals, len * 0.55F, 0.4F, 1.1F, p.rgb2(), globalFade);
                }
                // A white star above the centre shrinks and fades during the first 40% of life.
                if (t < 0.4F) {
                    float g = 1F - t / 0.4F;
                    canvas.star(f.from.add(0, 0.6, 0), p.p() * 0.5F * g, 0xFFFFFF, g);
                }
            }
            case 5 -> {
                // a sword spears down, lands with a bright flash + starburst
                float drop = Math.min(1F, t / 0.3F);
                // Squaring drop makes the blade accelerate over the first 30% of life: t 0.15
                // gives drop 0.5, a quarter of the way; after that the blade rests at to.
                Vec3 bladeAt = f.from.lerp(f.to, drop * drop);
                canvas.sword(bladeAt, p.p(), p.rgb(), p.rgb2(), globalFade);
                // The landing flash lasts from t 0.3 to 0.55, while boom falls from 1 to 0.
                if (t >= 0.3F && t < 0.55F) {
                    float boom = 1F - (t - 0.3F) / 0.25F;
                    canvas.star(f.to.add(0, 0.3, 0), p.p() * 0.5F * boom, 0xFFFFFF, boom);
                    canvas.flare(f.to.add(0, 0.3, 0), p.p() * 1.2F * boom, 0.04F, p.rgb(), boom);
                }
            }
            // Kind 6 passes q, truncated to an int, as the city's seed.
            case 6 -> canvas.city(f.from, p.p(), (int) p.q(), t, p.rgb());
            // Kind 7: in the first half, ten seeded cubes pull in to from as their spread scales
            // by 1 - k, while a centre cube grows; in the second half, one cube travels to the
            // target.
            case 7 -> {
                float size = p.p();
                if (t < 0.5F) {
                    float k = t / 0.5F;
                    long seed = seed(f.from);
                    for (int i = 0; i < 10; i++) {
                        Vec3 pt = new Vec3(hash(seed, i) * 2 - 1, hash(seed, i + 20) * 2 - 1, hash(seed, i + 40) * 2 - 1)
                                .scale(size * 2.5 * (1.0 - k));
                        canvas.cube(f.from.add(pt), size * 0.18F, p.rgb(), 1F);
                    }
                    canvas.cube(f.from, size * 0.5F * k, p.rgb(), 0.5F * k);
                } else {
                    // The move takes 12% of life and eases quadratically: t 0.56 gives arrive 0.5,
                    // a lerp of 0.25; fade runs over the last quarter.
                    float arrive = Math.min(1F, (t - 0.5F) / 0.12F);
                    Vec3 pt = f.from.lerp(f.to, arrive * arrive);
                    float fade = t < 0.75F ? 1F : 1F - (t - 0.75F) / 0.25F;
                    canvas.cube(pt, size * 0.5F, p.rgb(), fade * 0.75F);
                    canvas.cube(pt, size * 0.35F, 0xFFFFFF, fade * 0.4F);
                }
            }
            // Kind 8: a column of cubes q wide stacked up to height h, which eases to p over the
            // first 30%, with a white cap; p 3 and q 0.5 end with six cubes.
            case 8 -> {
                float h = p.p() * ease(Math.min(1F, t / 0.3F));
                float w = p.q();
                for (float y = 0; y < h; y += w) {
                    canvas.cube(f.from.add(0, y + w * 0.5, 0), w * 0.5F, p.rgb(), globalFade * 0.8F);
                }
                canvas.cube(f.from.add(0, h, 0), w * 0.3F, 0xFFFFFF, globalFade);
            }
            // Kind 9: a positive q collapses the frame with an eased shrink, faster spin, full
            // alpha and a final flash whose alpha (1 - t)·5 falls from 1 to 0; otherwise the frame
            // pulses ±10% around p.
            case 9 -> {
                boolean collapsing = p.q() > 0F;
                float size = collapsing ? p.p() * (1F - ease(t)) : p.p() * (0.9F + 0.1F * Mth.sin(t * 20F));
                float rot = collapsing ? t * 3F : t * 1.5F;
                canvas.frame(f.from, size, rot, p.rgb(), collapsing ? 1F : globalFade);
                if (collapsing && t > 0.8F) {
                    canvas.star(f.from, p.p() * 1.3F, 0xFFFFFF, (1F - t) * 5F);
                }
            }
            // Kind 10: a small box group rises to height p, swaying up to 0.25 sideways, with a
            // thin slab in the second colour on top and a smaller inner box.
            case 10 -> {
                Vec3 pt = f.from.add(Mth.sin(t * 9F) * 0.25, p.p() * ease(t), Mth.cos(t * 7F) * 0.25);
                canvas.box(pt, 0.16F, 0.22F, p.rgb(), globalFade * 0.9F);
                canvas.box(pt.add(0, 0.24, 0), 0.12F, 0.03F, p.rgb2(), globalFade);
                canvas.box(pt, 0.08F, 0.12F, 0xFFF2C0, globalFade);
            }
            // Kind 11: a ground ring whose radius eases from q to p and whose thickness shrinks
            // from 0.35, never below 0.06.
            case 11 -> {
                float r = Mth.lerp(ease(t), p.q(), p.p());
                canvas.annulus(f.from.add(0, 0.05, 0), r, Math.max(0.06F, 0.35F * (1F - t)), p.rgb(), globalFade);
            }
            // Kind 12: two strips from from to to, outer width p and core 0.35·p, narrowing and
            // fading with 1 - t; the small additions keep a minimum width.
            case 12 -> {
                float e = 1F - t;
                canvas.strip(f.from, f.to, p.p() * e + 0.01F, p.rgb(), e);
                canvas.strip(f.from, f.to, p.p() * 0.35F * e + 0.005F, p.rgb2(), e);
            }
            // Kind 13: each cell starts at a seeded point within ±0.6 horizontally and up to 0.72
            // above the origin and converges on to; each cell lags 0.06 of eased progress behind
            // the one before.
            case 13 -> {
                int cells = Math.max(1, (int) p.q());
                long seed = seed(f.from);
                float e = ease(Math.min(1F, t / 0.7F));
                for (int i = 0; i < cells; i++) {
                    Vec3 from = f.from.add(new Vec3(hash(seed, i) - 0.5, hash(seed, i + 9) * 0.6, hash(seed, i + 19) - 0.5).scale(1.2));
                    Vec3 pt = from.lerp(f.to, Math.max(0F, e - i * 0.06F));
                    canvas.cube(pt, p.p(), p.rgb(), globalFade);
                    canvas.cube(pt, p.p() * 0.55F, p.rgb2(), globalFade);
                }
            }
            // Kind 14: an arc slash of radius |p| in the plane of to's direction and a normal
            // decoded from to and q; the sign of p flips the sweep, and parallel vectors leave no
            // plane, so nothing is drawn.
            case 14 -> {
                float r = Math.abs(p.p());
                Vec3 face = f.to.normalize();
                Vec3 nrm = ShapeFx.decodeNormal(f.to, p.q());
                Vec3 v = face.cross(nrm);
                if (v.lengthSqr() < 1.0E-6D) {
                    break;
                }
                v = (p.p() < 0F ? v.normalize().scale(-1D) : v.normalize());
                final Vec3 vv = v;
                IntFunction<Vec3> sweep = i -> {
                    float tt = Math.max(0F, ease(Math.min(1F, t / 0.7F)) - i * 0.035F);
                    // The head sweeps θ from -1.4 to 1.4 rad, arriving at 70% of life, and each
                    // trail sample lags 0.035.
                    double th = -1.4 + 2.8 * tt;
                    return f.from.add(face.scale(Math.cos(th) * r)).add(vv.scale(Math.sin(th) * r));
                };
                // Width is at least 0.12 and grows with radius beyond 1.5.
                float width = Math.max(0.12F, r * 0.08F);
                canvas.trail(sweep, 10, width, p.rgb(), globalFade);
                canvas.hoop(sweep.apply(0), p.s() > 0F ? p.s() : 0.4F, t * 16F, 0.5F, p.rgb2(), globalFade);
            }
            // Kind 15: q bees circle the origin 1.5 turns over life while bobbing; the radius
            // holds until 66% of life, then eases to 0, and a flash shows in the last 10%.
            case 15 -> {
                int bees = Math.max(1, (int) p.q());
                float shrink = t < 0.66F ? 1F : 1F - ease((t - 0.66F) / 0.34F);
                float r = p.p() * shrink;
                float size = p.s() > 0F ? p.s() : 0.16F;
                for (int i = 0; i < bees; i++) {
                    double a = 2 * Math.PI * i / bees + ease(t) * Math.PI * 3;
                    double bob = Math.sin(t * 12F + i) * 0.25;
                    Vec3 cur = f.from.add(Math.cos(a) * r, bob, Math.sin(a) * r);
                    // prev lies 0.5 rad behind on the same circle, so the strip draws a short tail
                    // behind each bee.
                    Vec3 prev = f.from.add(Math.cos(a - 0.5) * r, bob, Math.sin(a - 0.5) * r);
                    canvas.strip(prev, cur, size * 0.8F, p.rgb(), globalFade * 0.6F);
                    canvas.cube(cur, size, p.rgb(), globalFade);
                    canvas.cube(cur, size * 0.5F, p.rgb2(), globalFade);
                }
                if (t > 0.9F) canvas.star(f.from, p.p() * 1.4F, 0xFFFFFF, (1F - t) * 10F);
            }
            // Kind 16: to's x and z give a horizontal axis and its y the number of turns; q
            // spirals, phased evenly, circle in the vertical plane across that axis.
            case 16 -> {
                Vec3 axis = new Vec3(f.to.x, 0, f.to.z).normalize();
                Vec3 right = new Vec3(-axis.z, 0, axis.x);
                Vec3 up = new Vec3(0, 1, 0);
                double turnsEnd = f.to.y;
                int tornadoes = Math.max(1, (int) p.q());
                float shrink = t < 0.75F ? 1F : 1F - ease((t - 0.75F) / 0.25F);
                // The radius ramps from 20% to full by t 0.096 and shrinks over the last quarter;
                // t 0.06 gives 0.7·p.
                float r = p.p() * shrink * Math.min(1F, t / 0.12F + 0.2F);
                for (int k = 0; k < tornadoes; k++) {
                    double phase = 2 * Math.PI * k / tornadoes;
                    IntFunction<Vec3> spiral = i -> {
                        double a = phase + Math.max(0F, t - i * 0.02F) * turnsEnd * Math.PI * 2.0;
                        return f.from.add(right.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r));
                    };
                    canvas.trail(spiral, 6, 0.18F, p.rgb(), globalFade);
                    canvas.hoop(spiral.apply(0), p.s() > 0F ? p.s() : 0.4F, t * 14F + k, 0.5F, p.rgb2(), globalFade);
                }
            }
            // Kind 17: a quadratic Bézier whose control point sits 35% along from to to, pushed
            // sideways by q and up by p; side falls back to +X when from and to are vertically
            // aligned.
            case 17 -> {
                Vec3 d = f.to.subtract(f.from);
                Vec3 side = new Vec3(-d.z, 0, d.x);
                side = side.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : side.normalize();
                Vec3 control = f.from.lerp(f.to, 0.35).add(side.scale(p.q())).add(0, p.p(), 0);
                IntFunction<Vec3> line = i -> {
                    float tt = Math.max(0F, ease(t) - i * 0.045F);
                    Vec3 a = f.from.lerp(control, tt);
                    Vec3 b = control.lerp(f.to, tt);
                    return a.lerp(b, tt);
                };
                canvas.trail(line, 9, 0.22F, p.rgb(), globalFade);
                canvas.hoop(line.apply(0), p.s() > 0F ? p.s() : 0.4F, t * 14F, 0.35F, p.rgb2(), globalFade);
            }
            // Any other kind draws nothing.
            default -> { }
        }
    }

    /**
     * Cubic ease-out 1 - (1 - t)³ on a clamped t; t 0.5 gives 0.875.
     */
    static float ease(float t) {
        float inv = 1F - Mth.clamp(t, 0F, 1F);
        return 1F - inv * inv * inv;
    }

    /**
     * Point at t on a quadratic Bézier from a to b through the midpoint raised by lift, computed
     * with nested lerps.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, float lift, float t) {
        Vec3 control = a.lerp(b, 0.5).add(0, lift, 0);
        Vec3 p1 = a.lerp(control, t);
        Vec3 p2 = control.lerp(b, t);
        return p1.lerp(p2, t);
    }

    /**
     * The seed is the raw bits of a weighted sum of the coordinates, so the same origin gives the
     * same layout every frame; positions with equal sums share a seed.
     */
    private static long seed(Vec3 p) {
        return Double.doubleToLongBits(p.x * 31 + p.y * 17 + p.z * 7);
    }

    /**
     * Stateless hash into [0, 1): mixes seed and index with multiplies and xor-shifts, then scales
     * the top 53 bits by 2⁻⁵³, so the same (seed, i) always gives the same value.
     */
    static double hash(long seed, int i) {
        long z = seed ^ (i * 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        z ^= z >>> 33;
        return (z >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Vertex helpers for world-space effect shapes, positioned relative to the camera.
     */
    public static final class Canvas {
        private final VertexConsumer vc;
        /**
         * Identity pose from a fresh stack, so vertices are written as given; the camera offset is
         * subtracted by hand in vertex.
         */
        private final PoseStack.Pose pose = new PoseStack().last();
        /**
         * Camera position, subtracted from every vertex so geometry is camera-relative.
         */
        final Vec3 cam;
        /**
         * Camera left and up axes, used for the shapes that face the screen.
         */
        private final Vec3 left;
        private final Vec3 up;

        Canvas(VertexConsumer vc, Camera camera) {
            this.vc = vc;
            this.cam = camera.getPosition();
            Vector3f l = camera.getLeftVector();
            Vector3f u = camera.getUpVector();
            this.left = new Vec3(l.x(), l.y(), l.z());
            this.up = new Vec3(u.x(), u.y(), u.z());
        }

        // full-bright lighting
        private void vertex(Vec3 p, int argb, Vec3 normal) {
            // Each vertex gets the centre UV, no overlay, the fixed light value and the quad
            // normal.
            vc.addVertex(pose, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                    .setColor(argb)
                    .setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }

        /**
         * Emits a, b, c, d in order as one quad; the normal is (b - a) × (d - a), with +Y for
         * degenerate quads so normalize never sees a zero vector.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
            Vec3 n = b.subtract(a).cross(d.subtract(a));
            n = n.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : n.normalize();
            vertex(a, argb, n);
            vertex(b, argb, n);
            vertex(c, argb, n);
            vertex(d, argb, n);
        }

        /**
         * Alpha maps 0..1 to 0..235, so 1 gives 235 rather than fully opaque; 0.5 gives 117, and
         * values outside the range clamp to 0..255.
         */
        static int argb(int rgb, float alpha) {
            int a = Mth.clamp((int) (alpha * 235), 0, 255);
            return (a << 24) | (rgb & 0xFFFFFF);
        }

        /**
         * Full flat ring in the XZ plane, 32 segments.
         */
        public void annulus(Vec3 c, float r, float th, int rgb, float alpha) {
            annulusIn(c, r, th, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0, Math.PI * 2, 32, rgb, alpha);
        }

        /**
         * Band between radii r ± th/2 in the plane of u and w, from angle a0 across span in seg
         * quads; the inner radius clamps at 0, so a large thickness fills to the centre.
         */
        void annulusIn(Vec3 c, float r, float th, Vec3 u, Vec3 w, double a0, double span, int seg, int rgb, float alpha) {
            int col = argb(rgb, alpha);
            float ri = Math.max(0F, r - th * 0.5F);
            float ro = r + th * 0.5F;
            for (int i = 0; i < seg; i++) {
                double a1 = a0 + span * i / seg;
                double a2 = a0 + span * (i + 1) / seg;
                Vec3 d1 = u.scale(Math.cos(a1)).add(w.scale(Math.sin(a1)));
                Vec3 d2 = u.scale(Math.cos(a2)).add(w.scale(Math.sin(a2)));
                quad(c.add(d1.scale(ri)), c.add(d1.scale(ro)), c.add(d2.scale(ro)), c.add(d2.scale(ri)), col);
            }
        }

        /**
         * A ring centred at r/2 with thickness r covers 0 to r, a filled disc.
         */
        void disc(Vec3 c, float r, int rgb, float alpha) {
            annulus(c, r * 0.5F, r, rgb, alpha);
        }

        /**
         * Open, tilted spinning ring with a thin pale inner ring.
         */
        public void hoop(Vec3 c, float r, float spin, float tiltX, int rgb, float alpha) {
            // build a tilted plane
            Vec3 u = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            // side is perpendicular to u in the horizontal plane; w leans from vertical toward
            // side by tiltX, tilting the plane of the hoop.
            Vec3 side = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            Vec3 w = new Vec3(0, Math.cos(tiltX), 0).add(side.scale(Math.sin(tiltX)));
            // Thickness is 18% of the radius, at least 0.05.
            float th = Math.max(0.05F, r * 0.18F);
            // The arc covers 1.6π and leaves a gap, and its start turns at 0.7 of the spin.
            annulusIn(c, r, th, u, w, spin * 0.7, Math.PI * 1.6, 18, rgb, alpha);
            // a brighter thin inner ring
            annulusIn(c, r - th * 0.45F, th * 0.25F, u, w, spin * 0.7, Math.PI * 1.6, 18, 0xFFF6D8, alpha);
        }

        /**
         * A segment of the given width from a to b, turned to face the camera.
         */
        public void strip(Vec3 a, Vec3 b, float width, int rgb, float alpha) {
            // Width runs perpendicular to both the segment and the line to the camera, so the quad
            // faces the viewer; zero-length segments or ones aimed at the camera are skipped.
            Vec3 dir = b.subtract(a);
            Vec3 right = dir.cross(cam.subtract(a));
            if (right.lengthSqr() < 1e-8) return;
            right = right.normalize().scale(width * 0.5);
            quad(a.add(right), b.add(right), b.subtract(right), a.subtract(right), argb(rgb, alpha));
        }

        /**
         * Fading, thinning ribbon trail built from a path function.
         */
        void trail(IntFunction<Vec3> path, int segments, float width, int rgb, float alpha) {
            // Index 0 is the head. Segment i is scaled by k = 1 - (i - 1)/segments, tapering width
            // and alpha to 1/segments at the tail; with 9 segments the last gets 1/9.
            Vec3 prev = path.apply(0);
            for (int i = 1; i <= segments; i++) {
                Vec3 cur = path.apply(i);
                // Zero-length steps, such as lagged samples clamped to the start, emit nothing.
                if (cur.distanceToSqr(prev) > 1e-6) {
                    float k = 1F - (i - 1) / (float) segments;
                    strip(prev, cur, width * k, rgb, alpha * k);
                    // bright hot core
                    strip(prev, cur, width * k * 0.35F, 0xFFFFFF, alpha * k);
                }
                // prev advances even for skipped steps.
                prev = cur;
            }
        }

        /**
         * Camera-facing rectangle built from the left and up axes.
         */
        void billboard(Vec3 c, float halfW, float halfH, int argb) {
            Vec3 l = left.scale(halfW);
            Vec3 u = up.scale(halfH);
            quad(c.add(l).add(u), c.add(l).subtract(u), c.subtract(l).subtract(u), c.subtract(l).add(u), argb);
        }

        /**
         * A diamond quad with the given half-extents along two axes.
         */
        private void diamond(Vec3 c, Vec3 ax, Vec3 bx, float along, float across, int argb) {
            // Corners alternate between the two axes, giving a rhombus.
            quad(c.add(ax.scale(along)), c.add(bx.scale(across)), c.subtract(ax.scale(along)), c.subtract(bx.scale(across)), argb);
        }

        /**
         * Two crossed diamonds, a tall vertical one and a shorter horizontal one; tiny sizes skip
         * drawing.
         */
        public void star(Vec3 c, float size, int rgb, float alpha) {
            if (size <= 0.01F) return;
            int col = argb(rgb, alpha);
            diamond(c, up, left, size, size * 0.12F, col);
            diamond(c, left, up, size * 0.7F, size * 0.1F, col);
        }

        /**
         * Horizontal streak with a white core at half the size.
         */
        public void flare(Vec3 c, float length, float thickness, int rgb, float alpha) {
            diamond(c, left, up, length, thickness, argb(rgb, alpha));
            diamond(c, left, up, length * 0.5F, thickness * 0.5F, argb(0xFFFFFF, alpha));
        }

        public void cube(Vec3 c, float h, int rgb, float alpha) {
            box(c, h, h, rgb, alpha);
        }

        /**
         * Axis-aligned box with half-width hw in X and Z and half-height hh; near-zero extents
         * skip all six faces.
         */
        void box(Vec3 c, float hw, float hh, int rgb, float alpha) {
            if (hw <= 0.001F || hh <= 0.001F) return;
            int col = argb(rgb, alpha);
            double x0 = c.x - hw, x1 = c.x + hw, y0 = c.y - hh, y1 = c.y + hh, z0 = c.z - hw, z1 = c.z + hw;
            Vec3 a = new Vec3(x0, y0, z0), b = new Vec3(x1, y0, z0), cc = new Vec3(x1, y0, z1), d = new Vec3(x0, y0, z1);
            Vec3 e = new Vec3(x0, y1, z0), f = new Vec3(x1, y1, z0), g = new Vec3(x1, y1, z1), h2 = new Vec3(x0, y1, z1);
            quad(a, b, cc, d, col);   // bottom
            quad(e, h2, g, f, col);   // top
            quad(a, e, f, b, col);    // back
            quad(d, cc, g, h2, col);  // front
            quad(a, d, h2, e, col);   // left
            quad(b, f, g, cc, col);   // right
        }

        /**
         * Tapered petal quad reaching outward and upward from the base.
         */
        void petal(Vec3 base, double ang, float len, float widthK, float lift, int rgb, float alpha) {
            // A kite from base to tip, widest at 45% where mid is raised by 0.1·len; the full
            // width is len·widthK.
            if (len <= 0.01F) return;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(len * widthK * 0.5);
            Vec3 b0 = base.add(0, 0.05, 0);
            Vec3 tip = b0.add(dir.scale(len)).add(0, len * lift, 0);
            Vec3 mid = b0.lerp(tip, 0.45).add(0, len * 0.1, 0);
            int col = argb(rgb, alpha);
            quad(b0, mid.add(side), tip, mid.subtract(side), col);
        }

        /**
         * An upright sword, its blade turned toward the camera in XZ.
         */
        void sword(Vec3 tip, float len, int rgb, int glowRgb, float alpha) {
            // side is horizontal and perpendicular to the camera direction, falling back to +X
            // when the camera is straight above or below.
            Vec3 toCam = cam.subtract(tip);
            Vec3 side = new Vec3(-toCam.z, 0, toCam.x);
            if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);
            side = side.normalize();
            Vec3 upv = new Vec3(0, 1, 0);
            // The guard sits 75% up from the tip, where the blade is widest at 9% of its length on
            // each side.
            Vec3 guard = tip.add(upv.scale(len * 0.75));
            Vec3 top = tip.add(upv.scale(len));
            float w = len * 0.09F;
            quad(tip, guard.add(side.scale(w)), top, guard.subtract(side.scale(w)), argb(rgb, alpha));
            // The glow core is inset 5% at both ends and is 40% as wide.
            quad(tip.add(upv.scale(len * 0.05)), guard.add(side.scale(w * 0.4)),
                    top.subtract(upv.scale(len * 0.05)), guard.subtract(side.scale(w * 0.4)), argb(glowRgb, alpha));
            Vec3 g = side.scale(len * 0.22);
            Vec3 gh = upv.scale(len * 0.025);
            // Crossguard bar spanning 0.44·len across and 0.05·len tall.
            quad(guard.add(g).add(gh), guard.add(g).subtract(gh), guard.subtract(g).subtract(gh), guard.subtract(g).add(gh), argb(rgb, alpha));
        }

        /**
         * Rotating camera-facing square outline with a smaller white square inside.
         */
        void frame(Vec3 c, float half, float rot, int rgb, float alpha) {
            if (half <= 0.01F) return;
            // The camera's left and up axes, rotated by rot within the screen plane.
            Vec3 a = left.scale(Math.cos(rot)).add(up.scale(Math.sin(rot)));
            Vec3 b = up.scale(Math.cos(rot)).subtract(left.scale(Math.sin(rot)));
            Vec3[] corners = {
                    c.add(a.scale(half)).add(b.scale(half)),
                    c.subtract(a.scale(half)).add(b.scale(half)),
                    c.subtract(a.scale(half)).subtract(b.scale(half)),
                    c.add(a.scale(half)).subtract(b.scale(half))
            };
            // Outline thickness is 12% of the half-size, at least 0.04.
            float th = Math.max(0.04F, half * 0.12F);
            for (int i = 0; i < 4; i++) strip(corners[i], corners[(i + 1) % 4], th, rgb, alpha);
            float inner = half * 0.55F;
            for (int i = 0; i < 4; i++) {
                // Inner corners are pulled toward the centre to 55% of the outer square.
                Vec3 m1 = c.add(corners[i].subtract(c).scale(inner / half));
                Vec3 m2 = c.add(corners[(i + 1) % 4].subtract(c).scale(inner / half));
                strip(m1, m2, th * 0.5F, 0xFFFFFF, alpha * 0.8F);
            }
        }

        /**
         * A procedural city of boxes that descends into place and then fades.
         */
        void city(Vec3 ground, float radius, int seed, float t, int rgb) {
            // rise eases over the first 55% of life, lowering the city from 14 blocks up to the
            // ground; alpha holds at 0.55, then falls to 0.
            float rise = ShapeFxRenderer.ease(Math.min(1F, t / 0.55F));
            float fade = t < 0.55F ? 0.55F : 0.55F * (1F - (t - 0.55F) / 0.45F);
            double baseY = ground.y + (1F - rise) * 14.0;
            float step = 1.6F;
            // Grid spacing is 1.6, and cells outside the radius are skipped; radius 5 gives n 3, a
            // 7×7 grid.
            int n = (int) (radius / step);
            for (int ix = -n; ix <= n; ix++) {
                for (int iz = -n; iz <= n; iz++) {
                    double ox = ix * step, oz = iz * step;
                    if (ox * ox + oz * oz > radius * radius) continue;
                    // The cell index is distinct for grid offsets from -64 to 66.
                    int cell = (ix + 64) * 131 + (iz + 64);
                    if (hash(seed, cell) > 0.62D) continue; // ~62% of cells get a spire
                    // Height is 1 plus up to 6.5 at the centre, tapering to up to 2.5 at the edge.
                    double h = (1.0 + hash(seed, cell + 5000) * (2.5 + 4.0 * (1.0 - Math.sqrt(ox * ox + oz * oz) / radius)));
                    // Half-width falls between 0.45 and 0.7.
                    float hw = (float) (0.45 + hash(seed, cell + 9000) * 0.25);
                    Vec3 c = new Vec3(ground.x + ox, baseY + h * 0.5, ground.z + oz);
                    box(c, hw, (float) (h * 0.5), rgb, fade);
                    // bright tip
                    box(c.add(0, h * 0.5, 0), hw * 0.6F, 0.05F, 0xFFFFFF, fade);
                }
            }
        }
    }
}
