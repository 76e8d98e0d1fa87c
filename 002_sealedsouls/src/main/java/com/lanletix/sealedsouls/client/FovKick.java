package com.lanletix.sealedsouls.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Transient FOV kick: a multiplier that decays over a few ticks, scaled by the
 * player's FOV effects setting. Purely cosmetic and self-contained on the client.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class FovKick {

    private FovKick() {
    }

    private static final float MAX_AMOUNT = 0.25F;
    private static float amount;
    private static int ticksLeft;
    private static int totalTicks = 1;

    /**
     * The stronger of the running kick and the requested one wins, so a small
     * kick never cuts off a larger one still in progress.
     */
    public static void add(float value, int ticks) {
        if (value <= 0 || ticks <= 0) return;
        // Running kick's CURRENT intensity (its amount at this instant)
        float current = ticksLeft > 0 ? amount * falloff(0.0F) : 0.0F;
        if (value >= current) {
            amount = Math.min(MAX_AMOUNT, value);
            ticksLeft = ticks;
            totalTicks = ticks;
        }
    }

    private static float falloff(float partial) {
        float life = Math.max(0.0F, (ticksLeft - partial) / Math.max(1, totalTicks));
        return life * life; // ease out
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (ticksLeft > 0) ticksLeft--;
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        if (ticksLeft <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        float fovEffects = ((Double) mc.options.fovEffectScale().get()).floatValue();
        if (fovEffects <= 0.0F) return;
        float kick = amount * falloff(mc.getTimer().getGameTimeDeltaPartialTick(true)) * fovEffects;
        event.setNewFovModifier(event.getNewFovModifier() * (1.0F + kick));
    }
}
