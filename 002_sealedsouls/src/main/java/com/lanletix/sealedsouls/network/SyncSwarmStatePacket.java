/*
 * Mirrors the server's swarm ammo and phantom charge counters onto the client. The codec writes
 * all eight record components in declaration order: counts and regeneration lengths go as VarInts,
 * and the two next-tick stamps go as fixed 8-byte longs. handle then passes the decoded values to
 * ClientCharacterData.setSwarmState on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncSwarmStatePacket(int ammo, int maxAmmo, long nextAmmoTick, int ammoRegenTicks,
                                   int phantomCharges, int phantomMax, long nextPhantomTick,
                                   int phantomRegenTicks) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncSwarmStatePacket> ID =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_swarm_state")
        );

    /**
     * The writer, the reader and the constructor must all use the same order. Most fields are
     * ints, so two of them in the wrong order would still decode without error but land in the
     * wrong component.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncSwarmStatePacket> CODEC = StreamCodec.of(
        (buf, p) -> {
            buf.writeVarInt(p.ammo);
            buf.writeVarInt(p.maxAmmo);
            // A tick stamp written with writeLong always takes 8 bytes, while a small count
            // written as a VarInt takes only one; for example, 64 ammo encodes as a single byte.
            buf.writeLong(p.nextAmmoTick);
            buf.writeVarInt(p.ammoRegenTicks);
            buf.writeVarInt(p.phantomCharges);
            buf.writeVarInt(p.phantomMax);
            buf.writeLong(p.nextPhantomTick);
            buf.writeVarInt(p.phantomRegenTicks);
        },
        buf -> new SyncSwarmStatePacket(
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readLong(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readLong(),
            buf.readVarInt()
        )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(final SyncSwarmStatePacket p, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCharacterData.setSwarmState(
            p.ammo,
            p.maxAmmo,
            p.nextAmmoTick,
            p.ammoRegenTicks,
            p.phantomCharges,
            p.phantomMax,
            p.nextPhantomTick,
            p.phantomRegenTicks
        ));
    }
}
