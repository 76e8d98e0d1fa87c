package com.lanletix.sealedsouls;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** What game code run directly by a test printed (chat, packets), as {@link TestGame#run} gives it for console lines. */
public final class Captured {
    private Captured() {}

    public static String of(Runnable action) {
        TestGame.game();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Sends a payload from the client to the server, as the client's screens do. */
    public static String sendToServer(CustomPacketPayload payload) {
        return of(() -> PacketDistributor.sendToServer(payload));
    }
}
