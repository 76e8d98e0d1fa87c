/*
 * Handles a client request to move the essence a trader has gathered into the requesting player's
 * Star Essence. The packet carries only the trader's entity id. The server resolves the entity and
 * checks that the player may configure it. It then takes the trader's collected amount, credits
 * the player's level data, syncs the new balance, and sends the trader's state back to that
 * player.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.level.StarEssenceHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: collect the essence a trader has gathered into the
 * caller's own wallet. Server-authoritative — it checks the player may
 * configure the trader, and reads the actual collected amount itself rather
 * than trusting any client-reported figure.
 */
public record TraderCollectEssencePacket(int entityId) implements CustomPacketPayload {

    public static final Type<TraderCollectEssencePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_collect_essence"));

    public static final StreamCodec<FriendlyByteBuf, TraderCollectEssencePacket> CODEC =
            StreamCodec.of(TraderCollectEssencePacket::encode, TraderCollectEssencePacket::decode);

    /**
     * The entity id is written as a VarInt, the same form decode reads back.
     */
    public static void encode(FriendlyByteBuf buf, TraderCollectEssencePacket pkt) {
        buf.writeVarInt(pkt.entityId);
    }

    public static TraderCollectEssencePacket decode(FriendlyByteBuf buf) {
        return new TraderCollectEssencePacket(buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderCollectEssencePacket packet, IPayloadContext context) {
        // The lookup and the essence changes run as one task on the server thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            // The lookup uses the player's current level, so an id that is unknown there yields
            // null, and the request is dropped without a message.
            Entity entity = player.level().getEntity(packet.entityId);
            if (!(entity instanceof TraderNpcEntity trader)) return;
            if (!trader.canConfigure(player)) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.need_config_tool"), true);
                return;
            }
            // The amount comes from the trader here, not from the packet; 0 or less ends the
            // request with a message and no credit.
            long collected = trader.collectEssence();
            if (collected <= 0) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.no_essence"), true);
                return;
            }
            PlayerLevelData data = PlayerLevelData.get(player);
            if (data != null) {
                data.addStarEssence(collected);
                // Pushes the player's updated balance to their client right after crediting it.
                StarEssenceHandler.syncEssence(player, data);
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.collected", collected), true);
            }
            // Reached whether or not player data was found, so the trader view is refreshed after
            // every positive collection.
            trader.syncQuiet(player);
        });
    }
}
