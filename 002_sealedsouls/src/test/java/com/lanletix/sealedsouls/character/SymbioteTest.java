/*
 * Plays Symbiote, whose tendrils strike nearby mobs on their own until Shift+C retracts them.
 * Every test after the first retracts them first. Damage and cooldowns then come only from the
 * ability under test. Held keys are simulated with separate press and release commands, with ticks
 * run between them.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.data.PlayerSessionData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Symbiote (hidden from the selection screen, picked by command). */
class SymbioteTest {

    /** Shift+C pulls the tendrils in (or lets them out again). */
    private static void toggleTendrils() {
        // Holding sneak while pressing slot 2 makes it the tendril toggle instead of the sweep.
        run("press key.sneak");
        cast(2);
        run("release key.sneak");
    }

    @Test
    void tendrilsStrikeNearbyUntilShiftCRetractsThem() {
        select("symbiote");
        LivingEntity z = zombie();
        run("tick 20");
        assertTrue(z.getHealth() < z.getMaxHealth(), "tendrils strike");
        toggleTendrils();
        assertFalse(onCooldown("symbiote_sweep"), "shift+C is no sweep");
        z.setHealth(z.getMaxHealth());
        run("tick 30");
        assertEquals(z.getMaxHealth(), z.getHealth(), "retracted");
    }

    @Test
    void lashSweepSpikesAndDashHit() {
        ServerPlayer p = select("symbiote");
        toggleTendrils();
        // Both arrays are indexed by slot - 1. Slot 4 is the held grab tested separately, so its
        // entries are empty and the loop skips it.
        String[] ids = {"symbiote_lash", "symbiote_sweep", "symbiote_spikes", "", "symbiote_dash"};
        int[] costs = {8, 25, 35, 0, 30};
        for (int slot : new int[] {1, 2, 3, 5}) {
            // Each slot starts home with full mana and a new zombie, discarded at the end, so one
            // ability's hit cannot count for the next.
            home(p);
            fill(p);
            LivingEntity z = zombie();
            int max = mana();
            cast(slot);
            run("tick 10");
            assertTrue(z.getHealth() < z.getMaxHealth(), ids[slot - 1]);
            assertTrue(onCooldown(ids[slot - 1]));
            // The 2-point slack covers mana regenerated during the 10 ticks after the cast.
            assertTrue(max - mana() >= costs[slot - 1] - 2, ids[slot - 1] + " mana");
            z.discard();
        }
    }

    @Test
    void grabHoldsWhileKeyHeldAndSlamsOnRelease() {
        ServerPlayer p = select("symbiote");
        toggleTendrils();
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 9.5);
        // With the key held for 15 ticks, the zombie placed 9 blocks ahead must be drawn within 6.
        run("press key.sealedsouls.ability_4", "tick 15");
        assertTrue(z.getZ() < 6, "held in front: " + z.getZ());
        float h = z.getHealth();
        run("release key.sealedsouls.ability_4", "tick 10");
        assertTrue(z.getHealth() < h, "slammed");
    }

    @Test
    void cocoonShieldsThenBurstsAndUltEngulfs() {
        ServerPlayer p = select("symbiote");
        toggleTendrils();
        LivingEntity z = zombie();
        cast(6);
        // The cocoon gives a 12-point shield with temporary resistance, then bursts on the zombie
        // within the 62 ticks run below.
        assertEquals(12, PlayerSessionData.getShieldAmount(p));
        assertTrue(SymbioteAbilities.tempResistance(p) > 0);
        run("tick 62");
        assertTrue(z.getHealth() < z.getMaxHealth(), "cocoon burst");

        z.discard();
        z = zombie();
        fill(p);
        cast(7);
        assertTrue(z.getHealth() < z.getMaxHealth(), "ult burst");
        assertTrue(SymbioteAbilities.isUltDash(p, "symbiote_dash"), "dash free in the dark figure");
    }
}
