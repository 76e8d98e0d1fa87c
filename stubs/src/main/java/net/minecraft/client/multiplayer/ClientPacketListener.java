// Stand-in for Minecraft 1.21.1: the client's connection (tab list from the server's player list)
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> infos = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft) { this.minecraft = minecraft; }

    private void refresh() {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null) return;
        Map<UUID, PlayerInfo> seen = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerInfo info = infos.get(p.getUUID());
            if (info == null) info = new PlayerInfo(p.getGameProfile());
            // Adventure players show as SURVIVAL here, because only creative and spectator are
            // told apart; in the game the tab list carries the player's real mode.
            info.setGameMode(p.isCreative() ? GameType.CREATIVE : p.isSpectator() ? GameType.SPECTATOR : GameType.SURVIVAL);
            seen.put(p.getUUID(), info);
        }
        infos.clear();
        infos.putAll(seen);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        refresh();
        return infos.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        refresh();
        for (PlayerInfo i : infos.values()) if (i.getProfile().getName().equals(name)) return i;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        refresh();
        return new ArrayList<>(infos.values());
    }

    public Collection<UUID> getOnlinePlayerIds() {
        refresh();
        return new ArrayList<>(infos.keySet());
    }

    public ClientLevel getLevel() { return minecraft.level; }

    public RegistryAccess registryAccess() { return minecraft.level != null ? minecraft.level.registryAccess() : RegistryAccess.EMPTY; }

    public void sendCommand(String command) {
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp != null) sp.getServer().getCommands().performPrefixedCommand(sp.createCommandSourceStack(), command);
    }

    public void sendChat(String message) {
        // Only prints to standard output, so nothing reaches the server; the game sends the
        // message as a chat packet.
        System.out.println("[chat] <" + (minecraft.player != null ? minecraft.player.getName().getString() : "?") + "> " + message);
    }
}
