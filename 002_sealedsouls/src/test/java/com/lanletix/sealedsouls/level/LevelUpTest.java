/*
 * Sends LevelUpPacket the way the level-up screen does, then checks the server's PlayerLevelData
 * and the client's ClientLevelData. The packet carries either "level_up", which buys a level with
 * star essence, or a stat id, which spends a free point. send returns whatever was printed while
 * the packet was sent, so refusals are matched on that text.
 */
package com.lanletix.sealedsouls.level;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.network.LevelUpPacket;

import java.util.UUID;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Levels and stat points from the level-up screen. */
class LevelUpTest {

    private static String send(String statId) {
        return TestGame.printed(() -> PacketDistributor.sendToServer(new LevelUpPacket(statId)));
    }

    @Test
    void levelUpSpendsEssenceForThreePointsAndAPointRaisesAStat() {
        run("/sealedsouls setcharacter dreadknight", "/sealedsouls levelsystem reset", "/sealedsouls levelsystem give essence 130");
        UUID id = player().getUUID();

        // At level 1 a level costs 100, so 130 essence leaves 30 and the new level grants 3
        // points.
        send("level_up");
        assertEquals(2, ClientLevelData.getLevel(id));
        assertEquals(30, ClientLevelData.getEssence(id));
        assertEquals(3, ClientLevelData.getPoints(id));

        send("health");
        assertEquals(2, ClientLevelData.getPoints(id));
        assertEquals(1, ClientLevelData.getStatLevel(id, "health"));
        // One health point lifts the Dreadknight's maximum health to 40.25.
        assertEquals(40.25F, player().getMaxHealth());
    }

    @Test
    void levelUpNeedsTheFullCostAndAStatNeedsAFreePoint() {
        run("/sealedsouls levelsystem reset", "/sealedsouls levelsystem set level 2", "/sealedsouls levelsystem give essence 148");
        // At level 2 a level costs 149. 148 essence is refused, and one more makes it exactly
        // enough, leaving 0.
        assertTrue(send("level_up").contains("Not enough star essence (need 149)."));
        run("/sealedsouls levelsystem give essence 1");
        send("level_up");
        PlayerLevelData data = PlayerLevelData.get(player());
        assertEquals(3, data.getLevel());
        assertEquals(0, data.getStarEssence());

        run("/sealedsouls levelsystem set point 0");
        assertTrue(send("mana").contains("No free stat points."));
        assertEquals(0, data.getStatLevel(StatType.MANA));
        run("/sealedsouls levelsystem give point 1");
        send("no_such_stat");
        // An unknown stat id must leave the single free point unspent.
        assertEquals(1, data.getAvailablePoints());
    }
}
