/*
 * Sends one short-lived afterimage of an entity to the client: its id, a position, a body yaw, a
 * start and an end colour, and life, pose and motion bytes. The decoded record is queued onto the
 * main thread and passed to Afterimages.add.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.Afterimages;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One short-lived character afterimage. */
public record SilhouettePacket(
        int entityId, double x, double y, double z, float bodyYaw,
        int rgb, int rgbTo, byte life, byte pose, byte motion
) implements CustomPacketPayload {

    public static final Type<SilhouettePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "silhouette"));

    public static final StreamCodec<FriendlyByteBuf, SilhouettePacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                // Only the entity id is a VarInt; every other field has a fixed width, so the
                // decoder's argument order must mirror this sequence exactly.
                buf.writeVarInt(p.entityId);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeFloat(p.bodyYaw);
                buf.writeInt(p.rgb);
                buf.writeInt(p.rgbTo);
                buf.writeByte(p.life);
                buf.writeByte(p.pose);
                buf.writeByte(p.motion);
            },
            buf -> new SilhouettePacket(
                    buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readInt(), buf.readInt(), buf.readByte(),
                    buf.readByte(), buf.readByte()));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(SilhouettePacket p, IPayloadContext context) {
        context.enqueueWork(() -> Afterimages.add(p));
    }
}
