/*
 * Carries one player's maximum and current passive shield as an immutable record. The codec turns
 * it into bytes as a UUID followed by two ints, and back again in that order. On receipt, the
 * handler queues work that stores both values in ClientCharacterData, keyed by the UUID.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Packet sent from server to client to synchronize passive shield amounts */
public record SyncPassiveShieldPacket(UUID playerUUID, int maxShield, int currentShield) implements CustomPacketPayload {
    /**
     * The namespace and path pair must differ from every other payload type, since it is how
     * incoming data is matched to this codec.
     */
    public static final Type<SyncPassiveShieldPacket> ID = new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_passive_shield"));

    /**
     * Both directions delegate to encode and decode, which must keep the same field order or the
     * ints swap.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncPassiveShieldPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static SyncPassiveShieldPacket decode(FriendlyByteBuf buf) {
        return new SyncPassiveShieldPacket(
                buf.readUUID(),
                buf.readInt(),
                buf.readInt()
        );
    }

    public static void encode(FriendlyByteBuf buf, SyncPassiveShieldPacket packet) {
        buf.writeUUID(packet.playerUUID());
        buf.writeInt(packet.maxShield());
        buf.writeInt(packet.currentShield());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncPassiveShieldPacket packet, IPayloadContext context) {
        // enqueueWork defers the writes to the game's main thread instead of running them on the
        // network thread.
        context.enqueueWork(() -> {
            ClientCharacterData.setMaxPassiveShield(packet.playerUUID(), packet.maxShield());
            ClientCharacterData.setCurrentPassiveShield(packet.playerUUID(), packet.currentShield());
        });
    }
}
