/*
 * Tests Swarm's abilities, one per method, each from a fresh Play.select. Projectiles, mines and
 * drones get 20 to 80 ticks to land. The damage asserts also accept a zombie that is no longer
 * alive. Magazine and drone state are read from ClientCharacterData and SwarmAbilities.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Swarm. */
class SwarmTest {

    @Test
    void salvoSpendsTheMagazineAndHitsTheAimPoint() {
        ServerPlayer p = select("swarm");
        LivingEntity z = zombie();
        // Aiming at the zombie puts the salvo's aim point on it.
        aimAt(p, z);
        int max = mana();
        cast(1);
        assertSpent(max, 40);
        assertTrue(onCooldown("swarm_salvo"));
        run("tick 80");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
        // Ammo is read from the client copy, so a count below max shows both that the salvo used
        // the magazine and that it synced.
        assertTrue(ClientCharacterData.getSwarmAmmo() < ClientCharacterData.getSwarmMaxAmmo());
    }

    @Test
    void lockOnRocketsHomeOnTheLookedAtMob() {
        select("swarm");
        LivingEntity z = zombie();
        // The zombie sits 8 blocks straight ahead on the line home faces; no aimAt is needed for
        // lock-on to pick it.
        z.teleportTo(0.5, 64, 8.5);
        cast(4);
        assertTrue(onCooldown("swarm_lockon"));
        run("tick 80");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
    }

    @Test
    void shardHeldThenReleasedSummonsADroneThatDropDives() {
        ServerPlayer p = select("swarm");
        // Press and release are separate runs. Shard aiming is on while the key is held, and the
        // drone appears on release.
        run("press key.sealedsouls.ability_2");
        assertTrue(SwarmAbilities.isShardAiming(p));
        run("release key.sealedsouls.ability_2");
        assertEquals(1, SwarmAbilities.getDrones(p).size());
        LivingEntity z = zombie();
        aimAt(p, z);
        cast(6);
        run("tick 40");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive(), "drone dive");
        // The dive uses up the drone, so the list is empty afterwards.
        assertTrue(SwarmAbilities.getDrones(p).isEmpty());
    }

    @Test
    void phantomDashesLeavingAHologramThatExplodes() {
        ServerPlayer p = select("swarm");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 1.5);
        // Yaw 180 faces -Z, so the dash carries the player away from the zombie 1 block ahead, to
        // below z -4.
        p.setYRot(180);
        int max = mana();
        cast(5);
        assertSpent(max, 25);
        assertEquals(1, SwarmAbilities.getPhantomCharges(p));
        assertTrue(p.getZ() < -4, "dashed back: " + p.getZ());
        run("tick 40");
        assertTrue(z.getHealth() < z.getMaxHealth());
    }

    @Test
    void delayTurnsSalvoIntoMinesDetonatedBySecondPress() {
        ServerPlayer p = select("swarm");
        cast(3);
        assertTrue(SwarmAbilities.isDelayActive(p));
        LivingEntity z = zombie();
        aimAt(p, z);
        cast(1);
        run("tick 80");
        float h = z.getHealth();
        // The second press ends delay and sets off the mines the salvo laid; its output carries an
        // action-bar message.
        String out = cast(3);
        assertFalse(SwarmAbilities.isDelayActive(p));
        run("tick 20");
        assertTrue(out.contains("[actionbar]"), out);
        assertTrue(z.getHealth() < h || !z.isAlive(), "mines went off");
    }
}
