/*
 * Builds the /sealedsouls team command tree with create, delete, invite, accept, decline, kick,
 * leave and info, and sends each one to a static TeamManager method. It mirrors the clan commands:
 * player(ctx) requires a player sender, arguments are single words, and result maps the manager's
 * boolean to 1 or 0. info always returns 1. It adds children to the same sealedsouls root literal
 * as the clan tree, and Brigadier merges the two under one node.
 */
package com.lanletix.sealedsouls.team;

import com.lanletix.sealedsouls.SealedSouls;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the {@code /sealedsouls team} sub-commands over {@link TeamManager}.
 */
public class TeamCommandManager {

    /**
     * Only valid inside RegisterCommandsEvent, the one place where this dispatcher is handed out.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Registering the sealedsouls literal a second time merges this team branch into the
        // existing node rather than replacing the clan branch.
        dispatcher.register(
                Commands.literal("sealedsouls")
                        .then(Commands.literal("team")
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> result(TeamManager.createTeam(player(ctx), StringArgumentType.getString(ctx, "name"))))))
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> result(TeamManager.deleteTeam(player(ctx), StringArgumentType.getString(ctx, "name"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(ctx -> result(TeamManager.invitePlayer(player(ctx), StringArgumentType.getString(ctx, "player"))))))
                                .then(Commands.literal("accept")
                                        .executes(ctx -> result(TeamManager.acceptInvite(player(ctx)))))
                                .then(Commands.literal("decline")
                                        .executes(ctx -> result(TeamManager.declineInvite(player(ctx)))))
                                .then(Commands.literal("kick")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(ctx -> result(TeamManager.kickPlayer(player(ctx), StringArgumentType.getString(ctx, "player"))))))
                                .then(Commands.literal("leave")
                                        .executes(ctx -> result(TeamManager.leaveTeam(player(ctx)))))
                                .then(Commands.literal("info")
                                        .executes(ctx -> {
                                            // showTeamInfo returns nothing, so the command always
                                            // reports success.
                                            TeamManager.showTeamInfo(player(ctx));
                                            return 1;
                                        }))
                        )
        );

        SealedSouls.LOGGER.info("Team commands registered!");
    }

    /**
     * A non-player sender, such as the console or a command block, makes getPlayerOrException
     * throw, and Brigadier shows the failure.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * A refused action yields 0, so anything reading the command's result sees it as having
     * failed.
     */
    private static int result(boolean success) {
        return success ? 1 : 0;
    }
}
