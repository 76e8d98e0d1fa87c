/*
 * Drives the Vulcan character through its abilities in the shared test game and checks what each
 * one does to the player, to mana and to nearby zombies. Each test picks the character with
 * select, casts by slot number with cast and moves time on with run("tick N"). Mana assertions
 * count down from 320, and fill(p) comes before each cast whose exact cost is then checked.
 * Projectiles are watched tick by tick through count, so a test can tell both that they existed
 * and that they were gone by the end.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.entity.VolcanoEntity;
import com.lanletix.sealedsouls.entity.VolcanoRockEntity;
import com.lanletix.sealedsouls.shield.ShieldManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.SmallFireball;

import org.junit.jupiter.api.Test;

/** Play Vulcan, and Volcanic Wrath's rocks. */
class VulcanTest {

    @Test
    void fireShieldBreathToggleStrideAndMeteorRain() {
        ServerPlayer p = select("vulcan");
        run("tick 201");                                    // passive fire_shield: 4, back 10s after it is gone
        assertEquals(4, ShieldManager.getShieldAmount(p));
        LivingEntity zombie = zombie();

        fill(p);
        // Taken before Hellish Breath is on, so the later check can show ashen_fury raising speed
        // above this baseline.
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        cast(1);                                            // X hellish_breath on: 30, then upkeep each second
        assertTrue(VulcanAbilities.isHellishBreathActive(p));
        assertEquals(320 - 30, mana());
        run("tick 20");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertTrue(VulcanAbilities.isBurning(zombie));
        assertTrue(mana() < 320 - 30);
        // Read after the upkeep has been paid, so the check after toggling off shows that turning
        // it off took nothing, with regeneration allowed by using >=.
        int mana = mana();
        cast(1);                                            // X again: off, free
        assertFalse(VulcanAbilities.isHellishBreathActive(p));
        assertTrue(mana() >= mana);
        run("tick 5");                                      // passive ashen_fury: faster near a burning enemy
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > speed);

        fill(p);
        // A fresh zombie at full health, because the first one was already hurt and burned by the
        // breath, which would make the damage check prove nothing.
        zombie = zombie();
        cast(2);                                            // C fiery_stride: 6 blocks ahead, a blast on arrival
        assertEquals(6.5, p.getZ(), 0.01);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertEquals(320 - 50, mana());

        fill(p);
        // A pitch of 30 looks downward, so the aim lands on ground in front of the player.
        p.setXRot(30);                                      // Z meteor_rain around the aimed ground
        cast(7);
        // Keeps the highest fireball count seen over 140 ticks, since the count returns to zero
        // once they land and the final value alone cannot show any fell.
        long fallen = 0;
        for (int i = 0; i < 140; i++) {
            run("tick");
            fallen = Math.max(fallen, count(SmallFireball.class));
        }
        assertTrue(fallen > 0);
        assertEquals(0, count(SmallFireball.class));        // all landed
        // The 10 of tolerance around 20 left covers mana that changes between the cast and the end
        // of the loop.
        assertEquals(320 - 300, mana(), 10);
        assertTrue(onCooldown("meteor_rain"));
    }

    @Test
    void volcanicWrathLobsRocksThatLandAndHurt() {
        ServerPlayer p = select("vulcan");
        LivingEntity zombie = zombieAt(0.5, 12.5);

        cast(4);                                            // G volcanic_wrath: a volcano 3 blocks ahead
        run("tick 5");
        assertEquals(1, count(VolcanoEntity.class));
        assertEquals(320 - 120, mana());
        boolean flew = false;
        // Stops at the first tick the zombie loses health, or after 80 ticks; flew records whether
        // a rock was ever in the air on the way.
        for (int i = 0; i < 80 && zombie.getHealth() == zombie.getMaxHealth(); i++) {
            run("tick");
            flew |= count(VolcanoRockEntity.class) > 0;
        }
        assertTrue(flew);
        // A drop of exactly 4 with a 0.01 tolerance means one rock hit, not several.
        assertEquals(zombie.getMaxHealth() - 4, zombie.getHealth(), 0.01);
        assertTrue(VulcanAbilities.isBurning(zombie));
        assertEquals(0, count(VolcanoRockEntity.class));
    }
}
