/*
 * Shows a modal grid of item stacks over the live world and hands the stack the player clicks to a
 * caller-supplied callback, then reopens the parent screen. rebuild() creates the tab buttons, the
 * optional search box and the back button, and calls refreshList(), which fills displayStacks from
 * the inventory or from the filtered search source. Rendering, clicking and scrolling all read
 * displayStacks together with scrollRow, the index of the first visible grid row. Every layout
 * position is computed from the current screen size on each call, so resizing only requires
 * rebuild() to run again.
 */
package com.lanletix.sealedsouls.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Client-only modal screen for picking a reward/cost item during trader rule
 * configuration, shown as a grid of item slots.
 *
 * Two modes (toggled by buttons at the top):
 *  - "Инвентарь" (inventory): shows player's inventory items.
 *  - "Поиск" (search): shows all registered items in creative mode, otherwise
 *    the distinct items of the player's inventory (filterable by name/id).
 *
 * Every mode supports vertical scrolling via mouse wheel or the drag handle
 * on the right.
 *
 * Clicking a slot calls {@link Callback#onItemPicked(ItemStack)} and then
 * returns to the parent screen.
 */
public class TraderItemPickerScreen extends Screen implements MenuQoL.ModMenu {

    /**
     * Implemented by whoever opens the picker; pickAt invokes it just before the parent screen is
     * restored, so the implementation sees the parent state still unchanged.
     */
    public interface Callback {
        /** Called when the player picks an item. The stack is a copy (count=1 in search mode, real count in inventory mode). */
        void onItemPicked(ItemStack stack);
    }

    /**
     * Track and thumb textures are drawn stretched to their target rectangles, so their pixel size
     * does not have to match the layout.
     */
    private static final ResourceLocation SCROLL_BAR = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/scroll_bar.png");
    private static final ResourceLocation SCROLL_THUMB = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/scroll_thumb.png");

    // ── Layout ────────────────────────────────────────────────────────────
    private static final int COLS         = 9;
    private static final int VISIBLE_ROWS = 5;   // visible grid rows; more = scroll
    /**
     * Side length of one grid cell in pixels: a 16-pixel item plus 2 pixels of spacing; picking,
     * hovering and row-count math all divide by this.
     */
    private static final int CELL         = 18;

    /**
     * Track and thumb share one width so the thumb exactly covers the track horizontally; the gap
     * separates the track from the grid's right edge.
     */
    private static final int SCROLL_TRACK_W = 8;
    private static final int SCROLL_THUMB_W = 8;
    private static final int SCROLL_GAP     = 6;

    // ── Cached registered item list ───────────────────────────────────────
    /** Built lazily the first time the creative search list is needed, then reused. */
    private static List<ItemStack> ALL_ITEMS_CACHE = null;

    // ── State ─────────────────────────────────────────────────────────────
    private final Screen   parent;
    /**
     * Selects the search-mode source: the whole item registry when true, only distinct inventory
     * items otherwise.
     */
    private final boolean  creative;
    private final Callback callback;

    /**
     * Chooses the list source, the grid's vertical offset and whether picked stacks are reduced to
     * count 1.
     */
    private boolean    searchMode    = false;
    /**
     * Kept after switching back to inventory mode, so returning to search restores the last query.
     */
    private EditBox    searchBox;
    private List<ItemStack> displayStacks = new ArrayList<>();
    /**
     * Always kept between 0 and maxScrollRow() by every method that changes it.
     */
    private int         scrollRow     = 0;
    private boolean     scrollDragging = false;

    /**
     * No widgets exist until init() runs, so the constructor only stores its arguments.
     */
    public TraderItemPickerScreen(Screen parent, boolean creative, Callback callback) {
        super(Component.translatable("gui.sealedsouls.item_picker.title"));
        this.parent   = parent;
        this.creative = creative;
        this.callback = callback;
    }

    /**
     * Screen runs init() on open and on every resize, so rebuild() recreates the widgets at
     * positions matching the new size.
     */
    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    // ── Dimensions ────────────────────────────────────────────────────────
    private int panelX() { return this.width  / 2 - 105; }
    /**
     * Panel is centered; for a 320-wide window panelX is 160 - 105 = 55, and the 210-wide panel
     * ends at 265.
     */
    private int panelY() { return this.height / 2 - 105; }
    private int panelW() { return 210; }
    private int panelH() { return 208; }

    private int gridX() { return panelX() + 12; }
    /**
     * In search mode the grid moves down 20 pixels to sit below the search box, which spans
     * panelY+40 to panelY+56.
     */
    private int gridY() { return panelY() + (searchMode ? 64 : 44); }

    /**
     * Track starts 6 pixels right of the 162-pixel grid; with the grid at panelX+12 it ends at
     * panelX+188, inside the 210-pixel panel.
     */
    private int scrollX() { return gridX() + COLS * CELL + SCROLL_GAP; }
    private int scrollY() { return gridY(); }
    private int scrollH() { return VISIBLE_ROWS * CELL; }

    // ── Widgets ────────────────────────────────────────────────────────────

    private void rebuild() {
        // Every widget is dropped first, so repeated rebuilds from tab clicks and resizes never
        // stack duplicate buttons.
        this.clearWidgets();

        // Tab row
        this.addRenderableWidget(ModButton
                .of(Component.literal(searchMode ? "Инвентарь" : "§eИнвентарь"), b -> {
                    searchMode = false;
                    rebuild();
                })
                .bounds(panelX() + 10, panelY() + 20, 90, 16).build());

        this.addRenderableWidget(ModButton
                .of(Component.literal(searchMode ? "§eПоиск" : "Поиск"), b -> {
                    searchMode = true;
                    rebuild();
                })
                .bounds(panelX() + panelW() - 100, panelY() + 20, 90, 16).build());

        if (searchMode) {
            // The old box is about to be replaced, so its text is read first and copied into the
            // new one.
            String previous = searchBox != null ? searchBox.getValue() : "";
            searchBox = new EditBox(
                    this.font, gridX(), panelY() + 40, COLS * CELL, 16,
                    Component.translatable("gui.sealedsouls.item_picker.search_placeholder"));
            searchBox.setMaxLength(48);
            searchBox.setHint(Component.translatable("gui.sealedsouls.item_picker.search_hint"));
            searchBox.setValue(previous);
            searchBox.setBordered(true);
            // Every edit refilters the list and jumps back to the top row.
            searchBox.setResponder(text -> refreshList());
            this.addRenderableWidget(searchBox);
            setInitialFocus(searchBox);
        }

        // Runs after the search box exists so the restored query is applied immediately.
        refreshList();

        // Back button
        this.addRenderableWidget(ModButton
                .of(Component.translatable("gui.sealedsouls.button.back"), b -> {
                    // Returns without calling the callback, so nothing is picked.
                    if (minecraft != null) minecraft.setScreen(parent);
                })
                .bounds(panelX() + panelW() / 2 - 40, panelY() + panelH() - 22, 80, 16).build());
    }

    // ── List source ────────────────────────────────────────────────────────

    private void refreshList() {
        // Inventory mode keeps the scroll position across refreshes, only clamping it in case the
        // list shrank.
        if (!searchMode) {
            // Inventory mode: show exactly the 36 slots in order (hotbar + main).
            displayStacks = inventoryStacksRaw();
            scrollRow = Math.min(scrollRow, maxScrollRow());
            return;
        }
        // Search mode — filter the source list.
        String q = searchBox != null ? searchBox.getValue().trim().toLowerCase() : "";
        // Queries are trimmed and lowercased once here; matches() compares them against lowercased
        // names and registry paths.
        List<ItemStack> source = creative ? allItemsCache() : inventoryDistinctStacks();
        List<ItemStack> filtered = new ArrayList<>();
        for (ItemStack s : source) {
            if (!q.isEmpty() && !matches(s, q)) continue;
            filtered.add(s);
        }
        displayStacks = filtered;
        // A filtered list can be much shorter, so the view restarts at the top instead of pointing
        // past its end.
        scrollRow = 0;
    }

    private int totalRows() {
        // At least one row is reported even for an empty list; for example 100 stacks give
        // ceil(100 / 9) = 12 rows.
        return Math.max(1, (int) Math.ceil(displayStacks.size() / (double) COLS));
    }

    private int maxScrollRow() {
        // With 12 rows and 5 visible the last reachable first row is 7; lists of 45 or fewer
        // stacks give 0, which hides the scrollbar.
        return Math.max(0, totalRows() - VISIBLE_ROWS);
    }

    private boolean matches(ItemStack stack, String query) {
        // Matches by displayed name first, then by registry path alone, so a query containing the
        // namespace and colon never matches the path.
        if (stack.getHoverName().getString().toLowerCase().contains(query)) return true;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && key.getPath().contains(query);
    }

    /** Raw 36-slot contents (hotbar + main) in order, empties included so positions align. */
    private List<ItemStack> inventoryStacksRaw() {
        // Stacks are copied so later inventory changes cannot alter what the grid shows or what
        // gets picked.
        List<ItemStack> list = new ArrayList<>();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return list;
        for (ItemStack s : mc.player.getInventory().items) {
            list.add(s.copy());
        }
        return list;
    }

    private List<ItemStack> inventoryDistinctStacks() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Insertion order keeps the first-seen inventory order, and putIfAbsent keeps the first
        // stack of each item, so later stacks of the same item are dropped even if their other
        // data differs.
        Map<net.minecraft.world.item.Item, ItemStack> distinct = new LinkedHashMap<>();
        if (mc.player != null) {
            for (ItemStack s : mc.player.getInventory().items) {
                if (s.isEmpty()) continue;
                distinct.putIfAbsent(s.getItem(), s.copy());
            }
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * Static, so all picker instances share one list; stacks from it are copied in pickAt before
     * their count is changed, leaving the cache untouched.
     */
    private static List<ItemStack> allItemsCache() {
        if (ALL_ITEMS_CACHE == null) {
            List<ItemStack> list = new ArrayList<>();
            for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
                // Air is skipped because an air stack is empty and could not be picked or
                // rendered.
                if (item == Items.AIR) continue;
                list.add(new ItemStack(item, 1));
            }
            ALL_ITEMS_CACHE = list;
        }
        return ALL_ITEMS_CACHE;
    }

    // ── Interaction ────────────────────────────────────────────────────────

    private boolean pickAt(double mouseX, double mouseY) {
        // Clicks outside the five visible rows are rejected before any index math, so rows
        // scrolled out of view cannot be hit.
        int gx = gridX(), gy = gridY();
        if (mouseX < gx || mouseX >= gx + COLS * CELL) return false;
        if (mouseY < gy || mouseY >= gy + VISIBLE_ROWS * CELL) return false;

        int col = (int) ((mouseX - gx) / CELL);
        int row = (int) ((mouseY - gy) / CELL);
        // For example, a click at grid offset (20, 40) with scrollRow 3 gives col 1, row 2, and
        // index (3 + 2) * 9 + 1 = 46.
        int idx = (scrollRow + row) * COLS + col;
        if (idx < 0 || idx >= displayStacks.size()) return false;

        ItemStack picked = displayStacks.get(idx);
        // Empty inventory slots still occupy cells, so clicking them falls through to the default
        // handling.
        if (picked.isEmpty()) return false;
        ItemStack toSend = picked.copy();
        if (searchMode) {
            // Search mode: request count=1.
            toSend.setCount(1);
        }
        callback.onItemPicked(toSend);
        if (minecraft != null) minecraft.setScreen(parent);
        return true;
    }

    /**
     * Only active when there is something to scroll, and the hit area extends 2 pixels past each
     * side of the track to make it easier to grab.
     */
    private boolean isOnScrollTrack(double mouseX, double mouseY) {
        int sx = scrollX(), sy = scrollY();
        return maxScrollRow() > 0
                && mouseX >= sx - 2 && mouseX < sx + SCROLL_TRACK_W + 2
                && mouseY >= sy && mouseY < sy + scrollH();
    }

    private void setScrollFromMouseY(double mouseY) {
        int sy = scrollY();
        int trackH = scrollH();
        // For example, a click 45 pixels down the 90-pixel track gives progress 0.5, and with
        // maxScrollRow 7 scrollRow becomes round(3.5) = 4; positions above or below the track
        // clamp to the first or last row.
        float progress = (float) ((mouseY - sy) / trackH);
        progress = Math.max(0f, Math.min(1f, progress));
        scrollRow = Math.round(progress * maxScrollRow());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Checked before picking so presses on the track start a drag rather than being
            // treated as grid clicks.
            if (isOnScrollTrack(mouseX, mouseY)) {
                scrollDragging = true;
                setScrollFromMouseY(mouseY);
                return true;
            }
            if (pickAt(mouseX, mouseY)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scrollDragging) {
            setScrollFromMouseY(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared for any button so a drag can never stay active after its mouse button is
        // released.
        scrollDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollXDelta, double scrollYDelta) {
        // Applies wherever the cursor is and moves one row per wheel notch, clamped to the valid
        // range.
        if (scrollYDelta < 0) scrollRow = Math.min(maxScrollRow(), scrollRow + 1);
        else if (scrollYDelta > 0) scrollRow = Math.max(0, scrollRow - 1);
        return true;
    }

    // ── Render ─────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Disable the default black-fade to keep the world visible.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Rendering is skipped until the screen has been initialised with a font and client.
        if (this.font == null || this.minecraft == null) return;

        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Panel
        int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();
        guiGraphics.fill(px, py, px + pw, py + ph, 0xCC15131C);
        guiGraphics.fill(px,        py,        px + pw, py + 1,      -993654);
        guiGraphics.fill(px,        py,        px + 1,  py + ph,     -993654);
        guiGraphics.fill(px,        py + ph-1, px + pw, py + ph,     -9548265);
        guiGraphics.fill(px + pw-1, py,        px + pw, py + ph,     -9548265);

        guiGraphics.drawCenteredString(this.font,
                "Выбор предмета" + (creative ? " (творческий)" : ""),
                px + pw / 2, py + 6, 0xFFFFFF);

        // Grid: cell backgrounds
        int gx = gridX(), gy = gridY();
        guiGraphics.fill(gx - 2, gy - 2, gx + COLS * CELL + 2, gy + VISIBLE_ROWS * CELL + 2, 0x55000000);

        // Number of cells to draw: what remains after the rows scrolled past, capped at 45; a
        // negative value simply draws nothing.
        int visible = Math.min(displayStacks.size() - scrollRow * COLS, VISIBLE_ROWS * COLS);
        ItemStack hovered = ItemStack.EMPTY;

        for (int i = 0; i < visible; i++) {
            int idx = scrollRow * COLS + i;
            if (idx < 0 || idx >= displayStacks.size()) break;
            ItemStack stack = displayStacks.get(idx);

            int col = i % COLS;
            int row = i / COLS;
            int x   = gx + col * CELL;
            int y   = gy + row * CELL;

            // The hover test uses the 16-pixel item area, not the full 18-pixel cell, so the
            // 2-pixel gaps do not highlight.
            boolean isHoveredCell = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
            // Vanilla slot bg around the 16×16 item so we have padding between cells.
            drawVanillaSlotBg(guiGraphics, x, y);
            if (isHoveredCell) {
                guiGraphics.fill(x, y, x + 16, y + 16, 0x66FFFFFF);
            }
            if (!stack.isEmpty()) {
                guiGraphics.renderItem(stack, x, y);
                guiGraphics.renderItemDecorations(this.font, stack, x, y);
                if (isHoveredCell) hovered = stack;
            }
        }

        if (displayStacks.isEmpty()) {
            guiGraphics.drawCenteredString(this.font,
                    searchMode ? "Ничего не найдено" : "Инвентарь пуст",
                    px + pw / 2, gy + VISIBLE_ROWS * CELL / 2, 0x999999);
        }

        renderScrollbar(guiGraphics);

        // Buttons and the search box are drawn after the grid, and the tooltip after them, so the
        // tooltip stays on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        if (!hovered.isEmpty()) {
            guiGraphics.renderTooltip(this.font, hovered, mouseX, mouseY);
        }
    }

    /** Vanilla-style rectangle frame (dark outline, dark-gray body, no shading). */
    private void drawVanillaSlotBg(GuiGraphics guiGraphics, int x, int y) {
        int sx = x - 1, sy = y - 1;
        guiGraphics.fill(sx,          sy,          sx + 18, sy + 18, 0xFF8B8B8B); // outer light border
        guiGraphics.fill(sx + 1,      sy + 1,      sx + 17, sy + 17, 0xFF373737); // slot body
        guiGraphics.fill(sx,          sy,          sx + 18, sy + 1,  0xFF2B2B2B); // top/left shade
        guiGraphics.fill(sx,          sy,          sx + 1,  sy + 18, 0xFF2B2B2B);
    }

    private void renderScrollbar(GuiGraphics guiGraphics) {
        int max = maxScrollRow();
        if (max <= 0) return;
        int sx = scrollX(), sy = scrollY(), sh = scrollH();
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        // The whole texture is mapped onto the 8 by 90 track because the texture size passed
        // matches the drawn size.
        guiGraphics.blit(SCROLL_BAR, sx, sy, 0, 0, SCROLL_TRACK_W, sh, SCROLL_TRACK_W, sh);

        float progress = (float) scrollRow / max;
        // Thumb height is proportional to the visible fraction but at least 14 pixels; for 12 rows
        // it is 90 * 5 / 12 = 37, and at scrollRow 7 of 7 its top sits 53 pixels down.
        int thumbH = Math.max(14, sh * VISIBLE_ROWS / totalRows());
        thumbH = Math.min(thumbH, sh);
        int thumbY = sy + Math.round(progress * (sh - thumbH));
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, sx, thumbY, 0, 0, SCROLL_THUMB_W, thumbH, SCROLL_THUMB_W, thumbH);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while the picker is open.
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (MenuQoL.closeKeys(this, keyCode, scanCode, null)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
