/*
 * Draws a client-side radial menu that lets the player pick a behaviour mode or a target filter
 * for their summons, and sends the choice to the server as a SummonControlPacket. Each frame,
 * render draws the wheel of eight modes, the filter button row and the name of the entity the
 * player is looking at. renderWheel also records the hovered mode in selectedIndex, which the
 * arrow and Enter/Tab keys then use. mouseClicked and keyPressed compute hit areas from the same
 * centre, radius and button-size constants that the drawing uses. Picking a mode closes the menu,
 * while picking a filter leaves it open.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.KeyBindings;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.network.SummonControlPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class SummonWheelMenu extends Screen implements MenuQoL.ModMenu {

	/**
	 * Distance from the centre used to place the target label above the wheel and the text lines
	 * and filter row below it; the mode boxes themselves sit on ITEM_RADIUS.
	 */
	private static final int WHEEL_RADIUS  = 80;
	private static final int ITEM_RADIUS   = 70;
	private static final int ICON_SIZE     = 32;
	/**
	 * Reach passed to TargetUtil.lookedAt when finding the entity shown in the label and sent with
	 * the "target" command.
	 */
	private static final double TARGET_RANGE = 32.0D;

	// Target filter button row.
	private static final int FILTER_BTN_W = 74;
	private static final int FILTER_BTN_H = 20;
	private static final int FILTER_BTN_GAP = 6;

	private final Minecraft mc;
	private int centerX;
	private int centerY;
	/**
	 * Index of the mode hovered in the most recent frame, or -1 before any hover; hovering away
	 * does not reset it.
	 */
	private int selectedIndex = -1;

	/**
	 * Clockwise wheel order starting at the top, and also the digit key order, so key 1 picks
	 * "default" and key 8 picks "passive".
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

	// Which kinds of entities the minions may target.
	private static final FilterItem[] FILTERS = {
			new FilterItem("gui.sealedsouls.summon_wheel.filter.players_only", "target_filter_players"),
			new FilterItem("gui.sealedsouls.summon_wheel.filter.all", "target_filter_all"),
			new FilterItem("gui.sealedsouls.summon_wheel.filter.neutral_up", "target_filter_neutral_up"),
			new FilterItem("gui.sealedsouls.summon_wheel.filter.hostile_only", "target_filter_hostile_only")
	};

	public SummonWheelMenu() {
		super(Component.translatable("gui.sealedsouls.summon_wheel.title"));
		this.mc = Minecraft.getInstance();
	}

	@Override
	protected void init() {
		super.init();
		// Every layout position in the screen is an offset from this centre, so it must be
		// recomputed here whenever the screen is resized.
		this.centerX = this.width / 2;
		this.centerY = this.height / 2;
	}

	@Override
	public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// font and minecraft are set by the base Screen during init, so nothing is drawn if render
		// runs before that.
		if (this.font == null || this.minecraft == null) return;

		this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

		LivingEntity target = this.getTarget();
		if (target != null) {
			// The label is placed at centerY - 150 (WHEEL_RADIUS + ITEM_RADIUS), above the title
			// at centerY - 120; the § codes colour the label and the name differently.
			String targetName = "§e" + Component.translatable("gui.sealedsouls.summon_wheel.target_label").getString() + " §f" + target.getName().getString();
			int nameWidth = this.mc.font.width(targetName);
			guiGraphics.drawString(this.mc.font, targetName, this.centerX - nameWidth / 2, this.centerY - WHEEL_RADIUS - ITEM_RADIUS, 0xFFFFFF, true);
		}

		this.renderWheel(guiGraphics, mouseX, mouseY);
		this.renderFilterRow(guiGraphics, mouseX, mouseY);

		String title = "§6" + Component.translatable("gui.sealedsouls.summon_wheel.title").getString();
		guiGraphics.drawString(this.mc.font, title, this.centerX - this.mc.font.width(title) / 2, this.centerY - WHEEL_RADIUS - 40, 0xFFFFFF, true);

		String hint = "§7" + Component.translatable("gui.sealedsouls.summon_wheel.close_hint").getString();
		guiGraphics.drawString(this.mc.font, hint, this.centerX - this.mc.font.width(hint) / 2, this.centerY + WHEEL_RADIUS + 40, 0x888888, true);

		String keysHint = "§7" + Component.translatable("gui.sealedsouls.summon_wheel.keys_hint").getString();
		guiGraphics.drawString(this.mc.font, keysHint, this.centerX - this.mc.font.width(keysHint) / 2, this.centerY + WHEEL_RADIUS + 55, 0x666666, true);

		// super.render is not called, so any registered widgets are drawn here after the custom
		// content.
		for (Renderable renderable : this.renderables) {
			renderable.render(guiGraphics, mouseX, mouseY, partialTick);
		}
	}

	private LivingEntity getTarget() {
		if (this.mc.player == null) return null;
		return TargetUtil.lookedAt(this.mc.player, TARGET_RANGE);
	}

	private void renderWheel(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();

		int segments = MODES.length;
		// With 8 modes each step is π/4, so the slots sit 45° apart.
		float angleStep = (float)(2 * Math.PI / segments);

		for (int i = 0; i < segments; i++) {
			// Starting at -π/2 puts slot 0 straight above the centre at (centerX, centerY - 70);
			// because screen y grows downward, slot 2 lands at (centerX + 70, centerY) and the
			// order runs clockwise.
			float angle = -Mth.HALF_PI + i * angleStep;
			int x = (int)(this.centerX + ITEM_RADIUS * Math.cos(angle));
			int y = (int)(this.centerY + ITEM_RADIUS * Math.sin(angle));
			// The hover radius is 20 pixels around the slot centre, so the corners of the 36-pixel
			// box are outside it; clicks use a larger radius of 24.
			boolean isHovered = this.isPointInCircle(mouseX, mouseY, x, y, ICON_SIZE / 2 + 4);

			int bgColor = isHovered ? 0xCC4488FF : 0xCC444444;
			// A 1-pixel black frame (±18) is drawn behind the coloured fill (±17), and the hovered
			// case adds a white 1-pixel outline at ±19.
			guiGraphics.fill(x - ICON_SIZE / 2 - 2, y - ICON_SIZE / 2 - 2, x + ICON_SIZE / 2 + 2, y + ICON_SIZE / 2 + 2, 0xFF000000);
			guiGraphics.fill(x - ICON_SIZE / 2 - 1, y - ICON_SIZE / 2 - 1, x + ICON_SIZE / 2 + 1, y + ICON_SIZE / 2 + 1, bgColor);

			// Text label centered on each mode button
			String label = Component.translatable(MODES[i].nameKey).getString();
			int labelWidth = this.mc.font.width(label);
			guiGraphics.drawString(this.mc.font, label, x - labelWidth / 2, y - this.mc.font.lineHeight / 2, isHovered ? 0xFFFFAA : 0xFFFFFF, true);

			if (isHovered) {
				// Drawing has a side effect: the last hovered slot becomes the keyboard selection
				// used by the arrow and Enter/Tab keys.
				this.selectedIndex = i;
				int border = 0xFFFFFFFF;
				guiGraphics.fill(x - ICON_SIZE / 2 - 3, y - ICON_SIZE / 2 - 3, x + ICON_SIZE / 2 + 3, y - ICON_SIZE / 2 - 2, border);
				guiGraphics.fill(x - ICON_SIZE / 2 - 3, y + ICON_SIZE / 2 + 2, x + ICON_SIZE / 2 + 3, y + ICON_SIZE / 2 + 3, border);
				guiGraphics.fill(x - ICON_SIZE / 2 - 3, y - ICON_SIZE / 2 - 2, x - ICON_SIZE / 2 - 2, y + ICON_SIZE / 2 + 2, border);
				guiGraphics.fill(x + ICON_SIZE / 2 + 2, y - ICON_SIZE / 2 - 2, x + ICON_SIZE / 2 + 3, y + ICON_SIZE / 2 + 2, border);
			}
		}

		String centerHint = "§7Y";
		guiGraphics.drawString(this.mc.font, centerHint, this.centerX - this.mc.font.width(centerHint) / 2, this.centerY - 4, 0x666666, false);

		RenderSystem.disableBlend();
	}

	// Row of target filter buttons under the wheel.
	private void renderFilterRow(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// With four buttons: 4 × 74 + 3 × 6 = 314 pixels, so the row starts at centerX - 157 and
		// the buttons begin at offsets 0, 80, 160 and 240.
		int totalWidth = FILTERS.length * FILTER_BTN_W + (FILTERS.length - 1) * FILTER_BTN_GAP;
		int startX = this.centerX - totalWidth / 2;
		// Buttons occupy centerY + 160 to centerY + 180, with the header 12 pixels higher, below
		// the key hint at centerY + 135.
		int y = this.centerY + WHEEL_RADIUS + 80;

		String header = "§e" + Component.translatable("gui.sealedsouls.summon_wheel.filter_header").getString();
		guiGraphics.drawString(this.mc.font, header, this.centerX - this.mc.font.width(header) / 2, y - 12, 0xFFFFFF, true);

		for (int i = 0; i < FILTERS.length; i++) {
			int x = startX + i * (FILTER_BTN_W + FILTER_BTN_GAP);
			// The bounds are half-open, like the click test in mouseClicked, so adjacent pixels
			// never count for two buttons.
			boolean hovered = mouseX >= x && mouseX < x + FILTER_BTN_W && mouseY >= y && mouseY < y + FILTER_BTN_H;

			guiGraphics.fill(x, y, x + FILTER_BTN_W, y + FILTER_BTN_H, 0xFF000000);
			guiGraphics.fill(x + 1, y + 1, x + FILTER_BTN_W - 1, y + FILTER_BTN_H - 1, hovered ? 0xCC4488FF : 0xCC444444);

			String label = Component.translatable(FILTERS[i].nameKey).getString();
			int labelWidth = this.mc.font.width(label);
			guiGraphics.drawString(this.mc.font, label, x + FILTER_BTN_W / 2 - labelWidth / 2, y + FILTER_BTN_H / 2 - this.mc.font.lineHeight / 2, hovered ? 0xFFFFAA : 0xFFFFFF, true);
		}
	}

	private boolean isPointInCircle(int px, int py, int cx, int cy, int radius) {
		// The test is inclusive, so a point exactly on the radius counts as inside.
		double dist = Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));
		return dist <= radius;
	}

	/**
	 * Repeats the layout maths in renderFilterRow; both must change together or clicks will miss
	 * the drawn buttons.
	 */
	private int filterRowStartX() {
		int totalWidth = FILTERS.length * FILTER_BTN_W + (FILTERS.length - 1) * FILTER_BTN_GAP;
		return this.centerX - totalWidth / 2;
	}

	private int filterRowY() {
		return this.centerY + WHEEL_RADIUS + 80;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button is handled here; other buttons fall through to the base screen.
		if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

		int filterY = this.filterRowY();
		int filterStartX = this.filterRowStartX();
		// Filter buttons are checked before the wheel, and the first hit wins.
		for (int i = 0; i < FILTERS.length; i++) {
			int x = filterStartX + i * (FILTER_BTN_W + FILTER_BTN_GAP);
			if (mouseX >= x && mouseX < x + FILTER_BTN_W && mouseY >= filterY && mouseY < filterY + FILTER_BTN_H) {
				this.selectFilter(i);
				return true;
			}
		}

		for (int i = 0; i < MODES.length; i++) {
			float angle = -Mth.HALF_PI + i * (float)(2 * Math.PI / MODES.length);
			int x = (int)(this.centerX + ITEM_RADIUS * Math.cos(angle));
			int y = (int)(this.centerY + ITEM_RADIUS * Math.sin(angle));
			// The click radius of 24 is wider than the hover radius of 20, so a click just outside
			// the highlighted area still selects that slot.
			if (this.isPointInCircle((int)mouseX, (int)mouseY, x, y, ICON_SIZE / 2 + 8)) {
				this.selectMode(i);
				return true;
			}
		}

		// A left click that hits no button or slot closes the menu, and the event is always
		// consumed.
		this.closeMenu();
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The menu's own key, the inventory key or GLFW Escape (256) close the menu.
		if (KeyBindings.KEY_SUMMON_MENU.matches(keyCode, scanCode) ||
				Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode) ||
				keyCode == 256) {
			this.closeMenu();
			return true;
		}

		// GLFW codes 49–56 are the top-row digits 1–8, which map to indices 0–7; the bound check
		// keeps this valid if MODES gets shorter.
		if (keyCode >= 49 && keyCode <= 56) {
			int index = keyCode - 49;
			if (index < MODES.length) {
				this.selectMode(index);
				return true;
			}
		}

		if (keyCode == 262) { // Right
			// With no hover yet, selectedIndex is -1, so Right gives (−1 + 1) % 8 = 0.
			this.selectMode((this.selectedIndex + 1) % MODES.length);
			return true;
		}
		if (keyCode == 263) { // Left
			// Adding MODES.length keeps the operand non-negative: from -1 this gives (−1 − 1 + 8)
			// % 8 = 6, and from 0 it wraps to 7.
			this.selectMode((this.selectedIndex - 1 + MODES.length) % MODES.length);
			return true;
		}
		// GLFW Enter (257) or Tab (258) confirm the last hovered slot, but only once some slot has
		// been hovered.
		if ((keyCode == 257 || keyCode == 258) && this.selectedIndex >= 0 && this.selectedIndex < MODES.length) {
			this.selectMode(this.selectedIndex);
			return true;
		}

		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	private void selectMode(int index) {
		if (index < 0 || index >= MODES.length) return;
		String command = MODES[index].command;
		String modeName = Component.translatable(MODES[index].nameKey).getString();

		// A "target" order carries the UUID of the entity looked at right now. With none in range,
		// the bare command is still sent and the player sees a no-target message.
		if (command.equals("target")) {
			LivingEntity target = this.getTarget();
			if (target != null) {
				PacketDistributor.sendToServer(new SummonControlPacket(command, target.getUUID()));
				if (this.mc.player != null) {
					this.mc.player.displayClientMessage(Component.translatable("message.sealedsouls.summon.attack_order", target.getName()), true);
				}
			} else {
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

		// Every valid mode choice closes the menu; an out-of-range index returns earlier and
		// leaves it open.
		this.closeMenu();
	}

	// Filters are sent as plain commands without a target; the menu stays open.
	private void selectFilter(int index) {
		if (index < 0 || index >= FILTERS.length) return;
		String command = FILTERS[index].command;
		String filterName = Component.translatable(FILTERS[index].nameKey).getString();

		PacketDistributor.sendToServer(new SummonControlPacket(command));
		if (this.mc.player != null) {
			this.mc.player.displayClientMessage(Component.translatable("message.sealedsouls.summon.filter_switched", filterName), true);
		}
	}

	private void closeMenu() {
		// The check means a call made after another screen has replaced this one does not clear
		// that other screen.
		if (this.mc.screen == this) {
			this.mc.setScreen(null);
		}
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public boolean shouldCloseOnEsc() { return true; }

	@Override
	public void handleDelayedNarration() {
		// Narration needs the client instance, which is only set after init, so it is skipped
		// before then.
		if (this.minecraft == null) return;
		super.handleDelayedNarration();
	}

	/**
	 * Pairs a translation key for the label with the command string sent in the packet; the icon
	 * path is stored alongside them.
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

	/**
	 * Like ModeItem but without an icon; its command is sent on its own and carries no target.
	 */
	private static class FilterItem {
		final String nameKey;
		final String command;

		FilterItem(String nameKey, String command) {
			this.nameKey = nameKey;
			this.command = command;
		}
	}
}
