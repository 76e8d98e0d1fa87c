// Stand-in for NeoForge 21.1: posted by the server before and after each tick
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final BooleanSupplier haveTime;
    private final MinecraftServer server;

    protected ServerTickEvent(BooleanSupplier haveTime, MinecraftServer server) {
        this.haveTime = haveTime;
        this.server = server;
    }

    public boolean hasTime() {
        return haveTime.getAsBoolean();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(BooleanSupplier haveTime, MinecraftServer server) {
            super(haveTime, server);
        }

        /**
         * hasTime() always returns true for events built here. NeoForge's tick events take the
         * server's real time supplier instead.
         */
        public Pre(MinecraftServer server) {
            super(() -> true, server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(BooleanSupplier haveTime, MinecraftServer server) {
            super(haveTime, server);
        }

        public Post(MinecraftServer server) {
            super(() -> true, server);
        }
    }
}
