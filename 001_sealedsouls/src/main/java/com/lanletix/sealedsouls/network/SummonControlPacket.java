/*
 * Carries a summon command string from client to server, with an optional target UUID, and maps it
 * to a SummonManager call. The codec writes the mode, then a boolean flag, then the UUID only when
 * one is present; decode mirrors that order. On the main thread, handle switches on the exact mode
 * string. The "target" mode first looks for the UUID within a 64-block box. If that fails, it asks
 * SummonManager.getPlayerTarget for a target within 32 blocks, and if that also fails it shows a
 * message. Unrecognised modes are only logged.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.combat.AttackTargetMode;
import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SummonControlPacket(String mode, UUID targetUUID) implements CustomPacketPayload {
    public static final Type<SummonControlPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "summon_control"));

    public static final StreamCodec<FriendlyByteBuf, SummonControlPacket> CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * Builds a command without a target; encode then writes false for the flag and no UUID.
     */
    public SummonControlPacket(String mode) {
        this(mode, null);
    }

    public static SummonControlPacket decode(FriendlyByteBuf buf) {
        String mode = buf.readUtf();
        UUID targetUUID = null;
        // The flag must be read before the UUID, matching the order in encode.
        if (buf.readBoolean()) {
            targetUUID = buf.readUUID();
        }
        return new SummonControlPacket(mode, targetUUID);
    }

    public static void encode(FriendlyByteBuf buf, SummonControlPacket packet) {
        buf.writeUtf(packet.mode());
        if (packet.targetUUID != null) {
            buf.writeBoolean(true);
            buf.writeUUID(packet.targetUUID);
        } else {
            buf.writeBoolean(false);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(SummonControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Returns quietly when the context has no player.
            if (player == null) return;
            
            String mode = packet.mode();
            
            // Modes are matched exactly and case-sensitively, so "Follow" falls through to the
            // default branch and only logs a warning.
            switch (mode) {
                // Стратегические режимы
                case "default" -> SummonManager.setDefault(player);
                case "aggressive" -> SummonManager.setAggressive(player);
                case "passive" -> SummonManager.setPassive(player);
                case "neutral" -> SummonManager.setNeutral(player);
                case "defensive" -> SummonManager.setDefensive(player);
                
                // Команды следования/стояния
                case "follow" -> SummonManager.setFollow(player);
                case "stay" -> SummonManager.setStay(player);
                
                // Режимы фильтрации атак
                case "target_filter_players" -> SummonManager.setAttackTargetMode(player, AttackTargetMode.PLAYERS_ONLY);
                case "target_filter_all" -> SummonManager.setAttackTargetMode(player, AttackTargetMode.ALL);
                case "target_filter_neutral_up" -> SummonManager.setAttackTargetMode(player, AttackTargetMode.NEUTRAL_UP);
                case "target_filter_hostile_only" -> SummonManager.setAttackTargetMode(player, AttackTargetMode.HOSTILE_ONLY);
                
                // Приказ атаковать цель
                case "target" -> {
                    // A null UUID, or a UUID not found inside the search box, yields null and
                    // leads to the fallback lookup.
                    LivingEntity target = findEntityByUUID(player, packet.targetUUID);
                    if (target != null) {
                        SummonManager.setTarget(player, target);
                    } else {
                        // Попытаться найти цель игрока
                        double range = 32.0;
                        LivingEntity foundTarget = SummonManager.getPlayerTarget(player, range);
                        if (foundTarget != null) {
                            SummonManager.setTarget(player, foundTarget);
                        } else {
                            // Passing true shows the message on the action bar instead of in chat.
                            player.displayClientMessage(Component.translatable("message.sealedsouls.summon.no_target"), true);
                        }
                    }
                }
                
                // No other mode value changes any state.
                default -> SealedSouls.LOGGER.warn("Unknown summon control mode: {}", mode);
            }
        });
    }
    
    /**
     * Находит сущность по UUID в радиусе 64 блоков от игрока.
     */
    private static LivingEntity findEntityByUUID(Player player, UUID uuid) {
        if (uuid == null) return null;
        
        double range = 64.0;
        // AABB.ofSize takes full widths, so 128 per axis gives a cube reaching 64 blocks from the
        // player in each direction. Because it is a cube, its corners lie about 110 blocks away.
        AABB bounds = AABB.ofSize(player.position(), range * 2, range * 2, range * 2);
        
        // Scans every living entity in the box and returns the first one whose UUID matches; the
        // scan grows with the number of entities in range.
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class, bounds)) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        
        return null;
    }
}
