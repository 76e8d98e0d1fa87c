/*
 * Builds a client screen that shows each companion type as a card with a live preview entity, its
 * stats, an XP bar and action buttons, and does not pause the game. init creates one preview per
 * type and builds the buttons. tick advances the previews and, whenever
 * ClientCompanionData.version moves past the version the buttons were built from, refreshes the
 * preview levels and rebuilds. Buttons send a CompanionActionPacket holding an action code and a
 * type ordinal to the server. render draws the background, then the cards, then the widgets, and
 * keyPressed lets the hub or inventory key close the screen through MenuQoL.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.ClientCompanionData;
import com.lanletix.sealedsouls.client.KeyBindings;
import com.lanletix.sealedsouls.companion.CompanionData;
import com.lanletix.sealedsouls.companion.CompanionType;
import com.lanletix.sealedsouls.entity.CompanionEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.network.CompanionActionPacket;
import com.lanletix.sealedsouls.network.SyncCompanionsPacket;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Companion screen: every companion side by side, each with a living preview. */
public class CompanionScreen extends Screen implements MenuQoL.ModMenu {
    /**
     * Preview entity per type. A type whose entity could not be created has no entry, so its card
     * draws no preview.
     */
    private final Map<CompanionType, CompanionEntity> dolls = new EnumMap<>(CompanionType.class);
    /**
     * The ClientCompanionData version the current buttons reflect; tick compares it every tick to
     * decide whether to rebuild.
     */
    private int builtVersion = -1;

    public CompanionScreen() {
        super(Component.translatable("gui.sealedsouls.companion.title"));
    }

    @Override
    protected void init() {
        dolls.clear();
        for (CompanionType t : CompanionType.values()) {
            CompanionEntity e = ModEntities.COMPANION.get().create(minecraft.level);
            // If create returns null the type gets no preview, and tick and render simply skip it.
            if (e == null) continue;
            SyncCompanionsPacket.Entry en = ClientCompanionData.entry(t);
            // Types the player does not own are previewed at level 1.
            e.setPreview(t, en != null ? en.level() : 1);
            dolls.put(t, e);
        }
        rebuild();
    }

    private static final int CARD_W = 124, CARD_H = 186, GAP = 10;

    private int cardX(int i) {
        int n = CompanionType.values().length;
        // Centers the whole row, then steps one card width plus the gap per index. With 3 types
        // and width 480: the row is 3*124+2*10 = 392, so card 0 starts at (480-392)/2 = 44 and
        // card 1 at 44+134 = 178.
        return (width - (n * CARD_W + (n - 1) * GAP)) / 2 + i * (CARD_W + GAP);
    }

    private int cardY() {
        // Cards are centered vertically, then shifted 6 pixels down to leave room for the heading
        // above.
        return (height - CARD_H) / 2 + 6;
    }

    private void rebuild() {
        // Widgets are removed before re-adding them, so repeated rebuilds do not stack duplicate
        // buttons.
        clearWidgets();
        builtVersion = ClientCompanionData.version;
        // With no companion owned, only starter types get a choose button and the call/dismiss
        // button is left out.
        boolean first = !ClientCompanionData.hasAny();
        CompanionType active = ClientCompanionData.active();
        CompanionType[] all = CompanionType.values();
        for (int i = 0; i < all.length; i++) {
            final CompanionType t = all[i];
            boolean owned = ClientCompanionData.entry(t) != null;
            int x = cardX(i);
            // The button row sits 26 pixels above the card bottom. The active card gets no button
            // here, which leaves that spot free for its status line.
            int y = cardY() + CARD_H - 26;
            // Actions: 0 = select, 1 = choose starter, 2 = call/dismiss.
            if (first && t.isStarter()) {
                addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.companion.choose"), b -> send(1, t))
                        .bounds(x + 8, y, CARD_W - 16, 20).build());
            } else if (owned && t != active) {
                addRenderableWidget(ModButton.of(Component.translatable("gui.sealedsouls.companion.select"), b -> send(0, t))
                        .bounds(x + 8, y, CARD_W - 16, 20).build());
            }
        }
        // The label follows the hidden flag. Action 2 is sent without a type, so the packet
        // carries -1.
        if (!first) {
            addRenderableWidget(ModButton.of(
                            Component.translatable(ClientCompanionData.hidden() ? "gui.sealedsouls.companion.call" : "gui.sealedsouls.companion.dismiss"),
                            b -> send(2, null))
                    .bounds(width / 2 - 70, cardY() + CARD_H + 8, 140, 20).build());
        }
    }

    private void send(int action, CompanionType t) {
        // The type travels as its ordinal, or -1 when the action has no type.
        PacketDistributor.sendToServer(new CompanionActionPacket(action, t == null ? -1 : t.ordinal()));
    }

    @Override
    public void tick() {
        super.tick();
        // Each preview's tickCount is advanced here, as nothing else in this screen ticks these
        // entities.
        for (CompanionEntity e : dolls.values()) e.tickCount++;
        if (builtVersion != ClientCompanionData.version) {
            // Companion data changed: refresh the previews and buttons.
            for (var en : dolls.entrySet()) {
                SyncCompanionsPacket.Entry d = ClientCompanionData.entry(en.getKey());
                en.getValue().setPreview(en.getKey(), d != null ? d.level() : 1);
            }
            // rebuild stores the new version, so this refresh runs once per data change.
            rebuild();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Background first, the cards over it, and the buttons over the cards.
        renderBackground(g, mx, my, pt);
        // Before any companion is owned, every card is shown unlocked so the starter choice can be
        // seen.
        boolean first = !ClientCompanionData.hasAny();
        g.drawCenteredString(font, first ? Component.translatable("gui.sealedsouls.companion.pick_first") : title,
                width / 2, cardY() - 20, 0xFFE8D9FF);

        CompanionType active = ClientCompanionData.active();
        CompanionType[] all = CompanionType.values();
        for (int i = 0; i < all.length; i++) {
            CompanionType t = all[i];
            SyncCompanionsPacket.Entry en = ClientCompanionData.entry(t);
            boolean owned = en != null, isActive = t == active;
            boolean shown = owned || first;
            int x = cardX(i), y = cardY();

            g.fill(x, y, x + CARD_W, y + CARD_H, shown ? 0xD0161222 : 0xC00C0A12);
            // The active card's border is the type color with full alpha forced in; other cards
            // use a fixed shade, darker when locked.
            int border = isActive ? (0xFF000000 | t.color) : (shown ? 0xFF4A3E66 : 0xFF2A2436);
            g.fill(x, y, x + CARD_W, y + 1, border);
            g.fill(x, y + CARD_H - 1, x + CARD_W, y + CARD_H, border);
            g.fill(x, y, x + 1, y + CARD_H, border);
            g.fill(x + CARD_W - 1, y, x + CARD_W, y + CARD_H, border);

            // Living preview; a question mark while locked.
            CompanionEntity doll = dolls.get(t);
            if (doll != null && shown) {
                // Draws the preview inside a box inset 10 pixels from the card sides, 8 to 82
                // pixels down, at scale 46, turning it toward the mouse.
                InventoryScreen.renderEntityInInventoryFollowsMouse(g, x + 10, y + 8, x + CARD_W - 10, y + 82, 46, 0.0625f, mx, my, doll);
            } else if (!shown) {
                g.drawCenteredString(font, "?", x + CARD_W / 2, y + 40, 0xFF4A4458);
            }

            // A non-empty custom name wins; otherwise the translated name for the type id is used.
            String name = owned && !en.name().isEmpty() ? en.name() : Component.translatable("companion.sealedsouls." + t.id).getString();
            g.drawCenteredString(font, shown ? name : "???", x + CARD_W / 2, y + 88, shown ? 0xFFFFFFFF : 0xFF5A5468);
            if (!shown) {
                g.drawCenteredString(font, Component.translatable("gui.sealedsouls.companion.locked"), x + CARD_W / 2, y + 104, 0xFF5A5468);
                // Locked cards stop after the locked label, with no role, stats or status.
                continue;
            }
            g.drawCenteredString(font, Component.translatable("companion.sealedsouls.role." + t.role.name().toLowerCase()),
                    x + CARD_W / 2, y + 99, 0xFF000000 | t.color);

            int lvl = owned ? en.level() : 1;
            int ty = y + 113;
            g.drawString(font, Component.translatable("gui.sealedsouls.companion.level", lvl), x + 8, ty, 0xFFDDD4F0, false);
            if (owned) {
                int need = CompanionData.xpToNext(lvl);
                int bw = CARD_W - 16;
                // Fill fraction of the XP bar, capped at 1 and forced full from level 30. Example:
                // 50 xp of 200 needed gives 0.25, so 27 of the 108 bar pixels are filled.
                float k = lvl >= 30 ? 1f : Math.min(1f, en.xp() / (float) need);
                g.fill(x + 8, ty + 10, x + 8 + bw, ty + 13, 0xFF2A2436);
                g.fill(x + 8, ty + 10, x + 8 + Math.round(bw * k), ty + 13, 0xFF9C7CFF);
            }
            g.drawString(font, Component.translatable("gui.sealedsouls.companion.hp", fmt(t.health(lvl))), x + 8, ty + 18, 0xFFBFB6D6, false);
            g.drawString(font, Component.translatable("gui.sealedsouls.companion.power." + t.role.name().toLowerCase(), fmt(t.power(lvl))), x + 8, ty + 29, 0xFFBFB6D6, false);

            if (isActive) {
                // Status priority: a pending respawn countdown, then hidden, then active.
                int sec = ClientCompanionData.respawnSeconds();
                Component status = sec > 0
                        ? Component.translatable("gui.sealedsouls.companion.respawn", sec)
                        : ClientCompanionData.hidden() ? Component.translatable("gui.sealedsouls.companion.hidden")
                        : Component.translatable("gui.sealedsouls.companion.active");
                g.drawCenteredString(font, status, x + CARD_W / 2, y + CARD_H - 20, sec > 0 ? 0xFFFF8080 : (0xFF000000 | t.color));
            }
            // Small description tooltip on hover.
            if (mx >= x && mx < x + CARD_W && my >= y && my < y + 86) {
                // Hovering the top 86 pixels of a card (preview and name) shows its description
                // wrapped at 200 pixels.
                g.renderTooltip(font, font.split(Component.translatable("companion.sealedsouls." + t.id + ".desc"), 200), mx, my);
            }
        }
        // Widgets are drawn last, after the cards, so the buttons appear above them.
        for (Renderable r : renderables) r.render(g, mx, my, pt);
    }

    private static String fmt(float v) {
        // Whole values print without decimals and others with one: 20.0 gives "20", 7.5 gives
        // "7.5".
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format("%.1f", v);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When the opening or inventory key closes the screen, true is returned so the key is
        // consumed.
        if (MenuQoL.closeKeys(this, keyCode, scanCode, KeyBindings.KEY_HUB)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
