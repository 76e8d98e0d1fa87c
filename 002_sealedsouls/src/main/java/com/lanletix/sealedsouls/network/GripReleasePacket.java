/*
 * Empty client-to-server signal sent when the grip key is released. On the main thread it calls
 * BloomingBladeAbilities.stopGrip for the sending ServerPlayer. CODEC routes through the static
 * encode and decode methods, which write and read nothing.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.BloomingBladeAbilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: the player released the grip key — drop any live grip. */
public record GripReleasePacket() implements CustomPacketPayload {

    public static final Type<GripReleasePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "grip_release"));

    /**
     * Keeps the encode/decode shape of the scroll packet, although the payload is empty.
     */
    public static final StreamCodec<FriendlyByteBuf, GripReleasePacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Reads no bytes and always returns a fresh empty record.
     */
    public static GripReleasePacket decode(FriendlyByteBuf buf) {
        return new GripReleasePacket();
    }

    /**
     * Writes nothing, so the packet is just its type id on the wire.
     */
    public static void encode(FriendlyByteBuf buf, GripReleasePacket packet) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(GripReleasePacket packet, IPayloadContext context) {
        // stopGrip is called on the main thread for any ServerPlayer sender, whether or not a grip
        // is active. Other senders are ignored.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                BloomingBladeAbilities.stopGrip(serverPlayer);
            }
        });
    }
}
