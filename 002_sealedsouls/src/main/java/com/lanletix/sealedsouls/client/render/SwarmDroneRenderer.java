/*
 * Renders swarm drone mobs with a per-module body texture, a small vertical bob and an emissive
 * eye layer. Body and glow textures for all modules are resolved once into two enum maps, so the
 * renderer and the eye layer only look them up by the entity's current module. The bob translation
 * wraps the whole parent render, so the body and its layers move together. The eye layer decides
 * each frame whether to draw the glow pass.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SwarmDroneModel;
import com.lanletix.sealedsouls.entity.SwarmDroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SwarmDroneRenderer extends MobRenderer<SwarmDroneEntity, SwarmDroneModel<SwarmDroneEntity>> {

    private static final Map<SwarmDroneEntity.Module, ResourceLocation> BODY = new EnumMap<>(SwarmDroneEntity.Module.class);
    private static final Map<SwarmDroneEntity.Module, ResourceLocation> GLOW = new EnumMap<>(SwarmDroneEntity.Module.class);

    static {
        // Paths follow swarm_drone_<lowercase module name>.png, and the same name with _glow for
        // the glow texture; because every enum constant is filled here, lookups by module never
        // miss.
        for (SwarmDroneEntity.Module m : SwarmDroneEntity.Module.values()) {
            String n = m.name().toLowerCase(Locale.ROOT);
            BODY.put(m, ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/swarm_drone_" + n + ".png"));
            GLOW.put(m, ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/swarm_drone_" + n + "_glow.png"));
        }
    }

    public SwarmDroneRenderer(EntityRendererProvider.Context context) {
        // 0.30F is the shadow radius passed to the mob renderer.
        super(context, new SwarmDroneModel<>(context.bakeLayer(SwarmDroneModel.LAYER_LOCATION)), 0.30F);
        addLayer(new EyeLayer(this));
    }

    @Override
    public void render(SwarmDroneEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Gentle float bob, phase-shifted per entity.
        float t = entity.tickCount + partialTicks + entity.getId() * 7.3F;
        // The entity id adds a fixed phase offset so neighbouring drones bob out of step; the sine
        // gives a 0.06-block amplitude with a period of about 45 ticks (2π / 0.14).
        poseStack.translate(0.0, Mth.sin(t * 0.14F) * 0.06, 0.0);
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Popping after super.render keeps the bob translation from leaking into anything drawn
        // later.
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(SwarmDroneEntity entity) {
        return BODY.get(entity.getModule());
    }

    /** Module-specific emissive eyes; they blink while the module isn't ready and go dark on a depleted shield. */
    private static final class EyeLayer extends RenderLayer<SwarmDroneEntity, SwarmDroneModel<SwarmDroneEntity>> {

        EyeLayer(RenderLayerParent<SwarmDroneEntity, SwarmDroneModel<SwarmDroneEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                           SwarmDroneEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            if (!entity.isModuleReady()) {
                // Module not ready: eyes blink off every other 3-tick window.
                if ((entity.tickCount / 3) % 2 == 0) return;
            }
            if (entity.getModule() == SwarmDroneEntity.Module.SHIELD && entity.getShieldCharges() <= 0) {
                return;
            }
            // The eyes render type, packed light 0x00F000F0 and opaque white colour together draw
            // the glow at full brightness whatever the world light is.
            getParentModel().renderToBuffer(poseStack,
                    buffer.getBuffer(RenderType.eyes(GLOW.get(entity.getModule()))),
                    0x00F000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }
}
