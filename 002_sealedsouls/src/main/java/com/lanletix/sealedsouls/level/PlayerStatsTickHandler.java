/*
 * Runs server-side at the start of each player tick: it makes sure mana is initialised, advances
 * effects, and then once every 20 ticks regenerates mana, heals, and refills the shield.
 * Fractional regen rates carry over in per-player accumulators, so a rate of 0.5 per second adds 1
 * point every other second. Shield regen waits 10 seconds after the last hit, or 15 seconds after
 * a hit that found the shield empty. The hit times come from onPlayerDamaged and are measured in
 * wall-clock milliseconds. onShieldRestored and resetPlayerData clear the per-player state.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.character.HsinAbilities;
import com.lanletix.sealedsouls.character.KvakusAbilities;
import com.lanletix.sealedsouls.effects.EffectManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tick handler para regenerar mana e shield dos jogadores
 */
@EventBusSubscriber(modid = "sealedsouls")
public class PlayerStatsTickHandler {

    /**
     * Counts ticks per player and drives the once-per-20-ticks cadence. It starts at 1, so the
     * first regen happens on a player's 20th tick.
     */
    private static final Map<UUID, Integer> PLAYER_TICK_COUNTERS = new HashMap<>();

    private static final Map<UUID, Long> LAST_DAMAGE_TIME = new HashMap<>();

    private static final Map<UUID, Boolean> SHIELD_WAS_BROKEN = new HashMap<>();

    private static final Map<UUID, Long> SHIELD_BROKEN_TIME = new HashMap<>();

    private static final Map<UUID, Double> SHIELD_REGEN_ACCUMULATOR = new HashMap<>();

    private static final Map<UUID, Double> MANA_REGEN_ACCUMULATOR = new HashMap<>();

    /**
     * Delays are given in ticks and converted to milliseconds by multiplying by 50 (20 ticks per
     * second).
     */
    private static final int SHIELD_REGEN_DELAY = 200; 

    private static final int SHIELD_BROKEN_REGEN_DELAY = 300; 

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();

        if (player.level().isClientSide()) {
            return;
        }

        // Runs before any mana is read, so current mana has an entry before regen starts.
        PlayerStatsData.initPlayerMana(player);

        EffectManager.tickEffects(player);

        UUID uuid = player.getUUID();
        // Wall-clock time, so the shield delays follow real seconds even if server ticks run slow.
        long currentTime = System.currentTimeMillis();

        int tickCounter = PLAYER_TICK_COUNTERS.getOrDefault(uuid, 0) + 1;
        PLAYER_TICK_COUNTERS.put(uuid, tickCounter);

        int maxMana = PlayerStatsData.getMaxMana(player);
        if (maxMana > 0) {
            int currentMana = PlayerStatsData.getCurrentMana(player);
            if (currentMana < maxMana) {
                if (tickCounter % 20 == 0) {
                    // A negative base rate counts as 0. The 1.3 multiplier applies before the flat
                    // bonus. For example, a base of 2.0 becomes 2.6; with 0.4 carried over, that
                    // makes 3.0, so 3 mana is added and 0 is kept.
                    double manaRegen = Math.max(0.0, PlayerStatsData.getManaRegen(player));
                    if (KvakusAbilities.hasSwampSkinBonus(player)) {
                        manaRegen *= 1.3;
                    }
                    manaRegen += HsinAbilities.foxManaRegenBonus(player);
                    double accumulated = MANA_REGEN_ACCUMULATOR.getOrDefault(uuid, 0.0) + manaRegen;
                    int toAdd = (int) Math.floor(accumulated);
                    if (toAdd > 0) {
                        PlayerStatsData.addMana(player, toAdd);
                        MANA_REGEN_ACCUMULATOR.put(uuid, accumulated - toAdd);
                    } else {
                        MANA_REGEN_ACCUMULATOR.put(uuid, accumulated);
                    }
                }
            }
        }

        // Heals the per-second amount once every 20 ticks, and only while the player is below max
        // health.
        double healthRegen = PlayerStatsData.getHealthRegen(player)
                * KvakusAbilities.healthRegenMultiplier(player);
        if (healthRegen > 0.0 && player.getHealth() < player.getMaxHealth() && tickCounter % 20 == 0) {
            player.heal((float) healthRegen);
        }

        int currentShield = PlayerStatsData.getCurrentShield(player);
        int maxShield = PlayerStatsData.getMaxShield(player);

        // Also covers players with no shield (0 of 0), who leave here every tick. A full shield
        // clears the broken markers but keeps the last hit time.
        if (currentShield >= maxShield) {
            SHIELD_WAS_BROKEN.remove(uuid);
            SHIELD_BROKEN_TIME.remove(uuid);
            return;
        }

        double shieldRegenRate = PlayerStatsData.getShieldRegen(player);
        if (shieldRegenRate <= 0) {
            return; // Sem regeneração configurada
        }

        if (tickCounter % 20 != 0) {
            return; // Regeneração acontece uma vez por segundo (a cada 20 ticks)
        }

        boolean shieldWasBroken = SHIELD_WAS_BROKEN.getOrDefault(uuid, false);

        // After a break, regen waits 15 seconds from the break. The flag also resets here once the
        // shield is full again.
        if (shieldWasBroken) {
            long brokenTime = SHIELD_BROKEN_TIME.getOrDefault(uuid, 0L);
            if (currentTime - brokenTime >= SHIELD_BROKEN_REGEN_DELAY * 50L) { // 15 segundos (300 ticks * 50ms)
                addShieldRegen(player, shieldRegenRate);

                if (PlayerStatsData.getCurrentShield(player) >= maxShield) {
                    SHIELD_WAS_BROKEN.put(uuid, false);
                    SHIELD_BROKEN_TIME.remove(uuid);
                }
            }
        } else {
            // The last hit time stays recorded until onShieldRestored or resetPlayerData runs.
            // Until then, every later regen waits 10 seconds after the most recent hit.
            boolean wasDamaged = LAST_DAMAGE_TIME.containsKey(uuid);

            if (wasDamaged) {
                // Verifica se passaram 10 segundos desde o último dano
                long lastDamage = LAST_DAMAGE_TIME.getOrDefault(uuid, 0L);
                if (currentTime - lastDamage >= SHIELD_REGEN_DELAY * 50L) { // 10 segundos (200 ticks * 50ms)
                    addShieldRegen(player, shieldRegenRate);
                }
            } else {
                addShieldRegen(player, shieldRegenRate);
            }
        }
    }

    /**
     * Adds the rate to the carried remainder and moves the whole part into the shield. At 0.4 per
     * second, the remainder grows 0.4, 0.8, 1.2, and at 1.2 one point is added and 0.2 is kept.
     */
    private static void addShieldRegen(Player player, double amount) {
        UUID uuid = player.getUUID();
        double accumulated = SHIELD_REGEN_ACCUMULATOR.getOrDefault(uuid, 0.0) + amount;

        int toAdd = (int) Math.floor(accumulated);
        if (toAdd > 0) {
            PlayerStatsData.addShield(player, toAdd);
            SHIELD_REGEN_ACCUMULATOR.put(uuid, accumulated - toAdd);
        } else {
            SHIELD_REGEN_ACCUMULATOR.put(uuid, accumulated);
        }
    }
    

    /**
     * The shield is read at call time, so calling this after applyDamageToShield marks a shield
     * that hit just emptied as broken.
     */
    public static void onPlayerDamaged(Player player) {
        UUID uuid = player.getUUID();
        LAST_DAMAGE_TIME.put(uuid, System.currentTimeMillis());

        int currentShield = PlayerStatsData.getCurrentShield(player);
        if (currentShield <= 0) {
            SHIELD_WAS_BROKEN.put(uuid, true);
            SHIELD_BROKEN_TIME.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Clears every timer and the remainder, so regen resumes at the next 20-tick step without
     * waiting.
     */
    public static void onShieldRestored(Player player) {
        UUID uuid = player.getUUID();
        SHIELD_WAS_BROKEN.remove(uuid);
        SHIELD_BROKEN_TIME.remove(uuid);
        LAST_DAMAGE_TIME.remove(uuid);
        SHIELD_REGEN_ACCUMULATOR.remove(uuid);
    }

    /**
     * Also restarts the tick counter, so the next regen step falls 20 ticks after the player's
     * next tick.
     */
    public static void resetPlayerData(Player player) {
        UUID uuid = player.getUUID();
        PLAYER_TICK_COUNTERS.remove(uuid);
        LAST_DAMAGE_TIME.remove(uuid);
        SHIELD_WAS_BROKEN.remove(uuid);
        SHIELD_BROKEN_TIME.remove(uuid);
        SHIELD_REGEN_ACCUMULATOR.remove(uuid);
        MANA_REGEN_ACCUMULATOR.remove(uuid);
    }
}
