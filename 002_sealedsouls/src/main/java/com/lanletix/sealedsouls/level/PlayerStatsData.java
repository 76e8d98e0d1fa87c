/*
 * Keeps computed per-player stats in static maps keyed by the player's UUID, so every getter
 * returns 0 or 0.0 for a player with no entry yet. The setters for max and current mana send a
 * packet with both values to the client whenever the player is a ServerPlayer. The setters for max
 * and current shield do the same with a shield packet. Current mana and shield are capped at their
 * maximum when written, so the maximum has to be set first. getStatValue turns stat levels read
 * from PlayerLevelData into bonuses at fixed per-level rates, and clear drops a player's entry
 * from every map.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.network.SyncManaCostPacket;
import com.lanletix.sealedsouls.network.SyncManaPacket;
import com.lanletix.sealedsouls.network.SyncPassiveShieldPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Armazena dados de stats calculados no servidor
 */
public class PlayerStatsData {

    /**
     * Each map has no entry for a player until its setter runs; clear removes the player from all
     * fifteen maps.
     */
    private static final Map<UUID, Double> CRIT_DAMAGE = new HashMap<>();

    private static final Map<UUID, Double> CRIT_CHANCE = new HashMap<>();

    private static final Map<UUID, Integer> MAX_MANA = new HashMap<>();

    private static final Map<UUID, Integer> CURRENT_MANA = new HashMap<>();

    private static final Map<UUID, Double> MANA_REGEN = new HashMap<>();

    private static final Map<UUID, Double> MANA_COST = new HashMap<>();

    private static final Map<UUID, Double> HEALTH_REGEN = new HashMap<>();

    /**
     * Current shield is capped by the max shield on write, so the two values are read together
     * when syncing.
     */
    private static final Map<UUID, Integer> MAX_SHIELD = new HashMap<>();
    private static final Map<UUID, Integer> CURRENT_SHIELD = new HashMap<>();
    private static final Map<UUID, Double> SHIELD_REGEN = new HashMap<>(); // Taxa de recarga do shield (por segundo)

    private static final Map<UUID, Double> COOLDOWN_REDUCTION = new HashMap<>();

    private static final Map<UUID, Double> PHYSICAL_RESISTANCE = new HashMap<>();

    private static final Map<UUID, Double> MAGIC_RESISTANCE = new HashMap<>();

    private static final Map<UUID, Integer> MAX_SUMMONS = new HashMap<>();

    private static final Map<UUID, Integer> MAX_GUARDIANS = new HashMap<>();

    public static void setCritDamage(Player player, double value) {
        CRIT_DAMAGE.put(player.getUUID(), value);
    }

    public static double getCritDamage(Player player) {
        return CRIT_DAMAGE.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setCritChance(Player player, double value) {
        CRIT_CHANCE.put(player.getUUID(), value);
    }

    public static double getCritChance(Player player) {
        return CRIT_CHANCE.getOrDefault(player.getUUID(), 0.0);
    }

    /**
     * Raising or lowering the max does not touch the stored current mana; it is only re-capped the
     * next time setCurrentMana runs. The sync still sends both values.
     */
    public static void setMaxMana(Player player, int value) {
        MAX_MANA.put(player.getUUID(), value);
        syncManaToClient(player); // Sincroniza automaticamente ao definir mana máxima
    }

    public static int getMaxMana(Player player) {
        return MAX_MANA.getOrDefault(player.getUUID(), 0);
    }

    public static void setCurrentMana(Player player, int value) {
        int maxMana = getMaxMana(player);
        // Only an upper bound is applied: with max 100, a value of 130 stores 100, while a
        // negative value is stored as given. If no max has been set, the max reads as 0, so any
        // positive value becomes 0.
        int clampedValue = Math.min(value, maxMana); // Garante que não excede o máximo
        CURRENT_MANA.put(player.getUUID(), clampedValue);
        syncManaToClient(player); // Sincroniza automaticamente
    }

    public static int getCurrentMana(Player player) {
        return CURRENT_MANA.getOrDefault(player.getUUID(), 0);
    }

    public static void addMana(Player player, int amount) {
        int current = getCurrentMana(player);
        // The sum goes through setCurrentMana, so a refill past the maximum stops at the maximum.
        setCurrentMana(player, current + amount); // Já sincroniza via setCurrentMana
    }

    /**
     * Succeeds only when the stored mana covers the whole amount. With 30 mana, a cost of 25
     * leaves 5 and returns true. A cost of 40 returns false and changes nothing, and then no
     * packet is sent.
     */
    public static boolean consumeMana(Player player, int amount) {
        int current = getCurrentMana(player);
        if (current >= amount) {
            setCurrentMana(player, current - amount); // Já sincroniza via setCurrentMana
            // The accessory hook runs after the mana has been deducted, and only on the server.
            if (!player.level().isClientSide()) {
                AccessoryMechanics.onManaSpent(player, amount);
            }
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

    public static void setManaRegen(Player player, double value) {
        MANA_REGEN.put(player.getUUID(), value);
    }

    public static double getManaRegen(Player player) {
        return MANA_REGEN.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setManaCost(Player player, double value) {
        // put returns the previous value, and old is unboxed for the comparison. A packet goes out
        // on the first set or on a real change, but not when the same value is written again.
        Double old = MANA_COST.put(player.getUUID(), value);
        if (old == null || old != value) {
            // Players without a network connection are skipped. The client receives the cost as a
            // float.
            if (player instanceof ServerPlayer sp && sp.connection != null) {
                PacketDistributor.sendToPlayer(sp, new SyncManaCostPacket((float) value));
            }
        }
    }

    public static double getManaCost(Player player) {
        return MANA_COST.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setHealthRegen(Player player, double value) {
        HEALTH_REGEN.put(player.getUUID(), value);
    }

    public static double getHealthRegen(Player player) {
        return HEALTH_REGEN.getOrDefault(player.getUUID(), 0.0);
    }

    /**
     * As with mana, changing the max leaves the current shield as it is until it is written again.
     */
    public static void setMaxShield(Player player, int value) {
        MAX_SHIELD.put(player.getUUID(), value);
        syncPassiveShieldToClient(player);
    }

    public static int getMaxShield(Player player) {
        return MAX_SHIELD.getOrDefault(player.getUUID(), 0);
    }

    public static void setCurrentShield(Player player, int value) {
        int maxShield = getMaxShield(player);
        // With max 50, a write of 70 stores 50. With no max set, every positive value becomes 0.
        int clampedValue = Math.min(value, maxShield); // Garante que não excede o máximo
        CURRENT_SHIELD.put(player.getUUID(), clampedValue);
        syncPassiveShieldToClient(player);
    }

    public static int getCurrentShield(Player player) {
        return CURRENT_SHIELD.getOrDefault(player.getUUID(), 0);
    }

    public static void addShield(Player player, int amount) {
        int current = getCurrentShield(player);
        setCurrentShield(player, current + amount);
    }
    

    public static boolean hasShield(Player player) {
        return getCurrentShield(player) > 0;
    }
    

    /**
     * Returns the damage the shield could not absorb. With 30 shield, 20 damage leaves 10 shield
     * and returns 0. With 30 shield, 50 damage empties the shield and returns 20. This method does
     * not record the hit for the regen delays in PlayerStatsTickHandler; that happens only through
     * onPlayerDamaged.
     */
    public static int applyDamageToShield(Player player, int damage) {
        int shield = getCurrentShield(player);

        if (shield <= 0) {
            // An empty shield passes the full damage through without writing or syncing anything.
            return damage;
        }

        if (shield >= damage) {
            setCurrentShield(player, shield - damage);
            return 0; // Dano totalmente absorvido
        } else {
            setCurrentShield(player, 0);
            return damage - shield; // Retorna dano restante
        }
    }

    public static void setShieldRegen(Player player, double value) {
        SHIELD_REGEN.put(player.getUUID(), value);
    }

    public static double getShieldRegen(Player player) {
        return SHIELD_REGEN.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setCooldownReduction(Player player, double value) {
        COOLDOWN_REDUCTION.put(player.getUUID(), value);
    }

    public static double getCooldownReduction(Player player) {
        return COOLDOWN_REDUCTION.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setPhysicalResistance(Player player, double value) {
        PHYSICAL_RESISTANCE.put(player.getUUID(), value);
    }

    public static double getPhysicalResistance(Player player) {
        return PHYSICAL_RESISTANCE.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setMagicResistance(Player player, double value) {
        MAGIC_RESISTANCE.put(player.getUUID(), value);
    }

    public static double getMagicResistance(Player player) {
        return MAGIC_RESISTANCE.getOrDefault(player.getUUID(), 0.0);
    }

    public static void setMaxSummons(Player player, int value) {
        MAX_SUMMONS.put(player.getUUID(), value);
    }

    public static int getMaxSummons(Player player) {
        return MAX_SUMMONS.getOrDefault(player.getUUID(), 0);
    }

    public static void setMaxGuardians(Player player, int value) {
        MAX_GUARDIANS.put(player.getUUID(), value);
    }

    public static int getMaxGuardians(Player player) {
        return MAX_GUARDIANS.getOrDefault(player.getUUID(), 0);
    }

    public static int getStatLevel(Player player, StatType stat) {
        PlayerLevelData data = PlayerLevelData.get(player);
        // A player without level data counts as level 0 in every stat.
        if (data == null) return 0;
        return data.getStatLevel(stat);
    }

    /**
     * Multiplies the stat level by a fixed rate and does not read the maps above. Percent stats
     * come back as fractions. Level 15 HEALTH gives 3.75, and level 15 PHYSICAL_DAMAGE_PERCENT
     * gives 0.15. Stats not listed give 0.0.
     */
    public static double getStatValue(Player player, StatType stat) {
        int level = getStatLevel(player, stat);
        double baseValue = 0.0;

        switch (stat) {
            case PHYSICAL_DAMAGE -> baseValue = level * 0.1; // +0.1 flat por nível
            case PHYSICAL_DAMAGE_PERCENT -> baseValue = level * 0.01; // +1% por nível
            case MAGIC_DAMAGE -> baseValue = level * 0.1; // +0.1 flat por nível
            case MAGIC_DAMAGE_PERCENT -> baseValue = level * 0.01; // +1% por nível
            case PHYSICAL_DEFENSE -> baseValue = level * 0.1; // +0.1 flat por nível
            case PHYSICAL_RESISTANCE -> baseValue = level * 0.01; // +1% por nível
            case MAGIC_RESISTANCE -> baseValue = level * 0.01; // +1% por nível
            case HEALTH -> baseValue = level * 0.25; // +0.25 flat por nível
            case HEALTH_PERCENT -> baseValue = level * 0.01; // +1% por nível
            case HEALTH_REGEN -> baseValue = level * 0.05; // +0.05 por segundo por nível
            default -> baseValue = 0.0;
        }

        return baseValue;
    }

    /**
     * Fills current mana only once, at the first call, starting at whatever the max is at that
     * moment. If the max is still 0, mana starts at 0 and later calls do not refill it, because
     * the entry then exists.
     */
    public static void initPlayerMana(Player player) {
        if (!CURRENT_MANA.containsKey(player.getUUID())) {
            int maxMana = getMaxMana(player);
            CURRENT_MANA.put(player.getUUID(), maxMana);
            syncManaToClient(player);
        }
    }

    /**
     * Only server-side player objects send packets; calls made with a client-side player update
     * the map silently.
     */
    private static void syncManaToClient(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        int maxMana = getMaxMana(player);
        int currentMana = getCurrentMana(player);

        // The packet carries the UUID together with both values, so the client always receives a
        // consistent max/current pair.
        SyncManaPacket packet = new SyncManaPacket(player.getUUID(), maxMana, currentMana);
        PacketDistributor.sendToPlayer(serverPlayer, packet);
    }
    

    private static void syncPassiveShieldToClient(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        int maxShield = getMaxShield(player);
        int currentShield = getCurrentShield(player);
        SyncPassiveShieldPacket packet = new SyncPassiveShieldPacket(player.getUUID(), maxShield, currentShield);
        PacketDistributor.sendToPlayer(serverPlayer, packet);
    }

    /**
     * No packets are sent here. The tick handler's timers and accumulators are separate and are
     * cleared by PlayerStatsTickHandler.resetPlayerData.
     */
    public static void clear(Player player) {
        UUID uuid = player.getUUID();


        // Limpa todos os dados
        CRIT_DAMAGE.remove(uuid);
        CRIT_CHANCE.remove(uuid);
        MAX_MANA.remove(uuid);
        CURRENT_MANA.remove(uuid);
        MANA_REGEN.remove(uuid);
        MANA_COST.remove(uuid);
        HEALTH_REGEN.remove(uuid);
        MAX_SHIELD.remove(uuid);
        CURRENT_SHIELD.remove(uuid);
        SHIELD_REGEN.remove(uuid);
        COOLDOWN_REDUCTION.remove(uuid);
        PHYSICAL_RESISTANCE.remove(uuid);
        MAGIC_RESISTANCE.remove(uuid);
        MAX_SUMMONS.remove(uuid);
        MAX_GUARDIANS.remove(uuid);
    }

    /**
     * Same effect as clear.
     */
    public static void removePlayerData(Player player) {
        clear(player);
    }
}
