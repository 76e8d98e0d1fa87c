/*
 * Server-to-client cue that widens or narrows the field of view briefly. The server calls send
 * with an amount and a tick count. On the client, handle drops the packet if the FOV_KICK option
 * is off; otherwise it queues FovKick.add on the client thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.ClientConfig;
import com.lanletix.sealedsouls.client.FovKick;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: add a temporary FOV kick of the given amount over the given
 *  ticks — see {@link FovKick}. Ignored when disabled in the client config. */
public record FovKickPacket(float amount, int ticks) implements CustomPacketPayload {

    public static final Type<FovKickPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "fov_kick"));

    /**
     * amount is a raw float and ticks is a VarInt, and the reader mirrors that order.
     */
    public static final StreamCodec<FriendlyByteBuf, FovKickPacket> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeFloat(p.amount); buf.writeVarInt(p.ticks); },
            buf -> new FovKickPacket(buf.readFloat(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(FovKickPacket p, IPayloadContext context) {
        // The config check runs before enqueueWork, on the receiving thread, so a disabled kick
        // never queues any work.
        if (!ClientConfig.on(ClientConfig.FOV_KICK)) {
            return;
        }
        context.enqueueWork(() -> FovKick.add(p.amount, p.ticks));
    }

    /**
     * Server-side entry point: it addresses one player only, and that player's client applies its
     * own config check.
     */
    public static void send(ServerPlayer player, float amount, int ticks) {
        PacketDistributor.sendToPlayer(player, new FovKickPacket(amount, ticks));
    }
}
