package com.lanletix.sealedsouls.character;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side cache of each player's current movement-key input state.
 */
public final class AbilityInput {
    private AbilityInput() {}

    private static final Map<UUID, int[]> INPUT = new ConcurrentHashMap<>();

    /** Update the cached input state with the latest forward/right values, clamped to -1..1. */
    public static void set(Player player, int forward, int right) {
        INPUT.put(player.getUUID(), new int[]{Mth.clamp(forward, -1, 1), Mth.clamp(right, -1, 1)});
    }

    /** Forgets this player's input state. */
    public static void clear(Player player) {
        INPUT.remove(player.getUUID());
    }

    /** The player's input direction as a horizontal world-space unit vector, or {@code null} if no key is held. */
    public static Vec3 worldDirection(Player player) {
        int[] in = INPUT.get(player.getUUID());
        if (in == null || (in[0] == 0 && in[1] == 0)) return null;
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 d = fwd.scale(in[0]).add(right.scale(in[1]));
        return d.lengthSqr() < 1e-6 ? null : d.normalize();
    }
}
