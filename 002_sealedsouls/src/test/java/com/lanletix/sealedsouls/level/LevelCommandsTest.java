/*
 * Checks the /sealedsouls levelsystem give, set, info, help, redistribute and reset commands. It
 * reads both the server-side PlayerLevelData and the client's ClientLevelData copy. Each test
 * either resets first or uses a freshly joined player, so levels from earlier tests do not carry
 * over. A refusal shows as the values staying at a new player's defaults of level 1 and no points.
 */
package com.lanletix.sealedsouls.level;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.data.PlayerLevelData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /sealedsouls levelsystem. */
class LevelCommandsTest {

    @Test
    void giveLevelsAndEssenceReachTheClientAndInfo() {
        run("/sealedsouls levelsystem reset");
        String out = run("/sealedsouls levelsystem give level 2", "/sealedsouls levelsystem give essence 500",
                "/sealedsouls levelsystem info", "/sealedsouls levelsystem help");
        UUID id = TestGame.player().getUUID();
        // Giving 2 levels from level 1 reaches level 3 with 6 free points, which is 3 per level
        // gained.
        assertEquals(3, ClientLevelData.getLevel(id));
        assertEquals(6, ClientLevelData.getPoints(id));
        assertEquals(500, ClientLevelData.getEssence(id));
        assertTrue(out.contains("Level: 3") && out.contains("Star essence: 500") && out.contains("Free points: 6"), out);
        // No raw translation key may appear in the output, so every help line must be translated.
        assertTrue(out.contains("Level system commands:") && !out.contains("command.sealedsouls."), out);
    }

    @Test
    void setClampsRedistributeReturnsPointsResetClearsAll() {
        ServerPlayer p = TestGame.player();
        run("/sealedsouls levelsystem reset", "/sealedsouls levelsystem set level 0", "/sealedsouls levelsystem set point 4");
        PlayerLevelData data = PlayerLevelData.get(p);
        // Setting the level to 0 is clamped up to 1.
        assertEquals(1, data.getLevel());

        data.increaseStat(StatType.MANA);
        data.increaseStat(StatType.MANA);
        // After two mana raises, redistribute must take the stat back to 0 and leave 6 free
        // points.
        run("/sealedsouls levelsystem redistribute");
        assertEquals(0, data.getStatLevel(StatType.MANA));
        assertEquals(6, data.getAvailablePoints());

        run("/sealedsouls levelsystem set essence 70", "/sealedsouls levelsystem set essence 30");
        // The second set replaces the first value rather than adding to it.
        assertEquals(30, data.getStarEssence());
        run("/sealedsouls levelsystem give level 4", "/sealedsouls levelsystem reset");
        assertEquals(1, data.getLevel());
        assertEquals(0, data.getAvailablePoints());
        assertEquals(0, data.getStarEssence());
        // The reset must reach the client copy as well as the server data.
        assertEquals(1, ClientLevelData.getLevel(p.getUUID()));
    }

    @Test
    void unknownTypeZeroAmountAndNonOperatorAreRefused() {
        run("join Dan");
        ServerPlayer dan = TestGame.player("Dan");
        String out = run("/sealedsouls levelsystem give xp 5 Dan", "/sealedsouls levelsystem give level 0 Dan",
                "as Dan /sealedsouls levelsystem give level 5");
        assertTrue(out.contains("[chat:Dan] Unknown type: xp"), out);
        PlayerLevelData data = PlayerLevelData.get(dan);
        assertEquals(1, data.getLevel());
        assertEquals(0, data.getAvailablePoints());
    }
}
