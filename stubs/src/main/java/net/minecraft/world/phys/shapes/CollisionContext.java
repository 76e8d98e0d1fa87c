// Stand-in for Minecraft 1.21.1: collision context (plain).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity e) { return new EntityCollisionContext(e); }
    /**
     * Always false, even for descending entities.
     */
    default boolean isDescending() { return false; }
}
