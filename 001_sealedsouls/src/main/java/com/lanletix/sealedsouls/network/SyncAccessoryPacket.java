/*
 * Carries one player's equipped accessories to the client and installs them in the client-side
 * accessory store. encode writes the player UUID, an int entry count, then for each entry the
 * slot's enum constant name followed by the instance's own encoding; decode reads them back in
 * that same order and rebuilds the map. handle moves the work onto the game thread, where it
 * stores the map first and then asks the equipment screen to refresh for that player, so the
 * screen sees the new data. CODEC connects encode and decode to the payload type registered under
 * ID.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessorySlot;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.gui.EquipmentScreen;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncAccessoryPacket implements CustomPacketPayload {

    public static final Type<SyncAccessoryPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_accessory")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncAccessoryPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncAccessoryPacket.encode(buf, packet),
                    buf -> SyncAccessoryPacket.decode(buf)
            );

    private final UUID playerUUID;
    private final Map<AccessorySlot, AccessoryInstance> equipped;

    public SyncAccessoryPacket(UUID playerUUID, Map<AccessorySlot, AccessoryInstance> equipped) {
        this.playerUUID = playerUUID;
        this.equipped = equipped;
    }

    public static void encode(FriendlyByteBuf buf, SyncAccessoryPacket packet) {
        buf.writeUUID(packet.playerUUID);
        // The count tells decode how many slot/instance pairs follow. An empty map writes 0 and
        // decodes to an empty EnumMap.
        buf.writeInt(packet.equipped.size());
        for (var entry : packet.equipped.entrySet()) {
            // Slots travel as their constant name. decode's valueOf throws
            // IllegalArgumentException if the receiver has no AccessorySlot constant with that
            // name, so renaming a constant breaks the wire format.
            buf.writeUtf(entry.getKey().name());
            entry.getValue().encode(buf);
        }
    }

    public static SyncAccessoryPacket decode(FriendlyByteBuf buf) {
        UUID playerUUID = buf.readUUID();
        int size = buf.readInt();
        // An EnumMap keys by slot and iterates in enum declaration order, whatever map type the
        // sender used. A slot name that appears twice keeps only the last instance read.
        Map<AccessorySlot, AccessoryInstance> equipped = new EnumMap<>(AccessorySlot.class);
        for (int i = 0; i < size; i++) {
            AccessorySlot slot = AccessorySlot.valueOf(buf.readUtf());
            AccessoryInstance instance = AccessoryInstance.decode(buf);
            equipped.put(slot, instance);
        }
        return new SyncAccessoryPacket(playerUUID, equipped);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncAccessoryPacket packet, IPayloadContext context) {
        // The handler may run off the game thread, so both updates are queued. Storing the data
        // before refreshIfOpen lets an open screen redraw from the new map.
        context.enqueueWork(() -> {
            ClientAccessoryData.setData(packet.playerUUID, packet.equipped);
            EquipmentScreen.refreshIfOpen(packet.playerUUID);
        });
    }
}
