/*
 * Sends petal form's on/off state and a power scale to the client, where the handler passes both
 * values to PetalFormClient. The codec writes the boolean and then the float, and decode reads
 * them in that same order, so the two methods must change together.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.PetalFormClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PetalFormStatePacket(boolean active, float powerScale) implements CustomPacketPayload {
    public static final Type<PetalFormStatePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "petal_form_state"));

    public static final StreamCodec<FriendlyByteBuf, PetalFormStatePacket> CODEC = StreamCodec.of(
            PetalFormStatePacket::encode, PetalFormStatePacket::decode);

    public static PetalFormStatePacket decode(FriendlyByteBuf buf) {
        return new PetalFormStatePacket(buf.readBoolean(), buf.readFloat());
    }

    public static void encode(FriendlyByteBuf buf, PetalFormStatePacket msg) {
        buf.writeBoolean(msg.active());
        buf.writeFloat(msg.powerScale());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(PetalFormStatePacket msg, IPayloadContext ctx) {
        // Queued instead of applied directly, so the client-side state changes on the game thread.
        ctx.enqueueWork(() -> PetalFormClient.setActive(msg.active(), msg.powerScale()));
    }
}
