/*
 * Opens the mod's screens by the keys or buttons a player would use and clicks their widgets. The
 * tests then check both the packets printed and the data on the server and in the client's copies.
 * The helpers find widgets by class simple name or by label, and click centres or computed points
 * through the test game's click command. Their output is the console text that the assertions
 * search. The shared button and click helpers are also used by the NPC screen tests.
 */
package com.lanletix.sealedsouls.client.gui;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.accessory.AccessorySlot;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.character.ModCharacterItems;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.level.StatType;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's screens, opened as the game opens them, clicked, and what reaches the server. */
public class ScreensTest {

    /** The widgets of the open screen of that class (by simple name), in order. */
    static List<AbstractWidget> widgets(String type) {
        // Matches the exact simple class name, so a subclass with a different name is left out;
        // each match is cast to AbstractWidget, which fails if a child of that name is not one.
        return client().screen.children().stream().filter(c -> c.getClass().getSimpleName().equals(type))
                .map(AbstractWidget.class::cast).toList();
    }

    public static AbstractWidget button(String label) {
        // Takes the first child whose message text equals the label exactly; with no match,
        // orElseThrow fails the test right at the lookup.
        return client().screen.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
    }

    public static String click(AbstractWidget w) {
        // Uses integer halves: a widget at x 100 with width 41 is clicked at x 120.
        return click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
    }

    public static String click(int x, int y) {
        // Returns the console output of the click, where packet, screen and actionbar lines
        // appear.
        return run("click " + x + " " + y);
    }

    private static void open(String key) {
        // Closing first makes the key open its screen rather than act on one already showing.
        client().setScreen(null);
        run("press key.sealedsouls." + key, "release key.sealedsouls." + key);
    }

    /** Clicks the "+" the level-up screen draws right of the stat rows (row = StatType order, all visible). */
    private static void plus(StatType stat) {
        // Keeps the StatButton widgets in the left half of the screen and takes the one at the
        // stat's ordinal; a missing row throws from get.
        AbstractWidget row = widgets("StatButton").stream().filter(w -> w.getX() < client().screen.width / 2)
                .toList().get(stat.ordinal());
        // The x is a fixed fraction of the screen width plus 2, and the y is the row's centre; on
        // a 320-wide screen, x = 87 + 2 = 89.
        click((int) (0.271875F * client().screen.width) + 2, row.getY() + row.getHeight() / 2);
    }

    /** The character whose name the selection screen's panel shows. */
    private static String shownCharacter() {
        List<String> shown = client().renderScreen();
        // Returns the first registered character whose translated name is in the rendered text; if
        // none shows, orElseThrow fails.
        return CharacterRegistry.getAllCharacters().stream()
                .filter(c -> shown.contains(Component.translatable("character.sealedsouls." + c.getId() + ".name").getString()))
                .findFirst().orElseThrow().getId();
    }

    @Test
    void levelUpScreenSpendsPointsOnConfirm() {
        // Exactly two points, so the two "+" clicks spend them all and the last click finds none.
        run("/sealedsouls levelsystem give point 2");
        int before = PlayerLevelData.get(player()).getStatLevel(StatType.MANA);
        open("level_up");
        plus(StatType.MANA);
        plus(StatType.MANA);
        assertEquals(before, PlayerLevelData.get(player()).getStatLevel(StatType.MANA)); // only pending so far
        String out = click(button("Confirm"));
        assertTrue(out.contains("[packet] sealedsouls:level_up -> server"), out);
        assertEquals(before + 2, PlayerLevelData.get(player()).getStatLevel(StatType.MANA));
        run("tick");
        // The tick lets the new point count reach the client's copy.
        assertEquals(0, ClientLevelData.getPoints(player().getUUID()));

        plus(StatType.MANA); // no points left: a notice over the menu, nothing pending
        assertTrue(client().renderScreen().contains(
                Component.translatable("message.sealedsouls.level.no_free_points").getString()));
    }

    @Test
    void characterSelectionFromTheInventoryButtonSelectsTheCharacter() {
        player().getInventory().add(new ItemStack(ModCharacterItems.SOUL_SPHERE.get())); // pays for a change
        client().setScreen(null);
        run("press key.inventory", "release key.inventory");
        click(button(Component.translatable("gui.sealedsouls.button.character_short").getString()));
        assertTrue(client().screen instanceof CharacterSelectionScreen);
        click(widgets("GridButton").get(0));
        String chosen = shownCharacter();
        // The first grid entry may be the current character, so the second is taken instead,
        // making Select a real change.
        if (chosen.equals(PlayerCharacterData.getCharacterForPlayer(player()))) {
            click(widgets("GridButton").get(1));
            chosen = shownCharacter();
        }
        String out = click(button(Component.translatable("gui.sealedsouls.character_select.select_button").getString()));
        assertTrue(out.contains("[packet] sealedsouls:select_character -> server"), out);
        assertEquals(chosen, PlayerCharacterData.getCharacterForPlayer(player()));
        assertEquals(chosen, ClientCharacterData.getCharacter(player().getUUID()));
        // A successful selection also closes the screen.
        assertNull(client().screen);
    }

    @Test
    void equipmentScreenEquipsAnAccessoryOnlyIntoASlotThatTakesIt() {
        run("/sealedsouls accessory give Player free rare");
        open("equipment");
        List<AbstractWidget> slots = widgets("SlotButton");
        click(widgets("InventoryButton").get(0));
        // The accessory picked from the inventory is refused here, so no packet goes out and the
        // client shows the slot still empty.
        String out = click(slots.get(0)); // slot 1 takes only its own group
        assertFalse(out.contains("accessory_action -> server"), out);
        assertNull(ClientAccessoryData.getEquipped(player().getUUID(), AccessorySlot.values()[0]));

        // Picks the accessory again before trying the slot that accepts it.
        click(widgets("InventoryButton").get(0));
        out = click(slots.get(3)); // slot 4 is a free slot
        assertTrue(out.contains("[packet] sealedsouls:accessory_action -> server"), out);
        assertNotNull(ClientAccessoryData.getEquipped(player().getUUID(), AccessorySlot.values()[3]));
    }

    @Test
    void summonWheelSendsTheClickedModeAndCloses() {
        open("summon_menu");
        int cx = client().screen.width / 2;
        int cy = client().screen.height / 2;
        // The point is 49 right and 49 up, about 69 pixels from the centre along the diagonal.
        String out = click(cx + 49, cy - 49); // second segment: Aggressive
        assertTrue(out.contains("[packet] sealedsouls:summon_control -> server"), out);
        assertTrue(out.contains("[actionbar]") && out.contains(
                Component.translatable("gui.sealedsouls.summon_wheel.mode.aggressive").getString()), out);
        assertNull(client().screen);
    }

    @Test
    void systemMessagesShowOverAModMenu() {
        open("equipment");
        // A server system message sent while a mod screen is open must appear in the rendered
        // screen text.
        player().sendSystemMessage(Component.literal("Hello over the menu"));
        assertTrue(client().renderScreen().contains("Hello over the menu"));
    }
}
