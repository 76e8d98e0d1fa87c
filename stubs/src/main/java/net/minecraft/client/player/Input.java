// Stand-in for Minecraft 1.21.1: movement input
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slowDown, float slowDownFactor) {}

    public boolean hasForwardImpulse() { return forwardImpulse > 1.0E-5F; }
}
