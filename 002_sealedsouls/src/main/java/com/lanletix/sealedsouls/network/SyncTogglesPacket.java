/*
 * Replicates which server-side toggle abilities a player has active to that player's client as one
 * integer bit mask. On each server player tick the mask is rebuilt by asking the ability classes
 * about every id in IDS. It is then compared with the last mask sent to that player, and sent if
 * it differs, if nothing was sent yet, or on every RESEND_TICKS-th tick. LAST_SENT is the shared
 * per-player memory of those masks and is cleared on logout. On the client, handle passes the mask
 * to the key-binding code on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.BloomingBladeAbilities;
import com.lanletix.sealedsouls.character.CollapsarAbilities;
import com.lanletix.sealedsouls.character.KvakusAbilities;
import com.lanletix.sealedsouls.character.SwarmAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.character.WindwingAbilities;
import com.lanletix.sealedsouls.client.KeyBindings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: replicates a player's server-owned toggle abilities to
 * that player as a bit mask. Sent whenever the toggle mask changes, and
 * re-sent periodically even when it hasn't.
 */
@EventBusSubscriber(modid = "sealedsouls")
public record SyncTogglesPacket(int mask) implements CustomPacketPayload {

    /** Server-owned toggles, in bit order. */
    public static final String[] IDS = {
            "gravity_buoy",
            "constellation_strike",
            "constellation",
            "toad_shield",
            "updraft",
            "hellish_breath",
            "petal_vortex",
            "swarm_delay"};

    /**
     * Resend period in ticks: whenever the player's tickCount is a multiple of 20, the mask is
     * sent again even if it has not changed.
     */
    private static final int RESEND_TICKS = 20;
    /**
     * Last mask sent, keyed by player UUID; an entry is written on each send and removed on
     * logout.
     */
    private static final Map<UUID, Integer> LAST_SENT = new ConcurrentHashMap<>();

    public static final Type<SyncTogglesPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_toggles"));

    public static final StreamCodec<FriendlyByteBuf, SyncTogglesPacket> CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeVarInt(pkt.mask),
            buf -> new SyncTogglesPacket(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * Maps a toggle id to its ability's live state query, and any id with no case counts as
     * inactive. Bit positions come from the order of IDS, not from this switch.
     */
    private static boolean isActive(ServerPlayer player, String id) {
        return switch (id) {
            case "gravity_buoy" -> CollapsarAbilities.isGravityBuoyActive(player);
            case "constellation_strike" -> CollapsarAbilities.isCircleActive(player);
            case "constellation" -> CollapsarAbilities.isConstellationActive(player);
            case "toad_shield" -> KvakusAbilities.isShieldActive(player);
            case "updraft" -> WindwingAbilities.isUpdraftActive(player);
            case "hellish_breath" -> VulcanAbilities.isHellishBreathActive(player);
            case "petal_vortex" -> BloomingBladeAbilities.isPetalVortexActive(player);
            case "swarm_delay" -> SwarmAbilities.isDelayActive(player);
            default -> false;
        };
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Bit i is set when IDS[i] is active; e.g. only "constellation" (index 2) and "updraft"
        // (index 4) active gives 0b10100 = 20.
        int mask = 0;
        for (int i = 0; i < IDS.length; i++) {
            if (isActive(player, IDS[i])) mask |= (1 << i);
        }

        Integer last = LAST_SENT.get(player.getUUID());
        // Example: last 20, mask 20, tickCount 41 gives 41 % 20 = 1, so nothing is sent. At
        // tickCount 60 the same mask is sent again.
        boolean stale = last == null || last != mask || player.tickCount % RESEND_TICKS == 0;
        if (!stale) return;

        // Stored before sending so the next tick compares against this mask.
        LAST_SENT.put(player.getUUID(), mask);
        PacketDistributor.sendToPlayer(player, new SyncTogglesPacket(mask));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry keeps departed players out of the map, and a rejoining player has no
        // entry, so their first tick sends at once.
        LAST_SENT.remove(event.getEntity().getUUID());
    }

    public static void handle(SyncTogglesPacket packet, IPayloadContext context) {
        // enqueueWork defers the update to the client main thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> KeyBindings.applyServerToggles(packet.mask));
    }
}
