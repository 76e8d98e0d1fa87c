/*
 * Sends one command string from client to server. The string either resets stats, buys a level
 * with star essence, or spends a single point on a named stat. handle runs on the server thread
 * and needs a ServerPlayer with PlayerLevelData. It tests the reserved strings "reset" and
 * "level_up" before looking the string up among StatType ids. Each branch that changes data then
 * reapplies stats through StatApplier and sends the new state to the sender with
 * SyncLevelDataPacket, so the client view matches the server.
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

public class LevelUpPacket implements CustomPacketPayload {

    public static final Type<LevelUpPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "level_up"));

    public static final StreamCodec<FriendlyByteBuf, LevelUpPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Holds either a reserved word or a StatType id. Reserved words are tested first, so a
     * StatType whose id is "reset" or "level_up" could never be raised through this packet.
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
     * Syncs player level data back to the client.
     */
    private static void syncToClient(ServerPlayer player, PlayerLevelData data) {
        // Sends a snapshot of essence, level, available points and stats, tagged with the player's
        // UUID.
        SyncLevelDataPacket packet = new SyncLevelDataPacket(
            player.getUUID(),
            data.getStarEssence(),
            data.getLevel(),
            data.getAvailablePoints(),
            data.getStats()
        );
        // Goes only to this player's connection, not to other players.
        PacketDistributor.sendToPlayer(player, packet);
    }

    public static void handle(LevelUpPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
        Player player = context.player();
        if (player == null) return;

        // Requires a ServerPlayer because syncToClient takes one.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return;

            // --- Reset all stats ---
            if (packet.statId.equals("reset")) {
                data.resetStats();
                StatApplier.applyStats(player);
                syncToClient(serverPlayer, data);
                player.displayClientMessage(Component.literal("§aХарактеристики сброшены!"), false);
                return;
            }

            // --- Level up by star essence ---
            if (packet.statId.equals("level_up")) {
                // When levelUp reports false, neither applyStats nor a sync runs, and the player
                // is shown getExperienceForNextLevel() as the amount needed.
                if (data.levelUp()) {
                    StatApplier.applyStats(player);
                    syncToClient(serverPlayer, data);
                    SealedSouls.LOGGER.info("Player {} leveled up to {}!",
                        player.getName().getString(), data.getLevel());
                } else {
                    long cost = data.getExperienceForNextLevel();
                    player.displayClientMessage(Component.literal(
                        "§cНедостаточно Звёздной Эссенции! Нужно: §e" + cost), false);
                }
                return;
            }

            // --- Spend a stat point ---
            // Find stat by id
            StatType stat = null;
            // Looks up the stat by a linear, exact and case-sensitive comparison of each StatType
            // id with the string.
            for (StatType s : StatType.values()) {
                if (s.getId().equals(packet.statId)) {
                    stat = s;
                    break;
                }
            }

            if (stat == null) {
                SealedSouls.LOGGER.warn("Unknown stat: {}", packet.statId);
                return;
            }

            // Zero or negative points stop the request before any data changes, so spendPoints(1)
            // runs only when at least one point is available.
            if (data.getAvailablePoints() <= 0) {
                player.displayClientMessage(Component.literal("§cУ вас нет свободных очков характеристик!"), false);
                return;
            }

            // Each packet spends exactly one point, before the stat is raised. For example, 3
            // available points become 2, and then applyStats and the sync carry both changes to
            // the client.
            data.spendPoints(1);
            data.increaseStat(stat);

            StatApplier.applyStats(player);
            syncToClient(serverPlayer, data);
        });
    }
}
