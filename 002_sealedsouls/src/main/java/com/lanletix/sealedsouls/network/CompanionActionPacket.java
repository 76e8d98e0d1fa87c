/*
 * Carries a companion command from client to server as two integers, action and kind, and hands
 * them to CompanionManager.onAction on the server thread. The record is encoded by CODEC, routed
 * by ID, and handled by the static handle method once it is registered with the network layer.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.companion.CompanionManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server companion interaction. {@code kind} is sent offset by one so
 *  that -1 fits the unsigned VarInt. */
public record CompanionActionPacket(int action, int kind) implements CustomPacketPayload {

    public static final Type<CompanionActionPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "companion_action"));

    /**
     * The writer adds one to kind and the reader subtracts one, so the two lambdas must change
     * together. For example, kind 2 goes out as 3 and comes back as 2. The action value is not
     * offset.
     */
    public static final StreamCodec<FriendlyByteBuf, CompanionActionPacket> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.action); buf.writeVarInt(p.kind + 1); },
            buf -> new CompanionActionPacket(buf.readVarInt(), buf.readVarInt() - 1));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(CompanionActionPacket p, IPayloadContext context) {
        // enqueueWork moves the call onto the main thread, so CompanionManager is not touched from
        // the network thread.
        context.enqueueWork(() -> {
            // When the context has no ServerPlayer, including when it has no player at all, the
            // instanceof test fails and the packet is dropped without a reply.
            if (context.player() instanceof ServerPlayer sp)
                CompanionManager.onAction(sp, p.action, p.kind);
        });
    }
}
