/*
 * Server-to-client trigger for the Isolde intro cinematic. It carries the id of the entity the
 * cinematic is anchored to and its length in ticks. On arrival, IsoldeCinematic.start runs on the
 * client thread with both values.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.IsoldeCinematic;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: start Isolde's intro cinematic anchored to her entity. */
public record IsoldeIntroPacket(int entityId, int durationTicks) implements CustomPacketPayload {

    public static final Type<IsoldeIntroPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "isolde_intro"));

    /**
     * Both ints are VarInts, written and read as entityId and then durationTicks.
     */
    public static final StreamCodec<FriendlyByteBuf, IsoldeIntroPacket> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.entityId); buf.writeVarInt(p.durationTicks); },
            buf -> new IsoldeIntroPacket(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(IsoldeIntroPacket p, IPayloadContext context) {
        // The entity id is passed through as a number. Resolving it to an entity is left to
        // IsoldeCinematic.
        context.enqueueWork(() -> IsoldeCinematic.start(p.entityId, p.durationTicks));
    }
}
