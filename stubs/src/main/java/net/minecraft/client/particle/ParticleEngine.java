// Stand-in for Minecraft 1.21.1: particle providers and the live particles (ticked, never drawn)
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    /**
     * One cap for all live particles together, and the oldest is dropped when it is reached; the
     * game keeps a much larger cap per render type.
     */
    private static final int MAX_PARTICLES = 2000;
    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();

    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A sprite set with one blank sprite named after the particle type. */
    static SpriteSet spritesFor(ParticleType<?> type) {
        // Every type gets this same single sprite for age-based and random picks; the game loads
        // each type's sprite set from its particle definition.
        ResourceLocation id = ResourceLocation.withDefaultNamespace("particle");
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES, id);
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) { return sprite; }

            @Override
            public TextureAtlasSprite get(RandomSource random) { return sprite; }
        };
    }

    public static <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> reg) {
        PROVIDERS.put(type, reg.create(spritesFor(type)));
    }

    public static <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        SpriteSet set = spritesFor(type);
        PROVIDERS.put(type, (ParticleProvider<T>) (t, level, x, y, z, xd, yd, zd) -> {
            TextureSheetParticle p = sprite.createParticle(t, level, x, y, z, xd, yd, zd);
            if (p != null) p.pickSprite(set);
            return p;
        });
    }

    public static boolean hasProvider(ParticleType<?> type) { return PROVIDERS.containsKey(type); }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** Creates the particle through its registered provider (none registered: no particle). */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd,
                                                             double yd, double zd) {
        if (level == null) return null;
        ParticleProvider<T> provider = (ParticleProvider<T>) PROVIDERS.get(options.getType());
        if (provider == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    public void add(Particle p) {
        if (particles.size() >= MAX_PARTICLES) particles.remove(0);
        // Added at once here; the game queues new particles and adds them on the next tick.
        particles.add(p);
    }

    public void tick() {
        List<Particle> copy = new ArrayList<>(particles);
        for (Particle p : copy) {
            p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    public int countParticles() { return particles.size(); }

    public void clearParticles() { particles.clear(); }
}
