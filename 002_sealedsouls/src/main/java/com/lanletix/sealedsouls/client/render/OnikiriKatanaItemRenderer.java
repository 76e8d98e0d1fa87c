/*
 * Draws a custom item by rendering two standalone baked models looked up by their resource paths.
 * The base model is drawn with the supplied world light and an enchantment glint when the stack
 * has one. The glow model is then drawn twice at full brightness: once into a cutout buffer and
 * once into a translucent emissive buffer. Both steps share the client instance captured at
 * construction.
 */
package com.lanletix.sealedsouls.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class OnikiriKatanaItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final ModelResourceLocation BASE_MODEL = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("sealedsouls", "item/onikiri_sakura_base"));
    public static final ModelResourceLocation GLOW_MODEL = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("sealedsouls", "item/onikiri_sakura_glow"));

    private final Minecraft minecraft;

    public OnikiriKatanaItemRenderer() {
        // Calls the client singleton, so this renderer can only be built once the client instance
        // exists.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource multiBufferSource, int light, int overlay) {
        // The models are fetched on every call rather than cached, so the current model manager
        // contents are always used.
        BakedModel base = this.minecraft.getModelManager().getModel(BASE_MODEL);
        BakedModel glow = this.minecraft.getModelManager().getModel(GLOW_MODEL);

        poseStack.pushPose();

        // Only the base pass adds the glint layer, and only when the stack reports foil.
        VertexConsumer normalConsumer = ItemRenderer.getFoilBufferDirect(
                multiBufferSource, RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS), true, stack.hasFoil()
        );

        // The base pass uses the incoming light, so it darkens and brightens with its
        // surroundings.
        this.minecraft.getItemRenderer().renderModelLists(base, stack, light, overlay, poseStack, normalConsumer);

        poseStack.popPose();

        // The glow is drawn after the base, with its own balanced push and pop.
        this.renderGlow(glow, stack, poseStack, multiBufferSource, overlay);
    }

    private void renderGlow(BakedModel glow, ItemStack stack, PoseStack poseStack, MultiBufferSource multiBufferSource, int overlay) {
        poseStack.pushPose();

        VertexConsumer solidConsumer = multiBufferSource.getBuffer(
                RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS)
        );
        // Full-bright light makes the glow pass ignore world lighting.
        this.minecraft.getItemRenderer().renderModelLists(
                glow, stack, LightTexture.FULL_BRIGHT, overlay, poseStack, solidConsumer
        );

        // The same glow geometry is submitted again to an emissive translucent buffer, without a
        // glint layer.
        VertexConsumer glowConsumer = multiBufferSource.getBuffer(
                RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS)
        );
        this.minecraft.getItemRenderer().renderModelLists(
                glow, stack, LightTexture.FULL_BRIGHT, overlay, poseStack, glowConsumer
        );

        poseStack.popPose();
    }
}
