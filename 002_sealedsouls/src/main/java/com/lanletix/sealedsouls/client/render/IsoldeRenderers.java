/*
 * Client-side renderers for the Isolde boss fight: the boss and her clones, servants, orbs, wisps,
 * pillars, shards and the short-lived ice effects. The boss and clones draw the textured
 * IsoldeModel with a pulsing glow layer. Most other renderers skip textured models and instead
 * stretch vanilla ice block states into boxes through the PoseStack, using the shared helpers
 * iceBox, iceColumn and drawSpike, with tilt for seeded leans. Every render pairs each pushPose
 * with a popPose so transforms never leak into the next draw. Many draws pass the fixed light
 * value 15728880 instead of the world light they are given.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.boss.FrostWispEntity;
import com.lanletix.sealedsouls.boss.GuardianOrbEntity;
import com.lanletix.sealedsouls.boss.IceEffects;
import com.lanletix.sealedsouls.boss.IcePillarEntity;
import com.lanletix.sealedsouls.boss.IceServantEntity;
import com.lanletix.sealedsouls.boss.IceShardEntity;
import com.lanletix.sealedsouls.boss.IceVisualEntity;
import com.lanletix.sealedsouls.boss.IsoldeAnimated;
import com.lanletix.sealedsouls.boss.IsoldeCloneEntity;
import com.lanletix.sealedsouls.boss.IsoldeEntity;
import com.lanletix.sealedsouls.client.model.IsoldeMinionModels;
import com.lanletix.sealedsouls.client.model.IsoldeModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class IsoldeRenderers {

    /**
     * Only holds nested renderer classes and static helpers, so it is never instantiated.
     */
    private IsoldeRenderers() {}

    /**
     * Builds a texture path in the "sealedsouls" namespace: tex("isolde") gives
     * sealedsouls:textures/entity/isolde/isolde.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/isolde/" + name + ".png");
    }

    // --- Isolde (boss) -----------------------------------------------------------------------------

    public static final ResourceLocation ISOLDE_TEXTURE = tex("isolde");
    /**
     * Used only by the Glow layer, through RenderType.eyes.
     */
    private static final ResourceLocation ISOLDE_GLOW = tex("isolde_glow");
    /**
     * Shared by Isolde and Clone so a clone is drawn at the boss's size.
     */
    private static final float ISOLDE_SCALE = 1.5F;

    /**
     * The boss: IsoldeModel with a 0.8 shadow, a full-strength Glow layer and the freeze Cocoon
     * layer, which are drawn in the order they are added.
     */
    public static class Isolde extends MobRenderer<IsoldeEntity, IsoldeModel<IsoldeEntity>> {
        public Isolde(EntityRendererProvider.Context ctx) {
            super(ctx, new IsoldeModel<>(ctx.bakeLayer(IsoldeModel.LAYER_LOCATION)), 0.8F);
            addLayer(new Glow<>(this, false));
            addLayer(new Cocoon(this, ctx.getBlockRenderDispatcher()));
        }

        @Override
        protected void scale(IsoldeEntity entity, PoseStack poseStack, float partialTick) {
            // Applied before the model and its layers draw, so the glow and cocoon are scaled by
            // 1.5 as well.
            poseStack.scale(ISOLDE_SCALE, ISOLDE_SCALE, ISOLDE_SCALE);
        }

        @Override
        protected float getFlipDegrees(IsoldeEntity entity) {
            // Zero flip degrees means the death rotation, which multiplies this value, never tips
            // the body over.
            return 0.0F;
        }

        @Override
        public ResourceLocation getTextureLocation(IsoldeEntity entity) {
            return ISOLDE_TEXTURE;
        }
    }

    public static class Clone extends MobRenderer<IsoldeCloneEntity, IsoldeModel<IsoldeCloneEntity>> {
        public Clone(EntityRendererProvider.Context ctx) {
            // Same model as the boss, tinted with the given ARGB value, with a zero shadow radius
            // so clones cast no shadow, and a faint glow.
            super(ctx, new IsoldeModel<>(ctx.bakeLayer(IsoldeModel.LAYER_LOCATION)).tinted(0x99A8DDFF), 0.0F);
            addLayer(new Glow<>(this, true));
        }

        @Override
        protected void scale(IsoldeCloneEntity entity, PoseStack poseStack, float partialTick) {
            poseStack.scale(ISOLDE_SCALE, ISOLDE_SCALE, ISOLDE_SCALE);
        }

        @Override
        protected float getFlipDegrees(IsoldeCloneEntity entity) {
            return 0.0F;
        }

        @Override
        protected RenderType getRenderType(IsoldeCloneEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
            // Translucent so the tint fades the texture instead of solid-coloring it.
            return RenderType.entityTranslucent(ISOLDE_TEXTURE);
        }

        @Override
        public ResourceLocation getTextureLocation(IsoldeCloneEntity entity) {
            return ISOLDE_TEXTURE;
        }
    }

    /** A pulsing glow drawn over Isolde or her clones, brighter from phase 3 on. */
    private static class Glow<T extends Mob & IsoldeAnimated> extends RenderLayer<T, IsoldeModel<T>> {
        /**
         * True for clones; it halves the glow strength.
         */
        private final boolean faint;

        Glow(RenderLayerParent<T, IsoldeModel<T>> parent, boolean faint) {
            super(parent);
            this.faint = faint;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            int phase = ((IsoldeAnimated) entity).getPhase();
            // Pulses between 0.5 and 1.0, with a period of 2π / 0.15, about 42 ticks.
            float pulse = 0.75F + 0.25F * Mth.sin(ageInTicks * 0.15F);
            // Phase 3 and above lift the base from 0.7 to 1.0. For example, a clone in phase 2 at
            // peak pulse gets 0.7 × 1 × 0.5 = 0.35.
            float strength = (phase >= 3 ? 1.0F : 0.7F) * pulse * (faint ? 0.5F : 1.0F);
            int c = (int) (255 * strength);
            // With strength 0.35, c = 89, giving red 71, green 84 and blue 89 at full alpha. The
            // green and blue weights tint the glow cold.
            int color = 0xFF000000 | ((int) (c * 0.80F) << 16) | ((int) (c * 0.95F) << 8) | c;
            // The eyes render type and fixed light keep the glow at the same brightness whatever
            // the world light is.
            getParentModel().renderGlow(poseStack, buffer.getBuffer(RenderType.eyes(ISOLDE_GLOW)),
                    15728880, OverlayTexture.NO_OVERLAY, color);
        }
    }

    /** The freeze cocoon: a box of clear ice with a turned chunk of packed ice at its lower end. */
    private static class Cocoon extends RenderLayer<IsoldeEntity, IsoldeModel<IsoldeEntity>> {
        private final BlockRenderDispatcher blocks;

        Cocoon(RenderLayerParent<IsoldeEntity, IsoldeModel<IsoldeEntity>> parent, BlockRenderDispatcher blocks) {
            super(parent);
            this.blocks = blocks;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, IsoldeEntity entity,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                float headPitch) {
            int a = entity.getAnim();
            // Only these animation ids show the cocoon. For anim 16, it shows only during that
            // animation's first 48 ticks.
            boolean frozen = a == 14
                    || a == 17
                    || (a == 16 && entity.getAnimTicks(partialTick) < 48);
            if (!frozen) return;
            // Ramps over the first 6 animation ticks: 3 ticks gives 0.5, and 0 ticks is clamped up
            // to 0.1 so the box never vanishes.
            float grow = Mth.clamp(entity.getAnimTicks(partialTick) / 6.0F, 0.1F, 1.0F);

            poseStack.pushPose();
            // Scale the cocoon in over the first few ticks of the animation.
            poseStack.translate(0.0, 1.5 * (1.0F - grow), 0.0);
            // The box spans y from -0.625 to 1.5625. After scaling by grow and shifting by 1.5 ×
            // (1 − grow), its 1.5625 edge sits at 1.5 + 0.0625 × grow: 1.53 at grow 0.5 and 1.5625
            // at grow 1. That edge barely moves while the rest grows.
            poseStack.scale(1.0F, grow, 1.0F);
            int light = 15728880;
            float boxH = 2.1875F;
            float boxY = -0.625F;
            // A one-block-wide clear ice box centred on the body in x and z.
            iceBox(blocks, poseStack, buffer, clearIce(), -0.5F, boxY, -0.5F, 1.0F, boxH, 1.0F, light, OverlayTexture.NO_OVERLAY);
            // A nested pose so the 45° turn applies only to the packed-ice chunk.
            poseStack.pushPose();
            poseStack.translate(0.0, boxY, 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(45.0F));
            // A 0.75 square chunk, centred and 0.5 tall, that sits against the box's boxY face and
            // extends 0.5 beyond it.
            iceBox(blocks, poseStack, buffer, packedIce(), -0.375F, -0.5F, -0.375F, 0.75F, 0.5F, 0.75F, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            // The outer pop also undoes the grow scale and offset.
            poseStack.popPose();
        }
    }

    // --- Servant -----------------------------------------------------------------------------------

    private static final ResourceLocation SERVANT_TEXTURE = tex("ice_servant");

    public static class Servant extends HumanoidMobRenderer<IceServantEntity, HumanoidModel<IceServantEntity>> {
        public Servant(EntityRendererProvider.Context ctx) {
            // Reuses the zombie model layer, so its parts are posed with humanoid animation and
            // their pivots match the cuboid sizes IceBody uses.
            super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.ZOMBIE)), 0.5F);
            addLayer(new IceBody(this, ctx.getBlockRenderDispatcher()));
        }

        @Override
        protected RenderType getRenderType(IceServantEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
            // With no render type the base model draws nothing, but setupAnim has already posed
            // the parts and the layers still run.
            return null; // entirely the ice-body layer
        }

        @Override
        public ResourceLocation getTextureLocation(IceServantEntity entity) {
            return SERVANT_TEXTURE;
        }
    }

    /** Draws the servant's body as blocks that follow the model's posed parts. */
    private static class IceBody extends RenderLayer<IceServantEntity, HumanoidModel<IceServantEntity>> {
        private final BlockRenderDispatcher blocks;

        IceBody(RenderLayerParent<IceServantEntity, HumanoidModel<IceServantEntity>> parent, BlockRenderDispatcher blocks) {
            super(parent);
            this.blocks = blocks;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, IceServantEntity entity,
                float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                float headPitch) {
            HumanoidModel<IceServantEntity> m = getParentModel();
            // The vanilla overlay with no white flash, so the blocks take the usual hurt and death
            // tint. Unlike most renderers here, this layer keeps the world light.
            int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);
            // One box per humanoid part, sized like the vanilla zombie cuboids.
            part(m.head, packedIce(), -4, -8, -4, 8, 8, 8, poseStack, buffer, packedLight, overlay);
            // The body and legs use blue ice, and the head and arms use packed ice.
            part(m.body, blueIce(), -4, 0, -2, 8, 12, 4, poseStack, buffer, packedLight, overlay);
            // The arms differ in x because each arm's cuboid sits on the outer side of its
            // shoulder pivot: the right arm covers -3 to 1 and the left arm -1 to 3.
            part(m.rightArm, packedIce(), -3, -2, -2, 4, 12, 4, poseStack, buffer, packedLight, overlay);
            part(m.leftArm, packedIce(), -1, -2, -2, 4, 12, 4, poseStack, buffer, packedLight, overlay);
            part(m.rightLeg, blueIce(), -2, 0, -2, 4, 12, 4, poseStack, buffer, packedLight, overlay);
            part(m.leftLeg, blueIce(), -2, 0, -2, 4, 12, 4, poseStack, buffer, packedLight, overlay);
        }

        /** One ice block, in the model part's local space (model units, origin at its pivot). */
        private void part(ModelPart part, BlockState state, float x, float y, float z, float w, float h, float d,
                PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
            // A hidden model part hides its block too.
            if (!part.visible) return;
            poseStack.pushPose();
            // Applies the part's pivot and current rotation, so the block follows the animated
            // limb.
            part.translateAndRotate(poseStack);
            // Converts model units to block units by dividing by 16. For example, the body's 8 ×
            // 12 × 4 becomes 0.5 × 0.75 × 0.25.
            iceBox(blocks, poseStack, buffer, state, x / 16.0F, y / 16.0F, z / 16.0F, w / 16.0F, h / 16.0F, d / 16.0F, light, overlay);
            poseStack.popPose();
        }
    }

    // --- Guardian orb / frost wisp -------------------------------------------------------------------

    private static final ResourceLocation ORB_TEXTURE = tex("guardian_orb");

    /**
     * The model is built but never drawn: render is overridden without calling super, so the orb
     * is made entirely of blocks.
     */
    public static class Orb extends MobRenderer<GuardianOrbEntity, IsoldeMinionModels.Simple<GuardianOrbEntity>> {
        private final BlockRenderDispatcher blocks;

        public Orb(EntityRendererProvider.Context ctx) {
            super(ctx, new IsoldeMinionModels.Simple<>(ctx.bakeLayer(IsoldeMinionModels.ORB)), 0.0F);
            this.blocks = ctx.getBlockRenderDispatcher();
        }

        @Override
        public void render(GuardianOrbEntity entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            float age = entity.tickCount + partialTick;
            // The v row switches to the hurt row while hurtTime is positive, so the orb flashes
            // when hit.
            int overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0));
            // Bobs ±0.06 blocks with a period of 2π / 0.1, about 63 ticks.
            double bob = Mth.sin(age * 0.1F) * 0.06;

            poseStack.pushPose();
            poseStack.translate(0, 0.35 + bob, 0);
            // Core.
            poseStack.pushPose();
            // The core tumbles at 6° per tick about Y and 3.5° per tick about X.
            poseStack.mulPose(Axis.YP.rotationDegrees(age * 6.0F));
            poseStack.mulPose(Axis.XP.rotationDegrees(age * 3.5F));
            cube(poseStack, buffer, Blocks.PACKED_ICE.defaultBlockState(), 0.5F, overlay);
            poseStack.popPose();
            // Three orbiting slivers.
            for (int i = 0; i < 3; i++) {
                // The slivers start 120° apart and orbit at 8° per tick. At age 0 they sit at 0°,
                // 120° and 240°.
                float orbit = age * 8.0F + i * 120.0F;
                // Each sliver's wobble is phase-shifted by its index in radians, so the three
                // never bob in step.
                double wobble = Mth.sin(age * 0.15F + i) * 0.12;
                poseStack.pushPose();
                poseStack.mulPose(Axis.YP.rotationDegrees(orbit));
                // Moves out to a radius of 0.48 after the orbit rotation, so the sliver circles
                // the core.
                poseStack.translate(0.48, wobble, 0);
                // Stands the small cube on an edge.
                poseStack.mulPose(Axis.ZP.rotationDegrees(45.0F));
                cube(poseStack, buffer, Blocks.BLUE_ICE.defaultBlockState(), 0.16F, overlay);
                poseStack.popPose();
            }
            poseStack.popPose();
        }

        private void cube(PoseStack poseStack, MultiBufferSource buffer, BlockState state, float size, int overlay) {
            poseStack.pushPose();
            // Scaling first means the -0.5 translate moves half the scaled size, centring a cube
            // of side size on the current origin.
            poseStack.scale(size, size, size);
            poseStack.translate(-0.5, -0.5, -0.5);
            // Uses fixed light, not the light the orb is rendered with.
            blocks.renderSingleBlock(state, poseStack, buffer, 15728880, overlay);
            poseStack.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(GuardianOrbEntity entity) {
            return ORB_TEXTURE;
        }
    }

    /** The Frost Wisp: an outer cube of clear ice spinning in one direction around an inner
     *  blue-ice cube spinning the other way. It grows with every parry, up to twenty. */
    public static class Wisp extends MobRenderer<FrostWispEntity, IsoldeMinionModels.Simple<FrostWispEntity>> {
        private final BlockRenderDispatcher blocks;

        public Wisp(EntityRendererProvider.Context ctx) {
            super(ctx, new IsoldeMinionModels.Simple<>(ctx.bakeLayer(IsoldeMinionModels.ORB)), 0.0F);
            this.blocks = ctx.getBlockRenderDispatcher();
        }

        @Override
        public void render(FrostWispEntity entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            float age = entity.tickCount + partialTick;
            // Zero parries give 0.7. The parry count is capped at 20, giving 0.7 × 1.32 = 0.924.
            float size = 0.7F * (1.0F + 0.016F * Math.min(entity.getParries(), 20));
            int l = 15728880;
            poseStack.pushPose();
            // Lift the cubes slightly off the entity's origin.
            poseStack.translate(0, 0.35, 0);
            // Outer cube of clear ice, one way around.
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(age * 12.0F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(age * 7.0F));
            // The corner at -size/2 centres the cube on the lifted origin.
            iceBox(blocks, poseStack, buffer, clearIce(), -size / 2, -size / 2, -size / 2, size, size, size, l, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            // Inner cube of blue ice, spinning the other way.
            float inner = size * 0.5F;
            // These rotations apply to the lifted pose directly. The pop that follows discards
            // them along with the lift.
            poseStack.mulPose(Axis.YP.rotationDegrees(-age * 16.0F));
            poseStack.mulPose(Axis.XP.rotationDegrees(age * 9.0F));
            iceBox(blocks, poseStack, buffer, blueIce(), -inner / 2, -inner / 2, -inner / 2, inner, inner, inner, l, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(FrostWispEntity entity) {
            return ORB_TEXTURE;
        }
    }

    // --- Ice pillar ----------------------------------------------------------------------------------

    public static class Pillar extends EntityRenderer<IcePillarEntity> {
        private final BlockRenderDispatcher blocks;
        private static final float WIDTH = 1.6F;
        /**
         * Block units for the main blue column before grow is applied. WIDTH serves as both width
         * and depth.
         */
        private static final float HEIGHT = 4.4F;

        public Pillar(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.blocks = ctx.getBlockRenderDispatcher();
            // Set directly because a plain EntityRenderer takes no shadow size in its constructor.
            this.shadowRadius = 0.8F;
        }

        @Override
        public void render(IcePillarEntity entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            float age = entity.tickCount + partialTick;
            // Rises over the first 10 ticks, with a floor of 0.05. At age 5 grow is 0.5, so the
            // column is 2.2 tall.
            float grow = Mth.clamp(age / 10.0F, 0.05F, 1.0F);
            float h = HEIGHT * grow;

            BlockState blue = Blocks.BLUE_ICE.defaultBlockState();
            BlockState packed = Blocks.PACKED_ICE.defaultBlockState();

            // A blue column capped by packed ice, with two smaller packed-ice blocks at its base.
            box(poseStack, buffer, blue, 0, 0, 0, WIDTH, h, WIDTH, 0, light);
            // The cap sits on top of the column at y = h, turned 45°, and its height scales with
            // grow.
            box(poseStack, buffer, packed, 0, h, 0, 0.95F, 1.2F * grow, 0.95F, 45.0F, light);
            // Two smaller side blocks at the base, offset from the centre and turned 20° and -15°
            // so they do not line up.
            box(poseStack, buffer, packed, 0.85F, 0.0F, 0.3F, 0.55F, 1.8F * grow, 0.55F, 20.0F, light);
            box(poseStack, buffer, packed, -0.8F, 0.0F, -0.45F, 0.5F, 1.4F * grow, 0.5F, -15.0F, light);

            // Lets EntityRenderer handle the name tag after the blocks are drawn.
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }

        private void box(PoseStack poseStack, MultiBufferSource buffer, BlockState state,
                float x, float y, float z, float w, float h, float d, float yawDeg, int light) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
            poseStack.scale(w, h, d);
            // Unlike iceBox, this centres the block on (x, z) and keeps its bottom at y, because
            // the -0.5 is applied in scaled units after the yaw turn.
            poseStack.translate(-0.5, 0.0, -0.5);
            blocks.renderSingleBlock(state, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        @Override
        public ResourceLocation getTextureLocation(IcePillarEntity entity) {
            return PILLAR_TEXTURE;
        }
    }

    /**
     * Shared as the placeholder texture for Pillar, Visual and Beam, which draw only block states.
     */
    private static final ResourceLocation PILLAR_TEXTURE = tex("ice_pillar");

    // --- Ice block helpers ---------------------------------------------------------------------------

    private static BlockState blueIce() {
        return Blocks.BLUE_ICE.defaultBlockState();
    }

    private static BlockState packedIce() {
        return Blocks.PACKED_ICE.defaultBlockState();
    }

    private static BlockState clearIce() {
        // Plain ice, used for husks, tips and the outer cubes.
        return Blocks.ICE.defaultBlockState();
    }

    /**
     * One ice box. All coordinates are in block units relative to the current pose origin:
     * {@code x, y, z} is the box's bottom corner and {@code w, h, d} its extents. Boxes with a
     * near-zero extent are skipped.
     */
    static void iceBox(BlockRenderDispatcher blocks, PoseStack poseStack, MultiBufferSource buffer, BlockState state, float x, float y, float z, float w, float h, float d, int light, int overlay) {
        // Extents at or below 0.001 on any axis draw nothing. This covers zero and negative sizes,
        // such as a beam at age 0, and means a zero scale never reaches the pose.
        if (w <= 0.001F || h <= 0.001F || d <= 0.001F) {
            return;
        }
        poseStack.pushPose();
        // Translating before scaling keeps (x, y, z) in parent units as the corner, while the unit
        // block stretches to w × h × d.
        poseStack.translate(x, y, z);
        poseStack.scale(w, h, d);
        blocks.renderSingleBlock(state, poseStack, buffer, light, overlay);
        poseStack.popPose();
    }

    /**
     * A square column of width w, centred on the origin in x and z, starting at height y and
     * turned yawDeg about the vertical axis.
     */
    private static void iceColumn(BlockRenderDispatcher blocks, PoseStack poseStack, MultiBufferSource buffer,
            BlockState state, float y, float w, float h, float yawDeg, int light) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
        iceBox(blocks, poseStack, buffer, state, -w / 2.0F, y, -w / 2.0F, w, h, w, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    // --- Ice shard ---------------------------------------------------------------------------------

    private static final ResourceLocation SHARD_TEXTURE = tex("ice_shard");

    public static class Shard extends EntityRenderer<IceShardEntity> {
        private final BlockRenderDispatcher blocks;

        public Shard(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.blocks = ctx.getBlockRenderDispatcher();
        }

        @Override
        public void render(IceShardEntity entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            poseStack.pushPose();
            poseStack.translate(0, 0.15, 0);
            poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
            poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
            poseStack.mulPose(Axis.ZP.rotationDegrees((entity.tickCount + partialTick) * 20.0F));

            int light2 = 15728880;
            iceBox(blocks, poseStack, buffer, blueIce(), -0.07F, -0.07F, -0.35F, 0.14F, 0.14F, 0.6F, light2, OverlayTexture.NO_OVERLAY);
            iceBox(blocks, poseStack, buffer, packedIce(), -0.045F, -0.045F, 0.25F, 0.09F, 0.09F, 0.32F, light2, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }

        @Override
        public ResourceLocation getTextureLocation(IceShardEntity entity) {
            return SHARD_TEXTURE;
        }
    }

    // --- Phantom ice visuals ----------------------------------------------------------------------

    /**
     * A compact crystal spike: a blue column carrying a narrower block of packed ice turned 45
     * degrees, capped by a clear tip. {@code pointDown} flips it so the tip hangs below the anchor
     * (the icicle). All vertical values are block units relative to the current pose origin; the
     * pose should treat y=0 as the spike's attachment.
     */
    private static void drawSpike(BlockRenderDispatcher blocks, PoseStack poseStack, MultiBufferSource buffer,
            float scale, float tiltX, float tiltZ, boolean pointDown) {
        // Uses fixed light, so every spike variant ignores world light.
        int light = 15728880;
        poseStack.pushPose();
        // The tilts are applied before the scale, so the lean angle does not depend on the spike's
        // size.
        poseStack.mulPose(Axis.XP.rotationDegrees(tiltX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(tiltZ));
        poseStack.scale(scale, scale, scale);
        if (pointDown) {
            // Flipping 180° about X makes the spike extend toward negative y from its anchor.
            poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
        }
        // The three parts stack to 2.4 units: blue from 0 to 1 (width 0.64), packed from 1 to 1.8
        // (width 0.44, turned), and clear from 1.8 to 2.4 (width 0.2). The total is multiplied by
        // the scale.
        iceColumn(blocks, poseStack, buffer, blueIce(), 0.0F, 0.64F, 1.0F, 0.0F, light);
        iceColumn(blocks, poseStack, buffer, packedIce(), 1.0F, 0.44F, 0.8F, 45.0F, light);
        iceColumn(blocks, poseStack, buffer, clearIce(), 1.8F, 0.2F, 0.6F, 0.0F, light);
        poseStack.popPose();
    }

    /** A lean in [-max, max] derived from a seed: deterministic yet varied, no random source. */
    private static float tilt(int seed, float max) {
        // The multiply wraps on int overflow. The >>> 16 then keeps a non-negative 0 to 65535
        // value, and % 1000 reduces it to 0 to 999.
        int h = seed * 1103515245 + 12345;
        // Maps 0 to 999 onto [-max, max). For example, seed 0 gives h = 12345, then 0 after the
        // shift, and so -max.
        return (((h >>> 16) % 1000) / 1000.0F - 0.5F) * 2.0F * max;
    }

    /**
     * A base for block-only effect renderers: it supplies the block dispatcher and a placeholder
     * texture.
     */
    private abstract static class Visual<T extends IceVisualEntity> extends EntityRenderer<T> {
        protected final BlockRenderDispatcher blocks;

        Visual(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.blocks = ctx.getBlockRenderDispatcher();
        }

        @Override
        public ResourceLocation getTextureLocation(T entity) {
            return PILLAR_TEXTURE; // unused by the block renderers
        }
    }

    /** A single spike rising from the ground, grown in over a few ticks and sinking away at the end. */
    public static class Spike extends Visual<IceEffects.Spike> {
        public Spike(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(IceEffects.Spike entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            float age = entity.tickCount + partialTick;
            // The life is at least 1, so an unset life still lets the sink maths run.
            int life = Math.max(1, entity.getLife());
            // Rises over the first 3 ticks.
            float grow = Math.min(1.0F, age / 3.0F);
            // Sinks over the final 5 ticks of life. With life 20 at age 17.5, sink is 0.5 and the
            // spike is half height.
            float sink = Math.max(0.0F, (age - (life - 5)) / 5.0F);
            // Once sink passes 1, the product turns negative, so the height is held at 0.05.
            float h = Math.max(0.05F, grow * (1.0F - sink));
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
            // This y-scale is applied outside drawSpike, so it squashes the already tilted spike
            // along world up.
            poseStack.scale(1.0F, h, 1.0F);
            // Leans of up to 14° are seeded from the entity id, so a spike keeps the same lean
            // every frame. Seeds id and id × 7 give the two axes different leans.
            drawSpike(blocks, poseStack, buffer, 0.45F * entity.getScale(), tilt(entity.getId(), 14.0F), tilt(entity.getId() * 7, 14.0F), false);
            poseStack.popPose();
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }
    }

    /** A hanging spike, falling while it has motion. */
    public static class Icicle extends Visual<IceEffects.Icicle> {
        public Icicle(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(IceEffects.Icicle entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            poseStack.pushPose();
            // Offset by the current vertical motion for the partial tick.
            poseStack.translate(0, entity.getDeltaMovement().y * partialTick, 0);
            poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
            // Raise the anchor so the flipped spike hangs below it.
            poseStack.translate(0, 0.84, 0);
            drawSpike(blocks, poseStack, buffer, 0.35F, 0.0F, 0.0F, true);
            poseStack.popPose();
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }
    }

    /** A ring of spikes around the entity, leaving one gap open. */
    public static class Ring extends Visual<IceEffects.Ring> {
        public Ring(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(IceEffects.Ring entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            double r = entity.radiusAt(partialTick);
            // Spaces spikes about 0.7 blocks apart around the circle, with at least 6. At radius
            // 3, 2π × 3 / 0.7 ≈ 26.9, which gives 26.
            int count = Math.max(6, (int) (2.0 * Math.PI * r / 0.7));
            double gap = entity.getGap();
            double half = entity.getGapWidth() / 2.0;
            float appear = Math.min(1.0F, (entity.tickCount + partialTick) / 4.0F);
            for (int k = 0; k < count; k++) {
                double a = (2.0 * Math.PI * k) / count;
                // The angular distance to the gap, folded into [0, π] by the next line. With 26
                // spikes, gap 0 and width 0.5, spikes 0, 1 (0.24 rad) and 25 (6.04, folded to
                // 0.24) are skipped.
                double d = Math.abs(a - gap) % (2.0 * Math.PI);
                if (d > Math.PI) d = 2.0 * Math.PI - d;
                if (d < half) continue; // the gap, for the player to stand in
                poseStack.pushPose();
                poseStack.translate(Math.cos(a) * r, 0, Math.sin(a) * r);
                // Spikes rise over the first 4 ticks.
                poseStack.scale(1.0F, appear, 1.0F);
                // Leans of up to 18° are seeded from the index k, so a slot keeps its lean as the
                // ring expands.
                drawSpike(blocks, poseStack, buffer, 0.32F, tilt(k, 18.0F), tilt(k * 13, 18.0F), false);
                poseStack.popPose();
            }
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }

        @Override
        public boolean shouldRender(IceEffects.Ring entity, Frustum frustum,
                double x, double y, double z) {
            // The ring is far wider than its own bounding box once it expands.
            return true;
        }
    }

    /** The beam of ice: a core of blue ice cube by cube, with a clear husk around it. */
    public static class Beam extends EntityRenderer<IceEffects.Beam> {
        private final BlockRenderDispatcher blocks;

        public Beam(EntityRendererProvider.Context ctx) {
            super(ctx);
            this.blocks = ctx.getBlockRenderDispatcher();
        }

        @Override
        public void render(IceEffects.Beam entity, float yaw, float partialTick, PoseStack poseStack,
                MultiBufferSource buffer, int light) {
            float age = entity.tickCount + partialTick;
            // Flickers between 0.85 and 1.15 times the width, and ramps up from 0 over the first 3
            // ticks.
            float flicker = 1.0F + 0.15F * Mth.sin(age * 1.3F);
            float width = flicker * Math.min(1.0F, age / 3.0F);
            float length = entity.getLength();
            // At full width the core is 0.24 and the husk 0.5, so the clear husk encloses the blue
            // core.
            float core = 0.24F * width;
            float husk = 0.5F * width;
            int l = 15728880;
            poseStack.pushPose();
            // Yaw uses rotLerp so the turn takes the short way across the ±180° wrap. Pitch is
            // negated the same way Shard does it.
            poseStack.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
            poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
            // One segment per block of length, with the last one trimmed. A length of 3.4 gives 1,
            // 1, 1 and 0.4. A length of 0 draws nothing.
            for (float z = 0.0F; z < length; z += 1.0F) {
                float seg = Math.min(1.0F, length - z);
                iceBox(blocks, poseStack, buffer, blueIce(), -core / 2, -core / 2, z, core, core, seg, l, OverlayTexture.NO_OVERLAY);
                iceBox(blocks, poseStack, buffer, clearIce(), -husk / 2, -husk / 2, z, husk, husk, seg, l, OverlayTexture.NO_OVERLAY);
            }
            poseStack.popPose();
            // Lets EntityRenderer handle the name tag after the beam is drawn.
            super.render(entity, yaw, partialTick, poseStack, buffer, light);
        }

        @Override
        public boolean shouldRender(IceEffects.Beam entity, Frustum frustum,
                double x, double y, double z) {
            // The beam reaches well past its own bounding box.
            return true;
        }

        @Override
        public ResourceLocation getTextureLocation(IceEffects.Beam entity) {
            // A placeholder only: this renderer draws block states, not a texture.
            return PILLAR_TEXTURE;
        }
    }
}
