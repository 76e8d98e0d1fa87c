package com.lanletix.sealedsouls.client.model;

import com.lanletix.sealedsouls.boss.IsoldeAnimated;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Isolde, the ice boss, and her clones: a hovering figure with a crown, a flared skirt in place of
 * legs and a halo behind the head.
 *
 * <p>The pose comes from the synced animation id of {@link IsoldeAnimated}: every clip is a pose
 * laid over the idle breathing, faded in and out over a few ticks at the ends of the clip's
 * {@link IsoldeAnimated#ANIM_LENGTH length}. Dormant and the start of the intro hold the frozen,
 * curled pose the cocoon layer draws its ice around.</p>
 */
public class IsoldeModel<T extends Mob & IsoldeAnimated> extends HierarchicalModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "isolde"), "main");

    /** Ticks a clip takes to blend in from, and back out to, the idle pose. */
    private static final float BLEND_TICKS = 5.0F;

    // The intro's beats, as IsoldeEntity plays them: shatter, halo, slam.
    private static final float INTRO_SHATTER = 48.0F;
    private static final float INTRO_HALO = 88.0F;
    private static final float INTRO_SLAM = 128.0F;

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart halo;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart skirt;

    /** ARGB multiplied into every draw; -1 leaves the texture as it is. */
    private final int tint;
    /** Partial tick of the frame being posed, for {@link IsoldeAnimated#getAnimTicks}. */
    private float partialTick;

    public IsoldeModel(ModelPart root) {
        this(root, -1);
    }

    private IsoldeModel(ModelPart root, int tint) {
        this.root = root;
        this.tint = tint;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.halo = head.getChild("halo");
        this.rightArm = body.getChild("right_arm");
        this.leftArm = body.getChild("left_arm");
        this.skirt = root.getChild("skirt");
    }

    /**
     * The same parts with an ARGB tint multiplied into every draw (the clones' pale, see-through
     * look). Generic so that it can follow a diamond constructor and still type to the renderer's entity.
     */
    public <E extends Mob & IsoldeAnimated> IsoldeModel<E> tinted(int argb) {
        return new IsoldeModel<>(root, argb);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();

        // Torso, pivoting at the waist.
        PartDefinition body = parts.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4.0F, -11.0F, -2.0F, 8.0F, 11.0F, 4.0F), PartPose.offset(0.0F, 11.0F, 0.0F));
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                // Hair falling down the back.
                .texOffs(32, 0)
                .addBox(-4.5F, -8.5F, 2.0F, 9.0F, 12.0F, 2.5F), PartPose.offset(0.0F, -11.0F, 0.0F));
        head.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-4.5F, -10.0F, -4.5F, 9.0F, 2.0F, 9.0F)
                .texOffs(36, 48)
                .addBox(-1.0F, -13.0F, -4.5F, 2.0F, 3.0F, 1.0F)
                .addBox(-3.5F, -12.0F, -4.5F, 1.0F, 2.0F, 1.0F)
                .addBox(2.5F, -12.0F, -4.5F, 1.0F, 2.0F, 1.0F), PartPose.ZERO);
        // A square ring of ice behind the head.
        head.addOrReplaceChild("halo", CubeListBuilder.create().texOffs(44, 48)
                .addBox(-6.0F, -6.0F, 0.0F, 12.0F, 1.0F, 1.0F)
                .addBox(-6.0F, 5.0F, 0.0F, 12.0F, 1.0F, 1.0F)
                .addBox(-6.0F, -5.0F, 0.0F, 1.0F, 10.0F, 1.0F)
                .addBox(5.0F, -5.0F, 0.0F, 1.0F, 10.0F, 1.0F), PartPose.offset(0.0F, -5.0F, 5.5F));
        body.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-2.0F, -1.0F, -1.5F, 3.0F, 12.0F, 3.0F), PartPose.offset(-5.0F, -9.0F, 0.0F));
        body.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1.0F, -1.0F, -1.5F, 3.0F, 12.0F, 3.0F), PartPose.offset(5.0F, -9.0F, 0.0F));

        // The flared skirt stands in for legs, from the waist to the hem.
        parts.addOrReplaceChild("skirt", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-5.0F, 0.0F, -3.0F, 10.0F, 6.0F, 6.0F)
                .texOffs(32, 32)
                .addBox(-6.0F, 6.0F, -4.0F, 12.0F, 7.0F, 8.0F), PartPose.offset(0.0F, 11.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        this.partialTick = partialTick;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        root.getAllParts().forEach(ModelPart::resetPose);
        int anim = entity.getAnim();
        float t = entity.getAnimTicks(partialTick);
        int length = IsoldeAnimated.lengthOf(anim);
        float p = length > 0 ? Mth.clamp(t / length, 0.0F, 1.0F) : 0.0F;
        // Weight of the clip's pose against the idle one.
        float w = length > 0
                ? Math.min(ease(t / BLEND_TICKS), ease((length - t) / BLEND_TICKS))
                : 1.0F;

        boolean frozen = anim == IsoldeAnimated.ANIM_DORMANT
                || (anim == IsoldeAnimated.ANIM_INTRO && t < INTRO_SHATTER);
        if (!frozen) {
            idle(ageInTicks);
            head.yRot += netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot += headPitch * Mth.DEG_TO_RAD;
        }
        halo.visible = !(anim == IsoldeAnimated.ANIM_DORMANT
                || (anim == IsoldeAnimated.ANIM_INTRO && t < INTRO_HALO));

        switch (anim) {
            case IsoldeAnimated.ANIM_SPEARS -> {
                // Draw back high, then hurl forward.
                float thr = ease((p - 0.45F) / 0.25F);
                rot(rightArm, w, Mth.lerp(thr, -165.0F, -70.0F), 0.0F, 10.0F);
                rot(leftArm, w, -20.0F, 0.0F, -25.0F);
                rot(body, w, 0.0F, Mth.lerp(thr, -20.0F, 15.0F), 0.0F);
            }
            case IsoldeAnimated.ANIM_CIRCLE -> {
                rot(rightArm, w, 0.0F, 0.0F, 80.0F);
                rot(leftArm, w, 0.0F, 0.0F, -80.0F);
                rot(body, 1.0F, 0.0F, 360.0F * ease(p), 0.0F);
            }
            case IsoldeAnimated.ANIM_PATH -> {
                rot(rightArm, w, -75.0F, -10.0F, 0.0F);
                rot(leftArm, w, 25.0F, 0.0F, -15.0F);
                rot(body, w, 10.0F, -15.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_REPULSE -> {
                float push = ease(p / 0.35F);
                rot(rightArm, w, -90.0F * push, 0.0F, 15.0F);
                rot(leftArm, w, -90.0F * push, 0.0F, -15.0F);
                rot(body, w, -8.0F * push, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_SUMMON -> {
                rot(rightArm, w, -160.0F, 0.0F, 25.0F);
                rot(leftArm, w, -160.0F, 0.0F, -25.0F);
                rot(head, w, -20.0F, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_RISE -> risen(w);
            case IsoldeAnimated.ANIM_WINTER_CHARGE -> {
                float shake = Mth.sin(ageInTicks * 2.1F) * 3.0F * p;
                rot(rightArm, w, -170.0F + shake, -20.0F, 0.0F);
                rot(leftArm, w, -170.0F - shake, 20.0F, 0.0F);
                rot(head, w, 12.0F, 0.0F, 0.0F);
                rot(body, w, 6.0F * p, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_WINTER_RELEASE -> {
                float fling = ease(p / 0.3F);
                rot(rightArm, w, -20.0F, 0.0F, Mth.lerp(fling, 10.0F, 105.0F));
                rot(leftArm, w, -20.0F, 0.0F, Mth.lerp(fling, -10.0F, -105.0F));
                rot(body, w, -15.0F * fling, 0.0F, 0.0F);
                rot(head, w, -20.0F * fling, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_STUNNED -> {
                float sway = Mth.sin(ageInTicks * 0.3F) * 6.0F;
                rot(body, w, 25.0F, 0.0F, sway);
                rot(head, w, 35.0F, 0.0F, 0.0F);
                rot(rightArm, w, -15.0F, 0.0F, 5.0F);
                rot(leftArm, w, -15.0F, 0.0F, -5.0F);
            }
            case IsoldeAnimated.ANIM_STORM -> {
                float sway = Mth.sin(t * 0.2F);
                rot(rightArm, w, -150.0F, 0.0F, 20.0F + sway * 10.0F);
                rot(leftArm, w, -150.0F, 0.0F, -20.0F + sway * 10.0F);
                rot(body, w, 0.0F, sway * 25.0F, 0.0F);
                rot(head, w, -15.0F, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_RAIN -> {
                rot(rightArm, w, -175.0F, 0.0F, 5.0F);
                rot(leftArm, w, 0.0F, 0.0F, -30.0F);
                rot(head, w, -25.0F, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_RING -> {
                rot(rightArm, w, 0.0F, 0.0F, 90.0F);
                rot(leftArm, w, 0.0F, 0.0F, -90.0F);
                rot(body, w, 0.0F, Mth.lerp(ease(p), -60.0F, 60.0F), 0.0F);
            }
            case IsoldeAnimated.ANIM_BEAM -> {
                float shake = Mth.sin(ageInTicks * 1.7F) * 2.0F;
                rot(rightArm, w, -90.0F + shake, 15.0F, 0.0F);
                rot(leftArm, w, -90.0F - shake, -15.0F, 0.0F);
                rot(body, w, 5.0F, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_COCOON, IsoldeAnimated.ANIM_DORMANT -> curled(w);
            case IsoldeAnimated.ANIM_WISPS -> {
                rot(rightArm, w, -50.0F, 0.0F, 35.0F);
                rot(leftArm, w, -50.0F, 0.0F, -35.0F);
                rot(head, w, 10.0F, 0.0F, 0.0F);
            }
            case IsoldeAnimated.ANIM_INTRO -> intro(t, length);
            default -> { }
        }
    }

    /** The intro: frozen until the shatter, then unfurls, raises her arms to the halo and slams them down. */
    private void intro(float t, int length) {
        if (t < INTRO_SHATTER) {
            curled(1.0F);
        } else if (t < INTRO_HALO) {
            float u = ease((t - INTRO_SHATTER) / 20.0F);
            curled(1.0F - u);
            risen(u);
        } else if (t < INTRO_SLAM) {
            float u = ease((t - INTRO_HALO) / 10.0F);
            risen(1.0F - u);
            rot(rightArm, u, -165.0F, 0.0F, 20.0F);
            rot(leftArm, u, -165.0F, 0.0F, -20.0F);
            rot(head, u, -20.0F, 0.0F, 0.0F);
        } else {
            // The slam, settling back to idle by the end of the clip.
            float u = ease((t - INTRO_SLAM) / 4.0F);
            float out = ease((length - t) / 12.0F);
            rot(rightArm, out, Mth.lerp(u, -165.0F, -35.0F), 0.0F, Mth.lerp(u, 20.0F, 45.0F));
            rot(leftArm, out, Mth.lerp(u, -165.0F, -35.0F), 0.0F, Mth.lerp(u, -20.0F, -45.0F));
            rot(body, out, 15.0F * u, 0.0F, 0.0F);
        }
    }

    /** Frozen in ice: hunched, head bowed, arms crossed over the chest. */
    private void curled(float w) {
        rot(body, w, 20.0F, 0.0F, 0.0F);
        rot(head, w, 30.0F, 0.0F, 0.0F);
        rot(rightArm, w, -75.0F, -35.0F, 0.0F);
        rot(leftArm, w, -75.0F, 35.0F, 0.0F);
    }

    /** Rising: leaning back, arms spread wide and upward. */
    private void risen(float w) {
        rot(body, w, -10.0F, 0.0F, 0.0F);
        rot(head, w, -15.0F, 0.0F, 0.0F);
        rot(rightArm, w, 0.0F, 0.0F, 110.0F);
        rot(leftArm, w, 0.0F, 0.0F, -110.0F);
    }

    /** Breathing, drifting arms and a swaying hem. */
    private void idle(float age) {
        float breath = Mth.sin(age * 0.08F);
        body.xRot += breath * 0.03F;
        rightArm.zRot += 0.12F + breath * 0.05F;
        leftArm.zRot -= 0.12F + breath * 0.05F;
        rightArm.xRot += Mth.sin(age * 0.06F) * 0.06F;
        leftArm.xRot -= Mth.sin(age * 0.06F) * 0.06F;
        skirt.yRot += Mth.sin(age * 0.05F) * 0.05F;
        skirt.xRot += Mth.cos(age * 0.07F) * 0.03F;
    }

    /** Adds {@code w} times the given rotation, in degrees, to a part. */
    private static void rot(ModelPart part, float w, float xDeg, float yDeg, float zDeg) {
        part.xRot += w * xDeg * Mth.DEG_TO_RAD;
        part.yRot += w * yDeg * Mth.DEG_TO_RAD;
        part.zRot += w * zDeg * Mth.DEG_TO_RAD;
    }

    /** Smoothstep of a clamped 0..1 progress. */
    private static float ease(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(poseStack, buffer, light, overlay, tint == -1 ? color : FastColor.ARGB32.multiply(color, tint));
    }

    /** Draws the posed model again for the emissive glow pass, with the glow's own color. */
    public void renderGlow(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(poseStack, buffer, light, overlay, color);
    }

    @Override
    public ModelPart root() {
        return root;
    }
}
