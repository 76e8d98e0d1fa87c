/*
 * Describes one procedural shape effect as a flat set of fields: a kind byte, two points, three
 * float parameters, two colours, and life and delay bytes. The codec writes them in declaration
 * order as fixed-width values, and the handler passes the decoded record to ShapeFxRenderer.add on
 * the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ShapeFxRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One procedural-shape VFX instruction (see {@link com.lanletix.sealedsouls.client.ShapeFxRenderer}). */
public record ShapeFxPacket(
        byte kind, double ax, double ay, double az, double bx, double by, double bz,
        float p, float q, float s, int rgb, int rgb2, byte life, byte delay
) implements CustomPacketPayload {

    public static final Type<ShapeFxPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "shape_fx"));

    public static final StreamCodec<FriendlyByteBuf, ShapeFxPacket> CODEC = StreamCodec.of(
            (buf, s) -> {
                // Every field has a fixed width, so each packet body is 1 + 6×8 + 3×4 + 2×4 + 2 =
                // 71 bytes.
                buf.writeByte(s.kind);
                buf.writeDouble(s.ax); buf.writeDouble(s.ay); buf.writeDouble(s.az);
                buf.writeDouble(s.bx); buf.writeDouble(s.by); buf.writeDouble(s.bz);
                buf.writeFloat(s.p); buf.writeFloat(s.q); buf.writeFloat(s.s);
                buf.writeInt(s.rgb); buf.writeInt(s.rgb2);
                buf.writeByte(s.life); buf.writeByte(s.delay);
            },
            buf -> new ShapeFxPacket(
                    buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readInt(), buf.readInt(), buf.readByte(), buf.readByte()));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(ShapeFxPacket s, IPayloadContext context) {
        context.enqueueWork(() -> ShapeFxRenderer.add(s));
    }
}
