/*
 * Carries a single shield amount for one player, held in final fields with getters. encode writes
 * the UUID then an int, and decode reads them back in that order into a new instance. The codec
 * wraps both methods. handle queues one ClientCharacterData.setShield call, keyed by the UUID,
 * onto the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Packet sent from server to client to synchronize shield amount */
public class SyncShieldPacket implements CustomPacketPayload {
    public static final Type<SyncShieldPacket> ID = new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_shield"));

    /**
     * The writer and reader lambdas call encode and decode, so any new field must be added to both
     * in matching order.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncShieldPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );
    
    private final UUID playerUUID;
    private final int shieldAmount;

    public SyncShieldPacket(UUID playerUUID, int shieldAmount) {
        this.playerUUID = playerUUID;
        this.shieldAmount = shieldAmount;
    }
    
    /**
     * The read order must mirror encode exactly: the UUID first, then the 4-byte int.
     */
    public static SyncShieldPacket decode(FriendlyByteBuf buf) {
        return new SyncShieldPacket(
            buf.readUUID(),
            buf.readInt()
        );
    }
    
    public static void encode(FriendlyByteBuf buf, SyncShieldPacket packet) {
        buf.writeUUID(packet.playerUUID);
        buf.writeInt(packet.shieldAmount);
    }
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public int getShieldAmount() {
        return shieldAmount;
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
    
    public static void handle(SyncShieldPacket packet, IPayloadContext context) {
        // Deferring via enqueueWork keeps the client-state update off the network thread.
        context.enqueueWork(() -> {
            ClientCharacterData.setShield(packet.playerUUID, packet.shieldAmount);
        });
    }
}
