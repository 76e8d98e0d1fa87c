// Stand-in for Minecraft 1.21.1: a tag id within a registry; members are kept in a plain id set.
package net.minecraft.tags;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TagKey<T> {
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<ResourceLocation> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) INTERNED.computeIfAbsent(registry.location() + "#" + location, k -> new TagKey<>(registry, location));
    }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }
    public ResourceLocation location() { return location; }
    public boolean isFor(ResourceKey<? extends Registry<?>> key) { return registry.location().equals(key.location()); }

    /** Stand-in: adds member ids (the stand-in has no tag data files). */
    public TagKey<T> addMembers(String... ids) {
        for (String id : ids) members.add(ResourceLocation.parse(id));
        return this;
    }

    /** Stand-in: whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) { return id != null && members.contains(id); }

    /** Stand-in: whether the holder's key is in the tag. */
    public boolean contains(Holder<T> holder) { return holder.unwrapKey().map(k -> contains(k.location())).orElse(false); }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
