/*
 * Mirrors one entity's mob level onto the client, keyed by its network entity id. The server
 * encodes the id and level with encode, the client rebuilds the record with decode, and handle
 * stores the pair through ClientMobLevelData.setLevel on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientMobLevelData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client sync: mirrors an entity's mob level into the client's
 * {@link ClientMobLevelData}.
 */
public record SyncMobLevelPacket(int entityId, int level) implements CustomPacketPayload {

    public static final Type<SyncMobLevelPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_mob_level"));

    public static final StreamCodec<FriendlyByteBuf, SyncMobLevelPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf));

    /**
     * Both values are VarInts, so size depends on magnitude. For example, entityId 300 takes 2
     * bytes (above 127) and level 5 takes 1, giving 3 bytes in total. decode must read them in
     * this same id-then-level order.
     */
    public static void encode(FriendlyByteBuf buf, SyncMobLevelPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.level);
    }

    public static SyncMobLevelPacket decode(FriendlyByteBuf buf) {
        return new SyncMobLevelPacket(buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * The update is queued onto the main thread, so ClientMobLevelData is not written from the
     * network thread that decoded the packet.
     */
    public static void handle(SyncMobLevelPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientMobLevelData.setLevel(packet.entityId, packet.level));
    }
}
