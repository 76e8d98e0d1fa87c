/*
 * Sends the receiving player's fireball charge state: current charges, maximum charges, the
 * absolute tick of the next recharge, and the recharge length in ticks. The three counts travel as
 * VarInts and the tick as a fixed long, in the order charges, maxCharges, nextChargeGameTick,
 * rechargeTicks, and decode reads them in exactly that order. The packet has no UUID, so handle
 * files the state under the context's player on the game thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Syncs fireball charge state to the client.
 */
public class SyncFireballChargesPacket implements CustomPacketPayload {

    public static final Type<SyncFireballChargesPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_fireball_charges")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncFireballChargesPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncFireballChargesPacket.encode(buf, packet),
                    buf -> SyncFireballChargesPacket.decode(buf)
            );

    private final int charges;
    private final int maxCharges;
    private final long nextChargeGameTick;
    private final int rechargeTicks;

    public SyncFireballChargesPacket(int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        this.charges = charges;
        this.maxCharges = maxCharges;
        this.nextChargeGameTick = nextChargeGameTick;
        this.rechargeTicks = rechargeTicks;
    }

    public static SyncFireballChargesPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each read lines up with the matching write in
        // encode. A VarInt takes 1 byte for values 0–127 and up to 5 bytes otherwise, and negative
        // ints always take 5.
        return new SyncFireballChargesPacket(buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readVarInt());
    }

    public static void encode(FriendlyByteBuf buf, SyncFireballChargesPacket packet) {
        buf.writeVarInt(packet.charges);
        buf.writeVarInt(packet.maxCharges);
        // The tick is written with writeLong and read with readLong. Changing the encoding on only
        // one side would shift the following rechargeTicks read.
        buf.writeLong(packet.nextChargeGameTick);
        buf.writeVarInt(packet.rechargeTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncFireballChargesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // With no player in the context the update is dropped, not queued for later.
            if (context.player() == null) return;
            ClientCharacterData.setFireballCharges(
                    context.player().getUUID(),
                    packet.charges,
                    packet.maxCharges,
                    packet.nextChargeGameTick,
                    packet.rechargeTicks
            );
        });
    }
}
