// Stand-in for Minecraft 1.21.1: a level's saved data, kept by name for the run.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;

import java.util.HashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            d = factory.constructor().get();
            cache.put(name, d);
        }
        return (T) d;
    }
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) { return (T) cache.get(name); }
    public void set(String name, SavedData data) { cache.put(name, data); }
    /**
     * Only clears dirty flags here; Minecraft also writes each dirty entry to disk.
     */
    public void save() { for (SavedData d : cache.values()) d.setDirty(false); }
}
