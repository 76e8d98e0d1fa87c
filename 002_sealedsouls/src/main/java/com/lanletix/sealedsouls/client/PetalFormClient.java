package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Petal form: client-driven elytra flight along the look direction, with a halo
 * of great petals orbiting the player while the form is active.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class PetalFormClient {

    // Target flight speed along the look direction; vertical follows look pitch.
    private static final double SPEED = 3.1;
    // Share of the target velocity blended in each tick.
    private static final double TURN_RATE = 0.22;

    private PetalFormClient() {
    }

    private static boolean active;
    private static float powerScale = 1.0F;

    public static void setActive(boolean value, float scale) {
        boolean wasActive = active;
        active = value;
        powerScale = scale;

        if (active && !wasActive) {
            spawnOrbitingPetals();
        }
        if (!active) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.stopFallFlying();
            }
        }
    }

    public static boolean isActive() {
        return active;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            active = false;
            return;
        }

        if (!player.isFallFlying()) {
            player.startFallFlying();
        }

        // Surrender most of the motion to where you're facing instead of adding to it,
        // so turns follow the view.
        Vec3 look = player.getLookAngle().normalize();
        Vec3 v = player.getDeltaMovement();
        Vec3 wanted = look.scale(SPEED * powerScale);
        player.setDeltaMovement(v.scale(0.78).add(wanted.scale(TURN_RATE)));

        player.resetFallDistance();
    }

    /**
     * Spawns the full halo of great petals in one go; each takes its own slot in the
     * orbit (see SakuraPetalParticle) and they keep wheeling until the form ends.
     */
    private static void spawnOrbitingPetals() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        double y = player.getY() + player.getBbHeight() * 0.5;
        for (int i = 0; i < ORBIT_COUNT; i++) {
            player.level().addParticle(ModParticles.SAKURA_PETAL_BIG.get(), player.getX(), y, player.getZ(), i, 0, 0);
        }
    }

    // --- orbit geometry: shared with SakuraPetalParticle ----------------------

    public static final int ORBIT_COUNT = 14;
    public static final double ORBIT_RADIUS = 1.15;
}
