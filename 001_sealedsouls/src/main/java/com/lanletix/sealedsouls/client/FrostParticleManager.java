/*
 * Spawns snowball-item particles scattered around a living entity, for a caller that passes the
 * target and a particle count. It does nothing on the server side or before a local player exists.
 */
package com.lanletix.sealedsouls.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class FrostParticleManager {
    
    public static void spawnFrostParticles(LivingEntity entity, int count) {
        // Particles are only added on the client level, so a server-side call returns here, as
        // does a null entity.
        if (entity == null || !entity.level().isClientSide()) {
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        
        Vec3 pos = entity.position();
        
        for (int i = 0; i < count; i++) {
            // Horizontal offsets span ±0.25 blocks around the entity's position, while y covers
            // its full bounding-box height; a height of 1.8 gives y between pos.y and pos.y + 1.8.
            double x = pos.x + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            double y = pos.y + entity.getBbHeight() * entity.getRandom().nextDouble();
            double z = pos.z + (entity.getRandom().nextDouble() - 0.5) * 0.5;
            
            // Each particle gets up to ±0.05 of sideways velocity and a fixed 0.1 upward; a count
            // of zero or less spawns none.
            entity.level().addParticle(
                ParticleTypes.ITEM_SNOWBALL,
                x, y, z,
                (entity.getRandom().nextDouble() - 0.5) * 0.1,
                0.1,
                (entity.getRandom().nextDouble() - 0.5) * 0.1
            );
        }
    }
}
