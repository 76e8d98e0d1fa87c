package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.entity.GravityBlobEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders {@link GravityBlobEntity} procedurally: a lumpy dark-violet sphere inside a faint
 * shell. The {@link GravityBlobEntity#getShapeSeed() shape seed} fixes each blob's lumps, which
 * wobble over time; the blob stretches along its {@link GravityBlobEntity#getVelocityVec()
 * velocity} and rolls around it. Fragments are drawn smaller and paler.
 */
public class GravityBlobRenderer extends EntityRenderer<GravityBlobEntity> {
    /** Sphere resolution: latitude rings and longitude segments. */
    private static final int LAT = 6;
    private static final int LON = 10;
    private static final float BLOB_RADIUS = 0.36f;
    private static final float FRAGMENT_RADIUS = 0.22f;
    /** How far a lump may push the surface in or out, as a share of the radius. */
    private static final float LUMP = 0.25f;

    public GravityBlobRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(GravityBlobEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The entity's origin is at the bottom centre of its bounding box.
        poseStack.translate(0, entity.getBbHeight() / 2.0, 0);

        float age = entity.tickCount + partialTicks;
        Vec3 vel = entity.getVelocityVec();
        double speed = vel.length();
        if (speed > 1.0E-4) {
            // Face +Z along the flight and stretch that way with speed.
            double horizontal = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
            poseStack.mulPose(Axis.YP.rotationDegrees((float) (Mth.atan2(vel.x, vel.z) * Mth.RAD_TO_DEG)));
            poseStack.mulPose(Axis.XP.rotationDegrees((float) (Mth.atan2(-vel.y, horizontal) * Mth.RAD_TO_DEG)));
            poseStack.scale(1.0f, 1.0f, 1.0f + (float) Math.min(0.6, speed * 0.8));
        }
        poseStack.mulPose(Axis.ZP.rotationDegrees(age * 6.0f));

        boolean fragment = entity.isFragment();
        float radius = fragment ? FRAGMENT_RADIUS : BLOB_RADIUS;
        long seed = entity.getShapeSeed();
        VertexConsumer vc = buffer.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = poseStack.last().pose();
        // Core, then a faint, slower-wobbling shell around it.
        if (fragment) {
            drawBlob(vc, matrix, seed, age, radius, 96, 60, 150, 230);
        } else {
            drawBlob(vc, matrix, seed, age, radius, 58, 24, 96, 235);
        }
        drawBlob(vc, matrix, ~seed, age * 0.6f, radius * 1.35f, 150, 110, 240, 70);

        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /** A lat/long sphere whose radius is pushed in and out per vertex by the seed, wobbling with {@code time}. */
    private static void drawBlob(VertexConsumer vc, Matrix4f matrix, long seed, float time, float radius,
                                 int r, int g, int b, int a) {
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                vertex(vc, matrix, seed, time, radius, i, j, r, g, b, a);
                vertex(vc, matrix, seed, time, radius, i + 1, j, r, g, b, a);
                vertex(vc, matrix, seed, time, radius, i + 1, j + 1, r, g, b, a);
                vertex(vc, matrix, seed, time, radius, i, j + 1, r, g, b, a);
            }
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f matrix, long seed, float time, float radius,
                               int lat, int lon, int r, int g, int b, int a) {
        // The poles are one point each, whatever the longitude.
        int l = (lat == 0 || lat == LAT) ? 0 : lon % LON;
        float lump = lump(seed, lat, l);
        float rr = radius * (1.0f + LUMP * lump + 0.08f * Mth.sin(time * 0.3f + lump * 6.0f));
        float theta = Mth.PI * lat / LAT;
        float phi = Mth.TWO_PI * lon / LON;
        float x = Mth.sin(theta) * Mth.cos(phi) * rr;
        float y = Mth.cos(theta) * rr;
        float z = Mth.sin(theta) * Mth.sin(phi) * rr;
        vc.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    /** A deterministic value in [-1, 1] for one grid vertex of one seed. */
    private static float lump(long seed, int lat, int lon) {
        long h = seed * 6364136223846793005L + lat * 1442695040888963407L + lon * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return ((h >>> 40) % 2001L) / 1000.0f - 1.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(GravityBlobEntity entity) {
        return MissingTextureAtlasSprite.getLocation();
    }
}
