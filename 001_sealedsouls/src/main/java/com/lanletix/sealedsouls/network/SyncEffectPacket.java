/*
 * Reports the stack count of one named effect for a specific player to the client store. The
 * fields are written in the order UUID, UTF effect id, int stacks, and decode reads them in that
 * order. The target player travels inside the packet, so one packet can describe any player, not
 * only the receiver. handle defers the setEffect call to the game thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncEffectPacket implements CustomPacketPayload {

    public static final Type<SyncEffectPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_effect")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncEffectPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncEffectPacket.encode(buf, packet),
                    buf -> SyncEffectPacket.decode(buf)
            );

    private final UUID playerUUID;
    private final String effectId;
    private final int stacks;

    public SyncEffectPacket(UUID playerUUID, String effectId, int stacks) {
        this.playerUUID = playerUUID;
        this.effectId = effectId;
        this.stacks = stacks;
    }

    public static SyncEffectPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation reads the UUID, then the string, then the int, which
        // mirrors encode.
        return new SyncEffectPacket(buf.readUUID(), buf.readUtf(), buf.readInt());
    }

    public static void encode(FriendlyByteBuf buf, SyncEffectPacket packet) {
        buf.writeUUID(packet.playerUUID);
        buf.writeUtf(packet.effectId);
        // stacks is written as a fixed four-byte int, so any value, including zero or a negative
        // one, arrives unchanged. What such values mean is left to ClientCharacterData.setEffect.
        buf.writeInt(packet.stacks);
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getEffectId() {
        return effectId;
    }

    public int getStacks() {
        return stacks;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncEffectPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientCharacterData.setEffect(packet.playerUUID, packet.effectId, packet.stacks);
        });
    }
}
