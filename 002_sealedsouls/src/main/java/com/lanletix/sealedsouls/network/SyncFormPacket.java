package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.client.HsinVisuals;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client sync of a player's active transformation form. {@code flags} is a
 * bitmask ({@link #ALT} = 1, {@link #BEAST} = 2). On receipt the client updates
 * {@link ClientCharacterData} and re-runs {@link HsinVisuals#refreshSize} for that player.
 */
public record SyncFormPacket(UUID player, byte flags) implements CustomPacketPayload {

    public static final byte ALT = 1;
    public static final byte BEAST = 2;

    public static final Type<SyncFormPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_form"));

    public static final StreamCodec<FriendlyByteBuf, SyncFormPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, p.player);
                buf.writeByte(p.flags);
            },
            buf -> new SyncFormPacket(UUIDUtil.STREAM_CODEC.decode(buf), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncFormPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientCharacterData.setFormFlags(packet.player, packet.flags);
            HsinVisuals.refreshSize(packet.player);
        });
    }
}
