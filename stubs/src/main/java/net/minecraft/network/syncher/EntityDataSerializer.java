// Stand-in for Minecraft 1.21.1: EntityDataSerializer (value kind of a synched entity data item)
package net.minecraft.network.syncher;

/**
 * No codec, unlike Minecraft's.
 */
public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<T>() { }; }
}
