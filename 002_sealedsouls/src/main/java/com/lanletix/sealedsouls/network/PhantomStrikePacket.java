/*
 * Carries a phantom strike's trail to the client: an owner id, two tints, a per-segment tick
 * count, a glitch flag and an ordered list of waypoints. The codec writes the scalar header first,
 * then a count-prefixed run of waypoints, and the reader consumes them in that same order. On
 * arrival the handler hands the decoded packet to Afterimages.addPhantom on the main thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.Afterimages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Motion trail of a phantom strike. Carries the sequence of strike waypoints (position + look
 * direction) so the client can draw an afterimage at every stop.
 */
public record PhantomStrikePacket(
        int ownerId,
        int rgb,           // fill tint
        int edgeRgb,       // rim tint
        byte ticksPerSegment,
        boolean glitch,
        List<Waypoint> points
) implements CustomPacketPayload {

    /**
     * Ceiling on the waypoints the decoder builds per packet.
     */
    public static final int MAX_POINTS = 16;

    /** Position and look direction at one waypoint. */
    public record Waypoint(Vec3 at, Vec3 look, boolean strike) {}

    public static final Type<PhantomStrikePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "phantom_strike"));

    public static final StreamCodec<FriendlyByteBuf, PhantomStrikePacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.ownerId);
                buf.writeInt(p.rgb);
                buf.writeInt(p.edgeRgb);
                buf.writeByte(p.ticksPerSegment);
                buf.writeBoolean(p.glitch);
                // Count prefix telling the reader how many at/look/strike triples follow.
                buf.writeVarInt(p.points.size());
                for (Waypoint w : p.points) {
                    buf.writeVec3(w.at);
                    buf.writeVec3(w.look);
                    buf.writeBoolean(w.strike);
                }
            },
            buf -> {
                int owner = buf.readVarInt();
                int rgb = buf.readInt();
                int edge = buf.readInt();
                byte tps = buf.readByte();
                boolean glitch = buf.readBoolean();
                // Clamped count; a header count of 40 yields 16 waypoints, and the list below is
                // pre-sized from the clamped value.
                int n = Math.min(buf.readVarInt(), MAX_POINTS);
                List<Waypoint> pts = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, so these reads follow
                    // the write order at, look, strike.
                    pts.add(new Waypoint(buf.readVec3(), buf.readVec3(), buf.readBoolean()));
                }
                return new PhantomStrikePacket(owner, rgb, edge, tps, glitch, pts);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(PhantomStrikePacket p, IPayloadContext context) {
        // enqueueWork moves the afterimage setup off the network thread onto the main thread.
        context.enqueueWork(() -> Afterimages.addPhantom(p));
    }
}
