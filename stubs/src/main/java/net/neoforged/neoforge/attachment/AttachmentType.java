// Stand-in for NeoForge 21.1: a kind of data attached to an entity (or other holder).
// For H3 (Entity): keep a Map<AttachmentType<?>, Object>; getData(type) returns the stored value or stores and
// returns type.createDefault(); setData(type, v) stores v; hasData(type) = map contains it. On player respawn/clone,
// copy values whose type.isCopyOnDeath(). type.codec() (may be null) is the Codec given to serialize(...).
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValueSupplier;
    private final Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(defaultValueSupplier);
    }

    /** Stand-in: a fresh default value. */
    public T createDefault() {
        return defaultValueSupplier.get();
    }

    /** Stand-in: the codec given to serialize(...), or null. */
    public Codec<T> codec() {
        return codec;
    }

    /** Stand-in: whether the value is copied to the new player entity on death/respawn. */
    public boolean isCopyOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValueSupplier;
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (codec == null) {
                throw new IllegalStateException("copyOnDeath requires a serializer");
            }
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
