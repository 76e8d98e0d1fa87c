/*
 * Shakes the client camera by adding sine-wave offsets to yaw, pitch and roll while a tick
 * countdown runs. add starts or replaces a shake, each client tick counts it down, and the angle
 * event scales offsets by strength times the squared remaining-life fraction.
 */
package com.lanletix.sealedsouls.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Camera-only shake that decays quadratically over its duration.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class CameraShake {
    private static final float MAX_STRENGTH = 1.2f;
    private static final float DEGREES_PER_STRENGTH = 0.9f;

    private static float strength;
    private static int ticksLeft;
    private static int totalTicks = 1;

    private CameraShake() {}

    public static void add(float amount, int ticks) {
        if (amount <= 0f || ticks <= 0) return;
        // Decayed strength now; e.g. strength 1.0 with 5 of 10 ticks left gives 0.25, so an amount
        // of 0.3 takes over.
        float current = ticksLeft > 0 ? strength * falloff() : 0f;
        // Use the larger profile rather than adding beyond the camera cap.
        if (amount >= current) {
            strength = Math.min(MAX_STRENGTH, amount);
            ticksLeft = ticks;
            totalTicks = ticks;
        }
    }

    private static float falloff() {
        // Math.max avoids division by zero.
        float life = (float) ticksLeft / Math.max(1, totalTicks);
        return life * life;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (ticksLeft > 0) ticksLeft--;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ticksLeft <= 0 || Minecraft.getInstance().isPaused()) return;
        // Game time plus partial tick moves the phase smoothly between ticks.
        float t = (float) (event.getPartialTick() + (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L));
        float amp = strength * falloff() * DEGREES_PER_STRENGTH;
        event.setYaw(event.getYaw() + Mth.sin(t * 2.7f) * amp);
        event.setPitch(event.getPitch() + Mth.sin(t * 3.4f + 1.3f) * amp);
        // Roll gets 0.6 of the amplitude; distinct frequencies and phases keep the three axes out
        // of step.
        event.setRoll(event.getRoll() + Mth.sin(t * 2.1f + 2.4f) * amp * 0.6f);
    }
}
