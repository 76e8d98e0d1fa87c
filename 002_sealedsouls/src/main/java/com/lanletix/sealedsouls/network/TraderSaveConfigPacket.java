/*
 * Carries a full trader configuration from client to server: entity id, skin name, display name,
 * name visibility and the complete trade list. The constructor turns null strings into empty ones,
 * and the codec writes the trades as a count followed by each offer's own encoding. On the server,
 * handle resolves the trader and checks configuration rights. It sets each item-paying trade's
 * stock requirement from the tool the player holds. It then replaces the trader's appearance
 * settings and trade list and syncs the trader back to the player.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a batch save of a trader's configuration — appearance
 * (skin, display name, visibility) and the full trade list — applied server
 * side, then synced back to the saving player.
 */
public class TraderSaveConfigPacket implements CustomPacketPayload {

    public static final Type<TraderSaveConfigPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_save_config"));

    /**
     * RegistryFriendlyByteBuf is required because TradeOffer's encode and decode work on that
     * buffer type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TraderSaveConfigPacket> CODEC =
            StreamCodec.of(TraderSaveConfigPacket::encode, TraderSaveConfigPacket::decode);

    private final int entityId;
    private final String skinName;
    private final String displayName;
    private final boolean nameVisible;
    /**
     * The constructor stores the caller's list itself, and the handler later changes its offers
     * and hands it to the trader.
     */
    private final List<TradeOffer> trades;

    public TraderSaveConfigPacket(int entityId, String skinName, String displayName,
            boolean nameVisible, List<TradeOffer> trades) {
        this.entityId = entityId;
        // Null names become empty strings so encode always has a non-null string to write.
        this.skinName = skinName == null ? "" : skinName;
        this.displayName = displayName == null ? "" : displayName;
        this.nameVisible = nameVisible;
        this.trades = trades;
    }

    public static void encode(RegistryFriendlyByteBuf buf, TraderSaveConfigPacket pkt) {
        buf.writeVarInt(pkt.entityId);
        buf.writeUtf(pkt.skinName);
        buf.writeUtf(pkt.displayName);
        buf.writeBoolean(pkt.nameVisible);
        // The count goes first so decode knows how many offers to read.
        buf.writeVarInt(pkt.trades.size());
        for (TradeOffer offer : pkt.trades) offer.encode(buf);
    }

    public static TraderSaveConfigPacket decode(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        String skinName = buf.readUtf();
        String displayName = buf.readUtf();
        boolean nameVisible = buf.readBoolean();
        int size = buf.readVarInt();
        // Initial capacity is the claimed count limited to the readable bytes and to at least 0;
        // e.g. size 1000 with 40 bytes left reserves 40 slots, while the loop still runs 1000
        // times.
        List<TradeOffer> trades = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes())));
        // A negative size runs the loop zero times and yields an empty list.
        for (int i = 0; i < size; i++) trades.add(TradeOffer.decode(buf));
        return new TraderSaveConfigPacket(entityId, skinName, displayName, nameVisible, trades);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderSaveConfigPacket packet, IPayloadContext context) {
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

            // Trades that pay out items need real stock unless saved with the
            // creative-edit tool; set this server side rather than trusting
            // the client's value.
            boolean creativeSave = trader.isHoldingCreativeEditTool(player);
            // Only ITEM-result offers are changed. With the creative-edit tool held they get
            // requiresStock false, otherwise true; other result types keep their decoded value.
            for (TradeOffer offer : packet.trades) {
                if (offer.getResultType() == TradeCurrency.ITEM) {
                    offer.setRequiresStock(!creativeSave);
                }
            }

            // Appearance and trades are applied only after the permission check and the stock
            // pass, so the trader stores offers whose stock flags were set on the server.
            trader.setSkinName(packet.skinName);
            trader.setDisplayNameText(packet.displayName);
            trader.setNameVisibleSetting(packet.nameVisible);
            trader.setTrades(packet.trades);

            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.trader.config_saved"), true);
            // Sends the saved state back to the saving player so their view matches what the
            // server now holds.
            trader.syncQuiet(player);
        });
    }
}
