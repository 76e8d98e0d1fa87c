package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.client.model.SwarmLauncherModel;
import com.lanletix.sealedsouls.weapon.SwarmLauncherItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Emissive swarm-launcher glow on the player's chest
 * ({@code RenderType.entityTranslucentEmissive}, full brightness).
 * Only draws while the chest slot actually holds a launcher.
 */
public class SwarmLauncherGlowLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("sealedsouls",
                    "textures/entity/swarm_launcher_glow.png");

    /** This layer's own instance of the launcher model. */
    private final SwarmLauncherModel launcher;

    public SwarmLauncherGlowLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                  EntityModelSet models) {
        super(parent);
        this.launcher = new SwarmLauncherModel(models.bakeLayer(SwarmLauncherModel.LAYER_LOCATION));
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        if (!SwarmLauncherItem.isLauncher(chest)) return;
        // The model's loaded state mirrors the item's ammo.
        launcher.setLoaded(SwarmLauncherItem.getAmmo(chest), 16);
        // Follow the parent's posed model every frame instead of welding the
        // launcher to a rest pose.
        launcher.body.copyFrom(getParentModel().body);
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucentEmissive(GLOW));
        launcher.body.render(pose, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }
}
