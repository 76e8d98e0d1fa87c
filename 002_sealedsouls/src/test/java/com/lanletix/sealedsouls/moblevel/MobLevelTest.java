/*
 * Drives the shared test game with text commands. It sets the players' levels with /sealedsouls
 * levelsystem, spawns a zombie, and checks the level the mob was given, the health modifier built
 * from it, its starting health and the client's copy of the level. Both tests use spawnZombie,
 * which clears nearby zombies before spawning so that the lookup afterwards finds only the new
 * one.
 */
package com.lanletix.sealedsouls.moblevel;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.client.ClientMobLevelData;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** A spawned monster's level follows the levels of the players near it. */
class MobLevelTest {

    private static Zombie spawnZombie() {
        // Zombies within 16 blocks are discarded first; otherwise get(0) within 5 blocks could
        // return a leftover from an earlier test.
        level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(16), z -> true).forEach(Zombie::discard);
        run("spawn minecraft:zombie");
        return level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), Zombie::isAlive).get(0);
    }

    @Test
    void aSpawnedMonsterIsTwentyToThirtyPercentBelowThePlayerAndScaled() {
        run("/sealedsouls levelsystem set level 50", "/sealedsouls levelsystem set level 50 Second");
        Zombie zombie = spawnZombie();
        int level = MobLevelManager.getLevel(zombie);
        // Level 50 lowered by 20 to 30 percent gives 35 to 40.
        assertTrue(level >= 35 && level <= 40, "level " + level);
        // The named modifier adds the level times the stat's base health, so a level 38 zombie
        // gets 38 times that base.
        assertEquals(level * StatType.HEALTH.getBaseValue(), zombie.getAttribute(Attributes.MAX_HEALTH)
                .getModifier(ResourceLocation.fromNamespaceAndPath("sealedsouls", "mob_level_health")).amount(), 1e-9);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), 1e-3, "spawned at its leveled full health");
        assertEquals(level, ClientMobLevelData.getLevel(zombie.getId()), "the client shows the level");
    }

    @Test
    void theAreaLevelIsTheMeanOfThePlayersNearby() {
        run("join Second", "/sealedsouls levelsystem set level 50", "/sealedsouls levelsystem set level 10 Second");
        int level = MobLevelManager.getLevel(spawnZombie());
        assertTrue(level >= 21 && level <= 24, "30 reduced by 20-30 %: " + level);
    }
}
