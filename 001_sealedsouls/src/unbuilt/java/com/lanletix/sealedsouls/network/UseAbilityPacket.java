/*
 * Carries one ability id string from client to server, where the handler runs on the main thread
 * and calls AbilityManager.useAbility for the sending player. The id is passed through exactly as
 * received.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.character.AbilityManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -&gt; server request to activate a character ability by id;
 * the server passes it to
 * {@link AbilityManager#useAbility(Player, String)}.
 */
public record UseAbilityPacket(String abilityId) implements CustomPacketPayload {

    public static final Type<UseAbilityPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "use_ability")
    );

    public static final StreamCodec<FriendlyByteBuf, UseAbilityPacket> CODEC =
            StreamCodec.of(UseAbilityPacket::encode, UseAbilityPacket::decode);

    public static UseAbilityPacket decode(FriendlyByteBuf buf) {
        // readUtf applies its default length limit, so an id longer than 32767 characters fails to
        // decode.
        return new UseAbilityPacket(buf.readUtf());
    }

    public static void encode(FriendlyByteBuf buf, UseAbilityPacket packet) {
        // Writes the same single string decode reads, with no length prefix beyond the one
        // writeUtf adds.
        buf.writeUtf(packet.abilityId());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(UseAbilityPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // With no player in the context the request is dropped without calling the manager.
            if (player != null) AbilityManager.useAbility(player, packet.abilityId());
        });
    }
}
