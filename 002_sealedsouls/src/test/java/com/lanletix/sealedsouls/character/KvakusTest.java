/*
 * Plays Kvakus through the test game: the card, one test per ability group and the rain passive.
 * Each test casts with Play.cast and checks damage on zombies, mana through Play.assertSpent and
 * server cooldowns. For Toxic Slime it also checks the client's cooldown copy at the client
 * level's game time. The swamp test changes the weather and restores it in a finally block, so a
 * failure cannot leave rain on for later tests.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Kvakus. */
class KvakusTest {

    @Test
    void selectPrintsCard() {
        String out = run("/sealedsouls setcharacter kvakus");
        assertTrue(out.contains("Toxic Slime") && out.contains("Tadpole Swarm"), out);
    }

    @Test
    void toxicSlimeHurtsSlowsAndPoisonsSpendingManaAndCooldown() {
        ServerPlayer p = select("kvakus");
        LivingEntity z = zombie();
        int max = mana();
        cast(1);
        float afterHit = z.getHealth();
        assertTrue(afterHit < z.getMaxHealth(), "slime hit");
        assertTrue(z.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertSpent(max, 25);
        assertTrue(onCooldown("toxic_slime"));
        // The client keeps its own cooldown copy. It is checked against the client level's game
        // time, not the server's.
        assertTrue(ClientCharacterData.isOnCooldown(p.getUUID(), "toxic_slime", TestGame.client().level.getGameTime()));
        run("tick 41");
        assertTrue(z.getHealth() < afterHit, "poison ticks");
        int before = mana();
        cast(1);
        // A cast on cooldown spends nothing and regeneration can only raise mana, so mana must not
        // drop below the value read before.
        assertTrue(mana() >= before, "no second cast on cooldown");
    }

    @Test
    void tonguePullsLeapLandsFeastAndTadpolesBite() {
        select("kvakus");
        int max = mana();
        String out = cast(2);
        // With no zombie spawned, the tongue finds no target. The refusal shows on the action bar,
        // and neither mana nor the cooldown is spent.
        assertTrue(out.contains("[actionbar] No target"), out);
        assertEquals(max, mana());
        assertFalse(onCooldown("tongue_hook"));
        LivingEntity z = zombie();
        z.teleportTo(0.5, 64, 8.5);
        cast(2);
        assertTrue(z.getHealth() < z.getMaxHealth(), "tongue hit");
        run("tick 12");
        // The zombie started 8 blocks ahead of spawn, so a z under 6 shows it was dragged toward
        // the player.
        assertTrue(z.getZ() < 6, "pulled: " + z.getZ());

        float h = z.getHealth();
        z.teleportTo(0.5, 64, 11);
        cast(3);
        run("tick 30");
        assertTrue(z.getHealth() < h, "leap landing hit");

        // Reselecting removes all mobs, refills mana, clears cooldowns and sends the player home,
        // so each remaining ability starts from the same state.
        select("kvakus");
        z = zombie();
        h = z.getHealth();
        cast(5);
        run("tick 25");
        assertTrue(z.getHealth() < h, "feast bites");
        assertTrue(onCooldown("giant_feast"));

        select("kvakus");
        z = zombie();
        h = z.getHealth();
        cast(7);
        run("tick 30");
        assertTrue(z.getHealth() < h, "tadpoles bite");
        assertTrue(onCooldown("tadpole_swarm"));
    }

    @Test
    void toadShieldTogglesAbsorbsAndScrollSetsStrength() {
        ServerPlayer p = select("kvakus");
        int max = mana();
        cast(4);
        assertTrue(KvakusAbilities.isShieldActive(p));
        assertEquals(8, PlayerSessionData.getShieldAmount(p));
        assertSpent(max, 20);
        // One scroll step while the shield is up, then 41 ticks, raises the shield from 8 to 12.
        run("scroll 1", "tick 41");
        assertEquals(12, PlayerSessionData.getShieldAmount(p));
        // The 12-point shield fully absorbs 4 generic damage, leaving health at max.
        p.hurt(p.damageSources().generic(), 4);
        assertEquals(p.getMaxHealth(), p.getHealth(), "shield absorbed");
        run("tick 60");
        cast(4);
        assertFalse(KvakusAbilities.isShieldActive(p));
        assertEquals(0, PlayerSessionData.getShieldAmount(p));
    }

    @Test
    void swampSkinRegeneratesManaFasterInRain() {
        ServerPlayer p = select("kvakus");
        // Both runs start at 0 mana and last 200 ticks, so rain is the only difference between the
        // two readings.
        PlayerStatsData.setCurrentMana(p, 0);
        run("tick 200");
        int dry = mana();
        PlayerStatsData.setCurrentMana(p, 0);
        TestGame.level().setRaining(true);
        try {
            run("tick 200");
        } finally {
            TestGame.level().setRaining(false);
        }
        assertTrue(KvakusAbilities.hasSwampSkinBonus(p));
        assertTrue(mana() > dry, dry + " vs " + mana());
    }
}
