package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.data.PlayerCharacterData;

import org.junit.jupiter.api.Test;

/** Job 1: the character commands. */
class CharacterCommandsTest {

    @Test
    void setcharacterSelectsAndGetcharacterReportsIt() {
        String out = run("/sealedsouls listcharacters", "/sealedsouls setcharacter vulcan", "/sealedsouls getcharacter");
        assertTrue(out.contains("Vulcan"), out);
        assertEquals("vulcan", PlayerCharacterData.getCharacterForPlayer(TestGame.player()));
    }
}
