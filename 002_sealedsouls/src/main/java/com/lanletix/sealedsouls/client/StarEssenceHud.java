/*
 * Draws a fixed panel near the top right of the screen with the local player's essence, level and
 * points, plus a menu key hint. A listener registered on ClientLevelData when the class loads sets
 * needsUpdate, and each render then refreshes the cached values from ClientLevelData. The cached
 * values are also compared with the live ones on every frame, so what is drawn matches the current
 * data. All drawing happens between HudLayout.begin and HudLayout.end.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class StarEssenceHud {

    private static final ResourceLocation ESSENCE_ICON =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/star_essence.png");
    private static final int ICON_SIZE = 16;

    // Кэш для хранения предыдущих значений
    private static long cachedEssence = 0;
    private static int cachedLevel = 1;
    private static int cachedPoints = 0;
    private static boolean needsUpdate = true;

    // Инициализируем слушатель при загрузке класса
    static {
        // Runs once when the class is first loaded; from then on any ClientLevelData change marks
        // the cache for a re-read.
        ClientLevelData.setUpdateListener(() -> needsUpdate = true);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Отрисовка оборачивается в HudLayout; end вызывается всегда
        if (!HudLayout.begin(event.getGuiGraphics(), ClientConfig.STAR_ESSENCE))
            return;
        try {
            renderLayout(event);
        } finally {
            // finally keeps begin and end paired even if renderLayout throws.
            HudLayout.end(event.getGuiGraphics());
        }
    }

    private static void renderLayout(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        Player player = mc.player;
        if (player == null) return;

        // Обновляем кэш только при необходимости
        if (needsUpdate) {
            cachedEssence = ClientLevelData.getEssence(player.getUUID());
            cachedLevel = ClientLevelData.getLevel(player.getUUID());
            cachedPoints = ClientLevelData.getPoints(player.getUUID());
            needsUpdate = false;
        }

        // Проверяем, изменились ли данные
        long currentEssence = ClientLevelData.getEssence(player.getUUID());
        int currentLevel = ClientLevelData.getLevel(player.getUUID());
        int currentPoints = ClientLevelData.getPoints(player.getUUID());

        // Если данные изменились, обновляем кэш
        if (currentEssence != cachedEssence || currentLevel != cachedLevel || currentPoints != cachedPoints) {
            cachedEssence = currentEssence;
            cachedLevel = currentLevel;
            cachedPoints = currentPoints;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Позиция HUD (правый верхний угол)
        int x = screenWidth - 200;
        int y = 20;

        // Подложка
        guiGraphics.fill(x - 5, y - 5, x + 190, y + 30, 0x88000000);
        // The inner fill is inset by one pixel, so the first fill shows as a thin border.
        guiGraphics.fill(x - 4, y - 4, x + 189, y + 29, 0xAA222222);

        // Иконка
        RenderSystem.setShaderTexture(0, ESSENCE_ICON);
        // The whole 16×16 texture is drawn at its native size.
        guiGraphics.blit(ESSENCE_ICON, x, y, 0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        // Текст
        String essenceText = " " + cachedEssence;
        String levelText = "Lv. " + cachedLevel;

        String pointsText = "Points: " + cachedPoints;

        guiGraphics.drawString(mc.font, essenceText, x + ICON_SIZE + 4, y + 1, 0xFFAA44, true);
        guiGraphics.drawString(mc.font, levelText, x + ICON_SIZE + 4, y + 11, 0x66FF66, true);

        // Очки
        guiGraphics.drawString(mc.font, pointsText, x + 120, y + 1, 0x44AAFF, true);

        // Подсказка клавиши меню
        guiGraphics.drawString(mc.font, "§7[K] - menu", x + 120, y + 11, 0x888888, true);
    }
}
