// Stand-in for Minecraft 1.21.1: a scoreboard team.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public boolean isAlliedTo(Team other) { return other != null && this == other; }
    public abstract String getName();
    public abstract boolean isAllowFriendlyFire();
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract Collection<String> getPlayers();
}
