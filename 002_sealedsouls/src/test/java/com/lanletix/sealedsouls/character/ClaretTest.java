/*
 * Checks the Claret abilities after selecting the character by name. Most casts aim at a zombie
 * that reset heals, moves back in front of the player at z = 2.5 and stops, so every cast starts
 * from the same layout. The tests check damage, the crimson resource, charges and cooldowns,
 * partly from the client mirror.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Claret (hidden from the selection screen, picked by command). */
class ClaretTest {

    /** The zombie kept alive, healed and back in front. */
    private static void reset(LivingEntity z) {
        // Healing to full keeps the zombie alive through many hits, and zeroing its velocity
        // removes knockback left from the last hit.
        z.setHealth(z.getMaxHealth());
        z.teleportTo(0.5, 64, 2.5);
        z.setDeltaMovement(0, 0, 0);
    }

    @Test
    void strokesFillCrimsonAndWoundsThatOpenTearsOff() {
        ServerPlayer p = select("claret");
        LivingEntity z = zombie();
        // With no wounds to open the cast only prints an action-bar message and starts no
        // cooldown.
        assertTrue(cast(3).contains("[actionbar]"), "no wounds yet: nothing to open");
        assertFalse(onCooldown("claret_open"));
        int max = mana();
        reset(z);
        cast(2);
        assertSpent(max, 50);
        run("tick 40");
        assertTrue(z.getHealth() < z.getMaxHealth(), "rend");
        z.discard();
        z = zombie();
        // Fifteen strokes, each from the reset layout and followed by 8 ticks, must build crimson
        // above 0; strokes leave no cooldown.
        for (int i = 0; i < 15; i++) {
            home(p);
            reset(z);
            cast(1);
            run("tick 8");
        }
        assertTrue(ClientCharacterData.getClaretCrimson(p.getUUID()) > 0);
        assertFalse(onCooldown("claret_stroke"));
        home(p);
        reset(z);
        run("tick 20");
        cast(3);
        assertTrue(onCooldown("claret_open"), "wounds opened");
        run("tick 30");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void harvestChainsAndBrandHurt() {
        select("claret");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 6.5);
        cast(4);
        run("tick 30");
        assertTrue(z.getHealth() < z.getMaxHealth(), "scythe");
        assertTrue(onCooldown("claret_harvest"));

        reset(z);
        // The zombie starts at z = 8.5 and the chains must pull it below z = 7.
        z.teleportTo(0.5, 64, 8.5);
        run("tick 20");
        cast(6);
        run("tick 15");
        assertTrue(z.getZ() < 7, "chained in: " + z.getZ());
        assertTrue(onCooldown("claret_chains"));

        reset(z);
        // Mana is refilled so the brand cast can't be refused for lack of mana.
        fill(TestGame.player());
        run("tick 20");
        cast(7);
        run("tick 60");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive(), "brand");
        assertTrue(onCooldown("claret_brand"));
    }

    @Test
    void evadeSpendsAChargeAndPerfectDodgeCounters() {
        ServerPlayer p = select("claret");
        LivingEntity z = zombie();
        int max = mana();
        cast(5);
        assertSpent(max, 20);
        assertEquals(1, ClientCharacterData.getClaretEvadeCharges(p.getUUID()));
        float h = p.getHealth();
        // A 4-damage hit during the evade costs no health; the projection then counters within 10
        // ticks.
        p.hurt(p.damageSources().mobAttack(z), 4);
        assertEquals(h, p.getHealth(), "invulnerable while evading");
        run("tick 10");
        assertTrue(z.getHealth() < z.getMaxHealth(), "projection counter");
    }
}
