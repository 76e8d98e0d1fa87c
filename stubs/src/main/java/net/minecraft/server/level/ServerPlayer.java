// Stand-in for Minecraft 1.21.1: ServerPlayer (server side of a player: messages, menus, respawn copy, command source)
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    private boolean disconnected;
    private boolean spectator;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced;

    /** Stand-in constructor (PlayerList.login uses it): a player of that profile in the level, with a connection. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /** Stand-in convenience: offline profile from a name (UUID as an offline server derives it). */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        this(server, level, new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name));
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public boolean isSpectator() { return spectator; }

    @Override
    public boolean isCreative() { return getAbilities().instabuild; }

    /** Stand-in: switches creative (instabuild, mayfly, invulnerable) / spectator / survival. */
    public boolean setGameMode(boolean creative, boolean spectatorMode) {
        spectator = spectatorMode;
        getAbilities().instabuild = creative;
        getAbilities().mayfly = creative || spectatorMode;
        getAbilities().invulnerable = creative || spectatorMode;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        // Always returns true here, unlike the game, whose setGameMode takes a GameType and
        // returns false when the player already has that mode.
        return true;
    }

    @Override
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server, getPermissionLevel());
    }

    // ---- messages ----
    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { displayClientMessage(message, overlay); }

    /** The message goes to this player's client: for the local client through Minecraft.receiveSystemMessage
     *  (ClientChatReceivedEvent.System), which may change or cancel it before it is printed. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (isLocalClientPlayer()) {
            message = net.minecraft.client.Minecraft.getInstance().receiveSystemMessage(message, overlay);
            if (message == null) return;
        }
        super.displayClientMessage(message, overlay);
    }

    /**
     * Always true here, unlike the game, where it follows the sendCommandFeedback game rule.
     */
    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    // ---- connection ----
    public boolean hasDisconnected() { return disconnected || getRemovalReason() == RemovalReason.UNLOADED_WITH_PLAYER; }

    /** Stand-in: marks the player as gone (logout). */
    public void disconnect() { disconnected = true; }

    // ---- menus ----
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }

    /**
     * Creates the menu with the next container id, makes it the open menu, writes the extra data and, when this is the
     * local client's player, lets the client open its side (MenuScreens.openFromServer).
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        // A null menu just gives an empty result here, while the game also tells a spectator that
        // the container can't be opened.
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(level().registryAccess());
        if (extraDataWriter != null) extraDataWriter.accept(buf);
        containerMenu = menu;
        initMenu(menu);
        if (isLocalClientPlayer()) {
            net.minecraft.client.gui.screens.MenuScreens.openFromServer(menu.getType(), id, provider.getDisplayName(), buf, menu);
        }
        return OptionalInt.of(id);
    }

    /** True when the single client of this process plays as this player (same UUID). */
    private boolean isLocalClientPlayer() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc != null && mc.player != null && mc.player.getUUID().equals(getUUID());
    }

    /**
     * Empty here, unlike the game, where it attaches the listener and synchroniser that send the
     * menu's slots and data to the client.
     */
    public void initMenu(AbstractContainerMenu menu) { }

    @Override
    /** Closes the menu; the client closes its screen with it (the game's container-close packet). */
    public void closeContainer() {
        doCloseContainer();
        if (isLocalClientPlayer()) net.minecraft.client.Minecraft.getInstance().player.clientSideCloseContainer();
    }

    public void doCloseContainer() {
        if (containerMenu != null && containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
        if (isLocalClientPlayer()) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.player.containerMenu = mc.player.inventoryMenu;
        }
    }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }

    public void doTick() { tick(); }

    @Override
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
        resetFallDistance();
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            ServerLevel old = serverLevel();
            old.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addDuringTeleport(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, old.dimension(), level.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
    }

    // ---- respawn ----
    public BlockPos getRespawnPosition() { return respawnPosition; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public float getRespawnAngle() { return respawnAngle; }

    public boolean isRespawnForced() { return respawnForced; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The sendMessage flag is ignored here, while the game tells the player their spawn point
        // was set when the flag is true and the point changed.
        respawnDimension = dimension == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    /**
     * Copies what a respawned player keeps from the old one: with keepEverything (return from the End) all state;
     * otherwise attribute base values, the inventory (the stand-in keeps it), experience, copy-on-death attachments
     * and the PlayerPersisted part of the persistent data. Posts PlayerEvent.Clone.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        getInventory().replaceWith(old.getInventory());
        experienceLevel = old.experienceLevel;
        totalExperience = old.totalExperience;
        experienceProgress = old.experienceProgress;
        getAbilities().copyFrom(old.getAbilities());
        spectator = old.spectator;
        if (keepEverything) {
            getAttributes().assignAllValues(old.getAttributes());
            setHealth(old.getHealth());
            for (net.minecraft.world.effect.MobEffectInstance e : old.getActiveEffects()) {
                forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(e), null);
            }
            CompoundTag data = old.getPersistentData().copy();
            for (String k : data.getAllKeys()) getPersistentData().put(k, data.get(k));
            copyAttachmentsFrom(old, false);
            for (String t : old.getTags()) addTag(t);
        } else {
            getAttributes().assignBaseValues(old.getAttributes());
            setHealth(getMaxHealth());
            if (old.getPersistentData().contains(PERSISTED_NBT_TAG)) {
                getPersistentData().put(PERSISTED_NBT_TAG, old.getPersistentData().getCompound(PERSISTED_NBT_TAG).copy());
            }
            copyAttachmentsFrom(old, true);
        }
        respawnPosition = old.respawnPosition;
        respawnDimension = old.respawnDimension;
        respawnAngle = old.respawnAngle;
        respawnForced = old.respawnForced;
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (isDeadOrDying() && containerMenu != inventoryMenu) closeContainer();
    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) { return !isSpectator() || player.isSpectator(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike the game, no SpawnDimension is written here, and readAdditionalSaveData doesn't
        // read one, so a loaded player keeps whatever respawnDimension it already had (the
        // overworld for a new player).
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
        }
    }
}
