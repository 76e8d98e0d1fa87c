/*
 * Tells the client whether player leveling and mob leveling are switched on. On each login, the
 * nested Events listener calls send, which reads both flags from Config and sends them to that one
 * player. When the packet arrives, the codec decodes the two booleans and handle passes them to
 * ClientRules on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.client.ClientRules;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client packet carrying the player and mob leveling rules. Sent on login.
 */
public record SyncRulesPacket(boolean playerLeveling, boolean mobLeveling) implements CustomPacketPayload {
    public static final Type<SyncRulesPacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_rules"));

    /**
     * The packet is just two booleans in a fixed order, with playerLeveling first; if the reader
     * took them in a different order, the two flags would be swapped without any error.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncRulesPacket> CODEC = StreamCodec.of(
        (buf, p) -> { buf.writeBoolean(p.playerLeveling); buf.writeBoolean(p.mobLeveling); },
        buf -> new SyncRulesPacket(buf.readBoolean(), buf.readBoolean())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(final SyncRulesPacket p, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRules.set(p.playerLeveling, p.mobLeveling));
    }

    /**
     * The config values are copied at the moment of the call, so a client only sees later changes
     * if send runs again.
     */
    public static void send(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
            new SyncRulesPacket(Config.playerLeveling(), Config.on(Config.ENABLE_MOB_LEVELING)));
    }

    /** Push the current rules to a player whenever they join the server. */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            // The instanceof check passes only ServerPlayer instances to send, because
            // sendToPlayer needs that type.
            if (event.getEntity() instanceof ServerPlayer p) send(p);
        }
    }
}
