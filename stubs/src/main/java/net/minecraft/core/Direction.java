// Stand-in for Minecraft 1.21.1: the six axis directions.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * The six facings with their unit steps, axes and signs, plus helpers for rotation and yaw.
 */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE);

    private final int sx, sy, sz;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int sx, int sy, int sz, Axis axis, AxisDirection ad) {
        this.sx = sx; this.sy = sy; this.sz = sz; this.axis = axis; this.axisDirection = ad;
    }

    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public Vec3i getNormal() { return new Vec3i(sx, sy, sz); }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** The direction closest to the given vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (i) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }
    public float toYRot() {
        // UP and DOWN give 0 here, whereas Minecraft derives yaw from the 2D index, which is -1
        // for both, so it returns 270 for them.
        return switch (this) { case SOUTH -> 0f; case WEST -> 90f; case NORTH -> 180f; case EAST -> 270f; default -> 0f; };
    }

    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == ad) return d;
        throw new IllegalArgumentException("No such direction: " + ad + " " + axis);
    }

    public enum Axis implements StringRepresentable {
        X, Y, Z;
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements java.util.function.Predicate<Direction>, Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        @Override public boolean test(Direction d) { return d != null && java.util.Arrays.asList(faces).contains(d); }
        @Override public java.util.Iterator<Direction> iterator() { return java.util.Arrays.asList(faces).iterator(); }
        public java.util.stream.Stream<Direction> stream() { return java.util.Arrays.stream(faces); }
    }
}
