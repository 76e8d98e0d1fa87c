/*
 * Drives Frostfury through one scripted fight against a single zombie, reading live server state
 * after each cast: the attack attribute, mana, ShieldManager shields and EffectManager Frost
 * stacks. The steps depend on their order. The shields add up from 12 to 27, the shatter needs the
 * freeze the prison left, and the final tick run must outlast the fury buff cast first.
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
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Play Frostfury. */
class FrostfuryTest {

    @Test
    void furyShieldAndPrisonFreezeAndTheNextHitShattersTheIce() {
        ServerPlayer p = select("frostfury");
        LivingEntity zombie = zombie();
        double attack = p.getAttributeValue(Attributes.ATTACK_DAMAGE);

        cast(1);                                            // X ice_fury: attack buff for 5s
        assertTrue(p.getAttributeValue(Attributes.ATTACK_DAMAGE) > attack);
        // Play.select filled mana to max, so 200 is Frostfury's full pool and 40 is the ice_fury
        // cost.
        assertEquals(200 - 40, mana());
        assertTrue(onCooldown("ice_fury"));
        cast(2);                                            // C glacier_shield: 12
        assertEquals(12, ShieldManager.getShieldAmount(p));
        cast(7);                                            // Z ice_prison: 8 physical (+Frost bonus), freeze, 15 shield
        run("tick 5");
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() > 8, "prison damage " + zombie.getHealth());
        assertTrue(FrostfuryAbilities.isFrozen(zombie));
        assertTrue(EffectManager.getEffectStacks(zombie, "frost") >= 4);
        assertEquals(12 + 15, ShieldManager.getShieldAmount(p));

        float health = zombie.getHealth();
        // Zeroing the hurt-immunity window lets the melee hit count right after the prison damage;
        // otherwise it could be reduced or ignored and the ice would stay.
        zombie.invulnerableTime = 0;
        p.attack(zombie);                                   // a hit on the frozen zombie shatters the ice (+6)
        assertFalse(FrostfuryAbilities.isFrozen(zombie));
        assertTrue(health - zombie.getHealth() > 6, "shatter damage " + (health - zombie.getHealth()));
        // A fresh zombie has no Frost, so exactly 2 stacks comes only from the passive on one hit.
        LivingEntity other = zombie();
        p.attack(other);                                    // passive freezing_fury: hits put Frost on (2 in fury)
        assertEquals(2, EffectManager.getEffectStacks(other, "frost"));
        ShieldManager.removeShield(p);
        health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(other), 5);      // passive frozen_blood: a frosted enemy hits 20% softer
        // The shield was just removed, so nothing absorbs the hit: 5 less 20% is 4.
        assertEquals(health - 4, p.getHealth(), 0.01);

        // At 20 ticks a second, 100 ticks is the 5 seconds given for the ice_fury buff.
        run("tick 100");                                    // fury ends: buff gone, 30% slow
        assertEquals(attack, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
        assertTrue(p.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }
}
