// Stand-in for Mojang authlib: GameProfile (a player's UUID and name)
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * Unlike authlib's GameProfile, this stub carries no property map.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = Objects.requireNonNull(id, "Profile ID must not be null");
        this.name = Objects.requireNonNull(name, "Profile name must not be null");
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof GameProfile g && id.equals(g.id) && name.equals(g.name); }

    @Override
    public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }

    @Override
    public String toString() { return "GameProfile{id=" + id + ", name='" + name + "'}"; }
}
