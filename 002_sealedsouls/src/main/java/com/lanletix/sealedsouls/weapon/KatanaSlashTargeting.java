package com.lanletix.sealedsouls.weapon;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Who a katana slash hits: the entities inside the stage's slash zone, a box that starts at the
 * player's tracing origin and reaches {@link KatanaSlashStage#depth} along the look, {@link KatanaSlashStage#halfWidth}
 * to each side and {@link KatanaSlashStage#halfHeight} across, tilted by the stage's {@link KatanaSlashStage#roll}.
 */
public final class KatanaSlashTargeting {

    private KatanaSlashTargeting() {}

    /** Where slashes are traced from: the player's eyes. */
    public static Vec3 tracingOrigin(Player player) {
        return player.getEyePosition();
    }

    /** Living entities (not the owner) whose centre lies in the stage's slash zone. */
    public static List<Entity> findTargets(Player owner, KatanaSlashStage stage) {
        Vec3 origin = tracingOrigin(owner);
        Vec3 forward = owner.getLookAngle().normalize();
        Vec3 flat = forward.cross(new Vec3(0, 1, 0));
        Vec3 side = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 up = side.cross(forward).normalize();
        double roll = Math.toRadians(stage.roll());
        double cos = Math.cos(roll);
        double sin = Math.sin(roll);

        AABB area = new AABB(origin, origin).inflate(stage.maxReach() + 1.0);
        return owner.level().getEntities(owner, area, e -> {
            if (!(e instanceof LivingEntity living) || !living.isAlive()) return false;
            Vec3 rel = e.getBoundingBox().getCenter().subtract(origin);
            double f = rel.dot(forward);
            if (f < 0 || f > stage.depth()) return false;
            double s = rel.dot(side);
            double u = rel.dot(up);
            // Coordinates across the facing, turned by the slash's roll.
            double across = s * cos + u * sin;
            double height = -s * sin + u * cos;
            double pad = e.getBbWidth() / 2.0;
            return Math.abs(across) <= stage.halfWidth() + pad && Math.abs(height) <= stage.halfHeight() + e.getBbHeight() / 2.0;
        });
    }
}
