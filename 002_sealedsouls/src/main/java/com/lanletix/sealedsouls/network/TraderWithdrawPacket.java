/*
 * Carries a trader entity id and a stock slot index from client to server, both as var-ints. On
 * the server thread the handler finds the trader in the player's level and checks that this player
 * may configure it. It then removes the stock item, gives it to the player or drops it, and
 * resends the open menu and the trader's stock to that player. Each failed lookup or check ends
 * the handler with nothing changed.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: withdraw the stock item at the given slot index and add
 * it to the player's inventory, dropping it if the inventory is full.
 */
public record TraderWithdrawPacket(int entityId, int slotIndex) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TraderWithdrawPacket> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_withdraw"));

    public static final StreamCodec<FriendlyByteBuf, TraderWithdrawPacket> CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    buf -> decode(buf)
            );

    /**
     * The field order here must match decode, which reads entityId first and slotIndex second.
     */
    public static void encode(FriendlyByteBuf buf, TraderWithdrawPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.slotIndex);
    }

    public static TraderWithdrawPacket decode(FriendlyByteBuf buf) {
        return new TraderWithdrawPacket(buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderWithdrawPacket packet, IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, so the entity lookup and the
        // inventory changes run there rather than on the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            Entity entity = player.level().getEntity(packet.entityId());
            if (!(entity instanceof TraderNpcEntity trader)) return;

            // The permission check comes before withdrawStock, so a refused player leaves the
            // stock untouched and only sees the message on the action bar.
            if (!trader.canConfigure(player)) {
                player.displayClientMessage(Component.translatable("message.sealedsouls.trader.need_config_tool"), true);
                return;
            }

            ItemStack taken = trader.withdrawStock(packet.slotIndex());
            // An empty result means nothing was taken, so no item is given and no sync is sent.
            if (taken.isEmpty()) return;

            // Inventory.add returns false when the stack could not be placed in full. Dropping
            // taken then drops whatever is left of it.
            if (!player.getInventory().add(taken)) {
                player.drop(taken, false);
            }
            // Inventory changes are pushed first, then the trader's current stock is sent to this
            // player.
            player.containerMenu.broadcastChanges();
            trader.sendStockSync(player);
        });
    }
}
