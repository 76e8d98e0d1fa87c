// Stand-in for Minecraft 1.21.1: camera, placed at the camera entity's eyes
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    /** Places the camera at the entity's eye position with its rotation. */
    public void setup(Entity entity, boolean detached) {
        this.entity = entity;
        this.detached = detached;
        if (entity != null) {
            // Stays at the eyes even when detached; Minecraft pulls a detached camera back and
            // interpolates by partial tick.
            this.position = entity.getEyePosition();
            setRotation(entity.getYRot(), entity.getXRot());
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f getLookVector() { return forwards; }

    public Vector3f getUpVector() { return up; }

    public Vector3f getLeftVector() { return left; }

    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }

    public boolean isInitialized() { return entity != null; }

    /**
     * Always 0 here; Minecraft returns the partial tick passed to setup.
     */
    public float getPartialTickTime() { return 0F; }
}
