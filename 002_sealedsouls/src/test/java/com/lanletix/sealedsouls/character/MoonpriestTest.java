/*
 * Runs Moonpriest through one scripted fight with a zombie, following the Blessing stack count
 * from cast to cast. The order matters. moon_heal gives 1 stack and full_moon adds 4, making 5;
 * moon_step adds one and decay removes one, still 5; lunar_eclipse then turns those 5 stacks into
 * 15 shield.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.effects.EffectManager;
import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Play Moonpriest. */
class MoonpriestTest {

    @Test
    void healsBlessesShacklesStepsAndTurnsBlessingIntoShield() {
        ServerPlayer p = select("moonpriest");
        LivingEntity zombie = zombie();
        // Starting at half health lets the full heal show uncapped: 10 + 8 = 18.
        p.setHealth(10);

        cast(1);                                            // X moon_heal: 8 hp, 1 Blessing
        assertEquals(18, p.getHealth(), 0.01);
        // Mana is full after select, so 300 is the pool and 32 is the moon_heal cost.
        assertEquals(300 - 32, mana());
        assertTrue(onCooldown("moon_heal"));
        cast(2);                                            // C full_moon: +4 Blessing
        assertEquals(5, EffectManager.getEffectStacks(p, "blessing"));
        cast(3);                                            // V silver_shackles on the zombie ahead
        assertEquals(zombie.getMaxHealth() - 3, zombie.getHealth(), 0.01);
        assertEquals(4, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS));

        run("tick 20");                                     // the zombie lands
        // aimAt turns the player toward the zombie so that the ultimate's target is an enemy.
        aimAt(p, zombie);                                   // Z lunar_eclipse on an enemy: refused, nothing spent
        int before = mana();
        assertTrue(cast(7).contains("That creature is not an ally."));
        assertEquals(before, mana());
        assertFalse(onCooldown("lunar_eclipse"));

        // Facing level along +Z again lets moon_step carry the player from z 0.5 to 8.5.
        p.setXRot(0);
        p.setYRot(0);
        cast(4);                                            // G moon_step: 8 blocks ahead, +1 Blessing
        assertEquals(8.5, p.getZ(), 0.01);
        run("tick 200");                                    // passive: an unrefreshed Blessing loses a stack
        assertEquals(5, EffectManager.getEffectStacks(p, "blessing"));
        cast(7);                                            // Z lunar_eclipse on self: 3 shield per stack
        run("tick 5");
        // 5 stacks at 3 shield each gives 15, and every stack is used up.
        assertEquals(15, ShieldManager.getShieldAmount(p));
        assertEquals(0, EffectManager.getEffectStacks(p, "blessing"));
        assertTrue(onCooldown("lunar_eclipse"));
    }
}
