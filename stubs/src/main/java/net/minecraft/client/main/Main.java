// Stand-in for Minecraft 1.21.1: the game's start, one process with the integrated server, played from a console.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

/**
 * Loads the mod the way the loader does, starts the integrated server with one flat level, logs one player in
 * with its client side, then reads console lines until {@code quit} or end of input:
 * {@code /command}, {@code tick [N]}, {@code press NAME}, {@code release NAME}, {@code scroll D}, {@code spawn ID},
 * {@code turn YAW PITCH}, {@code wait SECONDS}, {@code join NAME}, {@code as NAME /command}, {@code screen},
 * {@code click X Y}, {@code hud}, {@code quit}.
 */
public class Main {
    /** Half size of the stone floor laid under the spawn, in blocks. */
    private static final int FLOOR_RADIUS = 32;
    private static final int FLOOR_Y = 63;

    public final MinecraftServer server;
    public final Minecraft minecraft;
    private final String playerName;
    private boolean running = true;

    private Main(String playerName) {
        this.playerName = playerName;
        StandInLoader.load();
        server = MinecraftServer.createIntegrated();
        ServerLevel level = server.overworld();
        for (int x = -FLOOR_RADIUS; x < FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z < FLOOR_RADIUS; z++) {
                level.setBlock(new BlockPos(x, FLOOR_Y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        server.start();
        // The client joins before the server places the player, so it receives what the login sends.
        ServerPlayer player = server.getPlayerList().newPlayer(playerName);
        minecraft = Minecraft.getInstance();
        minecraft.startClient(player);
        server.getPlayerList().placeNewPlayer(player);
        minecraft.createRenderers();
        System.out.println("[start] " + playerName + " joined the world");
    }

    /** Starts the game with one player of that name. */
    public static Main start(String playerName) {
        return new Main(playerName);
    }

    public static void main(String[] args) throws IOException {
        Main game = start(args.length > 0 ? args[0] : "Player");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.running && (line = in.readLine()) != null) {
            game.run(line);
        }
        if (game.running) game.run("quit");
    }

    /** The server player the client belongs to (followed by name, so a respawn is followed too). */
    public ServerPlayer player() {
        return server.getPlayerList().getPlayerByName(playerName);
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs one console line. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || !running) return;
        String[] words = line.split("\\s+");
        try {
            switch (line.startsWith("/") ? "/" : words[0].toLowerCase(Locale.ROOT)) {
                case "/" -> command(player(), line);
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "press" -> key(words[1], minecraft.pressKey(words[1]));
                case "release" -> key(words[1], minecraft.releaseKey(words[1]));
                case "scroll" -> minecraft.scroll(Double.parseDouble(words[1]));
                case "turn" -> turn(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                case "wait" -> waitSeconds(Double.parseDouble(words[1]));
                case "spawn" -> spawn(words[1]);
                case "join" -> join(words[1]);
                case "as" -> command(server.getPlayerList().getPlayerByName(words[1]), line.substring(line.indexOf('/')));
                case "screen" -> minecraft.renderScreen();
                case "click" -> minecraft.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "type" -> minecraft.typeText(line.substring(words[0].length()).strip());
                case "key" -> minecraft.typeKey(Integer.parseInt(words[1]));
                case "hud" -> {
                    // One frame as the player sees it: the world (damage numbers, name tags), then the HUD.
                    minecraft.renderLevel();
                    minecraft.renderHud();
                }
                case "quit" -> quit();
                default -> System.out.println("[start] unknown line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[start] cannot run '" + line + "': " + e);
        }
    }

    private void command(ServerPlayer player, String command) {
        if (player == null) {
            System.out.println("[start] no such player");
            return;
        }
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** N server ticks, each followed by a client tick; dead players respawn as from the death screen. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.isDeadOrDying()) {
                    server.getPlayerList().respawn(p, false);
                    System.out.println("[respawn] " + p.getName().getString());
                }
            }
            minecraft.tick();
        }
    }

    /** Where the player looks, as the mouse sets it: the client turns and the server player with it. */
    private void turn(float yaw, float pitch) {
        ServerPlayer player = player();
        player.setYRot(yaw);
        player.setXRot(Mth.clamp(pitch, -90.0F, 90.0F));
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
        minecraft.player.syncFromServer();
    }

    /** That many seconds at the game's own pace: a server and client tick every 50 ms of real time. */
    public void waitSeconds(double seconds) {
        long start = System.nanoTime();
        for (int i = 1; i <= Math.round(seconds * 20); i++) {
            tick(1);
            long ahead = start + i * 50_000_000L - System.nanoTime();
            if (ahead > 0) LockSupport.parkNanos(ahead);
        }
    }

    private void key(String name, boolean known) {
        if (!known) {
            System.out.println("[start] no key mapping " + name);
            return;
        }
        tick(1);
    }

    private void spawn(String id) {
        ServerPlayer player = player();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        EntityType<?> type = rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl) ? null : BuiltInRegistries.ENTITY_TYPE.get(rl);
        if (type == null) {
            System.out.println("[start] no entity type " + id);
            return;
        }
        Vec3 look = player.getLookAngle();
        Vec3 ahead = new Vec3(look.x, 0, look.z).normalize().scale(3.0);
        Vec3 at = player.position().add(ahead);
        Entity entity = type.spawn(player.serverLevel(), BlockPos.containing(at), MobSpawnType.COMMAND);
        if (entity == null) {
            System.out.println("[start] could not spawn " + id);
            return;
        }
        // Face the player from exactly three blocks ahead.
        float yaw = (float) Math.toDegrees(Math.atan2(ahead.x, -ahead.z));
        entity.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        entity.setYHeadRot(yaw);
        System.out.printf(Locale.ROOT, "[spawn] %s #%d at %.1f %.1f %.1f%n", id, entity.getId(), at.x, at.y, at.z);
    }

    private void join(String name) {
        ServerPlayer first = player();
        ServerPlayer other = server.getPlayerList().login(name);
        other.moveTo(first.getX() + 1.5, first.getY(), first.getZ(), first.getYRot(), 0.0F);
        System.out.println("[start] " + name + " joined the world");
    }

    private void quit() {
        minecraft.stopClient();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            System.out.println("[start] " + p.getName().getString() + " left the world");
        }
        server.stop();
        running = false;
        System.out.println("[start] stopped");
    }
}
