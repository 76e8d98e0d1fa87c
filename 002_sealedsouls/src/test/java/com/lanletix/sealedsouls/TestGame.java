package com.lanletix.sealedsouls;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The game the tests play: the mod started once per test JVM through the start ({@link Main}), one player
 * "Player" with its client side. {@link #run} types console lines and returns what they printed.
 */
public final class TestGame {
    private static Main game;

    private TestGame() {}

    public static synchronized Main game() {
        if (game == null) {
            PrintStream out = System.out;
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
            try {
                game = Main.start("Player");
            } finally {
                System.setOut(out);
            }
        }
        return game;
    }

    /** Runs console lines (as the start reads them) and returns everything printed meanwhile. */
    public static String run(String... lines) {
        Main main = game();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) main.run(line);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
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
