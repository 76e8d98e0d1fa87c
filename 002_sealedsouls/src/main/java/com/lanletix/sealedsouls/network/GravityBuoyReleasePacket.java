/*
 * Empty client-to-server signal sent when the cast key is released. On the main thread it stops
 * the sender's Collapsar buoy, circle and constellation, then asks CorpseLordAbilities to confirm
 * a pending summon. All four calls are made for every ServerPlayer sender; no check here narrows
 * them by which abilities the player has.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.CollapsarAbilities;
import com.lanletix.sealedsouls.character.CorpseLordAbilities;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: "the cast key was let go" — stops this wielder's buoy, circle
 *  and constellation abilities and confirms a pending summon. */
public record GravityBuoyReleasePacket() implements CustomPacketPayload {

    public static final Type<GravityBuoyReleasePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "gravity_buoy_release"));

    /**
     * No fields are encoded. The release is signalled by the packet's arrival alone.
     */
    public static final StreamCodec<FriendlyByteBuf, GravityBuoyReleasePacket> CODEC = StreamCodec.of(
            (buf, packet) -> { },
            buf -> new GravityBuoyReleasePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(GravityBuoyReleasePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // With no player there is nobody to apply the release to, so the work ends here.
            if (player == null) return;
            if (player instanceof ServerPlayer serverPlayer) {
                // The three stops run before the summon confirmation, in this order, within the
                // same queued task.
                CollapsarAbilities.stopBuoy(serverPlayer);
                CollapsarAbilities.stopCircle(serverPlayer);
                CollapsarAbilities.stopConstellation(serverPlayer);
                // A pending summon is confirmed on cast-key release.
                CorpseLordAbilities.confirmSummon(serverPlayer);
            }
        });
    }
}
