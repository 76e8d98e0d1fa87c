// Stand-in for Minecraft 1.21.1: MoveControl (plain: walks straight toward the wanted position, or strafes)
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the mob itself through mob.move each tick, whereas Minecraft's MoveControl only sets the
 * mob's facing and speed and leaves motion to the mob's travel step. This stub never jumps, so
 * JUMPING is never entered here. A mob without gravity also closes the height gap by up to one
 * step per tick.
 */
public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public double getSpeedModifier() { return speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forward, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 0.25;
    }

    /** Blocks per tick the mob walks at the given speed modifier. */
    protected double stepLength(double speed) {
        double attr = mob.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED) ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.25;
        return attr * speed * 2.0;
    }

    public void tick() {
        if (operation == Operation.STRAFE) {
            double step = stepLength(speedModifier);
            float f = strafeForwards, g = strafeRight;
            double len = Math.sqrt(f * f + g * g);
            if (len >= 1.0E-4 && step > 0.0) {
                double yaw = Math.toRadians(mob.getYRot());
                double sin = Math.sin(yaw), cos = Math.cos(yaw);
                double dx = (g * cos - f * sin) / Math.max(1.0, len) * step;
                double dz = (f * cos + g * sin) / Math.max(1.0, len) * step;
                mob.move(MoverType.SELF, new Vec3(dx, 0.0, dz));
            }
            mob.setZza(0.0F);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < 2.5E-4) {
                mob.setZza(0.0F);
                return;
            }
            // The yaw is set at once here, while Minecraft turns the mob at most 90 degrees per
            // tick toward it.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
            double step = Math.min(dist, stepLength(speedModifier));
            if (step > 0.0) {
                double dy = 0.0;
                if (mob.isNoGravity()) {
                    double ty = wantedY - mob.getY();
                    dy = Math.max(-step, Math.min(step, ty));
                }
                mob.move(MoverType.SELF, new Vec3(dx / dist * step, dy, dz / dist * step));
                mob.walkAnimation.setSpeed((float) Math.min(1.0, step * 4.0));
            }
        } else {
            mob.setZza(0.0F);
        }
    }

    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    protected enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
