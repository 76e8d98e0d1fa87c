// Stand-in for NeoForge 21.1: the running server
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Stand-in: the server calls this when it starts (with itself) and when it has stopped (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
