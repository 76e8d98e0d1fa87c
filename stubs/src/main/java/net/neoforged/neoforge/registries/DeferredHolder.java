// Stand-in for NeoForge 21.1: a holder whose value is looked up in its registry once registered
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private volatile R value;

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    private Registry<R> registry() {
        ResourceKey<Registry<R>> registryKey = ResourceKey.createRegistryKey(key.registry());
        return BuiltInRegistries.lookup(registryKey);
    }

    private void bind() {
        if (value == null) {
            Registry<R> r = registry();
            if (r.containsKey(key.location())) {
                value = r.get(key.location());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        bind();
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        bind();
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return key.location().equals(id);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        // Equality here holds only against another DeferredHolder with an equal key, unlike
        // NeoForge, whose DeferredHolder also counts as equal any reference Holder carrying the
        // same key.
        return this == o || (o instanceof DeferredHolder<?, ?> h && h.key.equals(key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
