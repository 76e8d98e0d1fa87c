/*
 * Lets a player holding the configuration tool move an item stack from their inventory into a
 * trader's stock. The client describes the stack by registry id, count and an optional custom data
 * tag. The server rebuilds a template from that, takes the quantity from one matching slot and
 * hands it to depositStock. If the trader refuses the stack, the items return to the inventory or
 * drop in the world, and the menu and trader stock are then synced to the client.
 */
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TraderDepositPacket implements CustomPacketPayload {
    public static final Type<TraderDepositPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_deposit"));

    public static final StreamCodec<FriendlyByteBuf, TraderDepositPacket> CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), buf -> decode(buf));

    private final int entityId;
    private final ResourceLocation itemId;
    private final int count;
    /**
     * Holds the stack's custom data tag, or null when the stack had none or it was empty. Encode
     * uses null to skip writing a tag.
     */
    private final CompoundTag nbt;

    public TraderDepositPacket(int entityId, ItemStack stack) {
        this.entityId = entityId;
        this.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.count = stack.getCount();
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        this.nbt = custom == null || custom.isEmpty() ? null : custom.copyTag();
    }

    private TraderDepositPacket(int entityId, ResourceLocation itemId, int count, CompoundTag nbt) {
        this.entityId = entityId;
        this.itemId = itemId;
        this.count = count;
        this.nbt = nbt;
    }

    public static void encode(FriendlyByteBuf buf, TraderDepositPacket packet) {
        buf.writeVarInt(packet.entityId);
        // The id is sent as a string and parsed back with tryParse, which yields null for a
        // malformed value. Handle rejects that case.
        buf.writeUtf(packet.itemId.toString());
        buf.writeVarInt(packet.count);
        boolean hasNbt = packet.nbt != null;
        buf.writeBoolean(hasNbt);
        if (hasNbt) {
            buf.writeNbt(packet.nbt);
        }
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
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (player.level().getEntity(packet.entityId) instanceof TraderNpcEntity trader) {
                if (!trader.canConfigure(player)) {
                    player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
                    return;
                }
                // Stops a bad id from decode and any non-positive count before the inventory is
                // touched.
                if (packet.itemId == null || packet.count <= 0) {
                    return;
                }

                Item item = BuiltInRegistries.ITEM.get(packet.itemId);
                // An id with no registered item resolves to the registry default, air, which is
                // rejected here.
                if (item == Items.AIR) {
                    return;
                }

                ItemStack template = new ItemStack(item, packet.count);
                if (packet.nbt != null) {
                    template.set(DataComponents.CUSTOM_DATA, CustomData.of(packet.nbt));
                }

                // The removed stack is detached from the inventory. From here the handler owns it
                // and must place it in the trader, the inventory or the world.
                ItemStack removed = removeMatching(player, template, packet.count);
                if (removed == null) {
                    player.displayClientMessage(Component.literal("§cУ вас нет такого предмета в нужном количестве."), true);
                    return;
                }

                // Give the items back if the trader's storage cannot take them
                if (!trader.depositStock(removed)) {
                    if (!player.getInventory().add(removed)) {
                        player.drop(removed, false);
                    }
                    player.displayClientMessage(Component.literal("§cСклад торговца переполнен."), true);
                }

                // Sends the changed slots to the client so its inventory view matches the server
                // after the removal or the return.
                player.containerMenu.broadcastChanges();
                trader.sendStockSync(player);
            }
        });
    }

    /**
     * Takes the needed count from the first main-inventory slot that holds the same item, with
     * equal custom data and at least that many items. It does not combine slots. Example: needing
     * 10 with matching slots of 6 and 12, the 6 is skipped, the 12 shrinks to 2 and a copy of 10
     * is returned. It returns null when no single slot is enough.
     */
    private static ItemStack removeMatching(ServerPlayer player, ItemStack template, int needed) {
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.getItem() != template.getItem() || !sameCustomData(stack, template)) {
                continue;
            }
            if (stack.getCount() < needed) {
                continue;
            }
            ItemStack taken = stack.copy();
            taken.setCount(needed);
            stack.shrink(needed);
            return taken;
        }
        return null;
    }

    /**
     * Compares custom data as tags, counting a missing component as an empty tag, so a stack
     * without custom data matches a template without one.
     */
    private static boolean sameCustomData(ItemStack first, ItemStack second) {
        CustomData dataFirst = first.get(DataComponents.CUSTOM_DATA);
        CustomData dataSecond = second.get(DataComponents.CUSTOM_DATA);
        CompoundTag tagFirst = dataFirst == null ? new CompoundTag() : dataFirst.copyTag();
        CompoundTag tagSecond = dataSecond == null ? new CompoundTag() : dataSecond.copyTag();
        return tagFirst.equals(tagSecond);
    }
}
