package com.lanletix.sealedsouls.vfx;

import com.lanletix.sealedsouls.network.PhantomStrikePacket;
import com.lanletix.sealedsouls.network.RibbonSlashPacket;
import com.lanletix.sealedsouls.network.SilhouettePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Helpers for aiming the client ribbon slash/crescent ({@code RibbonSlashPacket}), soul
 * silhouettes ({@code SilhouettePacket}) and phantom strikes ({@code PhantomStrikePacket}).
 * <p>
 * Each helper builds the geometry (pivot, forward, plane normal) on the server and emits a
 * packet to the players near the effect; nothing else happens server-side beyond the send.
 */
public final class RibbonUtil {
    /** Players within this distance of the effect receive the packet. */
    private static final double SEND_RADIUS = 48.0;
    /** No-edge sentinel for the {@code edgeRgb} arg. */
    public static final int NO_EDGE = -1;
    /** The {@code template} for the crescent (the default). */
    public static final byte ARC = 0;
    /** The {@code template} for a heavier slash. */
    public static final byte HEAVY = 1;
    /** Fraction of the radius that {@link #cutBasis} places the pivot behind the cut center. */
    private static final double ARC_VISUAL_CENTER = 0.75;

    // Silhouette {@code pose} ids.
    /** No authored pose: the model's own animation drives the body. */
    public static final byte POSE_CAPTURED = 0;
    /** Crouched frog pose. */
    public static final byte POSE_FROG = 1;
    /** Throwing pose. */
    public static final byte POSE_THROW = 2;
    /** Ground punch pose. */
    public static final byte POSE_GROUND_PUNCH = 3;
    /** Casting pose. */
    public static final byte POSE_CAST = 4;
    /** Standing combat stance. */
    public static final byte POSE_STANCE = 5;
    /** Landing pose. */
    public static final byte POSE_LANDING = 6;
    /** Blocking pose. */
    public static final byte POSE_BLOCK = 7;

    // Silhouette {@code motion} ids — how the ghost moves on its way out.
    /** No motion. */
    public static final byte MOTION_NONE = 0;
    /** Pulses. */
    public static final byte MOTION_PULSE = 1;
    /** Rises. */
    public static final byte MOTION_RISE = 2;
    /** Floats upward. */
    public static final byte MOTION_FLOAT_UP = 3;
    /** Slams in onto {@code at}. */
    public static final byte MOTION_SLAM_IN = 4;
    /** Glitches in place. */
    public static final byte MOTION_GLITCH = 5;

    /** Extra distance beyond the target's half width at which a phantom strike stands. */
    private static final double PHANTOM_STRIKE_GAP = 1.1;

    private RibbonUtil() {}

    /**
     * Send a raw slash with explicit pivot/plane geometry (for handcrafted directions).
     * {@code life} is clamped to 1..127 and {@code delay} to 0..127 ticks.
     *
     * @param forward direction of the blade from the pivot
     * @param normal  normal of the plane the blade sweeps in
     */
    public static void slash(ServerLevel level, Vec3 pivot, Vec3 forward, Vec3 normal,
                             float radius, int rgb, int edgeRgb, byte template,
                             int life, int delay, boolean mirror) {
        RibbonSlashPacket packet = new RibbonSlashPacket(
                pivot.x, pivot.y, pivot.z,
                (float) forward.x, (float) forward.y, (float) forward.z,
                (float) normal.x, (float) normal.y, (float) normal.z,
                radius, rgb, edgeRgb, template,
                (byte) Mth.clamp(life, 1, 127), (byte) Mth.clamp(delay, 0, 127), mirror);
        PacketDistributor.sendToPlayersNear(level, null, pivot.x, pivot.y, pivot.z, SEND_RADIUS, packet);
    }

    /**
     * A swing centered on the player: pivot at chest height, forward along their facing, the
     * plane tilted by {@code tiltDeg} (see {@link #swingBasis}).
     */
    public static void swing(ServerPlayer player, float radius, float tiltDeg,
                             int rgb, int edgeRgb, int life, int delay, boolean mirror) {
        swing(player, ARC, radius, tiltDeg, rgb, edgeRgb, life, delay, mirror);
    }

    public static void swing(ServerPlayer player, byte template, float radius, float tiltDeg,
                             int rgb, int edgeRgb, int life, int delay, boolean mirror) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Vec3[] b = swingBasis(player, tiltDeg);
        slash(level, b[0], b[1], b[2], radius, rgb, edgeRgb, template, life, delay, mirror);
    }

    /**
     * The shared pivot/forward/normal for a player swing (see {@link #swing}).
     * Returns {@code {pivot, forward, normal}}.
     */
    public static Vec3[] swingBasis(ServerPlayer player, float tiltDeg) {
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));         // horizontal look direction
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // Tilt the capture plane: 90 → vertical (flat frontal chop), 0 → horizontal (sideways), mid → diagonal.
        double tilt = tiltDeg * Mth.DEG_TO_RAD;
        Vec3 normal = new Vec3(0, 1, 0).scale(Math.cos(tilt)).add(right.scale(Math.sin(tilt)));
        Vec3 chest = player.position().add(0, player.getBbHeight() * 0.6, 0); // pivot at chest height
        return new Vec3[]{chest, fwd, normal};
    }

    /**
     * A slash placed around {@code center}: the plane faces {@code viewer} and the pivot is
     * stepped back from the center by {@link #ARC_VISUAL_CENTER} of the radius, opposite
     * the sweep direction. {@code angleDeg} aims the sweep within that plane.
     */
    public static void cutAt(ServerLevel level, Vec3 center, Vec3 viewer, float radius,
                             float angleDeg, int rgb, int edgeRgb, int life, int delay, boolean mirror) {
        cutAt(level, ARC, center, viewer, radius, angleDeg, rgb, edgeRgb, life, delay, mirror);
    }

    public static void cutAt(ServerLevel level, byte template, Vec3 center, Vec3 viewer,
                             float radius, float angleDeg, int rgb, int edgeRgb, int life, int delay,
                             boolean mirror) {
        Vec3[] b = cutBasis(center, viewer, radius, angleDeg);
        slash(level, b[0], b[1], b[2], radius, rgb, edgeRgb, template, life, delay, mirror);
    }

    /**
     * The pivot/forward/normal for a cut around {@code center} — the building block of
     * {@link #cutAt}. Returns {@code {pivot, forward, normal}}.
     *
     * @param center the point the cut is placed at
     * @param viewer orients the plane toward this point
     */
    public static Vec3[] cutBasis(Vec3 center, Vec3 viewer, float radius, float angleDeg) {
        Vec3 normal = viewer.subtract(center);
        if (normal.lengthSqr() < 1.0E-4) normal = new Vec3(0, 0, 1);
        normal = normal.normalize();
        Vec3 side = normal.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(normal).normalize();
        double a = angleDeg * Mth.DEG_TO_RAD;
        Vec3 forward = up.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
        // Step the pivot back from the center by ARC_VISUAL_CENTER of the radius.
        Vec3 pivot = center.subtract(forward.scale(radius * ARC_VISUAL_CENTER));
        return new Vec3[]{pivot, forward, normal};
    }

    /**
     * A horizontal slash sized to the ground distance between {@code from} and {@code to},
     * centered on their midpoint. Does nothing if the points are less than 0.5 apart.
     */
    public static void alongLine(ServerLevel level, Vec3 from, Vec3 to,
                                 int rgb, int edgeRgb, int life) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        double len = d.length();
        if (len < 0.5) return;                  // too short to carry an arc
        d = d.scale(1.0 / len);                 // along: ground direction of travel
        Vec3 side = new Vec3(-d.z, 0, d.x);     // off to one side of the path
        float radius = (float) (len / 1.75);    // chord sized so the curve reads the whole gap
        Vec3 mid = from.lerp(to, 0.5);
        // Pivot offset to the side of the midpoint; mirror picks the spin so the sweep runs along d.
        Vec3 pivot = mid.subtract(side.scale(radius * 0.48));
        boolean mirror = side.cross(new Vec3(0, 1, 0)).dot(d) < 0;
        slash(level, pivot, side, new Vec3(0, 1, 0), radius,
                rgb, edgeRgb, ARC, life, 0, mirror);
    }

    /**
     * A <b>ring</b> of {@code count} slashes pivoting on {@code center} on the horizontal
     * plane, their spokes evenly spaced; slash {@code k} is delayed by {@code k} ticks.
     *
     * @param startYawRad horizontal spin of the spokes (radians)
     */
    public static void ring(ServerLevel level, byte template, Vec3 center, float radius, int count,
                            int rgb, int edgeRgb, int life, double startYawRad) {
        for (int k = 0; k < count; k++) {
            double a = startYawRad + k * Math.PI * 2.0 / count;
            Vec3 fwd = new Vec3(-Math.sin(a), 0, Math.cos(a));   // horizontal outward spoke
            slash(level, center, fwd, new Vec3(0, 1, 0), radius,
                    rgb, edgeRgb, template, life, k, false);
        }
    }

    // ── Soul silhouettes (ghosts) ────────────────────────────────────────────────────────

    /**
     * A silhouette of {@code player} at {@code at}, facing their body yaw, with no pose and
     * either no motion or a pulse.
     *
     * @param life ticks the silhouette lives (clamped to 1..127)
     */
    public static void silhouette(ServerPlayer player, Vec3 at, int rgb, int life, boolean pulse) {
        silhouette(player, at, player.yBodyRot, rgb, NO_EDGE, life,
                POSE_CAPTURED, pulse ? MOTION_PULSE : MOTION_NONE);
    }

    /**
     * The full silhouette with a pose (ids: {@link #POSE_FROG}…) and a motion
     * (ids: {@link #MOTION_PULSE}…). {@code rgbTo} is a second tint; {@link #NO_EDGE} for none.
     */
    public static void silhouette(ServerPlayer player, Vec3 at, float yaw, int rgb, int rgbTo,
                                  int life, byte pose, byte motion) {
        if (!(player.level() instanceof ServerLevel level)) return;
        SilhouettePacket packet = new SilhouettePacket(player.getId(), at.x, at.y, at.z,
                yaw, rgb, rgbTo, (byte) Mth.clamp(life, 1, 127), pose, motion);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, SEND_RADIUS, packet);
    }

    /**
     * {@code count} silhouettes spaced along the line {@code from→to}, the later ones living
     * longer.
     */
    public static void dashTrail(ServerPlayer player, Vec3 from, Vec3 to,
                                 int count, int rgb, int life) {
        for (int i = 0; i < count; i++) {
            double k = count == 1 ? 0.0 : (double) i / (count - 1);   // start of the line → arrival
            Vec3 at = from.lerp(to, k);
            // Later copies live a beat longer, two ticks per step, with at least 2 ticks each.
            int copyLife = Math.max(2, life - (count - 1 - i) * 2);
            silhouette(player, at, rgb, copyLife, false);
        }
    }

    /**
     * A silhouette that follows the player: for {@code ticks} ticks, every {@code every}
     * ticks, a silhouette is spawned at the player's current position — as long as the
     * player is alive, connected and still in the same level.
     */
    public static void followTrail(ServerPlayer player, int ticks, int every, int rgb,
                                   int rgbTo, int life) {
        followTrail(player, ticks, every, rgb, rgbTo, life, () -> true);
    }

    /** Same, but spawning stops while {@code stillGoing} returns false. */
    public static void followTrail(ServerPlayer player, int ticks, int every, int rgb,
                                   int rgbTo, int life, BooleanSupplier stillGoing) {
        if (!(player.level() instanceof ServerLevel level)) return;
        VfxUtil.schedule(level, ticks + 1, (lvl, t) -> {
            if (t % every != 0) return;
            if (!player.isAlive() || player.hasDisconnected() || player.level() != lvl) return;
            if (!stillGoing.getAsBoolean()) return;   // aborted: stop spawning
            silhouette(player, player.position(), player.yBodyRot, rgb, rgbTo, life,
                    POSE_CAPTURED, MOTION_NONE);
        });
    }

    // ── Phantom strike (flash-step) ──────────────────────────────────────────────────────

    /**
     * A waypoint path for {@link #phantom}: each point is a feet position, a look target and
     * whether it is a strike. At most 16 points are kept; further ones are ignored.
     */
    public static final class PhantomPath {
        private final List<PhantomStrikePacket.Waypoint> points = new ArrayList<>();

        /** The starting point (not a strike). */
        public PhantomPath from(Vec3 feet, Vec3 look) {
            return add(feet, look, false);
        }

        /** A strike point beside {@code target}, on the side of {@code approach}, looking at its center. */
        public PhantomPath strike(LivingEntity target, Vec3 approach) {
            Vec3 c = target.getBoundingBox().getCenter();
            Vec3 dir = new Vec3(approach.x - c.x, 0, approach.z - c.z);
            if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1, 0, 0);
            dir = dir.normalize().scale(target.getBbWidth() * 0.5 + RibbonUtil.PHANTOM_STRIKE_GAP);
            return add(new Vec3(c.x + dir.x, target.getY(), c.z + dir.z), c, true);
        }

        /** A strike point at a fixed angle (degrees) around the target. */
        public PhantomPath strikeAround(LivingEntity target, double angleDeg) {
            double a = angleDeg * Mth.DEG_TO_RAD;
            Vec3 c = target.getBoundingBox().getCenter();
            return strike(target, c.add(-Math.sin(a), 0, Math.cos(a)));
        }

        /** A strike at an exact point. */
        public PhantomPath strikeAt(Vec3 feet, Vec3 look) {
            return add(feet, look, true);
        }

        /** A traveled point, no strike. */
        public PhantomPath to(Vec3 feet, Vec3 look) {
            return add(feet, look, false);
        }

        /** Number of points stored. */
        public int size() { return points.size(); }

        /** The last stored position, or {@link Vec3#ZERO} if the path is empty. */
        public Vec3 last() {
            return points.isEmpty() ? Vec3.ZERO : points.get(points.size() - 1).at();
        }

        private PhantomPath add(Vec3 feet, Vec3 look, boolean strike) {
            if (points.size() < 16) {
                points.add(new PhantomStrikePacket.Waypoint(feet, look, strike));
            }
            return this;
        }
    }

    /** Opens a fresh {@link PhantomPath}; chain the points, then {@link #phantom}. */
    public static PhantomPath path() { return new PhantomPath(); }

    /**
     * Sends a phantom of the player running along {@code path}, {@code ticksPerSegment}
     * (clamped to 1..20) ticks per segment. Paths with fewer than 2 points are not sent.
     */
    public static void phantom(ServerPlayer player, PhantomPath path, int ticksPerSegment,
                               int rgb, int edgeRgb) {
        phantom(player, path, ticksPerSegment, rgb, edgeRgb, false);
    }

    /** Same, optionally glitched. */
    public static void phantom(ServerPlayer player, PhantomPath path, int ticksPerSegment,
                               int rgb, int edgeRgb, boolean glitch) {
        if (!(player.level() instanceof ServerLevel level) || path.size() < 2) return;
        Vec3 at = path.points.get(0).at();
        PhantomStrikePacket packet = new PhantomStrikePacket(player.getId(), rgb, edgeRgb,
                (byte) Mth.clamp(ticksPerSegment, 1, 20), glitch,
                List.copyOf(path.points));
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, SEND_RADIUS, packet);
    }
}
