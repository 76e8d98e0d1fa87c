package com.lanletix.sealedsouls.accessory;

/**
 * Fixed artifact effects, each growing linearly with the artifact tier.
 */
public enum ArtifactEffect {

    VAMPIRISM_PHYSICAL(3.0, 0.6),
    VAMPIRISM_MAGIC(3.0, 0.6),
    MEDITATION(40.0, 4.0),
    STEADFAST(40.0, 4.0),
    DUAL_NATURE(5.0, 0.5),
    HUNTER(8.0, 1.0),
    EXECUTIONER(8.0, 1.0),
    LAST_STAND(10.0, 1.0),
    REFLECT(5.0, 1.0),
    MANA_SHIELD(10.0, 1.0),
    FURY(5.0, 0.6667),
    WHIRL(3.0, 0.5);

    private final double base;
    private final double step;

    ArtifactEffect(double base, double step) {
        this.base = base;
        this.step = step;
    }

    /** Effect strength at the given artifact tier (clamped to 1..16). */
    public double value(int tier) {
        int t = Math.max(1, Math.min(16, tier));
        return base + (t - 1) * step;
    }

    public String getNameKey() {
        return "artifact_effect.sealedsouls." + name().toLowerCase() + ".name";
    }

    public String getDescriptionKey() {
        return "artifact_effect.sealedsouls." + name().toLowerCase() + ".description";
    }

    /** The effect with the given name, or null if unknown. */
    public static ArtifactEffect byName(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            return ArtifactEffect.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
