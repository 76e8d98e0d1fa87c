/*
 * Spends two stat points on mana with no character set and checks that maximum mana is 10 after
 * two seconds of ticks, during which stats may be reapplied many times.
 */
package com.lanletix.sealedsouls.level;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.network.LevelUpPacket;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Without a character, mana points give their flat bonus once, however often stats are reapplied. */
class CharacterlessStatsTest {

    @Test
    void manaPointsDoNotCompoundWithoutACharacter() {
        run("/sealedsouls levelsystem give point 2");
        TestGame.printed(() -> {
            PacketDistributor.sendToServer(new LevelUpPacket("mana"));
            PacketDistributor.sendToServer(new LevelUpPacket("mana"));
        });
        // Forty ticks give repeated reapplications the chance to stack the bonus, if it
        // compounded.
        run("tick 40");
        assertEquals(10, PlayerStatsData.getMaxMana(player()));
    }
}
