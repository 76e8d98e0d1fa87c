// Stand-in for Minecraft 1.21.1: AttributeMap (an entity's attribute instances)
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> attributesToUpdate = new LinkedHashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    /**
     * Minecraft also queues client-syncable attributes for sending; this stub keeps only the
     * update set.
     */
    private void onAttributeModified(AttributeInstance instance) { attributesToUpdate.add(instance); }

    /** Instances changed since the owner last refreshed them (LivingEntity clamps health once a tick). */
    public Set<AttributeInstance> getAttributesToUpdate() { return attributesToUpdate; }

    /** Instance of the attribute, created on first use when the type's supplier has it. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null) {
            inst = supplier.createInstance(this::onAttributeModified, attribute);
            if (inst != null) attributes.put(attribute, inst);
        }
        return inst;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = attributes.get(attribute);
        // With no instance, Minecraft asks the supplier; this stub answers false.
        return inst != null ? inst.getModifier(id) != null : false;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public double getModifierValue(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = attributes.get(attribute);
        AttributeModifier m = inst == null ? null : inst.getModifier(id);
        return m == null ? 0.0 : m.amount();
    }

    /** Instances created so far (attributes the entity touched or that the client copied). */
    public Collection<AttributeInstance> getInstances() { return attributes.values(); }

    /** Copies every instance of another map (base values and modifiers). */
    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance o : other.attributes.values()) {
            AttributeInstance mine = getInstance(o.getAttribute());
            if (mine != null) mine.replaceFrom(o);
        }
    }

    public void assignBaseValues(AttributeMap other) {
        for (AttributeInstance o : other.attributes.values()) {
            AttributeInstance mine = getInstance(o.getAttribute());
            if (mine != null) mine.setBaseValue(o.getBaseValue());
        }
    }
}
