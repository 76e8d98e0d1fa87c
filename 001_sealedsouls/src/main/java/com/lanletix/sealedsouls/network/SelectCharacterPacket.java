/*
 * Sends a chosen character id from client to server, where CharacterSelectionManager applies it to
 * the sending player. The codec is a single UTF string in both directions, and handle runs the
 * selection on the server thread, ignoring senders that are not a ServerPlayer.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.CharacterSelectionManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * This class makes no check of the id; the string goes to selectCharacter exactly as received.
 */
public record SelectCharacterPacket(String characterId) implements CustomPacketPayload {
    public static final Type<SelectCharacterPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "select_character"));

    public static final StreamCodec<FriendlyByteBuf, SelectCharacterPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static void encode(FriendlyByteBuf buf, SelectCharacterPacket packet) {
        // writeUtf and readUtf both use the default maximum string length, so a longer id fails to
        // encode or decode.
        buf.writeUtf(packet.characterId());
    }

    public static SelectCharacterPacket decode(FriendlyByteBuf buf) {
        return new SelectCharacterPacket(buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SelectCharacterPacket packet, IPayloadContext context) {
        // Deferring the work keeps selectCharacter on the server thread rather than the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            CharacterSelectionManager.selectCharacter(player, packet.characterId());
        });
    }
}
