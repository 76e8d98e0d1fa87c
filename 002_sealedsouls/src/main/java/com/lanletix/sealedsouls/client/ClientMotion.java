package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.network.ClientMotionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side consumer of {@link ClientMotionPacket}: drives the local player's
 * motion each tick while a server-sent maneuver runs, until its tick budget is
 * spent, the player dies, or the maneuver ends itself.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class ClientMotion {

    private ClientMotion() {
    }

    private static ClientMotionPacket current;
    private static int age;

    public static void start(ClientMotionPacket packet) {
        current = packet.mode() == 0 ? null : packet;
        age = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        ClientMotionPacket m = current;
        if (m == null) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.isAlive() || age >= m.ticks()) {
            current = null;
            return;
        }
        age++;
        player.fallDistance = 0;

        Vec3 v = player.getDeltaMovement();
        switch (m.mode()) {
            case 1 -> {
                Vec3 dir = m.target().subtract(player.position());
                double dist = dir.length();
                if (m.b() > 0.0F) {
                    // Runs the full path to the target point.
                    if (dist <= m.b()) {
                        // Arrived: damp the motion and stop.
                        player.setDeltaMovement(v.scale(0.2));
                        current = null;
                    } else {
                        player.setDeltaMovement(dir.scale(Math.min(m.a(), dist) / dist));
                    }
                } else if (dist <= 0.5) {
                    player.setDeltaMovement(v.scale(0.3));
                    if (m.c() != 1.0F) current = null; // c == 1 keeps steering each tick
                } else {
                    Vec3 desired = dir.normalize().scale(Math.min(m.a(), dist * 0.35));
                    player.setDeltaMovement(v.scale(0.4).add(desired.scale(0.6)));
                }
            }
            case 2 -> {
                Vec3 want = player.getLookAngle().scale(m.a()).add(0.0, m.c(), 0.0);
                player.setDeltaMovement(v.add(want.subtract(v).scale(m.b())));
            }
            case 3 -> player.setDeltaMovement(v.x * m.b(), m.a(), v.z * m.b());
            case 4 -> {
                double diff = m.target().y - player.getY();
                double vy;
                if (m.a() == 1.0F) {
                    // Spring toward the target height.
                    vy = diff > 0.3 ? Math.min(0.6, diff * 0.5)
                            : diff < -0.3 ? Math.max(-0.4, diff * 0.5) : 0.0;
                } else if (age <= m.c() && diff > 0.1) {
                    // Launch phase: a hard upward kick.
                    vy = Math.min(1.5, Math.max(0.5, diff * 2.0));
                } else if (player.onGround()) {
                    vy = 0.5; // never stuck on a floor
                } else {
                    vy = Math.max(-0.6, Math.min(0.6, diff * 0.3)); // settle to the apex, then release
                }
                // Free steering while rising: WASD shoves horizontally.
                Vec3 wish = inputDirection(player);
                player.setDeltaMovement(v.x + wish.x * m.b(), vy, v.z + wish.z * m.b());
            }
            case 5 -> player.setDeltaMovement(m.target().x, v.y, m.target().z);
            case 6 -> player.setDeltaMovement(v.x, v.y + m.a(), v.z);
            case 7 -> player.setDeltaMovement(v.add(m.target()));
            default -> current = null;
        }
    }

    /** WASD intent as a world-space horizontal direction, capped at length 1. */
    private static Vec3 inputDirection(LocalPlayer player) {
        float strafe = player.input.leftImpulse;   // +1 left, -1 right
        float forward = player.input.forwardImpulse; // +1 forward
        double len = Math.sqrt(strafe * strafe + forward * forward);
        if (len < 1.0E-4) return Vec3.ZERO;
        if (len > 1.0) { strafe /= len; forward /= len; }
        double yaw = Math.toRadians(player.getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Minecraft's forward vector at yaw θ is (-sinθ, cosθ); left is its 90° turn.
        return new Vec3(strafe * cos - forward * sin, 0.0, forward * cos + strafe * sin);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        current = null;
    }
}
