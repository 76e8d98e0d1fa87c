// Stand-in for Minecraft 1.21.1: snowflake particle
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class SnowflakeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    protected SnowflakeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                SpriteSet sprites) {
        super(level, x, y, z);
        this.gravity = 0.225F;
        this.friction = 1.0F;
        this.sprites = sprites;
        this.xd = xd + (Math.random() * 2.0 - 1.0) * 0.05F;
        this.yd = yd + (Math.random() * 2.0 - 1.0) * 0.05F;
        this.zd = zd + (Math.random() * 2.0 - 1.0) * 0.05F;
        this.quadSize = 0.1F * (random.nextFloat() * random.nextFloat() + 1.0F);
        this.lifetime = (int) (16.0 / (Math.random() * 0.8 + 0.2)) + 2;
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }

    @Override
    public void tick() {
        super.tick();
        setSpriteFromAge(sprites);
        xd *= 0.95F;
        yd *= 0.9F;
        zd *= 0.95F;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            SnowflakeParticle p = new SnowflakeParticle(level, x, y, z, xd, yd, zd, sprites);
            p.setColor(0.923F, 0.964F, 0.999F);
            return p;
        }
    }
}
