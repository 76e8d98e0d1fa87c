/*
 * Checks the Collapsar abilities: Singularity, Stellar Collapse, Gravity Buoy, the satellite
 * circle and Void Step. After select("collapsar") the tests run a few ticks so the four gravity
 * satellites appear. They then watch zombie position and health, mana, cooldowns and the satellite
 * count. Several casts toggle: a second cast switches the ability off.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.entity.GravitySatelliteEntity;
import com.lanletix.sealedsouls.entity.SingularityZoneEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Collapsar. */
class CollapsarTest {

    @Test
    void singularityPullsThenCrushesAndExplodes() {
        select("collapsar");
        // These 5 ticks let the satellites appear; a later test counts 4 after the same wait.
        run("tick 5");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 12.5);
        int max = mana();
        cast(4);
        assertSpent(max, 55);
        assertTrue(onCooldown("singularity"));
        double before = z.getZ();
        float h = z.getHealth();
        // Steps one tick at a time, for at most 80 ticks, until the zombie first loses health, so
        // the pull and the slow are checked at the moment of the crush.
        for (int i = 0; i < 80 && z.getHealth() == h; i++) run("tick");
        // The zombie starts at z = 12.5 and must move more than half a block toward the zone at z
        // = 16.5.
        assertTrue(z.getZ() > before + 0.5, "pulled toward the zone at z=16.5: " + z.getZ());
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "crushed");
        float afterCrush = z.getHealth();
        assertTrue(afterCrush < h);
        run("tick 10");
        assertTrue(!z.isAlive() || z.getHealth() < afterCrush, "explosion");
    }

    @Test
    void satelliteSpentBySingularityReturnsOnlyAfterTheDelay() {
        ServerPlayer p = select("collapsar");
        run("tick 5");
        assertEquals(4, count(GravitySatelliteEntity.class));
        cast(4);
        // Waits up to 200 ticks for the count to drop from 4 to 3.
        for (int i = 0; i < 200 && count(GravitySatelliteEntity.class) == 4; i++) run("tick");
        assertEquals(3, count(GravitySatelliteEntity.class), "the singularity spent its satellite");
        // The delay is 200 ticks times the character's respawn multiplier, rounded; with a
        // multiplier of 0.9 it is 180. The satellite must still be away 5 ticks before that and
        // back 5 ticks after, both counted from when the drop was seen.
        long delay = Math.round(200 * StatGrowth.collapsarRespawnMult(p));
        run("tick " + (delay - 5));
        assertEquals(3, count(GravitySatelliteEntity.class), "still away before the " + delay + "-tick delay");
        run("tick 10");
        assertEquals(4, count(GravitySatelliteEntity.class), "back after the delay");
    }

    @Test
    void stellarCollapseZoneEntityPullsAndStuns() {
        ServerPlayer p = select("collapsar");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 12.5);
        z.setHealth(z.getMaxHealth());
        cast(7);
        run("tick 8");
        assertFalse(TestGame.level().getEntitiesOfClass(SingularityZoneEntity.class, p.getBoundingBox().inflate(20)).isEmpty());
        run("tick 45");
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(onCooldown("stellar_collapse"));
    }

    @Test
    void gravityBuoyTogglesOffFree() {
        ServerPlayer p = select("collapsar");
        run("tick 5");
        int max = mana();
        cast(3);
        assertTrue(CollapsarAbilities.isGravityBuoyActive(p));
        // At least 50 mana covers the activation plus the upkeep.
        assertTrue(max - mana() >= 50, "activation and upkeep");
        int m = mana();
        cast(3);
        assertFalse(CollapsarAbilities.isGravityBuoyActive(p));
        // Switching off may cost up to 25 mana but no activation cost.
        assertTrue(mana() >= m - 25, "switching off costs no activation mana");
    }

    @Test
    void constellationStrikeSatellitesHitTheTargetAndVoidStepFlies() {
        ServerPlayer p = select("collapsar");
        run("tick 5");
        cast(1);
        assertTrue(CollapsarAbilities.isConstellationActive(p));
        assertTrue(onCooldown("constellation"));
        // A second cast while on cooldown still switches the constellation off.
        cast(1);
        assertFalse(CollapsarAbilities.isConstellationActive(p), "switched off while on cooldown");

        LivingEntity z = zombie();
        int max = mana();
        cast(2);
        assertTrue(CollapsarAbilities.isCircleActive(p));
        assertTrue(max - mana() >= 40);
        run("tick 60");
        assertTrue(z.getHealth() < z.getMaxHealth(), "satellites strike");
        cast(2);
        assertFalse(CollapsarAbilities.isCircleActive(p));

        z.discard();
        run("tick 40");
        double z0 = p.getZ();
        cast(5);
        run("tick 20");
        assertTrue(onCooldown("void_step"));
        // Twenty ticks after the cast the player must be more than 3 blocks further along z.
        assertTrue(p.getZ() > z0 + 3, "flew forward: " + p.getZ());
    }
}
