// Stand-in for Minecraft 1.21.1: animation channel (target + keyframes)
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

/**
 * Only LINEAR interpolates here.
 */
public record AnimationChannel(Target target, Keyframe... keyframes) {

    public interface Target {
        void apply(ModelPart part, Vector3f value);
    }

    public interface Interpolation {
        Vector3f apply(Vector3f out, float alpha, Keyframe[] keyframes, int prev, int next, float scale);
    }

    public static class Targets {
        public static final Target POSITION = ModelPart::offsetPos;
        public static final Target ROTATION = ModelPart::offsetRotation;
        public static final Target SCALE = ModelPart::offsetScale;
    }

    public static class Interpolations {
        public static final Interpolation LINEAR = (out, alpha, kf, prev, next, scale) -> {
            Vector3f a = kf[prev].target();
            Vector3f b = kf[next].target();
            return a.lerp(b, alpha, out).mul(scale);
        };
        /**
         * This stub's Catmull-Rom is plain linear interpolation, unlike Minecraft, which fits a
         * spline through the neighbouring keyframes.
         */
        public static final Interpolation CATMULLROM = LINEAR;
    }
}
