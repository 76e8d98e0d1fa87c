package com.lanletix.sealedsouls.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class SakuraPetalParticle extends TextureSheetParticle {

    // The first four sprites carry most of the weight; the last one is
    // occasional variety.
    private static final int[] SPRITE_WEIGHTS = {26, 26, 22, 22, 4};
    private static final int WEIGHT_SUM;
    static {
        int sum = 0;
        for (int w : SPRITE_WEIGHTS) sum += w;
        WEIGHT_SUM = sum;
    }

    /** Size multiplier for the great orbiting petals. */
    private static final float BIG_PETAL_SIZE = 5.4F;

    private final float rotationSpeed;
    /** Great petals: hold a seat in the halo around the player instead of flying loose. */
    private final boolean orbiting;
    private final int orbitIndex;
    private final float swayPhase;
    private final float swayStrength;

    protected SakuraPetalParticle(ClientLevel level, double x, double y, double z,
                                  double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet) {
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, 1.0F, false);
    }

    protected SakuraPetalParticle(ClientLevel level, double x, double y, double z,
                                  double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet,
                                  float sizeScale, boolean orbiting) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.xd = xSpeed;
        this.yd = ySpeed;
        this.zd = zSpeed;

        // Petal size: 0.06-0.11, scaled by sizeScale.
        this.quadSize = (0.06F + this.random.nextFloat() * 0.05F) * sizeScale;
        setSize(0.08F, 0.08F);
        // Falling petals decay after ~1–2 s. Great petals live for the whole
        // form; they are despawned from the orbit loop below once it ends.
        this.lifetime = orbiting ? 20_000 : 24 + this.random.nextInt(22);
        this.gravity = orbiting ? 0.0F : 0.012F;
        this.hasPhysics = false;
        this.alpha = 1.0F;
        this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
        this.oRoll = this.roll;
        this.rotationSpeed = orbiting ? 0.004F : (this.random.nextFloat() - 0.5F) * 0.012F;
        this.swayPhase = this.random.nextFloat() * ((float) Math.PI * 2.0F);
        this.swayStrength = orbiting ? 0.0F : 0.006F + this.random.nextFloat() * 0.01F;

        // For great petals the spawner passes the orbit slot index in xSpeed.
        this.orbiting = orbiting;
        this.orbitIndex = orbiting ? (int) Math.round(xSpeed) : 0;
        if (orbiting) {
            this.xd = this.yd = this.zd = 0.0;
        }

        setSprite(spriteSet.get(pickSprite(this.random), SPRITE_WEIGHTS.length - 1));
    }

    /** Weighted draw against SPRITE_WEIGHTS. */
    private static int pickSprite(RandomSource random) {
        int roll = random.nextInt(WEIGHT_SUM);
        for (int i = 0; i < SPRITE_WEIGHTS.length; i++) {
            roll -= SPRITE_WEIGHTS[i];
            if (roll < 0) return i;
        }
        return 0;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Always full bright.
        return 0xF000F0;
    }

    @Override
    public void tick() {
        if (this.orbiting) {
            tickOrbit();
            return;
        }
        super.tick();
        float lifeLeft = 1.0F - (float) this.age / this.lifetime;
        this.alpha = Math.min(1.0F, lifeLeft * 3.0F);   // fade out over the last third
        this.oRoll = this.roll;
        this.roll += this.rotationSpeed;
        // Blowing-in-the-wind drift on top of the flight velocity, damped each tick.
        float t = this.age * 0.25F + this.swayPhase;
        this.xd += Math.cos(t) * this.swayStrength;
        this.zd += Math.sin(t * 0.85F) * this.swayStrength;
        this.xd *= 0.96;
        this.zd *= 0.96;
    }

    /**
     * Wheels the halo around the local player. Each petal owns a fixed seat
     * (fixed radius, height and angular offset); only its angle advances, so
     * the ring turns as one body oriented to the player's view.
     */
    private void tickOrbit() {
        // Positions are set directly each tick, so sync the previous position first.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !PetalFormClient.isActive() || this.age++ >= this.lifetime) {
            remove();
            return;
        }
        this.oRoll = this.roll;
        this.roll += this.rotationSpeed;
        double angle = age / 200.0 * Math.PI * 2.0 + orbitIndex * (Math.PI * 2.0 / PetalFormClient.ORBIT_COUNT);
        // Right/up axes from the player's facing, so the halo turns with the view.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.normalize();
        Vec3 up = right.cross(look).normalize();

        Vec3 center = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        // Rings of 3, stacked high/centre/low and stepped trailing back along the look axis.
        int layer = orbitIndex % 3;
        double height = (layer - 1) * 0.75;
        double radius = PetalFormClient.ORBIT_RADIUS * (layer == 1 ? 1.0 : 0.78);
        double trail = -0.45 * ((orbitIndex / 3) % 3);
        Vec3 offset = right.scale(Math.cos(angle) * radius)
            .add(up.scale(Math.sin(angle) * radius))
            .add(new Vec3(0.0, height, 0.0))
            .add(look.scale(trail));
        Vec3 target = center.add(offset);
        this.setPos(target.x, target.y, target.z);
    }

    /** Great orbiting petals: the same sprites, scaled up. */
    public static class BigProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public BigProvider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new SakuraPetalParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, BIG_PETAL_SIZE, true);
        }
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new SakuraPetalParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
        }
    }
}
