// Stand-in for Minecraft 1.21.1: Raider
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.PatrollingMonster;

/**
 * Keeps only the constructor; no raid state.
 */
public abstract class Raider extends PatrollingMonster {
    public Raider(EntityType<? extends Raider> type, Level level) { super(type, level); }
}
