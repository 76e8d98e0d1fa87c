// Stand-in for Minecraft 1.21.1: a boss bar shown to a set of players.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }
    @Override public void setProgress(float p) { super.setProgress(p); }
    /**
     * This only records the player, whereas the game also sends the bar to them while it is
     * visible.
     */
    public void addPlayer(ServerPlayer p) { players.add(p); }
    public void removePlayer(ServerPlayer p) { players.remove(p); }
    public void removeAllPlayers() { players.clear(); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableCollection(new ArrayList<>(players)); }
}
