// Stand-in for Minecraft 1.21.1: entity lookups of a level.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class LevelEntityGetter<T extends Entity> {
    private final Level level;
    public LevelEntityGetter(Level level) { this.level = level; }
    public Entity get(int id) { return level.getEntity(id); }
    public Entity get(UUID id) { return level.getEntity(id); }
    public Iterable<Entity> getAll() { return level.entityList(); }
}
