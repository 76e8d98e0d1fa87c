package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.AbilityForms;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.entity.GravitySatelliteEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD for character abilities. Shows the equipped character's ability icons on
 * screen: the passive icons, the regular abilities, and the ultimate.
 * Shows cooldowns and key bindings.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class AbilityHud {

	// Base icon size + inter-icon spacing (scaled by Config.CHARACTER_ICONS_SCALE). The
	// active layout uses the (possibly scaled) ICON_SIZE/ICON_SPACING below.
	private static final int BASE_ICON_SIZE = 32;
	private static final int BASE_ICON_SPACING = 6;
	private static int ICON_SIZE = BASE_ICON_SIZE;
	private static int ICON_SPACING = BASE_ICON_SPACING;

	// HUD margins.
	private static final int HUD_OFFSET_X = 10;
	private static final int HUD_OFFSET_Y = 10;

	// Current cooldown values for display
	private static final Map<String, Float> cooldownCache = new HashMap<>();

	// Cache for character abilities - only re-fetch when character changes
	private static String cachedCharacterId = null;
	private static List<Ability> cachedAbilities = new ArrayList<>();
	private static List<Ability> cachedPassives = new ArrayList<>();

	// Charge bar above the icon.
	private static final int CHARGE_BAR_HEIGHT = 6;
	private static final int CHARGE_BAR_GAP = 3;
	private static final int CHARGE_BAR_CELL_GAP = 1;
	// "Toggled on" strip just above the icon.
	private static final int ACTIVE_INDICATOR_HEIGHT = 4;
	private static final int ACTIVE_INDICATOR_GAP = 2;

	/**
	 * Returns the localized display name for an ability (falls back to the registry value).
	 */
	private static String localizedAbilityName(Ability ability) {
		String key = "ability.sealedsouls." + ability.getId() + ".name";
		String translated = Component.translatable(key).getString();
		return translated.equals(key) ? ability.getName() : translated;
	}

	/**
	 * Returns the localized description for an ability (falls back to the registry value).
	 */
	private static String localizedAbilityDescription(Ability ability) {
		String key = "ability.sealedsouls." + ability.getId() + ".description";
		String translated = Component.translatable(key).getString();
		return translated.equals(key) ? ability.getDescription() : translated;
	}

	/**
	 * Draws the ability name above the icon when the cursor hovers over it.
	 */
	private static void drawHoverName(GuiGraphics guiGraphics, Minecraft mc, Ability ability,
	                                  int x, int y, String colorPrefix, int color) {
		int mouseX = (int) mc.mouseHandler.xpos();
		int mouseY = (int) mc.mouseHandler.ypos();
		double scale = mc.getWindow().getGuiScale();
		int scaledMouseX = (int) (mouseX / scale);
		int scaledMouseY = (int) (mouseY / scale);

		if (scaledMouseX < x || scaledMouseX > x + ICON_SIZE || scaledMouseY < y || scaledMouseY > y + ICON_SIZE) {
			return;
		}

		String name = colorPrefix + localizedAbilityName(ability);
		int nameWidth = mc.font.width(name);
		guiGraphics.drawString(mc.font, name, x + (ICON_SIZE - nameWidth) / 2, y - mc.font.lineHeight - 2, color, true);
	}

	/** Fireball charge bar. */
	private static void drawFireballCharges(GuiGraphics guiGraphics, Minecraft mc, Player player,
	                                        int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		drawChargeBar(guiGraphics, iconX, iconY,
				ClientCharacterData.getFireballCharges(player.getUUID()),
				ClientCharacterData.getFireballMaxCharges(player.getUUID()),
				ClientCharacterData.getFireballChargeProgress(player.getUUID(), gt));
	}

	/** Storm Step charge bar. */
	private static void drawStormStepCharges(GuiGraphics guiGraphics, Minecraft mc, Player player,
	                                         int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		drawChargeBar(guiGraphics, iconX, iconY,
				ClientCharacterData.getStormStepCharges(player.getUUID()),
				ClientCharacterData.getStormStepMaxCharges(player.getUUID()),
				ClientCharacterData.getStormStepChargeProgress(player.getUUID(), gt));
	}

	/** Swarm ammo readout: a count bar over the icon + recharge progress of the next round. */
	private static void drawSwarmAmmo(GuiGraphics g, Minecraft mc, int iconX, int iconY) {
		int ammo = ClientCharacterData.getSwarmAmmo();
		int max = Math.max(1, ClientCharacterData.getSwarmMaxAmmo());
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		float prog = ammo >= max ? 0f : ClientCharacterData.getSwarmAmmoProgress(gt);
		int h = 6, gap = 3;
		int x = iconX, y = iconY - h - gap;
		// backdrop
		drawRoundedRect(g, x, y, ICON_SIZE, h, 0xCC2A2E38);
		// filled part by count + partial part of the next one
		int innerW = ICON_SIZE - 2;
		int filled = Math.round(innerW * (ammo / (float) max));
		int partial = Math.round(innerW * (1f / max) * prog);
		g.fill(x + 1, y + 1, x + 1 + filled, y + 1 + 4, 0xFFE8EBF2);
		if (partial > 0) {
			g.fill(x + 1 + filled, y + 1, Math.min(x + 1 + innerW, x + 1 + filled + partial), y + 1 + 4, 0x8850DCFF);
		}
		// the count itself (small, centered on the bar)
		String txt = String.valueOf(ammo);
		g.pose().pushPose();
		g.pose().translate(x + ICON_SIZE / 2f, y + 1, 0);
		g.pose().scale(0.5f, 0.5f, 1f);
		int tw = mc.font.width(txt);
		g.drawString(mc.font, txt, -tw / 2, 0, ammo == 0 ? 0xFFFF6060 : 0xFF14171F, false);
		g.pose().popPose();
	}

	/** Swarm Phantom charge bar. */
	private static void drawSwarmPhantomCharges(GuiGraphics g, Minecraft mc, int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		drawChargeBar(g, iconX, iconY, ClientCharacterData.getSwarmPhantom(),
				ClientCharacterData.getSwarmPhantomMax(), ClientCharacterData.getSwarmPhantomProgress(gt));
	}

	/** Blade Flash charge bar. */
	private static void drawBladeFlashCharges(GuiGraphics guiGraphics, Minecraft mc, Player player,
	                                          int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		drawChargeBar(guiGraphics, iconX, iconY,
				ClientCharacterData.getBladeFlashCharges(player.getUUID()),
				ClientCharacterData.getBladeFlashMaxCharges(player.getUUID()),
				ClientCharacterData.getBladeFlashChargeProgress(player.getUUID(), gt));
	}

	/** Sweeping Strike charge bar. */
	private static void drawSweepCharges(GuiGraphics guiGraphics, Minecraft mc, Player player,
	                                     int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		drawChargeBar(guiGraphics, iconX, iconY,
				ClientCharacterData.getSweepCharges(player.getUUID()),
				ClientCharacterData.getSweepMaxCharges(player.getUUID()),
				ClientCharacterData.getSweepChargeProgress(player.getUUID(), gt));
	}

	/** Claret Crimson: a meter bar above the passive icon; while a form is open it shows the form's
	 *  remaining duration (pulsing red). */
	private static void drawClaretCrimson(GuiGraphics g, Minecraft mc, Player player, int iconX, int iconY) {
		long gt = mc.level != null ? mc.level.getGameTime() : 0L;
		float formLeft = ClientCharacterData.getClaretFormLeft(player.getUUID(), gt);
		int h = 3, y = iconY - h - 1;
		g.fill(iconX, y, iconX + ICON_SIZE, y + h, 0xAA000000);
		if (formLeft > 0f) {   // form open → shrinking duration, pulsing
			int pulse = (int) (50 * (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 90.0)));
			int col = 0xFF000000 | (Math.min(255, 0xB0 + pulse) << 16) | 0x001000 | 0x00002A;
			g.fill(iconX, y, iconX + Math.round(ICON_SIZE * formLeft), y + h, col);
		} else {               // otherwise: crimson meter
			int val = ClientCharacterData.getClaretCrimson(player.getUUID());
			boolean full = val >= 100;
			int col = full ? 0xFFB0102A : 0xFFC8CDD6;
			if (full) {
				int pulse = (int) (70 * (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 120.0)));
				col = 0xFF000000 | (Math.min(255, 0xB0 + pulse) << 16) | 0x001000 | 0x00002A;
			}
			g.fill(iconX, y, iconX + Math.round(ICON_SIZE * Math.min(100, val) / 100f), y + h, col);
		}
	}

	// While the alternate form is active, a slot shows the form's resolved ability. Shared by the
	// ability renderer so cooldown and display use the same ability.
	private static Ability displayed(Player player, Ability slot) {
		if (!ClientCharacterData.isAltForm(player.getUUID())) return slot;
		return AbilityForms.resolve(CharacterRegistry.getCharacter(cachedCharacterId), slot, true);
	}

	/** Hsin gauge above the passive icon: the answer meter normally, the illumination meter in the alt
	 *  form, plus the edict count as a number on the icon in the alt form. */
	private static void drawHsinGauge(GuiGraphics g, Minecraft mc, Player player, int iconX, int iconY) {
		boolean alt = ClientCharacterData.isAltForm(player.getUUID());
		int val = alt ? ClientCharacterData.getHsinIllum() : ClientCharacterData.getHsinAnswer();
		int max = alt ? 300 : 100;
		int h = 3, y = iconY - h - 1;
		g.fill(iconX, y, iconX + ICON_SIZE, y + h, 0xAA000000);
		int filled = Math.round(ICON_SIZE * Math.min(max, val) / (float) max);
		int base = alt ? 0xE8C77A : 0xE8283C;
		int col = 0xFF000000 | base;
		if (val >= max || (alt && ClientCharacterData.isHsinDominion())) {
			float p = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 110.0));
			col = 0xFF000000 | blend(base, 0xFFFFFF, p * 0.6f);
		}
		g.fill(iconX, y, iconX + filled, y + h, col);
		if (alt) { // edict count on the passive icon
			String txt = String.valueOf(ClientCharacterData.getHsinEdicts());
			int tw = mc.font.width(txt);
			g.drawString(mc.font, txt, iconX + ICON_SIZE - tw - 1, iconY + ICON_SIZE - mc.font.lineHeight, 0xFFE39A, true);
		}
	}

	/** Combo stage pips above the icon. All pips glow red when the next step is the finisher. */
	private static void drawHsinCombo(GuiGraphics g, int iconX, int iconY) {
		int steps = Math.max(1, ClientCharacterData.getHsinMaxStage());
		int stage = ClientCharacterData.getHsinStage();
		boolean fin = ClientCharacterData.isHsinNextFinisher();
		int segW = (ICON_SIZE - 2 * (steps - 1)) / steps, gap = 2;
		int y = iconY - 4 - 1;
		for (int i = 0; i < steps; i++) {
			int x = iconX + i * (segW + gap);
			int c = fin ? 0xFFFF4A5A : (i < stage ? 0xFFFFE39A : 0x88FFFFFF);
			g.fill(x, y, x + segW, y + 3, c);
		}
	}

	private static int blend(int a, int b, float t) {
		int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
		int gg = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
		int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
		return (r << 16) | (gg << 8) | bl;
	}
	
	/**
	 * Draws a charge bar above the icon: one cell per charge, filled cells are ready, and the next
	 * empty cell fills left→right with the regen progress.
	 */
	private static void drawChargeBar(GuiGraphics guiGraphics, int iconX, int iconY,
	                                  int charges, int maxCharges, float regenProgress) {
		if (maxCharges <= 0) return;
		int barX = iconX;
		int barY = iconY - CHARGE_BAR_HEIGHT - CHARGE_BAR_GAP;
		int barWidth = ICON_SIZE;

		// Background (rounded pill; degrades to a square for tiny icons).
		drawRoundedRect(guiGraphics, barX, barY, barWidth, CHARGE_BAR_HEIGHT, 0xCC3A3A3A);

		// One cell per charge, evenly spaced.
		int cells = maxCharges;
		int totalGap = CHARGE_BAR_CELL_GAP * (cells - 1);
		int cellW = (barWidth - 2 - totalGap) / cells;
		int cellY = barY + 1, cellH = CHARGE_BAR_HEIGHT - 2;
		int x = barX + 1;
		for (int i = 0; i < cells; i++) {
			int cx = x + i * (cellW + CHARGE_BAR_CELL_GAP);
			if (i < charges) {
				guiGraphics.fill(cx, cellY, cx + cellW, cellY + cellH, 0xFFB0B0B0); // ready
			} else if (i == charges && charges < maxCharges) {
				// the cell that is recharging
				guiGraphics.fill(cx, cellY, cx + cellW, cellY + cellH, 0xFF262626);
				int rc = Math.round(cellW * regenProgress);
				if (rc > 0) guiGraphics.fill(cx, cellY, cx + rc, cellY + cellH, 0xFF808080);
			} else {
				guiGraphics.fill(cx, cellY, cx + cellW, cellY + cellH, 0xFF262626); // empty
			}
		}
	}

	/** Draws a rect with its corner pixels cut off. */
	private static void drawRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
		if (w <= 2 || h <= 2) {
			guiGraphics.fill(x, y, x + w, y + h, color);
			return;
		}
		// Middle band full width, plus the top/bottom rows inset by one pixel each side.
		guiGraphics.fill(x + 1, y, x + w - 1, y + 1, color);
		guiGraphics.fill(x + 1, y + h - 1, x + w - 1, y + h, color);
		guiGraphics.fill(x, y + 1, x + w, y + h - 1, color);
	}

	/** 'Toggled ON' strip just above an icon. Only drawn while it's active. */
	private static void drawActiveIndicator(GuiGraphics guiGraphics, int iconX, int iconY) {
		int barY = iconY - ACTIVE_INDICATOR_HEIGHT - ACTIVE_INDICATOR_GAP;
		drawRoundedRect(guiGraphics, iconX, barY, ICON_SIZE, ACTIVE_INDICATOR_HEIGHT, 0xFF3DDC64);
	}

	// --- Collapsar formation indicator ---
	// The formation is read live off the player's own satellites; PREVIEW («choosing») overrides the orbit.
	// The glyph sits in the top-right corner of the formation icons; only the Constellation icon also
	// gets a small name tab.
	private static final Set<String> COLLAPSAR_FORMATION_ABILITIES =
			Set.of("constellation", "constellation_strike", "void_step");
	private static final double COLLAPSAR_SAT_SEARCH_RADIUS = 20.0;

	private static long collapsarFormationTick = Long.MIN_VALUE;
	private static GravitySatelliteEntity.Formation collapsarFormation = null; // null ⇒ none found
	private static boolean collapsarChoosing = false;                          // true ⇒ a preview is shown

	/** One scan per tick (not per ability per frame): preview override → else orbit majority → else any. */
	private static void refreshCollapsarFormation(Minecraft mc, Player player) {
		if (mc.level == null) { collapsarFormation = null; return; }
		long gt = mc.level.getGameTime();
		if (gt == collapsarFormationTick) return;
		collapsarFormationTick = gt;
		int[] tally = new int[GravitySatelliteEntity.Formation.values().length];
		GravitySatelliteEntity.Formation preview = null, anyForm = null;
		for (GravitySatelliteEntity sat : mc.level.getEntitiesOfClass(GravitySatelliteEntity.class,
				player.getBoundingBox().inflate(COLLAPSAR_SAT_SEARCH_RADIUS),
				s -> player.getUUID().equals(s.getOwnerUuid()))) {
			GravitySatelliteEntity.Formation f = sat.getFormation();
			if (sat.getMode() == GravitySatelliteEntity.Mode.PREVIEW && !sat.hasLinkTarget()) preview = f;
			else if (sat.getMode() == GravitySatelliteEntity.Mode.ORBIT) tally[f.ordinal()]++;
			anyForm = f;
		}
		collapsarChoosing = preview != null;
		if (preview != null) { collapsarFormation = preview; return; } // «choosing» overrides the orbit
		int best = -1;
		for (int i = 0; i < tally.length; i++) if (tally[i] > 0 && (best < 0 || tally[i] > tally[best])) best = i;
		collapsarFormation = best >= 0 ? GravitySatelliteEntity.Formation.values()[best] : anyForm;
	}

	// Pixel glyphs (7×7) drawn as little colored rects — no font/texture needed. Circle/square/triangle.
	private static final String[] GLYPH_CIRCLE = {
			"..###..", ".#...#.", "#.....#", "#.....#", "#.....#", ".#...#.", "..###.."};
	private static final String[] GLYPH_SQUARE = {
			"#######", "#.....#", "#.....#", "#.....#", "#.....#", "#.....#", "#######"};
	private static final String[] GLYPH_TRIANGLE = {
			"...#...", "..#.#..", "..#.#..", ".#...#.", ".#...#.", "#.....#", "#######"};

	private static String[] formationGlyph(GravitySatelliteEntity.Formation f) {
		return switch (f) {
			case CIRCLE -> GLYPH_CIRCLE;
			case SQUARE -> GLYPH_SQUARE;
			case TRIANGLE -> GLYPH_TRIANGLE;
		};
	}

	// Glyph color per formation.
	private static int formationColor(GravitySatelliteEntity.Formation f) {
		return switch (f) {
			case CIRCLE -> 0xFF8FD3FF;
			case SQUARE -> 0xFFFFD166;
			case TRIANGLE -> 0xFFFF7AA8;
		};
	}

	// Localized formation name for the Constellation icon tab (lang key hud.sealedsouls.collapsar.formation.*).
	private static String formationName(GravitySatelliteEntity.Formation f) {
		String key = "hud.sealedsouls.collapsar.formation." + f.name().toLowerCase(Locale.ROOT);
		String t = Component.translatable(key).getString();
		if (!t.equals(key)) return t;
		return switch (f) {
			case CIRCLE -> "Круг";
			case SQUARE -> "Квадрат";
			case TRIANGLE -> "Треугольник";
		};
	}

	/** Overlays the formation glyph onto an icon (it blinks while «choosing»); only the Constellation
	 *  icon also gets the name tab. */
	private static void drawCollapsarFormation(GuiGraphics guiGraphics, Minecraft mc, Ability ability, int iconX, int iconY) {
		GravitySatelliteEntity.Formation f = collapsarFormation;
		if (f == null) return;
		// «Choosing» blinks by turning the glyph white for half the period.
		boolean hidden = collapsarChoosing && mc.level != null && ((mc.level.getGameTime() / 5) % 2 == 1);
		int col = hidden ? 0xFFFFFFFF : formationColor(f);

		// Glyph inside a dark plate in the top-right corner of the icon.
		int px = Math.max(1, ICON_SIZE / 32);
		int g = 7 * px;
		int pad = px;
		int plate = g + pad * 2;
		int bx = iconX + ICON_SIZE - plate, by = iconY;
		guiGraphics.fill(bx, by, bx + plate, by + plate, 0xB0000000);
		String[] glyph = formationGlyph(f);
		for (int r = 0; r < glyph.length; r++) {
			for (int c = 0; c < glyph[r].length(); c++) {
				if (glyph[r].charAt(c) == '#') {
					int x = bx + pad + c * px, y = by + pad + r * px;
					guiGraphics.fill(x, y, x + px, y + px, col);
				}
			}
		}

		// The name tab ONLY on the Constellation icon.
		if (!"constellation".equals(ability.getId())) return;
		String name = (collapsarChoosing ? "» " : "") + formationName(f);
		guiGraphics.pose().pushPose();
		guiGraphics.pose().translate(iconX + ICON_SIZE / 2f, iconY + ICON_SIZE - 5f, 0f);
		guiGraphics.pose().scale(0.5f, 0.5f, 1f);
		int nw = mc.font.width(name);
		guiGraphics.fill(-nw / 2 - 2, -1, nw / 2 + 2, mc.font.lineHeight, 0xB0000000);
		guiGraphics.drawString(mc.font, name, -nw / 2, 0, formationColor(f), false);
		guiGraphics.pose().popPose();
	}
	
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		try {
			// Skip rendering if F1 (hideGui) is active
			if (Minecraft.getInstance().options.hideGui) {
				return;
			}

			Minecraft mc = Minecraft.getInstance();
			Player player = mc.player;
			
			if (player == null) {
				return;
			}
			
			// Check if player has a character
			String characterId = ClientCharacterData.getCharacter(player.getUUID());
			if (characterId == null || characterId.isEmpty()) {
				cachedAbilities.clear();
				cachedPassives.clear();
				cachedCharacterId = null;
				cooldownCache.clear();
				return;
			}
			
			// Only re-fetch abilities when character changes
			if (!characterId.equals(cachedCharacterId)) {
				cachedCharacterId = characterId;
				com.lanletix.sealedsouls.character.Character character = 
					CharacterRegistry.getCharacter(characterId);
				
				cachedAbilities.clear();
				cachedPassives.clear();
				if (character != null) {
					for (Ability ability : character.getAbilities()) {
						// Alt-form abilities get no slot of their own; they are shown through displayed().
						if (AbilityForms.isAlt(ability.getId())) continue;
						if (ability.isPassive()) {
							cachedPassives.add(ability);
						} else {
							cachedAbilities.add(ability);
						}
					}
				}
			}
			
			// Refresh cooldowns every frame for smooth display
			cooldownCache.clear();
			long gt = mc.level != null ? mc.level.getGameTime() : 0L;
			// Read the cooldown of the form-resolved ability, the same one the slot displays.
			for (Ability rb : cachedAbilities) {
				Ability shown = displayed(player, rb);
				float remaining = ClientCharacterData.getCooldownRemaining(player.getUUID(), shown.getId(), gt);
				cooldownCache.put(shown.getId(), remaining);
			}
			
			// Always render character icons if we have a character
			renderAbilities(event, mc, player);
			
		} catch (Exception e) {
			// Silently fail
		}
	}
	
	// Last-rendered cooldown state per ability — to detect the moment it becomes usable again.
	// Drives the ready-flash for all icons.
	private static final Map<String, Boolean> WAS_ON_COOLDOWN = new HashMap<>();
	private static final long READY_FLASH_MS = 350;        // a brief bright flash, then it fades

	// Shake-on-deny: client-local x-offset for an icon, keyed by ability id.
	private static final Map<String, Long> SHAKE_START = new HashMap<>();
	private static final long SHAKE_MS = 250;
	private static final Map<String, Long> FLASH_START = new HashMap<>();

	/** Track cooldown transitions: when an ability flips cooling→ready, start its flash. */
	private static void trackReady(String abilityId, boolean onCooldown) {
		Boolean was = WAS_ON_COOLDOWN.put(abilityId, onCooldown);
		// Was on cooldown, now usable → flash. (First-ever frame: was==null → no flash; it's already ready.)
		if (Boolean.TRUE.equals(was) && !onCooldown) FLASH_START.put(abilityId, System.currentTimeMillis());
	}

	/** Brief white flash over an icon that just stopped being on cooldown. */
	private static void drawReadyFlash(GuiGraphics g, String abilityId, int iconX, int iconY) {
		Long start = FLASH_START.get(abilityId);
		if (start == null) return;
		long age = System.currentTimeMillis() - start;
		if (age > READY_FLASH_MS) { FLASH_START.remove(abilityId); return; }
		float fade = 1f - age / (float) READY_FLASH_MS;
		int a = (int) (fade * fade * 200);                     // quick bright flash, easing out
		g.fill(iconX - 1, iconY - 1, iconX + ICON_SIZE + 1, iconY + ICON_SIZE + 1, (a << 24) | 0xFFFFFF);
	}

	/** Trigger a shake on an ability icon. */
	public static void shake(String key) {
		if (key != null) SHAKE_START.put(key, System.currentTimeMillis());
	}

	/** This frame's shake x-offset for {@code key}, or 0 if none active. */
	private static int shakeOffset(String key) {
		Long start = SHAKE_START.get(key);
		if (start == null) return 0;
		long age = System.currentTimeMillis() - start;
		if (age > SHAKE_MS) { SHAKE_START.remove(key); return 0; }
		float amp = 1f - age / (float) SHAKE_MS;                       // ease out
		return Math.round((float) Math.sin(age / 18.0) * 3f * amp);    // ±3px
	}

	private static void renderAbilities(RenderGuiEvent.Post event, Minecraft mc, Player player) {
		if (cachedAbilities.isEmpty() && cachedPassives.isEmpty()) {
			return;
		}
		
		try {
			GuiGraphics guiGraphics = event.getGuiGraphics();
			int screenWidth = mc.getWindow().getGuiScaledWidth();
			int screenHeight = mc.getWindow().getGuiScaledHeight();

			// Apply the configured scale to the icon + spacing, then position the row with the
			// configured anchor + offsets. Passive + regular icons lay out on one axis from that anchor.
			double iconScale = Config.CHARACTER_ICONS_SCALE.get();
			ICON_SIZE = Math.max(4, (int) Math.round(BASE_ICON_SIZE * iconScale));
			ICON_SPACING = Math.max(1, (int) Math.round(BASE_ICON_SPACING * iconScale));

			int totalIcons = cachedPassives.size() + cachedAbilities.size();
			IconAnchor anchor = IconAnchor.parse(Config.CHARACTER_ICONS_ANCHOR.get());
			int[] pos = anchor.resolve(screenWidth, screenHeight, totalIcons, ICON_SIZE, ICON_SPACING);
			int startX = pos[0] + Config.CHARACTER_ICONS_OFFSET_X.get();
			int startY = pos[1] + Config.CHARACTER_ICONS_OFFSET_Y.get();
			boolean column = anchor.isColumn();
			// Collapsar formation indicator — scanned once per tick.
			boolean isCollapsar = "collapsar".equalsIgnoreCase(cachedCharacterId);
			if (isCollapsar) refreshCollapsarFormation(mc, player);
			
			// Get key bindings
			Map<String, String> keyBindings = getKeyBindings();
			
			// Render passives first (they take the first positions)
			String passiveText = "§7Pass";
			for (int i = 0; i < cachedPassives.size(); i++) {
				Ability ability = cachedPassives.get(i);
				int iconX = column ? startX : startX + i * (ICON_SIZE + ICON_SPACING);
				int iconY = column ? startY + i * (ICON_SIZE + ICON_SPACING) : startY;
				ResourceLocation icon = ability.getIcon();
				
				guiGraphics.fill(iconX - 1, iconY - 1, iconX + ICON_SIZE + 1, iconY + ICON_SIZE + 1, 0xFF444444);
				guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0x88000000);
				
				// Try to render the icon
				try {
					RenderSystem.setShader(GameRenderer::getPositionTexShader);
					RenderSystem.setShaderTexture(0, icon);
					guiGraphics.blit(icon, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
				} catch (Exception e) {
					guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF444444);
				}
				
				int textWidth = mc.font.width(passiveText);
				int textX = iconX + (ICON_SIZE - textWidth) / 2;
				int textY = iconY + ICON_SIZE + 2;
				guiGraphics.drawString(mc.font, passiveText, textX, textY, 0x88FF88, false);

				// Claret Crimson meter above the passive icon.
				if ("claret_crimson".equals(ability.getId())) drawClaretCrimson(guiGraphics, mc, player, iconX, iconY);
				// Hsin gauge + edict count in the alt form.
				if ("hsin_forms".equals(ability.getId())) drawHsinGauge(guiGraphics, mc, player, iconX, iconY);

				int mouseX = (int) mc.mouseHandler.xpos();
				int mouseY = (int) mc.mouseHandler.ypos();
				double scale = mc.getWindow().getGuiScale();
				int scaledMouseX = (int) (mouseX / scale);
				int scaledMouseY = (int) (mouseY / scale);
				if (scaledMouseX >= iconX && scaledMouseX <= iconX + ICON_SIZE &&
				    scaledMouseY >= iconY && scaledMouseY <= iconY + ICON_SIZE) {
					String name = "§a" + localizedAbilityName(ability);
					int nameWidth = mc.font.width(name);
					guiGraphics.drawString(mc.font, name, iconX + (ICON_SIZE - nameWidth) / 2,
						iconY - mc.font.lineHeight - 2, 0x88FF88, true);
				}
			}
			
			// Render regular abilities + the ultimate.
			// Ultimate is separated out and doesn't occupy a regular slot
			int passiveCount = cachedPassives.size();
			Ability ultimateAbility = null;
			List<Ability> regularAbilities = new ArrayList<>();
			
			// Separate ultimate from regular abilities
			for (Ability ability : cachedAbilities) {
				if (ability.isUltimate()) {
					ultimateAbility = ability;
				} else {
					regularAbilities.add(ability);
				}
			}
			
			// Render regular abilities
			for (int i = 0; i < regularAbilities.size(); i++) {
				String slotId = regularAbilities.get(i).getId();   // base id → shake key
				Ability ability = displayed(player, regularAbilities.get(i));   // resolved for the alt form
				int abilityIndex = i + passiveCount;
				int iconX = column ? startX : startX + abilityIndex * (ICON_SIZE + ICON_SPACING);
				int iconY = column ? startY + abilityIndex * (ICON_SIZE + ICON_SPACING) : startY;
				iconX += shakeOffset(slotId);
				String keyBind = getKeyForRegularAbility(i, keyBindings);
				
				// Check cooldown
				Float cooldown = cooldownCache.get(ability.getId());
				if (cooldown == null) cooldown = 0f;
				boolean onCooldown = cooldown > 0.1f;
				trackReady(ability.getId(), onCooldown);   // flash when it comes off cooldown

				ResourceLocation icon = ability.getIcon();
				
				guiGraphics.fill(iconX - 1, iconY - 1, iconX + ICON_SIZE + 1, iconY + ICON_SIZE + 1, 0xFF444444);
				
				if (onCooldown) {
					guiGraphics.setColor(0.3f, 0.3f, 0.3f, 0.8f);
					try {
						RenderSystem.setShader(GameRenderer::getPositionTexShader);
						RenderSystem.setShaderTexture(0, icon);
						guiGraphics.blit(icon, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
					} catch (Exception e) {
						guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF444444);
					}
					guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0x88000000);
					
					String cdText = String.format("%.0f", cooldown);
					int textWidth = mc.font.width(cdText);
					int textX = iconX + (ICON_SIZE - textWidth) / 2;
					int textY = iconY + (ICON_SIZE - mc.font.lineHeight) / 2;
					guiGraphics.drawString(mc.font, cdText, textX + 1, textY + 1, 0xFF000000, true);
					guiGraphics.drawString(mc.font, cdText, textX, textY, 0xFFFFFF, true);
				} else {
					try {
						RenderSystem.setShader(GameRenderer::getPositionTexShader);
						RenderSystem.setShaderTexture(0, icon);
						guiGraphics.blit(icon, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
					} catch (Exception e) {
						guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFFFF4444);
					}
				}

				drawReadyFlash(guiGraphics, ability.getId(), iconX, iconY);   // brief flash on returning ready

				// Strip above icons that are currently toggled on.
				if (KeyBindings.isAbilityToggledOn(ability.getId())) {
					drawActiveIndicator(guiGraphics, iconX, iconY);
				}

				// Key binding below
				int keyX = iconX + (ICON_SIZE - mc.font.width(keyBind)) / 2;
				int keyY = iconY + ICON_SIZE + 2;
				guiGraphics.drawString(mc.font, "§7" + keyBind, keyX, keyY, 0xCCCCCC, false);

				// Hover name
				drawHoverName(guiGraphics, mc, ability, iconX, iconY, "§f", 0xFFFFFF);

				if ("fireball".equals(ability.getId())) drawFireballCharges(guiGraphics, mc, player, iconX, iconY);
				if ("storm_step".equals(ability.getId())) drawStormStepCharges(guiGraphics, mc, player, iconX, iconY);
				if ("claret_evade".equals(ability.getId())) {
					long gt = mc.level != null ? mc.level.getGameTime() : 0L;
					drawChargeBar(guiGraphics, iconX, iconY, ClientCharacterData.getClaretEvadeCharges(player.getUUID()),
						ClientCharacterData.getClaretEvadeMax(player.getUUID()),
						ClientCharacterData.getClaretEvadeProgress(player.getUUID(), gt));
				}
				if ("symbiote_dash".equals(ability.getId()) && SymbioteClient.ultDashCharges(player.getId()) >= 0) {
					long gt = mc.level != null ? mc.level.getGameTime() : 0L;
					drawChargeBar(guiGraphics, iconX, iconY, SymbioteClient.ultDashCharges(player.getId()), 3,
						SymbioteClient.ultDashProgress(player.getId(), gt));
				}
				// Hsin combo pips.
				if ("hsin_answer".equals(ability.getId()) || "hsin_command".equals(ability.getId())) drawHsinCombo(guiGraphics, iconX, iconY);
				if ("blade_flash".equals(ability.getId())) drawBladeFlashCharges(guiGraphics, mc, player, iconX, iconY);
				// Swarm ammo count and Phantom charges.
				if ("swarm_salvo".equals(ability.getId()) || "swarm_lockon".equals(ability.getId())) drawSwarmAmmo(guiGraphics, mc, iconX, iconY);
				if ("swarm_phantom".equals(ability.getId())) drawSwarmPhantomCharges(guiGraphics, mc, iconX, iconY);
				if ("sweeping_strike".equals(ability.getId())) drawSweepCharges(guiGraphics, mc, player, iconX, iconY);
				// Collapsar: the formation abilities carry the formation indicator, using the per-tick scan.
				if (isCollapsar && COLLAPSAR_FORMATION_ABILITIES.contains(ability.getId()))
					drawCollapsarFormation(guiGraphics, mc, ability, iconX, iconY);
			}
			
			// Render ultimate (positioned after regular abilities)
			if (ultimateAbility != null) {
				int ultimateIndex = regularAbilities.size() + passiveCount;
				int iconX = column ? startX : startX + ultimateIndex * (ICON_SIZE + ICON_SPACING);
				int iconY = column ? startY + ultimateIndex * (ICON_SIZE + ICON_SPACING) : startY;
				iconX += shakeOffset(ultimateAbility.getId());
				ultimateAbility = displayed(player, ultimateAbility);   // resolved for the alt form
				String keyBind = getKeyForUltimate(keyBindings);
				
				Float cooldown = cooldownCache.get(ultimateAbility.getId());
				if (cooldown == null) cooldown = 0f;
				boolean onCooldown = cooldown > 0.1f;
				trackReady(ultimateAbility.getId(), onCooldown);   // flash when it comes off cooldown

				ResourceLocation icon = ultimateAbility.getIcon();
				
				guiGraphics.fill(iconX - 1, iconY - 1, iconX + ICON_SIZE + 1, iconY + ICON_SIZE + 1, 0xFF444444);
				
				if (onCooldown) {
					guiGraphics.setColor(0.3f, 0.3f, 0.3f, 0.8f);
					try {
						RenderSystem.setShader(GameRenderer::getPositionTexShader);
						RenderSystem.setShaderTexture(0, icon);
						guiGraphics.blit(icon, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
					} catch (Exception e) {
						guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF444444);
					}
					guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0x88000000);
					
					String cdText = String.format("%.0f", cooldown);
					int textWidth = mc.font.width(cdText);
					int textX = iconX + (ICON_SIZE - textWidth) / 2;
					int textY = iconY + (ICON_SIZE - mc.font.lineHeight) / 2;
					guiGraphics.drawString(mc.font, cdText, textX + 1, textY + 1, 0xFF000000, true);
					guiGraphics.drawString(mc.font, cdText, textX, textY, 0xFFFFFF, true);
				} else {
					try {
						RenderSystem.setShader(GameRenderer::getPositionTexShader);
						RenderSystem.setShaderTexture(0, icon);
						guiGraphics.blit(icon, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
					} catch (Exception e) {
						guiGraphics.fill(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFFFF4444);
					}
				}

				drawReadyFlash(guiGraphics, ultimateAbility.getId(), iconX, iconY);   // brief flash on returning ready

				int keyX = iconX + (ICON_SIZE - mc.font.width(keyBind)) / 2;
				int keyY = iconY + ICON_SIZE + 2;
				guiGraphics.drawString(mc.font, "§6" + keyBind, keyX, keyY, 0xFFAA00, false);
				drawHoverName(guiGraphics, mc, ultimateAbility, iconX, iconY, "§6", 0xFFAA00);
			}

		} catch (Exception e) {
			// Silently fail
		}
	}
	
	/**
	 * Collects the display names of the mod's ability key bindings.
	 */
	private static Map<String, String> getKeyBindings() {
		Map<String, String> bindings = new HashMap<>();
		Minecraft mc = Minecraft.getInstance();
		
		// Use the registered KeyBindings directly
		checkKeyBinding(bindings, "key.sealedsouls.ability_1", KeyBindings.KEY_ABILITY_1);
		checkKeyBinding(bindings, "key.sealedsouls.ability_2", KeyBindings.KEY_ABILITY_2);
		checkKeyBinding(bindings, "key.sealedsouls.ability_3", KeyBindings.KEY_ABILITY_3);
		checkKeyBinding(bindings, "key.sealedsouls.ability_4", KeyBindings.KEY_ABILITY_4);
		checkKeyBinding(bindings, "key.sealedsouls.ability_5", KeyBindings.KEY_ABILITY_5);
		checkKeyBinding(bindings, "key.sealedsouls.ability_6", KeyBindings.KEY_ABILITY_6);
		checkKeyBinding(bindings, "key.sealedsouls.ability_ultimate", KeyBindings.KEY_ABILITY_ULTIMATE);
		
		return bindings;
	}
	
	/**
	 * Check a single key binding from KeyMapping and add to bindings map.
	 */
	private static void checkKeyBinding(Map<String, String> bindings, String keyName, KeyMapping keyMapping) {
		if (keyMapping != null) {
			// Use getTranslatedKeyMessage() which returns the actual key name
			String keyDisplay = keyMapping.getTranslatedKeyMessage().getString();
			if (keyDisplay != null && !keyDisplay.isEmpty() && !keyDisplay.equals("KEY UNKNOWN")) {
				// Clean up the key display (remove extra characters)
				String cleanKey = keyDisplay.replaceAll("[^A-Za-z0-9]", "");
				if (!cleanKey.isEmpty()) {
					bindings.put(keyName, cleanKey);
				} else {
					bindings.put(keyName, keyDisplay);
				}
			}
		}
	}
	
	/**
	 * Get the key binding name for a regular ability by its position.
	 */
	private static String getKeyForRegularAbility(int index, Map<String, String> keyBindings) {
		String[] keyNames = {
			"key.sealedsouls.ability_1",
			"key.sealedsouls.ability_2",
			"key.sealedsouls.ability_3",
			"key.sealedsouls.ability_4",
			"key.sealedsouls.ability_5",
			"key.sealedsouls.ability_6"
		};
		
		// Default keys if not found
		String[] defaultKeys = {"X", "C", "V", "G", "B", "R"};
		
		if (index < keyNames.length) {
			String keyName = keyNames[index];
			if (keyBindings.containsKey(keyName)) {
				return keyBindings.get(keyName);
			}
			// Return default if not found
			if (index < defaultKeys.length) {
				return defaultKeys[index];
			}
		}
		return "?";
	}
	
	/**
	 * Get the key binding name for the ultimate ability.
	 */
	private static String getKeyForUltimate(Map<String, String> keyBindings) {
		if (keyBindings.containsKey("key.sealedsouls.ability_ultimate")) {
			return keyBindings.get("key.sealedsouls.ability_ultimate");
		}
		return "Z"; // Default
	}
	
	public static int getHudHeight() {
		return ICON_SIZE + 20; // Icon size + some padding for text
	}
}
