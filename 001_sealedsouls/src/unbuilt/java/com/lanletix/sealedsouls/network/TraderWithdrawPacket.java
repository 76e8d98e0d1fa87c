/*
 * Defines a client-to-server network payload naming a trader entity and a stock slot, with a codec
 * that writes both as var-ints. The server handler runs on the main thread and resolves the entity
 * in the sender's level. It then checks the player's permission, withdraws the slot, and places
 * the stack in the inventory. Finally it syncs the open menu and the trader stock back to that
 * player.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: pull the stack at {@code slotIndex} out of the
 * trader's stock. The server withdraws the slot, hands the result to
 * the player's inventory (or drops it when full), then sends the
 * player a fresh stock sync.
 *
 * <p>Only players allowed to configure the trader may withdraw.
 */
public record TraderWithdrawPacket(int entityId, int slotIndex) implements CustomPacketPayload {

    public static final Type<TraderWithdrawPacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_withdraw")
    );

    public static final StreamCodec<FriendlyByteBuf, TraderWithdrawPacket> CODEC =
        StreamCodec.of(TraderWithdrawPacket::encode, TraderWithdrawPacket::decode);

    /**
     * Field order here must match the reading order in decode: entityId first, then slotIndex.
     */
    public static void encode(FriendlyByteBuf buf, TraderWithdrawPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.slotIndex);
    }

    public static TraderWithdrawPacket decode(FriendlyByteBuf buf) {
        return new TraderWithdrawPacket(buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderWithdrawPacket packet, IPayloadContext context) {
        // The deferred work runs on the main server thread, where the level, the entity and the
        // inventory are accessed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity entity = player.level().getEntity(packet.entityId());
            // A stale id, or an id that points to a non-trader entity, is ignored without any
            // reply.
            if (!(entity instanceof TraderNpcEntity trader)) return;
            if (!trader.canConfigure(player)) {
                // Passing true shows the text in the action bar rather than in chat.
                player.displayClientMessage(
                    Component.literal("§cДержите инструмент настройки торговца в руке."),
                    true
                );
                return;
            }
            ItemStack taken = trader.withdrawStock(packet.slotIndex());
            // An empty withdrawal returns early, so no menu or stock sync is sent.
            if (taken.isEmpty()) return;
            // When the inventory cannot hold the whole stack, whatever remains in it is dropped at
            // the player.
            if (!player.getInventory().add(taken)) {
                player.drop(taken, false);
            }
            player.containerMenu.broadcastChanges();
            trader.sendStockSync(player);
        });
    }
}
