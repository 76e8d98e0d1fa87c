// Stand-in for Minecraft 1.21.1: vibration game events (plain).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    /**
     * These are unregistered direct holders, whereas the game registers each event and hands out
     * registry references.
     */
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_DAMAGE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_DIE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> EXPLODE = Holder.direct(new GameEvent(16));

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity e) { return new Context(e, null); }
        public static Context of(BlockState s) { return new Context(null, s); }
        public static Context of(Entity e, BlockState s) { return new Context(e, s); }
    }
}
