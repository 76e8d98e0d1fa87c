// Stand-in for Minecraft 1.21.1: mouse position (set by the start's clicks)
package net.minecraft.client;

public class MouseHandler {
    double xpos;
    double ypos;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /**
     * Always true here; vanilla reports whether the mouse is grabbed.
     */
    public boolean isMouseGrabbed() { return true; }

    public void grabMouse() {}

    public void releaseMouse() {}

    public boolean isLeftPressed() { return false; }

    public boolean isRightPressed() { return false; }
}
