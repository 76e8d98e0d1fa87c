package com.lanletix.sealedsouls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;

/** Spawning with the start's line, for the server-system tests. */
public final class Play {
    /**
     * This matches "[spawn] <id> #<n>" and captures the numeric entity id n.
     */
    private static final Pattern SPAWNED = Pattern.compile("\\[spawn\\] \\S+ #(\\d+)");

    private Play() {}

    /** Spawns with the start's {@code spawn ID} line (three blocks ahead of the player) and returns the entity. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T spawn(String id) {
        String out = TestGame.run("spawn " + id);
        Matcher m = SPAWNED.matcher(out);
        // Without that line the spawn did not happen. The printed output goes into the exception.
        if (!m.find()) throw new IllegalStateException(out);
        return (T) TestGame.level().getEntity(Integer.parseInt(m.group(1)));
    }
}
