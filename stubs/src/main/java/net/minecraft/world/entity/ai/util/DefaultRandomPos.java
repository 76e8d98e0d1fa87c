// Stand-in for Minecraft 1.21.1: DefaultRandomPos (a random reachable position; plain, no terrain checks)
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/**
 * Never returns null and ignores the vertical range, terrain and the angle argument, keeping the
 * mob's own Y. Minecraft's methods can return null when no walkable spot is found.
 */
public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        double a = mob.getRandom().nextDouble() * Math.PI * 2;
        double r = mob.getRandom().nextDouble() * horizontal;
        return new Vec3(mob.getX() + Math.cos(a) * r, mob.getY(), mob.getZ() + Math.sin(a) * r);
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 target, double angle) {
        Vec3 dir = target.subtract(mob.position());
        return randomAlong(mob, horizontal, dir);
    }

    /** A position about horizontal blocks away, on the side away from the given point. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        Vec3 dir = mob.position().subtract(avoid);
        return randomAlong(mob, horizontal, dir);
    }

    private static Vec3 randomAlong(PathfinderMob mob, int horizontal, Vec3 dir) {
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        double a = len < 1.0E-4 ? mob.getRandom().nextDouble() * Math.PI * 2 : Math.atan2(dir.z, dir.x);
        a += (mob.getRandom().nextDouble() - 0.5) * Math.PI / 2;
        double r = horizontal * (0.5 + 0.5 * mob.getRandom().nextDouble());
        return new Vec3(mob.getX() + Math.cos(a) * r, mob.getY(), mob.getZ() + Math.sin(a) * r);
    }
}
