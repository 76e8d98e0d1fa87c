// Stand-in for Minecraft 1.21.1: WalkAnimationState (limb swing position and speed)
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float newSpeed, float factor) {
        speedOld = speed;
        speed += (newSpeed - speed) * factor;
        position += speed;
    }

    /** Stand-in: called each entity tick. */
    void tick() {
        speedOld = speed;
        position += speed;
        // Minecraft has no such decay step; there speed changes only through update and setSpeed.
        speed *= 0.6F;
        if (Math.abs(speed) < 1.0E-3F) speed = 0.0F;
    }

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }

    public boolean isMoving() { return speed > 1.0E-5F; }
}
