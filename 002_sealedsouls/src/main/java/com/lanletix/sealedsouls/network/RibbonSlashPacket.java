/*
 * Carries one ribbon slash effect from the server to clients as a custom payload. CODEC writes
 * every record component in declaration order and rebuilds the record by reading them back in the
 * same order. handle then passes the decoded packet to SlashRibbons on the game thread. Position
 * uses doubles, while direction, normal and radius use floats; colours are sent as whole ints, and
 * template, life and delay as single bytes.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.SlashRibbons;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → clients: one ribbon slash/crescent (see {@code vfx.RibbonUtil}).
 *
 * <p>{@code x y z} is the pivot, {@code fx fy fz} the blade direction from it, {@code nx ny nz} the
 * normal of the plane it sweeps in; {@code life} and {@code delay} are in ticks.
 */
public record RibbonSlashPacket(
        double x, double y, double z,
        float fx, float fy, float fz,
        float nx, float ny, float nz,
        float radius,
        int rgb,
        int edgeRgb,
        byte template,
        byte life,
        byte delay,
        boolean mirror
) implements CustomPacketPayload {

    public static final Type<RibbonSlashPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ribbon_slash"));

    public static final StreamCodec<FriendlyByteBuf, RibbonSlashPacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.fx);
                buf.writeFloat(p.fy);
                buf.writeFloat(p.fz);
                buf.writeFloat(p.nx);
                buf.writeFloat(p.ny);
                buf.writeFloat(p.nz);
                buf.writeFloat(p.radius);
                buf.writeInt(p.rgb);
                buf.writeInt(p.edgeRgb);
                buf.writeByte(p.template);
                buf.writeByte(p.life);
                buf.writeByte(p.delay);
                buf.writeBoolean(p.mirror);
            },
            buf -> new RibbonSlashPacket(
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readInt(), buf.readInt(),
                    buf.readByte(), buf.readByte(), buf.readByte(), buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(RibbonSlashPacket p, IPayloadContext context) {
        // enqueueWork defers the add to the main game thread instead of running it on the network
        // thread where the payload arrives.
        context.enqueueWork(() -> SlashRibbons.add(p));
    }
}
