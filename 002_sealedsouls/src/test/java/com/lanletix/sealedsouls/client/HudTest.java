/*
 * Checks what the client HUD draws from state the server has synced. hud() runs one tick and then
 * renders the HUD, returning the drawn strings, so each test sets values on the server side and
 * looks for the matching text: mana and health as "current/max", the shield bar, essence and
 * level, ability icons with cooldown seconds, the cold gauge and floating damage numbers. A second
 * test checks that empty bars are hidden, that a bar switched off in ClientConfig gives the
 * vanilla health layer back, and that hideGui draws nothing.
 */
package com.lanletix.sealedsouls.client;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.ClientConfig;
import com.lanletix.sealedsouls.boss.ColdGauge;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.shield.ShieldManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** What the HUD draws from what the server synced. */
class HudTest {

    private static List<String> hud() {
        // The tick comes first so the latest server values have reached the client before the
        // frame is drawn.
        run("tick");
        return client().renderHud();
    }

    @Test
    void hudShowsSyncedBarsEssenceIconsCooldownsColdAndDamageNumbers() {
        client().setScreen(null);
        // Runs only while no character is set yet, since the shared game may already have one from
        // an earlier test.
        if (ClientCharacterData.getCharacter(player().getUUID()) == null) {
            List<String> bare = hud(); // before any character: no mana bar, no ability icons
            // No "Pass" icon label, and no text ending in "/0", which a mana bar with a zero
            // maximum would draw.
            assertFalse(bare.contains("Pass") || bare.stream().anyMatch(s -> s.endsWith("/0")), bare.toString());
        }
        run("/sealedsouls setcharacter vulcan", "/sealedsouls levelsystem give essence 37");
        int max = PlayerStatsData.getMaxMana(player());
        PlayerStatsData.setCurrentMana(player(), max);
        ShieldManager.addShield(player(), 30, 60);
        ColdGauge.add(player(), 50);
        run("press key.sealedsouls.ability_4", "release key.sealedsouls.ability_4"); // G: Volcanic Wrath, 25 s
        run("tick 10");
        List<String> hud = hud();
        // Volcanic Wrath costs 120, so with a maximum of 320 the bar reads "200/320".
        assertTrue(hud.contains((max - 120) + "/" + max), hud.toString());
        assertTrue(hud.contains((int) player().getHealth() + "/" + (int) player().getMaxHealth()), hud.toString());
        assertTrue(hud.contains("30/100"), hud.toString());
        assertTrue(hud.contains(" 37") && hud.contains("Lv. 1"), hud.toString());
        // No Cyrillic text, and no raw translation key such as "key.sealedsouls.…", where a word
        // character followed by ".sealedsouls." marks a key that was not translated.
        assertTrue(hud.stream().noneMatch(s -> s.matches(".*(\\p{IsCyrillic}|\\w\\.sealedsouls\\.).*")), hud.toString());
        assertTrue(hud.containsAll(List.of("X", "C", "V", "Z", "Pass")), hud.toString());
        // 25 s of cooldown minus 11 ticks (0.55 s) leaves 24.45 s, drawn as 24.
        assertTrue(hud.contains("24"), hud.toString()); // Volcanic Wrath's seconds left on its icon
        assertTrue(hud.stream().anyMatch(s -> s.startsWith("\u2744 ")), hud.toString());

        Zombie zombie = EntityType.ZOMBIE.spawn(level(), player().blockPosition().east(2), MobSpawnType.COMMAND);
        float health = zombie.getHealth();
        zombie.hurt(player().damageSources().playerAttack(player()), 5.0F);
        run("tick");
        List<String> world = client().renderLevel();
        // The number is formatted with Locale.ROOT so the decimal point is always a dot; 5 damage
        // is looked for as "5.0".
        assertTrue(world.contains(String.format(Locale.ROOT, "%.1f", health - zombie.getHealth())), world.toString());
    }

    @Test
    void emptyBarsHideAndHideGuiOrASwitchedOffBarDrawNothing() {
        ShieldManager.removeShield(player());
        ColdGauge.clear(player());
        // The gauge is cleared on the server, but the shown value eases down and needs these ticks
        // to drop below the level where it is drawn.
        run("tick 20"); // the cold gauge eases down below its threshold
        List<String> hud = hud();
        String health = (int) player().getHealth() + "/" + (int) player().getMaxHealth();
        assertTrue(hud.contains(health), hud.toString());
        // No shield bar and no cold gauge remain, while health is still drawn.
        assertFalse(hud.stream().anyMatch(s -> s.endsWith("/100") || s.startsWith("\u2744")), hud.toString());

        GuiGraphics g = new GuiGraphics(client());
        // While the mod's health bar is on, the vanilla health layer is cancelled; with it
        // switched off the mod draws no health text and the vanilla layer is left alone.
        assertTrue(NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, client().getTimer(), VanillaGuiLayers.PLAYER_HEALTH)).isCanceled());
        ClientConfig.HEALTH.enabled.set(false);
        try {
            assertFalse(hud().contains(health));
            assertFalse(NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, client().getTimer(), VanillaGuiLayers.PLAYER_HEALTH)).isCanceled());
        } finally {
            // Restored in finally so later tests see the health bar enabled even if an assertion
            // failed.
            ClientConfig.HEALTH.enabled.set(true);
        }
        // With hideGui set, the HUD draws no strings at all, and the flag is reset in finally.
        client().options.hideGui = true;
        try {
            assertTrue(hud().isEmpty());
        } finally {
            client().options.hideGui = false;
        }
    }
}
