package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SwarmLauncherModel;
import com.lanletix.sealedsouls.entity.SwarmHologramEntity;
import com.lanletix.sealedsouls.weapon.SwarmLauncherItem;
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * The swarm hologram — the owner's ghost, drawn as a translucent blue-white
 * player figure instead of the solid player model.
 *
 * <p>It renders the OWNER's skin and slim/wide arms (looked up from the
 * client tab list, falling back to a default skin while that is not
 * available) through {@link RenderType#entityTranslucent}, with a
 * per-vertex alpha that pulses or fades.</p>
 *
 * <p>The launcher is drawn on the ghost too: a standalone launcher model is
 * posed onto the ghost's body, then drawn once with its texture and once
 * with the emissive glow texture of {@link SwarmLauncherGlowLayer}.</p>
 */
public class SwarmHologramRenderer extends EntityRenderer<SwarmHologramEntity> {

    /** One player-shaped model per arm type. */
    private final PlayerModel<SwarmHologramEntity> wide;
    private final PlayerModel<SwarmHologramEntity> slim;
    private final SwarmLauncherModel launcher;

    public SwarmHologramRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.wide = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        this.launcher = new SwarmLauncherModel(ctx.bakeLayer(SwarmLauncherModel.LAYER_LOCATION));
    }

    /** Skin (and whether the arms are slim) for an owner, with a default
     *  skin fallback while the tab list has no entry for the player. */
    private static PlayerSkin skinOf(UUID owner) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        PlayerInfo info = conn != null && owner != null ? conn.getPlayerInfo(owner) : null;
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(owner != null ? owner : FALLBACK);
    }

    private static final UUID FALLBACK = new UUID(0, 0);

    @Override
    public void render(SwarmHologramEntity e, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        PlayerSkin skin = skinOf(e.getOwnerUUID());
        PlayerModel<SwarmHologramEntity> model =
                skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        float age = e.tickCount + partialTicks;

        // -- the pulse, plus a faint digital glitch.
        int alpha = alphaFor(e, age);
        if (alpha <= 4) return;

        pose.pushPose();
        // About one tick in 11 a one-frame horizontal shift, derived
        // deterministically from entity id and tick.
        int glitch = (e.tickCount * 1103515245 + e.getId()) >>> 16;
        if (glitch % 11 == 0) {
            pose.translate(((glitch >> 4) % 2 == 0 ? 1 : -1) * 0.06, 0, 0);
        }

        // -- the player model's pose conventions: mirrored Y flip, feet at
        //    1.501 below origin, facing from the lerped body yaw.
        float bodyYaw = Mth.rotLerp(partialTicks, e.yBodyRotO, e.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);

        float headYaw = Mth.rotLerp(partialTicks, e.yHeadRotO, e.yHeadRot) - bodyYaw;
        model.young = false;
        model.setupAnim(e, 0.0F, 0.0F, age, headYaw, e.getXRot());

        // Wash the skin toward cold blue-white so it reads as a ghost rather
        // than the player's wardrobe; alpha rides the pulse.
        int color = FastColor.ARGB32.color(alpha, 150, 215, 255);
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(skin.texture()));
        model.renderToBuffer(pose, vc, 0xF000F0, OverlayTexture.NO_OVERLAY, color);

        // -- the launcher, re-rigged onto this ghost's body.
        launcher.body.copyFrom(model.body);
        VertexConsumer lvc = buffer.getBuffer(RenderType.entityTranslucent(SwarmLauncherItem.TEXTURE));
        launcher.body.render(pose, lvc, 0xF000F0, OverlayTexture.NO_OVERLAY, color);
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(SwarmLauncherGlowLayer.GLOW));
        launcher.body.render(pose, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, color);
        pose.popPose();

        super.render(e, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    /**
     * The breathing pulse. An ECHO fades linearly from 170 to nothing over
     * 14 ticks. Any other kind flickers: semi-transparent from its first
     * frame, with the pulse speeding up over its first 30 ticks.
     */
    private static int alphaFor(SwarmHologramEntity e, float age) {
        if (e.getKind() == SwarmHologramEntity.Kind.ECHO) {
            float t = age / 14.0F;
            return (int) (170 * (1.0F - Mth.clamp(t, 0.0F, 1.0F)));
        }
        // Normalized fuse (0 at spawn → 1 after 30 ticks) drives the
        // heartbeat's speed: slow at first, fast later.
        float fuse = Mth.clamp(age / 30.0F, 0.0F, 1.0F);
        float phase = age * (0.35F + fuse * 1.6F);
        float depth = 0.5F + 0.5F * Mth.sin(phase);            // 0 = dim … 1 = full
        return (int) (95 + 75 * depth);                        // 95 … 170
    }

    @Override public ResourceLocation getTextureLocation(SwarmHologramEntity e) {
        return skinOf(e.getOwnerUUID()).texture();
    }
}
