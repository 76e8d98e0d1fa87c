/*
 * Plays Corpse Lord through one long test, so each step starts from the state the previous one
 * left. Setting the character by command returns its card for checking, and a zombie at z = 6.5
 * serves as both swap target and enemy. Mana is tracked against a maximum of 240, and the minion
 * count through SummonManager.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.summon.SummonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Play Corpse Lord. */
class CorpseLordTest {

    @Test
    void raisesTheScrolledCountAndCastsSwapExplosionRitualAndLegion() {
        // The setcharacter output holds the character card, which must name the character and
        // Raise the Dead.
        String card = run("/sealedsouls setcharacter corpselord");
        ServerPlayer p = select("corpselord");
        assertTrue(card.contains("Corpse Lord") && card.contains("Raise the Dead"), card);
        LivingEntity zombie = zombieAt(0.5, 6.5);

        cast(5);                                            // B corpse_swap: trade places with the aimed zombie
        // The swap trades places: the player ends at z = 6.5 and the zombie at 0.5.
        assertEquals(6.5, p.getZ(), 0.01);
        assertEquals(0.5, zombie.getZ(), 0.01);
        assertTrue(onCooldown("corpse_swap"));

        // X raise_dead: hold, wheel up twice, release: three zombies, 30 mana each
        run("press key.sealedsouls.ability_1", "scroll 1", "scroll 1", "release key.sealedsouls.ability_1");
        assertEquals(3, SummonManager.getSummonCount(p));
        assertTrue(SummonManager.getSummons(p).stream().allMatch(s -> s instanceof SummonedZombie));
        // 240 - 35 for the swap - 3 × 30 for the raised zombies = 115.
        assertEquals(240 - 35 - 90, mana());
        assertTrue(onCooldown("raise_dead"));
        assertTrue(run("/summon list").contains("Your summons (3)"));

        aimAt(p, zombie);
        float health = zombie.getHealth();
        cast(3);                                            // V rotten_explosion: 6 magic and poison, minions spared
        assertTrue(health - zombie.getHealth() >= 6);
        assertTrue(zombie.hasEffect(MobEffects.POISON));
        // The explosion spares the minions, so each must still be at full health.
        assertTrue(SummonManager.getSummons(p).stream().allMatch(s -> s.getHealth() == s.getMaxHealth()));

        p.setHealth(10);
        cast(4);                                            // G sacrifice_ritual: a minion for health and Strength
        // One minion is given up, so 3 becomes 2.
        assertEquals(2, SummonManager.getSummonCount(p));
        assertTrue(p.getHealth() > 10);
        assertTrue(p.hasEffect(MobEffects.DAMAGE_BOOST));

        fill(p);
        cast(7);                                            // Z legion_of_death: 4 husks and 2 skeletons more
        // 2 left + 4 husks + 2 skeletons = 8; after the refill, the cast costs 150.
        assertEquals(2 + 6, SummonManager.getSummonCount(p));
        assertEquals(4, SummonManager.getSummons(p).stream().filter(s -> s instanceof SummonedHusk).count());
        assertEquals(240 - 150, mana());

        PlayerStatsData.setCurrentMana(p, 0);               // C summon_skeleton without mana: refused
        // With no mana the summon is refused: the count stays at 8 and no cooldown starts.
        assertTrue(cast(2).contains("Not enough mana: 40 needed, 0 available."));
        assertEquals(8, SummonManager.getSummonCount(p));
        assertFalse(onCooldown("summon_skeleton"));
    }
}
