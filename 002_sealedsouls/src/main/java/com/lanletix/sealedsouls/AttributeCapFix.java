/*
 * Raises the upper limit of max health and armor by writing a new maxValue into each
 * RangedAttribute through reflection; apply() handles both in turn and logs each result.
 */
package com.lanletix.sealedsouls;

import java.lang.reflect.Field;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Ванильные атрибуты жёстко ограничены сверху. Повышаем потолки max_health и armor
 * программно, через рефлексию по полю maxValue у {@link RangedAttribute}.
 */
public class AttributeCapFix {

    private static final double NEW_MAX_HEALTH_CAP = 1_000_000.0D;
    private static final double NEW_ARMOR_CAP = 100_000.0D;

    public static void apply() {
        raiseMax(Attributes.MAX_HEALTH.value(), NEW_MAX_HEALTH_CAP);
        raiseMax(Attributes.ARMOR.value(), NEW_ARMOR_CAP);
    }

    private static void raiseMax(Attribute attribute, double newMax) {
        // Attributes that are not RangedAttribute are skipped without any log line.
        if (attribute instanceof RangedAttribute ranged) {
            try {
                Field field = RangedAttribute.class.getDeclaredField("maxValue");
                field.setAccessible(true);
                // The cap is set on the registered attribute object itself, not on a copy.
                field.setDouble(ranged, newMax);
                SealedSouls.LOGGER.info("SealedSouls: raised attribute cap for {} to {}", attribute.getDescriptionId(), newMax);
            } catch (Exception e) {
                SealedSouls.LOGGER.error("SealedSouls: failed to raise attribute cap for {}", attribute.getDescriptionId(), e);
            }
        }
    }
}
