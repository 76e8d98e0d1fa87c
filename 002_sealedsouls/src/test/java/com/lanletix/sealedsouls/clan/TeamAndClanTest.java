/*
 * Exercises the team and clan slash commands in the shared test game, running some as a second
 * player Bob through the "as Bob" prefix. run returns the combined output of its commands, in
 * which chat appears as "[chat:Name] text", and the tests check those lines and then the state
 * held by TeamManager and WorldClanData. Because every test shares one world and its players, each
 * starts from bob(), which brings Bob online and deletes any clan or team that Player or Bob is
 * in. The tests cover creating, inviting, accepting and leaving, refusals, ownership on kicks, a
 * save and load round trip, and whether clan members can hurt each other.
 */
package com.lanletix.sealedsouls.clan;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.data.WorldClanData;
import com.lanletix.sealedsouls.team.TeamManager;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Team and clan commands, clan friendly fire, clans kept in WorldClanData. */
class TeamAndClanTest {

    /** Bob online, and neither Player nor Bob in a clan or team. */
    private static ServerPlayer bob() {
        // Bob joins only once; later tests reuse the player already online.
        if (TestGame.player("Bob") == null) run("join Bob");
        for (String name : new String[] {"Player", "Bob"}) {
            ServerPlayer p = TestGame.player(name);
            String clan = clans().getPlayerClanName(p.getUUID());
            // A clan or team left over from an earlier test is removed by name, so every test
            // starts with both players unattached.
            if (clan != null) run("/sealedsouls clan delete " + clan);
            String team = TeamManager.getPlayerTeamName(p.getUUID());
            if (team != null) run("/sealedsouls team delete " + team);
        }
        return TestGame.player("Bob");
    }

    /**
     * Looked up from the test level on every call rather than kept, so each check reads the
     * current data.
     */
    private static WorldClanData clans() {
        return WorldClanData.get(TestGame.level());
    }

    @Test
    void teamCreateInviteAcceptInfoLeave() {
        ServerPlayer bob = bob();
        // Player creates Red and invites Bob, then Bob accepts and asks for info, all captured in
        // one output string.
        String out = run("/sealedsouls team create Red", "/sealedsouls team invite Bob", "as Bob /sealedsouls team accept",
                "as Bob /sealedsouls team info");
        assertEquals("Red", TeamManager.getPlayerTeamName(bob.getUUID()));
        assertTrue(TeamManager.areAllies(TestGame.player(), bob));
        assertTrue(out.contains("[chat:Bob] Player invites you to team Red.") && out.contains("[chat:Player] Bob joined the team."), out);
        assertTrue(out.contains("[chat:Bob] Members (2):") && out.contains("[chat:Bob]  - Player (online) [owner]"), out);

        run("as Bob /sealedsouls team leave");
        assertNull(TeamManager.getPlayerTeamName(bob.getUUID()));

        // Bob rejoins and then the owner, Player, leaves, leaving Bob as the only member.
        run("/sealedsouls team invite Bob", "as Bob /sealedsouls team accept", "/sealedsouls team leave");
        assertEquals("Red", TeamManager.getPlayerTeamName(bob.getUUID()), "the owner leaving hands team Red over, name and all");
        assertTrue(TeamManager.getTeam("Red").isOwner(bob.getUUID()));
    }

    @Test
    void clanCreateInviteAcceptInfoListKeptInWorldClanData() {
        ServerPlayer bob = bob();
        String out = run("/sealedsouls clan create Wolves", "/sealedsouls clan invite Bob", "as Bob /sealedsouls clan accept",
                "/sealedsouls clan info", "as Bob /sealedsouls clan list");
        Clan clan = clans().getPlayerClan(bob.getUUID());
        assertEquals("Wolves", clan.getName());
        assertTrue(clan.isOwner(TestGame.player().getUUID()));
        assertTrue(out.contains("[chat:Player] Clan Wolves created.") && out.contains("[chat:Bob] You joined clan Wolves."), out);
        assertTrue(out.contains("[chat:Player] Members (2):") && out.contains("[chat:Bob]  Wolves - owner Player, 2 members"), out);

        run("join Cy", "/sealedsouls clan invite Cy");
        // Saves the clan data to NBT and loads it back into a new WorldClanData, so members, owner
        // and pending invites are checked after the round trip.
        CompoundTag saved = clans().save(new CompoundTag(), RegistryAccess.BUILTIN);
        Clan loaded = WorldClanData.load(saved, RegistryAccess.BUILTIN).getPlayerClan(bob.getUUID());
        assertEquals(clan.getMembers(), loaded.getMembers());
        assertEquals(clan.getOwner(), loaded.getOwner());
        assertTrue(loaded.isInvited(TestGame.player("Cy").getUUID()));
        // Cy answers the open invitation, so it does not carry into a later test.
        run("as Cy /sealedsouls clan decline");
    }

    @Test
    void secondCreateNameTakenNoInviteAndStaleInviteAreRefused() {
        ServerPlayer bob = bob();
        // Traced in order: Player creates Owls, and a second create, Hawks, is refused; Bob's Owls
        // is refused because the name is taken; Bob accepts with nothing pending; Nobody is not
        // online; Player creates team Blue, and Green is refused; Bob's team accept finds no
        // invite; Player invites Bob to Owls; Bob creates Crows; and Bob's accept of that older
        // invite is then refused.
        String out = run("/sealedsouls clan create Owls", "/sealedsouls clan create Hawks", "as Bob /sealedsouls clan create Owls",
                "as Bob /sealedsouls clan accept", "/sealedsouls clan invite Nobody",
                "/sealedsouls team create Blue", "/sealedsouls team create Green", "as Bob /sealedsouls team accept",
                "/sealedsouls clan invite Bob", "as Bob /sealedsouls clan create Crows", "as Bob /sealedsouls clan accept");
        assertTrue(out.contains("[chat:Player] You are already in a clan.") && out.contains("[chat:Bob] That clan name is taken."), out);
        assertTrue(out.contains("[chat:Bob] You have no invitations.") && out.contains("[chat:Player] Player not found."), out);
        assertTrue(out.contains("[chat:Player] You are already in a team."), out);
        assertNull(clans().getClan("Hawks"));
        // The Owls invite came before Bob founded Crows, and accepting it later moves Bob nowhere.
        assertEquals("Crows", clans().getPlayerClanName(bob.getUUID()), "an invite from before Bob's own clan joins no second clan");
        assertFalse(clans().getClan("Owls").isMember(bob.getUUID()));
        assertTrue(out.contains("[chat:Bob] You are already in a clan."), out);
        assertNull(TeamManager.getTeam("Green"));
        assertNull(TeamManager.getPlayerTeamName(bob.getUUID()));
    }

    @Test
    void onlyTheOwnerKicksAndClanAlliesCannotHurtEachOther() {
        ServerPlayer bob = bob();
        ServerPlayer player = TestGame.player();
        // The 20 ticks after Bob joins Bears run before the hit, and Bob is set to full health so
        // any damage would show.
        run("/sealedsouls clan create Bears", "/sealedsouls clan invite Bob", "as Bob /sealedsouls clan accept", "tick 20");
        bob.setHealth(bob.getMaxHealth());
        player.attack(bob);
        // Health unchanged after the attack shows that clan members cannot hurt each other.
        assertEquals(bob.getMaxHealth(), bob.getHealth());
        run("/sealedsouls team create Gold", "/sealedsouls team invite Bob", "as Bob /sealedsouls team accept");

        String out = run("as Bob /sealedsouls clan kick Player", "as Bob /sealedsouls team kick Player");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of refusals; for "aXbX" the parts are "a", "b" and "", giving 2.
        assertEquals(2, out.split("Only the owner can kick members.", -1).length - 1, out);
        assertTrue(clans().getPlayerClan(player.getUUID()).isOwner(player.getUUID()));

        // Now the owner kicks Bob from both, and the 20 ticks let the change take hold before the
        // next hit.
        out = run("/sealedsouls clan kick Bob", "/sealedsouls team kick Bob", "tick 20");
        assertTrue(out.contains("[chat:Bob] You were kicked from clan Bears.") && out.contains("[chat:Bob] You were kicked from team Gold."), out);
        assertFalse(clans().isInAnyClan(bob.getUUID()));
        assertNull(TeamManager.getPlayerTeamName(bob.getUUID()));
        player.attack(bob);
        assertTrue(bob.getHealth() < bob.getMaxHealth(), "no longer allies: the hit lands");
    }
}
