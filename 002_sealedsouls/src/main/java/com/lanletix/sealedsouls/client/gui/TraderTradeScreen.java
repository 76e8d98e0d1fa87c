/*
 * Draws a trader trade screen from flat fills and small textures: a scrollable list of offers on
 * the left, and the menu's slots, the selected offer's details and the player's essence balance on
 * the right. Each render recenters the panel, then drawFullBackground paints everything under the
 * slots before the superclass draws items on top; renderBg and renderLabels are left empty so
 * nothing is drawn twice. Clicking a row sends that trade's index to the server as a menu button
 * click, and the menu's selected index then decides what the right side shows. scrollRow is shared
 * by list drawing, the scrollbar, click-to-row mapping and the wheel and drag handlers, and those
 * handlers keep it within 0..maxScrollRow().
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.menu.TraderTradeMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class TraderTradeScreen extends AbstractContainerScreen<TraderTradeMenu> implements MenuQoL.ModMenu {

    /**
     * Fill colors carry alpha in the top byte. ROW_DEFAULT and ROW_HOVER are translucent so the
     * list backdrop shows through the row tint.
     */
    private static final int PANEL_FILL = 0xFF15131C;
    private static final int GOLD_LIGHT = 0xFFF0D68A;
    private static final int GOLD_DARK = 0xFF6E4E17;
    private static final int SLOT_OUTER = 0xFF8B8B8B;
    private static final int SLOT_INNER = 0xFF373737;
    private static final int SLOT_TOPLEFT = 0xFF2B2B2B;
    private static final int ROW_DEFAULT = 0x33000000;
    private static final int ROW_HOVER = 0x55FFFFFF;
    private static final int TEXT_TITLE = 0xFFFFFF;
    private static final int TEXT_MUTED = 0xAAAAAA;
    private static final int TEXT_ESSENCE = 0xFFAA44;
    private static final int ARROW_OK = 0xFFAAAAAA;

    private static final net.minecraft.resources.ResourceLocation SCROLL_BAR = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_bar.png");
    private static final net.minecraft.resources.ResourceLocation SCROLL_THUMB = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_thumb.png");
    private static final net.minecraft.resources.ResourceLocation ESSENCE_ICON = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/star_essence.png");

    /**
     * Layout offsets are in pixels from the panel's top-left corner (leftPos, topPos). The list is
     * 104 wide and 7 rows of 20, so LIST_H is 140.
     */
    private static final int SCROLLBAR_X = 4;
    private static final int SCROLLBAR_W = 8;
    private static final int LIST_X = 16;
    private static final int LIST_Y = 18;
    private static final int LIST_W = 104;
    private static final int LIST_ROW_H = 20;
    private static final int LIST_VISIBLE_ROWS = 7;
    private static final int LIST_H = LIST_VISIBLE_ROWS * LIST_ROW_H;
    private static final int RIGHT_X = 132;
    private static final int SLOTS_Y = 30;
    private static final int PAY1_X = RIGHT_X + 26;
    private static final int PAY_X = RIGHT_X + 56;
    private static final int RESULT_X = RIGHT_X + 106;
    private static final int ARROW_CENTER_X = 222;
    private static final int ARROW_CENTER_Y = 39;
    private static final int ESSENCE_Y = 56;
    private static final int INV_LABEL_Y = 88;
    private static final int INV_Y = 100;

    /**
     * Index of the trade shown in the top list row. draggingScrollbar stays true from a press on
     * the scrollbar track until any mouse button is released.
     */
    private int scrollRow = 0;
    private boolean draggingScrollbar = false;

    public TraderTradeScreen(TraderTradeMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // A fixed panel size; the inventory label is aligned with the right column.
        this.imageWidth = 310;
        this.imageHeight = 182;
        this.inventoryLabelX = RIGHT_X;
        this.inventoryLabelY = INV_LABEL_Y;
    }

    private List<TradeOffer> trades() {
        return this.menu.getTrades();
    }

    /**
     * True only for item-cost offers whose payment slot 0, and slot 1 when a second cost exists,
     * hold the required item in at least the required count. For example, if the cost is 3 of an
     * item and slot 0 holds 2, the result is false. It gates the essence payout preview.
     */
    private boolean isPaymentReadyForEssenceSale(TradeOffer offer) {
        if (offer.getCostType() != TradeCurrency.ITEM) return false;
        ItemStack payment = this.menu.slots.get(0).getItem();
        if (payment.isEmpty() || payment.getItem() != offer.getCostItem()
                || payment.getCount() < offer.getCostItemCount()) return false;
        if (offer.isHasCost2()) {
            ItemStack payment2 = this.menu.slots.get(1).getItem();
            if (payment2.isEmpty() || payment2.getItem() != offer.getCost2Item()
                    || payment2.getCount() < offer.getCost2ItemCount()) return false;
        }
        return true;
    }

    /**
     * With 10 trades this gives 3, so rows 0..3 can be the top row. With 7 or fewer it gives 0 and
     * scrolling is disabled.
     */
    private int maxScrollRow() {
        return Math.max(0, trades().size() - LIST_VISIBLE_ROWS);
    }

    @Override
    protected void init() {
        super.init();
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        this.titleLabelX = RIGHT_X;
        this.titleLabelY = 6;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing goes to renderBg, which is empty, so the default screen background is not drawn
        // behind the panel.
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Recomputed every frame so the panel is centered on the current window size before
        // anything is painted.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        // The custom panel is painted before super.render so slot items, decorations and hover
        // highlights land on top of it.
        drawFullBackground(guiGraphics, mouseX, mouseY);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    private void drawFullBackground(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int px = this.leftPos;
        int py = this.topPos;
        int pw = this.imageWidth;
        int ph = this.imageHeight;

        guiGraphics.fill(px, py, px + pw, py + ph, PANEL_FILL);
        guiGraphics.fill(px, py, px + pw, py + 1, GOLD_LIGHT);
        guiGraphics.fill(px, py, px + 1, py + ph, GOLD_LIGHT);
        guiGraphics.fill(px, py + ph - 1, px + pw, py + ph, GOLD_DARK);
        guiGraphics.fill(px + pw - 1, py, px + pw, py + ph, GOLD_DARK);

        // A one-pixel divider 8 px right of the list frame, at panel x 128.
        int dividerX = px + LIST_X + LIST_W + 8;
        guiGraphics.fill(dividerX, py + 2, dividerX + 1, py + ph - 2, 0x55F0D68A);

        drawTradeList(guiGraphics, mouseX, mouseY, px, py);

        // Every menu slot, including the player inventory, gets a frame at the position the menu
        // assigned, so moving slots only requires changing the menu.
        for (Slot slot : this.menu.slots) {
            drawVanillaSlotBg(guiGraphics, px + slot.x, py + slot.y);
        }

        List<TradeOffer> trades = trades();
        int selected = this.menu.getSelectedIndex();
        drawArrow(guiGraphics, px + ARROW_CENTER_X, py + ARROW_CENTER_Y, 14, ARROW_OK);

        List<TradeOffer> tradesForIcon = trades();
        // A selected index below zero or past the list end yields no offer, so nothing is
        // previewed. The "+amount" text is centered under the icon on RESULT_X + 9.
        TradeOffer offerForIcon = (selected >= 0 && selected < tradesForIcon.size()) ? tradesForIcon.get(selected) : null;
        if (offerForIcon != null && offerForIcon.getResultType() == TradeCurrency.ESSENCE
                && isPaymentReadyForEssenceSale(offerForIcon)) {
            RenderSystem.setShaderTexture(0, ESSENCE_ICON);
            guiGraphics.blit(ESSENCE_ICON, px + RESULT_X + 1, py + SLOTS_Y + 1, 0, 0, 14, 14, 14, 14);
            String amountText = "+" + offerForIcon.getResultEssence();
            int textX = px + RESULT_X + 9 - this.font.width(amountText) / 2;
            guiGraphics.drawString(this.font, amountText, textX, py + SLOTS_Y + 17, TEXT_ESSENCE, true);
        }

        guiGraphics.drawString(this.font, Component.translatable("sealedsouls.trader.trades_header"), px + LIST_X, py + 6, TEXT_TITLE, false);
        // With the panel 310 wide and the title at x 132, titles wider than 170 px are scaled down
        // rather than clipped.
        int titleMaxWidth = this.imageWidth - this.titleLabelX - 8;
        drawFittedTextLeft(guiGraphics, this.title.getString(), px + this.titleLabelX, py + this.titleLabelY, titleMaxWidth, TEXT_TITLE);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, px + this.inventoryLabelX, py + this.inventoryLabelY, TEXT_MUTED, false);

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The balance is read from ClientLevelData by player UUID and shows 0 when there is no
        // client player.
        long essence = mc.player != null ? ClientLevelData.getEssence(mc.player.getUUID()) : 0;
        int iconSize = 8;
        RenderSystem.setShaderTexture(0, ESSENCE_ICON);
        guiGraphics.blit(ESSENCE_ICON, px + PAY_X, py + ESSENCE_Y, 0, 0, iconSize, iconSize, iconSize, iconSize);
        guiGraphics.drawString(this.font, String.valueOf(essence), px + PAY_X + iconSize + 3, py + ESSENCE_Y, TEXT_ESSENCE, false);

        TradeOffer selectedOffer = (selected >= 0 && selected < trades.size()) ? trades.get(selected) : null;
        if (selectedOffer != null) {
            // Info lines stack downward from y 68; an essence cost line pushes the stock line down
            // 9 px.
            int infoY = SLOTS_Y + 38;
            if (selectedOffer.getCostType() == TradeCurrency.ESSENCE) {
                guiGraphics.drawString(this.font, "Нужно: " + selectedOffer.getCostEssence() + " ✦", px + RIGHT_X, py + infoY, TEXT_MUTED, false);
                infoY += 9;
            }
            if (selectedOffer.isRequiresStock()) {
                int stock = this.menu.getAvailableStock();
                // One color when stock covers the offer's result count and another when it does
                // not. A negative stock value is displayed as 0.
                int stockColor = stock >= selectedOffer.getResultItemCount() ? 0xFF55FF55 : 0xFFFF5555;
                guiGraphics.drawString(this.font, "На складе: " + Math.max(0, stock), px + RIGHT_X, py + infoY, stockColor, false);
            }
        }
    }

    /**
     * Frames the list with a 2 px border, dark on the top and left and light on the bottom and
     * right, then draws up to seven rows starting at scrollRow.
     */
    private void drawTradeList(GuiGraphics guiGraphics, int mouseX, int mouseY, int px, int py) {
        int lx = px + LIST_X;
        int ly = py + LIST_Y;
        guiGraphics.fill(lx - 2, ly - 2, lx + LIST_W + 2, ly + LIST_H + 2, 0x55000000);
        guiGraphics.fill(lx - 2, ly - 2, lx + LIST_W + 2, ly - 1, GOLD_DARK);
        guiGraphics.fill(lx - 2, ly - 2, lx - 1, ly + LIST_H + 2, GOLD_DARK);
        guiGraphics.fill(lx - 2, ly + LIST_H + 1, lx + LIST_W + 2, ly + LIST_H + 2, GOLD_LIGHT);
        guiGraphics.fill(lx + LIST_W + 1, ly - 2, lx + LIST_W + 2, ly + LIST_H + 2, GOLD_LIGHT);

        List<TradeOffer> trades = trades();
        // With 9 trades and scrollRow 2 this gives 7 rows; with scrollRow 4 it gives 5. If the
        // list ever shrinks below scrollRow the count is negative and no rows are drawn.
        int visible = Math.min(trades.size() - scrollRow, LIST_VISIBLE_ROWS);
        for (int i = 0; i < visible; i++) {
            int index = scrollRow + i;
            TradeOffer offer = trades.get(index);
            int rowY = ly + i * LIST_ROW_H;
            // Hover and the row fill stop one pixel short of the next row, leaving a 1 px gap
            // between rows.
            boolean hovered = mouseX >= lx && mouseX < lx + LIST_W && mouseY >= rowY && mouseY < rowY + LIST_ROW_H - 1;
            int bg = hovered ? ROW_HOVER : ROW_DEFAULT;
            guiGraphics.fill(lx, rowY, lx + LIST_W, rowY + LIST_ROW_H - 1, bg);

            // Row layout: first cost at x+2, second cost at x+23, result 20 px from the right
            // edge, and the arrow 12 px left of the result.
            int rowResultX = lx + LIST_W - 20;
            int rowArrowX = rowResultX - 12;
            drawMiniIcon(guiGraphics, offer, true, lx + 2, rowY + 2);
            drawCost2MiniIcon(guiGraphics, offer, lx + 23, rowY + 2);
            drawArrow(guiGraphics, rowArrowX, rowY + 9, 10, ARROW_OK);
            drawMiniIcon(guiGraphics, offer, false, rowResultX, rowY + 2);
        }

        drawScrollbar(guiGraphics, px + SCROLLBAR_X, ly, LIST_H, trades.size());
    }

    /**
     * Intentionally empty; all panel drawing happens in drawFullBackground, called from render.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    /**
     * Thumb height is proportional to the visible share and at least 16 px. With 14 trades, thumbH
     * = 140*7/14 = 70 and max = 7, so scrollRow 3 puts the thumb at y + 70*3/7 = y + 30.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height, int totalRows) {
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        guiGraphics.blit(SCROLL_BAR, x, y, 0, 0, SCROLLBAR_W, height, SCROLLBAR_W, height);
        int max = maxScrollRow();
        // No thumb is drawn when all trades fit.
        if (max <= 0) return;
        int thumbH = Math.max(16, Math.min(height, height * LIST_VISIBLE_ROWS / Math.max(1, totalRows)));
        int thumbY = y + (height - thumbH) * scrollRow / Math.max(1, max);
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, x, thumbY, 0, 0, SCROLLBAR_W, thumbH, SCROLLBAR_W, thumbH);
    }

    /**
     * An 18x18 frame around a 16x16 item position, with a darker top and left edge for an inset
     * look.
     */
    private void drawVanillaSlotBg(GuiGraphics guiGraphics, int x, int y) {
        int sx = x - 1;
        int sy = y - 1;
        guiGraphics.fill(sx, sy, sx + 18, sy + 18, SLOT_OUTER);
        guiGraphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_INNER);
        guiGraphics.fill(sx, sy, sx + 18, sy + 1, SLOT_TOPLEFT);
        guiGraphics.fill(sx, sy, sx + 1, sy + 18, SLOT_TOPLEFT);
    }

    /**
     * Builds a right-pointing arrow one pixel row at a time, symmetric about centerY, with d as
     * the distance from the center row. For size 14: shaft 5, head 9, shaftHalf 2, headHalf 5.
     * Rows d 0..2 run from 0 to 14, 12 and 10; row 3 covers 5..8, row 4 covers 5..6, and row 5 has
     * length 0 and is skipped.
     */
    private void drawArrow(GuiGraphics guiGraphics, int centerX, int centerY, int size, int color) {
        int shaftLen = size * 4 / 10;
        int headLen = size - shaftLen;
        int shaftHalf = Math.max(1, size / 7);
        int headHalf = Math.max(3, size * 2 / 5);
        int totalLen = shaftLen + headLen;
        int startX = centerX - totalLen / 2;
        for (int d = 0; d <= headHalf; d++) {
            int left, right;
            if (d <= shaftHalf) {
                left = 0;
                right = shaftLen + headLen * (headHalf - d) / headHalf;
            } else {
                int rowLen = headLen * (headHalf - d) / headHalf;
                if (rowLen <= 0) continue;
                left = shaftLen;
                right = shaftLen + rowLen;
            }
            guiGraphics.fill(startX + left, centerY - d, startX + right, centerY - d + 1, color);
            // The center row is drawn once so it is not filled twice.
            if (d != 0) {
                guiGraphics.fill(startX + left, centerY + d, startX + right, centerY + d + 1, color);
            }
        }
    }

    /**
     * cost selects the offer's cost side, otherwise its result. Essence shows the icon with its
     * amount right-aligned and shrunk to fit 16 px; items use the offer's built stack with vanilla
     * count decorations.
     */
    private void drawMiniIcon(GuiGraphics guiGraphics, TradeOffer offer, boolean cost, int x, int y) {
        drawVanillaSlotBg(guiGraphics, x, y);
        boolean isEssence = (cost && offer.getCostType() == TradeCurrency.ESSENCE)
                || (!cost && offer.getResultType() == TradeCurrency.ESSENCE);
        if (isEssence) {
            RenderSystem.setShaderTexture(0, ESSENCE_ICON);
            guiGraphics.blit(ESSENCE_ICON, x + 1, y + 1, 0, 0, 14, 14, 14, 14);
            long amount = cost ? offer.getCostEssence() : offer.getResultEssence();
            drawFittedNumber(guiGraphics, String.valueOf(amount), x + 17, y + 13, 16);
        } else {
            ItemStack stack = cost ? offer.buildCostStack() : offer.buildResultStack();
            guiGraphics.renderItem(stack, x, y);
            guiGraphics.renderItemDecorations(this.font, stack, x, y);
        }
    }

    /**
     * The scale only shrinks: a 24 px number with maxWidth 16 is drawn at 0.667. Drawing at
     * -rawWidth after scaling makes the text end exactly at rightX, and -lineHeight/2 centers it
     * vertically on baselineY. The z of 200 lifts it above the item rendering.
     */
    private void drawFittedNumber(GuiGraphics guiGraphics, String text, int rightX, int baselineY, int maxWidth) {
        int rawWidth = this.font.width(text);
        float scale = rawWidth > maxWidth ? (float) maxWidth / (float) rawWidth : 1.0f;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(rightX, baselineY, 200);
        guiGraphics.pose().scale(scale, scale, 1.0f);
        guiGraphics.drawString(this.font, text, -rawWidth, -this.font.lineHeight / 2, 0xFFFFFF, true);
        guiGraphics.pose().popPose();
    }

    /**
     * Left-aligned counterpart that draws at full size when the text fits and otherwise scales it
     * down to exactly maxWidth, anchored at leftX.
     */
    private void drawFittedTextLeft(GuiGraphics guiGraphics, String text, int leftX, int y, int maxWidth, int color) {
        int rawWidth = this.font.width(text);
        if (rawWidth <= maxWidth) {
            guiGraphics.drawString(this.font, text, leftX, y, color, false);
            return;
        }
        float scale = (float) maxWidth / (float) rawWidth;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(leftX, y, 0);
        guiGraphics.pose().scale(scale, scale, 1.0f);
        guiGraphics.drawString(this.font, text, 0, 0, color, false);
        guiGraphics.pose().popPose();
    }

    /**
     * The frame is always drawn so rows stay aligned; the item appears only when the offer has a
     * second cost.
     */
    private void drawCost2MiniIcon(GuiGraphics guiGraphics, TradeOffer offer, int x, int y) {
        drawVanillaSlotBg(guiGraphics, x, y);
        if (offer.isHasCost2()) {
            ItemStack stack = offer.buildCost2Stack();
            guiGraphics.renderItem(stack, x, y);
            guiGraphics.renderItemDecorations(this.font, stack, x, y);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects rows or grabs the scrollbar; other buttons go straight to
        // the superclass.
        if (button == 0) {
            int lx = this.leftPos + LIST_X;
            int ly = this.topPos + LIST_Y;
            if (mouseX >= lx && mouseX < lx + LIST_W && mouseY >= ly && mouseY < ly + LIST_H) {
                // For example, 45 px below the list top gives row 2, so with scrollRow 3 the index
                // is 5. The screen does not change the selection itself:
                // handleInventoryButtonClick sends the index to the server-side menu, and the
                // selection comes back through the menu.
                int row = (int) ((mouseY - ly) / LIST_ROW_H);
                int index = scrollRow + row;
                // Clicks on empty rows below the last trade fall through to the scrollbar check
                // and the superclass.
                if (index >= 0 && index < trades().size() && this.minecraft != null) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, index);
                    return true;
                }
            }
            int sbX = this.leftPos + SCROLLBAR_X;
            // A press on the track starts a drag and jumps the list at once, but only when there
            // is something to scroll.
            if (mouseX >= sbX && mouseX < sbX + SCROLLBAR_W && mouseY >= ly && mouseY < ly + LIST_H) {
                if (maxScrollRow() > 0) {
                    draggingScrollbar = true;
                    scrollToMouse(mouseY);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            scrollToMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, so a drag cannot get stuck if the release happens off
        // the scrollbar.
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Maps the pointer's position along the 140 px track to a top row. With max 3 and the pointer
     * 70 px down, the ratio is 0.5, 1.5 rounds to 2, and positions above or below the track clamp
     * to 0 or max.
     */
    private void scrollToMouse(double mouseY) {
        int ly = this.topPos + LIST_Y;
        int max = maxScrollRow();
        if (max <= 0) return;
        double ratio = (mouseY - ly) / (double) LIST_H;
        int newRow = Math.max(0, Math.min(max, (int) Math.round(ratio * max)));
        scrollRow = newRow;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollXDelta, double scrollYDelta) {
        // One row per wheel event wherever the pointer is; a negative delta moves down. Any
        // non-zero vertical delta is consumed even when already clamped at an end.
        if (scrollYDelta < 0) {
            scrollRow = Math.min(maxScrollRow(), scrollRow + 1);
            return true;
        } else if (scrollYDelta > 0) {
            scrollRow = Math.max(0, scrollRow - 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollXDelta, scrollYDelta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
