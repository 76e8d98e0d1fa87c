/*
 * Builds the character pick screen. filteredSortedCharacters takes the selectable registry
 * entries, applies the class filter and difficulty order, and rebuild turns the visible window of
 * that list into grid buttons, two sort buttons and a confirm button. Clicking a cell stores its
 * id in selectedId. The right panel reads selectedId each frame to draw the portrait, stats and a
 * clipped, scrollable abilities list. Confirming sends a SelectCharacterPacket with that id and
 * closes the screen. Positions come from a 320x180 design layout scaled by dx/dy/dw/dh, or from
 * screen fractions via fx/fy/fw/fh, so rebuild must run again whenever size, filter, sort, scroll
 * or selection changes.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.Character;
import com.lanletix.sealedsouls.character.CharacterClass;
import com.lanletix.sealedsouls.character.CharacterIcons;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.network.SelectCharacterPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Character pick screen: a scrollable, filterable grid of characters on the
 * left and the selected character's details and abilities on the right.
 */
public class CharacterSelectionScreen extends Screen implements MenuQoL.ModMenu {

    /**
     * render stretches this texture over the whole screen, so its aspect follows the window rather
     * than the image.
     */
    private static final ResourceLocation GUI_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/character_select_full.png");
    private static final ResourceLocation BUTTON_SELECT =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_normal1.png");

    private static final ResourceLocation SORT_BUTTON_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/sort_button.png");
    private static final ResourceLocation CHARACTER_FRAME_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/character_ram.png");
    private static final ResourceLocation SCROLL_BAR =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_bar.png");
    private static final ResourceLocation SCROLL_THUMB =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_thumb.png");


    /**
     * Bevel colours for drawGoldSlot. The light pair paints the top and left edges and the dark
     * pair the bottom and right; the hover variants replace both when a slot is hovered or
     * selected.
     */
    private static final int GOLD_LIGHT = 0xFFF0D68A;
    private static final int GOLD_DARK = 0xFF6E4E17;
    private static final int GOLD_HOVER_LIGHT = 0xFFFFF0BE;
    private static final int GOLD_HOVER_DARK = 0xFFAD7E22;
    /**
     * Translucent fill drawn behind each grid cell and behind the portrait, before the item icon
     * and frame texture go on top.
     */
    private static final int PANEL_FILL = 0xCC15131C;

    /**
     * Character-select layout tuning: every position/size below is in the
     * 320x180 design units, scaled to the current screen size. Change these to
     * move or resize anything.
     */
    private static final int DESIGN_W = 320;
    /**
     * dx and dw divide by DESIGN_W, while dy and dh divide by DESIGN_H. On a 640x360 screen every
     * design unit is exactly 2 pixels; on other aspect ratios x and y scale by different factors.
     */
    private static final int DESIGN_H = 180;

    /**
     * Left column: sort-category buttons (class + difficulty), side by side.
     */
    private static final int SORT1_X = 16;
    private static final int SORT1_Y = 7;
    private static final int SORT_W = 60;
    private static final int SORT_H = 5;
    /**
     * SORT2_X equals SORT1_X + SORT_W + 6 (16 + 60 + 6 = 82), which leaves a 6-unit gap between
     * the two sort buttons.
     */
    private static final int SORT2_X = 82;
    private static final int SORT2_Y = 7;

    /**
     * Left column: the character grid.
     */
    private static final int GRID_FIRST_X = 12;
    /**
     * Four 32-unit columns with 2-unit gaps span 4*32 + 3*2 = 134 units, so the grid ends at x =
     * 146, left of the scrollbar at GRID_SCROLL_X.
     */
    private static final int GRID_FIRST_Y = 16;
    private static final int GRID_CELL = 32;
    private static final int GRID_GAP = 2;
    private static final int GRID_COLUMNS = 4;
    /**
     * On a 16:9 screen four rows end at 16 + 3*34 + 32 = 150 units, well above this limit. Cell
     * size scales with width, though, so on screens with a different aspect ratio this limit can
     * cut off the last row.
     */
    private static final int GRID_BOTTOM = 172; // cells must not end below this

    /**
     * Character grid (left column): 4 columns x 4 rows (scrollable).
     */
    private static final int GRID_VISIBLE_ROWS = 4;
    /**
     * The grid track runs vertically from GRID_FIRST_Y to GRID_BOTTOM. Its thumb is proportional
     * to the visible share of rows but never shorter than GRID_SCROLL_THUMB_MIN_H.
     */
    private static final int GRID_SCROLL_X = 154;
    private static final int GRID_SCROLL_W = 3;
    private static final int GRID_SCROLL_THUMB_MIN_H = 8;

    /**
     * Right column: selected-character portrait, details and confirm button.
     */
    private static final float RIGHT_X = 0.64f;
    /**
     * RIGHT_X is the left edge of the panel text, and RIGHT_X + RIGHT_W = 0.97 is the right edge
     * that isOverAbilitiesList uses for wheel scrolling.
     */
    private static final float RIGHT_W = 0.33f;
    /**
     * Also the x of every ability icon and the left edge of the abilities scissor, through
     * abilityIconX.
     */
    private static final int PORTRAIT_DESIGN_X = 174;
    private static final int PORTRAIT_DESIGN_Y = 16;
    private static final float PORTRAIT_X = 0.53f;
    private static final float PORTRAIT_Y = 0.05f;
    private static final float PORTRAIT_SIZE = 0.09f;
    private static final float NAME_X = 0.64f;
    private static final float NAME_Y = 0.055f;
    private static final float STATS_Y = 0.180f;
    /**
     * Together with ABILITIES_BOTTOM this sets the visible list window. On a 360-pixel-high screen
     * it is fy(0.86) - fy(0.33) = 309 - 118 = 191 pixels.
     */
    private static final float ABILITIES_Y = 0.33f;
    // Vertical extent of the selected-character abilities list (screen fractions).
    private static final float ABILITIES_BOTTOM = 0.86f;

    // Abilities list scrollbar, in design units.
    private static final int ABILITY_SCROLL_X = 170;
    /**
     * The ability track spans design y 16 to 164, i.e. dy(148) pixels. Its thumb keeps the fixed
     * ABILITY_SCROLL_THUMB_H, unlike the proportional grid thumb.
     */
    private static final int ABILITY_SCROLL_TOP_Y = 16;
    private static final int ABILITY_SCROLL_BOTTOM_Y = 164;
    private static final int ABILITY_SCROLL_W = 3;
    private static final int ABILITY_SCROLL_THUMB_H = 5;

    /**
     * The confirm button occupies design x 205..277 and y 155..169.
     */
    private static final int SELECT_BTN_X = 205;
    private static final int SELECT_BTN_Y = 155;
    private static final int SELECT_BTN_W = 72;
    private static final int SELECT_BTN_H = 14;

    private static final float CLOSE_BTN_X = 0.955f;
    private static final float CLOSE_BTN_Y = 0.020f;


    /**
     * When true, neither ESC nor onClose can close the screen while selectedId is still null.
     */
    private final boolean firstJoin;

    /**
     * Null means all classes are shown. cycleClassFilter steps through CharacterClass values in
     * ordinal order and then back to null.
     */
    private CharacterClass classFilter = null;
    /**
     * -1 = most difficult first, 0 = no sort, 1 = easiest first.
     */
    private int difficultySort = 0;
    /**
     * Index of the first grid row shown. rebuild clamps it to 0..maxScrollRow before laying out
     * cells.
     */
    private int scrollRow = 0;
    /**
     * Set by a left click on the grid track and cleared on any mouse release. While it is set,
     * every drag event recomputes scrollRow from the pointer.
     */
    private boolean scrollDragging = false;
    /**
     * Scroll offset (px) of the abilities list on the right panel.
     */
    private int abilityScrollOffset = 0;
    /**
     * Works like scrollDragging but for the abilities track. The grid flag is checked first in
     * mouseDragged, so the two drags never run together.
     */
    private boolean abilityScrollDragging = false;

    /**
     * Holds the highlighted character's id, preloaded from ClientCharacterData in init and changed
     * by selectCard. The panel and the confirm button treat it as no selection whenever
     * CharacterRegistry.getCharacter returns null for it.
     */
    private String selectedId;

    /**
     * Tracks the grid widgets so rebuild can unregister the previous set before adding a fresh
     * one. Without this, stale cells would keep rendering and taking clicks.
     */
    private final List<GridButton> gridButtons = new ArrayList<>();
    private Button selectButton;
    private Button sortClassButton;
    private Button sortDifficultyButton;
    private Button closeButton;

    public CharacterSelectionScreen(boolean firstJoin) {
        super(Component.translatable("gui.sealedsouls.character_select.title"));
        // Decides, for the screen's whole lifetime, whether closing is blocked until a character
        // is chosen.
        this.firstJoin = firstJoin;
    }

    // ── dynamic layout helpers ──────────────────────────────────────────────
    private int sw() {
        return width;
    }

    private int sh() {
        return height;
    }

    private int fx(float fraction) {
        // Truncates toward zero, e.g. fx(0.64f) on a 640-wide screen is (int) 409.6 = 409. fw
        // gives the same number and is used where the value is a size.
        return (int) (fraction * sw());
    }

    private int fy(float fraction) {
        return (int) (fraction * sh());
    }

    private int fw(float fraction) {
        return (int) (fraction * sw());
    }

    private int fh(float fraction) {
        return (int) (fraction * sh());
    }

    // ── localized character + ability text ──────────────────────────────────
    private static String localizedCharacterName(Character character) {
        // Component.translatable returns the key itself when no translation exists. In that case
        // this and the three methods below fall back to the registry's own text.
        String key = "character.sealedsouls." + character.getId() + ".name";
        String translated = Component.translatable(key).getString();
        return translated.equals(key) ? character.getName() : translated;
    }

    private static String localizedCharacterDescription(Character character) {
        String key = "character.sealedsouls." + character.getId() + ".description";
        String translated = Component.translatable(key).getString();
        return translated.equals(key) ? character.getDescription() : translated;
    }

    private static String localizedAbilityName(Ability ability) {
        String key = "ability.sealedsouls." + ability.getId() + ".name";
        String translated = Component.translatable(key).getString();
        return translated.equals(key) ? ability.getName() : translated;
    }

    private static String localizedAbilityDescription(Ability ability) {
        String key = "ability.sealedsouls." + ability.getId() + ".description";
        String translated = Component.translatable(key).getString();
        return translated.equals(key) ? ability.getDescription() : translated;
    }

    // ── design-unit scaling (320x180 source layout → current size) ──────────
    private int dx(int designPx) {
        // Rounds to the nearest pixel. On an 854-wide screen, dx(12) = round(12 * 2.66875) =
        // round(32.025) = 32.
        return Math.round(designPx * (sw() / (float) DESIGN_W));
    }

    private int dy(int designPx) {
        // On a 480-high screen, dy(16) = round(16 * 2.6667) = 43.
        return Math.round(designPx * (sh() / (float) DESIGN_H));
    }

    private int dw(int designPx) {
        return Math.round(designPx * (sw() / (float) DESIGN_W));
    }

    private int dh(int designPx) {
        return Math.round(designPx * (sh() / (float) DESIGN_H));
    }

    /**
     * Runs on open and again after every resize, so the layout is recomputed from the new width
     * and height.
     */
    @Override
    protected void init() {
        super.init();
        // The player's current character is only preloaded while nothing is selected, so a choice
        // made before a resize survives it.
        if (selectedId == null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                selectedId = ClientCharacterData.getCharacter(mc.player.getUUID());
            }
        }
        rebuild();
    }

    private List<Character> filteredSortedCharacters() {
        // Copies the registry list into a new ArrayList so removeIf and sort never touch the
        // registry's own collection. This is recomputed on every render and mouse event.
        List<Character> list = new ArrayList<>(CharacterRegistry.getAllCharacters());
        list.removeIf(c -> !CharacterRegistry.isSelectable(c.getId()));
        if (classFilter != null) {
            list.removeIf(c -> c.getCharacterClass() != classFilter);
        }
        if (difficultySort > 0) {
            // List.sort is stable, so characters with equal difficulty keep registry order in both
            // directions.
            list.sort(Comparator.comparingDouble(Character::getDifficulty));
        } else if (difficultySort < 0) {
            list.sort(Comparator.comparingDouble(Character::getDifficulty).reversed());
        }
        return list;
    }

    private int maxScrollRow(int characterCount) {
        // Ceiling division into rows. 18 characters give (18 + 3) / 4 = 5 rows and one scrollable
        // row; 16 give 4 rows and 0; an empty list gives 0.
        int totalRows = (characterCount + GRID_COLUMNS - 1) / GRID_COLUMNS;
        return Math.max(0, totalRows - GRID_VISIBLE_ROWS);
    }

    private void rebuild() {
        // Old widgets are unregistered before new ones are made. rebuild is called after every
        // state change, and stacking duplicates would draw and click twice.
        for (GridButton b : gridButtons) {
            removeWidget(b);
        }
        gridButtons.clear();
        if (selectButton != null) {
            removeWidget(selectButton);
        }
        if (sortClassButton != null) {
            removeWidget(sortClassButton);
        }
        if (sortDifficultyButton != null) {
            removeWidget(sortDifficultyButton);
        }
        if (closeButton != null) {
            removeWidget(closeButton);
        }

        List<Character> characters = filteredSortedCharacters();

        // ── character grid (left column) ────────────────────────────────────
        int gridX = dx(GRID_FIRST_X);
        int gridY = dy(GRID_FIRST_Y);
        int cellSize = dw(GRID_CELL);
        int gap = dw(GRID_GAP);
        int pitch = cellSize + gap;
        int gridBottom = dy(GRID_BOTTOM);
        // Re-clamping is needed because a filter change or resize can shrink the list below the
        // current window. With no characters the maximum is 0 and the loop below adds nothing.
        scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow(characters.size())));
        int firstIndex = scrollRow * GRID_COLUMNS;
        // At most 16 cells are laid out. For example, scrollRow 1 on 18 characters gives indices 4
        // to 17.
        int lastIndex = Math.min(characters.size(), firstIndex + GRID_VISIBLE_ROWS * GRID_COLUMNS);
        for (int i = firstIndex; i < lastIndex; i++) {
            Character character = characters.get(i);
            int slot = i - firstIndex;
            int col = slot % GRID_COLUMNS;
            int row = slot / GRID_COLUMNS;
            int x = gridX + col * pitch;
            int y = gridY + row * pitch;
            // Cells are sized with the horizontal scale, so a wide short window can push a row
            // past the bottom. On 640x300: gridY = 27, cell 64, pitch 68, so row 3 would start at
            // 231 and end at 295, below gridBottom 287, and only three rows are drawn.
            if (y + cellSize > gridBottom) {
                break;
            }
            GridButton btn = new GridButton(x, y, cellSize, cellSize, character);
            addRenderableWidget(btn);
            gridButtons.add(btn);
        }

        // ── sort-category buttons (left column, above the grid) ─────────────
        sortClassButton = new SortButton(dx(SORT1_X), (dy(SORT1_Y)), dw(SORT_W), dh(SORT_H), classLabel(),
                (button) -> cycleClassFilter());
        // Both labels are built from the current classFilter and difficultySort. That is why
        // cycling either one calls rebuild instead of just changing the field.
        addRenderableWidget(sortClassButton);
        sortDifficultyButton = new SortButton(dx(SORT2_X), (dy(SORT2_Y)), dw(SORT_W), dh(SORT_H), difficultyLabel(),
                (button) -> cycleDifficultySort());
        addRenderableWidget(sortDifficultyButton);

        // ── confirm button (right panel, bottom) ────────────────────────────
        Character selected = (selectedId != null) ? CharacterRegistry.getCharacter(selectedId) : null;

        // Recreated on each rebuild, so its active flag follows every selectCard call and every
        // resize.
        selectButton = new SelectButton((dx(SELECT_BTN_X)), (dy(SELECT_BTN_Y)), dw(SELECT_BTN_W), dh(SELECT_BTN_H),
                Component.translatable("gui.sealedsouls.character_select.select_button").getString(),
                (button) -> onConfirm());
        // Confirming needs a selected character.
        selectButton.active = (selected != null);
        addRenderableWidget(selectButton);

    }

    private String classLabel() {
        // Uses the class_all text when classFilter is null; otherwise it uses the class's own
        // translation key as the format argument.
        return Component
                .translatable("gui.sealedsouls.character_select.class_label",
                        classFilter == null
                                ? Component.translatable("gui.sealedsouls.character_select.class_all")
                                : Component.translatable(classFilter.getTranslationKey()))
                .getString();
    }

    private String difficultyLabel() {
        // Ascending for 1 and descending for -1. Any other value, including 0, shows a plain dash.
        return Component
                .translatable("gui.sealedsouls.character_select.difficulty_label", switch (difficultySort) {
                    case 1 -> Component.translatable("gui.sealedsouls.character_select.difficulty_asc").getString();
                    case -1 -> Component.translatable("gui.sealedsouls.character_select.difficulty_desc").getString();
                    default -> "-";
                })
                .getString();
    }

    /**
     * With three classes the order is null, first, second, third, null again. The scroll resets
     * because the filtered list can be much shorter.
     */
    private void cycleClassFilter() {
        CharacterClass[] values = CharacterClass.values();
        if (classFilter == null) {
            classFilter = values[0];
        } else {
            int idx = classFilter.ordinal() + 1;
            classFilter = (idx < values.length) ? values[idx] : null;
        }
        scrollRow = 0;
        rebuild();
    }

    private void cycleDifficultySort() {
        // Cycles 0 to 1 to -1 and back to 0. Any unexpected value also falls back to 0.
        difficultySort = switch (difficultySort) {
            case 0 -> 1;
            case 1 -> -1;
            default -> 0;
        };
        scrollRow = 0;
        rebuild();
    }

    /**
     * The ability offset resets because the new character's list has a different height. rebuild
     * re-evaluates the confirm button's active flag.
     */
    private void selectCard(Character character) {
        selectedId = character.getId();
        abilityScrollOffset = 0;
        rebuild();
    }

    private void onConfirm() {
        if (selectedId == null) {
            return;
        }
        // selectedId is non-null at this point, so the firstJoin guard in onClose lets the screen
        // close right after the packet is sent.
        PacketDistributor.sendToServer(new SelectCharacterPacket(selectedId));
        onClose();
    }

    @Override
    public void onClose() {
        // Skips closing while the screen has no Minecraft instance attached.
        if (minecraft == null) {
            return;
        }
        // On a first join the screen stays open until a character is selected.
        if (firstJoin && selectedId == null) {
            return;
        }
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally blank: the background texture is drawn in render().
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws in this order: background texture, title, widgets through super.render, the right
        // panel, the grid scrollbar, and the first-join hint. The panel and scrollbars therefore
        // paint over widgets.
        if (font == null || minecraft == null) {
            return;
        }
        // renderBackground is overridden to do nothing, so this call leaves the frame untouched;
        // the texture comes from the blit below.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, GUI_TEXTURE);
        // Passing width and height as both draw size and texture size maps the entire image onto
        // the entire screen.
        guiGraphics.blit(GUI_TEXTURE, 0, 0, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.disableBlend();

        // Title
        guiGraphics.drawCenteredString(font,
                Component.translatable("gui.sealedsouls.character_select.title").getString(), fx(0.5f), fy(0.005f),
                0xFFFFFF);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        renderRightPanel(guiGraphics);
        renderGridScrollbar(guiGraphics);

        // Shown only while a first join still lacks a selection, i.e. exactly while closing is
        // blocked.
        if (firstJoin && selectedId == null) {
            guiGraphics.drawCenteredString(font,
                    "§7" + Component.translatable("gui.sealedsouls.character_select.first_join_hint").getString(),
                    fx(0.5f), fy(0.965f), 0xAAAAAA);
        }
    }

    /**
     * Draws a scroll_bar.png track with scroll_thumb.png positioned by progress
     * (0..1 along the free travel span).
     */
    private void drawVerticalScrollbar(GuiGraphics guiGraphics, int x, int top, int h, int w, int thumbH,
                                       float progress) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        guiGraphics.blit(SCROLL_BAR, x, top, 0f, 0f, w, h, w, h);

        // Caps the thumb at the track height so thumbY never starts above the track. Progress is
        // clamped so out-of-range offsets stay inside it.
        thumbH = Math.min(thumbH, h);
        progress = Math.max(0f, Math.min(1f, progress));
        // With top 43, h 200, thumbH 50 and progress 0.5, the thumb starts at 43 + round(0.5 *
        // 150) = 118.
        int thumbY = top + Math.round(progress * (h - thumbH));
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, x, thumbY, 0f, 0f, w, thumbH, w, thumbH);
        RenderSystem.disableBlend();
    }

    private void renderGridScrollbar(GuiGraphics guiGraphics) {
        // Nothing is drawn when every row fits, which also covers an empty list.
        int total = filteredSortedCharacters().size();
        int max = maxScrollRow(total);
        if (max <= 0) {
            return;
        }
        int x = (dx(GRID_SCROLL_X));
        int y = (dy(GRID_FIRST_Y));
        int w = (dw(GRID_SCROLL_W));
        int h = (dy(GRID_BOTTOM) - dy(GRID_FIRST_Y));

        int totalRows = (total + GRID_COLUMNS - 1) / GRID_COLUMNS;
        // On 640x360 the track is 344 - 32 = 312 pixels. Seven rows give 312 * 4 / 7 = 178; the
        // floor is dh(8) = 16. Math.max(1, ...) guards the division.
        int thumbH = Math.max((dh(GRID_SCROLL_THUMB_MIN_H)), h * GRID_VISIBLE_ROWS / Math.max(1, totalRows));
        float progress = (float) scrollRow / max;
        drawVerticalScrollbar(guiGraphics, x, y, h, w, thumbH, progress);
    }

    private boolean isOnGridScrollTrack(double mouseX, double mouseY) {
        int total = filteredSortedCharacters().size();
        if (maxScrollRow(total) <= 0) {
            return false;
        }
        int x = dx(GRID_SCROLL_X);
        int y = dy(GRID_FIRST_Y);
        int w = dw(GRID_SCROLL_W);
        int h = (dy(GRID_BOTTOM) - dy(GRID_FIRST_Y));
        // The hit area reaches 3 pixels past each side of the narrow track so it is easier to
        // grab.
        return mouseX >= x - 3 && mouseX < x + w + 3 && mouseY >= y && mouseY < y + h;
    }

    private void setGridScrollFromMouseY(double mouseY) {
        int total = filteredSortedCharacters().size();
        int max = maxScrollRow(total);
        if (max <= 0) {
            return;
        }
        int y = dy(GRID_FIRST_Y);
        int h = (dy(GRID_BOTTOM) - dy(GRID_FIRST_Y));
        // Maps the pointer to a fraction of the track and rounds to a row. With h 312, a pointer
        // 156 pixels below the top and max 3, progress is 0.5 and the row is round(1.5) = 2.
        float progress = Math.max(0f, Math.min(1f, (float) (mouseY - y) / h));
        scrollRow = Math.round(progress * max);
        rebuild();
    }

    private boolean isOverGrid(double mouseX, double mouseY) {
        int gx = dx(GRID_FIRST_X);
        int gy = dy(GRID_FIRST_Y);
        // Spans four full columns whether or not the last row is full, so the wheel works over
        // empty cells too.
        int gw = GRID_COLUMNS * (dw(GRID_CELL)) + (GRID_COLUMNS - 1) * (dw(GRID_GAP));
        int gbottom = dy(GRID_BOTTOM);
        return mouseX >= gx && mouseX < gx + gw && mouseY >= gy && mouseY < gbottom;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollXDelta, double scrollYDelta) {
        if (isOverGrid(mouseX, mouseY)) {
            int total = filteredSortedCharacters().size();
            int max = maxScrollRow(total);
            if (max > 0) {
                // A negative delta means scrolling down and moves one row forward. The grid is
                // checked first and consumes the event when it can move.
                if (scrollYDelta < 0) {
                    scrollRow = Math.min(max, scrollRow + 1);
                    rebuild();
                    return true;
                }
                if (scrollYDelta > 0) {
                    scrollRow = Math.max(0, scrollRow - 1);
                    rebuild();
                    return true;
                }
            }
        }
        if (isOverAbilitiesList(mouseX, mouseY)) {
            Character character = (selectedId != null) ? CharacterRegistry.getCharacter(selectedId) : null;
            if (character != null) {
                int max = maxAbilityScroll(character);
                if (max > 0) {
                    // Abilities scroll by 12 pixels per notch. No rebuild is needed because
                    // renderAbilitiesList reads the offset and re-clamps it every frame.
                    int step = 12;
                    if (scrollYDelta < 0) {
                        abilityScrollOffset = Math.min(max, abilityScrollOffset + step);
                        return true;
                    }
                    if (scrollYDelta > 0) {
                        abilityScrollOffset = Math.max(0, abilityScrollOffset - step);
                        return true;
                    }
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollXDelta, scrollYDelta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button starts a drag. The track is checked before super so a track click
        // never reaches widgets beneath it.
        if (button == 0 && isOnGridScrollTrack(mouseX, mouseY)) {
            scrollDragging = true;
            setGridScrollFromMouseY(mouseY);
            return true;
        }
        if (button == 0 && isOnAbilityScrollTrack(mouseX, mouseY)) {
            abilityScrollDragging = true;
            setAbilityScrollFromMouseY(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scrollDragging) {
            setGridScrollFromMouseY(mouseY);
            return true;
        }
        if (abilityScrollDragging) {
            setAbilityScrollFromMouseY(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Both flags clear on any button release, so a drag cannot stay stuck after the mouse is
        // let go.
        scrollDragging = false;
        abilityScrollDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // ── right panel ─────────────────────────────────────────────────────────

    private void renderRightPanel(GuiGraphics guiGraphics) {
        // Each frame resolves the character again from selectedId, so a selection change shows up
        // without any extra state.
        Character character = (selectedId != null) ? CharacterRegistry.getCharacter(selectedId) : null;

        int portraitX = (dx(PORTRAIT_DESIGN_X));
        int portraitY = (dy(PORTRAIT_DESIGN_Y));
        // At least 16 pixels so the item icon fits. On 640 wide, fw(0.09) = 57 and the icon is
        // inset by (57 - 16) / 2 = 20.
        int portraitSize = Math.max(16, fw(PORTRAIT_SIZE));
        guiGraphics.fill(portraitX, portraitY, portraitX + portraitSize, portraitY + portraitSize, PANEL_FILL);
        if (character != null) {
            ItemStack iconStack = new ItemStack(CharacterIcons.getIcon(character.getId()));
            guiGraphics.renderItem(iconStack, portraitX + (portraitSize - 16) / 2,
                    portraitY + (portraitSize - 16) / 2);
        }
        // The frame is blitted after the icon so it overlays the icon's edges.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, CHARACTER_FRAME_TEXTURE);
        guiGraphics.blit(CHARACTER_FRAME_TEXTURE, portraitX, portraitY, 0.f, 0.f, portraitSize, portraitSize,
                portraitSize, portraitSize);

        // With no resolvable character, only the empty portrait box and this prompt are drawn.
        if (character == null) {
            guiGraphics.drawString(font,
                    "§7" + Component.translatable("gui.sealedsouls.character_select.choose_left").getString(),
                    fx(RIGHT_X), fy(NAME_Y) + 4, 0x999999, false);
            return;
        }

        int nameX = fx(RIGHT_X);
        int nameY = fy(NAME_Y);
        guiGraphics.drawString(font, "§6§l" + localizedCharacterName(character), nameX, nameY, 0xFFFFFF, false);
        // The difficulty is formatted to one decimal, e.g. 2.0 prints as "2.0".
        guiGraphics.drawString(font,
                "§7" + Component.translatable(character.getCharacterClass().getTranslationKey()).getString() + " §7| "
                        + Component.translatable("gui.sealedsouls.character_select.difficulty_value_label").getString()
                        + "§e" + String.format("%.1f", character.getDifficulty()) + " ★",
                nameX, nameY + 12, 0xCCCCCC, false);

        // The description sits 14 pixels above statsY, and health, damage and mana follow at
        // 11-pixel steps.
        int statsY = fy(STATS_Y);
        guiGraphics.drawString(font, "§7\"" + localizedCharacterDescription(character) + "\"", fx(RIGHT_X), statsY - 14,
                0x999999, false);
        guiGraphics.drawString(font,
                "§c" + Component
                        .translatable("gui.sealedsouls.character_select.stat_health", character.getHealth()).getString(),
                fx(RIGHT_X), statsY, 0xFFFFFF, false);
        guiGraphics.drawString(font,
                "§c" + Component
                        .translatable("gui.sealedsouls.character_select.stat_damage", character.getDamage())
                        .getString(),
                fx(RIGHT_X), statsY + 11, 0xFFFFFF, false);
        guiGraphics.drawString(font,
                "§b" + Component.translatable("gui.sealedsouls.character_select.stat_mana", character.getMana())
                        .getString(),
                fx(RIGHT_X), statsY + 22, 0xFFFFFF, false);
        // The summons line appears only for characters with a positive summon limit, taking the
        // fourth 11-pixel slot.
        if (character.getMaxSummons() > 0) {
            guiGraphics.drawString(font,
                    "§a" + Component
                            .translatable("gui.sealedsouls.character_select.stat_summons",
                                    character.getMaxSummons())
                            .getString(),
                    fx(RIGHT_X), statsY + 33, 0xFFFFFF, false);
        }

        // The header is drawn 12 pixels above the top of the clipped list, so it stays outside the
        // scissor and never scrolls.
        guiGraphics.drawString(font,
                "§e§l" + Component.translatable("gui.sealedsouls.character_select.abilities_header").getString(),
                fx(RIGHT_X), fy(ABILITIES_Y) - 12, 0xFFD9A6, false);

        renderAbilitiesList(guiGraphics, character);
    }

    // Ability row geometry: icon on the left, name and wrapped description beside it.
    private int abilityIconX() {
        return (dx(PORTRAIT_DESIGN_X));
    }

    private int abilityTextX() {
        // 16 pixels of icon plus a 4-pixel gap.
        return abilityIconX() + 16 + 4;
    }

    private int abilityWrapWidth() {
        // The right column width minus icon and gap; on 640 wide that is fw(0.33) - 20 = 211 - 20
        // = 191 pixels.
        return fw(RIGHT_W) - 16 - 4;
    }

    /**
     * Total pixel height of the abilities block in list (unscrolled) space.
     */
    private int measureAbilitiesHeight(Character character) {
        // Must advance exactly as renderAbilitiesList does, or the scroll range will not match
        // what is drawn.
        int y = 0;
        int wrapWidth = abilityWrapWidth();
        for (Ability ability : character.getAbilities()) {
            List<FormattedCharSequence> lines = font
                    .split(Component.literal(localizedAbilityDescription(ability)), wrapWidth);
            int lineY = y + 10 + lines.size() * 9;
            // The name takes 10 pixels plus 9 per wrapped line, with at least the 16-pixel icon,
            // then a 4-pixel gap. Two lines give max(28, 16) + 4 = 32; zero lines give max(10, 16)
            // + 4 = 20.
            y = Math.max(lineY, y + 16) + 4;
        }
        return y;
    }

    private int maxAbilityScroll(Character character) {
        int visibleH = fy(ABILITIES_BOTTOM) - fy(ABILITIES_Y);
        // For example, 250 pixels of content in a 191-pixel window gives a maximum offset of 59;
        // content that fits gives 0.
        return Math.max(0, measureAbilitiesHeight(character) - visibleH);
    }

    private void renderAbilitiesList(GuiGraphics guiGraphics, Character character) {
        int top = fy(ABILITIES_Y);
        int bottom = fy(ABILITIES_BOTTOM);
        int max = maxAbilityScroll(character);
        // Clamped every frame because a resize or a new selection can change the maximum after the
        // offset was set.
        abilityScrollOffset = Math.max(0, Math.min(abilityScrollOffset, max));

        int abilityIconSize = 16;
        int iconX = abilityIconX();
        int textX = abilityTextX();
        int wrapWidth = abilityWrapWidth();

        // Clips from the icon column to the right screen edge and from the list top to the list
        // bottom, so rows scrolled partly out of view are cut off.
        guiGraphics.enableScissor(iconX, top, width, bottom);
        int abilityY = top - abilityScrollOffset;
        for (Ability ability : character.getAbilities()) {
            RenderSystem.setShaderTexture(0, ability.getIcon());
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            guiGraphics.blit(ability.getIcon(), iconX, abilityY, (float) 0, (float) 0, abilityIconSize,
                    abilityIconSize, abilityIconSize, abilityIconSize);

            // Passive takes precedence, so an ability flagged both passive and ultimate is tagged
            // passive.
            String tag = ability.isPassive()
                    ? "§a" + Component.translatable("gui.sealedsouls.character_select.tag_passive").getString()
                    : ability.isUltimate()
                    ? "§6" + Component.translatable("gui.sealedsouls.character_select.tag_ultimate").getString()
                    : "§e" + Component.translatable("gui.sealedsouls.character_select.tag_active").getString();
            guiGraphics.drawString(font, tag + " §f" + localizedAbilityName(ability), textX, abilityY, 0xFFFFFF, false);

            List<FormattedCharSequence> lines = font
                    .split(Component.literal(localizedAbilityDescription(ability)), wrapWidth);
            int lineY = abilityY + 10;
            for (FormattedCharSequence line : lines) {
                guiGraphics.drawString(font, line, textX, lineY, 0xAAAAAA, false);
                lineY += 9;
            }
            // Uses the same advance rule as measureAbilitiesHeight; the two must change together.
            abilityY = Math.max(lineY, abilityY + abilityIconSize) + 4;
            // Only drawing stops here; measureAbilitiesHeight still counts every row, so the
            // scroll range covers the full list.
            if (abilityY > bottom + 200) {
                break; // remaining rows are far off-screen
            }
        }
        guiGraphics.disableScissor();

        renderAbilityScrollbar(guiGraphics, top, bottom, max);
    }

    private int abilityScrollTrackHeight() {
        // Scales the 148-unit span in one step, so it can differ by a pixel from dy(164) - dy(16).
        return dy(ABILITY_SCROLL_BOTTOM_Y - ABILITY_SCROLL_TOP_Y);
    }

    private void renderAbilityScrollbar(GuiGraphics guiGraphics, int top, int bottom, int max) {
        if (max <= 0) {
            return;
        }
        int x = (dx(ABILITY_SCROLL_X));
        int trackTop = (dy(ABILITY_SCROLL_TOP_Y));
        int w = (dw(ABILITY_SCROLL_W));
        int h = abilityScrollTrackHeight();
        int thumbH = (dh(ABILITY_SCROLL_THUMB_H));
        // The offset is divided by max, which is positive here because the zero case returned
        // above.
        float progress = (float) abilityScrollOffset / max;
        drawVerticalScrollbar(guiGraphics, x, trackTop, h, w, thumbH, progress);
    }

    private boolean isOnAbilityScrollTrack(double mouseX, double mouseY) {
        Character character = (selectedId != null) ? CharacterRegistry.getCharacter(selectedId) : null;
        if (character == null || maxAbilityScroll(character) <= 0) {
            return false;
        }
        int x = dx(ABILITY_SCROLL_X);
        int w = dw(ABILITY_SCROLL_W);
        int top = (dy(ABILITY_SCROLL_TOP_Y));
        int bottom = top + abilityScrollTrackHeight();
        // Uses the same 3-pixel side allowance as the grid track, and is false whenever the list
        // does not scroll.
        return mouseX >= x - 3 && mouseX < x + w + 3 && mouseY >= top && mouseY < bottom;
    }

    private boolean isOverAbilitiesList(double mouseX, double mouseY) {
        // Extends horizontally from the icon column to the right edge of the right column, and
        // vertically across the clipped list window.
        return mouseX >= abilityIconX() && mouseX < fx(RIGHT_X) + fw(RIGHT_W) && mouseY >= fy(ABILITIES_Y)
                && mouseY < fy(ABILITIES_BOTTOM);
    }

    private void setAbilityScrollFromMouseY(double mouseY) {
        Character character = (selectedId != null) ? CharacterRegistry.getCharacter(selectedId) : null;
        if (character == null) {
            return;
        }
        int max = maxAbilityScroll(character);
        if (max <= 0) {
            return;
        }
        int top = dy(ABILITY_SCROLL_TOP_Y);
        int h = abilityScrollTrackHeight();
        float progress = Math.max(0f, Math.min(1f, (float) (mouseY - top) / h));
        // The result is not clamped here; renderAbilitiesList clamps it on the next frame.
        abilityScrollOffset = Math.round(progress * max);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }

    @Override
    public void handleDelayedNarration() {
        // Narration is skipped while no Minecraft instance is attached.
        if (minecraft == null) {
            return;
        }
        super.handleDelayedNarration();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // On a first join, ESC only closes the screen once a character is selected.
        return !firstJoin || selectedId != null;
    }

    // ── inner widgets ───────────────────────────────────────────────────────

    private class GridButton extends Button {

        /**
         * A non-static inner class, so each cell can call selectCard and read selectedId of the
         * enclosing screen.
         */
        private final Character character;

        public GridButton(int x, int y, int w, int h, Character character) {
            // The message is empty and the handler does nothing because onPress is overridden and
            // the label is drawn as a tooltip.
            super(x, y, w, h, Component.literal(""), (button) -> {}, DEFAULT_NARRATION);
            this.character = character;
        }

        @Override
        public void onPress() {
            selectCard(character);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isSelected = character.getId().equals(selectedId);
            // Passes null instead of a UUID when no local player exists.
            boolean isEquipped = character.getId().equals(ClientCharacterData.getCharacter(
                    Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getUUID() : null));

            guiGraphics.fill(getX(), getY(), getX() + this.width, getY() + this.height, PANEL_FILL);

            Item icon = CharacterIcons.getIcon(character.getId());
            guiGraphics.renderItem(new ItemStack(icon), getX() + (this.width - 16) / 2,
                    getY() + (this.height - 16) / 2);

            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, CHARACTER_FRAME_TEXTURE);
            // A warm tint marks a selected or hovered cell. It is reset right after the blit so
            // later draws are not tinted.
            if (isSelected || isHovered()) {
                RenderSystem.setShaderColor(1.15f, 1.05f, 0.75f, 1f);
            }
            guiGraphics.blit(CHARACTER_FRAME_TEXTURE, getX(), getY(), 0.f, 0.f, this.width, this.height, this.width,
                    this.height);
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // A green bar near the bottom edge marks the character the player currently has, which
            // can differ from the highlighted one.
            if (isEquipped) {
                guiGraphics.fill(getX() + 4, getY() + this.height - 5, getX() + this.width - 4,
                        getY() + this.height - 3, 0xFF4CAF50);
            }

            if (isHovered()) {
                guiGraphics.renderTooltip(font,
                        Component.literal(localizedCharacterName(character) + " §7(" + Component
                                .translatable(character.getCharacterClass().getTranslationKey()).getString() + ")"),
                        mouseX, mouseY);
            }
        }
    }

    private static class SortButton extends Button {
        public SortButton(int x, int y, int w, int h, String label, OnPress onPress) {
            super(x, y, w, h, Component.literal(label), onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, SORT_BUTTON_TEXTURE);
            // The hover brightening applies only to this blit; the colour is reset before the
            // label is drawn.
            if (isHovered()) {
                RenderSystem.setShaderColor(1.1f, 1.1f, 1.1f, 1f);
            }
            guiGraphics.blit(SORT_BUTTON_TEXTURE, getX(), getY(), 0f, 0f, this.width, this.height, this.width,
                    this.height);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Leaves 2 pixels of padding on each side before the label is scaled down.
            drawFittedText(guiGraphics, getMessage(), getX() + this.width / 2f, getY() + this.height / 2f,
                    this.width - 4, this.active ? 0xFFFFFF : 0x999999);
        }
    }

    private static class SelectButton extends Button {
        public SelectButton(int x, int y, int w, int h, String label, OnPress onPress) {
            super(x, y, w, h, Component.literal(label), onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, BUTTON_SELECT);
            // An inactive button is dimmed to 60 percent and takes precedence over the hover tint.
            if (!this.active) {
                RenderSystem.setShaderColor(0.6f, 0.6f, 0.6f, 1f);
            } else if (isHovered()) {
                RenderSystem.setShaderColor(0.9f, 0.9f, 1.0f, 1f);
            }
            guiGraphics.blit(BUTTON_SELECT, getX(), getY(), 0f, 0f, this.width, this.height, this.width, this.height);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            drawFittedText(guiGraphics, getMessage(), getX() + this.width / 2f, getY() + this.height / 2f,
                    this.width - 6, this.active ? 0xFFFFFF : 0x999999);
        }
    }

    /**
     * Draws centered text scaled so its width fits maxTextWidth. The text always fits — never truncated with ellipsis.
     */
    private static void drawFittedText(GuiGraphics guiGraphics, Component message, float centerX, float centerY,
                                       int maxTextWidth, int color) {
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(message);
        maxTextWidth = Math.max(1, maxTextWidth);
        if (textWidth > maxTextWidth) {
            // For example, 80-pixel text in a 56-pixel space gives scale 0.7. Translating to the
            // centre, scaling, and translating back shrinks the text around its centre.
            float scale = (float) maxTextWidth / textWidth;

            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(centerX, centerY, 0);
            guiGraphics.pose().scale(scale, scale, 1f);
            guiGraphics.pose().translate(-centerX, -centerY, 0);
            // Shifting up 4 pixels centres the 9-pixel font line on centerY.
            guiGraphics.drawCenteredString(font, message, (int) centerX, (int) centerY - 4, color);
            guiGraphics.pose().popPose();
        } else {

            guiGraphics.drawCenteredString(font, message, (int) centerX, (int) centerY - 4, color);
        }
    }

    private static void drawGoldSlot(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean hovered,
                                     boolean selected) {
        // Fills the slot, then draws 1-pixel light top and left edges and dark bottom and right
        // edges. A selected slot gets a second inner highlight line on the top and left.
        guiGraphics.fill(x, y, x + w, y + h, PANEL_FILL);
        int light = (hovered || selected) ? GOLD_HOVER_LIGHT : GOLD_LIGHT;
        int dark = (hovered || selected) ? GOLD_HOVER_DARK : GOLD_DARK;
        guiGraphics.fill(x, y, x + w, y + 1, light);
        guiGraphics.fill(x, y, x + 1, y + h, light);
        guiGraphics.fill(x, y + h - 1, x + w, y + h, dark);
        guiGraphics.fill(x + w - 1, y, x + w, y + h, dark);
        if (selected) {
            guiGraphics.fill(x + 1, y + 1, x + w - 1, y + 2, GOLD_HOVER_LIGHT);
            guiGraphics.fill(x + 1, y + 1, x + 2, y + h - 1, GOLD_HOVER_LIGHT);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // MenuQoL.closeKeys is consulted first, and a true result consumes the key before the
        // default handling.
        if (MenuQoL.closeKeys(this, keyCode, scanCode, null)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
