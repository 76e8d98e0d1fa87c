/*
 * Checks that targeting spares allies but hits everyone else. The allies are a teammate, a
 * clanmate, the player and the player's own summon; strangers and hostile mobs get hit. It covers
 * an area ultimate, the attack target filter under each summon-control target mode, and direct
 * hits between clanmates. All tests share the players joined once in alliesJoin and reset their
 * health through named().
 */
package com.lanletix.sealedsouls.combat;

import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.Play;
import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.character.AbilityManager;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SummonControlPacket;
import com.lanletix.sealedsouls.summon.SummonManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Abilities and clans spare allies (teammates, clanmates, own summons), not strangers. */
class AlliesTest {

    @BeforeAll
    static void alliesJoin() {
        // Mate joins the player's team Red and Kin joins the clan Oak, while Rival joins neither.
        // This gives every test one teammate, one clanmate and one stranger.
        run("join Mate", "join Kin", "join Rival",
                "/sealedsouls team create Red", "/sealedsouls team invite Mate", "as Mate /sealedsouls team accept",
                "/sealedsouls clan create Oak", "/sealedsouls clan invite Kin", "as Kin /sealedsouls clan accept");
    }

    private static ServerPlayer named(String name) {
        // Restores full health, so hurt() afterwards shows only the test's own damage.
        ServerPlayer p = TestGame.player(name);
        p.setHealth(p.getMaxHealth());
        return p;
    }

    private static boolean hurt(LivingEntity e) {
        // Any health below max counts, so even a fraction of a point on a spared ally fails.
        return e.getHealth() < e.getMaxHealth();
    }

    @Test
    void icePrisonSparesTeammateClanmateAndOwnSummonButHitsStrangers() {
        run("/sealedsouls setcharacter frostfury", "tick 20");
        Player p = player();
        ServerPlayer mate = named("Mate"), kin = named("Kin"), rival = named("Rival");
        Mob enemy = Play.spawn("minecraft:zombie");
        SummonedZombie own = Play.spawn("sealedsouls:summoned_zombie");
        // Registers this zombie as the player's summon so it can be told apart from the plain
        // zombie spawned above.
        SummonManager.addSummon(p, own, 60, 1);
        // Cleared cooldowns and full mana make sure the ultimate fires.
        AbilityManager.clearCooldowns(p);
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));

        run("press key.sealedsouls.ability_ultimate", "release key.sealedsouls.ability_ultimate", "tick 20");

        assertTrue(hurt(enemy));
        assertTrue(hurt(rival));
        assertFalse(hurt(mate));
        assertFalse(hurt(kin));
        assertFalse(hurt(own));
        // Removes both mobs so later tests in this class don't find them.
        enemy.discard();
        SummonManager.removeSummonDirect(own);
    }

    @Test
    void filterSkipsAlliesAndFollowsTheTargetMode() {
        Player p = player();
        Mob fox = Play.spawn("minecraft:fox");
        Mob zombie = Play.spawn("minecraft:zombie");
        // With the mode as the class leaves it, the filter skips the teammate, clanmate, self and
        // fox, but not Rival or the zombie.
        assertTrue(AttackTargetFilter.shouldSkip(p, TestGame.player("Mate")));
        assertTrue(AttackTargetFilter.shouldSkip(p, TestGame.player("Kin")));
        assertTrue(AttackTargetFilter.shouldSkip(p, p));
        assertFalse(AttackTargetFilter.shouldSkip(p, TestGame.player("Rival")));
        assertFalse(AttackTargetFilter.shouldSkip(p, zombie));
        assertTrue(AttackTargetFilter.shouldSkip(p, fox));

        // Mode changes go through the same summon control packet a client sends; "all" stops
        // sparing the fox.
        TestGame.printed(() -> PacketDistributor.sendToServer(new SummonControlPacket("target_filter_all")));
        assertFalse(AttackTargetFilter.shouldSkip(p, fox));
        TestGame.printed(() -> PacketDistributor.sendToServer(new SummonControlPacket("target_filter_players")));
        assertTrue(AttackTargetFilter.shouldSkip(p, zombie));
        assertFalse(AttackTargetFilter.shouldSkip(p, TestGame.player("Rival")));
        // Sets neutral_up again, so later tests do not inherit the players-only mode.
        TestGame.printed(() -> PacketDistributor.sendToServer(new SummonControlPacket("target_filter_neutral_up")));
        fox.discard();
        zombie.discard();
    }

    @Test
    void clanmatesCannotHurtEachOtherButStrangersCan() {
        run("tick 20");
        ServerPlayer p = named("Player"), kin = named("Kin"), rival = named("Rival");
        // The two clanmates hit each other for 4 and neither loses health, while Rival, a
        // stranger, takes the same hit.
        p.hurt(kin.damageSources().playerAttack(kin), 4.0F);
        kin.hurt(p.damageSources().playerAttack(p), 4.0F);
        assertFalse(hurt(p));
        assertFalse(hurt(kin));
        rival.hurt(p.damageSources().playerAttack(p), 4.0F);
        assertTrue(hurt(rival));
    }
}
