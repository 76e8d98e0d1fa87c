// Stand-in for Minecraft 1.21.1: entity renderers by type; render() runs the renderer (which draws nothing)
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private EntityRenderer<Entity> fallback;
    private boolean created;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    public Camera camera;

    public EntityRenderDispatcher(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Stand-in: builds every registered renderer (and the player ones) once. */
    public void createRenderers() {
        EntityRendererProvider.Context ctx = minecraft.createEntityRendererContext();
        this.fallback = new NoopRenderer<>(ctx);
        this.playerRenderers = EntityRenderers.createPlayerRenderers(ctx);
        this.created = true;
        this.renderers = EntityRenderers.createEntityRenderers(ctx);
    }

    public boolean hasRenderers() { return created; }

    /**
     * Renderers are built on first lookup here; the real dispatcher builds them on resource
     * reload.
     */
    private void ensure() {
        if (!created) createRenderers();
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        ensure();
        return renderers;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        ensure();
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        ensure();
        if (entity instanceof AbstractClientPlayer p) {
            EntityRenderer<? extends Player> r = playerRenderers.get(p.getSkin().model());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        EntityRenderer<?> r = renderers.get(entity.getType());
        // Unknown types get a no-op renderer here; the real lookup returns null.
        return (EntityRenderer<? super T>) (r != null ? r : fallback);
    }

    /**
     * The real dispatcher also draws shadows, fire and hitboxes, applies the render offset, and
     * reports failures in a crash report.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public void overrideCameraOrientation(Quaternionf q) { this.cameraOrientation = q; }

    public void setRenderShadow(boolean render) { this.shouldRenderShadow = render; }

    public void setRenderHitBoxes(boolean debug) {}

    /**
     * Always false here; the real method returns the value set by setRenderHitBoxes.
     */
    public boolean shouldRenderHitBoxes() { return false; }

    public double distanceToSqr(Entity entity) {
        // With no camera this gives 0; the real method has no such case.
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }

    public double distanceToSqr(double x, double y, double z) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(x, y, z);
    }
}
