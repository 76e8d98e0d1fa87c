package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a stack to deposit into a trader's stock. The server
 * removes a matching stack from the player's actual inventory before the
 * deposit, so nothing can be added that the player didn't actually have. If
 * the stock can't take it, the stack goes back to the player's inventory, or
 * is dropped when that is full.
 */
public class TraderDepositPacket implements CustomPacketPayload {

    public static final Type<TraderDepositPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_deposit"));

    public static final StreamCodec<FriendlyByteBuf, TraderDepositPacket> CODEC =
            StreamCodec.of(TraderDepositPacket::encode, TraderDepositPacket::decode);

    private final int entityId;
    private final ResourceLocation itemId;
    private final int count;
    private final CompoundTag nbt;

    public TraderDepositPacket(int entityId, ItemStack stack) {
        this.entityId = entityId;
        this.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.count = stack.getCount();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        this.nbt = (data != null && !data.isEmpty()) ? data.copyTag() : null;
    }

    private TraderDepositPacket(int entityId, ResourceLocation itemId, int count, CompoundTag nbt) {
        this.entityId = entityId;
        this.itemId = itemId;
        this.count = count;
        this.nbt = nbt;
    }

    public static void encode(FriendlyByteBuf buf, TraderDepositPacket pkt) {
        buf.writeVarInt(pkt.entityId);
        buf.writeUtf(pkt.itemId.toString());
        buf.writeVarInt(pkt.count);
        boolean hasNbt = pkt.nbt != null;
        buf.writeBoolean(hasNbt);
        if (hasNbt) buf.writeNbt(pkt.nbt);
    }

    public static TraderDepositPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        ResourceLocation itemId = ResourceLocation.tryParse(buf.readUtf());
        int count = buf.readVarInt();
        boolean hasNbt = buf.readBoolean();
        CompoundTag nbt = hasNbt ? buf.readNbt() : null;
        return new TraderDepositPacket(entityId, itemId, count, nbt);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(TraderDepositPacket packet, IPayloadContext context) {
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
            if (packet.itemId == null || packet.count <= 0) return;
            Item item = BuiltInRegistries.ITEM.get(packet.itemId);
            if (item == Items.AIR) return;

            ItemStack template = new ItemStack(item, packet.count);
            if (packet.nbt != null) {
                template.set(DataComponents.CUSTOM_DATA, CustomData.of(packet.nbt));
            }
            ItemStack removed = removeMatching(player, template, packet.count);
            if (removed == null) {
                // The stack can't be matched in the real inventory — refuse.
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.not_enough_items"), true);
                return;
            }

            if (!trader.depositStock(removed)) {
                // Storage full — give it back, dropping it if the inventory is full too.
                if (!player.getInventory().add(removed)) player.drop(removed, false);
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.trader.storage_full"), true);
            }
            player.containerMenu.broadcastChanges();
            trader.sendStockSync(player);
        });
    }

    /**
     * Removes {@code needed} items matching {@code template} (same item + same
     * custom NBT) from a single stack in {@code player}'s inventory and returns
     * them as a new stack, or null if no single stack holds enough. Never
     * removes partially.
     */
    private static ItemStack removeMatching(ServerPlayer player, ItemStack template, int needed) {
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.getItem() != template.getItem()) continue;
            if (!sameCustomData(stack, template)) continue;
            if (stack.getCount() < needed) continue;
            ItemStack taken = stack.copy();
            taken.setCount(needed);
            stack.shrink(needed);
            return taken;
        }
        return null;
    }

    private static boolean sameCustomData(ItemStack a, ItemStack b) {
        CustomData da = a.get(DataComponents.CUSTOM_DATA);
        CustomData db = b.get(DataComponents.CUSTOM_DATA);
        CompoundTag ta = da == null ? new CompoundTag() : da.copyTag();
        CompoundTag tb = db == null ? new CompoundTag() : db.copyTag();
        return ta.equals(tb);
    }
}
