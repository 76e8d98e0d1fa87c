/*
 * Sends an ability id and its cooldown end tick, with no player UUID. The handler therefore
 * records the cooldown under whichever player the receiving context reports. The wire format is a
 * UTF string followed by a long. handle runs on the game thread and drops the update when the
 * context has no player.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Syncs an ability cooldown end time (absolute game tick).
 */
public class SyncCooldownPacket implements CustomPacketPayload {

    public static final Type<SyncCooldownPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_cooldown")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncCooldownPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncCooldownPacket.encode(buf, packet),
                    buf -> SyncCooldownPacket.decode(buf)
            );

    private final String abilityId;
    private final long endGameTick;

    public SyncCooldownPacket(String abilityId, long endGameTick) {
        this.abilityId = abilityId;
        this.endGameTick = endGameTick;
    }

    public static SyncCooldownPacket decode(FriendlyByteBuf buf) {
        // readUtf runs before readLong because arguments are evaluated left to right, which
        // matches encode's order.
        return new SyncCooldownPacket(buf.readUtf(), buf.readLong());
    }

    public static void encode(FriendlyByteBuf buf, SyncCooldownPacket packet) {
        buf.writeUtf(packet.abilityId);
        // The tick goes as a fixed eight-byte long, so decode must use readLong and not a
        // variable-length read.
        buf.writeLong(packet.endGameTick);
    }

    public String getAbilityId() {
        return abilityId;
    }

    public long getEndGameTick() {
        return endGameTick;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncCooldownPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // When there is no player the packet is simply discarded. It is neither stored nor
            // retried, so that cooldown stays stale until a later packet arrives.
            if (context.player() == null) return;
            ClientCharacterData.setCooldownEndTick(
                    context.player().getUUID(),
                    packet.getAbilityId(),
                    packet.getEndGameTick()
            );
        });
    }
}
