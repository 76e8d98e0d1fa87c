/*
 * Syncs one player's symbiote state to clients, with the player identified by entity id, and
 * handle passes the whole decoded record to SymbioteClient.onSync on the main thread. The codec
 * adds one to form, grabbedId and dashCharges before writing and subtracts one after reading, so a
 * value of -1 travels as 0.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.SymbioteClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncSymbiotePacket(int playerId, int form, boolean ult, boolean cocoon, int grabbedId,
                                 boolean retracted, int tendrils, int dashCharges, long dashNext, int dashRecharge)
        implements CustomPacketPayload {

    public static final Type<SyncSymbiotePacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_symbiote"));

    public static final StreamCodec<FriendlyByteBuf, SyncSymbiotePacket> CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeVarInt(p.playerId);
            // A VarInt takes five bytes for any negative number, so the offset of one keeps -1 to
            // a single byte: -1 is written as 0, and the reader's 0 - 1 turns it back into -1.
            buf.writeVarInt(p.form + 1);
            buf.writeBoolean(p.ult);
            buf.writeBoolean(p.cocoon);
            buf.writeVarInt(p.grabbedId + 1);
            buf.writeBoolean(p.retracted);
            buf.writeVarInt(p.tendrils);
            buf.writeVarInt(p.dashCharges + 1);
            // dashNext is written as a VarLong, so small values take few bytes while large ones
            // can take up to ten.
            buf.writeVarLong(p.dashNext);
            buf.writeVarInt(p.dashRecharge);
        },
        buf -> new SyncSymbiotePacket(
            buf.readVarInt(),
            buf.readVarInt() - 1,
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readVarInt() - 1,
            buf.readBoolean(),
            buf.readVarInt(),
            buf.readVarInt() - 1,
            buf.readVarLong(),
            buf.readVarInt()
        )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(final SyncSymbiotePacket p, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> SymbioteClient.onSync(p));
    }
}
