package com.lanletix.sealedsouls;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The game the tests play: the mod started once per test JVM through the start ({@link Main}), one player
 * "Player" with its client side, the first morning's random world event stopped. {@link #run} types console
 * lines and returns what they printed.
 */
public final class TestGame {
    private static Main game;

    private TestGame() {}

    public static synchronized Main game() {
        // The game starts once per JVM, and every test class shares it. Tests must undo any
        // setting they change.
        if (game == null) {
            PrintStream out = System.out;
            // Startup output is swallowed. System.out is restored in finally even if start()
            // throws.
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
            try {
                game = Main.start("Player");
                // The first morning rolls a random world event (a Memory Fog sends echoes at the player, a Great Hunt a
                // beast): no test may hang on that roll.
                game.run("tick");
                game.run("/sealedsouls event stop");
            } finally {
                System.setOut(out);
            }
        }
        return game;
    }

    /** Runs console lines (as the start reads them) and returns everything printed meanwhile. */
    public static String run(String... lines) {
        Main main = game();
        return printed(() -> {
            for (String line : lines) main.run(line);
        });
    }

    /** What the game printed while the action ran (chat, packets), for game code a test runs directly. */
    public static String printed(Runnable action) {
        // The game is started before redirecting, so its startup never runs inside this capture.
        game();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        // The bytes are decoded as UTF-8, matching the PrintStream, so § and — come through
        // intact.
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Sends a payload from the client to the server, as the client's screens do; returns what was printed. */
    public static String sendToServer(CustomPacketPayload payload) {
        // The capture also holds whatever the server prints or sends back while handling the
        // payload.
        return printed(() -> PacketDistributor.sendToServer(payload));
    }

    public static ServerPlayer player() {
        return game().player();
    }

    public static ServerPlayer player(String name) {
        return game().server.getPlayerList().getPlayerByName(name);
    }

    public static ServerLevel level() {
        return player().serverLevel();
    }

    public static Minecraft client() {
        return game().minecraft;
    }
}
