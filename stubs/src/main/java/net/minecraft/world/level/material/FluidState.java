// Stand-in for Minecraft 1.21.1: fluid state of a block (empty, water or lava).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    public static final FluidState WATER = new FluidState("water");
    public static final FluidState LAVA = new FluidState("lava");
    private final String kind;
    private FluidState(String kind) { this.kind = kind; }
    public boolean isEmpty() { return kind == null; }
    /**
     * True for any water or lava; Minecraft's flowing fluid gives false.
     */
    public boolean isSource() { return kind != null; }
    public float getOwnHeight() { return kind == null ? 0.0f : 0.8888889f; }
    public boolean isWater() { return "water".equals(kind); }
    public boolean isLava() { return "lava".equals(kind); }
}
