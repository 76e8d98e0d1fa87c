/*
 * Mirrors one elite entity's affix id onto the client. The server encodes an entity id and an
 * affix string, and the client decodes them in the same order. The handler then stores them
 * through ClientMobLevelData.setAffix on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientMobLevelData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: sets the affix id of a single elite entity in
 * {@link ClientMobLevelData}.
 */
public record SyncEliteAffixPacket(int entityId, String affixId) implements CustomPacketPayload {

    public static final Type<SyncEliteAffixPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_elite_affix"));

    /**
     * CODEC forwards to the public static encode/decode pair, so the wire format is defined once
     * and can also be called directly.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncEliteAffixPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf));

    public static void encode(FriendlyByteBuf buf, SyncEliteAffixPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeUtf(packet.affixId);
    }

    /**
     * Reads the VarInt before the UTF string to match encode; swapping either side would misread
     * the string length as the id.
     */
    public static SyncEliteAffixPacket decode(FriendlyByteBuf buf) {
        return new SyncEliteAffixPacket(buf.readVarInt(), buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * The affix is set on the main thread via enqueueWork, keeping ClientMobLevelData writes off
     * the network thread.
     */
    public static void handle(SyncEliteAffixPacket packet, IPayloadContext context) {
        context.enqueueWork(() ->
                ClientMobLevelData.setAffix(packet.entityId, packet.affixId));
    }
}
