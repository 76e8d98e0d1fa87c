// Stand-in for Minecraft 1.21.1: ProjectileUtil (entity hits along a segment: nearest entity whose box the segment hits)
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds entity hits along a segment as Minecraft does, but block hits come only from groundHit,
 * which tests the segment against the motion-blocking heightmap instead of clipping block shapes.
 */
public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** Nearest entity (within maxDistSq of start) in the box whose inflated bounding box the segment start..end hits. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistSq) {
        Level level = shooter.level();
        double best = maxDistSq;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = bb.clip(start, end);
            if (bb.contains(start)) {
                if (best >= 0.0) {
                    hit = e;
                    hitPos = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                Vec3 p = clip.get();
                double d = start.distanceToSqr(p);
                if (d < best || best == 0.0 && hit == null) {
                    hit = e;
                    hitPos = p;
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    /** Projectile variant: entities only, margin 0.3, no distance limit. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, box, filter, 0.3F);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = bb.clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    hit = e;
                    hitPos = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    /** Along the entity's motion this tick: the first entity hit, else the ground, else a miss at the end point. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 start = projectile.position();
        Vec3 end = start.add(motion);
        return getHitResult(start, projectile, filter, motion, projectile.level(), 0.3F);
    }

    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 view = entity.getViewVector(0.0F).scale(range);
        return getHitResult(entity.getEyePosition(), entity, filter, view, entity.level(), 0.0F);
    }

    private static HitResult getHitResult(Vec3 start, Entity entity, Predicate<Entity> filter, Vec3 motion, Level level, float margin) {
        Vec3 end = start.add(motion);
        HitResult result = groundHit(level, start, end);
        if (result.getType() != HitResult.Type.MISS) end = result.getLocation();
        EntityHitResult ehr = getEntityHitResult(level, entity, start, end, entity.getBoundingBox().expandTowards(motion).inflate(1.0), filter, margin);
        return ehr != null ? ehr : result;
    }

    /** Stand-in block check: the segment crossing the ground height (the level has no other solid geometry). */
    public static HitResult groundHit(Level level, Vec3 start, Vec3 end) {
        // The height is read in one column, under the end point, so walls, overhangs and height
        // changes along the segment are missed, unlike Minecraft's block clip.
        double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(end.x), (int) Math.floor(end.z));
        if (end.y < ground && start.y >= ground && end.y != start.y) {
            double t = (start.y - ground) / (start.y - end.y);
            Vec3 p = start.add(end.subtract(start).scale(t));
            return new BlockHitResult(p, Direction.UP, BlockPos.containing(p.x, ground - 1, p.z), false);
        }
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }
}
