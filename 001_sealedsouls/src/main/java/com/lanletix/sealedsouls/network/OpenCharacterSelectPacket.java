/*
 * Tells the client to open the character select screen and carries no data, so the codec writes
 * and reads nothing. The handler opens no screen itself; on the client's main thread it only sets
 * the static pendingAutoOpen flag.
 */
package com.lanletix.sealedsouls.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client packet that requests opening the Character Select screen.
 */
public record OpenCharacterSelectPacket() implements CustomPacketPayload {
    public static final Type<OpenCharacterSelectPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "open_character_select"));

    public static final StreamCodec<FriendlyByteBuf, OpenCharacterSelectPacket> CODEC =
            StreamCodec.of((buf, packet) -> {}, buf -> new OpenCharacterSelectPacket());

    /** Set by the client handler when the screen should be opened. */
    public static volatile boolean pendingAutoOpen = false;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(OpenCharacterSelectPacket packet, IPayloadContext context) {
        // enqueueWork defers the write to the main thread, and the field is volatile so that other
        // threads reading it see the new value.
        context.enqueueWork(() -> {
            pendingAutoOpen = true;
        });
    }
}
