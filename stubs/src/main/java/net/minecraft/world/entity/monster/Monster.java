// Stand-in for Minecraft 1.21.1: Monster
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.PathfinderMob;

public abstract class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    { this.xpReward = 5; }
}
