/*
 * Sends an entity id and a character id from server to client so the client can tie that entity's
 * echo to a character. CODEC writes a VarInt followed by a UTF string, and the decoder must read
 * them back in that same order. handle hands the pair to MemoryFogVisuals.setEcho.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.MemoryFogVisuals;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: tells the client which character's echo belongs to
 * {@code entityId}, handed to {@link MemoryFogVisuals}.
 */
public record SyncEchoPacket(int entityId, String characterId) implements CustomPacketPayload {

    /**
     * Payload id "sealedsouls:sync_echo"; both sides look up this codec by it, so changing it on
     * one side only stops delivery.
     */
    public static final Type<SyncEchoPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_echo"));

    public static final StreamCodec<FriendlyByteBuf, SyncEchoPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.entityId);
                buf.writeUtf(packet.characterId);
            },
            buf -> new SyncEchoPacket(buf.readVarInt(), buf.readUtf()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * enqueueWork runs the update later on the client's main thread instead of the network thread
     * that decoded the packet, so MemoryFogVisuals is not written from the network thread.
     */
    public static void handle(SyncEchoPacket packet, IPayloadContext context) {
        context.enqueueWork(() ->
                MemoryFogVisuals.setEcho(packet.entityId, packet.characterId));
    }
}
