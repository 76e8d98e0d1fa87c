package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.entity.SingularityZoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Renders the singularity zone as a spinning, emissive storm orb whose size and tint
 * follow the zone's phase.
 */
public class SingularityZoneRenderer extends EntityRenderer<SingularityZoneEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls", "textures/entity/storm_orb.png");

    /** Model-space Y of the orb's vertical center. */
    private static final double MODEL_CENTER_Y = 23f / 16f;

    private final StormOrbModel model;

    /** Per-entity record of the last seen phase and the tick it was first seen. */
    private final Map<SingularityZoneEntity, int[]> phaseStarts = new WeakHashMap<>();

    public SingularityZoneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new StormOrbModel(context.bakeLayer(StormOrbModel.LAYER_LOCATION));
    }

    @Override
    public void render(SingularityZoneEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        int phase = entity.getPhase();
        float elapsed = phaseTicks(entity, phase, partialTicks);
        // A radius of 8 gives scale 1; a radius of 4 gives 0.5.
        float baseScale = entity.getRadius() / 8.0F;
        float scale;
        int colour;
        if (phase == 1) {
            // Charge: the orb collapses into the core, shifting toward purple.
            float t = Mth.clamp(elapsed / 8.0F, 0.0F, 1.0F);
            // With scale 1, this shrinks from 1 to 0.05 over 8 ticks (0.525 at tick 4).
            scale = Mth.lerp(t, baseScale, 0.05F);
            colour = 0xFF1A0A2A;
        } else if (phase == 2) {
            // Detonation: the core expands and flashes pure white.
            float t = Mth.clamp(elapsed / 6.0F, 0.0F, 1.0F);
            // With scale 1, this grows from 0.05 to 1.65 over 6 ticks.
            scale = 0.05F + t * baseScale * 1.6F;
            colour = 0xFFFFFFFF;
        } else {
            scale = baseScale;
            // Dark purple tint.
            colour = 0xFF3A1858;
        }
        // Offset so the scaled orb sits centered in the hitbox.
        poseStack.translate(0.0, entity.getBbHeight() / 2.0 - scale * MODEL_CENTER_Y, 0.0);
        poseStack.scale(scale, scale, scale);
        // Keep the orb turning.
        poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTicks) * 6.0F));

        // Reset any posed parts so the whole orb renders in its bind pose.
        model.root().getAllParts().forEach(ModelPart::resetPose);

        VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
        // Full-bright packed light is passed instead of packedLight, so the orb ignores world
        // lighting.
        model.renderToBuffer(poseStack, consumer, 0xF000F0,
                OverlayTexture.NO_OVERLAY, colour);
        // Popped before super.render so the name tag is drawn without this scale and spin.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * The timer restarts whenever the phase differs from the stored one, including a return to an
     * earlier phase; an entity first drawn mid-phase counts from its first render. Weak keys let
     * entries go once the entity is collected.
     */
    private float phaseTicks(SingularityZoneEntity entity, int phase, float partialTicks) {
        int[] start = phaseStarts.get(entity);
        if (start == null || start[0] != phase) {
            start = new int[] {phase, entity.tickCount};
            phaseStarts.put(entity, start);
        }
        // Adding partialTicks keeps the animation smooth between ticks.
        return entity.tickCount - start[1] + partialTicks;
    }

    @Override
    public ResourceLocation getTextureLocation(SingularityZoneEntity entity) {
        return TEXTURE;
    }
}
