/*
 * Handles a client request keyed by one string: reset all stats, try to level up, or spend one
 * free point on the stat whose id matches. Every successful branch applies stat bonuses through
 * StatApplier, then sends the player a SyncLevelDataPacket with essence, level, points and stats.
 * Failures reply with a translated chat message or log a warning instead. All work runs on the
 * server thread, and only after the sender is confirmed as a server player with level data.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from client to server when player spends a free point on a stat,
 * levels up or resets their stats.
 */
public class LevelUpPacket implements CustomPacketPayload {

    public static final Type<LevelUpPacket> ID =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "level_up"));

    public static final StreamCodec<FriendlyByteBuf, LevelUpPacket> CODEC = StreamCodec.of(
        LevelUpPacket::encode, LevelUpPacket::decode
    );

    /**
     * Holds the literal "reset", the literal "level_up", or the id of a StatType.
     */
    private final String statId;

    public LevelUpPacket(String statId) {
        this.statId = statId;
    }

    public static LevelUpPacket decode(FriendlyByteBuf buf) {
        return new LevelUpPacket(buf.readUtf());
    }

    public static void encode(FriendlyByteBuf buf, LevelUpPacket packet) {
        buf.writeUtf(packet.statId);
    }

    public String getStatId() {
        return statId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * Helper to sync player level data to client
     */
    private static void syncToClient(ServerPlayer player, PlayerLevelData data) {
        // Packs the whole level state, not just the changed value, into one packet and sends it to
        // the same player it describes.
        SyncLevelDataPacket syncPacket = new SyncLevelDataPacket(
            player.getUUID(),
            data.getStarEssence(),
            data.getLevel(),
            data.getAvailablePoints(),
            data.getStats()
        );
        PacketDistributor.sendToPlayer(player, syncPacket);
    }

    public static void handle(LevelUpPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player == null) return;

            if (!(player instanceof ServerPlayer serverPlayer)) return;

            PlayerLevelData data = PlayerLevelData.get(player);
            if (data == null) return;

            // Handle reset packet
            if (packet.statId.equals("reset")) {
                data.resetStats();
                StatApplier.applyStats(player);
                syncToClient(serverPlayer, data);
                player.displayClientMessage(
                    Component.translatable("message.sealedsouls.level.stats_reset"),
                    false
                );
                return;
            }

            // Handle level up packet
            if (packet.statId.equals("level_up")) {
                // levelUp reports whether the level changed. On false nothing is applied or
                // synced, and the player is told the essence needed for the next level.
                boolean success = data.levelUp();
                if (success) {
                    StatApplier.applyStats(player);
                    syncToClient(serverPlayer, data);
                    SealedSouls.LOGGER.info("Player {} leveled up to {}!",
                        player.getName().getString(), data.getLevel());
                } else {
                    long requiredEssence = data.getExperienceForNextLevel();
                    player.displayClientMessage(
                        Component.translatable("message.sealedsouls.level.not_enough_essence", requiredEssence),
                        false
                    );
                }
                return;
            }

            // Find the stat from the statId string
            StatType statType = null;
            for (StatType type : StatType.values()) {
                if (type.getId().equals(packet.statId)) {
                    statType = type;
                    break;
                }
            }

            // An id that matches no StatType leaves statType null, so the request is dropped with
            // a warning and no point is spent.
            if (statType == null) {
                SealedSouls.LOGGER.warn("Unknown stat: {}", packet.statId);
                return;
            }

            // Check if player has free points
            if (data.getAvailablePoints() <= 0) {
                player.displayClientMessage(
                    Component.translatable("message.sealedsouls.level.no_free_points"),
                    false
                );
                return;
            }

            // Spend 1 free point on the stat
            int pointsSpent = 1;
            // Points are deducted and the stat raised before applyStats runs, so the recalculated
            // bonuses and the synced snapshot already include this change.
            data.spendPoints(pointsSpent);
            data.increaseStat(statType);

            // Apply the stat bonuses immediately
            StatApplier.applyStats(player);

            // Sync back to client
            syncToClient(serverPlayer, data);
        });
    }
}
