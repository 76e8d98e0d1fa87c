/*
 * Defines one looping 3.5-second rotation clip in which two bones spin on all three axes in
 * opposite directions. Each bone has fifteen keyframes spaced 0.25 seconds apart with linear
 * interpolation, so the rotation grows steadily between keys. Every value in the "bone" channel is
 * the exact negation of the matching "bone2" value, which makes the two parts counter-rotate. X
 * and Y share a sign while Z takes the opposite one, so each bone tumbles diagonally rather than
 * turning about a single axis.
 */
package com.lanletix.sealedsouls.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Storm orb fly animation (bone/bone2 mirror keyframes).
 */
public class StormOrbAnimation {
    /**
     * Steps between keys alternate between 22.5 and 27.5 degrees (0, 22.5, 50, 72.5, 100),
     * averaging 100 degrees per second. For example, at 1.6 seconds, interpolating between 150 and
     * 172.5 gives 150 + 0.4 × 22.5 = 159 degrees on X and Y for bone2, and -159 on Z. The length
     * of 3.5 equals the last keyframe time, so the 350-degree pose is reached exactly at the loop
     * point, and the clip then restarts from the zero keyframe. Channels are looked up by bone
     * name in the model, so renaming a model part requires renaming its key here.
     */
    public static final AnimationDefinition FLY = AnimationDefinition.Builder.withLength(3.5F).looping()
            .addAnimation("bone2", new AnimationChannel(AnimationChannel.Targets.ROTATION,
                    new Keyframe(0.0F, KeyframeAnimations.degreeVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.25F, KeyframeAnimations.degreeVec(22.5F, 22.5F, -22.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.5F, KeyframeAnimations.degreeVec(50.0F, 50.0F, -50.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.75F, KeyframeAnimations.degreeVec(72.5F, 72.5F, -72.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.0F, KeyframeAnimations.degreeVec(100.0F, 100.0F, -100.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.25F, KeyframeAnimations.degreeVec(122.5F, 122.5F, -122.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.5F, KeyframeAnimations.degreeVec(150.0F, 150.0F, -150.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.75F, KeyframeAnimations.degreeVec(172.5F, 172.5F, -172.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.0F, KeyframeAnimations.degreeVec(200.0F, 200.0F, -200.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.25F, KeyframeAnimations.degreeVec(222.5F, 222.5F, -222.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.5F, KeyframeAnimations.degreeVec(250.0F, 250.0F, -250.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.75F, KeyframeAnimations.degreeVec(272.5F, 272.5F, -272.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.0F, KeyframeAnimations.degreeVec(300.0F, 300.0F, -300.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.25F, KeyframeAnimations.degreeVec(322.5F, 322.5F, -322.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.5F, KeyframeAnimations.degreeVec(350.0F, 350.0F, -350.0F), AnimationChannel.Interpolations.LINEAR)
            ))
            .addAnimation("bone", new AnimationChannel(AnimationChannel.Targets.ROTATION,
                    new Keyframe(0.0F, KeyframeAnimations.degreeVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.25F, KeyframeAnimations.degreeVec(-22.5F, -22.5F, 22.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.5F, KeyframeAnimations.degreeVec(-50.0F, -50.0F, 50.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(0.75F, KeyframeAnimations.degreeVec(-72.5F, -72.5F, 72.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.0F, KeyframeAnimations.degreeVec(-100.0F, -100.0F, 100.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.25F, KeyframeAnimations.degreeVec(-122.5F, -122.5F, 122.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.5F, KeyframeAnimations.degreeVec(-150.0F, -150.0F, 150.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(1.75F, KeyframeAnimations.degreeVec(-172.5F, -172.5F, 172.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.0F, KeyframeAnimations.degreeVec(-200.0F, -200.0F, 200.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.25F, KeyframeAnimations.degreeVec(-222.5F, -222.5F, 222.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.5F, KeyframeAnimations.degreeVec(-250.0F, -250.0F, 250.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(2.75F, KeyframeAnimations.degreeVec(-272.5F, -272.5F, 272.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.0F, KeyframeAnimations.degreeVec(-300.0F, -300.0F, 300.0F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.25F, KeyframeAnimations.degreeVec(-322.5F, -322.5F, 322.5F), AnimationChannel.Interpolations.LINEAR),
                    new Keyframe(3.5F, KeyframeAnimations.degreeVec(-350.0F, -350.0F, 350.0F), AnimationChannel.Interpolations.LINEAR)
            )).build();
}
