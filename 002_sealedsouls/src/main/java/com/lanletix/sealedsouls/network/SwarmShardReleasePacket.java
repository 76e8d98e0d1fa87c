/*
 * Client-to-server signal with no payload: the codec writes and reads zero bytes, so the packet's
 * type alone carries the meaning. On the main thread, the handler passes the sending player to
 * SwarmAbilities.confirmShard.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.SwarmAbilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: release of a swarm shard; the server confirms it.
 */
public record SwarmShardReleasePacket() implements CustomPacketPayload {

    public static final Type<SwarmShardReleasePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_shard_release"));

    public static final StreamCodec<FriendlyByteBuf, SwarmShardReleasePacket> CODEC =
            StreamCodec.of((buf, p) -> { }, buf -> new SwarmShardReleasePacket());

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(SwarmShardReleasePacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // The call is made only when the context's player is a ServerPlayer, as on the
            // receiving server; otherwise the packet is dropped.
            if (player instanceof ServerPlayer sp) {
                SwarmAbilities.confirmShard(sp);
            }
        });
    }
}
