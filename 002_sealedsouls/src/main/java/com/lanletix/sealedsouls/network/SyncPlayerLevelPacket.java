/*
 * Carries one player's level from the server to the client. The codec writes the player's UUID and
 * then the level as a VarInt, and handle stores that pair in ClientLevelData.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientLevelData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncPlayerLevelPacket(UUID player, int level) implements CustomPacketPayload {
    public static final Type<SyncPlayerLevelPacket> ID =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_player_level"));
    /**
     * The reader must take the UUID first and then the VarInt, in the same order the writer puts
     * them; swapping either side would misalign every byte that follows.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncPlayerLevelPacket> CODEC = StreamCodec.of(
        (buf, p) -> { buf.writeUUID(p.player); buf.writeVarInt(p.level); },
        buf -> new SyncPlayerLevelPacket(buf.readUUID(), buf.readVarInt())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(final SyncPlayerLevelPacket p, final IPayloadContext ctx) {
        // enqueueWork moves the store off the network thread and onto the main thread.
        ctx.enqueueWork(() -> ClientLevelData.setLevel(p.player, p.level));
    }
}
