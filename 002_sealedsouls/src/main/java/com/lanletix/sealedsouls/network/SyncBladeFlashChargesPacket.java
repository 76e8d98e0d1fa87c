/*
 * Server-to-client sync of blade flash charge state: current and maximum charges, the game tick of
 * the next charge and the recharge length in ticks. Unlike the record-based packets, the state
 * lives in private final fields set once by the constructor, and the codec delegates to the static
 * encode and decode methods, which must keep the same field order. The handler stores the values
 * in ClientCharacterData under the UUID of the player from the context.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncBladeFlashChargesPacket implements CustomPacketPayload {

    public static final Type<SyncBladeFlashChargesPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_blade_flash_charges"));

    public static final StreamCodec<FriendlyByteBuf, SyncBladeFlashChargesPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf));

    private final int charges;
    private final int maxCharges;
    /**
     * Absolute game tick, sent as a fixed 8-byte long rather than a VarInt.
     */
    private final long nextChargeGameTick;
    private final int rechargeTicks;

    public SyncBladeFlashChargesPacket(int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        this.charges = charges;
        this.maxCharges = maxCharges;
        this.nextChargeGameTick = nextChargeGameTick;
        this.rechargeTicks = rechargeTicks;
    }

    public static SyncBladeFlashChargesPacket decode(FriendlyByteBuf buf) {
        // The reads follow encode's order exactly: charges, max, next tick, recharge ticks.
        return new SyncBladeFlashChargesPacket(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong(),
                buf.readVarInt()
        );
    }

    public static void encode(FriendlyByteBuf buf, SyncBladeFlashChargesPacket packet) {
        buf.writeVarInt(packet.charges);
        buf.writeVarInt(packet.maxCharges);
        buf.writeLong(packet.nextChargeGameTick);
        buf.writeVarInt(packet.rechargeTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncBladeFlashChargesPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Nothing is stored when the context has no player, since the values are keyed by that
            // player's UUID.
            if (context.player() == null) {
                return;
            }

            ClientCharacterData.setBladeFlashCharges(
                    context.player().getUUID(),
                    packet.charges,
                    packet.maxCharges,
                    packet.nextChargeGameTick,
                    packet.rechargeTicks
            );
        });
    }
}
