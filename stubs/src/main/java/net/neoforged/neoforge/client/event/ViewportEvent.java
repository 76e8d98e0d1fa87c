// Stand-in for NeoForge 21.1: camera/fog events
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;

    public ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
        this.renderer = renderer;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public GameRenderer getRenderer() { return renderer; }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogMode mode;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(FogMode mode, GameRenderer renderer, Camera camera, float partialTick, float near, float far) {
            super(renderer, camera, partialTick);
            this.mode = mode;
            this.nearPlaneDistance = near;
            this.farPlaneDistance = far;
        }

        public FogMode getMode() { return mode; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setFarPlaneDistance(float d) { this.farPlaneDistance = d; }

        public void setNearPlaneDistance(float d) { this.nearPlaneDistance = d; }

        public void scaleFarPlaneDistance(float f) { this.farPlaneDistance *= f; }

        public void scaleNearPlaneDistance(float f) { this.nearPlaneDistance *= f; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float partialTick, GameRenderer renderer, float red, float green, float blue) {
            super(renderer, camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float v) { this.red = v; }

        public void setGreen(float v) { this.green = v; }

        public void setBlue(float v) { this.blue = v; }
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(renderer, camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }

        public float getPitch() { return pitch; }

        public float getRoll() { return roll; }

        public void setYaw(float v) { this.yaw = v; }

        public void setPitch(float v) { this.pitch = v; }

        public void setRoll(float v) { this.roll = v; }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;

        /**
         * The usedConfiguredFov argument is dropped, unlike NeoForge, which keeps it and reports
         * it through usedConfiguredFOV().
         */
        public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(renderer, camera, partialTick);
            this.fov = fov;
        }

        public double getFOV() { return fov; }

        public void setFOV(double fov) { this.fov = fov; }
    }
}
