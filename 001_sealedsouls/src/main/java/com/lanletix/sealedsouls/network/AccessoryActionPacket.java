/*
 * Carries an accessory request from client to server and applies it through AccessoryManager on
 * the server thread. The codec writes the action, then the inventory index as a plain int, then a
 * presence flag followed by the slot's constant name; decode reads the same fields back in the
 * same order. handle queues the work, ignores senders that are not a ServerPlayer, and picks one
 * AccessoryManager call based on the action and on whether the slot or the index is set.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.accessory.AccessoryManager;
import com.lanletix.sealedsouls.accessory.AccessorySlot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: accessory action.
 *
 * <ul>
 *   <li>{@link Action#EQUIP} - equips the item at {@link #inventorySlotIndex} into {@link #slot}.</li>
 *   <li>{@link Action#UNEQUIP} - removes the item from {@link #slot}.</li>
 *   <li>{@link Action#UPGRADE} - upgrades the item in {@link #slot}, or the one at {@link #inventorySlotIndex} when no slot is given.</li>
 * </ul>
 */
public class AccessoryActionPacket implements CustomPacketPayload {

    public static final Type<AccessoryActionPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "accessory_action"));

    public static final StreamCodec<FriendlyByteBuf, AccessoryActionPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * writeEnum sends the constant's ordinal, so reordering these constants changes what an
     * already-encoded value means to the other side.
     */
    public enum Action { EQUIP, UNEQUIP, UPGRADE }

    private final Action action;
    /**
     * Always written, even for actions that ignore it; UPGRADE treats a negative value as "no
     * index given".
     */
    private final int inventorySlotIndex;
    /**
     * May be null; encode sends a boolean before the name so that null survives the round trip.
     */
    private final AccessorySlot slot;

    public AccessoryActionPacket(Action action, int inventorySlotIndex, AccessorySlot slot) {
        this.action = action;
        this.inventorySlotIndex = inventorySlotIndex;
        this.slot = slot;
    }

    public static void encode(FriendlyByteBuf buf, AccessoryActionPacket packet) {
        buf.writeEnum(packet.action);
        buf.writeInt(packet.inventorySlotIndex);
        buf.writeBoolean(packet.slot != null);
        if (packet.slot != null) {
            buf.writeUtf(packet.slot.name());
        }
    }

    public static AccessoryActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.readEnum(Action.class);
        int inventorySlotIndex = buf.readInt();
        // The slot crosses the wire by constant name, so renaming an AccessorySlot constant breaks
        // peers using the old name, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        AccessorySlot slot = buf.readBoolean() ? AccessorySlot.valueOf(buf.readUtf()) : null;
        return new AccessoryActionPacket(action, inventorySlotIndex, slot);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(AccessoryActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Work runs on the main thread, and any sender that is not a ServerPlayer is dropped
            // before any manager call.
            if (!(context.player() instanceof ServerPlayer player)) return;
            switch (packet.action) {
                case EQUIP -> {
                    if (packet.slot != null) {
                        AccessoryManager.equip(player, packet.inventorySlotIndex, packet.slot);
                    }
                }
                case UNEQUIP -> {
                    if (packet.slot != null) {
                        AccessoryManager.unequip(player, packet.slot);
                    }
                }
                // The slot takes priority: if both the slot and the index are set, only the
                // equipped item is upgraded and the index is ignored. If the slot is null and the
                // index is -1, nothing happens.
                case UPGRADE -> {
                    if (packet.slot != null) {
                        AccessoryManager.upgrade(player, null, packet.slot);
                    } else if (packet.inventorySlotIndex >= 0) {
                        AccessoryManager.upgrade(player, packet.inventorySlotIndex, null);
                    }
                }
            }
        });
    }
}
