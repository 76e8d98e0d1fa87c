package com.lanletix.sealedsouls.vfx;

import com.lanletix.sealedsouls.network.ShapeFxPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Helpers for the server→client <b>shape effects</b> ({@link ShapeFxPacket}). Each call emits
 * a single packet to the players near the effect; nothing server-side runs beyond the send.
 */
public final class ShapeFx {
    private static final double SEND_RADIUS = 48.0;

    public static final byte HOOP_ARC = 0;
    public static final byte HOOP_ORBIT = 1;
    public static final byte STAR = 2;
    public static final byte CUBES = 3;
    public static final byte FLOWER = 4;
    public static final byte SWORD = 5;
    public static final byte CITY = 6;
    public static final byte BIG_CUBE = 7;
    public static final byte PILLAR = 8;
    public static final byte LOCK = 9;
    public static final byte LANTERN = 10;
    public static final byte RING = 11;
    public static final byte BEAM = 12;
    public static final byte CUBE_SHOT = 13;
    public static final byte HOOP_SLASH = 14;
    public static final byte CUBE_CAGE = 15;
    public static final byte HOOP_WHEEL = 16;
    public static final byte HOOP_CURVE = 17;

    private ShapeFx() {}

    private static void send(ServerLevel level, byte kind, Vec3 a, Vec3 b, float p, float q,
                             int rgb, int rgb2, int life, int delay) {
        send(level, kind, a, b, p, q, 0f, rgb, rgb2, life, delay);
    }

    private static void send(ServerLevel level, byte kind, Vec3 a, Vec3 b, float p, float q, float s,
                             int rgb, int rgb2, int life, int delay) {
        ShapeFxPacket packet = new ShapeFxPacket(kind,
                a.x, a.y, a.z, b.x, b.y, b.z, p, q, s, rgb, rgb2,
                (byte) Mth.clamp(life, 1, 127), (byte) Mth.clamp(delay, 0, 127));
        PacketDistributor.sendToPlayersNear(level, null, a.x, a.y, a.z, SEND_RADIUS, packet);
    }

    /** A hoop arcing from {@code from} to {@code to}, lifted by {@code lift}. */
    public static void hoopArc(ServerLevel level, Vec3 from, Vec3 to, float lift, float size,
                               int trailRgb, int hoopRgb, int life, int delay) {
        hoopArc(level, from, to, lift, size, 0f, trailRgb, hoopRgb, life, delay);
    }

    /**
     * Like {@link #hoopArc(ServerLevel, Vec3, Vec3, float, float, int, int, int, int)} with a
     * trail of {@code trailWidth}.
     */
    public static void hoopArc(ServerLevel level, Vec3 from, Vec3 to, float lift, float size,
                               float trailWidth, int trailRgb, int hoopRgb, int life, int delay) {
        send(level, HOOP_ARC, from, to, lift, size, trailWidth, trailRgb, hoopRgb, life, delay);
    }

    /** A hoop flying from {@code from} to {@code to} on a curve bent by {@code side} and {@code lift}. */
    public static void hoopCurve(ServerLevel level, Vec3 from, Vec3 to, float side, float lift,
                                 float size, int trailRgb, int hoopRgb, int life, int delay) {
        send(level, HOOP_CURVE, from, to, lift, side, size, trailRgb, hoopRgb, life, delay);
    }

    /**
     * A hoop following a slash: {@code pivot} and {@code forward} as for the ribbon slash, the
     * plane normal sent as an angle ({@link #encodeNormal}); {@code mirror} sends the radius
     * negated.
     */
    public static void hoopSlash(ServerLevel level, Vec3 pivot, Vec3 forward, Vec3 normal,
                                 float radius, boolean mirror, float size,
                                 int trailRgb, int hoopRgb, int life, int delay) {
        send(level, HOOP_SLASH, pivot, forward, mirror ? -radius : radius,
                encodeNormal(forward, normal), size, trailRgb, hoopRgb, life, delay);
    }

    /** {@code normal} → radians in the (up, right-of-forward) plane; {@link #decodeNormal} inverts it
     *  for normals lying in that plane. */
    public static float encodeNormal(Vec3 forward, Vec3 normal) {
        Vec3[] axes = normalAxes(forward);
        return (float) Math.atan2(normal.dot(axes[1]), normal.dot(axes[0]));
    }

    /** The inverse: radians in the (up, right-of-forward) plane → a unit normal. */
    public static Vec3 decodeNormal(Vec3 forward, float angle) {
        Vec3[] axes = normalAxes(forward);
        return axes[0].scale(Math.cos(angle)).add(axes[1].scale(Math.sin(angle)));
    }

    /** The plane frame around {@code forward}: {up, right}. */
    private static Vec3[] normalAxes(Vec3 forward) {
        Vec3 f = forward.normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        return new Vec3[]{up, right};
    }

    /**
     * A hoop orbiting {@code center} at {@code radius}, starting at angle {@code startRad},
     * looping {@code turns} times and rising {@code rise} blocks.
     */
    public static void hoopOrbit(ServerLevel level, Vec3 center, float radius, float size,
                                 double startRad, double turns, double rise,
                                 int trailRgb, int hoopRgb, int life, int delay) {
        send(level, HOOP_ORBIT, center, new Vec3(startRad, turns, rise), radius, size, 0f, trailRgb, hoopRgb, life, delay);
    }

    /** A star at {@code at}. */
    public static void star(ServerLevel level, Vec3 at, float length, float size, int rgb, int life, int delay) {
        send(level, STAR, at, at, length, size, rgb, 0xFFFFFF, life, delay);
    }

    /** A burst of {@code count} cubes around {@code at}. */
    public static void cubes(ServerLevel level, Vec3 at, float radius, int count, int rgb, int life, int delay) {
        send(level, CUBES, at, at, radius, count, rgb, rgb, life, delay);
    }

    /** A flower on the ground with {@code petals} petals around a {@code coreRgb} core. */
    public static void flower(ServerLevel level, Vec3 ground, float radius, int petals, int rgb, int coreRgb, int life, int delay) {
        send(level, FLOWER, ground, ground, radius, petals, rgb, coreRgb, life, delay);
    }

    /** A sword at {@code sky} above {@code ground}; {@code size} scales it. */
    public static void sword(ServerLevel level, Vec3 sky, Vec3 ground, float size,
                             int rgb, int glowRgb, int life, int delay) {
        send(level, SWORD, sky, ground, size, 0f, rgb, glowRgb, life, delay);
    }

    /** A city cluster on {@code ground} — {@code radius} sets the width, {@code seed} the buildings. */
    public static void city(ServerLevel level, Vec3 ground, float radius, int seed,
                            int rgb, int life, int delay) {
        send(level, CITY, ground, ground, radius, seed, rgb, 0xFFFFFF, life, delay);
    }

    /** A big cube going from {@code above} to {@code impact}, of edge {@code size}. */
    public static void bigCube(ServerLevel level, Vec3 above, Vec3 impact, float size,
                               int rgb, int life, int delay) {
        send(level, BIG_CUBE, above, impact, size, 0f, rgb, 0xFFFFFF, life, delay);
    }

    /** A pillar on {@code ground} — {@code height} its length, {@code width} its thickness. */
    public static void pillar(ServerLevel level, Vec3 ground, float height, float width,
                              int rgb, int life, int delay) {
        send(level, PILLAR, ground, ground, height, width, rgb, 0xFFFFFF, life, delay);
    }

    /** A lock at {@code at}, {@code size} scaling it; {@code collapse} selects the collapsing variant. */
    public static void lock(ServerLevel level, Vec3 at, float size, boolean collapse,
                            int rgb, int life, int delay) {
        send(level, LOCK, at, at, size, collapse ? 1f : 0f, rgb, 0xFFFFFF, life, delay);
    }

    /** A lantern at {@code at}; {@code height} sets its length. */
    public static void lantern(ServerLevel level, Vec3 at, float height, int rgb, int life, int delay) {
        send(level, LANTERN, at, at, height, 0f, rgb, 0xFFD27A, life, delay);
    }

    /** A ring on the ground growing {@code fromRadius→toRadius}. */
    public static void ring(ServerLevel level, Vec3 ground, float fromRadius, float toRadius,
                            int rgb, int life, int delay) {
        send(level, RING, ground, ground, toRadius, fromRadius, rgb, rgb, life, delay);
    }

    /** A beam from {@code from} to {@code to} of {@code width}. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, float width, int rgb, int life, int delay) {
        send(level, BEAM, from, to, width, 0f, rgb, 0xFFFFFF, life, delay);
    }

    /**
     * A cage of {@code count} cubes around {@code center}. {@code size} is each cube's edge,
     * {@code radius} the cage radius.
     */
    public static void cubeCage(ServerLevel level, Vec3 center, float radius, int count, float size,
                                int rgb, int life, int delay) {
        send(level, CUBE_CAGE, center, center, radius, count, size, rgb, 0xFFFFFF, life, delay);
    }

    /**
     * A wheel of {@code count} hoops around {@code center}, oriented by the horizontal part of
     * {@code facing} (+Z if it has none). {@code size} is each hoop's size, {@code radius} the
     * wheel radius, {@code turns} its turns.
     */
    public static void hoopWheel(ServerLevel level, Vec3 center, Vec3 facing, float radius,
                                 int count, float size, double turns, int trailRgb, int hoopRgb,
                                 int life, int delay) {
        Vec3 f = new Vec3(facing.x, 0, facing.z);
        if (f.lengthSqr() < 1.0E-4) f = new Vec3(0, 0, 1);
        send(level, HOOP_WHEEL, center, new Vec3(f.normalize().x, turns, f.normalize().z), radius, count, size,
                trailRgb, hoopRgb, life, delay);
    }

    /** A volley of {@code count} cubes from {@code from} to {@code to}. */
    public static void cubeShot(ServerLevel level, Vec3 from, Vec3 to, int count,
                                int rgb, int life, int delay) {
        send(level, CUBE_SHOT, from, to, 0.18f, count, rgb, 0xFFFFFF, life, delay);
    }
}
