/*
 * Runs /sealedsouls event start, status and stop, and checks the result both in the server's world
 * event state and in the client's event visuals. Only one event is active at a time. An unknown
 * name, stopping when nothing runs, and a non-operator's start are all refused.
 */
package com.lanletix.sealedsouls.worldevent;

import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.client.WorldEventVisuals;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** /sealedsouls event start|stop|status. */
class WorldEventCommandsTest {

    @Test
    void startStatusStopReachTheWorldAndTheClient() {
        // Stopping first clears any event left by an earlier test.
        run("/sealedsouls event stop");
        ServerLevel level = TestGame.level();
        String out = run("/sealedsouls event start crimson_moon", "/sealedsouls event status");
        assertTrue(WorldEvents.isCrimsonMoon(level));
        assertTrue(WorldEvents.isNight(level), "the moon rises at night");
        assertEquals(WorldEvents.CRIMSON_MOON, WorldEventVisuals.current());
        assertTrue(out.contains("A Crimson Moon rises") && out.contains("Active: crimson_moon"), out);

        out = run("/sealedsouls event stop");
        assertFalse(WorldEvents.isCrimsonMoon(level));
        assertEquals(WorldEvents.NONE, WorldEventVisuals.current());
        assertTrue(out.contains("World event stopped."), out);
    }

    @Test
    void aNewEventReplacesTheActiveOneAndDayEventsMoveToMorning() {
        ServerLevel level = TestGame.level();
        run("/sealedsouls event start crimson_moon", "/sealedsouls event start fog");
        assertTrue(WorldEvents.isActive(level, WorldEvents.FOG));
        assertFalse(WorldEvents.isCrimsonMoon(level));
        // Starting fog, a day event, moves the world out of night.
        assertFalse(WorldEvents.isNight(level));
        run("/sealedsouls event start hunt");
        assertTrue(WorldEvents.isActive(level, WorldEvents.HUNT));
        assertEquals(WorldEvents.HUNT, WorldEventVisuals.current());
    }

    @Test
    void unknownEventStoppingNothingAndNonOperatorAreRefused() {
        run("/sealedsouls event stop", "join Gus");
        // The three outputs are joined into one. Gus's attempt is not checked by any message; only
        // the state afterwards is checked.
        String out = run("/sealedsouls event start blizzard", "/sealedsouls event stop",
                "as Gus /sealedsouls event start starfall");
        assertTrue(out.contains("Unknown world event."), out);
        assertTrue(out.contains("No world event is active."), out);
        // NONE in the server data shows that Gus's starfall start did not take effect.
        assertEquals(WorldEvents.NONE, WorldEvents.data(TestGame.game().server).active);
    }
}
