/*
 * Applies, queries, ticks and removes stacking effects on living entities through static methods.
 * Players go through PlayerSessionData, where each effect is a CompoundTag holding "stacks" and
 * "duration". Other entities use an in-memory map of CharacterEffect objects, keyed by entity UUID
 * and then by effect id. Applying an effect merges it with any existing one: stacks add up to a
 * cap of 10, and the duration keeps the larger value. tickEffects has to be called for each entity
 * on every tick to count durations down and drop effects that reach zero. Player changes are sent
 * as SyncEffectPacket to the player and to those tracking them, with 0 stacks meaning removal.
 */
package com.lanletix.sealedsouls.effects;

import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.network.SyncEffectPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Основной класс для управления эффектами (дебафы и баффы)
 */
public class EffectManager {

    // Хранилище эффектов для мобов (для игроков используем PlayerSessionData)
    private static final Map<UUID, Map<String, CharacterEffect>> MOB_EFFECTS = new ConcurrentHashMap<>();

    // ==================== ПРИМЕНЕНИЕ И СНЯТИЕ ЭФФЕКТОВ ====================

    /**
     * Применить эффект к сущности
     */
    public static void applyEffect(LivingEntity entity, CharacterEffect effect) {
        // A null entity or effect is ignored without error.
        if (entity == null || effect == null) return;

        if (entity instanceof Player player) {
            // Используем PlayerSessionData для игроков
            CompoundTag existing = PlayerSessionData.getEffect(player, effect.getId());
            // An absent effect counts as 0 stacks and 0 duration, so a first application stores
            // min(stacks, 10) and the effect's own duration.
            int currentStacks = existing != null ? existing.getInt("stacks") : 0;
            int currentDuration = existing != null ? existing.getInt("duration") : 0;

            // Добавляем стаки
            int newStacks = Math.min(currentStacks + effect.getStacks(), 10);
            // Обновляем длительность (берём максимальную)
            int newDuration = Math.max(currentDuration, effect.getDuration());

            // Example: existing 8 stacks with duration 40, plus a new effect of 5 stacks with
            // duration 20, stores min(13, 10) = 10 stacks and max(40, 20) = 40 duration.
            PlayerSessionData.setEffect(player, effect.getId(), newStacks, newDuration);

            // Синхронизируем эффект с клиентом
            syncEffectToClients(player, effect.getId(), newStacks);
        } else {
            // Для мобов используем хранилище MOB_EFFECTS
            UUID uuid = entity.getUUID();
            // Each mob gets its own plain HashMap on first use; only the outer map is a
            // ConcurrentHashMap.
            Map<String, CharacterEffect> effects = MOB_EFFECTS.computeIfAbsent(uuid, k -> new HashMap<>());

            CharacterEffect existing = effects.get(effect.getId());
            // Merges into the stored object in place, using the same cap of 10 and the
            // larger-duration rule as the player branch.
            if (existing != null) {
                int newStacks = Math.min(existing.getStacks() + effect.getStacks(), 10);
                int newDuration = Math.max(existing.getDuration(), effect.getDuration());
                existing.setStacks(newStacks);
                existing.setDuration(newDuration);
            } else {
                // The passed effect object itself is stored, so later merges and ticks mutate the
                // caller's instance.
                effects.put(effect.getId(), effect);
            }
        }
    }

    /**
     * Удалить эффект с сущности
     */
    public static void removeEffect(LivingEntity entity, String effectId) {
        if (entity == null) return;

        if (entity instanceof Player player) {
            PlayerSessionData.removeEffect(player, effectId);
            // Синхронизируем с клиентом
            syncEffectToClients(player, effectId, 0);
        } else {
            UUID uuid = entity.getUUID();
            if (MOB_EFFECTS.containsKey(uuid)) {
                MOB_EFFECTS.get(uuid).remove(effectId);
                // Drops the mob's entry once its last effect is removed, so an empty inner map
                // never stays in MOB_EFFECTS.
                if (MOB_EFFECTS.get(uuid).isEmpty()) {
                    MOB_EFFECTS.remove(uuid);
                }
            }
        }
    }

    // ==================== ПОЛУЧЕНИЕ ДАННЫХ ОБ ЭФФЕКТАХ ====================

    /**
     * Получить эффект с сущности
     */
    public static CharacterEffect getEffect(LivingEntity entity, String effectId) {
        if (entity == null) return null;

        if (entity instanceof Player player) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            if (data == null) return null;

            // Создаём временный эффект на основе данных сессии игрока
            CharacterEffect effect = new CharacterEffect(effectId, "", data.getInt("stacks"), data.getInt("duration"));
            // For players the result is a new object built from the session tag with an empty
            // second argument, so changing it does not touch the stored effect; for mobs the
            // stored instance itself is returned.
            effect.setStacks(data.getInt("stacks"));
            return effect;
        } else {
            UUID uuid = entity.getUUID();
            if (!MOB_EFFECTS.containsKey(uuid)) return null;
            return MOB_EFFECTS.get(uuid).get(effectId);
        }
    }

    /**
     * Получить количество стаков эффекта
     */
    public static int getEffectStacks(LivingEntity entity, String effectId) {
        if (entity == null) return 0;

        if (entity instanceof Player player) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            // Returns 0 both when the effect is absent and when its tag lacks a stacks value.
            return data != null ? data.getInt("stacks") : 0;
        } else {
            UUID uuid = entity.getUUID();
            if (!MOB_EFFECTS.containsKey(uuid)) return 0;
            CharacterEffect effect = MOB_EFFECTS.get(uuid).get(effectId);
            return effect != null ? effect.getStacks() : 0;
        }
    }

    /**
     * Проверить наличие эффекта
     */
    public static boolean hasEffect(LivingEntity entity, String effectId) {
        if (entity == null) return false;

        if (entity instanceof Player player) {
            return PlayerSessionData.getEffect(player, effectId) != null;
        } else {
            UUID uuid = entity.getUUID();
            return MOB_EFFECTS.containsKey(uuid) && MOB_EFFECTS.get(uuid).containsKey(effectId);
        }
    }

    // ==================== ТИК ЭФФЕКТОВ ====================

    /**
     * Обработать тик эффектов сущности
     */
    public static void tickEffects(LivingEntity entity) {
        if (entity == null) return;

        if (entity instanceof Player player) {
            tickPlayerEffects(player);
        } else {
            tickMobEffects(entity);
        }
    }

    /**
     * Тик эффектов для игрока
     */
    private static void tickPlayerEffects(Player player) {
        Set<String> effectIds = PlayerSessionData.getEffectIds(player);
        if (effectIds.isEmpty()) return;

        // Expired ids are collected and removed after the loop instead of while iterating the id
        // set.
        List<String> toRemove = new ArrayList<>();

        for (String effectId : effectIds) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            if (data == null) continue;

            int duration = data.getInt("duration");
            duration--;

            // An effect with duration 3 drops to 2, then 1, then 0 and is removed on the third
            // tick; a duration of 0 or less is removed on the first tick.
            if (duration <= 0) {
                toRemove.add(effectId);
            } else {
                data.putInt("duration", duration);
                // Сохраняем обновлённую длительность
                PlayerSessionData.setEffect(player, effectId, data.getInt("stacks"), duration);
            }
        }

        // Удаляем истёкшие эффекты
        for (String effectId : toRemove) {
            // Removal goes through removeEffect, so each expiry also sends a 0-stack sync packet
            // to clients.
            removeEffect(player, effectId);
        }
    }

    /**
     * Тик эффектов для моба
     */
    private static void tickMobEffects(LivingEntity entity) {
        UUID uuid = entity.getUUID();
        if (!MOB_EFFECTS.containsKey(uuid)) return;

        Map<String, CharacterEffect> effects = MOB_EFFECTS.get(uuid);
        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, CharacterEffect> entry : effects.entrySet()) {
            CharacterEffect effect = entry.getValue();
            int duration = effect.getDuration();
            duration--;
            // For mobs the decremented duration is written to the object before the expiry check,
            // so a removed effect ends with duration 0 or less.
            effect.setDuration(duration);

            if (duration <= 0) {
                toRemove.add(entry.getKey());
            }
        }

        // Удаляем истёкшие эффекты
        for (String effectId : toRemove) {
            // Removal after the loop avoids a ConcurrentModificationException from changing the
            // HashMap while iterating its entry set.
            effects.remove(effectId);
        }

        if (effects.isEmpty()) {
            MOB_EFFECTS.remove(uuid);
        }
    }

    // ==================== СИНХРОНИЗАЦИЯ С КЛИЕНТОМ ====================

    /**
     * Синхронизировать эффект с клиентами
     */
    private static void syncEffectToClients(Player player, String effectId, int stacks) {
        // Any Player that is not a ServerPlayer gets no packets, so calls on the client side only
        // change local data.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Отправляем пакет самому игроку и всем трекающим его
        var packet = new SyncEffectPacket(player.getUUID(), effectId, stacks);
        PacketDistributor.sendToPlayer(serverPlayer, packet);
        // The tracking-entity send does not include the player, so the separate sendToPlayer call
        // is needed for the player's own client.
        PacketDistributor.sendToPlayersTrackingEntity(serverPlayer, packet);
    }

    /**
     * Синхронизировать все эффекты игрока с клиентом
     */
    public static void syncEffectsToClient(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Re-sends the current stack count of every stored session effect, one packet per effect
        // per recipient set.
        Set<String> effectIds = PlayerSessionData.getEffectIds(player);
        for (String effectId : effectIds) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            if (data != null) {
                syncEffectToClients(player, effectId, data.getInt("stacks"));
            }
        }
    }

    // ==================== УТИЛИТЫ ====================

    /**
     * Очистить все эффекты мобов
     */
    public static void clearAllEffects() {
        // Clears only mob effects; player effects kept in PlayerSessionData stay untouched.
        MOB_EFFECTS.clear();
    }

    /**
     * Перебрать эффекты сущности (ничего не выводит)
     */
    public static void printEffects(LivingEntity entity) {
        if (entity == null) return;

        if (entity instanceof Player player) {
            Set<String> ids = PlayerSessionData.getEffectIds(player);
            for (String id : ids) {
                PlayerSessionData.getEffect(player, id);
            }
        } else {
            UUID uuid = entity.getUUID();
            if (!MOB_EFFECTS.containsKey(uuid)) return;

            Map<String, CharacterEffect> effects = MOB_EFFECTS.get(uuid);
            for (Map.Entry<String, CharacterEffect> entry : effects.entrySet()) {
            }
        }
    }
}
