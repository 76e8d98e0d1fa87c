/*
 * Plays Nightwhisper through one fight against a zombie, checking mana, effects, attack damage and
 * the number of IllusionEntity copies within 64 blocks. Play.fill restores mana before each later
 * cast, so each expected value counts down from 250. The copy made by the first cast must still
 * exist at the ultimate, which merges it for the extra damage.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.entity.IllusionEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** Play Nightwhisper. */
class NightwhisperTest {

    @Test
    void illusionDreamEaterToggleNightmareZoneAndFormMergingTheCopy() {
        ServerPlayer p = select("nightwhisper");
        LivingEntity zombie = zombie();

        cast(1);                                            // X mind_illusion: a copy beside the player
        assertEquals(1, count(IllusionEntity.class));
        assertEquals(250 - 150, mana());
        assertTrue(onCooldown("mind_illusion"));

        fill(p);
        cast(2);                                            // C dream_eater on: 50 + 42 upkeep, intangible
        assertTrue(NightwhisperAbilities.isDreamEaterActive(p));
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        assertEquals(250 - 50 - 42, mana());
        // Mana is read after the toggle-on, so the second press can be shown to cost nothing.
        int mana = mana();
        float health = zombie.getHealth();
        cast(2);                                            // C again: free exit, a burst around the player
        assertFalse(NightwhisperAbilities.isDreamEaterActive(p));
        assertEquals(mana, mana());
        assertTrue(health - zombie.getHealth() > 4);

        fill(p);
        health = zombie.getHealth();
        cast(3);                                            // V nightmare_zone: 3 every 2s and blindness
        run("tick 40");
        // One 3-damage tick lands in the 40 ticks and is raised by 25%: 3 × 1.25 = 3.75.
        assertEquals(3 * 1.25, health - zombie.getHealth(), 0.01); // passive phantom_pain: +25% while unseen
        assertTrue(zombie.hasEffect(MobEffects.BLINDNESS));
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));

        fill(p);
        double attack = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        cast(7);                                            // Z nightmare_form: +4 damage, +2 for the merged copy
        assertEquals(attack + 6, p.getAttributeValue(Attributes.ATTACK_DAMAGE), 0.001);
        // The +6 holds only while the copy from mind_illusion exists; a count of 0 afterwards
        // shows the form used it up.
        assertEquals(0, count(IllusionEntity.class));
        assertTrue(onCooldown("nightmare_form"));
    }
}
