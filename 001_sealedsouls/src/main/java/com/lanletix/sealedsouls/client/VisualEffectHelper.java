/*
 * Spawns decorative particles around a living entity, each placed relative to its feet position
 * and using the entity's own random source. Healing adds heart particles followed by fixed pairs
 * of end rod particles. Full moon adds end rods scattered over the body height, and eclipse mixes
 * rising end rods with sinking soul particles. Only the heal method checks that the level is
 * client-side and that a local player exists.
 */
package com.lanletix.sealedsouls.client;

public class VisualEffectHelper {

    public static void spawnHealParticles(net.minecraft.world.entity.LivingEntity entity, int healAmount) {
        // Particles only render on the client level
        if (entity == null || !entity.level().isClientSide()) {
            return;
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;

        net.minecraft.world.phys.Vec3 pos = entity.position();
        // Half the bounding box height centres the burst on the body, e.g. 0.9 for an entity 1.8
        // tall.
        double heightOffset = entity.getBbHeight() / 2.0F;

        // One heart is spawned per unit of healAmount, so zero or a negative amount spawns no
        // hearts, but the plus particles below still appear.
        for (int i = 0; i < healAmount; i++) {
            // (nextDouble - 0.5) lies in [-0.5, 0.5), so scaling by 0.8 spreads particles up to
            // 0.4 blocks either way.
            double dx = (entity.getRandom().nextDouble() - 0.5) * 0.8;
            double dz = (entity.getRandom().nextDouble() - 0.5) * 0.8;
            double dy = ((entity.getRandom().nextDouble() - 0.5) * 0.8) + heightOffset;

            double x = pos.x + dx;
            double y = pos.y + dy;
            double z = pos.z + dz;

            double vx = (entity.getRandom().nextDouble() - 0.5) * 0.3;
            // Vertical speed falls between 0.1 and 0.3, so hearts always drift upward.
            double vy = entity.getRandom().nextDouble() * 0.2 + 0.1;
            double vz = (entity.getRandom().nextDouble() - 0.5) * 0.3;

            entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.HEART, x, y, z, vx, vy, vz);
        }

        // The count is fixed, so every heal adds 16 end rod particles whatever healAmount is.
        spawnPlusParticles(entity, 8);
    }

    private static void spawnPlusParticles(net.minecraft.world.entity.LivingEntity entity, int count) {
        if (entity == null) return;

        net.minecraft.world.phys.Vec3 pos = entity.position();
        double heightOffset = entity.getBbHeight() / 2.0F;

        float r = 0.3f, g = 0.7f, b = 1.0f;

        for (int i = 0; i < count; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // Distance falls between 0.3 and 0.7 blocks. At 0.5, the first particle sits 0.5 from
            // the centre and its partner 0.35.
            double dist = 0.3 + entity.getRandom().nextDouble() * 0.4;

            double x1 = pos.x + Math.cos(angle) * dist;
            double z1 = pos.z + Math.sin(angle) * dist;
            double y1 = pos.y + heightOffset + (entity.getRandom().nextDouble() - 0.5) * 0.3;

            // The partner particle is turned a quarter circle from the first and placed at 70% of
            // its distance.
            double x2 = pos.x + Math.cos(angle + Math.PI / 2) * dist * 0.7;
            double z2 = pos.z + Math.sin(angle + Math.PI / 2) * dist * 0.7;
            double y2 = pos.y + heightOffset + (entity.getRandom().nextDouble() - 0.5) * 0.3;

            double vx = (entity.getRandom().nextDouble() - 0.5) * 0.1;
            double vy = 0.05 + entity.getRandom().nextDouble() * 0.1;
            double vz = (entity.getRandom().nextDouble() - 0.5) * 0.1;

            entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, x1, y1, z1, vx, vy, vz);
            entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, x2, y2, z2,
                (entity.getRandom().nextDouble() - 0.5) * 0.1, 0.05 + entity.getRandom().nextDouble() * 0.1, (entity.getRandom().nextDouble() - 0.5) * 0.1);
        }
    }

    public static void spawnFullMoonParticles(net.minecraft.world.entity.LivingEntity entity, int amount) {
        if (entity == null) return;

        net.minecraft.world.phys.Vec3 pos = entity.position();

        for (int i = 0; i < amount; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            // The ring radius runs from 0.5 to 1.5 blocks around the entity.
            double radius = 0.5 + entity.getRandom().nextDouble() * 1.0;
            // The height is spread evenly from the feet to the top of the bounding box.
            double height = entity.getBbHeight() * entity.getRandom().nextDouble();

            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + height;
            double z = pos.z + Math.sin(angle) * radius;

            // Drift is slow: at most 0.025 sideways each way, and 0.02 to 0.07 upward.
            entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.05, entity.getRandom().nextDouble() * 0.05 + 0.02, (entity.getRandom().nextDouble() - 0.5) * 0.05);
        }
    }

    public static void spawnEclipseParticles(net.minecraft.world.entity.LivingEntity entity, int amount) {
        if (entity == null) return;

        net.minecraft.world.phys.Vec3 pos = entity.position();
        double heightOffset = entity.getBbHeight() / 2.0F;

        for (int i = 0; i < amount; i++) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2;
            double radius = 0.3 + entity.getRandom().nextDouble() * 0.8;

            double x = pos.x + Math.cos(angle) * radius;
            double y = pos.y + heightOffset + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            double z = pos.z + Math.sin(angle) * radius;

            // A coin flip decides each particle, so about half are end rods and half are soul
            // particles.
            if (entity.getRandom().nextBoolean()) {
                entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD, x, y, z,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1, 0.05 + entity.getRandom().nextDouble() * 0.1, (entity.getRandom().nextDouble() - 0.5) * 0.1);
            } else {
                // Soul particles always sink at a fixed -0.05, while the end rods rise at 0.05 to
                // 0.15.
                entity.level().addParticle(net.minecraft.core.particles.ParticleTypes.SOUL, x, y, z,
                    (entity.getRandom().nextDouble() - 0.5) * 0.1, -0.05, (entity.getRandom().nextDouble() - 0.5) * 0.1);
            }
        }
    }
}
