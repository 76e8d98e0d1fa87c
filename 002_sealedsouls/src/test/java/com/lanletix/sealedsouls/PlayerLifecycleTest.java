/*
 * Covers what the mod does around a player leaving, joining and respawning in the shared test
 * game. The relog helper reproduces a reconnect step by step and returns everything printed
 * meanwhile, so tests can look for the packets sent to the client. One test checks that summons
 * are removed on logout and that the world event, rules and per-player state are sent again on
 * login. The other checks that a killed player comes back on the next tick with character stats
 * applied.
 */
package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.client.ClientRules;
import com.lanletix.sealedsouls.client.WorldEventVisuals;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.worldevent.WorldEvents;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Login sync, logout cleanup, respawn. */
class PlayerLifecycleTest {

    /** The player leaves and joins again (client first, as the game connects); returns what that printed. */
    private static String relog() {
        Main game = TestGame.game();
        PlayerList list = game.server.getPlayerList();
        // Printed output is captured around the whole sequence, so the sync packets sent during
        // placement appear in the returned text.
        return TestGame.printed(() -> {
            game.minecraft.stopClient();
            list.logout(player());
            // A new ServerPlayer object replaces the old one, so player() returns a different
            // object after a relog.
            ServerPlayer again = list.newPlayer("Player");
            game.minecraft.startClient(again);
            list.placeNewPlayer(again);
        });
    }

    @Test
    void logoutRemovesSummonsAndLoginResendsState() {
        // The starfall event is started here so the test can later check that login resends it to
        // the client visuals.
        run("/sealedsouls setcharacter corpselord", "/sealedsouls event start starfall");
        // Mana is filled first so the ability is not blocked by cost; the Corpse Lord's first
        // ability raises the summon taken on the next line.
        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        run("press key.sealedsouls.ability_1", "release key.sealedsouls.ability_1");
        // next() throws if no summon was raised, failing the test at this point.
        LivingEntity zombie = SummonManager.getSummons(player()).iterator().next();

        // Leveling is switched off across the relog so that the client rule read afterwards must
        // come from the new login's sync. It is switched back right after, outside any finally.
        Config.ENABLE_MOB_LEVELING.set(false);
        String out = relog();
        Config.ENABLE_MOB_LEVELING.set(true);

        assertFalse(zombie.isAlive());
        assertEquals(0, SummonManager.getSummonCount(player()));
        assertEquals(WorldEvents.STARFALL, WorldEventVisuals.current());
        assertFalse(ClientRules.mobLeveling());
        for (String id : new String[] {"sync_character", "sync_cooldown", "sync_level", "sync_accessory"}) {
            // Each id must appear as a "sealedsouls:ID -> client" line in the relog output.
            assertTrue(out.contains("sealedsouls:" + id + " -> client"), id + " in " + out);
        }
    }

    @Test
    void deadPlayerRespawnsAtNextTickWithStatsReapplied() {
        run("/sealedsouls setcharacter dreadknight");
        // 1000 generic damage kills the player outright.
        player().hurt(player().damageSources().generic(), 1000);

        // The respawn happens within a single tick and is announced in the printed output.
        assertTrue(run("tick").contains("[respawn] Player"));
        assertTrue(player().isAlive());
        // 40 is the expected max health for the Dread Knight after respawn, and the player starts
        // at full health.
        assertEquals(40.0F, player().getMaxHealth());
        assertEquals(40.0F, player().getHealth());
        assertTrue(PlayerStatsData.getMaxMana(player()) > 0);
        // Mana is also refilled to its maximum on respawn.
        assertEquals(PlayerStatsData.getMaxMana(player()), PlayerStatsData.getCurrentMana(player()));
    }
}
