/*
 * Provides the client-side editor for one trader entity: it keeps its own copies of the trade
 * offers, lays out widgets for name, skin, essence and up to three visible trade rows, and sends
 * packets to the server for saving, collecting or depositing essence, opening stock and deleting.
 * Every layout change goes through rebuildAll, which first writes the typed amounts back into the
 * offers via commitVisibleRows and then recreates all widgets from the offers. Item pickers
 * replace this screen and report back through applyPickedItem and applyPickedItem2 by row index.
 * While open, the screen is registered with ClientTraderNpcData so it can react to essence updates
 * for its entity.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.ClientTraderNpcData;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.network.TraderCollectEssencePacket;
import com.lanletix.sealedsouls.network.TraderDeletePacket;
import com.lanletix.sealedsouls.network.TraderDepositEssencePacket;
import com.lanletix.sealedsouls.network.TraderOpenStockPacket;
import com.lanletix.sealedsouls.network.TraderSaveConfigPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Trader configuration screen: name, skin, essence controls and a scrollable list of trade rows.
 * <ul>
 *   <li><b>Row 1</b>: cost side (type, item picker, amount) and result side (type, item picker, amount), plus delete.</li>
 *   <li><b>Row 2</b> (below): toggle and settings for an optional second required item.</li>
 * </ul>
 */
public class TraderConfigScreen extends Screen implements ClientTraderNpcData.Listener, MenuQoL.ModMenu {

    /**
     * Texture drawn in a side slot whenever that side's currency is essence.
     */
    private static final net.minecraft.resources.ResourceLocation ESSENCE_ICON =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/star_essence.png");
    private static final int PANEL_FILL    = 0xCC15131C;
    private static final int GOLD_LIGHT    = 0xFFF0D68A;
    private static final int GOLD_DARK     = 0xFF6E4E17;
    private static final net.minecraft.resources.ResourceLocation BUTTON_PLUS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_plus.png");
    private static final net.minecraft.resources.ResourceLocation BUTTON_MINUS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_minus.png");
    /**
     * Vertical distance between trade rows; it leaves room for the main row plus the second-item
     * row drawn 22 pixels lower.
     */
    private static final int ROW_HEIGHT    = 46;
    /**
     * Number of trade rows built at once; the arrow buttons move the window over editableTrades
     * one row at a time.
     */
    private static final int MAX_VISIBLE_ROWS = 3;
    /**
     * Upper limit enforced by the add-trade button; offers beyond it can still arrive through the
     * constructor.
     */
    private static final int MAX_TRADES    = 24;
    /** Width of the amount boxes. */
    private static final int VALUE_BOX_W = 38;

    /**
     * Network id of the trader; every packet this screen sends carries it.
     */
    private final int entityId;
    /**
     * Passed to each item picker and appended to the title line.
     */
    private final boolean creativeMode;

    /**
     * Working copies of the offers; nothing here reaches the server until onSave sends a further
     * copy.
     */
    private final List<TradeOffer> editableTrades = new ArrayList<>();
    /**
     * Index in editableTrades of the first visible row.
     */
    private int scrollOffset = 0;
    /**
     * Set by the first click on the delete-trader button so the next rebuild shows the
     * confirmation label; nothing here clears it again.
     */
    private boolean confirmDelete = false;

    private EditBox nameBox;
    private EditBox skinBox;
    private EditBox depositEssenceBox;

    /** Widget references and icon positions of one visible trade row. */
    private static final class RowUi {
        /**
         * Position of this row's offer in editableTrades; commitVisibleRows and render both rely
         * on it to find the offer.
         */
        int index;
        EditBox costValueBox;     // item count or essence amount of the cost side
        EditBox resultValueBox;   // item count or essence amount of the result side
        EditBox cost2ValueBox;    // null when the row has no second item
        int costIconX, costIconY;
        int resultIconX, resultIconY;
    }
    /**
     * One entry per built row, in the same top-to-bottom order as the rows, which lets render
     * match entry i to visible row i.
     */
    private final List<RowUi> rowUis = new ArrayList<>();
    private final String initialSkinName;
    private final String initialDisplayName;
    private boolean nameVisible;
    /**
     * Shown in the collect button's label, so a change requires a rebuild.
     */
    private long collectedEssence;

    public TraderConfigScreen(int entityId, String skinName, String displayName, boolean nameVisible,
                              long collectedEssence, List<TradeOffer> trades, boolean creativeMode) {
        // Copies each incoming offer so that editing here does not change the caller's list; a
        // null list leaves the screen with no trades.
        super(Component.translatable("gui.sealedsouls.trader_config.title"));
        this.entityId = entityId;
        this.creativeMode = creativeMode;
        if (trades != null) {
            for (TradeOffer offer : trades) {
                editableTrades.add(offer.copy());
            }
        }
        this.initialSkinName = skinName == null ? "" : skinName;
        // A null or blank display name falls back to a fixed default string.
        this.initialDisplayName = displayName == null || displayName.isBlank() ? "Торговец" : displayName;
        this.nameVisible = nameVisible;
        this.collectedEssence = collectedEssence;
    }

    @Override
    protected void init() {
        super.init();
        ClientTraderNpcData.setActiveListener(this);
        rebuildAll();
    }

    @Override
    public void removed() {
        ClientTraderNpcData.clearActiveListener(this);
        super.removed();
    }

    @Override public int entityId() { return entityId; }

    @Override
    public void onDataUpdated(String skinName, String displayName, boolean nameVisible,
                              long collectedEssence, List<TradeOffer> trades) {
        if (this.collectedEssence != collectedEssence) {
            this.collectedEssence = collectedEssence;
            rebuildAll();
        }
    }

    // --- Layout ---

    private int panelX() { return width / 2 - 230; }
    private int panelY() { return height / 2 - 163; }
    private int panelW() { return 460; }
    private int panelH() { return 326; }

    private int listX() { return panelX() + 10; }
    private int listY() { return panelY() + 60; }
    private int listW() { return panelW() - 20; }

    /** Commits visible value-boxes back into the editable offers. */
    private void commitVisibleRows() {
        for (RowUi ui : rowUis) {
            if (ui.index < 0 || ui.index >= editableTrades.size()) continue;
            TradeOffer offer = editableTrades.get(ui.index);
            applyValueBox(offer, true,  ui.costValueBox);
            applyValueBox(offer, false, ui.resultValueBox);
            if (ui.cost2ValueBox != null) {
                // Second-item count is clamped to 1..6400 regardless of currency, e.g. "0" or
                // empty text becomes 1 and "99999" becomes 6400.
                int count = (int) Math.max(1, Math.min(parseLongSafe(ui.cost2ValueBox.getValue()), 6400));
                offer.setCost2ItemCount(count);
            }
        }
    }

    /**
     * Reads the box according to the side's current currency, so it must be called before a
     * currency switch, or an essence amount would be stored as an item count. Essence is stored
     * unclamped except for the non-negative floor from parseLongSafe; item counts are clamped to
     * 1..6400.
     */
    private void applyValueBox(TradeOffer offer, boolean cost, EditBox box) {
        if (box == null) return;
        long parsed = parseLongSafe(box.getValue());
        TradeCurrency type = cost ? offer.getCostType() : offer.getResultType();
        if (type == TradeCurrency.ESSENCE) {
            if (cost) offer.setCostEssence(parsed); else offer.setResultEssence(parsed);
        } else {
            int count = (int) Math.max(1, Math.min(parsed, 6400));
            if (cost) offer.setCostItemCount(count); else offer.setResultItemCount(count);
        }
    }

    /**
     * Any text that does not parse, including empty text, yields 0, and negative numbers are
     * raised to 0; e.g. " 25 " gives 25, "-5" gives 0, "abc" gives 0.
     */
    private static long parseLongSafe(String text) {
        try { return Math.max(0, Long.parseLong(text.trim())); } catch (Exception e) { return 0; }
    }

    /**
     * Called from the item picker's callback; an index that is out of range because the list
     * changed in the meantime is ignored.
     */
    public void applyPickedItem(int rowIndex, boolean isCost, ItemStack stack) {
        if (rowIndex < 0 || rowIndex >= editableTrades.size()) return;
        TradeOffer offer = editableTrades.get(rowIndex);
        if (isCost) offer.setCostFromStack(stack); else offer.setResultFromStack(stack);
    }

    public void applyPickedItem2(int rowIndex, ItemStack stack) {
        if (rowIndex < 0 || rowIndex >= editableTrades.size()) return;
        editableTrades.get(rowIndex).setCost2FromStack(stack);
    }

    /**
     * Commits before clearing, then reads name and skin from the old boxes (or the initial values
     * on the first build) so typed text survives every rebuild. All widgets, including the deposit
     * box, are recreated, which resets the deposit amount to 1000.
     */
    private void rebuildAll() {
        commitVisibleRows();
        clearWidgets();
        rowUis.clear();

        String currentName = nameBox != null ? nameBox.getValue() : initialDisplayName;
        String currentSkin = skinBox != null ? skinBox.getValue() : initialSkinName;

        // Row 1: name + visibility toggle
        nameBox = new EditBox(font, listX(), panelY() + 24, 180, 16,
                Component.translatable("gui.sealedsouls.trader_config.name_placeholder"));
        nameBox.setMaxLength(32);
        nameBox.setValue(currentName);
        addRenderableWidget(nameBox);

        addRenderableWidget(ModButton.of(Component.literal(
                        nameVisible ? "Отображение имени: Да" : "Отображение имени: Нет"),
                        b -> { nameVisible = !nameVisible; rebuildAll(); })
                .bounds(listX(), panelY() + 42, 180, 16).build());

        // Skin field next to the name.
        skinBox = new EditBox(font, listX() + 190, panelY() + 24, 130, 16,
                Component.translatable("gui.sealedsouls.trader_config.skin_placeholder"));
        skinBox.setMaxLength(24);
        skinBox.setValue(currentSkin);
        skinBox.setHint(Component.translatable("gui.sealedsouls.trader_config.skin_hint"));
        addRenderableWidget(skinBox);

        // Trade rows
        int visible = Math.min(editableTrades.size(), MAX_VISIBLE_ROWS);
        for (int i = 0; i < visible; i++) {
            int index = scrollOffset + i;
            if (index >= editableTrades.size()) break;
            buildRow(index, listY() + i * ROW_HEIGHT);
        }

        // Up arrow appears only when rows above are hidden.
        if (scrollOffset > 0) {
            addRenderableWidget(ModButton.of(Component.literal("^"), b -> {
                scrollOffset = Math.max(0, scrollOffset - 1); rebuildAll();
            }).bounds(panelX() + panelW() - 20, listY() - 14, 14, 12).build());
        }
        // Down arrow appears only when rows below are hidden, e.g. with 5 trades it shows at
        // offsets 0 and 1; at offset 2 the rows 2..4 are visible and 2+3 is not below 5.
        if (scrollOffset + MAX_VISIBLE_ROWS < editableTrades.size()) {
            addRenderableWidget(ModButton.of(Component.literal("v"), b -> {
                // Clamps to size minus three so the last page stays full, e.g. 5 trades allow
                // offsets up to 2.
                scrollOffset = Math.min(Math.max(0, editableTrades.size() - MAX_VISIBLE_ROWS), scrollOffset + 1); rebuildAll();
            }).bounds(panelX() + panelW() - 20, listY() + MAX_VISIBLE_ROWS * ROW_HEIGHT + 2, 14, 12).build());
        }

        // Essence controls (collect, deposit) above the bottom row;
        // bottom row: add trade, storage, save, delete, close.
        int bottomY = panelY() + panelH() - 24;
        int essenceRowY = bottomY - 24;
        addRenderableWidget(ModButton.of(
                Component.translatable("gui.sealedsouls.trader_config.collect", collectedEssence),
                b -> {
                    if (minecraft == null) return;
                    PacketDistributor.sendToServer(new TraderCollectEssencePacket(entityId));
                }).bounds(panelX() + 10, essenceRowY, 160, 18).build());

        depositEssenceBox = new EditBox(font, panelX() + 180, essenceRowY + 1, 90, 16,
                Component.translatable("gui.sealedsouls.trader_config.amount_placeholder"));
        depositEssenceBox.setMaxLength(9);
        depositEssenceBox.setValue("1000");
        addRenderableWidget(depositEssenceBox);
        addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.deposit"), b -> {
            if (minecraft == null || depositEssenceBox == null) return;
            // Only a positive parsed amount is sent; empty, invalid or zero input sends nothing.
            long amount = parseLongSafe(depositEssenceBox.getValue());
            if (amount <= 0) return;
            PacketDistributor.sendToServer(new TraderDepositEssencePacket(entityId, amount));
        }).bounds(panelX() + 276, essenceRowY, 90, 18).build());

        addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.trader_config.add_trade"), b -> {
            // Adding a new trade commits first, then scrolls so the last three trades are shown,
            // e.g. growing to 4 trades sets the offset to 1, showing rows 1..3 with the new one at
            // the bottom.
            if (editableTrades.size() < MAX_TRADES) {
                commitVisibleRows();
                editableTrades.add(new TradeOffer());
                scrollOffset = Math.max(0, editableTrades.size() - MAX_VISIBLE_ROWS);
                rebuildAll();
            }
        }).bounds(panelX() + 10, bottomY, 110, 18).build());

        addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.trader_config.storage"), b -> {
            if (minecraft == null) return;
            PacketDistributor.sendToServer(new TraderOpenStockPacket(entityId));
        }).bounds(panelX() + 128, bottomY, 60, 18).build());
        addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.save"), b -> onSave())
                .bounds(panelX() + 196, bottomY, 80, 18).build());
        addRenderableWidget(ModButton.of(Component.literal(confirmDelete ? "Точно?!" : "Удалить"), b -> {
            // Two-click confirmation: the first click only flips confirmDelete and rebuilds to
            // change the label, the second sends the delete packet and closes the screen.
            if (confirmDelete) {
                if (minecraft != null) {
                    PacketDistributor.sendToServer(new TraderDeletePacket(entityId));
                    onClose();
                }
            } else {
                confirmDelete = true;
                rebuildAll();
            }
        }).bounds(panelX() + 286, bottomY, 78, 18).build());
        addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.close"), b -> onClose())
                .bounds(panelX() + panelW() - 90, bottomY, 80, 18).build());
    }

    /**
     * Minimal icon button: translucent backdrop + custom
     * plus/minus glyph.
     */
    private static final class IconButton extends Button {
        private final net.minecraft.resources.ResourceLocation texture;

        IconButton(int x, int y, int width, int height,
                   net.minecraft.resources.ResourceLocation texture, OnPress onPress) {
            super(x, y, width, height, Component.empty(), onPress, Button.DEFAULT_NARRATION);
            this.texture = texture;
        }

        @Override
        public void renderWidget(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            guiGraphics.fill(getX(), getY(),
                    getX() + getWidth(), getY() + getHeight(),
                    isHovered() ? 0x66FFFFFF : 0x33000000);
            RenderSystem.setShaderTexture(0, texture);
            // Blit the image scaled to the button box (2px horizontal, 3px vertical padding).
            guiGraphics.blit(texture,
                    getX() + 2, getY() + 3,
                    0, 0,
                    getWidth() - 4, getHeight() - 6,
                    getWidth() - 4, getHeight() - 6);
        }
    }

    /** Creates two small clickable ± buttons around a value box that change the box value by ±{@code step}. */
    private void addStepper(int x, int rowY, EditBox box, int boxWidth, int step) {
        // ─── − with texture, left of the box ────────────────────────────────
        addRenderableWidget(new IconButton(x, rowY + 2, 12, 16, BUTTON_MINUS,
                b -> adjustValueBox(box, -step)));
        // ─── + with texture, right of the box ───────────────────────────────
        addRenderableWidget(new IconButton(x + 12 + boxWidth + 2, rowY + 2, 12, 16, BUTTON_PLUS,
                b -> adjustValueBox(box, step)));
    }

    /**
     * Changes only the box text, not the offer; the new value reaches the offer at the next
     * commit. The result never goes below 0, though the commit later raises item counts to at
     * least 1.
     */
    private void adjustValueBox(EditBox box, long delta) {
        long current = parseLongSafe(box.getValue());
        long next = Math.max(0L, current + delta);
        box.setValue(String.valueOf(next));
    }

    /**
     * Builds the widgets of one trade row at rowY and records them in a RowUi. The x cursor
     * advances by fixed steps whether or not a select button is shown, so columns line up across
     * rows. With L = listX() the cost type sits at L+18, its amount box at L+152, the result icon
     * at L+215, the result type at L+232, its amount box at L+366 and the delete button at L+420,
     * ending at L+438 inside the 440-wide list.
     */
    private void buildRow(int index, int rowY) {
        TradeOffer offer = editableTrades.get(index);
        RowUi ui = new RowUi();
        ui.index = index;

        // Row layout (left to right):
        //   [cost-icon][COST-CUR][COST-ITEM][- amount +]  [result-icon]  [RES-CUR][RES-ITEM][- amount +]  [X]
        int x = listX() + 18;

        // --- Cost side: [cost-type] [ [cost-value-box] ]
        final int finalIndexForCost = index;
        ui.costIconX = listX();
        ui.costIconY = rowY + 2;
        addRenderableWidget(ModButton.of(
                        Component.literal(offer.getCostType() == TradeCurrency.ITEM ? "Предмет" : "Эссенция"),
                        b -> {
                            // Commits before switching currency, because applyValueBox interprets
                            // the box by the currency in effect at commit time.
                            commitVisibleRows();
                            offer.setCostType(offer.getCostType().other());
                            rebuildAll();
                        })
                .bounds(x, rowY, 62, 20).textScale(0.85f).build());
        x += 66;

        if (offer.getCostType() == TradeCurrency.ITEM) {
            addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.select"),
                            b -> openPicker(finalIndexForCost, true))
                    .bounds(x, rowY, 52, 20).textScale(0.85f).build());
        }
        // Cost amount with stepper buttons.
        x += 56;
        ui.costValueBox = new EditBox(font, x + 12, rowY + 2, VALUE_BOX_W, 16,
                Component.translatable("gui.sealedsouls.trader_config.price_placeholder"));
        ui.costValueBox.setMaxLength(9);
        ui.costValueBox.setValue(String.valueOf(
                offer.getCostType() == TradeCurrency.ITEM ? offer.getCostItemCount() : offer.getCostEssence()));
        // Steppers move items by 1 and essence by 10.
        int costStep = offer.getCostType() == TradeCurrency.ITEM ? 1 : 10;
        addStepper(x, rowY, ui.costValueBox, VALUE_BOX_W, costStep);
        addRenderableWidget(ui.costValueBox);
        x += 66;

        // Result icon between the two sides.
        ui.resultIconX = x + 9;
        ui.resultIconY = rowY + 2;
        x += 26;

        // --- Result side: [result-type] [ [result-value-box] ]
        final int finalIndexForResult = index;
        addRenderableWidget(ModButton.of(
                        Component.literal(offer.getResultType() == TradeCurrency.ITEM ? "Предмет" : "Эссенция"),
                        b -> {
                            commitVisibleRows();
                            offer.setResultType(offer.getResultType().other());
                            rebuildAll();
                        })
                .bounds(x, rowY, 62, 20).textScale(0.85f).build());
        x += 66;
        if (offer.getResultType() == TradeCurrency.ITEM) {
            addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.select"),
                            b -> openPicker(finalIndexForResult, false))
                    .bounds(x, rowY, 52, 20).textScale(0.85f).build());
        }
        x += 56;
        ui.resultValueBox = new EditBox(font, x + 12, rowY + 2, VALUE_BOX_W, 16,
                Component.translatable("gui.sealedsouls.trader_config.result_placeholder"));
        ui.resultValueBox.setMaxLength(9);
        ui.resultValueBox.setValue(String.valueOf(
                offer.getResultType() == TradeCurrency.ITEM ? offer.getResultItemCount() : offer.getResultEssence()));
        int resultStep = offer.getResultType() == TradeCurrency.ITEM ? 1 : 10;
        addStepper(x, rowY, ui.resultValueBox, VALUE_BOX_W, resultStep);
        addRenderableWidget(ui.resultValueBox);
        x += 66;

        // --- Delete row
        final int finalIndex = index;
        // Removes this row's offer and clears rowUis before rebuilding; otherwise the rebuild's
        // own commit would write the old boxes into the shifted indexes, giving each later offer
        // the amounts of the row below it. scrollOffset is left unchanged.
        addRenderableWidget(ModButton.of(Component.literal("X"), b -> {
                    commitVisibleRows();
                    if (finalIndex < editableTrades.size()) {
                        editableTrades.remove(finalIndex);
                    }
                    rowUis.clear();
                    rebuildAll();
                })
                .bounds(x, rowY, 18, 20).build());

        // --- Row 2: second required item — commit current amounts BEFORE toggling.
        int x2 = listX() + 40;
        int row2Y = rowY + 22;
        addRenderableWidget(ModButton.of(
                        Component.literal(offer.isHasCost2() ? "2-й предмет: Да" : "2-й предмет: Нет"),
                        b -> {
                            // Commits first so the amounts typed on this row survive the rebuild
                            // that adds or removes the second-item widgets.
                            commitVisibleRows();
                            offer.setHasCost2(!offer.isHasCost2());
                            rebuildAll();
                        })
                .bounds(x2, row2Y, 110, 18).build());
        x2 += 114;

        if (offer.isHasCost2()) {
            final int finalIndexForCost2 = index;
            addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.button.select"),
                            b -> openPicker2(finalIndexForCost2))
                    .bounds(x2, row2Y, 52, 18).build());
            x2 += 56;
            // Count box for the second item.
            ui.cost2ValueBox = new EditBox(font, x2 + 12, row2Y, VALUE_BOX_W, 16,
                    Component.translatable("gui.sealedsouls.trader_config.second_item_amount_placeholder"));
            ui.cost2ValueBox.setMaxLength(9);
            ui.cost2ValueBox.setValue(String.valueOf(offer.getCost2ItemCount()));
            // Passes row2Y - 2 because addStepper adds 2, which puts the stepper buttons level
            // with the second-item box at row2Y.
            addStepper(x2, row2Y - 2, ui.cost2ValueBox, VALUE_BOX_W, 1);
            addRenderableWidget(ui.cost2ValueBox);
        } else {
            ui.cost2ValueBox = null;
        }

        rowUis.add(ui);
    }

    private void openPicker2(int rowIndex) {
        // Typed amounts are committed before this screen is replaced; the callback later applies
        // the chosen stack to the offer at rowIndex.
        commitVisibleRows();
        minecraft.setScreen(new TraderItemPickerScreen(this, creativeMode,
                stack -> applyPickedItem2(rowIndex, stack)));
    }

    private void openPicker(int rowIndex, boolean isCost) {
        commitVisibleRows();
        minecraft.setScreen(new TraderItemPickerScreen(this, creativeMode,
                stack -> applyPickedItem(rowIndex, isCost, stack)));
    }

    private void onSave() {
        // Commits the visible boxes, then sends copies of the offers so later edits on this
        // still-open screen cannot alter what was sent.
        commitVisibleRows();
        String name = nameBox != null ? nameBox.getValue() : initialDisplayName;
        String skin = skinBox != null ? skinBox.getValue() : initialSkinName;
        List<TradeOffer> toSend = new ArrayList<>(editableTrades.size());
        for (TradeOffer offer : editableTrades) {
            toSend.add(offer.copy());
        }
        PacketDistributor.sendToServer(new TraderSaveConfigPacket(entityId, skin, name, nameVisible, toSend));
    }

    /**
     * Empty, so no background is drawn and only the panel covers the game view.
     */
    @Override public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Builds nothing until the screen has a font and client reference.
        if (font == null || minecraft == null) { return; }
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        int px = panelX(); int py = panelY(); int pw = panelW(); int ph = panelH();
        // Panel body plus a one-pixel border, light on the top and left edges and dark on the
        // bottom and right.
        guiGraphics.fill(px, py, px + pw, py + ph, PANEL_FILL);
        guiGraphics.fill(px, py, px + pw, py + 1, GOLD_LIGHT);
        guiGraphics.fill(px, py, px + 1, py + ph, GOLD_LIGHT);
        guiGraphics.fill(px, py + ph - 1, px + pw, py + ph, GOLD_DARK);
        guiGraphics.fill(px + pw - 1, py, px + pw, py + ph, GOLD_DARK);
        guiGraphics.drawCenteredString(font, "Настройка торговца" + (creativeMode ? " (творческий)" : ""),
                px + pw / 2, py + 8, 0xFFFFFF);

        guiGraphics.drawString(font, "Имя", listX(), py + 15, 0xAAAAAA, false);
        guiGraphics.drawString(font, "Скин (ник или ссылка)", listX() + 190, py + 15, 0xAAAAAA, false);

        if (editableTrades.isEmpty()) {
            guiGraphics.drawCenteredString(font, "Нет сделок — нажмите \"Добавить сделку\"",
                    px + pw / 2, listY() + 20, 0x999999);
        }

        // Draw static icons for each visible row.
        int visible = Math.min(editableTrades.size(), MAX_VISIBLE_ROWS);
        for (int i = 0; i < visible; i++) {
            int index = scrollOffset + i;
            if (index >= editableTrades.size()) break;
            TradeOffer offer = editableTrades.get(index);
            int rowY = listY() + i * ROW_HEIGHT;
            // Uses a row's icon positions only when the RowUi at the same position refers to the
            // same offer index; otherwise that row's side icons are skipped.
            RowUi ui = (i < rowUis.size() && rowUis.get(i).index == index) ? rowUis.get(i) : null;
            if (ui != null) {
                drawSideIcon(guiGraphics, offer, true,  ui.costIconX,   ui.costIconY);
                drawSideIcon(guiGraphics, offer, false, ui.resultIconX, ui.resultIconY);
            }
            if (offer.isHasCost2()) {
                // Second-item slot sits under the cost icon's column, two pixels below the
                // second-row widgets' top.
                drawCost2Icon(guiGraphics, offer, listX() + 18, rowY + 24);
            }
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Renders a side slot: the essence icon with its amount, or the item stack.
     */
    private void drawSideIcon(GuiGraphics guiGraphics, TradeOffer offer, boolean cost, int x, int y) {
        // Essence shows the icon with its amount drawn over the lower right; items show the stack
        // as built by the offer, with the game's usual decorations.
        drawVanillaSlotBg(guiGraphics, x, y);
        TradeCurrency type = cost ? offer.getCostType() : offer.getResultType();
        if (type == TradeCurrency.ESSENCE) {
            RenderSystem.setShaderTexture(0, ESSENCE_ICON);
            guiGraphics.blit(ESSENCE_ICON, x, y, 0, 0, 16, 16, 16, 16);
            long amount = cost ? offer.getCostEssence() : offer.getResultEssence();
            drawFittedNumber(guiGraphics, String.valueOf(amount), x + 17, y + 13, 16);
        } else {
            ItemStack stack = cost ? offer.buildCostStack() : offer.buildResultStack();
            guiGraphics.renderItem(stack, x, y);
            guiGraphics.renderItemDecorations(font, stack, x, y);
        }
    }

    private void drawCost2Icon(GuiGraphics guiGraphics, TradeOffer offer, int x, int y) {
        drawVanillaSlotBg(guiGraphics, x, y);
        ItemStack stack = offer.buildCost2Stack();
        guiGraphics.renderItem(stack, x, y);
        guiGraphics.renderItemDecorations(font, stack, x, y);
    }

    /**
     * Right-aligns text at rightX and vertically centres it on baselineY, shrinking it when wider
     * than maxWidth, e.g. a 32-pixel-wide amount with maxWidth 16 is drawn at scale 0.5. The z
     * offset of 200 keeps the number above the slot icon.
     */
    private void drawFittedNumber(GuiGraphics guiGraphics, String text, int rightX, int baselineY, int maxWidth) {
        int rawWidth = font.width(text);
        float scale = rawWidth > maxWidth ? maxWidth / (float) rawWidth : 1.0F;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(rightX, baselineY, 200.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(font, text, -rawWidth, -font.lineHeight / 2, 0xFFFFFF, true);
        guiGraphics.pose().popPose();
    }

    private void drawVanillaSlotBg(GuiGraphics guiGraphics, int x, int y) {
        // Draws an 18x18 frame starting one pixel up and left, so a 16x16 icon at (x, y) sits
        // inside it with a one-pixel margin.
        int sx = x - 1; int sy = y - 1;
        guiGraphics.fill(sx, sy, sx + 18, sy + 18, 0xFF8B8B8B);
        guiGraphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF373737);
        guiGraphics.fill(sx, sy, sx + 18, sy + 1, 0xFF2B2B2B);
        guiGraphics.fill(sx, sy, sx + 1, sy + 18, 0xFF2B2B2B);
    }

    /**
     * Keeps the game running while the editor is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Lets MenuQoL.closeKeys handle the key first; when it returns true the key counts as
        // handled and normal handling is skipped.
        if (MenuQoL.closeKeys(this, keyCode, scanCode, null)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
