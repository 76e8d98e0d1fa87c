// Stand-in for Minecraft 1.21.1: NeutralMob
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    /**
     * Abstract in Minecraft; these defaults keep no anger state.
     */
    default int getRemainingPersistentAngerTime() { return 0; }
    default void setRemainingPersistentAngerTime(int time) { }
    default UUID getPersistentAngerTarget() { return null; }
    default void setPersistentAngerTarget(UUID target) { }
    default void startPersistentAngerTimer() { }
}
