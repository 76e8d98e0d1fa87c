// Stand-in for Minecraft 1.21.1: frame timing (always whole ticks)
package net.minecraft.client;

public interface DeltaTracker {
    /**
     * Tick deltas here are 1, unlike vanilla ZERO's 0.
     */
    DeltaTracker ZERO = new DeltaTracker() {};
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }
    };

    default float getGameTimeDeltaTicks() { return 1.0F; }

    default float getGameTimeDeltaPartialTick(boolean runsNormally) { return 0.0F; }

    default float getRealtimeDeltaTicks() { return 1.0F; }
}
