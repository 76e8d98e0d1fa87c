// Stand-in for Minecraft 1.21.1: applies keyframe animations to a model's parts
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public class KeyframeAnimations {
    public static void animate(HierarchicalModel<?> model, AnimationDefinition def, long elapsedMillis, float scale,
                               Vector3f cache) {
        float seconds = elapsedMillis / 1000.0F;
        if (def.looping() && def.lengthInSeconds() > 0) seconds = seconds % def.lengthInSeconds();
        for (Map.Entry<String, List<AnimationChannel>> e : def.boneAnimations().entrySet()) {
            Optional<ModelPart> part = model.getAnyDescendantWithName(e.getKey());
            if (part.isEmpty()) continue;
            for (AnimationChannel ch : e.getValue()) {
                Keyframe[] kf = ch.keyframes();
                if (kf.length == 0) continue;
                int prev = 0;
                for (int i = 0; i < kf.length; i++) if (kf[i].timestamp() <= seconds) prev = i;
                int next = Math.min(kf.length - 1, prev + 1);
                float span = kf[next].timestamp() - kf[prev].timestamp();
                float alpha = span > 0 ? Math.max(0, Math.min(1, (seconds - kf[prev].timestamp()) / span)) : 0F;
                kf[next].interpolation().apply(cache, alpha, kf, prev, next, scale);
                ch.target().apply(part.get(), cache);
            }
        }
    }

    public static Vector3f posVec(float x, float y, float z) { return new Vector3f(x, -y, z); }

    public static Vector3f degreeVec(float x, float y, float z) {
        float r = (float) Math.PI / 180F;
        return new Vector3f(x * r, y * r, z * r);
    }

    public static Vector3f scaleVec(double x, double y, double z) {
        return new Vector3f((float) (x - 1.0), (float) (y - 1.0), (float) (z - 1.0));
    }
}
