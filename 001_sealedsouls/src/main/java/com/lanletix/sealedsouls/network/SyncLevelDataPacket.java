/*
 * Carries one player's progression to the client: star essence, level, unspent points, and a map
 * of integer stat values keyed by name. The wire format is the UUID, a long, two ints, an int
 * entry count, and then that many pairs of a UTF name and an int. decode rebuilds the stats into a
 * HashMap, so the sender's entry order is not kept. handle passes every field to
 * ClientLevelData.setLevelData on the game thread.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientLevelData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SyncLevelDataPacket implements CustomPacketPayload {

    public static final Type<SyncLevelDataPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "sync_level")
    );

    public static final StreamCodec<FriendlyByteBuf, SyncLevelDataPacket> CODEC =
            StreamCodec.of(
                    (buf, packet) -> SyncLevelDataPacket.encode(buf, packet),
                    buf -> SyncLevelDataPacket.decode(buf)
            );

    private final UUID playerUUID;
    private final long starEssence;
    private final int level;
    private final int availablePoints;
    /**
     * The constructor keeps the caller's map and getStats returns that same object. Changes made
     * to it after construction show up in what encode writes and in what the handler stores.
     */
    private final Map<String, Integer> stats;

    public SyncLevelDataPacket(UUID playerUUID, long starEssence, int level, int availablePoints, Map<String, Integer> stats) {
        this.playerUUID = playerUUID;
        this.starEssence = starEssence;
        this.level = level;
        this.availablePoints = availablePoints;
        this.stats = stats;
    }

    public static SyncLevelDataPacket decode(FriendlyByteBuf buf) {
        UUID playerUUID = buf.readUUID();
        long starEssence = buf.readLong();
        int level = buf.readInt();
        int availablePoints = buf.readInt();
        Map<String, Integer> stats = new HashMap<>();
        // The count is read only after the four scalar fields, mirroring encode. A count of 0
        // gives an empty map.
        int statsSize = buf.readInt();
        for (int i = 0; i < statsSize; i++) {
            // Within put, readUtf is evaluated before readInt, which matches encode's
            // name-then-value order.
            stats.put(buf.readUtf(), buf.readInt());
        }
        return new SyncLevelDataPacket(playerUUID, starEssence, level, availablePoints, stats);
    }

    public static void encode(FriendlyByteBuf buf, SyncLevelDataPacket packet) {
        buf.writeUUID(packet.playerUUID);
        buf.writeLong(packet.starEssence);
        buf.writeInt(packet.level);
        buf.writeInt(packet.availablePoints);
        buf.writeInt(packet.stats.size());
        for (var entry : packet.stats.entrySet()) {
            buf.writeUtf(entry.getKey());
            // Each Integer is unboxed for writeInt, so a null stat value throws
            // NullPointerException here and every stat must hold a value.
            buf.writeInt(entry.getValue());
        }
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public long getStarEssence() {
        return starEssence;
    }

    public int getLevel() {
        return level;
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    public Map<String, Integer> getStats() {
        return stats;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SyncLevelDataPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientLevelData.setLevelData(packet.playerUUID, packet.starEssence, packet.level,
                    packet.availablePoints, packet.stats);
        });
    }
}
