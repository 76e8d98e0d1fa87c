// Stand-in for Minecraft 1.21.1: the player's inventory screen
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title, titleLabelX, titleLabelY, 4210752, false);
    }

    /**
     * Draws nothing here, while the game draws the inventory texture and the player figure.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {}

    /**
     * Empty here, while the game draws the entity turned toward the mouse.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2,
                                                          int scale, float yOffset, float mouseX, float mouseY,
                                                          LivingEntity entity) {}

    public static void renderEntityInInventory(GuiGraphics guiGraphics, float x, float y, float scale,
                                               Vector3f translate, Quaternionf pose, Quaternionf cameraOrientation,
                                               LivingEntity entity) {}
}
