/*
 * Copies the whole Hsin state block from server to client in one payload: five integers (Answer,
 * Illum, edicts, combo stage, max stage) and three flags. The inline codec writes the integers as
 * VarInts, then the booleans. handle forwards all eight values, unchanged and in the same order,
 * to ClientCharacterData.setHsinState on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: syncs the Hsin state block (Answer / Illum, edicts, combo stage
 * and its maximum, and the finisher / dominion / resolve flags) into
 * {@link ClientCharacterData}.
 */
public record SyncHsinStatePacket(int answer, int illum, int edicts, int stage, int maxStage,
                                  boolean nextFinisher, boolean dominion,
                                  boolean resolve) implements CustomPacketPayload {

    public static final Type<SyncHsinStatePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_hsin_state"));

    /**
     * Each VarInt takes 1 byte for values 0–127, so a state such as answer 3, illum 10, edicts 2,
     * stage 1, maxStage 4 plus three flags encodes in 5+3 = 8 bytes. A negative int always costs 5
     * bytes as a VarInt.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncHsinStatePacket> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.answer);
                buf.writeVarInt(packet.illum);
                buf.writeVarInt(packet.edicts);
                buf.writeVarInt(packet.stage);
                buf.writeVarInt(packet.maxStage);
                buf.writeBoolean(packet.nextFinisher);
                buf.writeBoolean(packet.dominion);
                buf.writeBoolean(packet.resolve);
            },
            buf -> new SyncHsinStatePacket(buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * No entity or player id travels with this payload, so setHsinState receives only the eight
     * values, in record order.
     */
    public static void handle(SyncHsinStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() ->
                ClientCharacterData.setHsinState(packet.answer, packet.illum, packet.edicts,
                        packet.stage, packet.maxStage, packet.nextFinisher, packet.dominion,
                        packet.resolve));
    }
}
