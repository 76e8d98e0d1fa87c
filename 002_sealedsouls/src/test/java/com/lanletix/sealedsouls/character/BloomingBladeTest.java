/*
 * Covers each Blooming Blade ability by casting it on a test server and checking its effect on the
 * player, nearby zombies, mana, cooldowns or client state. Casts go through number slots, and one
 * test presses and releases the bound key to check hold behaviour. Time-based effects are advanced
 * with tick commands before the asserts. Several tests read the ability's internal flags, such as
 * stance, vortex, grip and freeze, to check state changes that damage alone would not show.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Blooming Blade. */
class BloomingBladeTest {

    @Test
    void swarmHomesOnEnemiesAndNeedsOne() {
        select("blooming_blade");
        int max = mana();
        cast(4);
        // Without a target the swarm is refused before anything is charged.
        assertEquals(max, mana(), "no enemy: no cast, no mana");
        assertFalse(onCooldown("sakura_swarm"));
        LivingEntity z = zombie();
        cast(4);
        run("tick 30");
        assertTrue(z.getHealth() < z.getMaxHealth());
        // The 33-mana floor allows for regeneration to have put some back.
        assertTrue(max - mana() >= 33);
        assertTrue(onCooldown("sakura_swarm"));
    }

    @Test
    void bladeFlashDashesThroughSpendingACharge() {
        ServerPlayer p = select("blooming_blade");
        LivingEntity z = zombie();
        int max = mana();
        cast(5);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // The player started at a lower z and ended past 5, so the dash carried them forward.
        assertTrue(p.getZ() > 5, "dashed: " + p.getZ());
        assertSpent(max, 25);
        // One dash leaves 2 charges on the client copy, and unlike the swarm it starts no
        // cooldown.
        assertEquals(2, ClientCharacterData.getBladeFlashCharges(p.getUUID()));
        assertFalse(onCooldown("blade_flash"), "charges, no cooldown");
    }

    @Test
    void gripHoldsWhileKeyHeldAndReleases() {
        ServerPlayer p = select("blooming_blade");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 7.5);
        // The key is held down for 20 ticks, so the grip runs while pressed instead of firing
        // once.
        run("press key.sealedsouls.ability_2", "tick 20");
        assertTrue(BloomingBladeAbilities.isGripping(p));
        // The zombie began at z 7.5 and is pulled to about 4.5, within one block.
        assertEquals(4.5, z.getZ(), 1.0, "held at 4 blocks");
        run("release key.sealedsouls.ability_2");
        assertFalse(BloomingBladeAbilities.isGripping(p));
    }

    @Test
    void petalReturnCountersFirstHitAndVortexTogglesDamage() {
        ServerPlayer p = select("blooming_blade");
        LivingEntity z = zombie();
        cast(3);
        assertTrue(BloomingBladeAbilities.isReturnStance(p));
        p.hurt(p.damageSources().mobAttack(z), 5);
        // The stance absorbs the whole 5-point hit, returns damage to the attacker and then ends
        // after this first hit.
        assertEquals(p.getMaxHealth(), p.getHealth());
        assertTrue(z.getHealth() < z.getMaxHealth(), "countered");
        assertFalse(BloomingBladeAbilities.isReturnStance(p));

        z.discard();
        z = zombie();
        cast(6);
        assertTrue(BloomingBladeAbilities.isPetalVortexActive(p));
        run("tick 25");
        assertTrue(z.getHealth() < z.getMaxHealth(), "vortex damage");
        // A second cast of the same slot turns the vortex off again.
        cast(6);
        assertFalse(BloomingBladeAbilities.isPetalVortexActive(p));
    }

    @Test
    void willToLiveCheatsDeathOnce() {
        ServerPlayer p = select("blooming_blade");
        // Resistance amplifier 3 is level IV, which cuts damage by 80%, so the 30 hit becomes
        // about 6 and leaves health between 0 and 10 without triggering the save.
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 3));
        p.setHealth(10);
        p.hurt(p.damageSources().generic(), 30);
        assertFalse(BloomingBladeAbilities.isWillToLiveInvulnerable(p), "resistance keeps the hit from being lethal");
        assertTrue(p.getHealth() > 0 && p.getHealth() < 10, "hp " + p.getHealth());
        p.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        // Without resistance, 1000 damage is lethal, so the save keeps the player alive with at
        // least 30% of max health and turns on invulnerability.
        p.hurt(p.damageSources().generic(), 1000);
        assertTrue(p.isAlive());
        assertTrue(p.getHealth() >= p.getMaxHealth() * 0.3f);
        assertTrue(BloomingBladeAbilities.isWillToLiveInvulnerable(p));
    }

    @Test
    void thousandCutsFreezesThenCuts() {
        ServerPlayer p = select("blooming_blade");
        LivingEntity z = zombie();
        cast(7);
        assertTrue(onCooldown("thousand_cuts"));
        run("tick 60");
        assertTrue(BloomingBladeAbilities.isCutsFrozen(p));
        // By 170 ticks the freeze has given way to cuts, and the zombie is either hurt or dead.
        run("tick 110");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
    }
}
