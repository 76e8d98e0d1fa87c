/*
 * Tests Hsin, who is only reachable by command, by checking the Answer combo, the Heaven transform
 * and the fox form through casts and the synced client state. Answer hits advance a stage counter
 * and fill a gauge to 100, and Heaven needs that full gauge before it switches to the illumining
 * form. In that form slot 1 spends illumination, and the maximum stage drops from 4 to 3. The fox
 * form ends on the next accepted cast but stays through a cast refused by a stun.
 */
package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;
import static com.lanletix.sealedsouls.character.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Hsin (hidden from the selection screen, picked by command). */
class HsinTest {

    @Test
    void answerHurtsAdvancesComboFillsGaugeAndSyncsClient() {
        // The command output is a character card that lists ability names.
        String card = run("/sealedsouls setcharacter hsin");
        assertTrue(card.contains("Answer") && card.contains("Dominion"), card);
        select("hsin");
        LivingEntity z = zombie();
        String out = cast(1);
        // The cast output logs the outgoing state packet, which shows the client was updated.
        assertTrue(out.contains("sealedsouls:sync_hsin_state -> client"), out);
        assertTrue(z.getHealth() < z.getMaxHealth());
        assertEquals(1, ClientCharacterData.getHsinStage());
        // One hit puts the combo at stage 1 and the gauge at 6.
        assertEquals(6, ClientCharacterData.getHsinAnswer());
        assertEquals(4, ClientCharacterData.getHsinMaxStage());
        assertFalse(onCooldown("hsin_answer"));
    }

    @Test
    void heavenNeedsFullGaugeThenIlluminingSwitchesAnswerToCommand() {
        ServerPlayer p = select("hsin");
        LivingEntity z = zombie();
        assertTrue(cast(2).contains("The Answer gauge is not full."));
        assertFalse(HsinAbilities.isIllumining(p));
        // Each pass restores the zombie and moves it back within reach, for at most 20 hits.
        for (int i = 0; i < 20 && ClientCharacterData.getHsinAnswer() < 100; i++) {
            z.setHealth(z.getMaxHealth());
            z.teleportTo(0.5, 64, 3.5);
            cast(1);
            run("tick 5");
        }
        assertEquals(100, ClientCharacterData.getHsinAnswer());
        cast(2);
        assertTrue(HsinAbilities.isIllumining(p));
        assertTrue(ClientCharacterData.isAltForm(p.getUUID()));
        assertEquals(3, ClientCharacterData.getHsinMaxStage());
        z.setHealth(z.getMaxHealth());
        z.teleportTo(0.5, 64, 3.5);
        run("tick 6");
        int illum = ClientCharacterData.getHsinIllum();
        cast(1);
        // One cast in this form costs at least 15 illumination.
        assertTrue(ClientCharacterData.getHsinIllum() <= illum - 15, "command spends illumination");
        assertTrue(z.getHealth() < z.getMaxHealth(), "command hits");
    }

    @Test
    void foxShrinksAndIsLeftOnAnyCast() {
        ServerPlayer p = select("hsin");
        cast(4);
        assertEquals(HsinAbilities.FOX_SIZE.height(), p.getBbHeight(), 1e-4);
        assertTrue(ClientCharacterData.isBeastForm(p.getUUID()));
        assertTrue(HsinAbilities.foxManaRegenBonus(p) > 0);
        // The 20-tick stun makes the slot 3 cast fail, and the fox form must survive that failure.
        IronInquisitorAbilities.applyStun(p, 20);
        cast(3);
        assertTrue(ClientCharacterData.isBeastForm(p.getUUID()), "a stunned, refused cast keeps the fox");
        // After 61 ticks the stun is over, so slot 3 goes through, leaves the fox form and brings
        // the hitbox back above 1.5 blocks.
        run("tick 61");
        String out = cast(3);
        assertTrue(out.contains("Resolve"), out);
        assertFalse(ClientCharacterData.isBeastForm(p.getUUID()));
        assertTrue(p.getBbHeight() > 1.5f);
    }
}
