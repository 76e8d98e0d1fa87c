/*
 * Checks how star essence moves. Killing a mob drops EssenceOrbEntity orbs that reach the player,
 * and dying costs a share of essence, which a killing player receives. Orbs are counted inside
 * AROUND, a box around the test area, and essence reads the server-side total.
 */
package com.lanletix.sealedsouls.level;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.Play;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.EssenceOrbEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Star Essence orbs from kills, picked up; essence lost on death. */
class StarEssenceTest {

    private static final AABB AROUND = new AABB(-20, 50, -20, 20, 80, 20);

    private static long essence(ServerPlayer p) {
        return PlayerLevelData.get(p).getStarEssence();
    }

    @Test
    void killDropsOrbsThatFlyToThePlayer() {
        run("/sealedsouls levelsystem reset");
        Mob zombie = Play.spawn("minecraft:zombie");
        zombie.hurt(player().damageSources().playerAttack(player()), 1000);
        long dropped = level().getEntitiesOfClass(EssenceOrbEntity.class, AROUND).stream()
                .mapToLong(EssenceOrbEntity::getValue).sum();
        // The range follows the message: 40 + 20/3 is about 46.7, so ±20% spans about 37.3 to 56,
        // and the bound is widened to 57 for the per-level bonus.
        assertTrue(dropped >= 37 && dropped <= 57, "hostile: (40 + 20/3) +-20% +2% per level, was " + dropped);

        // 100 ticks give the orbs time to fly to the player and be absorbed, and the output is
        // kept to check the action bar message.
        String out = run("tick 100");

        assertEquals(dropped, essence(player()));
        assertEquals(dropped, ClientLevelData.getEssence(player().getUUID()));
        assertTrue(out.contains("[actionbar] §d✦ +"), out);
        assertTrue(level().getEntitiesOfClass(EssenceOrbEntity.class, AROUND).isEmpty());
    }

    @Test
    void deathCostsAFifthRoundedUpAndAKillerTakesIt() {
        run("join Rival", "/sealedsouls levelsystem set essence 101", "/sealedsouls levelsystem set essence 0 Rival");
        ServerPlayer rival = TestGame.player("Rival");
        player().hurt(rival.damageSources().playerAttack(rival), 1000);
        // A fifth of 101 is 20.2, rounded up to 21, so the player keeps 80 and the rival gains 21.
        assertEquals(80, essence(player()));
        assertEquals(21, essence(rival));
        run("tick");
        TestGame.game().server.getPlayerList().logout(rival);

        // With the rival logged out, this death is from generic damage and has no killer to
        // receive the loss.
        player().hurt(player().damageSources().generic(), 1000);
        // A fifth of 80 is 16, leaving 64, and the rival's 21 is unchanged.
        assertEquals(64, essence(player()));
        assertEquals(21, essence(rival));
        run("tick");

        Mob summoned = Play.spawn("sealedsouls:summoned_zombie");
        summoned.hurt(player().damageSources().playerAttack(player()), 1000);
        // Killing a summoned zombie must drop no orbs.
        assertTrue(level().getEntitiesOfClass(EssenceOrbEntity.class, AROUND).isEmpty());
    }
}
