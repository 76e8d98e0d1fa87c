package com.lanletix.sealedsouls.boss;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Counts, per player, how many hits they dealt to other entities in the current game tick.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class ParryTracker {

    private ParryTracker() {}

    // player UUID -> {tick, count}
    private static final Map<UUID, long[]> HITS = new ConcurrentHashMap<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Only hits whose source entity is a player are counted.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (event.getEntity() == player) return; // self-damage is not counted
        long now = player.level().getGameTime();
        HITS.compute(player.getUUID(), (id, v) ->
                v == null || v[0] != now ? new long[] { now, 1 } : new long[] { now, v[1] + 1 });
    }

    /** Hits {@code player} dealt on {@code tick}, or 0 if none were recorded for that tick. */
    public static int hitsAt(ServerPlayer player, long tick) {
        long[] v = HITS.get(player.getUUID());
        return v != null && v[0] == tick ? (int) v[1] : 0;
    }

    public static void clear(ServerPlayer player) {
        HITS.remove(player.getUUID());
    }
}
