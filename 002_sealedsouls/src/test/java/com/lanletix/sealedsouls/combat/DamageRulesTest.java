/*
 * Sends hits of known size at players and mobs and checks what is left of shields and health
 * afterwards. Resistance cuts a hit first. The ability shield absorbs what remains, then the stat
 * shield, then health. Crits multiply by 1.5 plus crit damage, and a levelled witch hits harder
 * than a zombie at the same level. Each test starts from fresh(), which gives a character at base
 * level with full health and mana and no cooldowns.
 */
package com.lanletix.sealedsouls.combat;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.Play;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.character.AbilityManager;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

/** Resistances, ability and stat shields, crits, caster mobs. */
class DamageRulesTest {

    private static Player fresh(String character) {
        // The level reset and ticks put the character's base stats in place before health and mana
        // are filled.
        run("/sealedsouls setcharacter " + character, "/sealedsouls levelsystem reset", "tick 20");
        Player p = player();
        p.setHealth(p.getMaxHealth());
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        AbilityManager.clearCooldowns(p);
        return p;
    }

    @Test
    void glacierShieldTakesAHitBeforeHealth() {
        Player p = fresh("frostfury");
        run("press key.sealedsouls.ability_2", "release key.sealedsouls.ability_2");
        assertEquals(12, ShieldManager.getShieldAmount(p));
        Mob zombie = Play.spawn("minecraft:zombie");
        float health = p.getHealth();

        // The 10-point hit comes off the 12-point shield, leaving 2, and health is untouched.
        p.hurt(p.damageSources().mobAttack(zombie), 10.0F);

        assertEquals(2, ShieldManager.getShieldAmount(p));
        assertEquals(health, p.getHealth());
    }

    @Test
    void resistanceFirstThenAbilityShieldThenStatShieldThenHealth() {
        Player p = fresh("frostfury");
        run("press key.sealedsouls.ability_2", "release key.sealedsouls.ability_2");
        float health = p.getHealth();
        PlayerStatsData.setPhysicalResistance(p, 0.5);
        PlayerStatsData.setMaxShield(p, 5);
        PlayerStatsData.setCurrentShield(p, 5);

        // Half physical resistance makes 20 into 10, which the ability shield absorbs from 12 down
        // to 2, so the stat shield and health stay whole.
        p.hurt(p.damageSources().generic(), 20.0F);
        assertEquals(2, ShieldManager.getShieldAmount(p));
        assertEquals(5, PlayerStatsData.getCurrentShield(p));
        assertEquals(health, p.getHealth());

        // The next 10 takes the ability shield's 2 and the stat shield's 5, and the remaining 3
        // comes off health.
        p.hurt(p.damageSources().generic(), 20.0F);
        assertEquals(0, ShieldManager.getShieldAmount(p));
        assertEquals(0, PlayerStatsData.getCurrentShield(p));
        assertEquals(health - 3.0F, p.getHealth(), 0.01F);

        // Eleven ticks bring the vanilla hurt cooldown from the last hit past its half-way point,
        // so the next hit counts in full.
        run("tick 11");
        PlayerStatsData.setMagicResistance(p, 0.75);
        // 0.75 magic resistance leaves 2 of 8, for a total loss of 5.
        p.hurt(p.damageSources().magic(), 8.0F);
        assertEquals(health - 5.0F, p.getHealth(), 0.01F);
    }

    @Test
    void critMultipliesByOneAndAHalfPlusCritDamage() {
        Player p = fresh("corpselord");
        Mob fox = Play.spawn("minecraft:fox");
        PlayerStatsData.setCritChance(p, 1.0);
        PlayerStatsData.setCritDamage(p, 0.5);
        float before = fox.getHealth();
        // Crit chance 1 forces a crit: 1.5 + 0.5 = 2, so 4 becomes 8 and the message shows x2.00.
        String out = TestGame.printed(() -> fox.hurt(p.damageSources().playerAttack(p), 4.0F));
        assertEquals(8.0F, before - fox.getHealth(), 0.01F);
        assertTrue(out.contains("Critical hit! x2.00"), out);

        Mob other = Play.spawn("minecraft:fox");
        // A second fox with crit chance 0 takes the plain 4.
        PlayerStatsData.setCritChance(p, 0.0);
        before = other.getHealth();
        other.hurt(p.damageSources().playerAttack(p), 4.0F);
        assertEquals(4.0F, before - other.getHealth(), 0.01F);
    }

    @Test
    void casterMobsHitHarderByTheirLevel() {
        Player p = fresh("windwing");
        Mob witch = Play.spawn("minecraft:witch");
        Mob zombie = Play.spawn("minecraft:zombie");
        // Both mobs at level 20 land the same 5-point hit: the witch deals 7, the zombie 5, so
        // only the caster gets the level bonus.
        MobLevelManager.applyLevel(witch, 20);
        MobLevelManager.applyLevel(zombie, 20);

        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(witch), 5.0F);
        assertEquals(7.0F, health - p.getHealth(), 0.01F);
        run("tick 11");
        health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(zombie), 5.0F);
        assertEquals(5.0F, health - p.getHealth(), 0.01F);
    }
}
