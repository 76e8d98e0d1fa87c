/*
 * Sends one floating combat number from server to client. The packet carries the victim id, the
 * impact point, the amount, a kind byte, a crit byte and an attacker id. On arrival the whole
 * record is passed to DamageNumbers.add on the client thread, which decides how to draw it.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.DamageNumbers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: a floating damage/heal number. Carries the victim, impact point, amount,
 * kind, crit flag and attacker — see {@link com.lanletix.sealedsouls.client.DamageNumbers}.
 */
public record DamageNumberPacket(int entityId, float x, float y, float z,
                                 float amount, byte kind, byte crit, int attackerId) implements CustomPacketPayload {

    /**
     * Values for the kind byte. The codec copies the byte as given and does not check it against
     * these five codes.
     */
    public static final byte PHYSICAL = 0;
    public static final byte MAGIC = 1;
    public static final byte TRUE = 2;
    public static final byte HEAL = 3;
    public static final byte SHIELD = 4;

    public static final Type<DamageNumberPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "damage_number"));

    /**
     * The reader must consume fields in the same order and width as the writer. entityId is a
     * VarInt, the three coordinates and the amount are floats, kind and crit are single bytes, and
     * attackerId is a fixed four-byte int. Reordering either side, or changing one width alone,
     * shifts every later field.
     */
    public static final StreamCodec<FriendlyByteBuf, DamageNumberPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeFloat(p.x);
                buf.writeFloat(p.y);
                buf.writeFloat(p.z);
                buf.writeFloat(p.amount);
                buf.writeByte(p.kind);
                buf.writeByte(p.crit);
                buf.writeInt(p.attackerId);
            },
            buf -> new DamageNumberPacket(
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readByte(), buf.readByte(), buf.readInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(DamageNumberPacket p, IPayloadContext context) {
        // The packet is handed over unchanged; it is not unpacked here.
        context.enqueueWork(() -> DamageNumbers.add(p));
    }
}
