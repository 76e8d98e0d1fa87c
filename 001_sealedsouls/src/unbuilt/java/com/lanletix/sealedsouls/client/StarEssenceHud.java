/*
 * Shows the local player's star essence, level and points in a panel near the top-right corner,
 * after the GUI has rendered. A static initialiser registers a listener with the client level data
 * that marks the cached values as stale, and the next frame refills the cache. Every frame also
 * re-reads all three values and copies them into the cache when any of them differs.
 */
package com.lanletix.sealedsouls.client;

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
    
    
    private static final ResourceLocation ESSENCE_ICON = ResourceLocation.fromNamespaceAndPath(
        "sealedsouls", "textures/gui/star_essence.png");
    
    private static final int ICON_SIZE = 16;
    
    /**
     * These cached values are what the panel displays. The defaults hold until the first frame
     * that has a player.
     */
    private static long cachedEssence = 0;
    private static int cachedLevel = 1;
    private static int cachedPoints = 0;
    private static boolean needsUpdate = true;
    
    static {
        // The listener only sets a flag; the values themselves are read on the next rendered
        // frame.
        ClientLevelData.setUpdateListener(() -> {
            needsUpdate = true;
        });
    }
    
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.options.hideGui) return;
        
        Player player = mc.player;
        if (player == null) return;
        
        if (needsUpdate) {
            cachedEssence = ClientLevelData.getEssence(player.getUUID());
            cachedLevel = ClientLevelData.getLevel(player.getUUID());
            cachedPoints = ClientLevelData.getPoints(player.getUUID());
            needsUpdate = false;
        }
        
        long currentEssence = ClientLevelData.getEssence(player.getUUID());
        int currentLevel = ClientLevelData.getLevel(player.getUUID());
        int currentPoints = ClientLevelData.getPoints(player.getUUID());
        
        if (currentEssence != cachedEssence || currentLevel != cachedLevel || currentPoints != cachedPoints) {
            cachedEssence = currentEssence;
            cachedLevel = currentLevel;
            cachedPoints = currentPoints;
        }
        
        GuiGraphics guiGraphics = event.getGuiGraphics();
        
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        
        // The panel is anchored 200 units from the right edge, so it follows the window width.
        int x = screenWidth - 200;
        int y = 20;
        
        
        // Two filled rectangles form a border. The outer box is semi-transparent black, 195 by 35.
        // The dark grey box inside it is inset by one unit on each side, 193 by 33.
        guiGraphics.fill(x - 5, y - 5, 
                        x + 190, y + 30, 
                        0x88000000);
        
        guiGraphics.fill(x - 4, y - 4, 
                        x + 189, y + 29, 
                        0xAA222222);
        
        RenderSystem.setShaderTexture(0, ESSENCE_ICON);
        guiGraphics.blit(ESSENCE_ICON, x, y, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        
        
        // Text at x + 20 sits 4 units right of the 16-pixel icon. The left column shows essence
        // and level; the right column at x + 120 shows points and the key hint.
        String essenceText = " " + cachedEssence;
        guiGraphics.drawString(mc.font, essenceText, x + ICON_SIZE + 4, y + 1, 0xFFAA44, true);
        
        String levelText = "Ур. " + cachedLevel;
        guiGraphics.drawString(mc.font, levelText, x + ICON_SIZE + 4, y + 11, 0x66FF66, true);
        
        String pointsText = "Очки: " + cachedPoints;
        guiGraphics.drawString(mc.font, pointsText, x + 120, y + 1, 0x44AAFF, true);
    
        // The § prefix is a legacy formatting code that the font renderer applies to this line.
        guiGraphics.drawString(mc.font, "§7[K] - меню", x + 120, y + 11, 0x888888, true);
    }
}
