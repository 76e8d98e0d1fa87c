/*
 * Sends a trader's stock, keyed by entity id, as a flat list of item stacks, and on receipt hands
 * the list to ClientTraderNpcData.handleStockSync on the main thread. encode and decode must walk
 * the same field order: entity id, slot count, then for each slot an empty flag and, for filled
 * slots only, item id, count and an optional custom-data tag. Reordering a write without the
 * matching read breaks every field after it.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientTraderNpcData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Stock-only sync: ships just the trader's item array to the client,
 * which hands it to {@link com.lanletix.sealedsouls.client.ClientTraderNpcData}.
 */
public class TraderStockSyncPacket implements CustomPacketPayload {

    public static final Type<TraderStockSyncPacket> ID = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_stock_sync")
    );

    public static final StreamCodec<FriendlyByteBuf, TraderStockSyncPacket> CODEC =
        StreamCodec.of(TraderStockSyncPacket::encode, TraderStockSyncPacket::decode);

    private final int entityId;
    /**
     * Stored by reference, not copied; its order is the slot order the client receives.
     */
    private final List<ItemStack> stock;

    public TraderStockSyncPacket(int entityId, List<ItemStack> stock) {
        this.entityId = entityId;
        this.stock = stock;
    }

    public static void encode(FriendlyByteBuf buf, TraderStockSyncPacket packet) {
        buf.writeVarInt(packet.entityId);
        buf.writeVarInt(packet.stock.size());
        for (ItemStack stack : packet.stock) {
            // An empty slot costs one true boolean and nothing else, so slot positions survive;
            // e.g. [empty, 3 diamonds] writes true, then false, "minecraft:diamond", 3 and false.
            boolean empty = stack.isEmpty();
            buf.writeBoolean(empty);
            if (empty) continue;
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            buf.writeVarInt(stack.getCount());
            // Only the custom-data component is written, so the client copy carries just item,
            // count and that tag; any other components on the stack are not sent.
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            boolean hasNbt = custom != null && !custom.isEmpty();
            buf.writeBoolean(hasNbt);
            if (hasNbt) {
                buf.writeNbt(custom.copyTag());
            }
        }
    }

    public static TraderStockSyncPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        int size = buf.readVarInt();
        List<ItemStack> stock = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            boolean empty = buf.readBoolean();
            if (empty) {
                stock.add(ItemStack.EMPTY);
                continue;
            }
            // A string that is not a valid resource location parses to null and falls back to air
            // instead of throwing.
            ResourceLocation id = ResourceLocation.tryParse(buf.readUtf());
            Item item = id != null ? BuiltInRegistries.ITEM.get(id) : Items.AIR;
            int count = buf.readVarInt();
            ItemStack stack = new ItemStack(item, count);
            boolean hasNbt = buf.readBoolean();
            if (hasNbt) {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(buf.readNbt()));
            }
            stock.add(stack);
        }
        return new TraderStockSyncPacket(entityId, stock);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderStockSyncPacket packet, IPayloadContext context) {
        // enqueueWork moves the client update onto the main thread instead of running it where the
        // payload handler is called.
        context.enqueueWork(() -> ClientTraderNpcData.handleStockSync(packet.entityId, packet.stock));
    }
}
