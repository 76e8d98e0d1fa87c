// Stand-in for Minecraft 1.21.1: game renderer (camera only)
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION = new ShaderInstance("position");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() {
        // The real getMainCamera only returns the camera; its setup happens while the level
        // renders.
        mainCamera.setup(minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson());
        return mainCamera;
    }

    public Minecraft getMinecraft() { return minecraft; }

    public void displayItemActivation(net.minecraft.world.item.ItemStack stack) {}

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }

    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    public static ShaderInstance getPositionShader() { return POSITION; }
}
