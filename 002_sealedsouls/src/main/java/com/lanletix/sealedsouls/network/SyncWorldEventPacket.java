/*
 * Carries a single world-event byte from server to client, where handle passes it to
 * WorldEventVisuals on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.WorldEventVisuals;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncWorldEventPacket(byte event) implements CustomPacketPayload {

    public static final Type<SyncWorldEventPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_world_event"));

    /**
     * The event travels as one raw byte, written and read in the same way, so it holds values from
     * -128 to 127.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncWorldEventPacket> CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeByte(pkt.event),
                    buf -> new SyncWorldEventPacket(buf.readByte())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncWorldEventPacket packet, IPayloadContext context) {
        // Queued onto the client main thread rather than applied where the packet is received.
        context.enqueueWork(() -> WorldEventVisuals.set(packet.event));
    }
}
