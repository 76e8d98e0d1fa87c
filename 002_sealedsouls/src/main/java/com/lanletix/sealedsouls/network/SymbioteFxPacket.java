/*
 * Server-to-client visual cue for a Symbiote cast, carrying the caster id, an effect kind from the
 * constants below, an index, an optional target id, two points and a tick count. The codec writes
 * these in component order, offsetting the target id by one. The handler queues
 * SymbioteClient.onFx on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.SymbioteClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → clients: a Symbiote cast's visual cue. One packet type, many effects, selected by
 * {@code kind}.
 *
 * <p>{@code playerId} is the caster; {@code targetId} is the target entity or {@code -1}; {@code a}
 * and {@code b} are two points of the effect.
 */
public record SymbioteFxPacket(
        int playerId,
        int kind,
        int index,
        int targetId,
        Vec3 a,
        Vec3 b,
        int ticks
) implements CustomPacketPayload {

    /**
     * Kind codes; kind travels as one byte and is sign-extended on read, so only codes from 0 to
     * 127 come back unchanged.
     */
    public static final int STRIKE        = 0;
    public static final int LASH          = 1;
    public static final int SWEEP         = 2;
    public static final int SPIKES        = 3;
    public static final int GRAB          = 4;
    public static final int GRAB_SLAM     = 5;
    public static final int COCOON_BURST  = 6;
    public static final int DASH          = 7;
    public static final int DRAGON_BITE   = 8;
    public static final int THORNS        = 9;
    public static final int ULT_BURST     = 10;

    public static final Type<SymbioteFxPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "symbiote_fx"));

    public static final StreamCodec<FriendlyByteBuf, SymbioteFxPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.playerId);
                buf.writeByte(p.kind);
                buf.writeVarInt(p.index);
                // Example: targetId 42 goes out as 43 and the reader subtracts 1 to get 42;
                // without the shift, -1 would cost five VarInt bytes instead of one.
                buf.writeVarInt(p.targetId + 1); // -1 rides as 0
                buf.writeVec3(p.a);
                buf.writeVec3(p.b);
                buf.writeVarInt(p.ticks);
            },
            buf -> new SymbioteFxPacket(
                    buf.readVarInt(), buf.readByte(), buf.readVarInt(),
                    buf.readVarInt() - 1, buf.readVec3(), buf.readVec3(), buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(SymbioteFxPacket p, IPayloadContext context) {
        context.enqueueWork(() -> SymbioteClient.onFx(p));
    }
}
