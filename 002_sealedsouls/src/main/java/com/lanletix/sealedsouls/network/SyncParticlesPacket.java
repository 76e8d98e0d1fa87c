/*
 * Shows a named particle effect around one living entity: the entity id, an effect name and a
 * count travel through CODEC as int, UTF string and int in that fixed order. On receipt, handle
 * defers its work to the main thread, looks the entity up in the receiving player's level and
 * passes it to spawnParticles, which picks one spawn method by the effect name. Each spawn method
 * scatters particles at random offsets from the entity's feet, drawing every random value from the
 * entity's own random source. The only state the methods share is the constant soul dust option.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.SealedSouls;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3f;

/**
 * Network packet for syncing particle effects from server to client.
 */
public class SyncParticlesPacket implements CustomPacketPayload {

    /**
     * type() returns this key, so the payload is identified on the wire as
     * sealedsouls:sync_particles.
     */
    public static final Type<SyncParticlesPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_particles")
    );

    /**
     * Both lambdas delegate to the static methods below; encode and decode must keep the same
     * field order, or the reader would take bytes of one field as another.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncParticlesPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Network id of the target entity within the receiving level, resolved with level.getEntity in
     * handle.
     */
    private final int entityId;
    /**
     * Effect name matched in spawnParticles; an unknown name only logs a warning and spawns
     * nothing.
     */
    private final String particleType;
    /**
     * Loop count for the random effects; zero or a negative value makes those loops spawn nothing,
     * while ritual ignores it and summon still plays its sound.
     */
    private final int count;

    /**
     * Dust with colour components 0.5, 0.66, 0.23 on a 0 to 1 scale and size 1.0, reused by
     * eclipse, summon, ritual and legion.
     */
    private static final DustParticleOptions CORPSE_SOUL_DUST = 
        new DustParticleOptions(new Vector3f(0.5F, 0.66F, 0.23F), 1.0F);

    public SyncParticlesPacket(int entityId, String particleType, int count) {
        this.entityId = entityId;
        this.particleType = particleType;
        this.count = count;
    }

    /**
     * Reads fields in exactly the order encode writes them: id, name, count.
     */
    public static SyncParticlesPacket decode(FriendlyByteBuf buf) {
        return new SyncParticlesPacket(
                buf.readInt(),
                buf.readUtf(),
                buf.readInt()
        );
    }

    public static void encode(FriendlyByteBuf buf, SyncParticlesPacket packet) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.particleType);
        buf.writeInt(packet.count);
    }

    public int getEntityId() {
        return entityId;
    }

    public String getParticleType() {
        return particleType;
    }

    public int getCount() {
        return count;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * enqueueWork runs the body on the game's main thread instead of the network thread the
     * payload arrives on, so the level and its entities are read from the thread that owns them.
     */
    public static void handle(final SyncParticlesPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player().level();
            if (level == null) {
                return;
            }

            // getEntity gives null for an id not loaded in this level; the instanceof test then
            // fails too, so packets for missing or non-living entities are dropped without a
            // message.
            Entity entity = level.getEntity(packet.entityId);
            if (!(entity instanceof LivingEntity livingEntity)) {
                return;
            }

            spawnParticles(livingEntity, packet.particleType, packet.count);
        });
    }

    /**
     * height is half the bounding-box height, the body's midpoint above the feet; a 1.8-tall
     * entity gives 0.9. Only heal and eclipse use it, the rest sample the full height themselves.
     */
    private static void spawnParticles(LivingEntity entity, String type, int count) {
        Vec3 pos = entity.position();
        double height = entity.getBbHeight() / 2.0F;

        switch (type) {
            case "heal" -> spawnHealParticles(entity, pos, height, count);
            case "full_moon" -> spawnFullMoonParticles(entity, pos, height, count);
            case "eclipse" -> spawnEclipseParticles(entity, pos, height, count);
            case "frost" -> spawnFrostParticles(entity, pos, height, count);
            // Both names share one effect, including the summoning sound.
            case "raise_dead", "summon" -> spawnSummonParticles(entity, pos, height, count);
            case "explosion" -> spawnExplosionParticles(entity, pos, height, count);
            case "ritual" -> spawnRitualParticles(entity, pos, height, count);
            case "legion" -> spawnLegionParticles(entity, pos, height, count);
            // Unrecognised names are logged rather than thrown, so a bad name never interrupts the
            // queued work.
            default -> SealedSouls.LOGGER.warn("Unknown particle type: {}", type);
        }
    }

    private static void spawnHealParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Rising healing particles with end rod
        for (int i = 0; i < count; i++) {
            // Each offset is uniform in [-0.4, 0.4); Y adds height so the cloud centres on the
            // body midpoint rather than the feet.
            double offsetX = (entity.getRandom().nextDouble() - 0.5) * 0.8;
            double offsetZ = (entity.getRandom().nextDouble() - 0.5) * 0.8;
            double offsetY = (entity.getRandom().nextDouble() - 0.5) * 0.8 + height;

            double x = pos.x + offsetX;
            double y = pos.y + offsetY;
            double z = pos.z + offsetZ;

            double speedX = (entity.getRandom().nextDouble() - 0.5) * 0.2;
            // Vertical speed lies in [0.05, 0.20), so every end rod particle rises while drifting
            // sideways by at most 0.1 per axis.
            double speedY = entity.getRandom().nextDouble() * 0.15 + 0.05;
            double speedZ = (entity.getRandom().nextDouble() - 0.5) * 0.2;

            entity.level().addParticle(ParticleTypes.END_ROD, x, y, z, speedX, speedY, speedZ);
        }

        // Add some ring particles around the body
        for (int i = 0; i < count / 2; i++) {
            // The ring loop runs count / 2 times with integer division, so count 1 adds no ring
            // and count 5 runs twice, each pass adding two particles.
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // Ring distance lies in [0.3, 0.7); the paired particle uses 0.7 of it, so [0.21,
            // 0.49).
            double distance = 0.3 + entity.getRandom().nextDouble() * 0.4;
            
            double x = pos.x + Math.cos(angle) * distance;
            double z = pos.z + Math.sin(angle) * distance;
            double y = pos.y + height + (entity.getRandom().nextDouble() - 0.5) * 0.3;

            entity.level().addParticle(ParticleTypes.END_ROD, x, y, z, 
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                entity.getRandom().nextDouble() * 0.1 + 0.05,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );

            // Second particle a quarter turn further, on a tighter ring
            x = pos.x + Math.cos(angle + Math.PI / 2) * distance * 0.7;
            z = pos.z + Math.sin(angle + Math.PI / 2) * distance * 0.7;
            y = pos.y + height + (entity.getRandom().nextDouble() - 0.5) * 0.3;

            entity.level().addParticle(ParticleTypes.END_ROD, x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                entity.getRandom().nextDouble() * 0.1 + 0.05,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );
        }
    }

    private static void spawnFullMoonParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // End rod particles around the body for Full Moon
        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // Radius lies in [0.5, 1.5) and yOffset spans feet to top of the bounding box, giving
            // a loose column wider than the body.
            double radius = 0.5 + entity.getRandom().nextDouble() * 1.0;
            double yOffset = entity.getBbHeight() * entity.getRandom().nextDouble();

            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + yOffset;
            double z = pos.z + Math.sin(angle) * radius;

            entity.level().addParticle(ParticleTypes.END_ROD, x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.05,
                entity.getRandom().nextDouble() * 0.05 + 0.02,
                (entity.getRandom().nextDouble() - 0.5) * 0.05
            );
        }
    }

    private static void spawnEclipseParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // End rod + Corpse Soul particles for Eclipse
        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            double radius = 0.3 + entity.getRandom().nextDouble() * 0.8;
            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + height + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            double z = pos.z + Math.sin(angle) * radius;

            // nextBoolean splits the particles roughly half and half: end rods rise, while dust
            // sinks at a fixed -0.05.
            if (entity.getRandom().nextBoolean()) {
                entity.level().addParticle(ParticleTypes.END_ROD, x, y, z,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1,
                    entity.getRandom().nextDouble() * 0.1 + 0.05,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1
                );
            } else {
                entity.level().addParticle(CORPSE_SOUL_DUST, x, y, z,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1,
                    -0.05,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1
                );
            }
        }
    }

    private static void spawnFrostParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Snowflakes around the body for Frost
        if (!entity.level().isClientSide()) {
            return;
        }
        
        // Snowflakes are added only for a client-side level; ModParticles.SNOWFLAKE_1 is looked up
        // with get() for each particle.
        for (int i = 0; i < count; i++) {
            double x = pos.x + (entity.getRandom().nextDouble() - 0.5) * 0.8;
            // Y spans feet to top, so snow covers the whole body height within a 0.8-wide square.
            double y = pos.y + entity.getBbHeight() * entity.getRandom().nextDouble();
            double z = pos.z + (entity.getRandom().nextDouble() - 0.5) * 0.8;

            // Use our custom snowflake particles
            entity.level().addParticle(
                ModParticles.SNOWFLAKE_1.get(),
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                0.05 + entity.getRandom().nextDouble() * 0.05,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );
        }
    }

    /**
     * After the dust loop the evoker summon sound plays once at the feet, whatever the count, with
     * volume and pitch 1.0.
     */
    private static void spawnSummonParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Corpse Soul particles for summoning
        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // Radius lies in [0.5, 1.3), so the dust keeps off the body's centre.
            double radius = 0.5 + entity.getRandom().nextDouble() * 0.8;
            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + entity.getBbHeight() * entity.getRandom().nextDouble();
            double z = pos.z + Math.sin(angle) * radius;

            entity.level().addParticle(
                CORPSE_SOUL_DUST,
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                entity.getRandom().nextDouble() * 0.1 + 0.05,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );
        }

        // Evocation sound for summoning
        entity.level().playSound(null, pos.x, pos.y, pos.z, 
            SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Radius lies in [0.5, 2.5); horizontal velocity reuses the same angle at 0.2, so each smoke
     * puff moves straight outward from the entity.
     */
    private static void spawnExplosionParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Smoke pushed outward from the body
        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            double radius = 0.5 + entity.getRandom().nextDouble() * 2.0;
            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + entity.getBbHeight() * entity.getRandom().nextDouble();
            double z = pos.z + Math.sin(angle) * radius;

            entity.level().addParticle(
                ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                x, y, z,
                Math.cos(angle) * 0.2,
                entity.getRandom().nextDouble() * 0.1 + 0.05,
                Math.sin(angle) * 0.2
            );
        }

        // Add some explosion particles
        for (int i = 0; i < count / 2; i++) {
            // The second loop runs count / 2 times, placing explosion puffs within a 1.0-wide
            // square around the feet.
            double x = pos.x + (entity.getRandom().nextDouble() - 0.5) * 1.0;
            double y = pos.y + entity.getBbHeight() * entity.getRandom().nextDouble();
            double z = pos.z + (entity.getRandom().nextDouble() - 0.5) * 1.0;

            entity.level().addParticle(
                ParticleTypes.EXPLOSION,
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.2,
                entity.getRandom().nextDouble() * 0.1,
                (entity.getRandom().nextDouble() - 0.5) * 0.2
            );
        }
    }

    /**
     * Ignores count: three rings of 16 points give 48 dust particles, plus 10 dragon breath
     * particles, 58 in total per call.
     */
    private static void spawnRitualParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Ritual summoning circle: three rings near the ground
        int circlePoints = 16;
        for (int ring = 0; ring < 3; ring++) {
            // Rings have radii 1.0, 1.8 and 2.6 at heights 0.2, 0.5 and 0.8; each ring's angles
            // are shifted by ring * 0.5 radians, so ring 1, point 4 sits at 2π/16·4 + 0.5 ≈ 2.07.
            double radius = 1.0 + ring * 0.8;
            for (int i = 0; i < circlePoints; i++) {
                double angle = (Math.PI * 2 / circlePoints) * i + (ring * 0.5);
                double x = pos.x + Math.cos(angle) * radius;
                double z = pos.z + Math.sin(angle) * radius;
                double y = pos.y + 0.2 + ring * 0.3;
                
                // Corpse soul particles forming the circle
                entity.level().addParticle(
                    CORPSE_SOUL_DUST,
                    x, y, z,
                    Math.cos(angle) * 0.05,
                    0.05, // Rise up
                    Math.sin(angle) * 0.05
                );
            }
        }

        // Particles rising in the center
        for (int i = 0; i < 10; i++) {
            // Breath particles start within a 0.5-wide box centred 0.5 above the feet and all rise
            // at 0.1.
            double x = pos.x + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            double y = pos.y + 0.5 + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            double z = pos.z + (entity.getRandom().nextDouble() - 0.5) * 0.5;

            entity.level().addParticle(
                ParticleTypes.DRAGON_BREATH,
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                0.1,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );
        }
    }

    private static void spawnLegionParticles(LivingEntity entity, Vec3 pos, double height, int count) {
        // Legion swarm: souls scattered around the entity near the ground
        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // Radius lies in [0.5, 3.5), the widest spread of any effect, while Y stays within 0.2
            // to 0.7 of the ground.
            double radius = 0.5 + entity.getRandom().nextDouble() * 3.0;
            double x = pos.x + Math.cos(angle) * radius;
            double z = pos.z + Math.sin(angle) * radius;
            double y = pos.y + 0.2 + entity.getRandom().nextDouble() * 0.5;

            // Corpse soul particles
            entity.level().addParticle(
                CORPSE_SOUL_DUST,
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                entity.getRandom().nextDouble() * 0.1 + 0.05,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );

            // Add some smoke
            if (i % 2 == 0) {
                // Only even i add smoke, so count 5 gives puffs at i 0, 2 and 4, (count + 1) / 2
                // in general, each 0.3 above its dust particle.
                entity.level().addParticle(
                    ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    x + (entity.getRandom().nextDouble() - 0.5) * 0.3,
                    y + 0.3,
                    z + (entity.getRandom().nextDouble() - 0.5) * 0.3,
                    (entity.getRandom().nextDouble() - 0.5) * 0.05,
                    0.05,
                    (entity.getRandom().nextDouble() - 0.5) * 0.05
                );
            }
        }
    }
}
