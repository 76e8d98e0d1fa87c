// Stand-in for Minecraft 1.21.1: Sensing (line of sight, plain: same level and alive)
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() { }

    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }
}
