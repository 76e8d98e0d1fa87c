// Stand-in for Minecraft 1.21.1: DataComponentType (a typed key of an item's component map)
package net.minecraft.core.component;

import net.minecraft.nbt.Tag;

public interface DataComponentType<T> {
    /** Stand-in: the component id ("minecraft:custom_data"). */
    String standInName();

    /** Stand-in: NBT form of a value (null = not saved). */
    Tag standInSave(T value);

    /** Stand-in: value read back from its NBT form (null = could not read). */
    T standInLoad(Tag tag);

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private String name = "unnamed";
        private java.util.function.Function<T, Tag> save = v -> null;
        private java.util.function.Function<Tag, T> load = t -> null;

        public Builder<T> standInName(String name) { this.name = name; return this; }
        public Builder<T> standInNbt(java.util.function.Function<T, Tag> save, java.util.function.Function<Tag, T> load) {
            this.save = save; this.load = load; return this;
        }
        public Builder<T> persistent(Object codec) { return this; }
        public Builder<T> networkSynchronized(Object streamCodec) { return this; }
        public Builder<T> cacheEncoding() { return this; }

        public DataComponentType<T> build() {
            final String n = name; final java.util.function.Function<T, Tag> s = save; final java.util.function.Function<Tag, T> l = load;
            return new DataComponentType<T>() {
                public String standInName() { return n; }
                public Tag standInSave(T value) { return value == null ? null : s.apply(value); }
                public T standInLoad(Tag tag) { return tag == null ? null : l.apply(tag); }
                public String toString() { return n; }
            };
        }
    }
}
