package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * The trader NPC as a player figure. Its configured skin name is a player name: while that player
 * is on the client tab list the NPC wears their skin and arm type, otherwise a default skin picked
 * from the NPC's own UUID. The name tag is the vanilla one (the NPC mirrors its settings onto its
 * custom name).
 */
public class TraderNpcRenderer extends MobRenderer<TraderNpcEntity, PlayerModel<TraderNpcEntity>> {

    /** One player-shaped model per arm type. */
    private final PlayerModel<TraderNpcEntity> wide;
    private final PlayerModel<TraderNpcEntity> slim;

    public TraderNpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.wide = this.model;
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    /** The skin of the named player, or a default skin for this NPC. */
    private static PlayerSkin skinOf(TraderNpcEntity npc) {
        String name = npc.getSkinName();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        PlayerInfo info = conn != null && !name.isEmpty() ? conn.getPlayerInfo(name) : null;
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(npc.getUUID());
    }

    @Override
    public void render(TraderNpcEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        this.model = skinOf(entity).model() == PlayerSkin.Model.SLIM ? slim : wide;
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected void scale(TraderNpcEntity entity, PoseStack poseStack, float partialTick) {
        // Player size.
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }

    @Override
    public ResourceLocation getTextureLocation(TraderNpcEntity entity) {
        return skinOf(entity).texture();
    }
}
