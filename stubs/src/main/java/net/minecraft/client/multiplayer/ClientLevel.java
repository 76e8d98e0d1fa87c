// Stand-in for Minecraft 1.21.1: the client's level, a client-side view onto the server level's entities and blocks
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Entity lookups return minecraft.player in place of any entity that shares its UUID; the game's
 * client level holds its own client-side entities, so it has no such swap.
 */
public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    private final Minecraft minecraft;

    public ClientLevel(Minecraft minecraft, ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.minecraft = minecraft;
        this.serverLevel = serverLevel;
        syncFromServer();
    }

    /** The server level this client level views (stand-in). */
    public ServerLevel getServerLevel() { return serverLevel; }

    @Override
    protected Level lookupLevel() { return serverLevel; }

    /** Copies time and weather from the server level (called every client tick). */
    public void syncFromServer() {
        this.gameTime = serverLevel.getGameTime();
        this.dayTime = serverLevel.getDayTime();
        this.raining = serverLevel.isRaining();
        this.thundering = serverLevel.isThundering();
        this.difficulty = serverLevel.getDifficulty();
    }

    private LocalPlayer local() { return minecraft.player; }

    /** The local player stands in for its server twin in client lookups. */
    private Entity mapLocal(Entity e) {
        LocalPlayer lp = local();
        if (e != null && lp != null && e != lp && e.getUUID().equals(lp.getUUID())) return lp;
        return e;
    }

    @Override
    public Entity getEntity(int id) {
        LocalPlayer lp = local();
        if (lp != null && lp.getId() == id) return lp;
        return mapLocal(super.getEntity(id));
    }

    @Override
    public Entity getEntity(UUID id) {
        LocalPlayer lp = local();
        if (lp != null && lp.getUUID().equals(id)) return lp;
        return mapLocal(super.getEntity(id));
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            e = mapLocal(e);
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            e = mapLocal(e);
            if (cls.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Player p : super.players()) out.add((Player) mapLocal(p));
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) out.add(mapLocal(e));
        return out;
    }

    public int getEntityCount() { return entityList().size(); }

    @Override
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        // Every overload ignores the force flag and the always-visible request and hands the
        // particle straight to the engine; the game routes particles through the level renderer,
        // where distance and the particle setting can drop them unless force or always-visible
        // overrides that.
        minecraft.particleEngine.createParticle(p, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(p, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(p, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx,
                                         double dy, double dz) {
        addParticle(p, x, y, z, dx, dy, dz);
    }

    @Override
    public String toString() { return "ClientLevel[" + dimension().location() + "]"; }
}
