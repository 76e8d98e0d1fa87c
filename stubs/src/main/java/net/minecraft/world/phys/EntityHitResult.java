// Stand-in for Minecraft 1.21.1: ray trace that hit an entity.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this(entity, entity.position()); }
    public EntityHitResult(Entity entity, Vec3 loc) { super(loc); this.entity = entity; }

    public Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
