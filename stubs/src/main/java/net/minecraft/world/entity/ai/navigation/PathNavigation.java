// Stand-in for Minecraft 1.21.1: PathNavigation (plain: straight line toward a position or entity, no pathfinding)
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Heads in a straight line by giving the target to the mob's MoveControl each tick, with no
 * pathfinding. So moveTo always returns true, where Minecraft returns false when no path is found.
 * An entity target is re-read every tick rather than fixed when the path is made.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    private Entity targetEntity;
    private double tx, ty, tz;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        tx = x;
        ty = y;
        tz = z;
        speedModifier = speed;
        active = true;
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(x, y, z, speed); }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) return false;
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    public void setSpeedModifier(double speed) { speedModifier = speed; }

    public void tick() {
        if (!active) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) {
                stop();
                return;
            }
            tx = targetEntity.getX();
            ty = targetEntity.getY();
            tz = targetEntity.getZ();
        }
        double dx = tx - mob.getX(), dz = tz - mob.getZ();
        double reach = targetEntity != null ? Math.max(0.5, (mob.getBbWidth() + targetEntity.getBbWidth()) / 2.0) : 0.5;
        if (dx * dx + dz * dz <= reach * reach) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(tx, ty, tz, speedModifier);
    }

    public boolean isDone() { return !active; }

    public boolean isInProgress() { return active; }

    public void stop() {
        active = false;
        targetEntity = null;
    }

    public BlockPos getTargetPos() { return active ? BlockPos.containing(tx, ty, tz) : null; }

    /**
     * Every position counts as stable here, whereas Minecraft checks the block below it.
     */
    public boolean isStableDestination(BlockPos pos) { return true; }

    public void setCanFloat(boolean canFloat) { }

    public boolean canFloat() { return false; }

    public void recomputePath() { }
}
