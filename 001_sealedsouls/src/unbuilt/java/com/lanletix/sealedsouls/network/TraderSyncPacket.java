/*
 * Packs a trader's screen state into one payload: entity id, a mode number, skin name, display
 * name, name visibility, collected essence, the trade offers and the receiver's creative flag. On
 * receipt the handler passes all eight values unchanged to ClientTraderNpcData.handleSync on the
 * main thread, so the mode is interpreted there, not here. Each TradeOffer writes and reads
 * itself, so its own encode and decode must stay paired for the rest of the buffer to line up.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientTraderNpcData;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client sync for Trader NPC screens.
 *
 * <p>Carries the trade list together with the visual settings (skin,
 * display name, name visibility) and the collected essence.
 */
public class TraderSyncPacket implements CustomPacketPayload {

    /**
     * Modes travel as plain ints; these are the three values this class names, and decode accepts
     * any number without checking it against them.
     */
    public static final int MODE_UPDATE          = 0;
    public static final int MODE_OPEN_TRADE      = 1;
    public static final int MODE_OPEN_CONFIG     = 2;

    public static final Type<TraderSyncPacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_sync")
    );

    public static final StreamCodec<FriendlyByteBuf, TraderSyncPacket> CODEC =
        StreamCodec.of(TraderSyncPacket::encode, TraderSyncPacket::decode);

    private final int                entityId;
    private final int                mode;
    private final String             skinName;
    private final String             displayName;
    private final boolean            nameVisible;
    private final long               collectedEssence;
    private final List<TradeOffer>   trades;

    /** True iff the player is in Creative Mode. */
    private final boolean            creativeMode;

    public TraderSyncPacket(int entityId,
                            int mode,
                            String skinName,
                            String displayName,
                            boolean nameVisible,
                            long collectedEssence,
                            List<TradeOffer> trades,
                            boolean creativeMode) {
        this.entityId         = entityId;
        this.mode             = mode;
        // Nulls become empty strings so encode can always call writeUtf, which needs a non-null
        // string; the receiver cannot tell a null name from an empty one.
        this.skinName         = skinName == null ? "" : skinName;
        this.displayName      = displayName == null ? "" : displayName;
        this.nameVisible      = nameVisible;
        this.collectedEssence = collectedEssence;
        // Kept by reference and must not be null, since encode calls size() on it.
        this.trades           = trades;
        this.creativeMode     = creativeMode;
    }

    public static void encode(FriendlyByteBuf buf, TraderSyncPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.mode);
        buf.writeUtf(packet.skinName);
        buf.writeUtf(packet.displayName);
        buf.writeBoolean(packet.nameVisible);
        // writeVarLong keeps small essence totals short: 300 fits in two bytes, while any negative
        // value takes the full ten.
        buf.writeVarLong(packet.collectedEssence);
        buf.writeVarInt(packet.trades.size());
        for (TradeOffer offer : packet.trades) {
            offer.encode(buf);
        }
        // The creative flag sits after the variable-length trade list, so decode only reaches it
        // after reading exactly size offers; a TradeOffer that reads more or less than it wrote
        // shifts this flag.
        buf.writeBoolean(packet.creativeMode);
    }

    public static TraderSyncPacket decode(FriendlyByteBuf buf) {
        int entityId         = buf.readVarInt();
        int mode             = buf.readVarInt();
        String skinName      = buf.readUtf();
        String displayName   = buf.readUtf();
        boolean nameVisible  = buf.readBoolean();
        long collectedEssence = buf.readVarLong();
        int size = buf.readVarInt();
        List<TradeOffer> trades = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            trades.add(TradeOffer.decode(buf));
        }
        boolean creativeMode = buf.readBoolean();
        return new TraderSyncPacket(
            entityId,
            mode,
            skinName,
            displayName,
            nameVisible,
            collectedEssence,
            trades,
            creativeMode
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * The packet is already fully decoded here, so the lambda only forwards fields and does no
     * parsing on the main thread.
     */
    public static void handle(TraderSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientTraderNpcData.handleSync(
            packet.entityId,
            packet.mode,
            packet.skinName,
            packet.displayName,
            packet.nameVisible,
            packet.collectedEssence,
            packet.trades,
            packet.creativeMode
        ));
    }
}
