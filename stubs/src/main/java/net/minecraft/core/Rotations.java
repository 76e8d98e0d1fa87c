// Stand-in for Minecraft 1.21.1: armor-stand pose angles.
package net.minecraft.core;

public class Rotations {
    protected final float x, y, z;
    /**
     * Angles are stored as given in this stub, unlike Minecraft, which wraps each one modulo 360
     * and turns NaN or infinite values into 0.
     */
    public Rotations(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && r.x == x && r.y == y && r.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
}
