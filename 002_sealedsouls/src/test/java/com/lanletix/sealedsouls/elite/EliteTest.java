/*
 * Makes a zombie elite with the command and checks the frozen affix. The frozen affix gives six
 * times the health, full health, the affix name on the client, and Slowness II on whatever it
 * hits. It also checks the two refusals: an unknown affix, and no monster in view. spawnZombie()
 * clears nearby zombies and spawns one ahead of the player, facing yaw 0, so the command finds it.
 */
package com.lanletix.sealedsouls.elite;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.client.ClientMobLevelData;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** Elites and their affixes, made with `/sealedsouls elite <affix>` on the monster looked at. */
class EliteTest {

    private static Zombie spawnZombie() {
        // Discards zombies within 16 blocks, then takes the first live zombie within 5; get(0)
        // throws if the spawn lands farther away.
        level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(16), z -> true).forEach(Zombie::discard);
        player().setYRot(0.0F);
        run("spawn minecraft:zombie");
        return level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), Zombie::isAlive).get(0);
    }

    @Test
    void aFrozenEliteIsSixTimesTougherAndSlowsWhomItHits() {
        Zombie zombie = spawnZombie();
        float normal = zombie.getMaxHealth();
        String out = run("/sealedsouls elite frozen");
        assertTrue(out.contains("The target is now elite: "), out);
        assertEquals(EliteAffix.FROZEN, EliteManager.getAffix(zombie));
        assertEquals(normal * 6.0F, zombie.getMaxHealth(), 1e-3);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), 1e-3);
        assertEquals("frozen", ClientMobLevelData.getAffix(zombie.getId()), "the client knows the affix");

        // Clearing effects first means any slowness found afterwards comes from this hit.
        player().removeAllEffects();
        zombie.doHurtTarget(player());
        MobEffectInstance slow = player().getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        assertNotNull(slow, "its hit slows");
        // Amplifier 1 is the second level of Slowness, since amplifiers start at 0.
        assertEquals(1, slow.getAmplifier());
    }

    @Test
    void anUnknownAffixOrNoMonsterLookedAtIsRefused() {
        Zombie zombie = spawnZombie();
        String out = run("/sealedsouls elite sparkly");
        assertTrue(out.contains("Unknown elite affix."), out);
        // Facing yaw 180 turns away from the zombie, so no monster is in sight.
        player().setYRot(180.0F);
        out = run("/sealedsouls elite fiery");
        assertTrue(out.contains("Look at a mob first."), out);
        assertNull(EliteManager.getAffix(zombie));
        // Restores yaw 0 so later tests face where spawns appear.
        player().setYRot(0.0F);
    }
}
