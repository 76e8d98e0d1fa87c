// Stand-in for Minecraft 1.21.1: a level (world) holding entities and a plain block map.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    /** Height returned by getHeight when a column holds no set block (flat ground). */
    public static final int GROUND_LEVEL = 64;

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected Difficulty difficulty = Difficulty.NORMAL;
    private final Scoreboard scoreboard;
    private final GameRules gameRules = new GameRules();

    // entity storage (used through lookupLevel(), so a client level can answer from the server's)
    protected final List<Entity> entities = new ArrayList<>();
    protected final Map<Integer, Entity> entitiesById = new HashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    // plain block map: packed pos -> state (air unless set), block entities, per-column top
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<Long, Integer> columnTop = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, new Scoreboard());
    }
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Scoreboard scoreboard) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.scoreboard = scoreboard;
    }

    /** The level whose entities and blocks answer lookups; a client level returns the server's. */
    protected Level lookupLevel() { return this; }

    // ---------- basics ----------
    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RandomSource getRandom() { return random; }
    @Override public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { this.dayTime = t; }
    public void setGameTime(long t) { this.gameTime = t; }
    public float getTimeOfDay(float partialTick) {
        double d = ((dayTime % 24000L) / 24000.0) - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }
    public int getMoonPhase() { return (int) ((dayTime / 24000L % 8L + 8L) % 8L); }
    /** Fixed-time dimensions (nether, end) are neither day nor night. */
    public boolean hasFixedTime() { return !OVERWORLD.equals(dimension); }
    public int getSkyDarken() {
        float g = 1.0f - ((float) Math.cos(getTimeOfDay(1.0f) * (float) (Math.PI * 2)) * 2.0f + 0.5f);
        g = 1.0f - Math.max(0.0f, Math.min(1.0f, g));
        g *= 1.0f - getRainLevel(1.0f) * 5.0f / 16.0f;
        g *= 1.0f - getThunderLevel(1.0f) * 5.0f / 16.0f;
        return (int) ((1.0f - g) * 11.0f);
    }
    public boolean isDay() { return !hasFixedTime() && getSkyDarken() < 4; }
    public boolean isNight() { return !hasFixedTime() && !isDay(); }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean b) { raining = b; }
    public void setThundering(boolean b) { thundering = b; if (b) raining = true; }
    /**
     * Rain and thunder levels jump straight between 0 and 1, while vanilla fades them over ticks.
     */
    public float getRainLevel(float pt) { return raining ? 1.0f : 0.0f; }
    public float getThunderLevel(float pt) { return thundering ? 1.0f : 0.0f; }
    /**
     * Only the global flag counts here; vanilla also checks sky access, height and the biome's
     * precipitation.
     */
    public boolean isRainingAt(BlockPos pos) { return raining; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    /**
     * Inhabited time is always 0 and moon brightness always 1 here, while vanilla reads both from
     * the chunk and the sky.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, dayTime, 0L, 1.0f); }
    /**
     * The spawn is fixed at the origin on ground level, while vanilla reads it from the level
     * data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, GROUND_LEVEL, 0); }
    public int getSeaLevel() { return 63; }
    /**
     * Build limits are fixed for every dimension here, while vanilla's nether and end span 0 to
     * 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public GameRules getGameRules() { return lookupLevel() == this ? gameRules : lookupLevel().getGameRules(); }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public DamageSources damageSources() { return DamageSources.get(); }
    public void close() {}

    // ---------- entities ----------
    /** Adds the entity (EntityJoinLevelEvent may cancel). */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (entity.level() != this) entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        addEntityToStorage(entity);
        entity.onAddedToLevel();
        if (!isClientSide) {
            for (Player p : new ArrayList<>(players())) {
                if (p != entity) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
                    if (p instanceof net.minecraft.server.level.ServerPlayer sp) entity.startSeenByPlayer(sp);
                }
            }
        }
        return true;
    }

    /** Puts the entity into storage without posting events (stand-in helper). */
    public void addEntityToStorage(Entity entity) {
        if (entitiesByUuid.containsKey(entity.getUUID())) {
            Entity old = entitiesByUuid.get(entity.getUUID());
            if (old == entity) return;
            removeEntityFromStorage(old);
        }
        entities.add(entity);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }

    /** Takes the entity out of storage (stand-in helper). */
    public void removeEntityFromStorage(Entity entity) {
        if (!entities.remove(entity)) return;
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
        if (!isClientSide) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Drops removed entities from storage. */
    protected void purgeRemoved() {
        boolean any = false;
        for (Entity e : entities) if (e.isRemoved()) { any = true; break; }
        if (!any) return;
        for (Entity e : new ArrayList<>(entities)) if (e.isRemoved()) removeEntityFromStorage(e);
    }

    public Entity getEntity(int id) {
        Entity e = lookupLevel().entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public Entity getEntity(UUID id) {
        Entity e = lookupLevel().entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    /** Live entities (a copy). */
    public List<Entity> entityList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) if (!e.isRemoved()) out.add(e);
        return out;
    }
    public Iterable<Entity> getAllEntities() { return entityList(); }
    public LevelEntityGetter<Entity> getEntities() { return new LevelEntityGetter<>(this); }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) {
            if (e.isRemoved() || e.getType() != type) continue;
            if (e.getBoundingBox().intersects(box) && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }
    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) {
            if (e.isRemoved() || !cls.isInstance(e)) continue;
            T t = cls.cast(e);
            if (e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : lookupLevel().entities) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }
    @Override
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null;
        double bestD = -1;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0 || d < maxDist * maxDist) && (bestD < 0 || d < bestD)) { best = p; bestD = d; }
        }
        return best;
    }
    /** As vanilla: true leaves out creative and spectator players, false only spectators. */
    public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean noCreative) {
        return getNearestPlayer(x, y, z, maxDist, e -> !e.isSpectator() && !(noCreative && ((Player) e).isCreative()));
    }
    public Player getNearestPlayer(Entity from, double maxDist) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDist, false);
    }
    /**
     * A negative distance never matches here, while vanilla treats it as no limit.
     */
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double dist) {
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < dist * dist) return true;
        return false;
    }

    // collisions are plain: only the block map matters
    public boolean noCollision(Entity e) { return noCollision(e, e.getBoundingBox()); }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    public boolean noCollision(Entity e, AABB box) {
        Level l = lookupLevel();
        if (l.blocks.isEmpty()) return true;
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        // Boxes covering more than 4096 block cells are reported free without looking; vanilla
        // checks every block and also entity shapes and the world border.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 4096) return true;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockState s = l.blocks.get(pack(x, y, z));
                    if (s != null && s.blocksMotion()) return false;
                }
        return true;
    }
    /**
     * Always true here, while vanilla tests the entity against the collision shapes of other
     * entities.
     */
    public boolean isUnobstructed(Entity e) { return true; }

    public void broadcastEntityEvent(Entity e, byte event) {}
    public void broadcastDamageEvent(Entity e, DamageSource src) {}

    // ---------- blocks ----------
    public static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }
    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = lookupLevel().blocks.get(pack(pos.getX(), pos.getY(), pos.getZ()));
        // Any unset position reads as plain air, even outside the build height, where vanilla
        // gives void air.
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return lookupLevel().blockEntities.get(pack(pos.getX(), pos.getY(), pos.getZ())); }
    public void setBlockEntity(BlockEntity be) { blockEntities.put(pack(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ()), be); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * Always true here, even outside the build height, where vanilla answers false.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight(); }

    /**
     * Flags are ignored and no neighbour, shape or light updates happen; positions outside the
     * build height are stored too, while vanilla refuses them.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        Level l = lookupLevel();
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        long key = pack(x, y, z);
        BlockState old = l.blocks.get(key);
        if (old == state) return false;
        l.blockEntities.remove(key);
        long col = column(x, z);
        if (state == null || state.isAir()) {
            if (old == null) return false;
            l.blocks.remove(key);
            Integer top = l.columnTop.get(col);
            if (top != null && top == y) {
                int best = Integer.MIN_VALUE;
                for (int yy = y - 1; yy >= getMinBuildHeight(); yy--) if (l.blocks.containsKey(pack(x, yy, z))) { best = yy; break; }
                if (best == Integer.MIN_VALUE) l.columnTop.remove(col); else l.columnTop.put(col, best);
            }
        } else {
            l.blocks.put(key, state);
            Integer top = l.columnTop.get(col);
            if (top == null || y > top) l.columnTop.put(col, y);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(pos.immutable(), state);
                if (be != null) { be.setLevel(this); l.blockEntities.put(key, be); }
            }
        }
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * Always sets air here, while vanilla leaves the position's fluid block behind, so removing a
     * waterlogged block keeps its water.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        // The drop flag and breaker are ignored: no drops, effects or game event, unlike vanilla.
        return removeBlock(pos, false);
    }

    /** Top set block + 1 in the column, or GROUND_LEVEL when none is set. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, so every type gives the same height.
        Integer top = lookupLevel().columnTop.get(column(x, z));
        return top == null ? GROUND_LEVEL : top + 1;
    }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
    public LevelChunk getChunk(int cx, int cz) { return new LevelChunk(this, cx, cz); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Steps along the segment through the block map; MISS when every visited block is air. */
    @Override
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Level l = lookupLevel();
        Vec3 d = to.subtract(from);
        Direction missDir = Direction.getNearest(d.x, d.y, d.z);
        if (!l.blocks.isEmpty()) {
            double len = d.length();
            // Samples a point every eighth of a block, at most 20000 steps, and treats a hit block
            // as a full cube, so thin corners can be skipped; vanilla walks each crossed block and
            // clips its real shape and fluids.
            int steps = Math.max(1, (int) Math.ceil(len * 8.0));
            if (steps > 20000) steps = 20000;
            long lastKey = Long.MIN_VALUE;
            for (int i = 0; i <= steps; i++) {
                Vec3 p = from.add(d.scale((double) i / steps));
                int bx = (int) Math.floor(p.x), by = (int) Math.floor(p.y), bz = (int) Math.floor(p.z);
                long key = pack(bx, by, bz);
                if (key == lastKey) continue;
                lastKey = key;
                BlockState s = l.blocks.get(key);
                if (s == null || !s.isClipTarget(ctx)) continue;
                AABB box = new AABB(bx, by, bz, bx + 1, by + 1, bz + 1);
                Vec3 hit = box.clip(from, to).orElse(p);
                Direction face = faceOf(box, hit, missDir);
                return new BlockHitResult(hit, face, new BlockPos(bx, by, bz), box.contains(from));
            }
        }
        return BlockHitResult.miss(to, missDir.getOpposite(), BlockPos.containing(to.x, to.y, to.z));
    }
    private static Direction faceOf(AABB b, Vec3 h, Direction travel) {
        double e = 1.0E-6;
        if (Math.abs(h.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(h.z - b.minZ) < e) return Direction.NORTH;
        if (Math.abs(h.z - b.maxZ) < e) return Direction.SOUTH;
        return travel.getOpposite();
    }

    /**
     * Always empty here, while vanilla returns the shapes of the blocks the box touches.
     */
    public List<VoxelShape> getBlockCollisions(Entity e, AABB box) { return Collections.emptyList(); }

    // ---------- effects (plain) ----------
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource src, float vol, float pitch) {}
    /**
     * All sound, particle, level-event, game-event and block-update calls below do nothing here.
     */
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource src, float vol, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource src, float vol, float pitch) {}
    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource src, float vol, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource src) {}
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource src, float vol, float pitch) {}
    public void playSound(Player except, Entity at, Holder<SoundEvent> sound, SoundSource src, float vol, float pitch) {}
    public void playSeededSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource src, float vol, float pitch, long seed) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource src, float vol, float pitch, boolean delayed) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource src, float vol, float pitch, boolean delayed) {}
    public void playLocalSound(Entity at, SoundEvent sound, SoundSource src, float vol, float pitch) {}
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions p, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void levelEvent(Player except, int type, BlockPos pos, int data) {}
    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context ctx) {}
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context ctx) {}
    public void gameEvent(Entity e, Holder<GameEvent> event, Vec3 pos) {}
    public void gameEvent(Entity e, Holder<GameEvent> event, BlockPos pos) {}
    public void blockUpdated(BlockPos pos, Block block) {}
    public void sendBlockUpdated(BlockPos pos, BlockState a, BlockState b, int flags) {}

    /** Plain explosion: no block damage; hurts living entities in range with falling-off damage. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, fire, interaction);
    }
    public Explosion explode(Entity source, DamageSource dmg, Object calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, dmg, x, y, z, radius, fire, interaction);
    }
    private Explosion explode(Entity source, DamageSource dmg, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Block interaction is always KEEP and fire and interaction are ignored, so no blocks
        // break or burn, unlike vanilla.
        Explosion ex = new Explosion(this, source, x, y, z, radius, Explosion.BlockInteraction.KEEP);
        if (isClientSide) return ex;
        double r2 = radius * 2.0;
        Vec3 c = new Vec3(x, y, z);
        for (LivingEntity le : getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r2))) {
            double dist = Math.sqrt(le.distanceToSqr(c)) / r2;
            if (dist > 1.0) continue;
            // Exposure counts as full, so walls never shield and no knockback follows, unlike
            // vanilla. Example: radius 4 gives r2 8; an entity 4 blocks away has dist 0.5, impact
            // 0.5 and takes (0.25 + 0.5) / 2 * 7 * 8 + 1 = 22.
            double impact = 1.0 - dist;
            float amount = (float) ((impact * impact + impact) / 2.0 * 7.0 * r2 + 1.0);
            le.hurt(dmg != null ? dmg : damageSources().explosion(source, source), amount);
        }
        return ex;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
