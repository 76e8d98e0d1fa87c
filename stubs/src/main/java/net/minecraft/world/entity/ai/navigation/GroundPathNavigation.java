// Stand-in for Minecraft 1.21.1: GroundPathNavigation
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Both door setters do nothing here, unlike Minecraft, where they change which doors a path may
 * use.
 */
public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void setCanOpenDoors(boolean b) { }

    public void setCanPassDoors(boolean b) { }
}
