package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.entity.StormOrbEntity;
import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Play Thunderlord, and its storm orb. */
class ThunderlordTest {

    @Test
    void stormShieldStrikeChainDomeStepAndWrath() {
        ServerPlayer p = select("thunderlord");
        // 12 s is 240 ticks, plus one for the shield that select removed to return.
        run("tick 241");                                    // passive storm_shield: 6, back 12s after it is gone
        assertEquals(6, ShieldManager.getShieldAmount(p));
        // The second zombie stands off the look line, 2 blocks to the side and 5 ahead.
        LivingEntity first = zombie(), second = zombieAt(2.5, 5.5);

        fill(p);
        aimAt(p, first);
        cast(1);                                            // X lightning_strike: 6 magic on the aimed zombie
        assertTrue(first.getMaxHealth() - first.getHealth() >= 6);
        // 280 max mana less 30.
        assertEquals(280 - 30, mana());
        // 10 ticks for the first zombie's hurt time to run out.
        run("tick 10");
        float secondHealth = second.getHealth();
        cast(2);                                            // C chain_lightning: jumps on to the next zombie
        assertTrue(second.getHealth() < secondHealth);
        assertTrue(onCooldown("chain_lightning"));

        fill(p);
        // Both are 2 blocks from the player, inside the dome's radius 5.
        first.teleportTo(0.5, 64, 2.5);
        second.teleportTo(2.5, 64, 0.5);
        float health = first.getHealth();
        cast(4);                                            // G storm_dome: 3 magic a second inside radius 5
        // 25 ticks covers at least one one-second pulse.
        run("tick 25");
        assertTrue(first.getHealth() < health);

        // aimAt turned the player; facing +Z again, the 10-block dash ends at 0.5 + 10 = 10.5.
        p.setXRot(0);
        p.setYRot(0);
        cast(5);                                            // B storm_step: a 10-block bolt dash, one of 3 charges
        assertEquals(10.5, p.getZ(), 0.01);
        // 3 charges less the one used, read from the client player's data.
        assertEquals(2, ClientCharacterData.getStormStepCharges(client().player.getUUID()));

        fill(p);
        double y = p.getY();
        cast(7);                                            // Z wrath_of_heavens: hover unseen, bolts all around
        run("tick 40");
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        assertTrue(p.getY() > y + 3);
        assertTrue(first.isDeadOrDying() || first.getHealth() < health - 3);
        assertTrue(onCooldown("wrath_of_heavens"));
    }

    @Test
    void stormOrbFliesAndHurtsASpawnedZombie() {
        ServerPlayer p = select("thunderlord");
        LivingEntity zombie = zombieAt(0.5, 12.5);

        cast(3);                                            // V storm_orb: flies straight at 0.6 blocks a tick
        // 280 max mana less 70.
        assertEquals(280 - 70, mana());
        assertEquals(1, count(StormOrbEntity.class));
        // 5 ticks at 0.6 a tick is 3 blocks, short of the zombie 12 blocks away, so it is unhurt
        // yet.
        run("tick 5");
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        // Up to 40 more ticks, stopping as soon as the orb is gone.
        for (int i = 0; i < 40 && count(StormOrbEntity.class) > 0; i++) run("tick");
        assertEquals(0, count(StormOrbEntity.class));       // burst on the zombie
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() >= 7, "zap 3.5 and blast 7");
    }
}
