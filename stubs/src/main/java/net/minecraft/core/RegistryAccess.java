// Stand-in for Minecraft 1.21.1: access to registries (all backed by BuiltInRegistries).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/**
 * Every registry key resolves through BuiltInRegistries, and EMPTY is that same full set, unlike
 * Minecraft, where EMPTY holds no registries.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(r -> new HolderLookup.RegistryLookup<T>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<? extends Holder<T>> get(ResourceKey<T> k) { return r.getHolder(k); }
        });
    }

    /** Stand-in: the built-in registries (the level's and server's registryAccess()). */
    Frozen BUILTIN = new Frozen() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of((Registry<E>) BuiltInRegistries.lookup((ResourceKey) key));
        }
    };

    Frozen EMPTY = BUILTIN;

    interface Frozen extends RegistryAccess {
    }
}
