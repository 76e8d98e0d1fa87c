package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.menu.TraderStockMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Client-side container screen for the trader stock menu.
 * Draws its own panel, the title and player inventory labels, and a
 * background for every slot of the menu.
 */
public class TraderStockScreen extends AbstractContainerScreen<TraderStockMenu>
        implements com.lanletix.sealedsouls.client.gui.MenuQoL.ModMenu{

    // ── Palette ────────────────────────────────────────────────────────────
    private static final int PANEL_FILL   = 0xFF15131C;
    private static final int GOLD_LIGHT   = 0xFFF0D68A;
    private static final int GOLD_DARK    = 0xFF6E4E17;
    private static final int SLOT_OUTER   = 0xFF8B8B8B;
    private static final int SLOT_INNER   = 0xFF373737;
    private static final int SLOT_TOPLEFT = 0xFF2B2B2B;

    public TraderStockScreen(TraderStockMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // Fixed dimensions: title block + stock row + inventory
        this.imageWidth       = 176;
        this.imageHeight      = 166;
        this.titleLabelX      = 8;
        this.titleLabelY      = 6;
        this.inventoryLabelX  = 8;
        this.inventoryLabelY  = 74;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default screen background; the panel is painted in drawFullBackground().
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Keep the panel centered on the current window size.
        this.leftPos = (this.width  - this.imageWidth)  / 2;
        this.topPos  = (this.height - this.imageHeight) / 2;

        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        drawFullBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /** Panel outline + per-slot backgrounds using vanilla-identical padded slot bg. */
    private void drawFullBackground(GuiGraphics guiGraphics) {
        int px = this.leftPos;
        int py = this.topPos;
        int pw = this.imageWidth;
        int ph = this.imageHeight;

        guiGraphics.fill(px, py, px + pw, py + ph, PANEL_FILL);
        guiGraphics.fill(px,        py,        px + pw, py + 1,      GOLD_LIGHT);
        guiGraphics.fill(px,        py,        px + 1,  py + ph,     GOLD_LIGHT);
        guiGraphics.fill(px,        py + ph-1, px + pw, py + ph,     GOLD_DARK);
        guiGraphics.fill(px + pw-1, py,        px + pw, py + ph,     GOLD_DARK);

        // Slot positions come from the menu instance.
        for (Slot slot : this.menu.slots) {
            drawVanillaSlotBg(guiGraphics, px + slot.x, py + slot.y);
        }

        // Labels (white title — override vanilla's dark-gray hard-coded color).
        guiGraphics.drawString(this.font, this.title, px + this.titleLabelX, py + this.titleLabelY, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, px + this.inventoryLabelX, py + this.inventoryLabelY, 0xAAAAAA, false);
    }

    /**
     * Override to replace vanilla's brown panel rendering with our dark background.
     * We paint everything in {@link #render} instead.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // No-op: drawn in render().
    }

    /**
     * Override to suppress vanilla's default labels — we draw them ourselves in
     * lighter colors for better readability.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // No-op.
    }

    /**
     * Vanilla-style slot padding drawn around a 16×16 item: light outer border,
     * inner dark fill, and a dark 1 px line on top/left.
     */
    private void drawVanillaSlotBg(GuiGraphics guiGraphics, int x, int y) {
        int sx = x - 1, sy = y - 1;
        guiGraphics.fill(sx,          sy,          sx + 18, sy + 18, SLOT_OUTER);
        guiGraphics.fill(sx + 1,      sy + 1,      sx + 17, sy + 17, SLOT_INNER);
        guiGraphics.fill(sx,          sy,          sx + 18, sy + 1,  SLOT_TOPLEFT);
        guiGraphics.fill(sx,          sy,          sx + 1,  sy + 18, SLOT_TOPLEFT);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
