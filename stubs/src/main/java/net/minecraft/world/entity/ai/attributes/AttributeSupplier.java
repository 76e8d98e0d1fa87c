// Stand-in for Minecraft 1.21.1: AttributeSupplier (default attribute values of an entity type)
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> instances;

    AttributeSupplier(Map<Holder<Attribute>, Double> instances) { this.instances = Map.copyOf(instances); }

    public Map<Holder<Attribute>, Double> getInstances() { return instances; }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = instances.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return v;
    }

    /**
     * Entries hold no modifiers here, so this is always the base value; Minecraft's supplier
     * applies stored modifiers.
     */
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        Double v = instances.get(attribute);
        if (v == null) return null;
        AttributeInstance inst = new AttributeInstance(attribute, onDirty);
        inst.setBaseValue(v);
        return inst;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> builder = new LinkedHashMap<>();

        public Builder() { }

        public Builder(AttributeSupplier from) { builder.putAll(from.instances); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> attribute, double value) {
            builder.put(attribute, value);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return builder.containsKey(attribute); }

        public AttributeSupplier build() { return new AttributeSupplier(builder); }
    }
}
