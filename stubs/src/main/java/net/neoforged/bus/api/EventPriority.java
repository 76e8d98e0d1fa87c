// Stand-in for NeoForge 21.1: listener priorities, highest runs first
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
