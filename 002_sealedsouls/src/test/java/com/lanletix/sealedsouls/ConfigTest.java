/*
 * Sets common and client config values at runtime and checks that spawning and HUD drawing follow
 * them. The game is shared for the whole JVM, so each test puts the values back in a finally
 * block, even if an assertion fails.
 */
package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.moblevel.MobLevelManager;

import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The common and client settings are read by the code, and set() changes what it does. */
class ConfigTest {

    /**
     * Removing zombies within 16 blocks first means the only live zombie within 5 blocks is the
     * one just spawned, which makes get(0) pick it.
     */
    private static Zombie spawnZombie() {
        level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(16), z -> true).forEach(Zombie::discard);
        run("spawn minecraft:zombie");
        return level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), Zombie::isAlive).get(0);
    }

    @Test
    void mobLevelingSettingsDecideASpawnedMonstersLevel() {
        // With the base level at 50 and both reduction bounds at 50%, the roll has a single
        // outcome: 50 minus 50% is 25, the asserted level.
        run("/sealedsouls levelsystem set level 50");
        Config.MOB_LEVEL_REDUCTION_MIN_PERCENT.set(50);
        Config.MOB_LEVEL_REDUCTION_MAX_PERCENT.set(50);
        try {
            assertEquals(25, MobLevelManager.getLevel(spawnZombie()));
            Config.ENABLE_MOB_LEVELING.set(false);
            assertFalse(MobLevelManager.hasLevel(spawnZombie()), "leveling switched off");
        } finally {
            Config.ENABLE_MOB_LEVELING.set(true);
            Config.MOB_LEVEL_REDUCTION_MIN_PERCENT.set(20);
            Config.MOB_LEVEL_REDUCTION_MAX_PERCENT.set(30);
        }
    }

    @Test
    void aHiddenHudElementIsNotDrawn() {
        run("/sealedsouls levelsystem set essence 1234", "tick 1");
        // Checking that the value is drawn before switching the element off shows that its absence
        // afterwards comes from the setting, not from a missing value.
        assertTrue(run("hud").contains("[gui]  1234"));
        ClientConfig.STAR_ESSENCE.enabled.set(false);
        try {
            assertFalse(run("hud").contains("1234"), "the Star Essence HUD is switched off");
        } finally {
            ClientConfig.STAR_ESSENCE.enabled.set(true);
        }
    }
}
