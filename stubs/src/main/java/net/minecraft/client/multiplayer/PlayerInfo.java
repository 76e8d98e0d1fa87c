// Stand-in for Minecraft 1.21.1: tab-list entry of a player
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType mode) { this.gameMode = mode; }

    /**
     * Always 0 here, because nothing sets it; the game updates it from the server.
     */
    public int getLatency() { return latency; }

    public Component getTabListDisplayName() { return tabListDisplayName; }

    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
}
