/*
 * A record carrying a player UUID, a maximum mana and a current mana. It is encoded as the UUID
 * and then two ints. handle applies both values to ClientCharacterData within a single queued
 * game-thread task.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncManaPacket(UUID playerUUID, int maxMana, int currentMana) implements CustomPacketPayload {

    public static final Type<SyncManaPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_mana")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncManaPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncManaPacket.encode(buf, packet),
                    buf -> SyncManaPacket.decode(buf)
            );

    public static SyncManaPacket decode(FriendlyByteBuf buf) {
        // The first readInt becomes maxMana and the second becomes currentMana, matching encode.
        // Swapping the order in only one method would exchange the two values.
        return new SyncManaPacket(buf.readUUID(), buf.readInt(), buf.readInt());
    }

    public static void encode(FriendlyByteBuf buf, SyncManaPacket packet) {
        buf.writeUUID(packet.playerUUID());
        buf.writeInt(packet.maxMana());
        buf.writeInt(packet.currentMana());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncManaPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Both setters run in the same queued task, so the game thread applies the maximum and
            // the current value together.
            ClientCharacterData.setMaxMana(packet.playerUUID(), packet.maxMana());
            ClientCharacterData.setCurrentMana(packet.playerUUID(), packet.currentMana());
        });
    }
}
