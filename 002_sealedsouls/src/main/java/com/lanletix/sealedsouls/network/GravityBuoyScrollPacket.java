/*
 * Forwards a mouse-wheel scroll from client to server as a float delta and a shift flag. On the
 * main thread, handle sends the delta to nine ability handlers across seven ability classes, one
 * after another. Each handler gets every scroll, whichever ability is active. CODEC delegates to
 * the public encode and decode methods, so those two define the wire format.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.BloomingBladeAbilities;
import com.lanletix.sealedsouls.character.CollapsarAbilities;
import com.lanletix.sealedsouls.character.CorpseLordAbilities;
import com.lanletix.sealedsouls.character.KvakusAbilities;
import com.lanletix.sealedsouls.character.SwarmAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.character.WindwingAbilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: the player scrolled the mouse wheel. The server passes the
 * scroll delta (and whether shift was held) to each scroll-driven ability handler.
 */
public record GravityBuoyScrollPacket(float delta, boolean shiftHeld) implements CustomPacketPayload {

    public static final Type<GravityBuoyScrollPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "gravity_buoy_scroll"));

    /**
     * The lambdas only forward to encode and decode. Changing the format means editing both of
     * those methods.
     */
    public static final StreamCodec<FriendlyByteBuf, GravityBuoyScrollPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    public static GravityBuoyScrollPacket decode(FriendlyByteBuf buf) {
        // Reads the float first, then the boolean, matching encode.
        return new GravityBuoyScrollPacket(buf.readFloat(), buf.readBoolean());
    }

    public static void encode(FriendlyByteBuf buf, GravityBuoyScrollPacket packet) {
        // Writes four bytes for delta, then one boolean for shiftHeld. decode must read them back
        // in the same order.
        buf.writeFloat(packet.delta());
        buf.writeBoolean(packet.shiftHeld());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(GravityBuoyScrollPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A missing player ends the task before any handler is reached.
            if (player == null) {
                return;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // Handlers run in the order listed, within one queued task. Only the buoy handler
                // and BloomingBlade's grip handler receive shiftHeld; the others get the delta
                // alone. A handler added to this list receives every scroll, so it must ignore
                // deltas meant for other abilities itself.
                CollapsarAbilities.onBuoyScroll(serverPlayer, packet.delta(), packet.shiftHeld());
                CollapsarAbilities.onCircleScroll(serverPlayer, packet.delta());
                CollapsarAbilities.onConstellationScroll(serverPlayer, packet.delta());
                KvakusAbilities.onToadShieldScroll(serverPlayer, packet.delta());
                CorpseLordAbilities.onSummonCountScroll(serverPlayer, packet.delta());
                WindwingAbilities.onUpdraftScroll(serverPlayer, packet.delta());
                VulcanAbilities.onHellishBreathScroll(serverPlayer, packet.delta());
                BloomingBladeAbilities.onGripScroll(serverPlayer, packet.delta(), packet.shiftHeld());
                SwarmAbilities.onShardScroll(serverPlayer, packet.delta());
            }
        });
    }
}
