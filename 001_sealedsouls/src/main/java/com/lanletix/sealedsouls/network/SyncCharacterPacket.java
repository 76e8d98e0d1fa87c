/*
 * Tells the client which character id a player has, as a record holding a UUID and a string. The
 * wire format is the UUID followed by a UTF string. handle defers storing the pair in
 * ClientCharacterData to the game thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncCharacterPacket(UUID playerUUID, String characterId) implements CustomPacketPayload {

    public static final Type<SyncCharacterPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_character")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncCharacterPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncCharacterPacket.encode(buf, packet),
                    buf -> SyncCharacterPacket.decode(buf)
            );

    public static SyncCharacterPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so readUUID runs before readUtf and
        // matches the order encode writes. Reordering the record components or these calls would
        // misread the buffer.
        return new SyncCharacterPacket(buf.readUUID(), buf.readUtf());
    }

    public static void encode(FriendlyByteBuf buf, SyncCharacterPacket packet) {
        buf.writeUUID(packet.playerUUID());
        buf.writeUtf(packet.characterId());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncCharacterPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientCharacterData.setCharacter(packet.playerUUID(), packet.characterId());
        });
    }
}
