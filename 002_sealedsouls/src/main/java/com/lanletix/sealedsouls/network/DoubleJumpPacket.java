/*
 * A zero-length request from client to server that tells the server the player wants to
 * double-jump. handle runs AccessoryMechanics.onDoubleJump on the main thread for the sending
 * ServerPlayer. Any checks on whether the jump is allowed live in that method, not in the packet.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: "the player pressed the double-jump key". The server decides
 * what happens in {@link AccessoryMechanics}; this packet is only the request.
 */
public record DoubleJumpPacket() implements CustomPacketPayload {

    public static final Type<DoubleJumpPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "double_jump"));

    /**
     * Nothing is written or read. The arrival of the packet is the whole message, so there is no
     * client data to check.
     */
    public static final StreamCodec<FriendlyByteBuf, DoubleJumpPacket> CODEC = StreamCodec.of(
            (buf, packet) -> {},
            buf -> new DoubleJumpPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * Runs on the main thread via enqueueWork. Contexts without a ServerPlayer are ignored.
     */
    public static void handle(DoubleJumpPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                AccessoryMechanics.onDoubleJump(serverPlayer);
            }
        });
    }
}
