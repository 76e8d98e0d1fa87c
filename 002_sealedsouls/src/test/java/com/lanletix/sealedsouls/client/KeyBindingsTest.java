/*
 * Drives the mod's key mappings through client key presses and checks the result on both sides.
 * The results checked are a cast's packet and mana drop, menu keys opening and closing their
 * screens, and a held key keeping a weapon form. It also covers a toggle that refuses to turn on
 * without mana and, once on, takes over the scroll wheel, and the level-up key showing a notice
 * when leveling is off. Each test starts from character(), which gives a known character with full
 * mana.
 */
package com.lanletix.sealedsouls.client;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.client.gui.EquipmentScreen;
import com.lanletix.sealedsouls.client.gui.LevelUpScreen;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.SyncRulesPacket;
import com.lanletix.sealedsouls.weapon.ModWeaponItems;
import com.lanletix.sealedsouls.weapon.PetalFormAbility;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's key mappings, as the client ticks them. */
class KeyBindingsTest {

    /**
     * Closes any leftover screen first so the taps reach the game's key handling instead of a
     * screen. The tick after filling mana puts the full value in place before any key is tested.
     */
    private static void character(String id) {
        client().setScreen(null);
        run("/sealedsouls setcharacter " + id, "tick");
        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        run("tick");
    }

    /**
     * Returns the printed output of both the press and the release, which the tests search for
     * packet and screen lines.
     */
    private static String tap(String key) {
        return run("press key.sealedsouls." + key, "release key.sealedsouls." + key);
    }

    @Test
    void abilityKeyCastsAndMenuKeysOpenTheirScreens() {
        character("vulcan");
        int full = PlayerStatsData.getCurrentMana(player());
        String out = tap("ability_3"); // V: Fireball
        assertTrue(out.contains("[packet] sealedsouls:use_ability -> server"), out);
        // Mana drops on the server and in the client's copy, so the cast was paid and the new
        // value reached the client.
        assertTrue(PlayerStatsData.getCurrentMana(player()) < full);
        assertTrue(ClientCharacterData.getCurrentMana(player().getUUID()) < full);

        // Each menu key toggles: the first tap opens its screen, the second tap on that open
        // screen closes it again.
        tap("level_up");
        assertTrue(client().screen instanceof LevelUpScreen);
        tap("level_up");
        assertNull(client().screen);
        tap("equipment");
        assertTrue(client().screen instanceof EquipmentScreen);
        tap("equipment");
        assertNull(client().screen);
        assertTrue(tap("summon_menu").contains("[screen] SummonWheelMenu"));
        tap("summon_menu");
        assertNull(client().screen);
    }

    @Test
    void katanaPetalKeyHoldsTheFormUntilReleased() {
        character("vulcan");
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModWeaponItems.ONIKIRI_SAKURA.get()));
        // No tick runs between press and release, so the form follows the key's held state
        // directly.
        run("press key.sealedsouls.katana_petal_form");
        assertTrue(PetalFormAbility.isActive(player()));
        run("release key.sealedsouls.katana_petal_form");
        assertFalse(PetalFormAbility.isActive(player()));
    }

    @Test
    void toggleKeyTurnsOnOnlyWithManaAndThenTheWheelSteersIt() {
        character("vulcan");
        PlayerStatsData.setCurrentMana(player(), 0);
        run("tick");
        tap("ability_1"); // X: Hellish Breath, a toggle; too little mana, so no local flip
        assertFalse(KeyBindings.isVulcanBreathKeyHeld());
        int slot = player().getInventory().selected;
        // With the toggle off, a scroll of 1 moves the hotbar one slot left and wraps: from slot
        // 0, floorMod(-1, 9) gives 8.
        run("scroll 1");
        assertEquals(Math.floorMod(slot - 1, 9), client().player.getInventory().selected);

        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        run("tick");
        tap("ability_1");
        run("tick 50"); // past the local grace the server's resent toggle mask rules
        assertTrue(KeyBindings.isVulcanBreathKeyHeld());
        slot = client().player.getInventory().selected;
        // With the breath on, the same scroll goes to the server as a gravity_buoy_scroll packet
        // and the hotbar slot stays put.
        String out = run("scroll 1");
        assertTrue(out.contains("[packet] sealedsouls:gravity_buoy_scroll -> server"), out);
        assertEquals(slot, client().player.getInventory().selected);
        tap("ability_1");
        assertFalse(KeyBindings.isVulcanBreathKeyHeld());
    }

    @Test
    void levelUpKeyWithLevelingOffSaysSoInsteadOfOpening() {
        client().setScreen(null);
        // Turns leveling off and pushes the rules to the client. The finally block turns leveling
        // back on and resends the rules, so later tests see leveling enabled even when an
        // assertion here fails.
        Config.ENABLE_PLAYER_LEVELING.set(false);
        try {
            SyncRulesPacket.send(player());
            String out = tap("level_up");
            assertTrue(out.contains("[actionbar] " + Component.translatable("message.sealedsouls.leveling_disabled").getString()), out);
            assertNull(client().screen);
        } finally {
            Config.ENABLE_PLAYER_LEVELING.set(true);
            SyncRulesPacket.send(player());
        }
    }
}
