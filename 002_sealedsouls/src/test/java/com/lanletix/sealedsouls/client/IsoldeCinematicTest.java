/*
 * Plays Isolde's intro cinematic through the client. The test spawns her and ticks until the intro
 * packet arrives. While the intro runs, it checks that the view moves to a cinematic camera and
 * that an ability key sends nothing. Once the intro's length has passed, the cinematic ends and
 * the camera is back on the player.
 */
package com.lanletix.sealedsouls.client;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.boss.CinematicCameraEntity;
import com.lanletix.sealedsouls.boss.IsoldeEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import org.junit.jupiter.api.Test;

/** Isolde spawned near the player plays her intro on the client, holding the keys, then gives the view back. */
class IsoldeCinematicTest {

    @Test
    void isoldeIntroMovesTheViewHoldsKeysForItsTicksThenEnds() {
        run("/sealedsouls setcharacter vulcan");
        String out = run("spawn sealedsouls:isolde");
        // Waits at most 40 ticks for the packet, appending each tick's output so a failed
        // assertion prints all of it.
        for (int i = 0; i < 40 && !out.contains("sealedsouls:isolde_intro -> client"); i++) out += run("tick");
        assertTrue(out.contains("[packet] sealedsouls:isolde_intro -> client"), out);
        assertTrue(IsoldeCinematic.isActive());
        run("tick");
        assertTrue(client().getCameraEntity() instanceof CinematicCameraEntity);

        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        out = run("press key.sealedsouls.ability_3", "release key.sealedsouls.ability_3", "tick");
        assertFalse(out.contains("use_ability -> server"), out);

        // Counting the explicit ticks since the packet, this stops at INTRO_TICKS - 8, still
        // inside the intro; the next ten reach INTRO_TICKS + 2, past its end.
        run("tick " + (IsoldeEntity.INTRO_TICKS - 10));
        assertTrue(IsoldeCinematic.isActive());
        run("tick 10");
        assertFalse(IsoldeCinematic.isActive());
        assertSame(client().player, client().getCameraEntity());
    }
}
