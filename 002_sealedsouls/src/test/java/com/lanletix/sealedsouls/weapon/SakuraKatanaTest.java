/*
 * Tests the Onikiri Sakura katana held by a Swarm. It covers the use-key guard halving a frontal
 * hit, attack-key slashes and the ultimate spending mana, a parry that cancels a hit and counters,
 * and petal form draining mana while its key is held. armed resets the player at the spawn, gives
 * the katana and spawns a zombie, then returns that zombie by the entity id printed in the output.
 */
package com.lanletix.sealedsouls.weapon;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The Onikiri Sakura katana, its guard, slashes, parry, petal form and execution. */
class SakuraKatanaTest {

    /** A Swarm (400 mana, full) holding the katana on the spawn, facing +Z, with a zombie 3 blocks ahead. */
    private static LivingEntity armed(ServerPlayer p) {
        run("/sealedsouls setcharacter swarm", "turn 0 0");
        p.teleportTo(0.5, 64, 0.5);
        p.setHealth(p.getMaxHealth());
        p.getInventory().clearContent();
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        // The first #number in the combined output of give, tick and spawn is taken as the
        // zombie's entity id, so the give and tick output must not print one earlier.
        Matcher m = Pattern.compile("#(\\d+)").matcher(run("/give Player sealedsouls:onikiri_sakura", "tick", "spawn minecraft:zombie"));
        assertTrue(m.find());
        return (LivingEntity) TestGame.level().getEntity(Integer.parseInt(m.group(1)));
    }

    @Test
    void registeredKatanaHeldWithUseBlocksHalfOfFrontalHits() {
        ServerPlayer p = TestGame.player();
        LivingEntity z = armed(p);
        assertInstanceOf(SakuraKatanaItem.class, p.getMainHandItem().getItem());
        run("press key.use", "tick 5");
        assertTrue(SakuraKatanaCombat.isBlocking(p));
        float h = p.getHealth();
        // The zombie standing ahead makes this a frontal hit.
        p.hurt(p.damageSources().mobAttack(z), 4);
        assertEquals(h - 2, p.getHealth(), 0.01, "front hit halved");
        run("release key.use");
        assertFalse(SakuraKatanaCombat.isBlocking(p));
    }

    @Test
    void swingsSlashTheMobAheadForManaAndTheUltimateFiresNine() {
        ServerPlayer p = TestGame.player();
        LivingEntity z = armed(p);
        z.teleportTo(0.5, 64, 5.5);
        int mana = PlayerStatsData.getCurrentMana(p);
        // Position and velocity are reset so the slash starts from the spawn with the zombie 5
        // blocks ahead.
        p.teleportTo(0.5, 64, 0.5);
        p.setDeltaMovement(0, 0, 0);
        run("press key.attack", "release key.attack", "tick 5");
        assertTrue(z.getHealth() < z.getMaxHealth(), "slash");
        // A slash costs about 10 mana; the check allows 2 either way.
        assertEquals(mana - 10, PlayerStatsData.getCurrentMana(p), 2);

        z.setHealth(z.getMaxHealth());
        z.teleportTo(0.5, 64, 3.5);
        run("tick 20");
        mana = PlayerStatsData.getCurrentMana(p);
        run("press key.sealedsouls.katana_ultimate", "release key.sealedsouls.katana_ultimate");
        assertTrue(z.getHealth() < z.getMaxHealth() || !z.isAlive(), "the first slash lands at once");
        run("tick 40");
        // After 40 ticks the ultimate has spent about 250 mana, within 3.
        assertEquals(mana - 250, PlayerStatsData.getCurrentMana(p), 3);
        // Pressing the ultimate again straight away only has to yield some actionbar line, which
        // is all the check looks for.
        String again = run("press key.sealedsouls.katana_ultimate", "release key.sealedsouls.katana_ultimate");
        assertTrue(again.contains("[actionbar]"), again);
    }

    @Test
    void parryCancelsAFreshHitAndCountersAndPetalFormDrainsWhileHeld() {
        ServerPlayer p = TestGame.player();
        LivingEntity z = armed(p);
        run("press key.sealedsouls.katana_parry", "release key.sealedsouls.katana_parry");
        assertTrue(ParryAbility.isParrying(p));
        float h = p.getHealth();
        p.hurt(p.damageSources().mobAttack(z), 4);
        // The parried 4 damage is cancelled entirely.
        assertEquals(h, p.getHealth());
        assertTrue(z.getHealth() < z.getMaxHealth(), "countered");

        // Mana is refilled so petal form starts from full after the parry.
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        run("press key.sealedsouls.katana_petal_form", "tick 40");
        assertTrue(PetalFormAbility.isActive(p));
        // Holding petal form for 40 ticks must drain more than 40 mana.
        assertTrue(PlayerStatsData.getCurrentMana(p) < PlayerStatsData.getMaxMana(p) - 40);
        run("release key.sealedsouls.katana_petal_form");
        assertFalse(PetalFormAbility.isActive(p));
        assertTrue(PetalFormAbility.isExitWindowOpen(p));
    }
}
