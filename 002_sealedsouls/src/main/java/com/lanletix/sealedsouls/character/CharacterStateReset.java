/*
 * Clears per-player runtime state when a character is dropped. resetAll stops client motion, then
 * clears each ability class's state, the cold gauge and the accessory state. Each clear goes
 * through run, which logs any exception so one failing clear does not stop the rest.
 * onCharacterChanged calls resetAll first, then removes the player's summons from the world and
 * clears the summon records.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.boss.ColdGauge;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CharacterStateReset {

    private CharacterStateReset() {
    }

    public static void resetAll(ServerPlayer player) {
        // Stop any client-side motion, but only while the player still has a connection.
        if (player.connection != null) {
            ClientMotionPacket.stop(player);
        }
        run(player, MoonpriestAbilities::clearPlayerState);
        run(player, FrostfuryAbilities::clearPlayerState);
        run(player, CorpseLordAbilities::clearPlayerState);
        run(player, NightwhisperAbilities::clearPlayerState);
        run(player, WindwingAbilities::clearPlayerState);
        run(player, DreadknightAbilities::clearPlayerState);
        run(player, LifebloomAbilities::clearPlayerState);
        run(player, VulcanAbilities::clearPlayerState);
        run(player, BloomingBladeAbilities::clearPlayerState);
        run(player, SwarmAbilities::clearPlayerState);
        run(player, ThunderlordAbilities::clearPlayerState);
        run(player, IronInquisitorAbilities::clearPlayerState);
        run(player, KvakusAbilities::clearPlayerState);
        run(player, CollapsarAbilities::clearPlayerState);
        run(player, ClaretAbilities::clearPlayerState);
        run(player, HsinAbilities::clearPlayerState);
        run(player, SymbioteAbilities::clearPlayerState);
        run(player, ColdGauge::clear);
        // The accessory state is keyed by UUID rather than by player, so a lambda adapts it to the
        // Consumer shape.
        run(player, p -> AccessoryMechanics.clearPlayerState(p.getUUID()));
    }

    // Wipes ability/summon/motion state tied to the *outgoing* character before it is replaced.
    public static void onCharacterChanged(ServerPlayer player) {
        resetAll(player);
        // Clear any summons the outgoing character left behind, so none carry over to the new pick.
        for (LivingEntity summon : new ArrayList<>(SummonManager.getSummons(player))) {
            // Dead summons are skipped here, but clearSummons below still drops their entries.
            if (summon.isAlive()) {
                summon.remove(Entity.RemovalReason.DISCARDED);
            }
        }
        SummonManager.clearSummons(player);
    }

    /**
     * Only Exception is caught. An Error still propagates and aborts the remaining clears.
     */
    private static void run(ServerPlayer player, Consumer<ServerPlayer> reset) {
        try {
            reset.accept(player);
        } catch (Exception e) {
            SealedSouls.LOGGER.error("clearPlayerState failed for {}", player.getName().getString(), e);
        }
    }
}
