/*
 * Carries one integer cold value as a VarInt from server to client, where the handler passes it to
 * ColdHud.set on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ColdHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client sync of the current Cold value, for the {@link com.lanletix.sealedsouls.client.ColdHud}. */
public record SyncColdPacket(int cold) implements CustomPacketPayload {

    public static final Type<SyncColdPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_cold"));

    /**
     * A value from 0 to 127 encodes in a single byte.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncColdPacket> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.cold),
            buf -> new SyncColdPacket(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncColdPacket p, IPayloadContext context) {
        // No player lookup is made; the value is set directly rather than keyed by a UUID.
        context.enqueueWork(() -> ColdHud.set(p.cold));
    }
}
