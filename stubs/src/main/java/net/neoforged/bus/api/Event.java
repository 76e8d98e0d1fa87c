// Stand-in for NeoForge 21.1: base class of all events
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled; // used by ICancellableEvent

    protected Event() {
    }
}
