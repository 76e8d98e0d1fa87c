// Stand-in for Minecraft 1.21.1: the online players; stand-in login / logout / respawn.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    public static final double SPAWN_X = 0.5, SPAWN_Y = Level.GROUND_LEVEL, SPAWN_Z = 0.5;
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    /** Stand-in player data storage for the run: the players who left, loaded again when they join. */
    private final Map<UUID, ServerPlayer> savedPlayers = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public List<ServerPlayer> getPlayersWithAddress(String address) { return new ArrayList<>(players); }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return 8; }
    public String[] getPlayerNamesArray() {
        String[] out = new String[players.size()];
        for (int i = 0; i < out.length; i++) out[i] = players.get(i).getGameProfile().getName();
        return out;
    }
    /** The host of the integrated server is an operator (cheats on); LAN guests only once opped. */
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()) || server.isSingleplayerOwner(profile); }
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public void sendPlayerPermissionLevel(ServerPlayer p) {}

    /** Prints to every player (their sendSystemMessage / action bar print per the contract). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.displayClientMessage(message, overlay);
    }
    public void broadcastAll(Object packet) {}

    /** Offline-mode UUID of a name (as the real server without authentication). */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Stand-in login: a new ServerPlayer at the overworld spawn, added to the level and the list; posts PlayerLoggedInEvent. */
    public ServerPlayer login(String name) {
        ServerPlayer player = newPlayer(name);
        placeNewPlayer(player);
        return player;
    }

    /** Stand-in: the ServerPlayer a connection of that name gets, not yet placed (see login): at the overworld spawn, or as saved when it left. */
    public ServerPlayer newPlayer(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(offlineUUID(name), name));
        if (server.getSingleplayerProfile() == null) server.setSingleplayerProfile(player.getGameProfile());
        player.moveTo(SPAWN_X, SPAWN_Y, SPAWN_Z, 0.0f, 0.0f);
        ServerPlayer saved = savedPlayers.remove(player.getUUID());
        if (saved != null) {
            player.load(saved.saveWithoutId(new CompoundTag()));
            player.copySavedAttachmentsFrom(saved);
        }
        return player;
    }

    /** Adds a constructed player to the list and its level; posts PlayerLoggedInEvent and StartTracking for the level's entities. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        ServerLevel level = player.serverLevel();
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        for (Entity e : level.entityList()) {
            if (e != player) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
                e.startSeenByPlayer(player);
            }
        }
    }

    /** Stand-in logout: posts PlayerLoggedOutEvent, saves the player for its next login, takes it out of its level and the list. */
    public void logout(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savedPlayers.put(player.getUUID(), player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }
    public void remove(ServerPlayer player) { logout(player); }
    public void removeAll() { for (ServerPlayer p : new ArrayList<>(players)) logout(p); }

    /**
     * Stand-in respawn: a new ServerPlayer with the same profile (UUID, name) replaces the old one; restoreFrom copies
     * what vanilla keeps (everything when keepAllPlayerData, e.g. returning from the End). Full health, at spawn;
     * posts PlayerEvent.Clone (via restoreFrom) and PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        players.remove(old);
        playersByUUID.remove(old.getUUID(), old);
        ServerLevel oldLevel = old.serverLevel();
        oldLevel.removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.overworld();
        if (!keepAllPlayerData && old.getRespawnPosition() != null && server.getLevel(old.getRespawnDimension()) != null) {
            level = server.getLevel(old.getRespawnDimension());
        }
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        player.restoreFrom(old, keepAllPlayerData);
        if (keepAllPlayerData) {
            level = oldLevel;
            player.setLevel(level);
            player.moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
        } else if (old.getRespawnPosition() != null) {
            BlockPos rp = old.getRespawnPosition();
            player.moveTo(rp.getX() + 0.5, rp.getY(), rp.getZ() + 0.5, old.getRespawnAngle(), 0.0f);
        } else {
            player.moveTo(SPAWN_X, SPAWN_Y, SPAWN_Z, 0.0f, 0.0f);
        }
        player.setHealth(player.getMaxHealth());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addRespawnedPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }
}
