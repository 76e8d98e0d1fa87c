package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Play Dreadknight. */
class DreadknightTest {

    @Test
    void strikeDrainsShieldBitesBackChainBindsAndRiseHardens() {
        ServerPlayer p = select("dreadknight");
        assertTrue(cast(1).contains("No target in range.")); // X with nobody ahead: refused, nothing spent
        // Full mana is 160, and the refused strike spends none of it.
        assertEquals(160, mana());
        assertFalse(onCooldown("fatal_strike"));
        LivingEntity zombie = zombie();
        // Health is set to 20 so the lifesteal shows.
        p.setHealth(20);

        cast(1);                                            // X fatal_strike: 8 physical, heals 50% (+15% passive)
        run("tick 5");
        float dealt = zombie.getMaxHealth() - zombie.getHealth();
        assertTrue(dealt > 7);
        // The heal is 65% of the damage dealt: 8 dealt gives 20 + 5.2 = 25.2.
        assertEquals(20 + dealt * 0.65f, p.getHealth(), 0.05);
        assertEquals(160 - 35, mana());

        cast(2);                                            // C vampiric_shield: 10, hits on it bite back and heal
        // The shield starts at 10; a 6 hit leaves 4.
        assertEquals(10, ShieldManager.getShieldAmount(p));
        // Without this wait the zombie's bite could be lost to its hurt-time.
        run("tick 10");                                     // the zombie's hurt-time after the strike runs out
        float health = p.getHealth(), zombieHealth = zombie.getHealth();
        p.hurt(p.damageSources().mobAttack(zombie), 6);
        assertEquals(4, ShieldManager.getShieldAmount(p));
        assertTrue(p.getHealth() >= health + 6);            // the absorbed 6 (and lifesteal on the bite)
        assertTrue(zombieHealth - zombie.getHealth() > 3.5);

        // The zombie at 5.5 must be pulled below 4.5. At 3 a second, 45 ticks (2.25 s) give at
        // least 6 damage.
        zombie.teleportTo(0.5, 64, 5.5);
        zombieHealth = zombie.getHealth();
        cast(3);                                            // V chain_of_fear: pulled in, slowed, 3 magic a second
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        run("tick 45");
        assertTrue(zombie.getZ() < 4.5);
        assertTrue(zombieHealth - zombie.getHealth() >= 6);

        fill(p);
        // The shield is removed so the 10 damage reaches health: 30% less means 7.
        ShieldManager.removeShield(p);
        cast(7);                                            // Z rise_of_darkness: 30% less damage taken
        run("tick 5");
        health = p.getHealth();
        p.hurt(p.damageSources().generic(), 10);
        assertEquals(health - 7, p.getHealth(), 0.01);
        assertTrue(onCooldown("rise_of_darkness"));
    }
}
