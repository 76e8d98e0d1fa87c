package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Play Windwing, who takes no fall damage. */
class WindwingTest {

    @Test
    void sweepUpdraftToggleDashRainAndJudgment() throws InterruptedException {
        ServerPlayer p = select("windwing");
        LivingEntity zombie = zombie();

        cast(1);                                            // X wing_sweep: 3 physical and a push away
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() > 2.5);
        assertTrue(zombie.getDeltaMovement().z > 1);
        cast(2);                                            // C updraft: rise 7 blocks and hover
        // 120 mana at the start, less the costs of the two casts so far, leaves 20.
        assertEquals(120 - 30 - 70, mana());
        run("tick 30");
        assertTrue(WindwingAbilities.isUpdraftActive(p));
        // Ground level is 64, so 71 is the 7-block rise.
        assertEquals(71, p.getY(), 0.5);
        int mana = mana();
        cast(2);                                            // C again: the flight ends, free
        assertFalse(WindwingAbilities.isUpdraftActive(p));
        // Ending the flight costs nothing, and mana may only have gone up during the 30 ticks.
        assertTrue(mana() >= mana);
        run("tick 60");
        assertEquals(64, p.getY(), 0.01);
        assertEquals(p.getMaxHealth(), p.getHealth());      // passive: the 7-block drop does not hurt

        fill(p);
        zombie = zombie();
        cast(3);                                            // V vortex_dash: a vortex at the start, 6 shield, forward
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() > 5);
        assertEquals(6, ShieldManager.getShieldAmount(p));
        run("tick 5");
        assertTrue(p.getZ() > 8);

        fill(p);
        zombie = zombie();
        cast(4);                                            // G rain_of_arrows on enemies around the aim
        run("tick 40");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());

        fill(p);
        zombie = zombieAt(p.getX(), p.getZ() + 2);
        p.setXRot(90);                                      // Z heavens_judgment: rise, hover ~2s, dive where looked
        String out = cast(7);
        // Up to 200 polls of 25 ms each give the rise, hover and dive about 5 seconds of real
        // time. Ticks alone would not advance it.
        for (int i = 0; i < 200 && !out.contains("Heaven's Judgment hit"); i++) {
            Thread.sleep(25);                               // its phases run on the wall clock
            out = run("tick");
        }
        assertTrue(out.contains("Heaven's Judgment hit 1 enemies"), out);
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() > 15);
        assertTrue(onCooldown("heavens_judgment"));

        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        p.hurt(p.damageSources().generic(), 1);             // passive tailwind: lost when hurt
        run("tick");
        // The tailwind multiplies speed by 1.2, so losing it divides the boosted value by 1.2.
        assertEquals(speed / 1.2, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
    }

    @Test
    void windwingTakesNoFallDamage() {
        // Frostfury is the control case: the same fall must hurt a character without the passive.
        ServerPlayer p = select("frostfury");
        // From y 80 to the ground at 64 is a 16-block fall. 60 ticks is enough to land.
        p.teleportTo(0.5, 80, 0.5);
        run("tick 60");
        assertTrue(p.getHealth() < p.getMaxHealth(), "a 16-block fall hurts others");

        p = select("windwing");
        p.teleportTo(0.5, 80, 0.5);
        run("tick 60");
        assertEquals(64, p.getY(), 0.01);
        assertEquals(p.getMaxHealth(), p.getHealth());
    }
}
