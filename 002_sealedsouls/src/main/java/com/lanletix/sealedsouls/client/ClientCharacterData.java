/*
 * Client-side cache of per-player ability, resource and form state, filled by the setters and read
 * by the HUD-style getters. Most state lives in static HashMaps keyed by player UUID. The Swarm,
 * Hsin and mana-discount fields are single globals with no player key. Recharge bars and timers
 * store an absolute game tick rather than a countdown, so the getters take the current client game
 * time and derive a fill fraction or seconds left between updates. Getters fall back to fixed
 * defaults until a setter has run for that player.
 */
package com.lanletix.sealedsouls.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Holds only static members, so every caller reads and writes the same shared cache.
 */
public class ClientCharacterData {

    // Character data cache
    private static final Map<UUID, String> PLAYER_CHARACTERS = new HashMap<>();
    /**
     * Shield maps drop an entry when set to zero or less, so a missing key and a value of 0 read
     * the same through the getters.
     */
    private static final Map<UUID, Integer> PLAYER_SHIELDS = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_MAX_PASSIVE_SHIELD = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_CURRENT_PASSIVE_SHIELD = new HashMap<>();
    
    // Effects cache: Player -> (Effect ID -> Stacks)
    private static final Map<UUID, Map<String, Integer>> PLAYER_EFFECTS = new HashMap<>();

    // Mana cache (per-player)
    private static final Map<UUID, Integer> PLAYER_MAX_MANA = new HashMap<>();
    /**
     * Both mana maps also remove entries on non-positive values, which makes getCurrentMana return
     * 0 both for an empty pool and for an unknown player.
     */
    private static final Map<UUID, Integer> PLAYER_CURRENT_MANA = new HashMap<>();

    // Fireball charge state. {@code nextChargeGameTick} is the absolute client game-time at which
    // one charge regenerates; the partial-recharge fraction is derived from it.
    private static final Map<UUID, Integer> PLAYER_FIREBALL_CHARGES = new HashMap<>();
    /**
     * Max charges, read back with a default of 3 until the first update arrives.
     */
    private static final Map<UUID, Integer> PLAYER_FIREBALL_MAX_CHARGES = new HashMap<>();
    /**
     * A negative value here marks that nothing is recharging, and getFireballChargeProgress then
     * reports a full bar.
     */
    private static final Map<UUID, Long> PLAYER_FIREBALL_NEXT_CHARGE_TICK = new HashMap<>();
    /**
     * Length of one full recharge in ticks, used as the denominator of the progress fraction.
     */
    private static final Map<UUID, Integer> PLAYER_FIREBALL_RECHARGE_TICKS = new HashMap<>();

    /**
     * All four maps are written together so that the progress getter never mixes a next-tick from
     * one update with a recharge length from another.
     */
    public static void setFireballCharges(UUID playerUUID, int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        PLAYER_FIREBALL_CHARGES.put(playerUUID, charges);
        PLAYER_FIREBALL_MAX_CHARGES.put(playerUUID, maxCharges);
        PLAYER_FIREBALL_NEXT_CHARGE_TICK.put(playerUUID, nextChargeGameTick);
        PLAYER_FIREBALL_RECHARGE_TICKS.put(playerUUID, rechargeTicks);
    }

    public static int getFireballCharges(UUID playerUUID) {
        // A player with no recorded state is shown as having 3 charges, the same as the max
        // default.
        return PLAYER_FIREBALL_CHARGES.getOrDefault(playerUUID, 3);
    }

    public static int getFireballMaxCharges(UUID playerUUID) {
        return PLAYER_FIREBALL_MAX_CHARGES.getOrDefault(playerUUID, 3);
    }

    /** 0..1 fill of the currently-recharging charge (1 = full). Fully charged → 1. */
    public static float getFireballChargeProgress(UUID playerUUID, long clientGameTime) {
        // Example: nextTick=1100, rechargeTicks=100, clientGameTime=1040 gives remaining=60,
        // fraction 0.6, result 0.4. If remaining exceeds rechargeTicks, say 150, the fraction
        // clamps to 1 and the result is 0.
        Long nextTick = PLAYER_FIREBALL_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_FIREBALL_RECHARGE_TICKS.get(playerUUID);
        // A missing entry, a negative next tick or a non-positive recharge length all count as
        // fully charged, and the rechargeTicks check also keeps the division below from dividing
        // by zero.
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        // Once the target tick has passed, the bar reads full until the next update replaces
        // nextTick.
        if (remaining <= 0) return 1.0f;
        // The (int) cast unboxes the Integer before the float division.
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) (int) rechargeTicks));
    }

    // Storm Step charge state. Mirrors the Fireball charge tracking above.
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_STORM_STEP_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_STORM_STEP_RECHARGE_TICKS = new HashMap<>();

    /**
     * Same four-map layout as the Fireball setter, with the same default of 3 charges and the same
     * negative-tick convention.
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
     * Same formula as getFireballChargeProgress. Example: 40 ticks left of an 80-tick recharge
     * gives 0.5.
     */
    public static float getStormStepChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_STORM_STEP_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_STORM_STEP_RECHARGE_TICKS.get(playerUUID);
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) (int) rechargeTicks));
    }

    // --- Swarm state (ammo + phantom charges) ---
    private static int swarmAmmo = 16;
    /**
     * Swarm state is one global set rather than per player. Defaults are 16 ammo, a 60-tick ammo
     * regen, 2 phantom charges and a 200-tick phantom regen.
     */
    private static int swarmMaxAmmo = 16;
    private static int swarmAmmoRegenTicks = 60;
    /**
     * -1 means no ammo regen is pending, which regenProgress treats as full.
     */
    private static long swarmNextAmmoTick = -1L;

    private static int swarmPhantom = 2;
    private static int swarmPhantomMax = 2;
    private static int swarmPhantomRegenTicks = 200;
    /**
     * -1 means no phantom regen is pending, so the phantom bar shows full.
     */
    private static long swarmNextPhantomTick = -1L;

    /**
     * Overwrites all eight fields at once, so every call must pass the full current state and not
     * just the changed parts.
     */
    public static void setSwarmState(int ammo, int maxAmmo, long nextAmmoTick, int ammoRegenTicks,
                                     int phantom, int phantomMax, long nextPhantomTick, int phantomRegenTicks) {
        swarmAmmo = ammo;
        swarmMaxAmmo = maxAmmo;
        swarmNextAmmoTick = nextAmmoTick;
        swarmAmmoRegenTicks = ammoRegenTicks;
        swarmPhantom = phantom;
        swarmPhantomMax = phantomMax;
        swarmNextPhantomTick = nextPhantomTick;
        swarmPhantomRegenTicks = phantomRegenTicks;
    }

    public static int getSwarmAmmo() { return swarmAmmo; }
    public static int getSwarmMaxAmmo() { return swarmMaxAmmo; }
    public static int getSwarmPhantom() { return swarmPhantom; }
    public static int getSwarmPhantomMax() { return swarmPhantomMax; }

    public static float getSwarmAmmoProgress(long clientGameTime) {
        // Delegates to regenProgress with the stored ammo target tick and regen length.
        return regenProgress(swarmNextAmmoTick, swarmAmmoRegenTicks, clientGameTime);
    }

    public static float getSwarmPhantomProgress(long clientGameTime) {
        return regenProgress(swarmNextPhantomTick, swarmPhantomRegenTicks, clientGameTime);
    }

    /**
     * Shared fill formula for the Swarm bars, working on primitives. Example: nextTick=500,
     * regenTicks=60, now=470 gives remaining=30, 30/60=0.5, result 0.5.
     */
    private static float regenProgress(long nextTick, int regenTicks, long now) {
        // A negative target or non-positive length reads as full and avoids a zero divisor.
        if (nextTick < 0 || regenTicks <= 0) return 1.0f;
        long remaining = nextTick - now;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) regenTicks));
    }

    // Per-player character-form flags. Bit 0 = alt form, bit 1 = beast form.
    private static final Map<UUID, Byte> FORM_FLAGS = new HashMap<>();

    /**
     * A zero byte removes the entry, so the map holds only players with at least one bit set.
     * Example: flags=3 sets both the alt and beast bits.
     */
    public static void setFormFlags(UUID playerUUID, byte flags) {
        if (flags == 0) FORM_FLAGS.remove(playerUUID);
        else FORM_FLAGS.put(playerUUID, flags);
    }

    public static boolean isAltForm(UUID playerUUID) {
        // Tests bit 0 of the stored flags, or of 0 when the player has no entry.
        return (FORM_FLAGS.getOrDefault(playerUUID, (byte) 0) & 1) != 0;
    }

    public static boolean isBeastForm(UUID playerUUID) {
        // Tests bit 1, so flags of 2 or 3 report beast form.
        return (FORM_FLAGS.getOrDefault(playerUUID, (byte) 0) & 2) != 0;
    }

    // --- Hsin state ---
    private static int hsinAnswer = 0;          // Answer stacks
    private static int hsinIllum = 0;           // Illumination stacks
    private static int hsinEdicts = 0;          // Edicts pool
    private static int hsinStage = 0;           // progress toward hsinMaxStage
    /**
     * Default cap of 4 until the first Hsin update replaces it.
     */
    private static int hsinMaxStage = 4;
    private static boolean hsinNextFinisher = false;
    private static boolean hsinDominion = false;
    private static boolean hsinResolve = false;

    /**
     * Replaces every Hsin field in one call, with no player argument, so the last update received
     * wins for all readers.
     */
    public static void setHsinState(int answer, int illum, int edicts, int stage, int maxStage,
                                    boolean nextFinisher, boolean dominion, boolean resolve) {
        hsinAnswer = answer;
        hsinIllum = illum;
        hsinEdicts = edicts;
        hsinStage = stage;
        hsinMaxStage = maxStage;
        hsinNextFinisher = nextFinisher;
        hsinDominion = dominion;
        hsinResolve = resolve;
    }

    public static int getHsinAnswer() { return hsinAnswer; }
    public static int getHsinIllum() { return hsinIllum; }
    public static int getHsinEdicts() { return hsinEdicts; }
    public static int getHsinStage() { return hsinStage; }
    public static int getHsinMaxStage() { return hsinMaxStage; }
    public static boolean isHsinNextFinisher() { return hsinNextFinisher; }
    public static boolean isHsinDominion() { return hsinDominion; }
    public static boolean isHsinResolve() { return hsinResolve; }

    // Total mana-cost reduction, as a fraction of the base cost.
    private static float manaCostDiscount = 0f;

    public static void setManaCostDiscount(float discount) {
        // Stored as given, with no clamping. finalManaCost handles a discount above 1 by flooring
        // the cost at 0.
        manaCostDiscount = discount;
    }

    /** A base mana cost after the local player's mana-cost reduction, never below 0. */
    public static int finalManaCost(int baseCost) {
        // Computes in double and then truncates toward zero. Example: baseCost=30, discount=0.25
        // gives 22.5, then 22. A discount of 1.5 gives a negative product, which Math.max raises
        // to 0.
        return Math.max(0, (int) (baseCost * (1.0 - manaCostDiscount)));
    }

    // --- Claret state (per player: [crimson, formTicksLeft, formTicksMax, setTick]) ---
    private static final Map<UUID, long[]> CLARET_STATE = new HashMap<>();

    /**
     * Besides the three given values, the client game time at the moment of the call is stored in
     * slot 3, so the form timer can count down locally. When no level is loaded, 0 is recorded.
     */
    public static void setClaretState(UUID playerUUID, int crimson, int formTicksLeft, int formTicksMax) {
        long now = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.getGameTime() : 0L;
        CLARET_STATE.put(playerUUID, new long[]{crimson, formTicksLeft, formTicksMax, now});
    }

    public static int getClaretCrimson(UUID playerUUID) {
        long[] s = CLARET_STATE.get(playerUUID);
        // An unknown player reads as 0 crimson.
        return s != null ? (int) s[0] : 0;
    }

    /** Remaining claret-form fraction (1 = fresh, fading to 0 as the window lapses). */
    public static float getClaretFormLeft(UUID playerUUID, long clientGameTime) {
        long[] s = CLARET_STATE.get(playerUUID);
        // Returns 0 when there is no entry, no form time left or no max to divide by.
        if (s == null || s[1] <= 0 || s[2] <= 0) return 0f;
        // Subtracts the ticks elapsed since the set tick, with Math.max keeping a clock earlier
        // than the set tick from adding time. Example: left=100, max=200, set at 1000, now 1040
        // gives 60 left and a result of 0.3.
        long left = s[1] - Math.max(0, clientGameTime - s[3]);
        return Math.max(0f, Math.min(1f, left / (float) s[2]));
    }

    // --- Claret evade state: per player [charges, max, rechargeTicks] + next tick ---
    private static final Map<UUID, int[]> CLARET_EVADE = new HashMap<>();
    /**
     * The next tick is kept in its own Long map because the int array holds only [charges, max,
     * rechargeTicks].
     */
    private static final Map<UUID, Long> CLARET_EVADE_NEXT = new HashMap<>();

    public static void setClaretEvade(UUID playerUUID, int charges, int max, long nextTick, int rechargeTicks) {
        // Array order matters, since the getters read index 0 as charges, 1 as max and 2 as
        // recharge length.
        CLARET_EVADE.put(playerUUID, new int[]{charges, max, rechargeTicks});
        CLARET_EVADE_NEXT.put(playerUUID, nextTick);
    }

    public static int getClaretEvadeCharges(UUID playerUUID) {
        int[] s = CLARET_EVADE.get(playerUUID);
        // Defaults to 2 charges when no evade state has been received.
        return s != null ? s[0] : 2;
    }

    public static int getClaretEvadeMax(UUID playerUUID) {
        int[] s = CLARET_EVADE.get(playerUUID);
        return s != null ? s[1] : 2;
    }

    public static float getClaretEvadeProgress(UUID playerUUID, long clientGameTime) {
        int[] s = CLARET_EVADE.get(playerUUID);
        Long nextTick = CLARET_EVADE_NEXT.get(playerUUID);
        // Full bar when either map lacks the player, the next tick is negative, or the recharge
        // length is not positive.
        if (s == null || nextTick == null || nextTick < 0 || s[2] <= 0) return 1.0f;
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        // Example: nextTick=300, rechargeTicks=60, clientGameTime=270 gives remaining=30 and a
        // result of 0.5.
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) (int) s[2]));
    }

    // Blade Flash charge state. Mirrors the Storm Step tracking above.
    private static final Map<UUID, Integer> PLAYER_BLADE_FLASH_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_BLADE_FLASH_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_BLADE_FLASH_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_BLADE_FLASH_RECHARGE_TICKS = new HashMap<>();

    /**
     * Blade Flash uses the same four-map layout, the default of 3 and the same negative-tick
     * convention as Storm Step.
     */
    public static void setBladeFlashCharges(UUID playerUUID, int charges, int maxCharges, long nextChargeGameTick, int rechargeTicks) {
        PLAYER_BLADE_FLASH_CHARGES.put(playerUUID, charges);
        PLAYER_BLADE_FLASH_MAX_CHARGES.put(playerUUID, maxCharges);
        PLAYER_BLADE_FLASH_NEXT_CHARGE_TICK.put(playerUUID, nextChargeGameTick);
        PLAYER_BLADE_FLASH_RECHARGE_TICKS.put(playerUUID, rechargeTicks);
    }

    public static int getBladeFlashCharges(UUID playerUUID) {
        return PLAYER_BLADE_FLASH_CHARGES.getOrDefault(playerUUID, 3);
    }

    public static int getBladeFlashMaxCharges(UUID playerUUID) {
        return PLAYER_BLADE_FLASH_MAX_CHARGES.getOrDefault(playerUUID, 3);
    }

    /**
     * The same fill formula as the other charge bars, clamped to 0..1.
     */
    public static float getBladeFlashChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_BLADE_FLASH_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_BLADE_FLASH_RECHARGE_TICKS.get(playerUUID);
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) (int) rechargeTicks));
    }

    // Sweep charge state. Mirrors the Blade Flash tracking above.
    private static final Map<UUID, Integer> PLAYER_SWEEP_CHARGES = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_SWEEP_MAX_CHARGES = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_SWEEP_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, Integer> PLAYER_SWEEP_RECHARGE_TICKS = new HashMap<>();

    /**
     * Sweep state follows the same layout, and all four values are overwritten together.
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
     * The same progress formula, with a full bar when the player has no entry or nothing is
     * recharging.
     */
    public static float getSweepChargeProgress(UUID playerUUID, long clientGameTime) {
        Long nextTick = PLAYER_SWEEP_NEXT_CHARGE_TICK.get(playerUUID);
        Integer rechargeTicks = PLAYER_SWEEP_RECHARGE_TICKS.get(playerUUID);
        if (nextTick == null || nextTick < 0 || rechargeTicks == null || rechargeTicks <= 0) {
            return 1.0f;
        }
        long remaining = nextTick - clientGameTime;
        if (remaining <= 0) return 1.0f;
        return 1.0f - Math.min(1.0f, Math.max(0.0f, remaining / (float) (int) rechargeTicks));
    }

    public static void setCharacter(UUID playerUUID, String characterId) {
        // Both null and empty strings clear the character, so getCharacter then returns null.
        if (characterId == null || characterId.isEmpty()) {
            PLAYER_CHARACTERS.remove(playerUUID);
        } else {
            PLAYER_CHARACTERS.put(playerUUID, characterId);
        }
    }

    public static String getCharacter(UUID playerUUID) {
        // Returns null for a player with no character set, so callers must handle a missing value.
        return PLAYER_CHARACTERS.get(playerUUID);
    }

    public static void setShield(UUID playerUUID, int amount) {
        // Non-positive shield amounts remove the entry instead of storing 0 or a negative value.
        if (amount <= 0) {
            PLAYER_SHIELDS.remove(playerUUID);
        } else {
            PLAYER_SHIELDS.put(playerUUID, amount);
        }
    }

    public static int getShield(UUID playerUUID) {
        return PLAYER_SHIELDS.getOrDefault(playerUUID, 0);
    }

    public static void setMaxPassiveShield(UUID playerUUID, int amount) {
        // Same removal rule as setShield, so an unset max passive shield reads as 0.
        if (amount <= 0) {
            PLAYER_MAX_PASSIVE_SHIELD.remove(playerUUID);
        } else {
            PLAYER_MAX_PASSIVE_SHIELD.put(playerUUID, amount);
        }
    }

    public static int getMaxPassiveShield(UUID playerUUID) {
        return PLAYER_MAX_PASSIVE_SHIELD.getOrDefault(playerUUID, 0);
    }

    public static void setCurrentPassiveShield(UUID playerUUID, int amount) {
        // Clears the entry at zero or below, so current passive shield never holds a negative
        // value.
        if (amount <= 0) {
            PLAYER_CURRENT_PASSIVE_SHIELD.remove(playerUUID);
        } else {
            PLAYER_CURRENT_PASSIVE_SHIELD.put(playerUUID, amount);
        }
    }

    public static int getCurrentPassiveShield(UUID playerUUID) {
        return PLAYER_CURRENT_PASSIVE_SHIELD.getOrDefault(playerUUID, 0);
    }

    // Cooldown cache (per-player, per-ability: key -> endGameTick). Storing the end-tick rather
    // than a remaining snapshot lets the client tick the cooldown down live between updates.
    private static final Map<String, Long> PLAYER_COOLDOWN_END_TICK = new HashMap<>();

    public static void setCooldownEndTick(UUID playerUUID, String abilityId, long endGameTick) {
        // Cooldowns share one map with a combined player-and-ability key, and an end tick of 0 or
        // less clears that ability's cooldown.
        String key = getCooldownKey(playerUUID, abilityId);
        if (endGameTick <= 0) {
            PLAYER_COOLDOWN_END_TICK.remove(key);
        } else {
            PLAYER_COOLDOWN_END_TICK.put(key, endGameTick);
        }
    }

    /**
     * Gets the remaining cooldown for an ability in seconds.
     * Returns 0 if the ability is ready or no cooldown is tracked.
     */
    public static float getCooldownRemaining(UUID playerUUID, String abilityId, long clientGameTime) {
        // Reading also prunes entries: expired or implausibly long cooldowns are removed from the
        // map as a side effect.
        String key = getCooldownKey(playerUUID, abilityId);
        Long endTick = PLAYER_COOLDOWN_END_TICK.get(key);
        if (endTick == null) {
            return 0;
        }
        // Example: endTick=1200, clientGameTime=1100 gives 100 ticks, which the return below turns
        // into 5.0 seconds.
        long remainingTicks = endTick - clientGameTime;
        if (remainingTicks <= 0) {
            PLAYER_COOLDOWN_END_TICK.remove(key);
            return 0;
        }
        // A remaining time above the plausible cap is treated as a stale end-tick and dropped.
        if (remainingTicks > MAX_PLAUSIBLE_COOLDOWN_TICKS) {
            // Removing the stale entry makes later reads skip straight to the null case.
            PLAYER_COOLDOWN_END_TICK.remove(key);
            return 0;
        }
        // Converts ticks to seconds at 20 ticks per second.
        return remainingTicks / 20.0f;
    }

    /** Longest cooldown treated as plausible (24 hours at 20 ticks/s); anything above is a stale timestamp. */
    private static final long MAX_PLAUSIBLE_COOLDOWN_TICKS = 1728000L;

    /**
     * Checks if an ability is currently on cooldown (more than 0.1 seconds remaining).
     */
    public static boolean isOnCooldown(UUID playerUUID, String abilityId, long clientGameTime) {
        // Exactly 2 ticks left gives 0.1 seconds, which is not above the threshold and counts as
        // ready. Three ticks gives 0.15 seconds and counts as on cooldown.
        return getCooldownRemaining(playerUUID, abilityId, clientGameTime) > 0.1f;
    }

    private static String getCooldownKey(UUID playerUUID, String abilityId) {
        // Uses the key format "uuid_abilityId", and clearAll depends on this same prefix to find a
        // player's cooldowns.
        return playerUUID.toString() + "_" + abilityId;
    }

    // --- Effects Management ---

    public static void setEffect(UUID playerUUID, String effectId, int stacks) {
        // Zero or negative stacks remove only that effect. The player's inner map stays in place
        // even when it becomes empty.
        if (stacks <= 0) {
            Map<String, Integer> effects = PLAYER_EFFECTS.get(playerUUID);
            if (effects != null) {
                effects.remove(effectId);
            }
        } else {
            // Creates the player's inner map lazily on the first positive stack count.
            PLAYER_EFFECTS.computeIfAbsent(playerUUID, k -> new HashMap<>()).put(effectId, stacks);
        }
    }

    public static int getEffectStacks(UUID playerUUID, String effectId) {
        Map<String, Integer> effects = PLAYER_EFFECTS.get(playerUUID);
        if (effects == null) return 0;
        return effects.getOrDefault(effectId, 0);
    }
    
    public static Map<String, Integer> getAllEffects(UUID playerUUID) {
        // When the player has effects, this returns the live inner map, so changes to it alter the
        // cache. Otherwise it returns a fresh empty map that is not stored.
        return PLAYER_EFFECTS.getOrDefault(playerUUID, new HashMap<>());
    }

    // --- Mana Management ---

    public static void setMaxMana(UUID playerUUID, int maxMana) {
        // Max mana of zero or less removes the entry, so getMaxMana then returns 0.
        if (maxMana <= 0) {
            PLAYER_MAX_MANA.remove(playerUUID);
        } else {
            PLAYER_MAX_MANA.put(playerUUID, maxMana);
        }
    }

    public static int getMaxMana(UUID playerUUID) {
        return PLAYER_MAX_MANA.getOrDefault(playerUUID, 0);
    }

    public static void setCurrentMana(UUID playerUUID, int currentMana) {
        // Zero or negative current mana removes the entry and reads back as 0.
        if (currentMana <= 0) {
            PLAYER_CURRENT_MANA.remove(playerUUID);
        } else {
            PLAYER_CURRENT_MANA.put(playerUUID, currentMana);
        }
    }

    public static int getCurrentMana(UUID playerUUID) {
        return PLAYER_CURRENT_MANA.getOrDefault(playerUUID, 0);
    }

    // --- Gravity Buoy state ---

    private static final Map<UUID, Boolean> PLAYER_BUOY_ACTIVE = new HashMap<>();
    /**
     * Force and leash are floats, defaulting to 0 and 6 respectively when unset.
     */
    private static final Map<UUID, Float> PLAYER_BUOY_FORCE = new HashMap<>();
    private static final Map<UUID, Float> PLAYER_BUOY_LEASH = new HashMap<>();
    private static final Map<UUID, Boolean> PLAYER_BUOY_FROZEN = new HashMap<>();

    public static void setGravityBuoyState(UUID playerUUID, boolean active, float force, float leashLength,
                                            boolean frozen) {
        // All four values are stored even when active is false, so a deactivated buoy keeps its
        // last force, leash and frozen values.
        PLAYER_BUOY_ACTIVE.put(playerUUID, active);
        PLAYER_BUOY_FORCE.put(playerUUID, force);
        PLAYER_BUOY_LEASH.put(playerUUID, leashLength);
        PLAYER_BUOY_FROZEN.put(playerUUID, frozen);
    }

    public static boolean isBuoyActive(UUID playerUUID) {
        return PLAYER_BUOY_ACTIVE.getOrDefault(playerUUID, false);
    }

    public static float getBuoyForce(UUID playerUUID) {
        return PLAYER_BUOY_FORCE.getOrDefault(playerUUID, 0f);
    }

    public static float getBuoyLeash(UUID playerUUID) {
        // Returns a 6-block leash length for players with no buoy state.
        return PLAYER_BUOY_LEASH.getOrDefault(playerUUID, 6f);
    }

    public static boolean isBuoyFrozen(UUID playerUUID) {
        return PLAYER_BUOY_FROZEN.getOrDefault(playerUUID, false);
    }

    // Clear all data for a player
    public static void clearAll(UUID playerUUID) {
        // Removes character, shield, mana, cooldown, effect, form and buoy data for the player.
        // The charge maps, Claret maps and the global Swarm, Hsin and discount fields keep their
        // values.
        PLAYER_CHARACTERS.remove(playerUUID);
        PLAYER_SHIELDS.remove(playerUUID);
        PLAYER_MAX_PASSIVE_SHIELD.remove(playerUUID);
        PLAYER_CURRENT_PASSIVE_SHIELD.remove(playerUUID);
        PLAYER_MAX_MANA.remove(playerUUID);
        PLAYER_CURRENT_MANA.remove(playerUUID);
        // Remove all cooldown entries for this player
        String prefix = playerUUID.toString() + "_";
        // Matches every key built by getCooldownKey for this player, because each one starts with
        // the UUID string followed by an underscore.
        PLAYER_COOLDOWN_END_TICK.keySet().removeIf(key -> key.startsWith(prefix));
        PLAYER_EFFECTS.remove(playerUUID);
        FORM_FLAGS.remove(playerUUID);
        PLAYER_BUOY_ACTIVE.remove(playerUUID);
        PLAYER_BUOY_FORCE.remove(playerUUID);
        PLAYER_BUOY_LEASH.remove(playerUUID);
        PLAYER_BUOY_FROZEN.remove(playerUUID);
    }
}
