// Stand-in for Minecraft 1.21.1: Illusioner
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;

/**
 * performRangedAttack does nothing here, where Minecraft's illusioner shoots an arrow at the
 * target.
 */
public class Illusioner extends SpellcasterIllager implements RangedAttackMob {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 18.0).add(Attributes.MAX_HEALTH, 32.0);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) { }
}
