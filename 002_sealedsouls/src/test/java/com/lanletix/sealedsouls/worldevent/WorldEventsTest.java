/*
 * Checks the effects of each world event started by command. The Crimson Moon raises a zombie's
 * max health while it lasts, starfall drops a chest of accessories with guards around it, and
 * Memory Fog brings echo mobs that vanish when it stops; the refusal messages are checked too.
 * Each test stops any running event first so it starts from none.
 */
package com.lanletix.sealedsouls.worldevent;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.client.WorldEventVisuals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The world events started with `/sealedsouls event start`, their effects, and `stop` / `status`. */
class WorldEventsTest {

    @Test
    void crimsonMoonEmpowersMonstersUntilItSets() {
        run("/sealedsouls event stop");
        // Nearby zombies are cleared so the lookup that follows returns only the one just spawned.
        level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(16), z -> true).forEach(Zombie::discard);
        run("spawn minecraft:zombie");
        Zombie zombie = level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), Zombie::isAlive).get(0);
        float normal = zombie.getMaxHealth();

        String out = run("/sealedsouls event start crimson_moon", "/sealedsouls event status");
        assertTrue(out.contains("A Crimson Moon rises... monsters grow stronger."), out);
        assertTrue(out.contains("Active: crimson_moon"), out);
        assertEquals(WorldEvents.CRIMSON_MOON, WorldEventVisuals.current(), "the client sky follows");
        // The moon multiplies max health by 1.2, so a zombie with 20 max health goes to 24.
        assertEquals(normal * 1.2F, zombie.getMaxHealth(), 1e-3);

        out = run("/sealedsouls event stop");
        assertTrue(out.contains("The Crimson Moon sets."), out);
        // Stopping restores the exact former max health.
        assertEquals(normal, zombie.getMaxHealth(), 1e-3);
        assertEquals(WorldEvents.NONE, WorldEventVisuals.current());
        zombie.discard();
    }

    @Test
    void starfallDropsAGuardedChestOfAccessories() {
        run("/sealedsouls event stop");
        WorldEvents.Data data = WorldEvents.data(player().getServer());
        // The site count taken before starting is the index of the new site, which is appended to
        // the list.
        int sites = data.meteorSites.size();
        // 640 ticks give the star time to fall.
        String out = run("/sealedsouls event start starfall", "tick 640");
        assertTrue(out.contains("Stars are falling from the sky tonight..."), out);
        assertTrue(out.contains("A star fell near "), out);
        // Sites are stored as packed longs and unpacked with BlockPos.of.
        BlockPos site = BlockPos.of(data.meteorSites.get(sites));
        Container chest = (Container) level().getBlockEntity(site);
        // The chest must hold accessories in slots 12 and 13.
        assertTrue(chest.getItem(12).getItem() instanceof AccessoryItem && chest.getItem(13).getItem() instanceof AccessoryItem);
        assertFalse(level().getEntitiesOfClass(Mob.class, new net.minecraft.world.phys.AABB(site).inflate(8), Mob::isAlive).isEmpty(),
                "guards stand around it");
        run("/sealedsouls event stop");
    }

    @Test
    void memoryFogBringsEchoesThatVanishWithIt() {
        run("/sealedsouls event stop");
        // 200 ticks let an echo appear within 48 blocks.
        String out = run("/sealedsouls event start fog", "tick 200");
        assertTrue(out.contains("A Memory Fog rolls in..."), out);
        assertFalse(level().getEntitiesOfClass(Mob.class, player().getBoundingBox().inflate(48),
                MemoryFog::isEcho).isEmpty(), "an echo of a fallen character walks");
        out = run("/sealedsouls event stop");
        assertTrue(out.contains("The Memory Fog lifts."), out);
        // After the fog lifts, no echo remains within 48 blocks.
        assertTrue(level().getEntitiesOfClass(Mob.class, player().getBoundingBox().inflate(48), MemoryFog::isEcho).isEmpty());
    }

    @Test
    void anUnknownEventOrStoppingNoneIsRefused() {
        run("/sealedsouls event stop");
        String out = run("/sealedsouls event start blizzard", "/sealedsouls event stop");
        assertTrue(out.contains("Unknown world event."), out);
        assertTrue(out.contains("No world event is active."), out);
    }
}
