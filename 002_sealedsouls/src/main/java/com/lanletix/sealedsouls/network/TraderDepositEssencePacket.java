/*
 * Handles a client request to move a given amount of the player's own Star Essence into a trader.
 * The server resolves the trader by entity id and checks configuration rights. It rejects amounts
 * of zero or less and amounts above the player's current balance. Otherwise it spends from the
 * player, adds the same amount to the trader, and syncs both the balance and the trader view back
 * to the player.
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
 * Client → server: deposit a number of the caller's own Star Essence into a
 * trader. The count is re-validated against what the player actually holds
 * at the time, and the deposit is refused if the player holds too little.
 */
public record TraderDepositEssencePacket(int entityId, long amount) implements CustomPacketPayload {

    public static final Type<TraderDepositEssencePacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_deposit_essence"));

    public static final StreamCodec<FriendlyByteBuf, TraderDepositEssencePacket> CODEC =
            StreamCodec.of(TraderDepositEssencePacket::encode, TraderDepositEssencePacket::decode);

    /**
     * Field order must match decode: entity id as VarInt, then amount as VarLong.
     */
    public static void encode(FriendlyByteBuf buf, TraderDepositEssencePacket pkt) {
        buf.writeVarInt(pkt.entityId);
        buf.writeVarLong(pkt.amount);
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
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            Entity entity = player.level().getEntity(packet.entityId);
            if (!(entity instanceof TraderNpcEntity trader)) return;
            if (!trader.canConfigure(player)) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.need_config_tool"), true);
                return;
            }
            long amount = packet.amount;
            // Amounts of zero or less are dropped without a message, before player data is read.
            if (amount <= 0) return;

            PlayerLevelData data = PlayerLevelData.get(player);
            // A player with no level data has nothing to spend, so the request ends here without a
            // message.
            if (data == null) return;
            long held = data.getStarEssence();
            // The balance is read when the task runs; e.g. holding 50 and asking for 80 fails with
            // a message, while asking for 50 passes and leaves 0.
            if (held < amount) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.not_enough_own_essence"), true);
                return;
            }

            // Spend and add happen in the same queued task, after the balance check, so the trader
            // gains exactly what the player loses.
            data.spendStarEssence(amount);
            trader.addCollectedEssence(amount);
            StarEssenceHandler.syncEssence(player, data);
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.trader.deposited", amount), true);
            // Sends the trader's updated state to the depositing player only.
            trader.syncQuiet(player);
        });
    }
}
