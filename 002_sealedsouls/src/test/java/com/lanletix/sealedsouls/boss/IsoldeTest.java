/*
 * Checks the ice boss Isolde from the moment she is spawned by command. spawnAwakeIsolde removes
 * older copies, makes the player hard to kill, spawns her, checks that the intro packet and client
 * cinematic started, and waits INTRO_TICKS before returning her. One test damages her into phase
 * two and checks for servants and for the blizzard filling the player's cold gauge. The other
 * kills her and counts the frost orbs she drops.
 */
package com.lanletix.sealedsouls.boss;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.client.IsoldeCinematic;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;

import org.junit.jupiter.api.Test;

/** The ice boss Isolde, from `spawn sealedsouls:isolde` on (servants in her phase change). */
class IsoldeTest {

    private static IsoldeEntity spawnAwakeIsolde() {
        // Removes any Isolde left within 64 blocks by an earlier test, so the get(0) at the end
        // returns the one spawned here.
        level().getEntitiesOfClass(IsoldeEntity.class, player().getBoundingBox().inflate(64), e -> true).forEach(e -> e.discard());
        // The player's maximum and current health are raised to 100000 so the long runs of ticks
        // near the boss can't kill the player.
        player().getAttribute(Attributes.MAX_HEALTH).setBaseValue(100000.0);
        player().setHealth(100000.0F);
        // Two ticks are enough for the intro packet to show in the printed output; the wait for
        // INTRO_TICKS follows.
        String out = run("spawn sealedsouls:isolde", "tick 2");
        assertTrue(out.contains("[packet] sealedsouls:isolde_intro -> client"), out);
        assertTrue(IsoldeCinematic.isActive(), "the intro plays on the client");
        run("tick " + IsoldeEntity.INTRO_TICKS);
        return level().getEntitiesOfClass(IsoldeEntity.class, player().getBoundingBox().inflate(64), e -> true).get(0);
    }

    @Test
    void phaseChangeBringsServantsAndTheBlizzardChills() {
        IsoldeEntity isolde = spawnAwakeIsolde();
        assertEquals(1, isolde.getPhase());
        // The gauge is cleared first, so any cold above zero afterwards can only come from the
        // phase-two blizzard.
        ColdGauge.clear(player());

        // A hit of 45 percent of her maximum health is expected to trigger phase two; the 200
        // ticks let the servants arrive and the blizzard act.
        isolde.hurt(player().damageSources().playerAttack(player()), isolde.getMaxHealth() * 0.45F);
        String out = run("tick 200");
        assertEquals(2, isolde.getPhase());
        assertTrue(out.contains("Isolde enters her second phase!"), out);
        List<IceServantEntity> servants = level().getEntitiesOfClass(IceServantEntity.class,
                isolde.getBoundingBox().inflate(16), IceServantEntity::isAlive);
        assertTrue(servants.size() >= 2, "servants came with phase two: " + servants.size());
        assertTrue(ColdGauge.get(player()) > 0, "the phase-two blizzard fills the cold gauge");
        assertTrue(out.contains("[packet] sealedsouls:sync_cold -> client"), "cold is synced to the HUD");
    }

    @Test
    void slainIsoldeDropsFrostOrbs() {
        IsoldeEntity isolde = spawnAwakeIsolde();
        // Ten times her maximum health kills in one hit; exactly two accessory drops within 4
        // blocks are expected, all orb_frost.
        isolde.hurt(player().damageSources().playerAttack(player()), isolde.getMaxHealth() * 10);
        assertTrue(isolde.isDeadOrDying());
        List<AccessoryInstance> orbs = level().getEntitiesOfClass(ItemEntity.class, isolde.getBoundingBox().inflate(4),
                        e -> e.getItem().getItem() instanceof AccessoryItem).stream()
                .map(e -> AccessoryItem.readInstance(e.getItem())).toList();
        assertEquals(2, orbs.size());
        assertTrue(orbs.stream().allMatch(o -> o.getMaterial().equals("orb_frost")), "her tied material");
    }
}
