// Stand-in for Minecraft 1.21.1: the server's level; ticks its entities and posts the tick events.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getScoreboard());
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    /**
     * Always 0 here, whereas in the game it is the world's generation seed.
     */
    public long getSeed() { return 0L; }
    @Override public Scoreboard getScoreboard() { return server.getScoreboard(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }

    // ---------- entities ----------
    @Override
    public void addEntityToStorage(Entity entity) {
        super.addEntityToStorage(entity);
        if (entity instanceof ServerPlayer sp && !players.contains(sp)) players.add(sp);
    }
    @Override
    public void removeEntityFromStorage(Entity entity) {
        super.removeEntityFromStorage(entity);
        if (entity instanceof ServerPlayer sp) players.remove(sp);
    }
    /** Stand-in: adds a player without posting the join event twice (login/respawn/teleport). */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void addDuringTeleport(Entity e) { addFreshEntity(e); }
    public void addRespawnedPlayer(ServerPlayer player) { addFreshEntity(player); }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        removeEntityFromStorage(player);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>(players.size());
        for (ServerPlayer p : players) if (!p.isRemoved()) out.add(p);
        return out;
    }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return getPlayers(filter, Integer.MAX_VALUE); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter, int max) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) { out.add(p); if (out.size() >= max) break; }
        }
        return out;
    }
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> l = getPlayers(Entity::isAlive);
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }
    @Override
    public Player getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    @Override public Entity getEntity(UUID id) { return super.getEntity(id); }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) if (e.getType() == type && filter.test((T) e)) out.add((T) e);
        return out;
    }

    // ---------- particles (plain: count what would be sent) ----------
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Sends nothing and counts every tracked player whatever their distance, whereas the game
        // counts only the players in range it sent the particles to.
        return players.size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true here, whereas the game returns false when the player is in another level or
        // out of range.
        return true;
    }

    // ---------- ticking ----------
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            tickEntity(e);
        }
        purgeRemoved();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }
    public void tick() { tick(() -> true); }

    /** One entity's tick: players get PlayerTickEvent.Pre/Post around it. */
    public void tickEntity(Entity e) {
        if (e instanceof ServerPlayer sp) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(sp));
            sp.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(sp));
        } else {
            e.tick();
        }
    }

    /**
     * A fixed spot here, whereas the game reads the spawn point from the level data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, GROUND_LEVEL, 0); }
    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
