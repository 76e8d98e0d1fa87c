// Stand-in for Minecraft 1.21.1: entity renderer base (draws nothing)
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /**
     * Always full bright; the real method combines block and sky light.
     */
    public final int getPackedLightCoords(T entity, float partialTick) { return LightTexture.FULL_BRIGHT; }

    protected int getBlockLightLevel(T entity, net.minecraft.core.BlockPos pos) { return 15; }

    protected int getSkyLightLevel(T entity, net.minecraft.core.BlockPos pos) { return 15; }

    /**
     * Always true; the real renderer culls against the frustum.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) { return true; }

    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    /** Posts RenderNameTagEvent when the entity may show a name, as vanilla does; draws nothing. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        if (!shouldShowName(entity)) return;
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), this, poseStack, buffer,
                packedLight, partialTick);
        NeoForge.EVENT_BUS.post(event);
        if (event.getContent() != null) renderNameTag(entity, event.getContent(), poseStack, buffer, packedLight, partialTick);
    }

    /**
     * Both checks must pass here; the real renderer shows the name when shouldShowName is true, or
     * when a custom-named entity is under the crosshair.
     */
    protected boolean shouldShowName(T entity) { return entity.shouldShowName() && entity.hasCustomName(); }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() { return font; }

    /**
     * Empty here; the real method draws the name text.
     */
    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer,
                                 int packedLight, float partialTick) {}

    protected float getShadowRadius(T entity) { return shadowRadius; }
}
