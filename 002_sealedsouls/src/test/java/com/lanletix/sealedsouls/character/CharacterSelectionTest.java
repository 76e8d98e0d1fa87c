/*
 * Checks character choice both through SelectCharacterPacket, as sent from the selection screen,
 * and through the setcharacter command. select returns the text printed while the packet is
 * handled, and spheres counts Soul Spheres in the inventory. The tests check the server's
 * PlayerCharacterData, the client's ClientCharacterData, maximum health, and how many spheres are
 * left after accepted and refused picks.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.network.SelectCharacterPacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Choosing a character on the selection screen; a change costs a Soul Sphere. */
class CharacterSelectionTest {

    private static String select(String id) {
        // TestGame.printed captures the output produced while the packet is handled, so refusal
        // messages can be asserted.
        return TestGame.printed(() -> PacketDistributor.sendToServer(new SelectCharacterPacket(id)));
    }

    private static int spheres() {
        return player().getInventory().countItem(ModCharacterItems.SOUL_SPHERE.get());
    }

    @Test
    void firstPickIsFreeAndAChangeSpendsOneSoulSphere() {
        // An empty selection makes the next pick a first pick, which costs no sphere.
        PlayerCharacterData.get(player()).setSelectedCharacter("");
        assertTrue(select("vulcan").contains("You are now "));
        assertEquals("vulcan", ClientCharacterData.getCharacter(player().getUUID()));

        // With two spheres, the change to frostfury uses one and leaves one; frostfury's maximum
        // health is 34.
        player().getInventory().add(new ItemStack(ModCharacterItems.SOUL_SPHERE.get(), 2));
        select("frostfury");
        assertEquals("frostfury", PlayerCharacterData.getCharacterForPlayer(player()));
        assertEquals("frostfury", ClientCharacterData.getCharacter(player().getUUID()));
        assertEquals(34.0F, player().getMaxHealth());
        assertEquals(1, spheres());
    }

    @Test
    void refusedPicksChangeNothing() {
        TestGame.run("/sealedsouls setcharacter moonpriest");
        // An empty inventory, so switching to vulcan is refused for lack of a sphere.
        player().getInventory().clearContent();
        assertTrue(select("nobody").contains("Character not found."));
        assertTrue(select("vulcan").contains("You need a Soul Sphere to change character."));
        player().getInventory().add(new ItemStack(ModCharacterItems.SOUL_SPHERE.get()));
        // Picking the character already held is refused and keeps the sphere.
        assertTrue(select("moonpriest").contains("You already have a character."));
        assertEquals("moonpriest", PlayerCharacterData.getCharacterForPlayer(player()));
        assertEquals(1, spheres());
    }

    @Test
    void consoleSetcharacterAppliesTheStatsAndTellsThePlayer() {
        TestGame.run("/sealedsouls setcharacter vulcan");
        MinecraftServer server = TestGame.game().server;
        // Runs the command from the server's own source, naming the player as the target; the
        // player is told who set the character.
        String out = TestGame.printed(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                "/sealedsouls setcharacter frostfury Player"));
        assertEquals("frostfury", PlayerCharacterData.getCharacterForPlayer(player()));
        assertEquals(34.0F, player().getMaxHealth());
        assertTrue(out.contains("[chat] Console now plays as Frostfury."), out);
    }
}
