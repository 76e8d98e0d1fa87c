/*
 * Ships a player's whole companion roster to the client in one packet: a count-prefixed list of
 * entries, then the active index, respawn ticks, hidden flag and server time. The reader rebuilds
 * the list first and then reads the trailing fields in the order they were written. The handler
 * passes the decoded packet to ClientCompanionData.set on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCompanionData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client sync of a player's companions: the full roster, which one is active, the
 * respawn ticks, the hidden flag and the server time.
 *
 * <p>The active index is sent as {@code active + 1} so that -1 (none) fits an unsigned VarInt.
 */
public record SyncCompanionsPacket(List<Entry> entries, int active, int respawnTicks, boolean hidden, long serverTime) implements CustomPacketPayload {

    public static final Type<SyncCompanionsPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_companions"));

    public static final StreamCodec<FriendlyByteBuf, SyncCompanionsPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entries.size());
                for (Entry e : p.entries) {
                    buf.writeVarInt(e.type);
                    buf.writeVarInt(e.level);
                    buf.writeVarInt(e.xp);
                    // Names are capped at 64 characters: writeUtf rejects a longer name when
                    // sending, and readUtf(64) rejects one on arrival.
                    buf.writeUtf(e.name, 64);
                }
                buf.writeVarInt(p.active + 1);
                buf.writeVarInt(p.respawnTicks);
                buf.writeBoolean(p.hidden);
                // Server time goes as a VarLong, so its encoded size grows with the value.
                buf.writeVarLong(p.serverTime);
            },
            buf -> {
                int n = buf.readVarInt();
                List<Entry> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new Entry(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(64)));
                }
                // Arguments are read left to right, so active comes before respawnTicks; an
                // encoded 0 gives -1 (none), and an encoded 3 gives index 2.
                return new SyncCompanionsPacket(list, buf.readVarInt() - 1, buf.readVarInt(), buf.readBoolean(), buf.readVarLong());
            });

    /** One companion row. */
    public record Entry(int type, int level, int xp, String name) {}

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncCompanionsPacket p, IPayloadContext context) {
        context.enqueueWork(() -> ClientCompanionData.set(p));
    }
}
