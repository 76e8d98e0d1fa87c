package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.IllusionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A Nightwhisper illusion: a copy of its owner, drawn as a player figure with the OWNER's skin
 * and slim/wide arms (from the client tab list, falling back to a default skin) at 60% opacity.
 * It takes its pose from the illusion entity itself, flashes red when hit, and is not drawn at all
 * during the shadow phase.
 */
public class IllusionRenderer extends EntityRenderer<IllusionEntity> {

    /** Opacity of the copy (60%). */
    private static final int ALPHA = 153;
    private static final UUID FALLBACK = new UUID(0, 0);

    /** One player-shaped model per arm type. */
    private final PlayerModel<IllusionEntity> wide;
    private final PlayerModel<IllusionEntity> slim;

    public IllusionRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.shadowRadius = 0.5F;
    }

    /** The owner's skin, or a default one while the tab list has no entry for them. */
    private static PlayerSkin skinOf(UUID owner) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        PlayerInfo info = conn != null && owner != null ? conn.getPlayerInfo(owner) : null;
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(owner != null ? owner : FALLBACK);
    }

    @Override
    public void render(IllusionEntity e, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        if (e.isShadowPhase()) return;
        PlayerSkin skin = skinOf(e.getOwnerUUID());
        PlayerModel<IllusionEntity> model = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;

        pose.pushPose();
        // The player model's pose conventions: mirrored Y flip, feet at 1.501 below origin.
        float bodyYaw = Mth.rotLerp(partialTicks, e.yBodyRotO, e.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        pose.scale(-0.9375F, -0.9375F, 0.9375F);
        pose.translate(0.0F, -1.501F, 0.0F);

        float headYaw = Mth.rotLerp(partialTicks, e.yHeadRotO, e.yHeadRot) - bodyYaw;
        model.young = false;
        model.attackTime = e.getAttackAnim(partialTicks);
        model.setupAnim(e, e.walkAnimation.position(partialTicks), Math.min(1.0F, e.walkAnimation.speed(partialTicks)),
                e.tickCount + partialTicks, headYaw, Mth.lerp(partialTicks, e.xRotO, e.getXRot()));

        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(skin.texture()));
        model.renderToBuffer(pose, vc, packedLight, LivingEntityRenderer.getOverlayCoords(e, 0.0F),
                (ALPHA << 24) | 0xFFFFFF);
        pose.popPose();

        super.render(e, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(IllusionEntity e) {
        return skinOf(e.getOwnerUUID()).texture();
    }
}
