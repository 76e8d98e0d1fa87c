package com.lanletix.sealedsouls.util;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The one damage source every ability's magic damage goes through: magic credited to the caster,
 * so kill credit, retaliation and the magic-family handlers all see who cast it.
 */
public final class AbilityDamage {

    private AbilityDamage() {}

    /** Magic damage on {@code target} from {@code owner}; plain magic when the owner is gone. */
    public static DamageSource magic(LivingEntity target, Entity owner) {
        return owner != null
                ? target.damageSources().indirectMagic(owner, owner)
                : target.damageSources().magic();
    }
}
