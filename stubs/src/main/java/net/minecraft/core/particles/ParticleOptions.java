// Stand-in for Minecraft 1.21.1: parameters of a particle (particles are not drawn).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
