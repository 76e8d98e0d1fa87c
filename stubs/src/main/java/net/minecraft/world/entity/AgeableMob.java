// Stand-in for Minecraft 1.21.1: AgeableMob
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Age is a plain field here; the game also syncs a baby flag to clients.
 */
public abstract class AgeableMob extends PathfinderMob {
    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    private int age;

    @Override
    public boolean isBaby() { return age < 0; }

    @Override
    public void setBaby(boolean baby) { age = baby ? -24000 : 0; }

    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }
}
