package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class AbilityHud {

    private static final int ICON_SIZE = 32;
    private static final int ICON_SPACING = 6;
    private static final int HUD_OFFSET_X = 10;
    private static final int HUD_OFFSET_Y = 10;

    private static final Map<String, Float> cooldownCache = new HashMap<>();
    private static String cachedCharacterId = null;
    private static List<Ability> cachedAbilities = new ArrayList<>();
    private static List<Ability> cachedPassives = new ArrayList<>();

    /**
     * Get the localized ability name from the translation system.
     * Abilities use translation keys: ability.sealedsouls.{ability_id}.name
     */
    private static String localizedAbilityName(Ability ability) {
        String key = "ability.sealedsouls." + ability.getId() + ".name";
        String translated = Component.translatable(key).getString();
        // If the translation returned the key itself, fall back to the raw name
        return translated.equals(key) ? ability.getName() : translated;
    }

    /**
     * Get the localized ability description from the translation system.
     * Abilities use translation keys: ability.sealedsouls.{ability_id}.description
     * If translation key doesn't exist, falls back to the raw description.
     */
    private static String localizedAbilityDescription(Ability ability) {
        String key = "ability.sealedsouls." + ability.getId() + ".description";
        String translated = Component.translatable(key).getString();
        // If the translation returned the key itself, fall back to the raw description
        return translated.equals(key) ? ability.getDescription() : translated;
    }

    /**
     * Draw the ability name above the ability icon when hovered.
     *
     * @param mc The Minecraft instance
     * @param ability The ability being hovered
     * @param x The x position of the icon
     * @param y The y position of the icon
     * @param colorPrefix Color prefix for the name (e.g., "§f" for white, "§6" for gold)
     * @param color The text color
     */
    private static void drawHoverName(GuiGraphics guiGraphics, Minecraft mc, Ability ability, int x, int y, String colorPrefix, int color) {
        int mouseX = (int) mc.mouseHandler.xpos();
        int mouseY = (int) mc.mouseHandler.ypos();
        double scale = mc.getWindow().getGuiScale();
        int scaledMouseX = (int) (mouseX / scale);
        int scaledMouseY = (int) (mouseY / scale);
        if (scaledMouseX >= x && scaledMouseX <= x + ICON_SIZE &&
                scaledMouseY >= y && scaledMouseY <= y + ICON_SIZE) {
            String name = colorPrefix + localizedAbilityName(ability);
            int nameWidth = mc.font.width(name);
            guiGraphics.drawString(mc.font, name,
                    x + (ICON_SIZE - nameWidth) / 2,
                    y - mc.font.lineHeight - 2,
                    color, true);
        }
    }

    /** Draw fireball charge indicator above its icon. */
    private static void drawFireballCharges(GuiGraphics guiGraphics, Minecraft mc, Player player, int iconX, int iconY) {
        long clientGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        drawChargeBar(guiGraphics, iconX, iconY,
                ClientCharacterData.getFireballCharges(player.getUUID()),
                ClientCharacterData.getFireballMaxCharges(player.getUUID()),
                ClientCharacterData.getFireballChargeProgress(player.getUUID(), clientGameTime));
    }

    /** Draw storm-step charge indicator above its icon. */
    private static void drawStormStepCharges(GuiGraphics guiGraphics, Minecraft mc, Player player, int iconX, int iconY) {
        long clientGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        drawChargeBar(guiGraphics, iconX, iconY,
                ClientCharacterData.getStormStepCharges(player.getUUID()),
                ClientCharacterData.getStormStepMaxCharges(player.getUUID()),
                ClientCharacterData.getStormStepChargeProgress(player.getUUID(), clientGameTime));
    }

    /** Draw sweeping-strike charge indicator above its icon. */
    private static void drawSweepCharges(GuiGraphics guiGraphics, Minecraft mc, Player player, int iconX, int iconY) {
        long clientGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        drawChargeBar(guiGraphics, iconX, iconY,
                ClientCharacterData.getSweepCharges(player.getUUID()),
                ClientCharacterData.getSweepMaxCharges(player.getUUID()),
                ClientCharacterData.getSweepChargeProgress(player.getUUID(), clientGameTime));
    }

    // --- Charge indicator: segmented gauge above the icon ---
    private static final int CHARGE_BAR_HEIGHT = 6;
    private static final int CHARGE_BAR_GAP = 3;
    private static final int CHARGE_BAR_CELL_GAP = 1;

    /**
     * Draws a segmented charge bar: each filled charge is its own solid pip,
     * with the next value visibly growing inside an empty cell.
     */
    private static void drawChargeBar(GuiGraphics guiGraphics, int iconX, int iconY, int charges, int maxCharges, float regenProgress) {
        if (maxCharges <= 0) return;  // ability has no charge mechanic — show nothing
        int barX = iconX;
        int barY = iconY - CHARGE_BAR_HEIGHT - CHARGE_BAR_GAP;
        int barWidth = ICON_SIZE;
        // Dark track background.
        drawRoundedRect(guiGraphics, barX, barY, barWidth, CHARGE_BAR_HEIGHT, 0xCC3A3A3A);
        // Each charge is its own cell (segmented gauge).
        int cellCount = maxCharges;
        int totalGap = CHARGE_BAR_CELL_GAP * (cellCount - 1);
        int cellWidth = (barWidth - 2 - totalGap) / cellCount;
        int cellX = barX + 1, cellY = barY + 1, cellHeight = CHARGE_BAR_HEIGHT - 2;
        for (int i = 0; i < cellCount; i++) {
            int cx = cellX + i * (cellWidth + CHARGE_BAR_CELL_GAP);
            if (i < charges) {
                // Full charge — solid light gray pip.
                guiGraphics.fill(cx, cellY, cx + cellWidth, cellY + cellHeight, 0xFFB0B0B0);
            } else if (i == charges && charges < maxCharges) {
                // The next charge is regenerating — empty cell with a growing gray fill.
                guiGraphics.fill(cx, cellY, cx + cellWidth, cellY + cellHeight, 0xFF262626);
                int filled = Math.round(cellWidth * regenProgress);
                if (filled > 0) guiGraphics.fill(cx, cellY, cx + filled, cellY + cellHeight, 0xFF808080); // washed gray
            } else {
                // Spent slots — dark cell.
                guiGraphics.fill(cx, cellY, cx + cellWidth, cellY + cellHeight, 0xFF262626);
            }
        }
    }

    private static void drawRoundedRect(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        if (width <= 2 || height <= 2) {
            guiGraphics.fill(x, y, x + width, y + height, color);
            return;
        }
        guiGraphics.fill(x + 1, y, x + width - 1, y + 1, color);
        guiGraphics.fill(x + 1, y + height - 1, x + width - 1, y + height, color);
        guiGraphics.fill(x, y + 1, x + width, y + height - 1, color);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.options.hideGui) return;

            Minecraft mc = Minecraft.getInstance();
            Player player = mc.player;
            if (player == null) return;

            String characterId = ClientCharacterData.getCharacter(player.getUUID());
            if (characterId == null || characterId.isEmpty()) {
                // Clear cache when character is removed
                cachedAbilities.clear();
                cachedPassives.clear();
                cachedCharacterId = null;
                cooldownCache.clear();
                return;
            }

            // Only update ability list when character changes
            if (!characterId.equals(cachedCharacterId)) {
                cachedCharacterId = characterId;
                com.lanletix.sealedsouls.character.Character character =
                        CharacterRegistry.getCharacter(characterId);
                cachedAbilities.clear();
                cachedPassives.clear();
                if (character != null) {
                    for (Ability ability : character.getAbilities()) {
                        if (ability.isPassive()) {
                            cachedPassives.add(ability);
                        } else {
                            cachedAbilities.add(ability);
                        }
                    }
                }
            }

            // Update cooldown cache
            cooldownCache.clear();
            long clientGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
            for (Ability ability : cachedAbilities) {
                float remaining = ClientCharacterData.getCooldownRemaining(player.getUUID(), ability.getId(), clientGameTime);
                cooldownCache.put(ability.getId(), remaining);
            }

            renderAbilities(event, mc, player);
        } catch (Exception e) {
            // Silently catch any errors to prevent crashes
        }
    }

    private static void renderAbilities(RenderGuiEvent.Post event, Minecraft mc, Player player) {
        if (cachedAbilities.isEmpty() && cachedPassives.isEmpty()) return;

        try {
            GuiGraphics guiGraphics = event.getGuiGraphics();

            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int screenHeight = mc.getWindow().getGuiScaledHeight();

            // Calculate total width: passive icons + active abilities (including the ultimate)
            int totalIcons = cachedPassives.size() + cachedAbilities.size();
            int totalWidth = totalIcons * (ICON_SIZE + ICON_SPACING) - ICON_SPACING;
            int startX = screenWidth - totalWidth - HUD_OFFSET_X;
            int startY = screenHeight - ICON_SIZE - HUD_OFFSET_Y;

            // Get key bindings once
            Map<String, String> keyBindings = getKeyBindings();

            // Render passive abilities first (show "Pass" text instead of key)
            String passiveText = "§7Pass";
            for (int i = 0; i < cachedPassives.size(); i++) {
                Ability ability = cachedPassives.get(i);
                int x = startX + (i * (ICON_SIZE + ICON_SPACING));
                int y = startY;

                // Render passive ability icon (no cooldown)
                ResourceLocation icon = ability.getIcon();

                // Border
                guiGraphics.fill(x - 1, y - 1, x + ICON_SIZE + 1, y + ICON_SIZE + 1, 0xFF444444);

                // Dark translucent background
                guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, 0x88000000);

                // Icon texture
                try {
                    RenderSystem.setShader(GameRenderer::getPositionTexShader);
                    RenderSystem.setShaderTexture(0, icon);
                    guiGraphics.blit(icon, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                } catch (Exception e) {
                    // Fallback: colored square if texture not found
                    guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, 0xFF444444);
                }

                // "Pass" text below icon (centered) - green
                int textWidth = mc.font.width(passiveText);
                int textX = x + (ICON_SIZE - textWidth) / 2;
                int textY = y + ICON_SIZE + 2;
                guiGraphics.drawString(mc.font, passiveText, textX, textY, 0x88FF88, false);

                // Draw ability name (green for passive) above the icon when hovering
                int mouseX = (int) mc.mouseHandler.xpos();
                int mouseY = (int) mc.mouseHandler.ypos();
                double scale = mc.getWindow().getGuiScale();
                int scaledMouseX = (int) (mouseX / scale);
                int scaledMouseY = (int) (mouseY / scale);
                if (scaledMouseX >= x && scaledMouseX <= x + ICON_SIZE &&
                        scaledMouseY >= y && scaledMouseY <= y + ICON_SIZE) {
                    String name = "§a" + localizedAbilityName(ability);  // Green color for passive
                    int nameWidth = mc.font.width(name);
                    guiGraphics.drawString(mc.font, name,
                            x + (ICON_SIZE - nameWidth) / 2,
                            y - mc.font.lineHeight - 2,
                            0x88FF88, true);
                }
            }

            int passiveCount = cachedPassives.size();
            Ability ultimateAbility = null;
            List<Ability> regularAbilities = new java.util.ArrayList<>();

            // Separate ultimate from regular abilities
            for (Ability ability : cachedAbilities) {
                if (ability.isUltimate()) {
                    ultimateAbility = ability;
                } else {
                    regularAbilities.add(ability);
                }
            }

            // Render regular abilities (X, C, V, G, B, etc.)
            for (int i = 0; i < regularAbilities.size(); i++) {
                Ability ability = regularAbilities.get(i);
                int index = i + passiveCount; // Account for passives before it
                int x = startX + (index * (ICON_SIZE + ICON_SPACING));
                int y = startY;

                // Get key binding for display
                String keyText = getKeyForRegularAbility(i, keyBindings);
                Float cooldownRemaining = cooldownCache.get(ability.getId());
                if (cooldownRemaining == null) cooldownRemaining = 0f;

                boolean onCooldown = cooldownRemaining > 0.1f;

                // Render ability icon
                ResourceLocation icon = ability.getIcon();

                // Border
                guiGraphics.fill(x - 1, y - 1, x + ICON_SIZE + 1, y + ICON_SIZE + 1, 0xFF444444);

                if (onCooldown) {
                    // Render icon with dark overlay when on cooldown
                    guiGraphics.setColor(0.3f, 0.3f, 0.3f, 0.8f);
                }

                // Icon texture
                try {
                    RenderSystem.setShader(GameRenderer::getPositionTexShader);
                    RenderSystem.setShaderTexture(0, icon);
                    guiGraphics.blit(icon, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                } catch (Exception e) {
                    // Fallback: colored square if texture not found
                    guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, onCooldown ? 0xFF444444 : 0xFFFF4444);
                }

                if (onCooldown) {
                    guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);

                    // Draw semi-transparent black overlay
                    guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, 0x88000000);

                    // Draw cooldown time on icon (large, in center)
                    String timeText = String.format("%.0f", cooldownRemaining);
                    int textWidth = mc.font.width(timeText);
                    int textX = x + (ICON_SIZE - textWidth) / 2;
                    int textY = y + (ICON_SIZE - mc.font.lineHeight) / 2;
                    guiGraphics.drawString(mc.font, timeText, textX + 1, textY + 1, 0xFF000000, true);
                    guiGraphics.drawString(mc.font, timeText, textX, textY, 0xFFFFFF, true);
                }

                // Draw key text below icon (centered)
                int keyX = x + (ICON_SIZE - mc.font.width(keyText)) / 2;
                int keyY = y + ICON_SIZE + 2;
                guiGraphics.drawString(mc.font, "§7" + keyText, keyX, keyY, 0xCCCCCC, false);

                // Draw ability name (white) above the icon when hovering
                drawHoverName(guiGraphics, mc, ability, x, y, "§f", 0xFFFFFF);

                // Fireball charge indicator (only shown for fireball)
                if ("fireball".equals(ability.getId())) {
                    drawFireballCharges(guiGraphics, mc, player, x, y);
                }

                // Storm-step charge indicator (only shown for storm step)
                if ("storm_step".equals(ability.getId())) {
                    drawStormStepCharges(guiGraphics, mc, player, x, y);
                }

                // Sweeping-strike charge indicator (only shown for sweeping strike)
                if ("sweeping_strike".equals(ability.getId())) {
                    drawSweepCharges(guiGraphics, mc, player, x, y);
                }
            }

            // Render ultimate ability last (Z key)
            if (ultimateAbility != null) {
                int ultIndex = regularAbilities.size() + passiveCount;
                int x = startX + (ultIndex * (ICON_SIZE + ICON_SPACING));
                int y = startY;

                // Get key binding for display
                String keyText = getKeyForUltimate(keyBindings);
                Float cooldownRemaining = cooldownCache.get(ultimateAbility.getId());
                if (cooldownRemaining == null) cooldownRemaining = 0f;

                boolean onCooldown = cooldownRemaining > 0.1f;

                // Render ultimate ability icon
                ResourceLocation icon = ultimateAbility.getIcon();

                // Border
                guiGraphics.fill(x - 1, y - 1, x + ICON_SIZE + 1, y + ICON_SIZE + 1, 0xFF444444);

                if (onCooldown) {
                    // Render icon with dark overlay when on cooldown
                    guiGraphics.setColor(0.3f, 0.3f, 0.3f, 0.8f);
                }

                // Icon texture
                try {
                    RenderSystem.setShader(GameRenderer::getPositionTexShader);
                    RenderSystem.setShaderTexture(0, icon);
                    guiGraphics.blit(icon, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                } catch (Exception e) {
                    // Fallback: colored square if texture not found
                    guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, onCooldown ? 0xFF444444 : 0xFFFF4444);
                }

                if (onCooldown) {
                    guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);

                    // Draw semi-transparent black overlay
                    guiGraphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, 0x88000000);

                    // Draw cooldown time on icon (large, in center)
                    String timeText = String.format("%.0f", cooldownRemaining);
                    int textWidth = mc.font.width(timeText);
                    int textX = x + (ICON_SIZE - textWidth) / 2;
                    int textY = y + (ICON_SIZE - mc.font.lineHeight) / 2;
                    guiGraphics.drawString(mc.font, timeText, textX + 1, textY + 1, 0xFF000000, true);
                    guiGraphics.drawString(mc.font, timeText, textX, textY, 0xFFFFFF, true);
                }

                // Draw key text below icon (centered) - gold color for ultimate
                int keyX = x + (ICON_SIZE - mc.font.width(keyText)) / 2;
                int keyY = y + ICON_SIZE + 2;
                guiGraphics.drawString(mc.font, "§6" + keyText, keyX, keyY, 0xFFAA00, false);

                // Draw ultimate ability name (gold) above the icon when hovering
                drawHoverName(guiGraphics, mc, ultimateAbility, x, y, "§6", 0xFFAA00);
            }
        } catch (Exception e) {
            // Silently catch any errors to prevent crashes
        }
    }

    private static Map<String, String> getKeyBindings() {
        Map<String, String> bindings = new HashMap<>();
        Minecraft.getInstance();

        // Try to get key bindings from KeyBindings class
        checkKeyBinding(bindings, "key.sealedsouls.ability_1", KeyBindings.KEY_ABILITY_1);
        checkKeyBinding(bindings, "key.sealedsouls.ability_2", KeyBindings.KEY_ABILITY_2);
        checkKeyBinding(bindings, "key.sealedsouls.ability_3", KeyBindings.KEY_ABILITY_3);
        checkKeyBinding(bindings, "key.sealedsouls.ability_4", KeyBindings.KEY_ABILITY_4);
        checkKeyBinding(bindings, "key.sealedsouls.ability_5", KeyBindings.KEY_ABILITY_5);
        checkKeyBinding(bindings, "key.sealedsouls.ability_6", KeyBindings.KEY_ABILITY_6);
        checkKeyBinding(bindings, "key.sealedsouls.ability_ultimate", KeyBindings.KEY_ABILITY_ULTIMATE);

        return bindings;
    }

    private static void checkKeyBinding(Map<String, String> bindings, String keyName, KeyMapping keyMapping) {
        if (keyMapping != null) {
            String keyDisplay = keyMapping.getTranslatedKeyMessage().getString();
            if (keyDisplay != null && !keyDisplay.isEmpty() && !keyDisplay.equals("KEY UNKNOWN")) {
                // Clean up the key name (strip non-alphanumeric characters)
                String cleanKey = keyDisplay.replaceAll("[^A-Za-z0-9]", "");
                if (!cleanKey.isEmpty()) {
                    bindings.put(keyName, cleanKey);
                } else {
                    bindings.put(keyName, keyDisplay);
                }
            }
        }
    }

    private static String getKeyForRegularAbility(int index, Map<String, String> keyBindings) {
        String[] keyNames = {"key.sealedsouls.ability_1", "key.sealedsouls.ability_2", "key.sealedsouls.ability_3",
                "key.sealedsouls.ability_4", "key.sealedsouls.ability_5", "key.sealedsouls.ability_6"};
        String[] defaultKeys = {"X", "C", "V", "G", "B", "R"};

        if (index < keyNames.length) {
            String keyName = keyNames[index];
            if (keyBindings.containsKey(keyName)) {
                return keyBindings.get(keyName);
            }
            // Fallback to default if binding not found
            if (index < defaultKeys.length) {
                return defaultKeys[index];
            }
        }
        return "?";
    }

    private static String getKeyForUltimate(Map<String, String> keyBindings) {
        if (keyBindings.containsKey("key.sealedsouls.ability_ultimate")) {
            return keyBindings.get("key.sealedsouls.ability_ultimate");
        }
        return "Z"; // Default fallback
    }

    public static int getHudHeight() {
        return ICON_SIZE + 20; // Icon + key text space
    }
}
