package com.lanletix.sealedsouls.companion;

import com.lanletix.sealedsouls.ModAttachments;
import com.lanletix.sealedsouls.entity.CompanionEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.network.SyncCompanionsPacket;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side glue for companions: tracking of summoned companion entities, the respawn timer after a companion
 * death, and syncing the roster to the owning client.
 * <p><b>Feature-gated:</b> {@link #ENABLED} is {@code false} while companions are not ready; the tick hook, actions,
 * commands and login sync are inert.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class CompanionManager {

    /** Master feature gate. While {@code false}, companions are dormant (see the class doc). */
    public static final boolean ENABLED = false;

    /** Ticks a companion stays gone after dying (60s at 20 TPS). */
    public static final int RESPAWN_TICKS = 1_200;

    /** Range for sharing XP with companions. */
    private static final double XP_SHARE_RANGE = 24.0D;

    /** Action ids for {@link #onAction}. */
    public static final int ACTION_SELECT = 0;
    public static final int ACTION_CHOOSE_STARTER = 1;
    public static final int ACTION_TOGGLE_HIDDEN = 2;

    /** Allow-listed live summons: owner UUID → summoned {@link CompanionEntity} UUID. */
    private static final Map<UUID, UUID> SPAWNED = new ConcurrentHashMap<>();

    private CompanionManager() {}

    /** The player's summoned companion entity, if active and in a loaded level. */
    public static CompanionEntity find(ServerPlayer p) {
        UUID id = SPAWNED.get(p.getUUID());
        if (id == null) return null;
        return p.serverLevel().getEntity(id) instanceof CompanionEntity c && c.isAlive() ? c : null;
    }

    private static void despawn(ServerPlayer p) {
        UUID id = SPAWNED.remove(p.getUUID());
        if (id == null) return;
        for (ServerLevel l : p.getServer().getAllLevels()) {
            if (l.getEntity(id) instanceof CompanionEntity c) c.discard();
        }
    }

    /** Per-player companion upkeep; inert while {@link #ENABLED} is off. */
    public static void tickPlayer(ServerPlayer p) {
    }

    private static void spawn(ServerPlayer p, CompanionType type) {
        CompanionEntity c = ModEntities.COMPANION.get().create(p.serverLevel());
        if (c == null) return;
        Vec3 at = p.position().add(0, 1.9, 0).subtract(p.getLookAngle().scale(0.8));
        c.moveTo(at.x, at.y, at.z, p.getYRot(), 0f);
        c.setup(p, type, CompanionData.level(p, type));
        String name = CompanionData.name(p, type);
        if (!name.isEmpty()) c.setCustomName(Component.literal(name));
        p.serverLevel().addFreshEntity(c);
        SPAWNED.put(p.getUUID(), c.getUUID());
        p.serverLevel().sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 12, 0.3, 0.3, 0.3, 0.03);
        p.serverLevel()
                .playSound(
                        null,
                        at.x,
                        at.y,
                        at.z,
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.NEUTRAL,
                        0.8f,
                        1.4f);
    }

    // --- death hook ----------------------------------------------------------------------------

    /**
     * Called when a player's companion died: forgets the summon, starts the respawn timer, tells the owner and
     * resyncs.
     */
    public static void onCompanionDied(Player owner, CompanionEntity c) {
        if (!(owner instanceof ServerPlayer p)) return;
        SPAWNED.remove(p.getUUID());
        CompanionData.setRespawnAt(p, p.serverLevel().getGameTime() + RESPAWN_TICKS);
        p.displayClientMessage(
                Component.translatable("message.sealedsouls.companion.died", RESPAWN_TICKS / 20), true);
        sync(p);
    }

    // --- actions -------------------------------------------------------------------------------

    /** Server-side companion action; inert while {@link #ENABLED} is off. */
    public static void onAction(ServerPlayer p, int action, int typeOrdinal) {
    }

    // --- granting ------------------------------------------------------------------------------

    /** Grants a companion at level 1, then resyncs. */
    public static void give(ServerPlayer p, CompanionType type) {
        CompanionData.give(p, type);
        sync(p);
    }

    /** Builds the sync payload from current state and sends it (to the player's own client only). */
    public static void sync(ServerPlayer p) {
        List<SyncCompanionsPacket.Entry> list = new ArrayList<>();
        for (CompanionType t : CompanionData.ownedList(p)) {
            list.add(new SyncCompanionsPacket.Entry(
                    t.ordinal(), CompanionData.level(p, t), CompanionData.xp(p, t), CompanionData.name(p, t)));
        }
        CompanionType active = CompanionData.getActive(p);
        long left = Math.max(0, CompanionData.respawnAt(p) - p.serverLevel().getGameTime());
        PacketDistributor.sendToPlayer(
                p,
                new SyncCompanionsPacket(
                        list,
                        active == null ? -1 : active.ordinal(),
                        (int) left,
                        CompanionData.hidden(p),
                        p.serverLevel().getGameTime()));
    }

    // --- events --------------------------------------------------------------------------------

    /** Companion commands are not registered while {@link #ENABLED} is off. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
    }

    private static boolean hasAdminPermission(CommandSourceStack s) {
        return s.hasPermission(2);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) despawn(p);
    }

    /** Summons don't travel through dimensions — drop the summon. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) despawn(p);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
    }

    // --- commands ------------------------------------------------------------------------------

    private static int giveCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        CompanionType type = CompanionType.byId(StringArgumentType.getString(ctx, "type"));
        if (type == null) {
            ctx.getSource().sendFailure(Component.translatable("commands.sealedsouls.companion.unknown"));
            return 0;
        }
        give(p, type);
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.sealedsouls.companion.given",
                Component.translatable("companion.sealedsouls." + type.id),
                p.getDisplayName()), true);
        return 1;
    }

    private static int resetCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(ctx, "player");
        despawn(p);
        p.setData(ModAttachments.COMPANIONS.get(), new CompoundTag());
        sync(p);
        ctx.getSource()
                .sendSuccess(
                        () -> Component.translatable(
                                "commands.sealedsouls.companion.reset", p.getDisplayName()),
                        true);
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestTypes(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) throws CommandSyntaxException {
        return SharedSuggestionProvider.suggest(
                Arrays.stream(CompanionType.values()).map(t -> t.id), b);
    }
}
