/*
 * Keeps the last companion sync from the server in static fields for client code to read. set
 * stores the entries, the active index and the hidden flag, and turns the relative respawn tick
 * count into an absolute client game time. respawnSeconds then counts down against that time.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.companion.CompanionType;
import com.lanletix.sealedsouls.network.SyncCompanionsPacket;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Client-side cache of the player's companions, synced via
 * {@link SyncCompanionsPacket}.
 */
public final class ClientCompanionData {

    private ClientCompanionData() {}

    private static List<SyncCompanionsPacket.Entry> entries = List.of();
    /**
     * Holds an ordinal of CompanionType, with -1 meaning none; active() returns null for -1 or any
     * index past the enum's end.
     */
    private static int active = -1;
    private static boolean hidden;
    private static long respawnAtClient;
    /** Increments on every sync. */
    public static int version;

    public static void set(SyncCompanionsPacket p) {
        version++;
        entries = List.copyOf(p.entries());
        active = p.active();
        hidden = p.hidden();
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        respawnAtClient = now + p.respawnTicks();
    }

    public static List<SyncCompanionsPacket.Entry> entries() { return entries; }

    public static SyncCompanionsPacket.Entry entry(CompanionType t) {
        // Matches on the ordinal, so the first entry with that type wins; returns null when none
        // matches.
        for (SyncCompanionsPacket.Entry e : entries) if (e.type() == t.ordinal()) return e;
        return null;
    }

    public static CompanionType active() {
        CompanionType[] all = CompanionType.values();
        return (active >= 0 && active < all.length) ? all[active] : null;
    }

    public static boolean hidden() { return hidden; }

    public static boolean hasAny() { return !entries.isEmpty(); }

    /** Seconds until the respawn, counted on the client clock (0 = ready). */
    public static int respawnSeconds() {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2, and a time already
        // passed floors at 0.
        return (int) Math.max(0, (respawnAtClient - now + 19) / 20);
    }
}
