// Stand-in for Minecraft 1.21.1: SynchedEntityData (a real keyed value store per entity)
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** Ids are counted per class on top of its superclasses' ids, as in the game. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(clazz)) {
            id = ID_COUNTS.get(clazz) + 1;
        } else {
            int parent = 0;
            Class<?> c = clazz;
            while (c != Object.class && c != null) {
                c = c.getSuperclass();
                if (ID_COUNTS.containsKey(c)) { parent = ID_COUNTS.get(c) + 1; break; }
            }
            id = parent;
        }
        // There is no cap on ids here, whereas the game rejects any id above 254 with an
        // IllegalArgumentException.
        ID_COUNTS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) items.get(key.id());
        if (item == null || !item.accessor.equals(key)) {
            throw new IllegalArgumentException("Data value id not defined: " + key.id() + " on " + entity.getClass().getName());
        }
        return item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return items.containsKey(key.id()); }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    /**
     * Nothing in this stub clears the flag, so it stays true after the first change; in the game,
     * packing the dirty values for sending resets it.
     */
    public boolean isDirty() { return dirty; }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        final T initialValue;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
            this.initialValue = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }
        public T getValue() { return value; }
        public void setValue(T value) { this.value = value; }
        public boolean isDirty() { return dirty; }
        public boolean isSetToDefault() { return java.util.Objects.equals(value, initialValue); }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + key.id() + " on " + entity.getClass().getName());
            }
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        /**
         * Gaps in the ids are not rejected here, unlike the game's build, so an undefined id only
         * fails when it is read or set.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
    }
}
