/*
 * Shows a two-column grid of tiles, each of which opens another screen of the mod when
 * left-clicked. init builds the tiles as records holding an icon, an optional key binding shown in
 * the tile's corner, and a supplier for the target screen. left, top and tileAt share the same
 * layout math, so hit testing lines up with what render draws. A supplier may return null to stay
 * on this screen, as the level tile does when player leveling is off.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.ClientRules;
import com.lanletix.sealedsouls.client.KeyBindings;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Hub menu that routes to every menu of the mod:
 * character, leveling, equipment, resonance and companion.
 * Experimental, behind {@link #ENABLED}.
 */
public class ModHubScreen extends Screen implements MenuQoL.ModMenu {
    /** Experimental flag for the hub. */
    public static final boolean ENABLED = false;

    /**
     * Assigned in init. top() and tileAt read it, so both are only valid after init.
     */
    private List<Tile> tiles;

    /**
     * A null key means no key label is drawn on the tile.
     */
    private record Tile(String id, ItemStack icon, KeyMapping key, Supplier<Screen> open) {}

    public ModHubScreen() {
        super(Component.translatable("gui.sealedsouls.hub.title"));
    }

    @Override
    protected void init() {
        tiles = List.of(
                new Tile("character", new ItemStack(Items.TOTEM_OF_UNDYING), null,
                        () -> new CharacterSelectionScreen(false)),
                new Tile("level", new ItemStack(Items.EXPERIENCE_BOTTLE), KeyBindings.KEY_LEVEL_UP, () -> {
                    // When leveling is disabled, this shows a notice and returns null, so
                    // mouseClicked keeps the hub open.
                    if (!ClientRules.playerLeveling()) {
                        MenuQoL.notice(Component.translatable("message.sealedsouls.leveling_disabled"));
                        return null;
                    }
                    return new LevelUpScreen();
                }),
                new Tile("equipment", new ItemStack(Items.NETHERITE_CHESTPLATE), KeyBindings.KEY_EQUIPMENT,
                        EquipmentScreen::openStats),
                new Tile("resonance", new ItemStack(Items.AMETHYST_SHARD), null, EquipmentScreen::openResonance),
                new Tile("companion", new ItemStack(Items.ALLAY_SPAWN_EGG), null, CompanionScreen::new));
    }

    private static final int TILE_W = 150, TILE_H = 46, GAP = 8, COLS = 2;

    private int left() {
        return (width - (COLS * TILE_W + (COLS - 1) * GAP)) / 2;
    }

    private int top() {
        // Ceiling division gives the row count: 5 tiles in 2 columns make 3 rows, for a grid 3*46
        // + 2*8 = 154 px tall, centred and shifted 8 px down.
        int rows = (tiles.size() + COLS - 1) / COLS;
        return (height - (rows * TILE_H + (rows - 1) * GAP)) / 2 + 8;
    }

    private int tileAt(double mx, double my) {
        for (int i = 0; i < tiles.size(); i++) {
            // The index maps to a column and a row: for example, i = 3 falls in column 1, row 1.
            int x = left() + (i % COLS) * (TILE_W + GAP);
            int y = top() + (i / COLS) * (TILE_H + GAP);
            if (mx >= x && mx < x + TILE_W && my >= y && my < y + TILE_H) return i;
        }
        // Returns -1 outside every tile. render then highlights nothing, and mouseClicked passes
        // the click on to the default handling.
        return -1;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawCenteredString(font, title, width / 2, top() - 22, 0xFFE8D9FF);

        int hover = tileAt(mx, my);
        for (int i = 0; i < tiles.size(); i++) {
            Tile t = tiles.get(i);
            int x = left() + (i % COLS) * (TILE_W + GAP);
            int y = top() + (i / COLS) * (TILE_H + GAP);
            boolean h = i == hover;
            g.fill(x, y, x + TILE_W, y + TILE_H, h ? 0xE02A2140 : 0xD0161222);
            int border = h ? 0xFFC9A6FF : 0xFF4A3E66;
            g.fill(x, y, x + TILE_W, y + 1, border);
            g.fill(x, y + TILE_H - 1, x + TILE_W, y + TILE_H, border);
            g.fill(x, y, x + 1, y + TILE_H, border);
            g.fill(x + TILE_W - 1, y, x + TILE_W, y + TILE_H, border);

            // Pushing and popping the pose limits the translate and 1.5x scale to the icon, so the
            // 16 px item draws at 24 px while the text stays unscaled.
            g.pose().pushPose();
            g.pose().translate(x + 8, y + 11, 0);
            g.pose().scale(1.5f, 1.5f, 1f);
            g.renderItem(t.icon, 0, 0);
            g.pose().popPose();

            g.drawString(font, Component.translatable("gui.sealedsouls.hub." + t.id), x + 38, y + 10,
                    h ? 0xFFFFE080 : 0xFFFFFFFF, true);
            g.drawString(font, Component.translatable("gui.sealedsouls.hub." + t.id + ".hint"), x + 38, y + 24,
                    0xFF9C92B8, false);
            if (t.key != null && !t.key.isUnbound()) {
                var k = t.key.getTranslatedKeyMessage().getString();
                // Right-aligns the bound key's name 6 px from the tile's right edge; unbound keys
                // show nothing.
                g.drawString(font, k, x + TILE_W - 6 - font.width(k), y + 4, 0xFF7E7399, false);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int i = tileAt(mx, my);
        // Only the left button opens a tile. The click counts as handled even when the supplier
        // returns null.
        if (i >= 0 && button == 0) {
            Screen next = tiles.get(i).open.get();
            if (next != null) minecraft.setScreen(next);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (MenuQoL.closeKeys(this, keyCode, scanCode, KeyBindings.KEY_HUB)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the hub is open.
        return false;
    }
}
