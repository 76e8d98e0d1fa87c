/*
 * Checks the /summon commands on a Corpse Lord's summon. It orders the summon onto a zombie the
 * player looks at, switches modes, lists and clears summons, and expects a refusal when nothing is
 * in sight or the player looked at is a teammate. raiseOne gives the player one summon and leaves
 * them at yaw 0, pitch 0; zombieAhead then spawns a zombie and returns the one that is not a
 * summon.
 */
package com.lanletix.sealedsouls.summon;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.character.AbilityManager;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** /summon over the player's summons (raised by the Corpse Lord's Raise Dead, key X). */
class SummonCommandsTest {

    /** Raises one zombie behind the player (aimed at the ground there), then faces forward again. */
    private static Mob raiseOne() {
        ServerPlayer p = TestGame.player();
        run("/sealedsouls setcharacter corpselord");
        // Full mana and cleared cooldowns let the ability fire on each call, whatever state
        // earlier tests left the player in.
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        AbilityManager.clearCooldowns(p);
        p.setYRot(180.0F);
        p.setXRot(60.0F);
        run("press key.sealedsouls.ability_1", "release key.sealedsouls.ability_1");
        // Facing forward again means a later /summon target looks at what stands ahead, not at the
        // summon raised behind.
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        assertEquals(1, SummonManager.getSummonCount(p));
        return (Mob) SummonManager.getSummons(p).iterator().next();
    }

    private static Zombie zombieAhead() {
        run("spawn minecraft:zombie");
        // Summons are filtered out so that get(0) is the newly spawned hostile zombie.
        return TestGame.level().getEntitiesOfClass(Zombie.class, TestGame.player().getBoundingBox().inflate(4),
                z -> !SummonManager.isSummon(z)).get(0);
    }

    @Test
    void targetSetsTheLookedAtMobAndModesListAndClear() {
        Mob summon = raiseOne();
        Zombie zombie = zombieAhead();

        String out = run("/summon target", "/summon list");
        assertEquals(zombie, summon.getTarget());
        assertEquals(SummonManager.SummonMode.TARGET, SummonManager.getSummonMode(summon));
        assertTrue(out.contains("Your summons attack Zombie.") && out.contains(": Attacking target"), out);

        run("/summon passive");
        assertEquals(SummonManager.SummonMode.PASSIVE, SummonManager.getSummonMode(summon));
        assertNull(summon.getTarget());
        // Every mode command runs in turn, but only the last one, default, is checked.
        run("/summon stay", "/summon follow", "/summon defensive", "/summon neutral", "/summon aggressive", "/summon default");
        assertEquals(SummonManager.SummonMode.DEFAULT, SummonManager.getSummonMode(summon));

        out = run("/summon clear", "/summon list");
        assertTrue(out.contains("Removed 1 summons.") && out.contains("You have no summons."), out);
        assertEquals(0, SummonManager.getSummonCount(TestGame.player()));
        zombie.discard();
    }

    @Test
    void targetNeedsAMobInSightAndNeverAnAlly() {
        Mob summon = raiseOne();
        ServerPlayer p = TestGame.player();
        p.setYRot(90.0F);
        String out = run("/summon target");
        assertTrue(out.contains("Look at a target first."), out);

        run("join Finn");
        ServerPlayer finn = TestGame.player("Finn");
        // Yaw 90 faces negative X, so Finn, three blocks along negative X, stands in the player's
        // sight.
        finn.moveTo(p.getX() - 3.0, p.getY(), p.getZ(), 0.0F, 0.0F);
        // Finn joins the player's team, which makes him an ally for the refusal that follows.
        run("/sealedsouls team create Pack", "/sealedsouls team invite Finn", "as Finn /sealedsouls team accept");
        out = run("/summon target");
        assertTrue(out.contains("Your summons won't attack an ally."), out);
        assertNull(summon.getTarget());
        p.setYRot(0.0F);
    }
}
