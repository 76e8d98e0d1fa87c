package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Play Lifebloom. */
class LifebloomTest {

    @Test
    void auraPulseVinesRootsBloomAndTreeOfLife() {
        ServerPlayer p = select("lifebloom");
        LivingEntity zombie = zombie();
        // Low enough that none of the heals below is capped by max health.
        p.setHealth(5);
        run("tick 80");                                     // passive healing_aura: alone, 1 hp every 4s
        assertEquals(6, p.getHealth(), 0.01);

        cast(1);                                            // X healing_pulse: +6 to self, 2 magic to the zombie
        assertEquals(12, p.getHealth(), 0.01);
        assertEquals(zombie.getMaxHealth() - 2, zombie.getHealth(), 0.01);
        // 220 max mana less the pulse's 30.
        assertEquals(220 - 30, mana());
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        cast(2);                                            // C protective_vines on self: 8 shield, +15% speed
        assertEquals(8, ShieldManager.getShieldAmount(p));
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);
        run("tick 10");                                     // the zombie's hurt-time after the pulse
        cast(3);                                            // V roots_of_nature: 3 magic, 60% slow
        // 2 from the pulse plus 3 from the roots.
        assertEquals(zombie.getMaxHealth() - 5, zombie.getHealth(), 0.01);
        // Amplifier 3 is Slowness IV; at 15% a level that is the 60% slow.
        assertEquals(3, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());

        fill(p);
        float health = p.getHealth();
        double attackSpeed = p.getAttributeValue(Attributes.ATTACK_SPEED);
        cast(4);                                            // G bloom: 2.5 hp a second (and flowers: 3 if one is underfoot)
        assertTrue(p.getHealth() >= health + 2.5);
        assertTrue(p.getAttributeValue(Attributes.ATTACK_SPEED) > attackSpeed);

        // Low again so tree of life's healing is not capped.
        p.setHealth(health = 5);
        cast(7);                                            // Z tree_of_life: 3 hp a second and resistance
        run("tick 5");
        assertTrue(p.getHealth() >= health + 3);
        assertTrue(p.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        assertTrue(onCooldown("tree_of_life"));
    }
}
