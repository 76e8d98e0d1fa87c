// Stand-in for Minecraft 1.21.1: a named team of scoreboard holders.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }
    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * Setters here only store the value; Minecraft's also call scoreboard.onTeamChanged, which
     * this team never does.
     */
    public void setDisplayName(Component c) { displayName = c; }
    public void setPlayerPrefix(Component c) { prefix = c == null ? Component.empty() : c; }
    public Component getPlayerPrefix() { return prefix; }
    public void setPlayerSuffix(Component c) { suffix = c == null ? Component.empty() : c; }
    public Component getPlayerSuffix() { return suffix; }
    @Override public Collection<String> getPlayers() { return players; }
    @Override public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    public void setAllowFriendlyFire(boolean b) { allowFriendlyFire = b; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    public void setSeeFriendlyInvisibles(boolean b) { seeFriendlyInvisibles = b; }
    public void setColor(ChatFormatting c) { color = c; }
    public ChatFormatting getColor() { return color; }
}
