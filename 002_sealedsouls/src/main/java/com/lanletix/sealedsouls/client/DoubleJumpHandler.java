/*
 * Watches the jump key each client tick and, on a fresh press while airborne, gives the local
 * player one extra upward launch per airtime and notifies the server. The used flag enforces that
 * one-per-airtime limit: it clears on ground, in water or on a climbable. Before any launch,
 * hasDoubleJump checks the equipped accessories' active resonances for the double_jump mechanic.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryMaterial;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.network.DoubleJumpPacket;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Air double-jump: when the equipped accessories activate the double_jump
 * mechanic, a fresh jump key press in mid-air launches the player again and
 * tells the server via {@link DoubleJumpPacket}.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class DoubleJumpHandler {

    private DoubleJumpHandler() {
    }

    private static boolean wasJumpDown;
    private static boolean used;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.screen != null) return;

        boolean down = mc.options.keyJump.isDown();
        // Rearm on touching ground, water, or a climbable
        if (player.onGround() || player.isInWater() || player.onClimbable()) {
            used = false;
        }
        // Only the tick where the key goes from up to down counts, so holding jump after leaving
        // the ground fires nothing.
        boolean pressed = down && !wasJumpDown;
        // Updated before the early returns below so the next tick compares against this tick's key
        // state.
        wasJumpDown = down;

        // Players who can fly, are riding, are in water, are gliding or are on the ground are
        // skipped.
        if (!pressed || used || player.onGround() || player.getAbilities().mayfly
                || player.isInWater() || player.isPassenger() || player.isFallFlying()) return;
        if (!hasDoubleJump(player)) return;

        used = true;
        Vec3 v = player.getDeltaMovement();
        // Jump at the player's jump strength and cancel the fall
        player.setDeltaMovement(v.x, player.getAttributeValue(Attributes.JUMP_STRENGTH), v.z);
        // Zeroing fall distance keeps the earlier drop from counting once the player lands.
        player.fallDistance = 0;
        PacketDistributor.sendToServer(new DoubleJumpPacket());
    }

    private static boolean hasDoubleJump(LocalPlayer player) {
        // Returns true on the first MECHANIC effect with id double_jump, and false when nothing
        // equipped is active.
        Collection<AccessoryInstance> equipped = ClientAccessoryData.getEquipped(player.getUUID()).values();
        for (AccessoryResonance.Active a
                : AccessoryResonance.active(equipped, ClientCharacterData.getCharacter(player.getUUID()))) {
            if (a.effect().kind == AccessoryMaterial.Effect.Kind.MECHANIC
                    && "double_jump".equals(a.effect().id)) {
                return true;
            }
        }
        return false;
    }
}
