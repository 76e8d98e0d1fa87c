// Stand-in for Minecraft 1.21.1: the map-backed Registry implementation (plays MappedRegistry / DefaultedMappedRegistry)
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps ids, values, insertion-order indexes and one holder per id in step under the instance
 * lock. Unlike Minecraft's MappedRegistry it never freezes, so add keeps working at any time.
 */
public class MapRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId; // null: not defaulted
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public MapRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Stand-in: adds an entry; a second entry with the same id throws IllegalStateException. */
    public synchronized T add(ResourceLocation id, T value) {
        if (id == null || value == null) {
            throw new NullPointerException("registry " + key.location() + ": null id or value (" + id + ")");
        }
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        indexOf.put(value, byIndex.size());
        byIndex.add(value);
        Holder.Reference<T> ref = holders.get(id);
        if (ref == null) {
            holders.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        } else {
            ref.bindValue(value);
        }
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public ResourceLocation getDefaultKey() {
        return defaultId;
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        if (v == null && defaultId != null) {
            v = byId.get(defaultId);
        }
        return v;
    }

    @Override
    public T get(ResourceKey<T> key) {
        return key == null ? get((ResourceLocation) null) : get(key.location());
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        ResourceLocation id = value == null ? null : byValue.get(value);
        return id == null ? defaultId : id;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = value == null ? null : byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.location());
    }

    @Override
    public synchronized Set<ResourceLocation> keySet() {
        // keySet, entrySet, stream and iterator return snapshots, so entries added later do not
        // show in them; Minecraft's keySet is a live unmodifiable view.
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byId.forEach((id, v) -> m.put(ResourceKey.create(key, id), v));
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override
    public synchronized Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.location());
    }

    @Override
    public T getOrThrow(ResourceKey<T> key) {
        return getOptional(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key.location() + ": " + key.location()));
    }

    @Override
    public synchronized int getId(T value) {
        Integer i = value == null ? null : indexOf.get(value);
        return i == null ? -1 : i;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : (defaultId != null ? byId.get(defaultId) : null);
    }

    @Override
    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized Stream<T> stream() {
        return new ArrayList<>(byIndex).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byIndex).iterator();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return byId.containsKey(id) ? Optional.of(holders.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    /** The entry's reference; for an id not registered (yet) an unbound reference that binds when it is registered. */
    @Override
    public synchronized Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return holders.computeIfAbsent(key.location(), id -> new Holder.Reference<>(ResourceKey.create(this.key, id), null));
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : getHolderOrThrow(ResourceKey.create(key, id));
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
