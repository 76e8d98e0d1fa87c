/*
 * Sends a leveled mob's stored level to each player who starts tracking it, because the broadcast
 * in applyLevel reaches only players who are already tracking the mob at that moment.
 */
package com.lanletix.sealedsouls.moblevel;

import com.lanletix.sealedsouls.network.SyncMobLevelPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sealedsouls")
public class MobLevelTrackingHandler {

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity mob)) return;
        // Unleveled mobs are skipped so clients are not sent the default of 1.
        if (!MobLevelManager.hasLevel(mob)) return;

        PacketDistributor.sendToPlayer(player, new SyncMobLevelPacket(mob.getId(), MobLevelManager.getLevel(mob)));
    }
}
