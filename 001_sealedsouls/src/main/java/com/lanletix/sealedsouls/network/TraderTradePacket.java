/*
 * Asks the server to perform trade number tradeIndex on the trader with the given entity id. On
 * the main thread, the handler checks that the sender is a server player, that the id resolves to
 * a TraderNpcEntity in that player's level and that the trader is within 64 blocks. It then calls
 * executeTrade, and calls syncQuiet for that player only when executeTrade returns true.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: request to execute a specific trade offer.
 *
 * <p>Only the trade's index is sent; the NPC resolves the
 * {@link com.lanletix.sealedsouls.entity.trader.TradeOffer} at
 * {@code tradeIndex} on the server side. After a successful execution
 * the trader re-syncs the player.
 */
public record TraderTradePacket(int entityId, int tradeIndex) implements CustomPacketPayload {

    public static final Type<TraderTradePacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_trade")
    );

    public static final StreamCodec<FriendlyByteBuf, TraderTradePacket> CODEC =
        StreamCodec.of(TraderTradePacket::encode, TraderTradePacket::decode);

    public static void encode(FriendlyByteBuf buf, TraderTradePacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.tradeIndex);
    }

    public static TraderTradePacket decode(FriendlyByteBuf buf) {
        return new TraderTradePacket(buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderTradePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Any failed check ends the request silently, with no reply to the client.
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity entity = player.level().getEntity(packet.entityId());
            if (!(entity instanceof TraderNpcEntity trader)) return;
            // Squared distances avoid a square root: 64 × 64 = 4096, so a trader 65 blocks away
            // (4225) is refused while one 64 blocks away passes.
            if (trader.distanceToSqr(player) > 64.0 * 64.0) return;
            boolean ok = trader.executeTrade(player, packet.tradeIndex());
            if (ok) {
                trader.syncQuiet(player);
            }
        });
    }
}
