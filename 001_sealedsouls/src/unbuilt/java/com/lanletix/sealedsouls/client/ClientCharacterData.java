/*
 * Caches per-player values synced to the client in static maps keyed by player UUID: the chosen
 * character, shields, mana, effect stacks, ability cooldowns and charge counters for three
 * abilities. Most setters treat a non-positive amount as removal, and the getters fall back to 0
 * when a key is missing, so storing zero and having no entry read the same. Charge getters default
 * to 3, and the progress getters compare a server game tick with the client's current game time.
 * Cooldowns live in a single map keyed by a string that joins the UUID and the ability id, and
 * clearAll removes them by prefix.
 */
package com.lanletix.sealedsouls.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Клиентское хранилище данных о выбранных и прокачиваемых характеристиках игрока.
 */
public class ClientCharacterData {

    // UUID игрока -> ID выбранной характеристики
    private static final Map<UUID, String> PLAYER_CHARACTERS = new HashMap<>();

    // UUID игрока -> текущий щит
    private static final Map<UUID, Integer> PLAYER_SHIELDS = new HashMap<>();

    // UUID игрока -> максимум пассивного щита
    private static final Map<UUID, Integer> PLAYER_MAX_PASSIVE_SHIELD = new HashMap<>();

    // UUID игрока -> текущий пассивный щит
    private static final Map<UUID, Integer> PLAYER_CURRENT_PASSIVE_SHIELD = new HashMap<>();

    // UUID игрока -> (effect_id -> стаки)
    private static final Map<UUID, Map<String, Integer>> PLAYER_EFFECTS = new HashMap<>();

    // UUID игрока -> макс пул
    private static final Map<UUID, Integer> PLAYER_MAX_MANA = new HashMap<>();

    // UUID игрока -> текущий пул
    private static final Map<UUID, Integer> PLAYER_CURRENT_MANA = new HashMap<>();

    // === Ability charges ===
    private static final Map<UUID, Integer> PLAYER_FIREBALL_CHARGES = new HashMap<>();
    /**
     * The four fireball maps are written together by setFireballCharges but read independently; a
     * player who was never synced reads 3 of 3 charges with full progress.
     */
    private static final Map<UUID, Integer> PLAYER_FIREBALL_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_FIREBALL_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_FIREBALL_RECHARGE_TICKS = new HashMap<>();

    /**
     * Unlike the shield and mana setters, this stores every value as given, including zero or
     * negative numbers.
     */
    public static void setFireballCharges(UUID playerUUID, int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        PLAYER_FIREBALL_CHARGES.put(playerUUID, charges);
        PLAYER_FIREBALL_MAX_CHARGES.put(playerUUID, maxCharges);
        PLAYER_FIREBALL_NEXT_CHARGE_TICK.put(playerUUID, nextChargeGameTick);
        PLAYER_FIREBALL_RECHARGE_TICKS.put(playerUUID, rechargeTicks);
    }

    public static int getFireballCharges(UUID playerUUID) {
        return PLAYER_FIREBALL_CHARGES.getOrDefault(playerUUID, 3);
    }

    public static int getFireballMaxCharges(UUID playerUUID) {
        return PLAYER_FIREBALL_MAX_CHARGES.getOrDefault(playerUUID, 3);
    }

    /**
     * Прогресс до следующего заряда (0.0-1.0).
     */
    public static float getFireballChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_FIREBALL_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_FIREBALL_RECHARGE_TICKS.get(playerUUID);
        // Returns full progress when nothing has been synced, when nextChargeGameTick is negative
        // or when rechargeTicks is not positive; this guard also keeps the division below from
        // dividing by zero.
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        // Example: next charge at tick 1100, recharge of 200 ticks and client time 1050 give
        // remaining 50, ratio 0.25 and progress 0.75; a remaining value larger than rechargeTicks
        // clamps the progress to 0.
        return 1.0f - Math.min(1.0f, Math.max(0.0f, (float) remaining / rechargeTicks));
    }

    // === StormStep ability charges ===
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_STORM_STEP_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_RECHARGE_TICKS = new HashMap<>();

    /**
     * Same layout and rules as the fireball charges, applied to the storm step maps.
     */
    public static void setStormStepCharges(UUID playerUUID, int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        PLAYER_STORM_STEP_CHARGES.put(playerUUID, charges);
        PLAYER_STORM_STEP_MAX_CHARGES.put(playerUUID, maxCharges);
        PLAYER_STORM_STEP_NEXT_CHARGE_TICK.put(playerUUID, nextChargeGameTick);
        PLAYER_STORM_STEP_RECHARGE_TICKS.put(playerUUID, rechargeTicks);
    }

    public static int getStormStepCharges(UUID playerUUID) {
        return PLAYER_STORM_STEP_CHARGES.getOrDefault(playerUUID, 3);
    }

    public static int getStormStepMaxCharges(UUID playerUUID) {
        return PLAYER_STORM_STEP_MAX_CHARGES.getOrDefault(playerUUID, 3);
    }

    /**
     * Same computation as getFireballChargeProgress, read from the storm step maps.
     */
    public static float getStormStepChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_STORM_STEP_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_STORM_STEP_RECHARGE_TICKS.get(playerUUID);
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, (float) remaining / rechargeTicks));
    }

    // === Sweep ability charges ===
    private static final Map<UUID, Integer> PLAYER_SWEEP_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_SWEEP_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_SWEEP_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_SWEEP_RECHARGE_TICKS = new HashMap<>();

    /**
     * Same layout and rules as the fireball charges, applied to the sweep maps.
     */
    public static void setSweepCharges(UUID playerUUID, int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        PLAYER_SWEEP_CHARGES.put(playerUUID, charges);
        PLAYER_SWEEP_MAX_CHARGES.put(playerUUID, maxCharges);
        PLAYER_SWEEP_NEXT_CHARGE_TICK.put(playerUUID, nextChargeGameTick);
        PLAYER_SWEEP_RECHARGE_TICKS.put(playerUUID, rechargeTicks);
    }

    public static int getSweepCharges(UUID playerUUID) {
        return PLAYER_SWEEP_CHARGES.getOrDefault(playerUUID, 3);
    }

    public static int getSweepMaxCharges(UUID playerUUID) {
        return PLAYER_SWEEP_MAX_CHARGES.getOrDefault(playerUUID, 3);
    }

    /**
     * Прогресс до следующего заряда (0.0-1.0).
     */
    public static float getSweepChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_SWEEP_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_SWEEP_RECHARGE_TICKS.get(playerUUID);
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, (float) remaining / rechargeTicks));
    }

    /**
     * Обновить характеристику игрока.
     */
    public static void setCharacter(UUID playerUUID, String characterId) {
        // A null or empty id removes the entry, so getCharacter then returns null rather than an
        // empty string.
        if (characterId == null || characterId.isEmpty()) {
            PLAYER_CHARACTERS.remove(playerUUID);
        } else {
            PLAYER_CHARACTERS.put(playerUUID, characterId);
        }
    }

    /**
     * Получить ID выбранной характеристики игрока.
     */
    public static String getCharacter(UUID playerUUID) {
        return PLAYER_CHARACTERS.get(playerUUID);
    }

    /**
     * Обновить щит игрока.
     */
    public static void setShield(UUID playerUUID, int amount) {
        // A non-positive amount drops the entry; getShield then reports 0 through its default.
        if (amount <= 0) {
            PLAYER_SHIELDS.remove(playerUUID);
        } else {
            PLAYER_SHIELDS.put(playerUUID, amount);
        }
    }

    /**
     * Получить текущий щит игрока.
     */
    public static int getShield(UUID playerUUID) {
        return PLAYER_SHIELDS.getOrDefault(playerUUID, 0);
    }

    /**
     * Установить максимальный пассивный щит игрока.
     */
    public static void setMaxPassiveShield(UUID playerUUID, int amount) {
        // Same removal rule as setShield, so a maximum of 0 and no entry are indistinguishable to
        // the getter.
        if (amount <= 0) {
            PLAYER_MAX_PASSIVE_SHIELD.remove(playerUUID);
        } else {
            PLAYER_MAX_PASSIVE_SHIELD.put(playerUUID, amount);
        }
    }

    /**
     * Получить максимальный пассивный щит игрока.
     */
    public static int getMaxPassiveShield(UUID playerUUID) {
        return PLAYER_MAX_PASSIVE_SHIELD.getOrDefault(playerUUID, 0);
    }

    /**
     * Установить текущий пассивный щит игрока.
     */
    public static void setCurrentPassiveShield(UUID playerUUID, int amount) {
        if (amount <= 0) {
            PLAYER_CURRENT_PASSIVE_SHIELD.remove(playerUUID);
        } else {
            PLAYER_CURRENT_PASSIVE_SHIELD.put(playerUUID, amount);
        }
    }

    /**
     * Получить текущий пассивный щит игрока.
     */
    public static int getCurrentPassiveShield(UUID playerUUID) {
        return PLAYER_CURRENT_PASSIVE_SHIELD.getOrDefault(playerUUID, 0);
    }

    // === Cooldown tracking ===

    // Ключ: "playerUUID_abilityId" -> endGameTick (время окончания)
    private static final Map<String, Long> PLAYER_COOLDOWN_END_TICK = new HashMap<>();

    /**
     * Установить время окончания кулдауна.
     */
    public static void setCooldownEndTick(UUID playerUUID, String abilityId, long endGameTick) {
        // The key is the UUID text, an underscore and the ability id; an ability id "a" gives
        // "<uuid text>_a".
        String key = getCooldownKey(playerUUID, abilityId);
        // An end tick of 0 or less clears the cooldown instead of storing a tick in the past.
        if (endGameTick <= 0) {
            PLAYER_COOLDOWN_END_TICK.remove(key);
        } else {
            PLAYER_COOLDOWN_END_TICK.put(key, endGameTick);
        }
    }

    /**
     * Получить оставшиеся секунды кулдауна.
     * @param clientGameTime текущий gameTime на клиенте
     * @return секунды до окончания кулдауна (0 если нет кулдауна)
     */
    public static float getCooldownRemaining(UUID playerUUID, String abilityId, long clientGameTime) {
        String key = getCooldownKey(playerUUID, abilityId);
        Long endTick = PLAYER_COOLDOWN_END_TICK.get(key);

        if (endTick == null) {
            return 0;
        }

        long remainingTicks = endTick - clientGameTime;
        if (remainingTicks <= 0) {
            // Expired entries are removed lazily here, on the first read at or after the end tick.
            PLAYER_COOLDOWN_END_TICK.remove(key);
            return 0;
        }

        // Divides by 20 ticks per second: end tick 1000 at client time 970 leaves 30 ticks,
        // returned as 1.5 seconds.
        return remainingTicks / 20.0f;
    }

    /**
     * Проверить, на кулдауне ли способность.
     */
    public static boolean isOnCooldown(UUID playerUUID, String abilityId, long clientGameTime) {
        // With a 0.1 s threshold, 2 remaining ticks (exactly 0.1f) already count as off cooldown,
        // while 3 ticks (0.15 s) count as on.
        return getCooldownRemaining(playerUUID, abilityId, clientGameTime) > 0.1f;
    }

    /**
     * clearAll depends on this exact format when it removes a player's cooldowns by prefix.
     */
    private static String getCooldownKey(UUID playerUUID, String abilityId) {
        return playerUUID.toString() + "_" + abilityId;
    }

    // === Effects tracking ===

    /**
     * Установить количество стаков эффекта.
     */
    public static void setEffect(UUID playerUUID, String effectId, int stacks) {
        // Removing the last effect leaves the player's inner map in place but empty;
        // getEffectStacks still returns 0 for it.
        if (stacks <= 0) {
            Map<String, Integer> effects = PLAYER_EFFECTS.get(playerUUID);
            if (effects != null) {
                effects.remove(effectId);
            }
        } else {
            // computeIfAbsent creates the inner map on the first positive stack count for a
            // player.
            PLAYER_EFFECTS.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(effectId, stacks);
        }
    }

    /**
     * Получить количество стаков эффекта.
     */
    public static int getEffectStacks(UUID playerUUID, String effectId) {
        Map<String, Integer> effects = PLAYER_EFFECTS.get(playerUUID);
        if (effects == null) {
            return 0;
        }
        return effects.getOrDefault(effectId, 0);
    }

    /**
     * Получить все эффекты игрока.
     */
    public static Map<String, Integer> getAllEffects(UUID playerUUID) {
        // When the player has no inner map, a fresh empty map is returned but not stored, so
        // writes into it are not kept; otherwise the stored map itself is returned.
        return PLAYER_EFFECTS.getOrDefault(playerUUID, new HashMap<>());
    }

    /**
     * Установить максимальный пул игрока.
     */
    public static void setMaxMana(UUID playerUUID, int maxMana) {
        if (maxMana <= 0) {
            PLAYER_MAX_MANA.remove(playerUUID);
        } else {
            PLAYER_MAX_MANA.put(playerUUID, maxMana);
        }
    }

    /**
     * Получить максимальный пул игрока.
     */
    public static int getMaxMana(UUID playerUUID) {
        return PLAYER_MAX_MANA.getOrDefault(playerUUID, 0);
    }

    /**
     * Установить текущий пул игрока.
     */
    public static void setCurrentMana(UUID playerUUID, int currentMana) {
        // A non-positive value removes the entry, so empty mana and no synced mana both read as 0.
        if (currentMana <= 0) {
            PLAYER_CURRENT_MANA.remove(playerUUID);
        } else {
            PLAYER_CURRENT_MANA.put(playerUUID, currentMana);
        }
    }

    /**
     * Получить текущий пул игрока.
     */
    public static int getCurrentMana(UUID playerUUID) {
        return PLAYER_CURRENT_MANA.getOrDefault(playerUUID, 0);
    }

    /**
     * Очистить все данные игрока.
     */
    public static void clearAll(UUID playerUUID) {
        // Clears the character, shields, mana, cooldowns and effects for one player; the fireball,
        // storm step and sweep charge maps are left as they are.
        PLAYER_CHARACTERS.remove(playerUUID);
        PLAYER_SHIELDS.remove(playerUUID);
        PLAYER_MAX_PASSIVE_SHIELD.remove(playerUUID);
        PLAYER_CURRENT_PASSIVE_SHIELD.remove(playerUUID);
        PLAYER_MAX_MANA.remove(playerUUID);
        PLAYER_CURRENT_MANA.remove(playerUUID);
        // Очистить все кулдауны игрока
        String prefix = playerUUID.toString() + "_";
        // removeIf on the key-set view deletes the matching cooldown entries from the map itself.
        PLAYER_COOLDOWN_END_TICK.keySet().removeIf(key -> key.startsWith(prefix));
        PLAYER_EFFECTS.remove(playerUUID);
    }
}
