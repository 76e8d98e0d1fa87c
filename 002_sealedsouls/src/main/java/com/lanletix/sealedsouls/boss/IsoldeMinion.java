package com.lanletix.sealedsouls.boss;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * An entity Isolde owns.
 *
 * <p>The owner link is kept as a <b>plain UUID resolved on the server</b>, not a
 * {@code LivingEntity} reference.</p>
 */
public interface IsoldeMinion {

    /** UUID of the owning Isolde instance, or null if not bound. */
    UUID getIsoldeUUID();

    /** True when {@code e} is something Isolde should never harm — her, or her minions. */
    static boolean isFriendly(Entity e) {
        return e instanceof IsoldeEntity || e instanceof IsoldeMinion;
    }

    /** Null-safe, server-side liveness check for an owner reference. */
    static boolean ownerAlive(ServerLevel level, UUID owner) {
        return owner != null && level.getEntity(owner) instanceof IsoldeEntity isolde && isolde.isAlive();
    }
}
