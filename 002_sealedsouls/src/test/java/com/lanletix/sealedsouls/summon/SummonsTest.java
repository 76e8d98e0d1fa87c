/*
 * Exercises a Corpse Lord's summoned zombie in the running test game: its default Aggressive mode
 * and Passive mode, the summon wheel's attack order, its limited lifetime and immunity to its
 * owner, retaliation when the owner is hurt, and its undead reaction to poison and healing. raise
 * switches the character, refills mana, clears cooldowns and presses the ability, then asserts
 * that exactly one summon results. clearMobs runs after each test and discards every mob within 64
 * blocks of the player, summons included.
 */
package com.lanletix.sealedsouls.summon;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.Play;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.character.AbilityManager;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SummonControlPacket;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Corpse Lord's summoned undead, their modes, expiry and retaliation. */
class SummonsTest {

    /** A test leaves no mobs behind for the next, also when it fails. */
    @AfterEach
    void clearMobs() {
        TestGame.level().getEntitiesOfClass(Mob.class, player().getBoundingBox().inflate(64)).forEach(Entity::discard);
    }

    /** A Corpse Lord with no summons raises one zombie with Raise the Dead (hold X, release). */
    private static SummonedZombie raise() {
        Player p = player();
        // Summons left by an earlier test are discarded so the count after raising is exactly one.
        SummonManager.getSummons(p).forEach(Entity::discard);
        run("/sealedsouls setcharacter corpselord", "tick 20");
        AbilityManager.clearCooldowns(p);
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
        run("press key.sealedsouls.ability_1", "release key.sealedsouls.ability_1");
        assertEquals(1, SummonManager.getSummonCount(p));
        return (SummonedZombie) SummonManager.getSummons(p).iterator().next();
    }

    @Test
    void summonedZombieObeysPassiveAndListThenAttacksWhenAggressive() {
        SummonedZombie summon = raise();
        // A freshly raised summon lists as Aggressive.
        assertTrue(run("/summon list").contains("[chat]  - Player's Summoned Zombie: Aggressive"));
        assertEquals(player().getUUID(), summon.getOwnerUUID());

        String out = run("/summon passive", "/summon list");
        assertTrue(out.contains("[chat]  - Player's Summoned Zombie: Passive"), out);
        Mob enemy = Play.spawn("minecraft:zombie");
        // 60 ticks, three seconds at 20 ticks a second, give a passive summon time in which it
        // could have attacked.
        run("tick 60");
        assertNull(summon.getTarget());
        // Exact equality: the enemy took no damage at all.
        assertEquals(enemy.getMaxHealth(), enemy.getHealth());

        run("/summon aggressive", "tick 60");
        assertTrue(enemy.getHealth() < enemy.getMaxHealth());
    }

    @Test
    void wheelAttackOrderSendsSummonsAtTheMobLookedAt() {
        SummonedZombie summon = raise();
        summon.moveTo(3.5, 64.0, 0.5);
        run("/summon passive");
        Mob enemy = Play.spawn("minecraft:zombie");

        // Holding the menu key and clicking at screen point 170, 135 gives the attack order, as
        // the actionbar line checked next confirms.
        String out = run("press key.sealedsouls.summon_menu", "click 170 135", "release key.sealedsouls.summon_menu");

        assertTrue(out.contains("[actionbar] Summons attack Zombie!"), out);
        assertEquals(SummonManager.SummonMode.TARGET, SummonManager.getSummonMode(summon));
        assertEquals(enemy, summon.getTarget());
    }

    @Test
    void summonsExpireAndStayOutOfTheOwnersWay() {
        SummonedZombie summon = raise();
        assertEquals(summon.getMaxLifeTicks(), summon.getLifeTicks());
        // 40 seconds at 20 ticks a second is 800 ticks, the shortest lifetime accepted.
        assertTrue(summon.getMaxLifeTicks() >= 40 * 20);
        float health = summon.getHealth();
        // A hit from the owner leaves the summon's health unchanged.
        summon.hurt(player().damageSources().playerAttack(player()), 5.0F);
        assertEquals(health, summon.getHealth());

        // With 5 life ticks left, 10 ticks are enough for it to expire and drop out of the owner's
        // list.
        summon.setLifeTicks(5);
        run("tick 10");
        assertFalse(summon.isAlive());
        assertEquals(0, SummonManager.getSummonCount(player()));
        assertTrue(run("/summon list").contains("You have no summons."));
        // With no summons, /summon target answers with the same message as when nothing is looked
        // at.
        assertTrue(run("/summon target").contains("Look at a target first."));
    }

    @Test
    void ownerHurtMakesSummonsRetaliateUnlessTheyStayOrAreNeutral() {
        SummonedZombie summon = raise();
        Mob enemy = Play.spawn("minecraft:zombie");
        // The control packet sets the mode just as /summon stay would, and a STAY summon ignores
        // its owner being hurt.
        TestGame.printed(() -> PacketDistributor.sendToServer(new SummonControlPacket("stay")));
        assertEquals(SummonManager.SummonMode.STAY, SummonManager.getSummonMode(summon));
        player().hurt(player().damageSources().mobAttack(enemy), 1.0F);
        assertNull(summon.getTarget());

        // The 20 ticks let the player's post-hit invulnerability pass so that the next hit counts.
        run("tick 20", "/summon neutral");
        assertEquals(SummonManager.SummonMode.NEUTRAL, SummonManager.getSummonMode(summon));
        player().hurt(player().damageSources().mobAttack(enemy), 1.0F);
        assertNull(summon.getTarget(), "neutral summons attack nothing");

        run("tick 20");
        TestGame.printed(() -> PacketDistributor.sendToServer(new SummonControlPacket("defensive")));
        player().hurt(player().damageSources().mobAttack(enemy), 1.0F);
        assertEquals(enemy, summon.getTarget());
    }

    @Test
    void undeadSummonsTurnPoisonIntoRegenerationAndAreHurtByHealing() {
        SummonedZombie summon = raise();
        summon.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0));
        run("tick 30");
        assertFalse(summon.hasEffect(MobEffects.POISON));
        assertTrue(summon.hasEffect(MobEffects.REGENERATION));

        float health = summon.getHealth();
        summon.heal(4.0F);
        // Healing by 4 costs the undead summon 2 health instead.
        assertEquals(health - 2.0F, summon.getHealth(), 0.01F);
    }
}
