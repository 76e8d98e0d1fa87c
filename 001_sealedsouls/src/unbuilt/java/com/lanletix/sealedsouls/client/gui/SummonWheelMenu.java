/*
 * Draws a radial menu of eight summon behaviour modes around the screen centre, with a row of four
 * target filters below it. Mouse clicks or key presses turn a choice into a SummonControlPacket
 * carrying that entry's command string, sent to the server, plus an action-bar message for the
 * player. All positions derive from centerX and centerY, which are set in init. Rendering and
 * mouseClicked each recompute the same geometry, so their formulas must stay in step. Hovering
 * during renderWheel writes selectedIndex, which keyboard navigation then reads. Picking a mode
 * closes the menu, while picking a filter leaves it open.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.network.SummonControlPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class SummonWheelMenu extends Screen {

    /**
     * Used only to offset text rows from the centre: the title sits at centerY - 120, the hints at
     * centerY + 120 and + 135, and the filter row at centerY + 160.
     */
    private static final int WHEEL_RADIUS = 80;
    /**
     * Distance in pixels from the centre to each mode icon's middle; the drawing code and the
     * click hit-test both use it.
     */
    private static final int ITEM_RADIUS = 70;
    /**
     * Side of each square icon cell. The hover radius is 16 + 4 = 20 and the click radius is 16 +
     * 8 = 24, so a click slightly outside the highlight still selects.
     */
    private static final int ICON_SIZE = 32;
    /**
     * Reach in blocks passed to the player pick in getTarget.
     */
    private static final double TARGET_RANGE = 32.0;

    private final Minecraft mc;
    private int centerX;
    private int centerY;
    /**
     * Stays -1 until the mouse hovers a segment. After that it keeps the last hovered index,
     * because only hovering writes it. From -1, stepping forward gives (−1+1)%8 = 0 and stepping
     * back gives (−1−1+8)%8 = 6.
     */
    private int selectedIndex = -1;

    /**
     * Array order sets both the position on the wheel, clockwise from the top, and the number-key
     * mapping. The third field is the command string sent to the server.
     */
    private static final ModeItem[] MODES = {
            new ModeItem("gui.sealedsouls.summon_wheel.mode.default", "textures/gui/summon_default.png", "default"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.aggressive", "textures/gui/summon_aggressive.png", "aggressive"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.neutral", "textures/gui/summon_neutral.png", "neutral"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.defensive", "textures/gui/summon_defensive.png", "defensive"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.follow", "textures/gui/summon_follow.png", "follow"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.stay", "textures/gui/summon_stay.png", "stay"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.target", "textures/gui/summon_target.png", "target"),
            new ModeItem("gui.sealedsouls.summon_wheel.mode.passive", "textures/gui/summon_passive.png", "passive")
    };

    public SummonWheelMenu() {
        super(Component.translatable("gui.sealedsouls.summon_wheel.title"));
        this.mc = Minecraft.getInstance();
    }

    @Override
    protected void init() {
        super.init();
        // Recomputed on each init, so the whole layout follows the current window size.
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
    }

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a flat fill of black at alpha 0x88.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Skips the whole frame while the inherited font or client reference is still unset.
        if (this.font == null || this.minecraft == null) {
            return;
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Re-picked every frame, so the label follows whatever the crosshair currently points at.
        LivingEntity target = getTarget();
        if (target != null) {
            // The § prefixes are Minecraft formatting codes that colour the text after them.
            String targetName = "§e" + Component.translatable("gui.sealedsouls.summon_wheel.target_label").getString() + " §f" + target.getName().getString();
            int nameWidth = this.mc.font.width(targetName);
            // Drawn at centerY - 80 - 70 = centerY - 150, above the title row.
            guiGraphics.drawString(this.mc.font, targetName, this.centerX - nameWidth / 2, this.centerY - WHEEL_RADIUS - ITEM_RADIUS, 0xFFFFFF, true);
        }

        renderWheel(guiGraphics, mouseX, mouseY);
        renderFilterRow(guiGraphics, mouseX, mouseY);

        String title = "§6" + Component.translatable("gui.sealedsouls.summon_wheel.title").getString();
        guiGraphics.drawString(this.mc.font, title, this.centerX - this.mc.font.width(title) / 2, this.centerY - WHEEL_RADIUS - 40, 0xFFFFFF, true);

        String hint = "§7" + Component.translatable("gui.sealedsouls.summon_wheel.close_hint").getString();
        guiGraphics.drawString(this.mc.font, hint, this.centerX - this.mc.font.width(hint) / 2, this.centerY + WHEEL_RADIUS + 40, 0x888888, true);

        String keysHint = "§7" + Component.translatable("gui.sealedsouls.summon_wheel.keys_hint").getString();
        guiGraphics.drawString(this.mc.font, keysHint, this.centerX - this.mc.font.width(keysHint) / 2, this.centerY + WHEEL_RADIUS + 55, 0x666666, true);
    }

    private LivingEntity getTarget() {
        if (this.mc.player == null) return null;

        // The false argument leaves fluids out of the pick. Only an EntityHitResult whose entity
        // is a LivingEntity yields a target; any other result gives null.
        HitResult hitResult = this.mc.player.pick(TARGET_RANGE, 1.0f, false);
        if (hitResult instanceof EntityHitResult entityHit) {
            if (entityHit.getEntity() instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    private void renderWheel(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int segments = MODES.length;
        // With eight modes the step is π/4, or 45 degrees.
        float angleStep = (float) (2 * Math.PI / segments);

        for (int i = 0; i < segments; i++) {
            // Starting at -π/2 puts index 0 straight above the centre. Screen y grows downward, so
            // rising angles run clockwise. For example, i = 2 gives angle 0, which lands at
            // (centerX + 70, centerY).
            float angle = -((float) Math.PI / 2) + (i * angleStep);
            int x = (int) (centerX + ITEM_RADIUS * Math.cos(angle));
            int y = (int) (centerY + ITEM_RADIUS * Math.sin(angle));

            boolean isHovered = isPointInCircle(mouseX, mouseY, x, y, ICON_SIZE / 2 + 4);

            int bgColor = isHovered ? 0xCC4488FF : 0xCC444444;
            int iconX = x - ICON_SIZE / 2;
            int iconY = y - ICON_SIZE / 2;

            // A black square two pixels larger than the icon is drawn first; the fill one pixel
            // larger covers all but a one-pixel black outline.
            guiGraphics.fill(iconX - 2, iconY - 2, iconX + ICON_SIZE + 2, iconY + ICON_SIZE + 2, 0xFF000000);
            guiGraphics.fill(iconX - 1, iconY - 1, iconX + ICON_SIZE + 1, iconY + ICON_SIZE + 1, bgColor);

            String label = Component.translatable(MODES[i].nameKey).getString();
            int labelWidth = this.mc.font.width(label);
            // The label is centred on the icon cell using the font's measured width and half its
            // line height.
            guiGraphics.drawString(this.mc.font, label, x - labelWidth / 2, y - this.mc.font.lineHeight / 2, isHovered ? 0xFFFFAA : 0xFFFFFF, true);

            if (isHovered) {
                // Recorded while rendering so the confirm and arrow keys can act on the segment
                // last under the mouse.
                selectedIndex = i;
                // These four one-pixel white strips frame the hovered cell just outside its black
                // outline: top, bottom, left, right.
                guiGraphics.fill(iconX - 3, iconY - 3, iconX + ICON_SIZE + 3, iconY - 2, 0xFFFFFFFF);
                guiGraphics.fill(iconX - 3, iconY + ICON_SIZE + 2, iconX + ICON_SIZE + 3, iconY + ICON_SIZE + 3, 0xFFFFFFFF);
                guiGraphics.fill(iconX - 3, iconY - 2, iconX - 2, iconY + ICON_SIZE + 2, 0xFFFFFFFF);
                guiGraphics.fill(iconX + ICON_SIZE + 2, iconY - 2, iconX + ICON_SIZE + 3, iconY + ICON_SIZE + 2, 0xFFFFFFFF);
            }
        }

        String centerHint = "§7Y";
        guiGraphics.drawString(this.mc.font, centerHint, centerX - this.mc.font.width(centerHint) / 2, centerY - this.mc.font.lineHeight / 2, 0x666666, false);

        // Turns blending off again so later draws are not affected by the wheel's blend state.
        RenderSystem.disableBlend();
    }

    private boolean isPointInCircle(int px, int py, int cx, int cy, int radius) {
        // Plain Euclidean distance with an inclusive edge: a point 20 pixels straight right of a
        // centre with radius 20 counts as inside.
        double dist = Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));
        return dist <= radius;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. The filter row is tested first, then the wheel,
        // and a click on neither closes the menu.
        if (button == 0) {
            int filterY = filterRowY();
            int filterStartX = filterRowStartX();
            for (int i = 0; i < FILTERS.length; i++) {
                // Buttons start 80 pixels apart (74 wide plus a 6-pixel gap), and each is
                // hit-tested as a half-open rectangle.
                int x = filterStartX + i * (FILTER_BTN_W + FILTER_BTN_GAP);
                if (mouseX >= x && mouseX < x + FILTER_BTN_W && mouseY >= filterY && mouseY < filterY + FILTER_BTN_H) {
                    selectFilter(i);
                    return true;
                }
            }

            for (int i = 0; i < MODES.length; i++) {
                // Same angle formula as renderWheel, so the click targets sit on the drawn icons.
                float angle = -((float) Math.PI / 2) + (i * (float) (2 * Math.PI / MODES.length));
                int x = (int) (this.centerX + ITEM_RADIUS * Math.cos(angle));
                int y = (int) (this.centerY + ITEM_RADIUS * Math.sin(angle));

                if (isPointInCircle((int) mouseX, (int) mouseY, x, y, ICON_SIZE / 2 + 8)) {
                    selectMode(i);
                    return true;
                }
            }
            closeMenu();
            return true;
        }
        // Other mouse buttons fall through to the default Screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Either key code closes the menu without sending anything.
        if (keyCode == 89 || keyCode == 256) {
            closeMenu();
            return true;
        }

        // Key codes 49 to 56 map to indices 0 to 7. For example, 51 gives index 2, the "neutral"
        // mode.
        if (keyCode >= 49 && keyCode <= 56) {
            int index = keyCode - 49;
            if (index < MODES.length) {
                selectMode(index);
                return true;
            }
        }

        if (keyCode == 262) {
            // Stepping sends the neighbouring mode at once and closes the menu, since selectMode
            // always ends in closeMenu. From index 7, forward wraps to 0.
            selectMode((selectedIndex + 1) % MODES.length);
            return true;
        }
        if (keyCode == 263) {
            selectMode((selectedIndex - 1 + MODES.length) % MODES.length);
            return true;
        }

        // These keys only confirm once hovering has set selectedIndex; otherwise they fall through
        // to super.
        if (keyCode == 257 || keyCode == 258) {
            if (selectedIndex >= 0 && selectedIndex < MODES.length) {
                selectMode(selectedIndex);
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void selectMode(int index) {
        // Out-of-range indices are ignored, so nothing is sent and the menu stays open.
        if (index < 0 || index >= MODES.length) return;

        String command = MODES[index].command;
        String modeName = Component.translatable(MODES[index].nameKey).getString();

        if (command.equals("target")) {
            LivingEntity target = getTarget();
            if (target != null) {
                PacketDistributor.sendToServer(new SummonControlPacket(command, target.getUUID()));
                if (this.mc.player != null) {
                    this.mc.player.displayClientMessage(Component.translatable("message.sealedsouls.summon.attack_order", target.getName()), true);
                }
            } else {
                // With no target found the command still goes out without a UUID, and the player
                // sees the no_target message.
                PacketDistributor.sendToServer(new SummonControlPacket(command));
                if (this.mc.player != null) {
                    this.mc.player.displayClientMessage(Component.translatable("message.sealedsouls.summon.no_target"), true);
                }
            }
        } else {
            PacketDistributor.sendToServer(new SummonControlPacket(command));
            if (this.mc.player != null) {
                this.mc.player.displayClientMessage(Component.translatable("message.sealedsouls.summon.mode_switched", modeName), true);
            }
        }

        // Every path that sends a mode command ends here, unlike selectFilter.
        closeMenu();
    }

    private void closeMenu() {
        // Clears the screen only if this menu is still the active one, so a screen opened in the
        // meantime is not replaced.
        if (this.mc.screen == this) {
            this.mc.setScreen(null);
        }
    }

    /**
     * Returning false keeps the game running while the menu is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void handleDelayedNarration() {
        // Narration is skipped while the inherited client reference is unset.
        if (minecraft == null) {
            return;
        }
        super.handleDelayedNarration();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Pairs a translation key and a texture path with the command string that selectMode sends.
     */
    private static class ModeItem {
        final String nameKey;
        final String icon;
        final String command;

        ModeItem(String nameKey, String icon, String command) {
            this.nameKey = nameKey;
            this.icon = icon;
            this.command = command;
        }
    }

    // Filter row below the wheel: picks which targets summons may attack.
    private static final int FILTER_BTN_W = 74;
    /**
     * The row totals 4 × 74 + 3 × 6 = 314 pixels, so it starts at centerX - 157.
     */
    private static final int FILTER_BTN_H = 20;
    private static final int FILTER_BTN_GAP = 6;

    /** Filter row sits below the wheel; widgets are evenly spaced
     *  horizontally around `centerX`. */
    private static final FilterItem[] FILTERS = {
            new FilterItem("gui.sealedsouls.summon_wheel.filter.players_only",  "target_filter_players"),
            new FilterItem("gui.sealedsouls.summon_wheel.filter.all",           "target_filter_all"),
            new FilterItem("gui.sealedsouls.summon_wheel.filter.neutral_up",    "target_filter_neutral_up"),
            new FilterItem("gui.sealedsouls.summon_wheel.filter.hostile_only",  "target_filter_hostile_only")
    };

    /**
     * Pairs a translation key with the command string that selectFilter sends.
     */
    private static class FilterItem {
        final String nameKey;
        final String command;
        FilterItem(String nameKey, String command) {
            this.nameKey = nameKey;
            this.command = command;
        }
    }

    /**
     * The row top sits at centerY + 160, with its header drawn 12 pixels above it.
     */
    private void renderFilterRow(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int totalWidth = FILTERS.length * FILTER_BTN_W + (FILTERS.length - 1) * FILTER_BTN_GAP;
        int startX = this.centerX - totalWidth / 2;
        int y = this.centerY + WHEEL_RADIUS + 80;

        String header = "§e" + Component.translatable("gui.sealedsouls.summon_wheel.filter_header").getString();
        guiGraphics.drawString(this.mc.font, header,
                this.centerX - this.mc.font.width(header) / 2, y - 12, 0xFFFFFF, true);

        for (int i = 0; i < FILTERS.length; i++) {
            int x = startX + i * (FILTER_BTN_W + FILTER_BTN_GAP);
            // Same half-open rectangle test as mouseClicked, so the highlight matches what a click
            // would hit.
            boolean hovered = mouseX >= x && mouseX < x + FILTER_BTN_W
                    && mouseY >= y && mouseY < y + FILTER_BTN_H;

            int bg = hovered ? 0xCC4488FF : 0xCC444444;
            guiGraphics.fill(x, y, x + FILTER_BTN_W, y + FILTER_BTN_H, 0xFF000000);
            guiGraphics.fill(x + 1, y + 1, x + FILTER_BTN_W - 1, y + FILTER_BTN_H - 1, bg);

            String label = Component.translatable(FILTERS[i].nameKey).getString();
            int labelWidth = this.mc.font.width(label);
            // Vertical offset 20/2 - 4 = 6 roughly centres one text line in the button.
            guiGraphics.drawString(this.mc.font, label,
                    x + FILTER_BTN_W / 2 - labelWidth / 2,
                    y + FILTER_BTN_H / 2 - 4,
                    hovered ? 0xFFFFAA : 0xFFFFFF, true);
        }
    }

    private void selectFilter(int index) {
        if (index < 0 || index >= FILTERS.length) return;
        String command = FILTERS[index].command;
        String filterName = Component.translatable(FILTERS[index].nameKey).getString();

        // Sends only the filter command string, with no entity UUID.
        PacketDistributor.sendToServer(new com.lanletix.sealedsouls.network.SummonControlPacket(command));
        if (this.mc.player != null) {
            this.mc.player.displayClientMessage(
                    Component.translatable("message.sealedsouls.summon.filter_switched", filterName),
                    true);
        }
        // The menu stays open after choosing a filter.
    }

    /** Filter-row hit testing helpers. */
    private int filterRowStartX() {
        // Repeats renderFilterRow's width arithmetic, so changing the button size or gap in one
        // place must be matched in the other.
        int totalWidth = FILTERS.length * FILTER_BTN_W + (FILTERS.length - 1) * FILTER_BTN_GAP;
        return this.centerX - totalWidth / 2;
    }

    private int filterRowY() {
        // Must equal the y used in renderFilterRow, or clicks would miss the drawn buttons.
        return this.centerY + WHEEL_RADIUS + 80;
    }
}
