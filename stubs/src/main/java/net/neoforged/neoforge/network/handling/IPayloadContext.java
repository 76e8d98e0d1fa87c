// Stand-in for NeoForge 21.1: what a payload handler gets besides the payload
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving client's LocalPlayer, or on the server the sending ServerPlayer. */
    Player player();

    /** Runs the work now (the stand-in has one thread) and returns a completed future. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    /** Stand-in: true when the handler runs on the client. */
    boolean isClientbound();
}
