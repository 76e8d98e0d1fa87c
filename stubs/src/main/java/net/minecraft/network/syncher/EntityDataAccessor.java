// Stand-in for Minecraft 1.21.1: EntityDataAccessor (id + serializer of a synched entity data item)
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }

    public EntityDataSerializer<T> getSerializer() { return serializer; }

    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }

    @Override public int hashCode() { return id; }

    @Override public String toString() { return "<entity data: " + id + ">"; }
}
