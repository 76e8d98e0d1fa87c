/*
 * Tracks stackable, timed effects on living entities, with a separate store for players and for
 * everything else. Player effects live in PlayerSessionData as tags holding "stacks" and
 * "duration", and each change is sent to the player and to everyone tracking them. Mob effects
 * live only in memory in MOB_EFFECTS, keyed by entity UUID and then by effect id. Every server
 * tick, the nested Events class decrements mob durations and drops entries whose entity is gone or
 * dead. A mob's death also clears its entry, while player effects are left to PlayerSessionData.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class EffectManager {

    // For mobs: store effects by entity UUID (temporary, not persistent)
    private static final Map<UUID, Map<String, CharacterEffect>> MOB_EFFECTS = new ConcurrentHashMap<>();

    /**
     * Apply an effect to an entity
     */
    public static void applyEffect(LivingEntity entity, CharacterEffect effect) {
        // Null input is ignored silently, so callers cannot tell a skipped apply from a successful
        // one.
        if (entity == null || effect == null) {
            return;
        }

        if (entity instanceof Player player) {
            // Player: use persistent session data
            CompoundTag existing = PlayerSessionData.getEffect(player, effect.getId());

            // A missing effect counts as 0 stacks and 0 duration, so the first apply takes the
            // incoming values, with stacks capped.
            int currentStacks = existing != null ? existing.getInt("stacks") : 0;
            int currentDuration = existing != null ? existing.getInt("duration") : 0;

            // Cap stacks at 10
            int newStacks = Math.min(currentStacks + effect.getStacks(), 10);
            // Take longer duration
            int newDuration = Math.max(currentDuration, effect.getDuration());

            PlayerSessionData.setEffect(player, effect.getId(), newStacks, newDuration);

            // Sync to clients
            syncEffectToClients(player, effect.getId(), newStacks);
        } else {
            // Mob: use in-memory storage (temporary)
            UUID uuid = entity.getUUID();
            // The inner map is created here on demand, and the code below always puts or updates
            // an entry, so the map is never left empty.
            Map<String, CharacterEffect> effects = MOB_EFFECTS.computeIfAbsent(uuid, k -> new HashMap<>());

            CharacterEffect existing = effects.get(effect.getId());
            if (existing != null) {
                // Cap stacks at 10
                int newStacks = Math.min(existing.getStacks() + effect.getStacks(), 10);
                int newDuration = Math.max(existing.getDuration(), effect.getDuration());
                // The stored object is changed in place, so the incoming effect object is
                // discarded on this path.
                existing.setStacks(newStacks);
                existing.setDuration(newDuration);
            } else {
                // The caller's object itself is stored, so later ticks decrement that same
                // instance's duration.
                effects.put(effect.getId(), effect);
            }
        }
    }

    /**
     * Remove an effect from an entity
     */
    public static void removeEffect(LivingEntity entity, String effectId) {
        if (entity == null) return;

        if (entity instanceof Player player) {
            PlayerSessionData.removeEffect(player, effectId);
            // The client learns of the removal through a sync carrying 0 stacks.
            syncEffectToClients(player, effectId, 0);
        } else {
            UUID uuid = entity.getUUID();
            if (MOB_EFFECTS.containsKey(uuid)) {
                // If this empties the mob's map, the whole UUID entry is dropped, which keeps the
                // non-empty invariant.
                MOB_EFFECTS.get(uuid).remove(effectId);
                if (MOB_EFFECTS.get(uuid).isEmpty()) {
                    MOB_EFFECTS.remove(uuid);
                }
            }
        }
    }

    /**
     * Get an effect from an entity
     */
    public static CharacterEffect getEffect(LivingEntity entity, String effectId) {
        if (entity == null) return null;

        if (entity instanceof Player player) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            if (data == null) return null;

            // Build a temporary effect object from the stored session data
            return new CharacterEffect(effectId, "", data.getInt("stacks"), data.getInt("duration"));
        } else {
            UUID uuid = entity.getUUID();
            if (!MOB_EFFECTS.containsKey(uuid)) return null;

            // For mobs this is the live stored instance, so any change to it takes effect
            // immediately.
            return MOB_EFFECTS.get(uuid).get(effectId);
        }
    }

    /**
     * Get stack count of an effect
     */
    public static int getEffectStacks(LivingEntity entity, String effectId) {
        if (entity == null) return 0;

        if (entity instanceof Player player) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            return data != null ? data.getInt("stacks") : 0;
        } else {
            UUID uuid = entity.getUUID();
            if (!MOB_EFFECTS.containsKey(uuid)) return 0;

            CharacterEffect effect = MOB_EFFECTS.get(uuid).get(effectId);
            return effect != null ? effect.getStacks() : 0;
        }
    }

    /**
     * Check if entity has an effect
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

    /**
     * Tick effects for an entity, reducing each duration by one
     */
    public static void tickEffects(LivingEntity entity) {
        // Nothing here ties players into the per-tick loop, so player durations only fall when
        // some caller invokes this method.
        if (entity == null) return;

        if (entity instanceof Player player) {
            tickPlayerEffects(player);
        } else {
            tickMobEffects(entity);
        }
    }

    private static void tickPlayerEffects(Player player) {
        Set<String> effectIds = PlayerSessionData.getEffectIds(player);
        if (effectIds.isEmpty()) return;

        // Expired ids are collected first and removed after the loop over the id set finishes.
        List<String> toRemove = new ArrayList<>();

        for (String effectId : effectIds) {
            CompoundTag data = PlayerSessionData.getEffect(player, effectId);
            if (data == null) continue;

            int duration = data.getInt("duration");
            duration--;

            // A duration of 1 reaches 0 here and expires. Expired effects go through removeEffect,
            // which also sends the 0-stack sync.
            if (duration <= 0) {
                toRemove.add(effectId);
            } else {
                // The tag is updated and then written back through setEffect, with stacks kept
                // unchanged.
                data.putInt("duration", duration);
                PlayerSessionData.setEffect(player, effectId, data.getInt("stacks"), duration);
            }
        }

        // Remove expired effects
        for (String effectId : toRemove) {
            removeEffect(player, effectId);
        }
    }

    private static void tickMobEffects(LivingEntity entity) {
        UUID uuid = entity.getUUID();
        if (!MOB_EFFECTS.containsKey(uuid)) return;

        Map<String, CharacterEffect> effects = MOB_EFFECTS.get(uuid);
        List<String> toRemove = new ArrayList<>();

        for (Map.Entry<String, CharacterEffect> entry : effects.entrySet()) {
            CharacterEffect effect = entry.getValue();
            int duration = effect.getDuration();
            duration--;
            // The new duration is stored even when the effect is about to be removed.
            effect.setDuration(duration);

            if (duration <= 0) {
                toRemove.add(entry.getKey());
            }
        }

        // Removal is deferred because removing from a HashMap while iterating its entry set would
        // throw ConcurrentModificationException.
        for (String effectId : toRemove) {
            effects.remove(effectId);
        }

        if (effects.isEmpty()) {
            MOB_EFFECTS.remove(uuid);
        }
    }

    /**
     * Sync effect to clients (only for players)
     */
    private static void syncEffectToClients(Player player, String effectId, int stacks) {
        // Only server-side players send packets; on a client-side Player this does nothing.
        if (player instanceof ServerPlayer serverPlayer) {
            SyncEffectPacket packet = new SyncEffectPacket(player.getUUID(), effectId, stacks);
            PacketDistributor.sendToPlayer(serverPlayer, packet);
            // The owner gets the packet directly, and other players receive it only if they
            // currently track this entity.
            PacketDistributor.sendToPlayersTrackingEntity(serverPlayer, packet);
        }
    }

    /**
     * Send all current effects of a player to the clients
     */
    public static void syncEffectsToClient(Player player) {
        // This resends the current stacks of every stored effect, for example so a client that has
        // just joined gets the full state.
        if (player instanceof ServerPlayer serverPlayer) {
            Set<String> effectIds = PlayerSessionData.getEffectIds(player);
            for (String effectId : effectIds) {
                CompoundTag data = PlayerSessionData.getEffect(player, effectId);
                if (data != null) {
                    syncEffectToClients(player, effectId, data.getInt("stacks"));
                }
            }
        }
    }

    /**
     * Clear all mob effects
     */
    public static void clearAllEffects() {
        // Only the mob store is cleared; player session effects are not touched.
        MOB_EFFECTS.clear();
    }

    private static void tickAllMobEffects(MinecraftServer server) {
        if (MOB_EFFECTS.isEmpty()) return;

        // This loops over a snapshot of the keys because entries can be removed inside the loop,
        // either here or by tickMobEffects.
        for (UUID uuid : new ArrayList<>(MOB_EFFECTS.keySet())) {
            LivingEntity entity = null;
            // The UUID is looked up in each loaded level in turn. A mob found in none of them,
            // such as one that has been unloaded, loses all its effects.
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(uuid) instanceof LivingEntity le) {
                    entity = le;
                    break;
                }
            }
            if (entity != null && entity.isAlive()) {
                tickMobEffects(entity);
            } else {
                MOB_EFFECTS.remove(uuid);
            }
        }
    }

    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {

        private Events() {
        }

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // This runs once per server tick, after the tick, so mob effect durations count in
            // server ticks.
            tickAllMobEffects(event.getServer());
        }

        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            // Players are skipped because their effects are stored in session data, not in
            // MOB_EFFECTS.
            if (!(event.getEntity() instanceof Player)) {
                MOB_EFFECTS.remove(event.getEntity().getUUID());
            }
        }
    }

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
            for (Map.Entry<String, CharacterEffect> e : effects.entrySet()) {
            }
        }
    }


}
