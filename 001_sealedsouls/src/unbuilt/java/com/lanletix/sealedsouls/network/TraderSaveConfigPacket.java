/*
 * Sends a trader's full configuration from the client editor to the server: skin name, display
 * name, name visibility and the whole list of trade offers. Each offer encodes and decodes itself,
 * and the list length is written first. On the server the handler checks the configure permission
 * and marks item-result offers as needing stock unless the creative edit tool is held. It then
 * replaces all the trader's settings and resyncs the trader to the player.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TraderSaveConfigPacket implements CustomPacketPayload {
    public static final Type<TraderSaveConfigPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_save_config"));

    public static final StreamCodec<FriendlyByteBuf, TraderSaveConfigPacket> CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    private final int entityId;
    private final String skinName;
    private final String displayName;
    private final boolean nameVisible;
    private final List<TradeOffer> trades;

    /**
     * Null names become empty strings so that encode can always write them with writeUtf.
     */
    public TraderSaveConfigPacket(int entityId, String skinName, String displayName, boolean nameVisible, List<TradeOffer> trades) {
        this.entityId = entityId;
        this.skinName = skinName == null ? "" : skinName;
        this.displayName = displayName == null ? "" : displayName;
        this.nameVisible = nameVisible;
        this.trades = trades;
    }

    public static void encode(FriendlyByteBuf buf, TraderSaveConfigPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeUtf(packet.skinName);
        buf.writeUtf(packet.displayName);
        buf.writeBoolean(packet.nameVisible);
        // The count comes before the offers because decode loops on it to know how many
        // TradeOffer.decode calls to make.
        buf.writeVarInt(packet.trades.size());
        for (TradeOffer offer : packet.trades) {
            offer.encode(buf);
        }
    }

    public static TraderSaveConfigPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        String skinName = buf.readUtf();
        String displayName = buf.readUtf();
        boolean nameVisible = buf.readBoolean();
        int size = buf.readVarInt();
        // The initial capacity is capped by the bytes left in the buffer, so a large declared size
        // cannot by itself reserve a large list. A negative size gives a capacity of 0 and no loop
        // iterations.
        List<TradeOffer> trades = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));
        for (int i = 0; i < size; i++) {
            trades.add(TradeOffer.decode(buf));
        }
        return new TraderSaveConfigPacket(entityId, skinName, displayName, nameVisible, trades);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderSaveConfigPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (player.level().getEntity(packet.entityId) instanceof TraderNpcEntity trader) {
                if (!trader.canConfigure(player)) {
                    player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
                    return;
                }

                // Item results need stock unless saved with the creative edit tool
                boolean creativeSave = trader.isHoldingCreativeEditTool(player);
                // Overrides whatever requiresStock value the client sent for item results. Offers
                // with other result types keep their decoded value.
                for (TradeOffer offer : packet.trades) {
                    if (offer.getResultType() == TradeCurrency.ITEM) {
                        offer.setRequiresStock(!creativeSave);
                    }
                }

                trader.setSkinName(packet.skinName);
                trader.setDisplayNameText(packet.displayName);
                trader.setNameVisibleSetting(packet.nameVisible);
                // setTrades receives the decoded list itself, with the stock flags already
                // adjusted above.
                trader.setTrades(packet.trades);
                player.displayClientMessage(Component.literal("§aНастройки торговца сохранены."), true);
                trader.syncQuiet(player);
            }
        });
    }
}
