// Stand-in for Minecraft 1.21.1: a plain integrated server (levels, players, commands, ticking).
package net.minecraft.server;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements net.minecraft.commands.CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    private final PlayerList playerList;
    private final Commands commands;
    private int tickCount;
    private boolean running;
    private boolean stopped;
    private com.mojang.authlib.GameProfile singleplayerProfile;

    /** Stand-in: builds the server (overworld, nether, end, player list, commands) and makes it current. */
    public static MinecraftServer createIntegrated() {
        return new MinecraftServer();
    }

    protected MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END));
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED);
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Stand-in: ServerStartingEvent, RegisterCommandsEvent (into this server's dispatcher), ServerStartedEvent. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Stand-in: logs every player out, posts ServerStoppingEvent / ServerStoppedEvent and clears the current server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.logout(p);
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
    /**
     * The wait flag is ignored: this stops the server at once on the calling thread, whereas the
     * game marks it no longer running and only optionally waits for its thread.
     */
    public void halt(boolean wait) { stop(); }
    public boolean isRunning() { return running; }
    public boolean isStopped() { return stopped; }

    /** One server tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
    public void tickServer() { tickServer(() -> true); }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public String[] getPlayerNames() { return playerList.getPlayerNamesArray(); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel ow = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(ow.getSharedSpawnPos()), Vec2.ZERO, ow, 4, "Server",
                Component.literal("Server"), this, null);
    }
    /**
     * Prints to standard output with a "[server] " prefix, whereas the game writes the text to its
     * log.
     */
    @Override public void sendSystemMessage(Component c) { System.out.println("[server] " + c.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    public net.minecraft.core.RegistryAccess.Frozen registryAccess() { return net.minecraft.core.RegistryAccess.BUILTIN; }

    // single thread: everything runs at once
    public void execute(Runnable r) { r.run(); }
    public void tell(Runnable r) { r.run(); }
    public void executeIfPossible(Runnable r) { r.run(); }
    public CompletableFuture<Void> submit(Runnable r) { r.run(); return CompletableFuture.completedFuture(null); }
    public boolean isSameThread() { return true; }

    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    /**
     * Always false here, and nothing can open the world to LAN; the game's integrated server
     * reports true once published.
     */
    public boolean isPublished() { return false; }
    /**
     * Always false here, whatever the world settings, whereas the game reads it from the saved
     * level data.
     */
    public boolean isHardcore() { return false; }
    public int getOperatorUserPermissionLevel() { return 4; }
    /** The host of the integrated server (the first player logged in); LAN guests are not it. */
    public com.mojang.authlib.GameProfile getSingleplayerProfile() { return singleplayerProfile; }
    public void setSingleplayerProfile(com.mojang.authlib.GameProfile profile) { singleplayerProfile = profile; }
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }
    /** Operators (the host, and whoever PlayerList.op made one) get the operator level, everyone else 0. */
    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }
    public net.minecraft.world.level.GameRules getGameRules() { return gameRules; }
    public int getFunctionCompilationLevel() { return 2; }
    public String getServerVersion() { return "1.21.1"; }
    public String getMotd() { return "Sealed Souls stand-in"; }
    public Collection<ServerLevel> levels() { return levels.values(); }
}
