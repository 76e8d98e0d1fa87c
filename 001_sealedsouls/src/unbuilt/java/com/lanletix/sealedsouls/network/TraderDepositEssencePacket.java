/*
 * Moves a client-chosen amount of star essence from the player's own balance into a trader's
 * collected essence. The id and amount travel as a VarInt and a VarLong. The server checks the
 * configure permission and the player's balance itself, so the client's amount is only a request.
 * The steps run in order: the player is charged, the trader is credited, then the player's balance
 * and the trader view are both resynced.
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

public record TraderDepositEssencePacket(int entityId, long amount) implements CustomPacketPayload {
    public static final Type<TraderDepositEssencePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_deposit_essence"));

    public static final StreamCodec<FriendlyByteBuf, TraderDepositEssencePacket> CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public static void encode(FriendlyByteBuf buf, TraderDepositEssencePacket packet) {
        buf.writeVarInt(packet.entityId);
        // The VarLong must be read back with readVarLong in the same order, after the VarInt id.
        buf.writeVarLong(packet.amount);
    }

    public static TraderDepositEssencePacket decode(FriendlyByteBuf buf) {
        return new TraderDepositEssencePacket(buf.readVarInt(), buf.readVarLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderDepositEssencePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (player.level().getEntity(packet.entityId) instanceof TraderNpcEntity trader) {
                if (!trader.canConfigure(player)) {
                    player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
                    return;
                }

                long amount = packet.amount;
                // Rejects zero and negative amounts with no message. Without this check, a
                // negative value would pass the balance check below and move essence the other
                // way.
                if (amount <= 0) {
                    return;
                }

                var data = PlayerLevelData.get(player);
                if (data == null) {
                    return;
                }

                // Example: a balance of 40 and a request of 50 stop here with a notice and leave
                // both balances untouched. A request of 40 goes through and leaves the player with
                // 0.
                if (data.getStarEssence() < amount) {
                    player.displayClientMessage(Component.literal("§cНедостаточно своей эссенции для пополнения."), true);
                    return;
                }

                data.spendStarEssence(amount);
                trader.addCollectedEssence(amount);
                StarEssenceHandler.syncEssence(player, data);
                player.displayClientMessage(Component.literal("§a-" + amount + " эссенции внесено торговцу."), true);
                trader.syncQuiet(player);
            }
        });
    }
}
