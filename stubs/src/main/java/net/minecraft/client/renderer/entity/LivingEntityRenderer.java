// Stand-in for Minecraft 1.21.1: living entity renderer (model + layers kept, nothing drawn)
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    public List<RenderLayer<T, M>> getLayers() { return layers; }

    @Override
    public M getModel() { return model; }

    /** RenderLivingEvent.Pre/Post around posing the model and running the layers (nothing is drawn). */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer, packedLight)).isCanceled()) {
            return;
        }
        poseStack.pushPose();
        model.attackTime = getAttackAnim(entity, partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        // Body and head yaw blend linearly here, whereas Minecraft uses Mth.rotLerp, so a turn
        // across ±180 degrees sweeps the long way round.
        float bodyRot = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float headRot = entity.yHeadRotO + (entity.yHeadRot - entity.yHeadRotO) * partialTick;
        float pitch = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        float bob = getBob(entity, partialTick);
        float scale = entity.getScale();
        setupRotations(entity, poseStack, bob, bodyRot, partialTick, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        float walkSpeed = entity.walkAnimation.speed(partialTick);
        float walkPos = entity.walkAnimation.position(partialTick);
        model.prepareMobModel(entity, walkPos, walkSpeed, partialTick);
        model.setupAnim(entity, walkPos, walkSpeed, bob, headRot - bodyRot, pitch);
        RenderType type = getRenderType(entity, isBodyVisible(entity), false, false);
        if (type != null) {
            model.renderToBuffer(poseStack, buffer.getBuffer(type), packedLight, getOverlayCoords(entity, 0.0F));
        }
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, buffer, packedLight, entity, walkPos, walkSpeed, partialTick, bob, headRot - bodyRot, pitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffer, packedLight));
    }

    /**
     * All three flags are ignored here; Minecraft returns null for a hidden body that is neither
     * translucent nor glowing.
     */
    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return model.renderType(getTextureLocation(entity));
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected boolean isBodyVisible(T entity) { return !entity.isInvisible(); }

    protected float getFlipDegrees(T entity) { return 90.0F; }

    protected boolean isShaking(T entity) { return false; }

    /**
     * Empty here; Minecraft turns the pose by the body yaw and tilts dying or sleeping entities.
     */
    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick,
                                  float scale) {}

    protected float getAttackAnim(T entity, float partialTick) { return entity.getAttackAnim(partialTick); }

    protected float getBob(T entity, float partialTick) { return entity.tickCount + partialTick; }

    protected float getWhiteOverlayProgress(T entity, float partialTick) { return 0.0F; }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {}

    @Override
    protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity) && entity != net.minecraft.client.Minecraft.getInstance().getCameraEntity();
    }
}
