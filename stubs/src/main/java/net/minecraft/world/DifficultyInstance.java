// Stand-in for Minecraft 1.21.1: local difficulty (plain).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Ignores time and moon values, which raise it in Minecraft.
        this.effective = base == Difficulty.PEACEFUL ? 0.0f : base.getId() * 0.75f;
    }
    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effective; }
    public boolean isHard() { return base == Difficulty.HARD; }
    public boolean isHarderThan(float f) { return effective > f; }
    public float getSpecialMultiplier() { return effective < 2.0f ? 0.0f : effective > 4.0f ? 1.0f : (effective - 2.0f) / 2.0f; }
}
