// Stand-in for Minecraft 1.21.1: a block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    /**
     * Gives only the name, where Minecraft's toString also lists the value class and values.
     */
    @Override public String toString() { return name; }
}
