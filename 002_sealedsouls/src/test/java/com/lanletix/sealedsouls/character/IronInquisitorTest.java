/*
 * Exercises Iron Inquisitor's kit against freshly spawned zombies: Sweeping Strike charges, the
 * blocking shield, the spear, chain and blades, and Judgment. Each test starts from Play.select
 * with full mana and clear cooldowns. Inside a test the order matters, because later steps rely on
 * the mana refill, home reset and zombie swap done before them. Where the exact cost is known,
 * Play.assertSpent checks mana and allows up to 2 points of regeneration.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Iron Inquisitor. */
class IronInquisitorTest {

    @Test
    void sweepingStrikeSpendsChargesAndManaPerHitAndCurses() {
        ServerPlayer p = select("ironinquisitor");
        LivingEntity z = zombie();
        int max = mana();
        // Three casts empty the charges, with the zombie put back 2 blocks ahead each time. The
        // asserts below allow for the zombie dying before the third cast.
        for (int i = 0; i < 3; i++) {
            z.teleportTo(0.5, 64, 2.5);
            cast(1);
            run("tick 3");
        }
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive());
        assertTrue(IronInquisitorAbilities.getCurseStacks(z) > 0 || !z.isAlive());
        assertEquals(0, ClientCharacterData.getSweepCharges(p.getUUID()));
        // Three hits at 10 mana each is 30; the bound of 28 leaves room for regeneration during
        // the ticks run between casts.
        assertTrue(max - mana() >= 28, "10 mana a hit");
        String out = cast(1);
        assertTrue(out.contains("No Sweeping Strike charges."), out);
        run("tick 70");
        assertTrue(ClientCharacterData.getSweepCharges(p.getUUID()) >= 1, "charges come back");
    }

    @Test
    void blockShieldsAndPunishesMeleeAttackers() {
        ServerPlayer p = select("ironinquisitor");
        LivingEntity z = zombie();
        int max = mana();
        cast(2);
        assertTrue(IronInquisitorAbilities.isBlocking(p));
        assertSpent(max, 40);
        assertTrue(PlayerSessionData.getShieldAmount(p) >= 18);
        p.hurt(p.damageSources().mobAttack(z), 3);
        // 3 damage against a shield of at least 18 leaves health at max.
        assertEquals(p.getMaxHealth(), p.getHealth(), "shield took it");
        // Resetting the hurt-immunity window keeps the 30-damage hit from being cut down by the 3
        // just taken.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().mobAttack(z), 30);
        // Unshielded, health would end at max minus 30; requiring more than 10 above that shows
        // the shield took part of the hit.
        assertTrue(p.getHealth() > p.getMaxHealth() - 30 + 10, "shield took part");
        assertTrue(z.getHealth() < z.getMaxHealth(), "attacker punished");
        assertEquals(1, IronInquisitorAbilities.getCurseStacks(z));
    }

    @Test
    void spearChainBladesAndJudgment() {
        ServerPlayer p = select("ironinquisitor");
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 9.5);
        cast(3);
        // At 0.6 blocks a tick, 20 ticks covers 12 blocks, enough to reach the zombie 9 blocks
        // ahead of spawn.
        run("tick 20"); // 0.6 blocks a tick
        // the hit (8) and at once the arrival (12), less the zombie's armour; the hurt cooldown may not eat the second
        float dealt = z.getMaxHealth() - z.getHealth();
        assertTrue(dealt > 16, "spear hit and arrival: " + dealt);
        assertTrue(onCooldown("justice_spear"));

        z.discard();
        z = zombie();
        z.teleportTo(0.5, 64, 9.5);
        home(p);
        cast(4);
        assertTrue(z.getHealth() < z.getMaxHealth(), "chain hit");
        assertTrue(IronInquisitorAbilities.isStunned(z));
        run("tick 10");
        assertTrue(z.getZ() < 8, "pulled: " + z.getZ());

        z.discard();
        home(p);
        fill(p);
        z = zombie(); // 3 blocks in front: only a blade on the front of its orbit reaches it
        cast(5);
        run("tick 30");
        assertTrue(z.getHealth() < z.getMaxHealth(), "blades hit");

        fill(p);
        int before = mana();
        cast(7);
        assertTrue(IronInquisitorAbilities.isJudgment(p));
        assertSpent(before, 130);
        // Clearing cooldowns lets the blades be recast at once. The mana check then shows Judgment
        // makes them free, within 2 points of regeneration.
        PlayerSessionData.clearCooldowns(p);
        before = mana();
        cast(5);
        assertTrue(mana() >= before - 2, "blades free during judgment");
    }
}
