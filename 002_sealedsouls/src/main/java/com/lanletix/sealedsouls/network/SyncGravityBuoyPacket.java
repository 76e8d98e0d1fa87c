/*
 * Pushes the Gravity Buoy state (active flag, force, leash length, frozen flag) to the client. The
 * payload carries no player id. The handler resolves the receiving player from the context and
 * stores the four values under that player's UUID in ClientCharacterData. The encode and decode
 * methods share one fixed field order.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: syncs Boru's Gravity Buoy state for the receiving player.
 */
public record SyncGravityBuoyPacket(boolean active, float force, float leashLength, boolean frozen)
        implements CustomPacketPayload {

    public static final Type<SyncGravityBuoyPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_gravity_buoy"));

    public static final StreamCodec<FriendlyByteBuf, SyncGravityBuoyPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf));

    /**
     * Reads boolean, float, float, boolean in the same order encode writes them. With one byte per
     * boolean and four per float, every packet body is exactly 1+4+4+1 = 10 bytes. Adding a field
     * means changing both methods together.
     */
    public static SyncGravityBuoyPacket decode(FriendlyByteBuf buf) {
        return new SyncGravityBuoyPacket(buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
    }

    public static void encode(FriendlyByteBuf buf, SyncGravityBuoyPacket packet) {
        buf.writeBoolean(packet.active());
        buf.writeFloat(packet.force());
        buf.writeFloat(packet.leashLength());
        buf.writeBoolean(packet.frozen());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncGravityBuoyPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The player is looked up inside the queued task. If the context yields none, the
            // update is dropped instead of stored under a missing UUID.
            Player player = context.player();
            if (player == null) return;
            ClientCharacterData.setGravityBuoyState(player.getUUID(), packet.active(), packet.force(),
                    packet.leashLength(), packet.frozen());
        });
    }
}
