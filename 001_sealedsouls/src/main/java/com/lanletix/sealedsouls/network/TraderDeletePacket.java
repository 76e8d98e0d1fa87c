/*
 * Carries a trader entity's network id from client to server and asks that trader to delete itself
 * on behalf of the sending player. The id is written as a single VarInt. The handler does nothing
 * if the id does not resolve to a trader in the player's level.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TraderDeletePacket(int entityId) implements CustomPacketPayload {
    public static final Type<TraderDeletePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_delete"));

    public static final StreamCodec<FriendlyByteBuf, TraderDeletePacket> CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public static void encode(FriendlyByteBuf buf, TraderDeletePacket packet) {
        buf.writeVarInt(packet.entityId);
    }

    public static TraderDeletePacket decode(FriendlyByteBuf buf) {
        return new TraderDeletePacket(buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderDeletePacket packet, IPayloadContext context) {
        // Runs on the main server thread, because looking up and removing entities must not happen
        // on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (player.level().getEntity(packet.entityId) instanceof TraderNpcEntity trader) {
                trader.deleteByOwner(player);
            }
        });
    }
}
