/*
 * Spends points through LevelUpPacket and checks the resulting maxima in PlayerStatsData. It also
 * checks how much mana, health and shield come back over 100 ticks, which is five seconds of game
 * time. Each test sets the Dreadknight and resets the level system first, and resets again at the
 * end so later tests do not inherit the spent points.
 */
package com.lanletix.sealedsouls.level;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.network.LevelUpPacket;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Stats applied from points, and mana, health and shield regenerating each second. */
class StatsRegenTest {

    /**
     * Sends one packet per point and discards what gets printed.
     */
    private static void spend(String statId, int points) {
        TestGame.printed(() -> {
            for (int i = 0; i < points; i++) PacketDistributor.sendToServer(new LevelUpPacket(statId));
        });
    }

    @Test
    void pointsSetMaximaAndRegenRatesThatTicksApply() {
        run("/sealedsouls setcharacter dreadknight", "/sealedsouls levelsystem reset", "/sealedsouls levelsystem give point 50");
        spend("shield", 20);
        spend("shield_regen", 10);
        spend("health_regen", 10);
        spend("mana", 2);
        Player p = player();
        int maxMana = PlayerStatsData.getMaxMana(p);
        // 20 shield points give a maximum shield of 10.
        assertEquals(10, PlayerStatsData.getMaxShield(p));
        PlayerStatsData.setCurrentShield(p, 0);
        PlayerStatsData.setCurrentMana(p, 0);
        p.setHealth(20.0F);

        // Over five seconds mana and shield each go from 0 to 5, one a second, and health goes
        // from 20 to 22.5, half a point a second.
        run("tick 100");

        assertEquals(5, PlayerStatsData.getCurrentMana(p));
        assertEquals(22.5F, p.getHealth(), 0.01F);
        assertEquals(5, PlayerStatsData.getCurrentShield(p));
        run("/sealedsouls levelsystem reset");
        // The reset takes away the 10 maximum mana that the two mana points added.
        assertEquals(maxMana - 10, PlayerStatsData.getMaxMana(p));
        assertEquals(0, PlayerStatsData.getMaxShield(p));
    }

    @Test
    void healthRegainedAboveTheBaseFromAHealthBonusIsKept() {
        run("/sealedsouls setcharacter dreadknight", "/sealedsouls levelsystem reset", "/sealedsouls levelsystem give point 50");
        spend("health", 20);
        spend("health_regen", 20);
        player().setHealth(40.0F);
        run("tick 100");
        float healed = player().getHealth();
        assertTrue(healed > 40.0F, "regen heals past the Dreadknight's 40 base HP: " + healed);
        // Eight ticks span two of the 4-tick intervals named in the message, and health must not
        // drop over them.
        run("tick 8");
        assertTrue(player().getHealth() >= healed, "the bonus health is not cut back every 4 ticks");
        run("/sealedsouls levelsystem reset");
    }
}
