package com.lanletix.sealedsouls.client;

/**
 * Client-side copy of the server's progression rules: whether players and mobs
 * level up.
 */
public final class ClientRules {

    private ClientRules() {}

    private static boolean playerLeveling = true;
    private static boolean mobLeveling = true;

    public static void set(boolean players, boolean mobs) {
        playerLeveling = players;
        mobLeveling = mobs;
    }

    public static boolean playerLeveling() {
        return playerLeveling;
    }

    public static boolean mobLeveling() {
        return mobLeveling;
    }
}
