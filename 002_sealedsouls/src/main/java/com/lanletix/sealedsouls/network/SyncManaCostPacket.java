/*
 * Syncs one float, the current mana-cost discount fraction, from server to client. The codec
 * writes and reads that single float. The handler stores it through
 * ClientCharacterData.setManaCostDiscount on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: syncs a character's current mana-cost discount fraction into
 * {@link ClientCharacterData}.
 */
public record SyncManaCostPacket(float discount) implements CustomPacketPayload {

    public static final Type<SyncManaCostPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_mana_cost"));

    /**
     * The float takes 4 bytes on the wire and is passed through without clamping or rounding, so a
     * value such as 0.25 reaches the client as exactly 0.25, and out-of-range values are not
     * rejected here.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncManaCostPacket> CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeFloat(packet.discount),
            buf -> new SyncManaCostPacket(buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * The setter runs on the main thread via enqueueWork, not on the network thread that decoded
     * the packet.
     */
    public static void handle(SyncManaCostPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientCharacterData.setManaCostDiscount(packet.discount));
    }
}
