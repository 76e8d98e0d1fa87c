// Stand-in for Blaze3D: the game window (fixed size, no GL)
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 1920;
    private int height = 1080;
    private double guiScale = 4.0;

    /**
     * Always 1 here, with no GLFW window behind it.
     */
    public long getWindow() { return 1L; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { this.guiScale = scale; }

    public int getX() { return 0; }

    public int getY() { return 0; }

    public boolean isFullscreen() { return false; }
}
