/*
 * Registers the /sealedsouls levelsystem command tree and implements its handlers. Each handler
 * works on a player's PlayerLevelData. The mutating handlers follow one order: fetch the data and
 * return 0 if it is null, change it, call StatApplier.applyStats for the player, send a
 * SyncLevelDataPacket to that player, then report. Handlers return 1 on success and 0 on failure
 * as the command result. Permission level 2 gates the other-player forms of reset and redistribute
 * and the whole give and set subtrees. Info and help are open to any source.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.network.SyncLevelDataPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class LevelManager {

    /**
     * Builds the whole tree on the event's dispatcher in one register call. Sibling literals hang
     * off levelsystem, and optional trailing player arguments select the target.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.literal("sealedsouls")
                        .then(Commands.literal("levelsystem")
                                .then(Commands.literal("reset")
                                        .executes(context -> {
                                            // getPlayerOrException throws a command syntax error
                                            // when the source is not a player, such as the server
                                            // console. The self form therefore only works for
                                            // players, and the player serves as both executor and
                                            // target.
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            return resetPlayer(player, player);
                                        })
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .requires(source -> source.hasPermission(2))
                                                .executes(context -> {
                                                    ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                    // The executor must also be a player even when a
                                                    // target is named. The console cannot use this form,
                                                    // because the feedback message is sent to the
                                                    // executor as a player.
                                                    ServerPlayer executor = context.getSource().getPlayerOrException();
                                                    return resetPlayer(executor, targetPlayer);
                                                })
                                        )
                                )
                                .then(Commands.literal("redistribute")
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            return redistributePlayer(player, player);
                                        })
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .requires(source -> source.hasPermission(2))
                                                .executes(context -> {
                                                    ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                    ServerPlayer executor = context.getSource().getPlayerOrException();
                                                    return redistributePlayer(executor, targetPlayer);
                                                })
                                        )
                                )
                                .then(Commands.literal("menu")
                                        .executes(context -> {
                                            // Sends only a hint message and touches no player
                                            // data. Passing false to sendSuccess keeps the
                                            // feedback from being broadcast to operators.
                                            context.getSource().sendSuccess(() ->
                                                    Component.translatable("command.sealedsouls.level.menu_hint"), false);
                                            return 1;
                                        })
                                )
                                .then(Commands.literal("give")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    builder.suggest("level");
                                                    builder.suggest("point");
                                                    builder.suggest("essence");
                                                    return builder.buildFuture();
                                                })
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(context -> {
                                                                    String type = StringArgumentType.getString(context, "type");
                                                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                                                    ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                                    // No executor is passed. All feedback from
                                                                    // givePlayer goes to the target player, not to the
                                                                    // operator who ran the command.
                                                                    return givePlayer(targetPlayer, type, amount);
                                                                })
                                                        )
                                                        .executes(context -> {
                                                            String type = StringArgumentType.getString(context, "type");
                                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                                            return givePlayer(player, type, amount);
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("set")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    builder.suggest("level");
                                                    builder.suggest("point");
                                                    builder.suggest("essence");
                                                    return builder.buildFuture();
                                                })
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(context -> {
                                                                    String type = StringArgumentType.getString(context, "type");
                                                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                                                    ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                                    // Same structure as give. Feedback again goes only
                                                                    // to the target player.
                                                                    return setPlayer(targetPlayer, type, amount);
                                                                })
                                                        )
                                                        .executes(context -> {
                                                            String type = StringArgumentType.getString(context, "type");
                                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                                            return setPlayer(player, type, amount);
                                                        })
                                                )
                                        )
                                )
                                .then(Commands.literal("info")
                                        .executes(context -> {
                                            ServerPlayer player = context.getSource().getPlayerOrException();
                                            return showInfo(context.getSource(), player);
                                        })
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> {
                                                    ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                    return showInfo(context.getSource(), targetPlayer);
                                                })
                                        )
                                )
                                .then(Commands.literal("help")
                                        .executes(context -> showHelp(context.getSource()))
                                )
                        )
        );
    }

    /**
     * Returns 0 and reports an error to the executor when no data is found for the target.
     * Otherwise it resets everything and re-applies stats before syncing.
     */
    private static int resetPlayer(ServerPlayer executor, ServerPlayer target) {
        PlayerLevelData data = PlayerLevelData.get(target);
        if (data == null) {
            executor.sendSystemMessage(Component.translatable("command.sealedsouls.level.error_loading_data"));
            return 0;
        }

        data.resetAll();
        StatApplier.applyStats(target);
        // The client only receives the new values through this packet. Skipping it would leave the
        // target's client showing the values from before the reset.
        syncToClient(target, data);

        // Chooses the self or other message by comparing the two ServerPlayer objects, so a player
        // who names themselves gets the self message.
        Component message = target.equals(executor) ?
                Component.translatable("command.sealedsouls.level.reset.success.self") :
                Component.translatable("command.sealedsouls.level.reset.success.other", target.getName());

        executor.sendSystemMessage(message);
        return 1;
    }

    private static int redistributePlayer(ServerPlayer executor, ServerPlayer target) {
        PlayerLevelData data = PlayerLevelData.get(target);
        if (data == null) {
            executor.sendSystemMessage(Component.translatable("command.sealedsouls.level.error_loading_data"));
            return 0;
        }

        // redistribute returns the number of points handed back. That count is used only in the
        // feedback text.
        int totalSpent = data.redistribute();
        StatApplier.applyStats(target);
        syncToClient(target, data);

        // Unlike the other handlers, this feedback is built from fixed strings with § color codes
        // rather than translation keys, so it does not follow the client's language.
        String message = target.equals(executor) ?
                "§aХарактеристики сброшены, возвращено §e" + totalSpent + " §aочков!" :
                "§aХарактеристики сброшены для §6" + target.getName().getString() + " §a, возвращено §e" + totalSpent + " §aочков";

        executor.sendSystemMessage(Component.literal(message));
        return 1;
    }

    /**
     * Returns 0 with no message when data is missing. An unknown type returns 0 inside the switch
     * before applyStats and syncToClient, so nothing is recalculated or sent.
     */
    private static int givePlayer(ServerPlayer target, String type, int amount) {
        PlayerLevelData data = PlayerLevelData.get(target);
        if (data == null) return 0;

        // Lowercasing lets LEVEL or Level match the same case as level.
        switch (type.toLowerCase()) {
            case "level" -> {
                data.grantLevel(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.give.level.success", amount));
            }
            case "point" -> {
                data.addAvailablePoints(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.give.point.success", amount));
            }
            case "essence" -> {
                data.addStarEssence(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.give.essence.success", amount));
            }
            default -> {
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.unknown_type", type));
                return 0;
            }
        }

        StatApplier.applyStats(target);
        syncToClient(target, data);
        return 1;
    }

    private static int setPlayer(ServerPlayer target, String type, int amount) {
        PlayerLevelData data = PlayerLevelData.get(target);
        if (data == null) return 0;

        switch (type.toLowerCase()) {
            case "level" -> {
                data.setLevel(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.set.level.success", amount));
            }
            case "point" -> {
                data.setPoints(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.set.point.success", amount));
            }
            case "essence" -> {
                // There is no direct essence setter used here. The current balance is spent in
                // full and then the new amount is added. For example, a balance of 40 set to 15
                // spends 40 and then adds 15, leaving 15.
                data.spendStarEssence(data.getStarEssence());
                data.addStarEssence(amount);
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.set.essence.success", amount));
            }
            default -> {
                target.sendSystemMessage(Component.translatable("command.sealedsouls.level.unknown_type", type));
                return 0;
            }
        }

        StatApplier.applyStats(target);
        syncToClient(target, data);
        return 1;
    }

    /**
     * Read-only report. It sends a header, level, essence, available points and up to five highest
     * stat levels to the command source, and it changes no data and sends no packet.
     */
    private static int showInfo(CommandSourceStack source, ServerPlayer target) {
        PlayerLevelData data = PlayerLevelData.get(target);
        if (data == null) {
            // Uses sendFailure rather than a player message, so the console also sees the error
            // when it targets a player.
            source.sendFailure(Component.translatable("command.sealedsouls.level.error_loading_data"));
            return 0;
        }

        // The divider key comes from the team namespace and is shared with other command output.
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.team.divider"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.info.header", target.getName()), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.info.level", data.getLevel()), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.info.essence", data.getStarEssence()), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.info.points", data.getAvailablePoints()), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.info.top_stats"), false);

        // Copies the StatType values into a list and sorts them by level, highest first, by
        // comparing b against a. List.sort is stable, so equal levels keep enum declaration order.
        // For example, levels A=3, B=7 and C=0 sort to B, A, C.
        List<StatType> sortedStats = new ArrayList<>(Arrays.asList(StatType.values()));
        sortedStats.sort((a, b) -> Integer.compare(data.getStatLevel(b), data.getStatLevel(a)));

        // Math.min caps the loop at five entries or fewer if the enum is smaller. Entries whose
        // level is not above zero are skipped, so fewer than five lines, or none, may appear.
        for (int i = 0; i < Math.min(5, sortedStats.size()); i++) {
            StatType stat = sortedStats.get(i);
            int level = data.getStatLevel(stat);
            if (level > 0) {
                // stat and level are fresh per iteration and effectively final, which lets the
                // supplier lambda capture them.
                source.sendSuccess(() -> Component.literal("  §7- §f").append(Component.translatable(stat.getTranslationKey())).append(Component.literal(" §7: §e" + level)), false);
            }
        }

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.team.divider"), false);
        return 1;
    }

    /**
     * Prints a fixed sequence of translated help lines. Empty literal components serve as blank
     * separator lines. It always returns 1.
     */
    private static int showHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.team.divider"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.title"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.reset"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.reset_other"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.redistribute"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.redistribute_other"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.menu"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.give_level"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.give_point"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.give_essence"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.give_other"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.set_level"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.set_point"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.set_essence"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.set_other"), false);
        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.info_self"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.info_other"), false);
        source.sendSuccess(() -> Component.translatable("command.sealedsouls.level.help.help"), false);

        source.sendSuccess(() -> Component.translatable("command.sealedsouls.team.divider"), false);
        return 1;
    }

    /**
     * Packs the player's UUID, essence, level, available points and stat map into one packet, in
     * the constructor's parameter order. sendToPlayer delivers it only to this player's
     * connection, so other clients do not receive these values from here.
     */
    private static void syncToClient(ServerPlayer player, PlayerLevelData data) {
        SyncLevelDataPacket packet = new SyncLevelDataPacket(
                player.getUUID(),
                data.getStarEssence(),
                data.getLevel(),
                data.getAvailablePoints(),
                data.getStats()
        );
        PacketDistributor.sendToPlayer(player, packet);
    }
}
