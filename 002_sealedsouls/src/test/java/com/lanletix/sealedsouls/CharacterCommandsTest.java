/*
 * Drives the character commands as console lines typed into the one shared test game, then checks
 * three things: the server-side record in PlayerCharacterData, the client copy in
 * ClientCharacterData, and the chat lines captured by run. Because every test shares that game, a
 * character set here carries over into later tests. The second test sets Player to frostfury
 * first, so refused commands can be shown to leave it unchanged.
 */
package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerCharacterData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The character commands. */
class CharacterCommandsTest {

    @Test
    void setcharacterSelectsAndGetcharacterReportsIt() {
        // The output of all three lines is captured together, so the "Vulcan" check passes if any
        // of them printed it.
        String out = run("/sealedsouls listcharacters", "/sealedsouls setcharacter vulcan", "/sealedsouls getcharacter");
        assertTrue(out.contains("Vulcan"), out);
        assertEquals("vulcan", PlayerCharacterData.getCharacterForPlayer(TestGame.player()));
        // The client copy matching the server record shows that the choice was synced to the
        // client, not only stored.
        assertEquals("vulcan", ClientCharacterData.getCharacter(TestGame.player().getUUID()));

        out = run("/sealedsouls info vulcan");
        assertTrue(out.contains("HP: 22 | Damage: 2") && out.contains("[§eV] Fireball (active) - cooldown 6s"), out);
        // This catches raw translation keys printed in place of resolved text.
        assertFalse(out.contains(".sealedsouls."), "no untranslated key: " + out);
    }

    @Test
    void unknownIdsAndOtherPlayersNeedRightsAndAKnownCharacter() {
        // "join Cleo" adds a second, unprivileged player for the permission checks below.
        run("join Cleo", "/sealedsouls setcharacter frostfury");
        ServerPlayer cleo = TestGame.player("Cleo");

        String out = run("as Cleo /sealedsouls info", "/sealedsouls setcharacter nobody", "/sealedsouls info nobody",
                "as Cleo /sealedsouls setcharacter vulcan Player");
        assertTrue(out.contains("[chat:Cleo] You have no character"), out);
        assertTrue(out.contains("[chat:Player] Character not found: nobody"), out);
        assertTrue(out.contains("[chat:Cleo] You don't have permission"), out);
        // Neither the unknown id nor Cleo's refused command replaced the frostfury choice made
        // earlier.
        assertEquals("frostfury", PlayerCharacterData.getCharacterForPlayer(TestGame.player()));

        out = run("/sealedsouls setcharacter windwing Cleo", "/sealedsouls getcharacter Cleo");
        assertEquals("windwing", PlayerCharacterData.getCharacterForPlayer(cleo));
        // Setting another player's character tells both sides: Cleo is told who changed it, and
        // Player is told the result of getcharacter.
        assertTrue(out.contains("[chat:Cleo] Player now plays as Windwing"), out);
        assertTrue(out.contains("[chat:Player] Cleo plays as Windwing"), out);
    }
}
