package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.network.GravityBuoyScrollPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Forwards mouse wheel movement to the server while one of the scroll-driven
 * skill keys is held. The client intercepts scroll events because vanilla uses
 * them for hotbar slot cycling; when captured, the event is cancelled and the
 * delta is re-transmitted.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class CollapsarInputHandler {

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Some skills capture the wheel always, others only while holding shift.
        // Normal scrolling stays free for hotbar use.
        boolean always = KeyBindings.isGravityBuoyKeyHeld() || KeyBindings.isCircleKeyHeld()
                || KeyBindings.isConstellationKeyHeld() || KeyBindings.isToadShieldKeyHeld()
                || KeyBindings.isCorpseLordSummonAiming() || KeyBindings.isVulcanBreathKeyHeld()
                || KeyBindings.isSwarmShardKeyHeld();
        boolean shiftOnly = KeyBindings.isSakuraGripKeyHeld() || KeyBindings.isWindwingUpdraftKeyHeld();
        if (!always && !shiftOnly) return;
        boolean shiftHeld = mc.player.isShiftKeyDown();
        if (!always && !shiftHeld) return;

        // Cancel client-side to prevent hotbar scrolling
        event.setCanceled(true);

        float scroll = (float) event.getScrollDeltaY();
        if (scroll == 0.0f) return;

        // Send to server along with the shift state
        PacketDistributor.sendToServer(new GravityBuoyScrollPacket(scroll, shiftHeld));
    }
}
