/*
 * Shows a blacksmith menu on the client that previews the main item's stats and the essence costs,
 * and sends the chosen action to the server as a packet. init picks a uiScale and places the panel
 * in scaled coordinates; render pushes that scale onto the pose stack, so drawing code and mouse
 * handlers work in unscaled panel coordinates once pointer positions are divided by uiScale. Each
 * frame, renderStatsPanel rebuilds the text lines from the item, recomputes maxScroll and clamps
 * scrollOffset, which the scrollbar, drag and wheel handlers read and write. renderCostLabels also
 * runs every frame and updates button states and labels to match the item.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.gear.GearInstance;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.menu.BlacksmithMenu;
import com.lanletix.sealedsouls.network.BlacksmithActionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side blacksmith screen: item slots, a scrollable stats panel and
 * three action buttons with their essence costs.
 */
public class BlacksmithMenuScreen extends AbstractContainerScreen<BlacksmithMenu> implements MenuQoL.ModMenu {

    private static final ResourceLocation BG_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/blacksmith_menu.png");
    private static final ResourceLocation BUTTON_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/button_normal2.png");
    private static final ResourceLocation SCROLL_BAR = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/scroll_bar.png");
    private static final ResourceLocation SCROLL_THUMB = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/gui/scroll_thumb.png");

    /**
     * Stats text area in panel-local coordinates; lines outside this 132x56 rectangle are clipped
     * by the scissor in renderStatsPanel.
     */
    private static final int STATS_X = 74;
    private static final int STATS_Y = 13;
    private static final int STATS_W = 132;
    private static final int STATS_H = 56;
    /**
     * Scrollbar sits five pixels left of the stats area and spans its full height, so mouse hit
     * tests and thumb math share these values.
     */
    private static final int SCROLL_X = STATS_X - 5;
    private static final int SCROLL_Y = STATS_Y;
    private static final int SCROLL_W = 2;
    private static final int SCROLL_H = STATS_H;
    /**
     * Source rectangle inside the 320x180 background texture that drawPanel slices its corners and
     * edges from.
     */
    private static final int SRC_U = 82;
    private static final int SRC_V = 13;
    private static final int SRC_W = 156;
    private static final int SRC_H = 154;
    private static final int CORNER = 12;
    private static final int EDGE = 5;
    /**
     * ARGB fill colours; the 0xFF alpha byte makes them opaque for GuiGraphics.fill.
     */
    private static final int PANEL_FILL = 0xFF202E37;
    private static final int PANEL_DARK = 0xFF151D28;
    private static final int CELL_GOLD = 0xFFDE9E41;
    private static final int SLOT_OUTER = 0xFF8B8B8B;
    private static final int SLOT_INNER = 0xFF373737;
    private static final int SLOT_TOPLEFT = 0xFF2B2B2B;
    private static final int THUMB_MIN_H = 10;

    /**
     * Button rectangles in panel-local coordinates; renderCostLabels reuses them to centre each
     * cost line just below its button.
     */
    private static final int BTN_STATS_X = 8;
    private static final int BTN_STATS_Y = 77;
    private static final int BTN_STATS_W = 66;
    private static final int BTN_STATS_H = 14;
    private static final int BTN_UPGRADE_X = 77;
    private static final int BTN_UPGRADE_Y = 77;
    private static final int BTN_UPGRADE_W = 66;
    private static final int BTN_UPGRADE_H = 14;
    private static final int BTN_PROPS_X = 146;
    private static final int BTN_PROPS_Y = 77;
    private static final int BTN_PROPS_W = 66;
    private static final int BTN_PROPS_H = 14;

    private Button rerollStatsButton;
    private Button upgradeButton;
    private Button rerollPropsButton;

    /**
     * uiScale is recomputed in init and kept between 1.0 and MAX_UI_SCALE; every stored position
     * (leftPos, topPos, widgets) is in coordinates divided by it.
     */
    private static final float MAX_UI_SCALE = 1.33F;
    private float uiScale = 1.0F;

    /**
     * Pixels the stats text is shifted up; kept within 0..maxScroll, where maxScroll is
     * recalculated from the line count on every render.
     */
    private float scrollOffset = 0;
    private float maxScroll = 0;
    /**
     * True between a press on the scrollbar and the next mouse release, so drags keep moving the
     * thumb even when the pointer leaves the bar.
     */
    private boolean draggingThumb = false;
    private boolean loggedFirstRender = false;

    /**
     * Sets a 220x190 panel before init runs, because init centres the panel using imageWidth and
     * imageHeight.
     */
    public BlacksmithMenuScreen(BlacksmithMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        SealedSouls.LOGGER.info("[Blacksmith] Screen constructed for {}", playerInv.player.getName().getString());
        this.imageWidth = 220;
        this.imageHeight = 190;
        // Integer.MIN_VALUE moves the inventory label far off-screen; renderLabels is also empty,
        // so no default labels appear.
        this.inventoryLabelY = Integer.MIN_VALUE;
    }

    @Override
    protected void init() {
        super.init();
        // Scale that would fit the panel with a 4-pixel margin on each side. Example: a 427x240
        // GUI gives fitW 1.90 and fitH 1.22, so uiScale becomes 1.22.
        float fitW = (this.width - 8f) / imageWidth;
        float fitH = (this.height - 8f) / imageHeight;
        uiScale = Math.max(1f, Math.min(MAX_UI_SCALE, Math.min(fitW, fitH)));
        // Centres the panel in scaled space. With the example above, leftPos = (427/1.22 - 220)/2
        // = 64 and topPos = (240/1.22 - 190)/2 = 3 after truncation.
        this.leftPos = (int) ((this.width / uiScale - imageWidth) / 2f);
        this.topPos = (int) ((this.height / uiScale - imageHeight) / 2f);

        // Buttons are placed with the scaled leftPos and topPos, so they line up only because
        // render scales the pose and the mouse handlers divide pointer positions by uiScale.
        this.rerollStatsButton = this.addRenderableWidget(new TexturedButton(
                leftPos + BTN_STATS_X, topPos + BTN_STATS_Y, BTN_STATS_W, BTN_STATS_H,
                Component.translatable("gui.sealedsouls.blacksmith.reroll_stats_short"),
                b -> sendAction("reroll_stats")));
        this.upgradeButton = this.addRenderableWidget(new TexturedButton(
                leftPos + BTN_UPGRADE_X, topPos + BTN_UPGRADE_Y, BTN_UPGRADE_W, BTN_UPGRADE_H,
                Component.translatable("gui.sealedsouls.blacksmith.upgrade"),
                b -> sendAction("upgrade")));
        // Accessories are reforged; everything else gets a rarity reroll.
        this.rerollPropsButton = this.addRenderableWidget(new TexturedButton(
                leftPos + BTN_PROPS_X, topPos + BTN_PROPS_Y, BTN_PROPS_W, BTN_PROPS_H,
                Component.translatable("gui.sealedsouls.blacksmith.rarity_short"),
                b -> sendAction(isOrb(menu.getMainItem()) ? "reforge" : "reroll_rarity")));
    }

    /**
     * Only the action name is sent; the server side decides the outcome and charges costs.
     */
    private void sendAction(String action) {
        SealedSouls.LOGGER.info("[Blacksmith] Sending action {}", action);
        PacketDistributor.sendToServer(new BlacksmithActionPacket(action));
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Logs the layout once, on the first frame only, to keep the log from filling every frame.
        if (!loggedFirstRender) {
            loggedFirstRender = true;
            SealedSouls.LOGGER.info(
                    "[Blacksmith] Screen first render() call — leftPos={} topPos={} imageWidth={} imageHeight={}",
                    leftPos, topPos, imageWidth, imageHeight);
        }
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(uiScale, uiScale, 1f);
        // Pointer is converted into the scaled space before super.render, so slot hover and widget
        // hover tests match what is drawn.
        int mx = (int) sx(mouseX);
        int my = (int) sy(mouseY);
        super.render(guiGraphics, mx, my, partialTick);
        // Drawn after super.render so the stats, scrollbar and cost labels sit on top of slots and
        // buttons; the pose is popped only after all of them use the scale.
        renderStatsPanel(guiGraphics, mx, my);
        renderScrollbar(guiGraphics);
        renderCostLabels(guiGraphics);
        guiGraphics.pose().popPose();
    }

    /**
     * Convert real screen positions into the panel's scaled coordinates by dividing by uiScale.
     */
    private double sx(double screenX) { return screenX / uiScale; }
    private double sy(double screenY) { return screenY / uiScale; }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(sx(mouseX), sy(mouseY));
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Panel background (texture underneath)
        RenderSystem.setShaderTexture(0, BG_TEXTURE);
        // Nine-slice frame first, then the dark stats backing and slot cells are painted over its
        // interior.
        drawPanel(guiGraphics, leftPos, topPos, imageWidth, imageHeight);

        // Dark backing behind the stats panel and scrollbar.
        guiGraphics.fill(leftPos + 66, topPos + 10, leftPos + 212, topPos + 72, PANEL_DARK);

        // First three slots: gold frame around a dark cell.
        for (int i = 0; i < 3; ++i) {
            Slot slot = menu.slots.get(i);
            // Cell origin is one pixel up and left of the slot's 16-pixel item area, so the
            // 18-pixel cell leaves a 1-pixel border on each side, and the gold fill adds one more
            // pixel around that.
            int sx = leftPos + slot.x - 1;
            int sy = topPos + slot.y - 1;
            guiGraphics.fill(sx - 1, sy - 1, sx + 19, sy + 19, CELL_GOLD);
            guiGraphics.fill(sx, sy, sx + 18, sy + 18, PANEL_DARK);
        }
        // Remaining slots (player inventory): bevelled grey cells.
        for (int i = 3; i < menu.slots.size(); ++i) {
            Slot slot = menu.slots.get(i);
            int sx = leftPos + slot.x - 1;
            int sy = topPos + slot.y - 1;
            guiGraphics.fill(sx, sy, sx + 18, sy + 18, SLOT_OUTER);
            guiGraphics.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_INNER);
            // These two strips darken the top and left edges of the grey cell to give an inset
            // look.
            guiGraphics.fill(sx, sy, sx + 18, sy + 1, SLOT_TOPLEFT);
            guiGraphics.fill(sx, sy, sx + 1, sy + 18, SLOT_TOPLEFT);
        }
    }

    /**
     * Draw a 9-slice panel: textured corners and edges around a filled interior.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        // s and S are the texture column and row that are stretched to form the top/bottom and
        // left/right edges.
        final int s = 160;
        final int S = 120;
        // Interior is a flat colour inset by EDGE, so only the 5-pixel border and the 12-pixel
        // corners come from the texture.
        g.fill(x + EDGE, y + EDGE, x + w - EDGE, y + h - EDGE, PANEL_FILL);
        // Top edge stretches a 1x5 strip at u=160 across w-24 pixels; with w=220 that is 196
        // pixels between the corners.
        g.blit(BG_TEXTURE, x + CORNER, y, w - CORNER * 2, EDGE, s, SRC_V, 1, EDGE, 320, 180);
        g.blit(BG_TEXTURE, x + CORNER, y + h - EDGE, w - CORNER * 2, EDGE, s, SRC_V + SRC_H - EDGE, 1, EDGE, 320, 180);
        // Left edge stretches a 5x1 strip at row 120 down h-24 pixels, 166 for the 190-pixel
        // panel.
        g.blit(BG_TEXTURE, x, y + CORNER, EDGE, h - CORNER * 2, SRC_U, S, EDGE, 1, 320, 180);
        g.blit(BG_TEXTURE, x + w - EDGE, y + CORNER, EDGE, h - CORNER * 2, SRC_U + SRC_W - EDGE, S, EDGE, 1, 320, 180);
        g.blit(BG_TEXTURE, x, y, SRC_U, SRC_V, CORNER, CORNER, 320, 180);
        // Right-hand corners read from u = 82+156-12 = 226 and bottom corners from v = 13+154-12 =
        // 155, the far ends of the source rectangle.
        g.blit(BG_TEXTURE, x + w - CORNER, y, SRC_U + SRC_W - CORNER, SRC_V, CORNER, CORNER, 320, 180);
        g.blit(BG_TEXTURE, x, y + h - CORNER, SRC_U, SRC_V + SRC_H - CORNER, CORNER, CORNER, 320, 180);
        g.blit(BG_TEXTURE, x + w - CORNER, y + h - CORNER, SRC_U + SRC_W - CORNER, SRC_V + SRC_H - CORNER, CORNER, CORNER, 320, 180);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    private void renderStatsPanel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ItemStack stack = menu.getMainItem();
        int px = leftPos + STATS_X;
        int py = topPos + STATS_Y;
        // Enumerate stat lines.
        java.util.List<StatLine> lines = collectStatLines(stack);
        // At 9 pixels per line, 8 lines need 72 pixels against a 56-pixel area, giving maxScroll
        // 16.
        int lineHeight = 9;
        int contentHeight = lines.size() * lineHeight;
        maxScroll = Math.max(0, contentHeight - STATS_H);
        // Re-clamps in case the item changed to one with fewer lines since the last frame.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Clip to scrollable region.
        guiGraphics.enableScissor((int) (px * uiScale), (int) (py * uiScale),
                (int) Math.ceil((px + STATS_W) * uiScale),
                (int) Math.ceil((py + STATS_H) * uiScale));
        int y = py - (int) scrollOffset;
        for (StatLine line : lines) {
            // Draws lines that are even partly inside the area; the scissor cuts off the
            // overflowing part.
            if (y + lineHeight >= py && y <= py + STATS_H) {
                guiGraphics.drawString(font, line.text, px, y, line.color, false);
            }
            y += lineHeight;
        }
        guiGraphics.disableScissor();
    }

    /**
     * One rendered row of the stats panel: its text and its RGB colour.
     */
    private record StatLine(String text, int color) {}

    /**
     * Builds the rows top to bottom: name, rarity and tier, upgrade level, an optional damaged
     * warning, main stat, bonus stats, debuffs, reforge info for accessories, then properties.
     * Empty or non-upgradable items give a single grey line.
     */
    private java.util.List<StatLine> collectStatLines(ItemStack stack) {
        java.util.List<StatLine> out = new java.util.ArrayList<>();
        if (stack.isEmpty()) {
            out.add(new StatLine("§7Пусто", 0xAAAAAA));
            return out;
        }
        GearInstance gi = GearManager.readInstance(stack);
        // Gear is checked first; the accessory reader is tried only when the stack is not gear, so
        // later ternaries pick exactly one source.
        AccessoryInstance ai = gi == null ? AccessoryItem.readInstance(stack) : null;
        if (gi == null && ai == null) {
            out.add(new StatLine("§7Не улучшается", 0xAAAAAA));
            return out;
        }
        // Item name
        String name = stack.getHoverName().getString();
        // Item name is cut with ".." to fit the 132-pixel panel width.
        out.add(new StatLine(truncate(name, STATS_W), 0xFFFFFF));

        // Rarity + tier
        Rarity rarity = gi != null ? gi.getRarity() : ai.getRarity();
        // Without a translation key only the tier is shown, for example "T3".
        String rarityName = rarity.getTranslationKey() != null
                ? Component.translatable(rarity.getTranslationKey()).getString() + " T" + rarity.getTier()
                : ("T" + rarity.getTier());
        out.add(new StatLine(rarityName, rarity.getColor()));

        // Upgrade level
        int upLvl = gi != null ? gi.getUpgradeLevel() : ai.getUpgradeLevel();
        out.add(new StatLine("+" + upLvl, 0xFFAA00));

        // Durability
        if (stack.isDamaged()) {
            out.add(new StatLine("§cСломан!", 0xFF5555));
        }

        // Main stat
        StatType mainStat = gi != null ? gi.getMainStat() : ai.getMainStat();
        double mainVal = gi != null ? gi.getMainStatValue() : ai.getMainStatValue();
        out.add(new StatLine(statName(mainStat) + ": +" + fmt(mainVal), 0x55FF55));

        // Bonus stats
        Map<StatType, Double> bonus = gi != null ? gi.getBonusStats() : ai.getBonusStats();
        // Bonus and debuff rows appear in the map's own iteration order, with values formatted to
        // one decimal.
        for (var e : bonus.entrySet()) {
            out.add(new StatLine(statName(e.getKey()) + ": +" + fmt(e.getValue()), 0x55FF55));
        }
        // Debuffs
        Map<StatType, Double> dbf = gi != null ? gi.getDebuffStats() : ai.getDebuffStats();
        for (var e : dbf.entrySet()) {
            out.add(new StatLine(statName(e.getKey()) + ": -" + fmt(e.getValue()), 0xFF5555));
        }

        if (ai != null) addReforgeLines(out, ai);

        // Properties
        Set<ItemProperty> props = gi != null ? gi.getProperties() : ai.getProperties();
        if (!props.isEmpty()) {
            out.add(new StatLine("§6Свойства:", 0xFFAA00));
            for (ItemProperty p : props) {
                out.add(new StatLine(Component.translatable(p.getNameKey()).getString(), 0xFFD37F));
            }
        }
        return out;
    }

    /**
     * Adds the reforge section for accessories: a title, then either a single red problem row or
     * the orb count and success chance.
     */
    private void addReforgeLines(java.util.List<StatLine> out, AccessoryInstance accessory) {
        java.util.List<ItemStack> donors = menu.getReforgeDonors();
        out.add(new StatLine(Component.translatable(
                "gui.sealedsouls.blacksmith.reforge_title").getString(), 0xFFAA00));
        // A non-null result is passed to Component.translatable as a translation key and stops the
        // section early.
        String problem = BlacksmithActionPacket.reforgeProblem(accessory, donors);
        if (problem != null) {
            out.add(new StatLine(Component.translatable(problem).getString(), 0xFF5555));
            return;
        }
        // Orb count is the accessory itself plus each donor. Example: two donors means 3 orbs are
        // passed to reforgeFailChance.
        double fail = BlacksmithActionPacket.reforgeFailChance(1 + donors.size());
        double success = 1.0 - fail;
        if (accessory.getRarity().isCursed()) {
            // Cursed rarities keep 70% of the success chance: a base success of 0.8 becomes 0.56
            // and is shown as 56.
            success *= 0.70;
        }
        out.add(new StatLine(Component.translatable(
                "gui.sealedsouls.blacksmith.reforge_orbs", 1 + donors.size()).getString(), 0xAAAAAA));
        out.add(new StatLine(Component.translatable(
                "gui.sealedsouls.blacksmith.reforge_chance", Math.round(success * 100)).getString(),
                success >= 0.999 ? 0x55FF55 : 0xFFFF55));
    }

    private String statName(StatType stat) {
        return Component.translatable(stat.getTranslationKey()).getString();
    }

    private String fmt(double v) { return String.format("%.1f", v); }

    /**
     * Removes one character at a time until the text plus ".." fits; it stops at a single
     * character, so a very narrow limit can still overflow.
     */
    private String truncate(String s, int maxWidthPx) {
        if (font.width(s) <= maxWidthPx) return s;
        String t = s;
        while (t.length() > 1 && font.width(t + "..") > maxWidthPx) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "..";
    }

    private void renderScrollbar(GuiGraphics guiGraphics) {
        int x = leftPos + SCROLL_X;
        int y = topPos + SCROLL_Y;
        int h = SCROLL_H;
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        // Track is a 2-pixel-wide texture stretched over the panel's full 56-pixel height.
        guiGraphics.blit(SCROLL_BAR, x, y, 0, 0, SCROLL_W, h, SCROLL_W, h);

        // Fixed-height thumb, positioned by scroll progress.
        float progress = maxScroll > 0 ? (scrollOffset / maxScroll) : 0f;
        progress = Math.max(0f, Math.min(1f, progress));
        // Thumb height is max(10, 56/3) = 18, leaving 38 pixels of travel. With maxScroll 16 and
        // scrollOffset 8, progress is 0.5 and the thumb starts 19 pixels down.
        int thumbH = Math.max(THUMB_MIN_H, h / 3);
        int thumbY = y + (int) (progress * (h - thumbH));
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, x, thumbY, 0, 0, SCROLL_W, thumbH, SCROLL_W, thumbH);
    }

    /**
     * Draw the essence cost under each action button. Green when affordable,
     * red when short.
     */
    private void renderCostLabels(GuiGraphics guiGraphics) {
        ItemStack stack = menu.getMainItem();
        long essence = playerEssence();
        boolean isGear = GearManager.readInstance(stack) != null;
        boolean repair = isGear && stack.isDamaged();
        // Stats reroll costs 60 per rarity tier: a tier-3 item costs 180.
        long rerollCost = costFor(stack, 60);
        // Accessories show the reforge cost instead of the rarity reroll cost.
        boolean orb = isOrb(stack);
        AccessoryInstance ai = orb ? AccessoryItem.readInstance(stack) : null;
        // ai is only read when orb is true, so the non-orb branch never touches a null accessory
        // instance.
        long propsCost = orb
                ? BlacksmithActionPacket.reforgeCost(ai.getRarity())
                : costFor(stack, 150);
        // Damaged gear shows the repair cost instead of the upgrade cost.
        long upgradeCost = repair ? repairCostPreview(stack) : upgradeCostPreview(stack);

        rerollStatsButton.active = !stack.isEmpty();
        // The rarity/reforge button is disabled for empty slots and for accessories whose reforge
        // check reports a problem, which matches the red problem row in the stats panel.
        rerollPropsButton.active = !stack.isEmpty()
                && (!orb
                    || BlacksmithActionPacket.reforgeProblem(ai, menu.getReforgeDonors()) == null);
        // Button labels follow the action that will be sent.
        rerollPropsButton.setMessage(orb
                ? Component.translatable("gui.sealedsouls.blacksmith.reforge")
                : Component.translatable("gui.sealedsouls.blacksmith.rarity_short"));
        upgradeButton.active = !stack.isEmpty();
        upgradeButton.setMessage(repair
                ? Component.translatable("gui.sealedsouls.blacksmith.repair")
                : Component.translatable("gui.sealedsouls.blacksmith.upgrade"));

        drawCostLine(guiGraphics, leftPos + BTN_STATS_X, topPos + BTN_STATS_Y + BTN_STATS_H,
                BTN_STATS_W, stack, rerollCost, essence);
        drawCostLine(guiGraphics, leftPos + BTN_UPGRADE_X, topPos + BTN_UPGRADE_Y + BTN_UPGRADE_H,
                BTN_UPGRADE_W, stack, upgradeCost, essence);
        drawCostLine(guiGraphics, leftPos + BTN_PROPS_X, topPos + BTN_PROPS_Y + BTN_PROPS_H,
                BTN_PROPS_W, stack, propsCost, essence);
    }

    /** Accessory items are reforged rather than rarity-rerolled. */
    private static boolean isOrb(ItemStack stack) {
        return stack.getItem() instanceof AccessoryItem;
    }

    private void drawCostLine(GuiGraphics guiGraphics, int btnX, int btnY, int btnW,
                              ItemStack stack, long cost, long essence) {
        // An empty slot shows a grey dash instead of a cost; otherwise the cost is green when the
        // cached essence covers it and red when it does not.
        String label = stack.isEmpty() ? "-" : (cost + " ✦");
        int color = stack.isEmpty() ? 0x888888 : (essence >= cost ? 0x55FF55 : 0xFF5555);
        int w = font.width(label);
        // Centred under the button and 2 pixels below its bottom edge.
        guiGraphics.drawString(font, label, btnX + (btnW - w) / 2, btnY + 2, color, false);
    }

    /**
     * Reads the player's current essence balance from the client-side cache.
     */
    private long playerEssence() {
        Minecraft mc = Minecraft.getInstance();
        // No client player, as can happen during world changes, counts as zero essence, so every
        // cost shows red.
        if (mc.player == null) return 0L;
        return ClientLevelData.getEssence(mc.player.getUUID());
    }

    /**
     * Multiplies base by the item's rarity tier, using tier 1 for items that are neither gear nor
     * accessories and for tiers below 1.
     */
    private long costFor(ItemStack stack, long base) {
        // Base cost scaled by the rarity tier of gear or accessories (at least 1).
        GearInstance gi = GearManager.readInstance(stack);
        AccessoryInstance ai = gi == null ? AccessoryItem.readInstance(stack) : null;
        int tier = gi != null ? gi.getRarity().getTier()
                 : (ai != null ? ai.getRarity().getTier() : 1);
        return base * Math.max(1, tier);
    }

    /** Upgrade cost of the gear or accessory, 0 for anything else. */
    private long upgradeCostPreview(ItemStack stack) {
        GearInstance gi = GearManager.readInstance(stack);
        if (gi != null) return gi.getUpgradeCost();
        AccessoryInstance ai = AccessoryItem.readInstance(stack);
        return ai != null ? ai.getUpgradeCost() : 0L;
    }

    /**
     * Repair is 20 per tier, raised 10% per upgrade level and rounded: tier 2 at +5 costs
     * round(20*2*1.5) = 60. Non-gear returns 0.
     */
    private long repairCostPreview(ItemStack stack) {
        GearInstance gi = GearManager.readInstance(stack);
        if (gi == null) return 0L;
        return Math.round(20L * Math.max(1, gi.getRarity().getTier())
                * (1.0 + gi.getUpgradeLevel() * 0.1));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Converted first so the hit test and the super call both use scaled coordinates.
        mouseX = sx(mouseX);
        mouseY = sy(mouseY);
        int x = leftPos + SCROLL_X;
        int y = topPos + SCROLL_Y;
        // Hit area is the 2-pixel bar widened by one pixel on each side, so it is easier to grab.
        if (mouseX >= x - 1 && mouseX <= x + SCROLL_W + 1 &&
                mouseY >= y && mouseY <= y + SCROLL_H) {
            draggingThumb = true;
            // A click jumps the thumb straight to the pointer before any dragging starts.
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        mouseX = sx(mouseX);
        mouseY = sy(mouseY);
        // Drag deltas are scaled as well so superclass slot dragging moves in the same units as
        // the positions.
        dragX /= uiScale;
        dragY /= uiScale;
        if (draggingThumb) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        mouseX = sx(mouseX);
        mouseY = sy(mouseY);
        // Cleared on any release, wherever the pointer is, so a drag cannot stay active after the
        // button is let go.
        draggingThumb = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Centres the thumb on the pointer. With the track starting at y and an 18-pixel thumb, a
     * pointer at y+28 gives (28-9)/38 = 0.5, so scrollOffset becomes half of maxScroll.
     */
    private void updateScrollFromMouse(double mouseY) {
        int y = topPos + SCROLL_Y;
        int h = SCROLL_H;
        int thumbH = Math.max(THUMB_MIN_H, h / 3);
        float progress = (float) (mouseY - y - thumbH / 2.0) / (h - thumbH);
        // Progress can fall outside 0..1 when the pointer is past the track ends; clamping
        // scrollOffset keeps it in range.
        scrollOffset = Math.max(0, Math.min(maxScroll, progress * maxScroll));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX = sx(mouseX);
        mouseY = sy(mouseY);
        int px = leftPos + STATS_X;
        int py = topPos + STATS_Y;
        // Scroll only when the pointer is over the stats panel.
        if (mouseX >= px && mouseX <= px + STATS_W &&
                mouseY >= py && mouseY <= py + STATS_H) {
            // One wheel notch moves one 9-pixel text line; a positive scrollY scrolls the text
            // back towards the top.
            float delta = (float) scrollY * 9f;
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - delta));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ============= Custom textured button =============

    private static class TexturedButton extends Button {
        TexturedButton(int x, int y, int w, int h, Component message, OnPress onPress) {
            super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            RenderSystem.setShaderTexture(0, BUTTON_TEXTURE);
            // Inactive buttons are drawn at half alpha with grey text.
            float alpha = active ? 1.0f : 0.5f;
            guiGraphics.setColor(1.0f, 1.0f, 1.0f, alpha);
            // Horizontal 3-slice of a 47×14 texture with 3-px caps.
            guiGraphics.blit(BUTTON_TEXTURE, getX(), getY(), 0, 0, 3, height, 47, 14);
            // Middle part stretches source columns 3 to 43 over width-6 pixels, 60 for a 66-pixel
            // button, between the two 3-pixel caps.
            guiGraphics.blit(BUTTON_TEXTURE, getX() + 3, getY(), width - 6, height,
                    3f, 0f, 41, 14, 47, 14);
            guiGraphics.blit(BUTTON_TEXTURE, getX() + width - 3, getY(), 44, 0, 3, height, 47, 14);
            // Colour is reset so the half-alpha tint does not carry over to anything drawn after
            // this button.
            guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);

            int textColor = active ? 0xFFFFFF : 0xAAAAAA;
            guiGraphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(),
                    getX() + width / 2, getY() + (height - 8) / 2, textColor);

            if (isHovered()) {
                guiGraphics.renderTooltip(Minecraft.getInstance().font, this.getMessage(), mouseX, mouseY);
            }
        }
    }
}
