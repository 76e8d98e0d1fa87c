// Stand-in for NeoForge 21.1: EntityAttributeCreationEvent (loader posts it on the mod bus)
package net.neoforged.neoforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: put() stores the supplier in DefaultAttributes, where LivingEntity reads it. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    public EntityAttributeCreationEvent() { }

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> map) { }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        DefaultAttributes.put(entity, map);
    }
}
