// Stand-in for NeoForge 21.1: sends payloads between the integrated server and the one client of this process.
// Each payload is encoded with its codec, decoded again, printed as "[packet] <id> -> client|server" and handled.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    // ---- to the server ----

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(payload, PacketDistributor::deliverToServer);
        for (CustomPacketPayload p : payloads) {
            send(p, PacketDistributor::deliverToServer);
        }
    }

    // ---- to clients ----

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toPlayers(List.of(player), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toPlayers(playersOf(level, p -> true), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toPlayers(playersOf(level, p -> {
            if (p == excluded) {
                return false;
            }
            double dx = x - p.getX();
            double dy = y - p.getY();
            double dz = z - p.getZ();
            return dx * dx + dy * dy + dz * dz < radius * radius;
        }), payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> players = server == null ? List.of() : new ArrayList<>(server.getPlayerList().getPlayers());
        toPlayers(players, payload, payloads);
    }

    /** Players in the entity's level (tracking range is not modelled), without the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toPlayers(playersOf(entity.level() instanceof ServerLevel sl ? sl : null, p -> p != entity), payload, payloads);
    }

    /** Players in the entity's level, with the entity itself when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> players = playersOf(entity.level() instanceof ServerLevel sl ? sl : null, p -> p != entity);
        if (entity instanceof ServerPlayer sp) {
            players.add(0, sp);
        }
        toPlayers(players, payload, payloads);
    }

    private static List<ServerPlayer> playersOf(ServerLevel level, Predicate<ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        if (level != null) {
            for (ServerPlayer p : level.players()) {
                if (filter.test(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private static void toPlayers(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> all = new ArrayList<>();
        all.add(payload);
        all.addAll(List.of(payloads));
        for (ServerPlayer player : players) {
            for (CustomPacketPayload p : all) {
                send(p, decoded -> deliverToClient(player, decoded));
            }
        }
    }

    // ---- delivery ----

    private interface Delivery {
        void deliver(CustomPacketPayload decoded);
    }

    /** Encodes and decodes the payload with its registered codec, then hands the copy on. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void send(CustomPacketPayload payload, Delivery delivery) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered");
        }
        RegistryFriendlyByteBuf buf = newBuffer();
        ((StreamCodec) entry.codec()).encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) ((StreamCodec) entry.codec()).decode(buf);
        // The receiver gets this decoded copy, and its handler runs before the send call returns;
        // in NeoForge the payload goes over a network connection and the receiving side handles it
        // later.
        delivery.deliver(decoded);
    }

    private static RegistryFriendlyByteBuf newBuffer() {
        return new RegistryFriendlyByteBuf();
    }

    private static Player clientPlayer() {
        try {
            Minecraft mc = Minecraft.getInstance();
            return mc == null ? null : mc.player;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(payload.type().id());
        if (entry.clientHandler() == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client!");
        }
        Player client = clientPlayer();
        if (client == null || !client.getUUID().equals(target.getUUID())) {
            return; // that player has no client in this process
        }
        System.out.println("[packet] " + payload.type().id() + " -> client");
        handle((IPayloadHandler) entry.clientHandler(), payload, new Context(client, true));
    }

    /** Client packets sent while the client ticks wait here: the server handles them after that tick, never inside it. */
    private static final List<CustomPacketPayload> HELD_FOR_SERVER = new ArrayList<>();
    private static boolean holdingForServer;

    /** Stand-in: the client tick starts; its packets to the server wait until {@link #releaseServerbound}. */
    public static void holdServerbound() {
        holdingForServer = true;
    }

    /** Stand-in: the client tick ended; the server handles the packets it sent, in order. */
    public static void releaseServerbound() {
        holdingForServer = false;
        while (!HELD_FOR_SERVER.isEmpty()) {
            deliverToServer(HELD_FOR_SERVER.remove(0));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliverToServer(CustomPacketPayload payload) {
        if (holdingForServer) {
            HELD_FOR_SERVER.add(payload);
            return;
        }
        NetworkRegistry.Entry entry = NetworkRegistry.get(payload.type().id());
        if (entry.serverHandler() == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the server!");
        }
        Player client = clientPlayer();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || server == null) {
            return;
        }
        UUID id = client.getUUID();
        ServerPlayer sender = server.getPlayerList().getPlayer(id);
        if (sender == null) {
            return;
        }
        System.out.println("[packet] " + payload.type().id() + " -> server");
        handle((IPayloadHandler) entry.serverHandler(), payload, new Context(sender, false));
    }

    private static void handle(IPayloadHandler<CustomPacketPayload> handler, CustomPacketPayload payload, Context context) {
        handler.handle(payload, context);
    }

    private record Context(Player player, boolean isClientbound) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueueWork(() -> {
                task.run();
                return null;
            });
        }

        /** Runs now; like the game's task queue, a failure is logged and completes the future exceptionally. */
        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                System.err.println("[packet-error] a payload handler's work failed: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (isClientbound) {
                sendToServer(payload);
            } else {
                sendToPlayer((ServerPlayer) player, payload);
            }
        }

        @Override
        public void disconnect(Component reason) {
            // Only prints the reason; NeoForge's context closes the connection with it.
            System.out.println("[disconnect] " + reason.getString());
        }
    }
}
