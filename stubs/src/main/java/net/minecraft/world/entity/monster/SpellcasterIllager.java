// Stand-in for Minecraft 1.21.1: SpellcasterIllager
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * isCastingSpell is always false, while Minecraft's reports whether a spell is under way.
 */
public abstract class SpellcasterIllager extends AbstractIllager {
    public SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) { super(type, level); }

    public boolean isCastingSpell() { return false; }
}
