/*
 * Runs on each server-side player tick to drive regeneration. It ensures mana is initialised and
 * advances effects. Then, on every twentieth tick of a per-player counter, it adds mana, health
 * and shield regeneration. Fractional mana and shield rates carry over between pulses in
 * accumulators. Shield regen waits after damage, and waits longer after the shield broke, measured
 * in wall-clock milliseconds recorded by onPlayerDamaged.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.effects.EffectManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class PlayerStatsTickHandler {
    
    /**
     * Only the value modulo 20 is used, so each player's pulses follow that player's own count.
     */
    private static final Map<UUID, Integer> PLAYER_TICK_COUNTERS = new HashMap<>();
    private static final Map<UUID, Long> LAST_DAMAGE_TIME = new HashMap<>();
    private static final Map<UUID, Boolean> SHIELD_WAS_BROKEN = new HashMap<>();
    private static final Map<UUID, Long> SHIELD_BROKEN_TIME = new HashMap<>();
    private static final Map<UUID, Double> SHIELD_REGEN_ACCUMULATOR = new HashMap<>();
    
    private static final Map<UUID, Double> MANA_REGEN_ACCUMULATOR = new HashMap<>();
    
    /**
     * Both delays are multiplied by 50 at use to compare with millisecond timestamps: 200 becomes
     * 10,000 ms after damage and 300 becomes 15,000 ms after a break.
     */
    private static final int SHIELD_REGEN_DELAY = 200;
    private static final int SHIELD_BROKEN_REGEN_DELAY = 300;
    
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        
        // Client ticks are ignored, so all stat changes and syncing start from the server.
        if (player.level().isClientSide()) {
            return;
        }
        
        PlayerStatsData.initPlayerMana(player);
        
        EffectManager.tickEffects(player);
        
        UUID playerUUID = player.getUUID();
        long currentTime = System.currentTimeMillis();
        
        int tickCounter = PLAYER_TICK_COUNTERS.getOrDefault(playerUUID, 0);
        tickCounter++;
        PLAYER_TICK_COUNTERS.put(playerUUID, tickCounter);
        
        int maxMana = PlayerStatsData.getMaxMana(player);
        if (maxMana > 0) {
            int currentMana = PlayerStatsData.getCurrentMana(player);
            // While mana is full no regen runs, so the accumulator neither grows nor resets.
            // Negative rates are treated as 0.
            if (currentMana < maxMana && tickCounter % 20 == 0) {
                double manaRegenRate = Math.max(0.0, PlayerStatsData.getManaRegen(player));
                double accumulated = MANA_REGEN_ACCUMULATOR.getOrDefault(playerUUID, 0.0) + manaRegenRate;
                
                // Whole points are added and the fraction is kept: at 0.4 per pulse the
                // accumulator goes 0.4, 0.8, then 1.2, which adds 1 and keeps 0.2.
                int manaToAdd = (int) Math.floor(accumulated);
                
                if (manaToAdd > 0) {
                    PlayerStatsData.addMana(player, manaToAdd);
                    MANA_REGEN_ACCUMULATOR.put(playerUUID, accumulated - manaToAdd);
                } else {
                    MANA_REGEN_ACCUMULATOR.put(playerUUID, accumulated);
                }
            }
        }
        
        double healthRegen = PlayerStatsData.getHealthRegen(player);
        // Health has no accumulator; the full rate is healed once per pulse, so 0.05 heals 0.05
        // each twentieth tick.
        if (healthRegen > 0 && player.getHealth() < player.getMaxHealth()) {
            if (tickCounter % 20 == 0) {
                player.heal((float) healthRegen);
            }
        }
        
        int currentShield = PlayerStatsData.getCurrentShield(player);
        int maxShield = PlayerStatsData.getMaxShield(player);
        
        // A full shield, including when both values are 0, ends the tick here and clears any
        // broken state. Shield handling is the last step, so nothing else is skipped.
        if (currentShield >= maxShield) {
            SHIELD_WAS_BROKEN.remove(playerUUID);
            SHIELD_BROKEN_TIME.remove(playerUUID);
            return;
        }

        double shieldRegenRate = PlayerStatsData.getShieldRegen(player);
        if (shieldRegenRate <= 0) {
            return;
        }

        if (tickCounter % 20 != 0) {
            return;
        }

        boolean shieldWasBroken = SHIELD_WAS_BROKEN.getOrDefault(playerUUID, false);

        // After a break only the longer delay since the break is checked; the broken flag is
        // cleared once regen fills the shield.
        if (shieldWasBroken) {
            long brokenTime = SHIELD_BROKEN_TIME.getOrDefault(playerUUID, 0L);
            if (currentTime - brokenTime >= (SHIELD_BROKEN_REGEN_DELAY * 50)) {
                addShieldRegen(player, shieldRegenRate);
                if (PlayerStatsData.getCurrentShield(player) >= maxShield) {
                    SHIELD_WAS_BROKEN.put(playerUUID, false);
                    SHIELD_BROKEN_TIME.remove(playerUUID);
                }
            }
        } else {
            // With no damage recorded, regen starts at once.
            boolean wasDamaged = LAST_DAMAGE_TIME.containsKey(playerUUID);
            if (wasDamaged) {
                long lastDamage = LAST_DAMAGE_TIME.getOrDefault(playerUUID, 0L);
                if (currentTime - lastDamage >= (SHIELD_REGEN_DELAY * 50)) {
                    addShieldRegen(player, shieldRegenRate);
                }
            } else {
                addShieldRegen(player, shieldRegenRate);
            }
        }
    }
    
    /**
     * Uses the same carry-over as mana: at 2.5 per pulse it adds 2, then 3 (0.5 + 2.5). addShield
     * caps the total at the maximum.
     */
    private static void addShieldRegen(Player player, double shieldRegenRate) {
        UUID playerUUID = player.getUUID();
        double accumulated = SHIELD_REGEN_ACCUMULATOR.getOrDefault(playerUUID, 0.0);

        accumulated += shieldRegenRate;

        int shieldToAdd = (int) Math.floor(accumulated);
        if (shieldToAdd > 0) {
            PlayerStatsData.addShield(player, shieldToAdd);
            SHIELD_REGEN_ACCUMULATOR.put(playerUUID, accumulated - shieldToAdd);
        } else {
            SHIELD_REGEN_ACCUMULATOR.put(playerUUID, accumulated);
        }
    }
    
    /**
     * The break check reads the shield as it is at call time. If the shield was already emptied by
     * this damage, the longer break delay starts now.
     */
    public static void onPlayerDamaged(Player player) {
        UUID playerUUID = player.getUUID();
        LAST_DAMAGE_TIME.put(playerUUID, System.currentTimeMillis());
        
        int currentShield = PlayerStatsData.getCurrentShield(player);
        if (currentShield <= 0) {
            SHIELD_WAS_BROKEN.put(playerUUID, true);
            SHIELD_BROKEN_TIME.put(playerUUID, System.currentTimeMillis());
        }
    }
    
    /**
     * Forgets damage and break timing and the fractional shield carry, so the next pulse can
     * regenerate without delay.
     */
    public static void onShieldRestored(Player player) {
        UUID playerUUID = player.getUUID();
        SHIELD_WAS_BROKEN.remove(playerUUID);
        SHIELD_BROKEN_TIME.remove(playerUUID);
        LAST_DAMAGE_TIME.remove(playerUUID);
        SHIELD_REGEN_ACCUMULATOR.remove(playerUUID);
    }
    
    /**
     * Clears all tick-side state, including the mana carry and the pulse counter, which restarts
     * from 0.
     */
    public static void resetPlayerData(Player player) {
        UUID playerUUID = player.getUUID();
        PLAYER_TICK_COUNTERS.remove(playerUUID);
        LAST_DAMAGE_TIME.remove(playerUUID);
        SHIELD_WAS_BROKEN.remove(playerUUID);
        SHIELD_BROKEN_TIME.remove(playerUUID);
        SHIELD_REGEN_ACCUMULATOR.remove(playerUUID);
        MANA_REGEN_ACCUMULATOR.remove(playerUUID);
    }
}
