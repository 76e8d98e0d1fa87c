/*
 * The codec writes every component in declaration order, six as VarInts and the evade next tick as
 * a fixed 8-byte long, and the reader mirrors that order. On the main thread the handler splits
 * the state into two ClientCharacterData calls, one for crimson and the form timer and one for
 * evade, both keyed by the context player's UUID.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client sync of the Claret player state: crimson value, Crimson Form timer and
 *  Evade charges, mirrored into {@link ClientCharacterData}. */
public record SyncClaretStatePacket(
        int crimson,
        // Crimson Form: ticks remaining and the full duration.
        int formTicksLeft,
        int formTicksMax,
        int evadeCharges,
        int evadeMax,
        long evadeNextTick,
        int evadeRechargeTicks
) implements CustomPacketPayload {

    public static final Type<SyncClaretStatePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_claret_state"));

    public static final StreamCodec<FriendlyByteBuf, SyncClaretStatePacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.crimson);
                buf.writeVarInt(p.formTicksLeft);
                buf.writeVarInt(p.formTicksMax);
                buf.writeVarInt(p.evadeCharges);
                buf.writeVarInt(p.evadeMax);
                // Absolute tick for the next evade charge; a long keeps the full range of game
                // time.
                buf.writeLong(p.evadeNextTick);
                buf.writeVarInt(p.evadeRechargeTicks);
            },
            buf -> new SyncClaretStatePacket(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong(),
                    buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncClaretStatePacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Both calls need the player's UUID, so the whole update is skipped when the context
            // has no player.
            if (context.player() == null) return;
            // Crimson and the form timer are set before evade; each call receives only its own
            // slice of the packet.
            ClientCharacterData.setClaretState(context.player().getUUID(), p.crimson, p.formTicksLeft, p.formTicksMax);
            ClientCharacterData.setClaretEvade(context.player().getUUID(),
                    p.evadeCharges, p.evadeMax, p.evadeNextTick, p.evadeRechargeTicks);
        });
    }
}
