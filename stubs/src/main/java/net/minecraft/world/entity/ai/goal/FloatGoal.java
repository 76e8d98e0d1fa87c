// Stand-in for Minecraft 1.21.1: FloatGoal (swim up in water; no water in the stand-in)
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.JUMP));
    }

    @Override public boolean canUse() { return mob.isInWater() || mob.isInLava(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void tick() { mob.setJumping(true); }
}
