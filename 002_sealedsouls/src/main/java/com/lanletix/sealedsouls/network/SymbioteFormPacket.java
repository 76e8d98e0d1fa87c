/*
 * Client-to-server request carrying one integer action code as a VarInt. On the main thread, the
 * handler forwards the code and the sending ServerPlayer to SymbioteAbilities.onAction.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.SymbioteAbilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a Symbiote action, handled by the server.
 */
public record SymbioteFormPacket(int action) implements CustomPacketPayload {

    public static final Type<SymbioteFormPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "symbiote_form"));

    /**
     * As a VarInt, a code from 0 to 127 takes one byte, while a negative code takes five.
     */
    public static final StreamCodec<FriendlyByteBuf, SymbioteFormPacket> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.action),
            buf -> new SymbioteFormPacket(buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }

    public static void handle(SymbioteFormPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Any player that is not a ServerPlayer, such as one from a client-side context, leads
            // to no call.
            if (player instanceof ServerPlayer sp) {
                SymbioteAbilities.onAction(sp, p.action);
            }
        });
    }
}
