/*
 * Runs the elite command against the zombie in front of the player. A valid affix makes it an
 * elite with six times the max health and full health, syncs the affix to the client and prints a
 * confirmation. An unknown affix, a player looking away, and another player's attempt all leave
 * the zombie without an affix.
 */
package com.lanletix.sealedsouls.elite;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientMobLevelData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** /sealedsouls elite <affix> on the monster looked at. */
class EliteCommandTest {

    private static Zombie zombieAhead() {
        ServerPlayer p = TestGame.player();
        p.setYRot(0.0F);
        // Clears zombies within 8 blocks first, so the one found within 4 is the new spawn; get(0)
        // throws if it lands farther away.
        TestGame.level().getEntitiesOfClass(Zombie.class, p.getBoundingBox().inflate(8)).forEach(Zombie::discard);
        run("spawn minecraft:zombie");
        return TestGame.level().getEntitiesOfClass(Zombie.class, p.getBoundingBox().inflate(4)).get(0);
    }

    @Test
    void eliteTurnsTheLookedAtMonsterIntoAnElite() {
        Zombie zombie = zombieAhead();
        float before = zombie.getMaxHealth();
        String out = run("/sealedsouls elite fiery");
        assertEquals(EliteAffix.FIERY, EliteManager.getAffix(zombie));
        assertEquals(before * 6.0F, zombie.getMaxHealth(), 0.01F);
        // The new maximum is also filled, so the elite starts at full health.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), 0.01F);
        assertEquals("fiery", ClientMobLevelData.getAffix(zombie.getId()));
        assertTrue(out.contains("The target is now elite: Fiery."), out);
    }

    @Test
    void unknownAffixNoMonsterInSightAndNonOperatorAreRefused() {
        Zombie zombie = zombieAhead();
        run("join Hal");
        ServerPlayer p = TestGame.player();
        // Hal stands where the player stands, facing yaw 0 like the player, so Hal looks at the
        // same zombie. The affix still being null afterwards shows Hal's command was refused.
        TestGame.player("Hal").moveTo(p.getX(), p.getY(), p.getZ(), 0.0F, 0.0F);
        String out = run("/sealedsouls elite sparkly", "as Hal /sealedsouls elite frozen");
        assertTrue(out.contains("Unknown elite affix."), out);
        assertNull(EliteManager.getAffix(zombie));

        // Turning to 180 looks away from the zombie; yaw 0 is restored at once so later calls see
        // it again.
        p.setYRot(180.0F);
        out = run("/sealedsouls elite frozen");
        p.setYRot(0.0F);
        assertTrue(out.contains("Look at a mob first."), out);
        assertNull(EliteManager.getAffix(zombie));
    }
}
