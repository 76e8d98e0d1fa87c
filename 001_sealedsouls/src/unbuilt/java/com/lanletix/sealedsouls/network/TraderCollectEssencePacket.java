/*
 * Lets a player holding the trader's configuration tool withdraw the essence a trader has
 * accumulated into their own star essence balance. The client sends only the entity id. The server
 * looks up the trader, checks the configure permission and takes the stored amount with
 * collectEssence. It then credits the player's level data and resyncs both the player's balance
 * and the trader's state to that client.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TraderCollectEssencePacket(int entityId) implements CustomPacketPayload {
    public static final Type<TraderCollectEssencePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_collect_essence"));

    public static final StreamCodec<FriendlyByteBuf, TraderCollectEssencePacket> CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public static void encode(FriendlyByteBuf buf, TraderCollectEssencePacket packet) {
        buf.writeVarInt(packet.entityId);
    }

    public static TraderCollectEssencePacket decode(FriendlyByteBuf buf) {
        return new TraderCollectEssencePacket(buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderCollectEssencePacket packet, IPayloadContext context) {
        // The work is deferred to the server thread, and the ServerPlayer check discards the
        // packet when it arrives anywhere else.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (player.level().getEntity(packet.entityId) instanceof TraderNpcEntity trader) {
                if (!trader.canConfigure(player)) {
                    player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
                    return;
                }

                // The returned amount is what gets credited. Zero or less means nothing was
                // banked, so the player only sees a notice and no sync is sent.
                long amount = trader.collectEssence();
                if (amount <= 0) {
                    player.displayClientMessage(Component.literal("§7У торговца нет накопленной эссенции."), true);
                    return;
                }

                var data = PlayerLevelData.get(player);
                if (data != null) {
                    data.addStarEssence(amount);
                    // Pushes the new balance to the client after it changes, so the client's
                    // display matches the server.
                    StarEssenceHandler.syncEssence(player, data);
                    player.displayClientMessage(Component.literal("§a+" + amount + " эссенции забрано у торговца."), true);
                }

                // Runs even when the player data is missing, so the trader view for this player is
                // still refreshed.
                trader.syncQuiet(player);
            }
        });
    }
}
