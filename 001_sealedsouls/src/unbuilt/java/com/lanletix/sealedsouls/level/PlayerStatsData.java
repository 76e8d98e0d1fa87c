/*
 * Keeps per-player combat and resource stats in static maps keyed by player UUID, one map per
 * stat, with getters that return 0 for any player without an entry. Mana and shield each pair a
 * maximum with a current value. Setting either side stores it and then pushes both numbers to the
 * owning client. The current value is capped at the maximum read at that moment, so the maximum
 * should be set first. Level-based stat values are computed on demand from PlayerLevelData rather
 * than stored here, and entries stay until clear or removePlayerData drops them.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.network.SyncManaPacket;
import com.lanletix.sealedsouls.network.SyncPassiveShieldPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The maps are plain HashMaps in static fields, so the data is held only in memory for the life of
 * the process and is shared by every caller.
 */
public class PlayerStatsData {
    
    // Stores critical damage per player
    private static final Map<UUID, Double> CRIT_DAMAGE = new HashMap<>();
    // Stores critical chance per player
    private static final Map<UUID, Double> CRIT_CHANCE = new HashMap<>();
    // Stores max mana per player
    private static final Map<UUID, Integer> MAX_MANA = new HashMap<>();
    // Stores current mana per player
    private static final Map<UUID, Integer> CURRENT_MANA = new HashMap<>();
    // Stores mana regen per player
    private static final Map<UUID, Double> MANA_REGEN = new HashMap<>();
    // Stores mana cost per player
    private static final Map<UUID, Double> MANA_COST = new HashMap<>();
    // Stores health regen per player
    private static final Map<UUID, Double> HEALTH_REGEN = new HashMap<>();
    // Stores max shield per player
    private static final Map<UUID, Integer> MAX_SHIELD = new HashMap<>();
    // Stores current shield per player
    private static final Map<UUID, Integer> CURRENT_SHIELD = new HashMap<>();
    // Stores shield regen per player
    private static final Map<UUID, Double> SHIELD_REGEN = new HashMap<>();
    // Stores cooldown reduction per player
    private static final Map<UUID, Double> COOLDOWN_REDUCTION = new HashMap<>();
    // Stores physical resistance per player
    private static final Map<UUID, Double> PHYSICAL_RESISTANCE = new HashMap<>();
    // Stores magic resistance per player
    private static final Map<UUID, Double> MAGIC_RESISTANCE = new HashMap<>();
    // Stores maximum number of summons per player
    private static final Map<UUID, Integer> MAX_SUMMONS = new HashMap<>();
    // Stores maximum number of guardians per player
    private static final Map<UUID, Integer> MAX_GUARDIANS = new HashMap<>();
    
    public static void setCritDamage(Player player, double critDamage) {
        CRIT_DAMAGE.put(player.getUUID(), critDamage);
    }
    
    public static double getCritDamage(Player player) {
        return CRIT_DAMAGE.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setCritChance(Player player, double critChance) {
        CRIT_CHANCE.put(player.getUUID(), critChance);
    }
    
    public static double getCritChance(Player player) {
        return CRIT_CHANCE.getOrDefault(player.getUUID(), 0.0);
    }
    
    /**
     * Leaves the stored current mana as it is; only a later setCurrentMana or addMana caps it
     * against the new maximum.
     */
    public static void setMaxMana(Player player, int maxMana) {
        MAX_MANA.put(player.getUUID(), maxMana);
        syncManaToClient(player);
    }
    
    public static int getMaxMana(Player player) {
        return MAX_MANA.getOrDefault(player.getUUID(), 0);
    }
    
    public static void setCurrentMana(Player player, int currentMana) {
        int maxMana = getMaxMana(player);
        // Only the upper bound is applied: with max 50, a request of 80 stores 50. The cap reads
        // the stored maximum, so a player with no max entry is capped at 0.
        int clampedMana = Math.min(currentMana, maxMana);
        CURRENT_MANA.put(player.getUUID(), clampedMana);
        syncManaToClient(player);
    }
    
    public static int getCurrentMana(Player player) {
        return CURRENT_MANA.getOrDefault(player.getUUID(), 0);
    }
    
    /**
     * Goes through setCurrentMana, so the sum is capped and a sync packet is sent; for example, 45
     * + 10 with max 50 stores 50.
     */
    public static void addMana(Player player, int amount) {
        int currentMana = getCurrentMana(player);
        setCurrentMana(player, currentMana + amount);
    }
    
    /**
     * All-or-nothing: with 30 mana, a cost of 40 returns false and leaves 30, while a cost of 30
     * succeeds and leaves 0.
     */
    public static boolean consumeMana(Player player, int amount) {
        int currentMana = getCurrentMana(player);
        if (currentMana >= amount) {
            setCurrentMana(player, currentMana - amount);
            return true;
        }
        return false;
    }
    
    public static boolean hasMana(Player player) {
        return getCurrentMana(player) > 0;
    }
    
    public static boolean hasEnoughMana(Player player, int amount) {
        return getCurrentMana(player) >= amount;
    }
    
    public static void setManaRegen(Player player, double manaRegen) {
        MANA_REGEN.put(player.getUUID(), manaRegen);
    }
    
    public static double getManaRegen(Player player) {
        return MANA_REGEN.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setManaCost(Player player, double manaCost) {
        MANA_COST.put(player.getUUID(), manaCost);
    }
    
    public static double getManaCost(Player player) {
        return MANA_COST.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setHealthRegen(Player player, double healthRegen) {
        HEALTH_REGEN.put(player.getUUID(), healthRegen);
    }
    
    public static double getHealthRegen(Player player) {
        return HEALTH_REGEN.getOrDefault(player.getUUID(), 0.0);
    }
    
    /**
     * Like setMaxMana, this leaves the current shield untouched and syncs both values.
     */
    public static void setMaxShield(Player player, int maxShield) {
        MAX_SHIELD.put(player.getUUID(), maxShield);
        syncPassiveShieldToClient(player);
    }
    
    public static int getMaxShield(Player player) {
        return MAX_SHIELD.getOrDefault(player.getUUID(), 0);
    }
    
    public static void setCurrentShield(Player player, int currentShield) {
        int maxShield = getMaxShield(player);
        int clampedShield = Math.min(currentShield, maxShield);
        CURRENT_SHIELD.put(player.getUUID(), clampedShield);
        syncPassiveShieldToClient(player);
    }
    
    public static int getCurrentShield(Player player) {
        return CURRENT_SHIELD.getOrDefault(player.getUUID(), 0);
    }
    
    public static void addShield(Player player, int amount) {
        int currentShield = getCurrentShield(player);
        setCurrentShield(player, currentShield + amount);
    }
    
    public static boolean hasShield(Player player) {
        return getCurrentShield(player) > 0;
    }
    
    /**
     * Returns the damage left over after the shield absorbs what it can. With shield 8, damage 5
     * leaves shield 3 and returns 0. With shield 8, damage 12 empties the shield and returns 4.
     * With no shield the damage comes back unchanged and nothing is synced.
     */
    public static int applyDamageToShield(Player player, int damage) {
        int currentShield = getCurrentShield(player);
        if (currentShield <= 0) {
            return damage;
        }
        
        if (currentShield >= damage) {
            setCurrentShield(player, currentShield - damage);
            return 0;
        } else {
            setCurrentShield(player, 0);
            return damage - currentShield;
        }
    }
    
    public static void setShieldRegen(Player player, double shieldRegen) {
        SHIELD_REGEN.put(player.getUUID(), shieldRegen);
    }
    
    public static double getShieldRegen(Player player) {
        return SHIELD_REGEN.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setCooldownReduction(Player player, double cooldownReduction) {
        COOLDOWN_REDUCTION.put(player.getUUID(), cooldownReduction);
    }
    
    public static double getCooldownReduction(Player player) {
        return COOLDOWN_REDUCTION.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setPhysicalResistance(Player player, double physicalResistance) {
        PHYSICAL_RESISTANCE.put(player.getUUID(), physicalResistance);
    }
    
    public static double getPhysicalResistance(Player player) {
        return PHYSICAL_RESISTANCE.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setMagicResistance(Player player, double magicResistance) {
        MAGIC_RESISTANCE.put(player.getUUID(), magicResistance);
    }
    
    public static double getMagicResistance(Player player) {
        return MAGIC_RESISTANCE.getOrDefault(player.getUUID(), 0.0);
    }
    
    public static void setMaxSummons(Player player, int maxSummons) {
        MAX_SUMMONS.put(player.getUUID(), maxSummons);
    }
    
    public static int getMaxSummons(Player player) {
        return MAX_SUMMONS.getOrDefault(player.getUUID(), 0);
    }
    
    public static void setMaxGuardians(Player player, int maxGuardians) {
        MAX_GUARDIANS.put(player.getUUID(), maxGuardians);
    }
    
    public static int getMaxGuardians(Player player) {
        return MAX_GUARDIANS.getOrDefault(player.getUUID(), 0);
    }
    
    /**
     * Get the level of a specific stat for a player.
     */
    public static int getStatLevel(Player player, StatType stat) {
        // Players without PlayerLevelData count as level 0, which makes every scaled value in
        // getStatValue 0.
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return 0;
        return data.getStatLevel(stat);
    }
    
    /**
     * Get the actual value of a stat based on its level.
     * Each stat has its own scaling formula.
     */
    public static double getStatValue(Player player, StatType stat) {
        int level = getStatLevel(player, stat);
        // Each case is level times a fixed factor; for example, 40 levels of
        // PHYSICAL_DAMAGE_PERCENT give 0.1 and 40 levels of HEALTH give 10.0. Stat types without a
        // case here yield 0.0.
        return switch (stat) {
            case PHYSICAL_DAMAGE -> level * 0.1;             // +0.1 damage per level
            case PHYSICAL_DAMAGE_PERCENT -> level * 0.0025;  // +0.25% damage per level
            case MAGIC_DAMAGE -> level * 0.1;                // +0.1 magic damage per level
            case MAGIC_DAMAGE_PERCENT -> level * 0.0025;     // +0.25% magic damage per level
            case PHYSICAL_DEFENSE -> level * 0.1;            // +0.1 defense per level
            case PHYSICAL_RESISTANCE -> level * 0.01;        // +1% physical resistance per level
            case MAGIC_RESISTANCE -> level * 0.01;           // +1% magic resistance per level
            case HEALTH -> level * 0.25;                     // +0.25 health per level
            case HEALTH_PERCENT -> level * 0.01;             // +1% max health per level
            case HEALTH_REGEN -> level * 0.05;               // +0.05 health/sec per level
            default -> 0.0;
        };
    }
    
    /**
     * Acts only while the player has no current-mana entry, filling mana to the maximum known at
     * that moment. Once any entry exists, even 0 because the maximum was still 0, later calls do
     * nothing until clear removes it.
     */
    public static void initPlayerMana(Player player) {
        if (!CURRENT_MANA.containsKey(player.getUUID())) {
            int maxMana = getMaxMana(player);
            CURRENT_MANA.put(player.getUUID(), maxMana);
            syncManaToClient(player);
        }
    }
    
    /**
     * Sends only on the server side; for a client-side Player the stored values change but no
     * packet goes out. Max and current travel in the same packet.
     */
    private static void syncManaToClient(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            int maxMana = getMaxMana(player);
            int currentMana = getCurrentMana(player);
            SyncManaPacket packet = new SyncManaPacket(player.getUUID(), maxMana, currentMana);
            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }
    
    /**
     * Same pattern as syncManaToClient, applied to the shield pair.
     */
    private static void syncPassiveShieldToClient(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            int maxShield = getMaxShield(player);
            int currentShield = getCurrentShield(player);
            SyncPassiveShieldPacket packet = new SyncPassiveShieldPacket(player.getUUID(), maxShield, currentShield);
            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }
    
    /**
     * Drops every stat entry for the player without sending any sync, so the getters fall back to
     * 0 and the next initPlayerMana refills mana. The timers and accumulators in
     * PlayerStatsTickHandler are separate and are cleared by its resetPlayerData.
     */
    public static void clear(Player player) {
        UUID playerUUID = player.getUUID();
        CRIT_DAMAGE.remove(playerUUID);
        CRIT_CHANCE.remove(playerUUID);
        MAX_MANA.remove(playerUUID);
        CURRENT_MANA.remove(playerUUID);
        MANA_REGEN.remove(playerUUID);
        MANA_COST.remove(playerUUID);
        HEALTH_REGEN.remove(playerUUID);
        MAX_SHIELD.remove(playerUUID);
        CURRENT_SHIELD.remove(playerUUID);
        SHIELD_REGEN.remove(playerUUID);
        COOLDOWN_REDUCTION.remove(playerUUID);
        PHYSICAL_RESISTANCE.remove(playerUUID);
        MAGIC_RESISTANCE.remove(playerUUID);
        MAX_SUMMONS.remove(playerUUID);
        MAX_GUARDIANS.remove(playerUUID);
    }
    
    public static void removePlayerData(Player player) { 
        clear(player);
    }
}
