package com.lanletix.sealedsouls.character.handlers;

import com.lanletix.sealedsouls.character.VulcanAbilities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Handles projectile impacts around Vulcan's Volcano and tracked Vulcan fireballs.
 */
@EventBusSubscriber(modid = "sealedsouls")
public class VulcanFireWallHandler {

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Entity projectile = event.getProjectile();
        if (projectile == null) return;

        // Cancel the impact so the projectile passes the Volcano
        if (VulcanAbilities.shouldProjectilePassVolcano(projectile, event.getRayTraceResult())) {
            event.setCanceled(true);
            return;
        }

        // Tracked Vulcan fireballs run their own impact logic and are removed
        if (!VulcanAbilities.isTrackedFireball(projectile.getUUID())) return;

        event.setCanceled(true);
        if (projectile.level() instanceof ServerLevel serverLevel) {
            VulcanAbilities.onFireballImpact(serverLevel, projectile, event.getRayTraceResult());
        }
        projectile.discard();
    }
}
