/*
 * Tests the shared cast rules through real key casts on a test server: mana is checked before
 * anything happens, a cast starts a cooldown that refuses later casts without spending, cooldown
 * reduction scales the tick count, and fireball charges run out and come back over time. Each test
 * changes a player's stats directly and then reads them back from both the server and the synced
 * client copy.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The rules every cast rests on (AbilityManager): mana, cooldowns, charges. */
class AbilityRulesTest {

    @Test
    void aCastNeedsTheManaAndIsRefusedAgainWhileOnCooldown() {
        ServerPlayer p = select("moonpriest");
        UUID id = client().player.getUUID();
        p.setHealth(10);
        PlayerStatsData.setCurrentMana(p, 10);
        // The refusal message reports both numbers, and the asserts after it check that no mana is
        // spent, no heal happens and no cooldown starts.
        assertTrue(cast(1).contains("Not enough mana: 32 needed, 10 available."));
        assertEquals(10, mana());
        assertEquals(10, p.getHealth(), 0.01);
        assertFalse(onCooldown("moon_heal"));

        fill(p);
        cast(1);
        // After fill, 300 mana minus the 32 cost leaves 268, and health goes from 10 to 18.
        assertEquals(300 - 32, mana());
        assertEquals(18, p.getHealth(), 0.01);
        assertTrue(ClientCharacterData.isOnCooldown(id, "moon_heal", client().level.getGameTime()));
        p.setHealth(10);
        cast(1);                                            // on cooldown: nothing happens, nothing is spent
        assertEquals(300 - 32, mana());
        assertEquals(10, p.getHealth(), 0.01);
        run("tick 140");                                    // 7s later it casts again
        cast(1);
        // The 10 tolerance allows for mana regenerating during the 140 ticks.
        assertEquals(300 - 64, mana(), 10);
        assertTrue(p.getHealth() >= 18);

        PlayerSessionData.clearCooldowns(p);
        // At 20 ticks a second, 7s is 140 ticks, and 140 × 0.9 = 126 ticks, within 2.
        PlayerStatsData.setCooldownReduction(p, 0.1);       // 10% off 7s is 6.3s, not a whole 6s
        long before = p.level().getGameTime();
        cast(1);
        assertEquals(126, PlayerSessionData.getCooldown(p, "moon_heal") - before, 2);
    }

    @Test
    void fireballChargesDepleteAndRechargeOneEverySixSeconds() {
        ServerPlayer p = select("vulcan");
        UUID id = client().player.getUUID();
        LivingEntity zombie = zombieAt(0.5, 8.5);
        for (int i = 0; i < 3; i++) cast(3);                // V fireball: 3 charges, 15 mana each
        // Three casts at 15 each: 320 − 45 = 275.
        assertEquals(320 - 45, mana());
        run("tick 5");                                      // they fly from the eye and burst on the zombie
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() >= 5);
        assertTrue(VulcanAbilities.isBurning(zombie));
        assertEquals(0, ClientCharacterData.getFireballCharges(id));
        assertTrue(cast(3).contains("No fireball charges."));
        assertEquals(320 - 45, mana(), 1);
        // 140 ticks is 7s, past the six-second recharge, and both the server and client counts
        // show exactly one charge.
        run("tick 140");                                    // regen is checked once a second
        assertEquals(1, VulcanAbilities.getFireballCharges(p));
        assertEquals(1, ClientCharacterData.getFireballCharges(id));
    }
}
