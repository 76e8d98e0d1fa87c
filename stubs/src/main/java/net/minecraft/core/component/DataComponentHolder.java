// Stand-in for Minecraft 1.21.1: DataComponentHolder (something carrying components)
package net.minecraft.core.component;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) { return getComponents().get(type); }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T def) { return getComponents().getOrDefault(type, def); }

    default boolean has(DataComponentType<?> type) { return getComponents().has(type); }
}
