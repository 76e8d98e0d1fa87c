package com.lanletix.sealedsouls;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;

/** Small steps the server-system tests share: what test code printed, and spawning with the start's line. */
public final class Play {
    private static final Pattern SPAWNED = Pattern.compile("\\[spawn\\] \\S+ #(\\d+)");

    private Play() {}

    /** What the game printed while the action ran (e.g. a packet sent as the client sends it). */
    public static String printed(Runnable action) {
        TestGame.game();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Spawns with the start's {@code spawn ID} line (three blocks ahead of the player) and returns the entity. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T spawn(String id) {
        String out = TestGame.run("spawn " + id);
        Matcher m = SPAWNED.matcher(out);
        if (!m.find()) throw new IllegalStateException(out);
        return (T) TestGame.level().getEntity(Integer.parseInt(m.group(1)));
    }
}
