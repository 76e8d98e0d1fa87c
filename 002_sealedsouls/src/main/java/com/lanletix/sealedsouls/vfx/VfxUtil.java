package com.lanletix.sealedsouls.vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side VFX primitives: rings, lines, bolts, helices, bursts, columns and
 * multi-tick shockwave/telegraph pulses driven by {@link #schedule}.
 */
public final class VfxUtil {

    /** Particles per block along rings, lines, helices and columns. */
    public static final double POINTS_PER_BLOCK = 3.0D;

    private VfxUtil() {}

    public static DustParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(new Vector3f((rgb >> 16 & 255) / 255.0F,
                (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F), size);
    }

    public static DustColorTransitionOptions dustFade(int fromRgb, int toRgb, float size) {
        return new DustColorTransitionOptions(vec(fromRgb), vec(toRgb), size);
    }

    private static Vector3f vec(int rgb) {
        return new Vector3f((rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F);
    }

    /** A flat ring of {@code particle} particles at {@code radius} around {@code center}. */
    public static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle) {
        int points = Math.max(8, (int) Math.ceil(Math.PI * 2.0D * radius * POINTS_PER_BLOCK));
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2.0D * i / points;
            level.sendParticles(particle, center.x + Math.cos(a) * radius, center.y,
                    center.z + Math.sin(a) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * A ring whose particles are sent with an outward velocity (count 0, so the offset acts as
     * the direction). {@code speed} scales that velocity.
     */
    public static void ringBurst(ServerLevel level, Vec3 center, double radius,
            ParticleOptions particle, double speed) {
        int points = Math.max(8, (int) Math.ceil(Math.PI * 2.0D * radius * POINTS_PER_BLOCK));
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2.0D * i / points;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            level.sendParticles(particle, center.x + cx * radius, center.y, center.z + cz * radius,
                    0, cx, 0.05D, cz, speed);
        }
    }

    /** A straight line of {@code particle} particles between two points. */
    public static void line(ServerLevel level, Vec3 a, Vec3 b, ParticleOptions particle) {
        double len = a.distanceTo(b);
        int points = Math.max(2, (int) Math.ceil(len * POINTS_PER_BLOCK));
        for (int i = 0; i <= points; i++) {
            Vec3 p = a.lerp(b, (double) i / points);
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * A jagged bolt between two points, re-rolled on every call. {@code jitter} is the size of
     * the random offset box applied to each interior knot, in blocks.
     */
    public static void zigzag(ServerLevel level, Vec3 a, Vec3 b, ParticleOptions particle, double jitter) {
        // About 1.5 segments per block, at least three.
        int segments = Math.max(3, (int) (a.distanceTo(b) * 1.5D));
        Vec3 prev = a;
        for (int i = 1; i <= segments; i++) {
            Vec3 next = a.lerp(b, (double) i / segments);
            // Jitter the interior knots only — the two ends stay pinned.
            if (i < segments) {
                next = next.add((level.random.nextDouble() - 0.5D) * jitter,
                        (level.random.nextDouble() - 0.5D) * jitter,
                        (level.random.nextDouble() - 0.5D) * jitter);
            }
            line(level, prev, next, particle);
            prev = next;
        }
    }

    /** An upward helix of {@code turns} turns around {@code base}. */
    public static void spiral(ServerLevel level, Vec3 base, double radius, double height,
            double turns, ParticleOptions particle) {
        int points = Math.max(12, (int) Math.ceil(turns * Math.PI * 2.0D * radius * POINTS_PER_BLOCK));
        for (int i = 0; i < points; i++) {
            double t = (double) i / points;
            double a = t * turns * Math.PI * 2.0D;
            level.sendParticles(particle, base.x + Math.cos(a) * radius, base.y + t * height,
                    base.z + Math.sin(a) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /** A one-shot burst at {@code at}. */
    public static void burst(ServerLevel level, Vec3 at, ParticleOptions particle, int count, double speed) {
        level.sendParticles(particle, at.x, at.y, at.z, count, 0.1D, 0.1D, 0.1D, speed);
    }

    /** A vertical column of particles rising {@code height} blocks from {@code base}. */
    public static void column(ServerLevel level, Vec3 base, double height, ParticleOptions particle) {
        int points = Math.max(4, (int) Math.ceil(height * POINTS_PER_BLOCK));
        for (int i = 0; i <= points; i++) {
            level.sendParticles(particle, base.x, base.y + height * i / points, base.z, 1, 0.08D, 0d, 0.08D, 0.0D);
        }
    }

    /** A ring expanding to {@code maxRadius} over {@code ticks}. */
    public static void shockwave(ServerLevel level, Vec3 center, double maxRadius, int ticks,
            ParticleOptions particle) {
        schedule(level, ticks, (lvl, t) ->
                ring(lvl, center, maxRadius * (t + 1) / (double) ticks, particle));
    }

    /**
     * The wind-up: an edge ring pulsing at {@code radius} plus an inner ring shrinking toward
     * the center over {@code ticks}.
     */
    public static void telegraph(ServerLevel level, Vec3 center, double radius, int ticks,
            ParticleOptions particle) {
        schedule(level, ticks, (lvl, t) -> {
            // Edge ring every 4 ticks.
            if (t % 4 == 0) ring(lvl, center, radius, particle);
            // Inner ring, shrinking over the wind-up.
            double left = 1.0D - (t + 1) / (double) ticks;
            if (t % 2 == 0 && left > 0.05D) {
                ring(lvl, center, radius * left, particle);
            }
        });
    }

    /**
     * Runs {@code step} for {@code ticks} ticks: the first one immediately, the rest once per
     * call of {@link #tickLevel} for the same dimension.
     */
    public static void schedule(ServerLevel level, int ticks, Step step) {
        if (ticks <= 0) return;
        step.run(level, 0);
        if (ticks > 1) {
            synchronized (TASKS) {
                TASKS.add(new Task(level.dimension(), ticks, step));
            }
        }
    }

    @FunctionalInterface
    public interface Step {
        void run(ServerLevel level, int tick);
    }

    private static final class Task {
        final ResourceKey<Level> dimension;
        final int total;
        int done = 1;
        final Step step;
        Task(ResourceKey<Level> dimension, int total, Step step) {
            this.dimension = dimension;
            this.total = total;
            this.step = step;
        }
    }

    private static final List<Task> TASKS = new ArrayList<>();

    /** Advances the scheduled steps of this level's dimension by one tick. */
    public static void tickLevel(ServerLevel level) {
        List<Task> due = new ArrayList<>();
        synchronized (TASKS) {
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.dimension != level.dimension()) continue;
                due.add(t);
                if (t.done + 1 >= t.total) it.remove();
            }
        }
        for (Task t : due) {
            t.step.run(level, t.done);
            t.done = Mth.clamp(t.done + 1, 0, t.total);
        }
    }
}
