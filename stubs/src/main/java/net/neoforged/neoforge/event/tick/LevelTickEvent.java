// Stand-in for NeoForge 21.1: posted before and after each level tick
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final BooleanSupplier haveTime;
    private final Level level;

    protected LevelTickEvent(BooleanSupplier haveTime, Level level) {
        this.haveTime = haveTime;
        this.level = level;
    }

    public boolean hasTime() {
        return haveTime.getAsBoolean();
    }

    public Level getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }

        /**
         * hasTime() always returns true for events built here. NeoForge's constructors take the
         * server's real time supplier.
         */
        public Pre(Level level) {
            super(() -> true, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }

        public Post(Level level) {
            super(() -> true, level);
        }
    }
}
