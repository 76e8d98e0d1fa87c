// Stand-in for Minecraft 1.21.1: collision context of an entity (plain).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    public static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;
    public EntityCollisionContext(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
