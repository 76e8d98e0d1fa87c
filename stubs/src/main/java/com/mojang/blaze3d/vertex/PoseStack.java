// Stand-in for Blaze3D: a real matrix stack (joml)
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) {
        Pose p = poseStack.getLast();
        p.pose.translate(x, y, z);
    }

    public void translate(Vector3f v) { translate(v.x, v.y, v.z); }

    public void scale(float x, float y, float z) {
        Pose p = poseStack.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1);
        } else {
            float ix = 1f / x, iy = 1f / y, iz = 1f / z;
            float c = (float) Math.cbrt(ix * iy * iz);
            p.normal.scale(c * ix, c * iy, c * iz);
        }
    }

    public void mulPose(Quaternionf q) {
        Pose p = poseStack.getLast();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        Pose p = poseStack.getLast();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public void pushPose() {
        Pose p = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        // Throws here when only the base pose is left; Minecraft's popPose removes it without this
        // check.
        if (poseStack.size() <= 1) throw new IllegalStateException("popPose on an empty PoseStack");
        poseStack.removeLast();
    }

    public Pose last() { return poseStack.getLast(); }

    public boolean clear() { return poseStack.size() == 1; }

    public void setIdentity() {
        Pose p = poseStack.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public void mulPoseMatrix(Matrix4f m) { poseStack.getLast().pose.mul(m); }

    /**
     * Leaves the normal matrix unchanged here, while Minecraft's mulPose also updates it.
     */
    public void mulPose(Matrix4f m) { mulPoseMatrix(m); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out);
        }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
