/*
 * Asks the server to run an ability by id, together with two signed bytes of client movement
 * input. On the main thread the handler stores that input for the player, calls
 * AbilityManager.useAbility and clears the input afterwards, so the ability code can read it
 * through AbilityInput only while it runs.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.AbilityInput;
import com.lanletix.sealedsouls.character.AbilityManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UseAbilityPacket(String abilityId, byte forward, byte right) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<UseAbilityPacket> ID =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "use_ability"));

    public static final StreamCodec<FriendlyByteBuf, UseAbilityPacket> CODEC =
        StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
        );

    /**
     * Reading must follow the encode order: the UTF string, then forward, then right. Each byte is
     * signed, from -128 to 127.
     */
    public static UseAbilityPacket decode(FriendlyByteBuf buf) {
        return new UseAbilityPacket(buf.readUtf(), buf.readByte(), buf.readByte());
    }

    public static void encode(FriendlyByteBuf buf, UseAbilityPacket packet) {
        buf.writeUtf(packet.abilityId());
        buf.writeByte(packet.forward());
        buf.writeByte(packet.right());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(UseAbilityPacket packet, IPayloadContext context) {
        // The work is deferred to the main thread, so AbilityInput and the ability run there.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player != null) {
                // Make the client-supplied movement input available while the
                // ability runs; it is always cleared afterwards.
                AbilityInput.set(player, packet.forward(), packet.right());
                // The finally block runs even if useAbility throws. Without it, this player's
                // input would stay set and leak into later calls.
                try {
                    AbilityManager.useAbility(player, packet.abilityId());
                } finally {
                    AbilityInput.clear(player);
                }
            }
        });
    }
}
