/*
 * Builds the Brigadier command tree /sealedsouls clan with create, delete, invite, accept,
 * decline, kick, leave, info and list, and hands each one to the matching static ClanManager
 * method. The executing player is resolved through player(ctx), and name or player arguments are
 * read as single words. result turns a manager's boolean into the command's return value, so 1
 * means success and 0 means refusal. info and list return 1 unconditionally because their manager
 * calls return nothing. The team commands register under the same sealedsouls root literal, and
 * Brigadier merges literal nodes of the same name, so both subtrees sit under one command.
 */
package com.lanletix.sealedsouls.clan;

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
 * Registers the {@code /sealedsouls clan} sub-commands over {@link ClanManager}.
 */
public class ClanCommandManager {

    /**
     * Must run during RegisterCommandsEvent, because the dispatcher only exists on that event.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // StringArgumentType.word() accepts one word with no spaces, so clan and player names
        // containing spaces cannot be typed here.
        dispatcher.register(
                Commands.literal("sealedsouls")
                        .then(Commands.literal("clan")
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> result(ClanManager.createClan(player(ctx), StringArgumentType.getString(ctx, "name"))))))
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> result(ClanManager.deleteClan(player(ctx), StringArgumentType.getString(ctx, "name"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(ctx -> result(ClanManager.invitePlayer(player(ctx), StringArgumentType.getString(ctx, "player"))))))
                                .then(Commands.literal("accept")
                                        .executes(ctx -> result(ClanManager.acceptInvite(player(ctx)))))
                                .then(Commands.literal("decline")
                                        .executes(ctx -> result(ClanManager.declineInvite(player(ctx)))))
                                .then(Commands.literal("kick")
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(ctx -> result(ClanManager.kickMember(player(ctx), StringArgumentType.getString(ctx, "player"))))))
                                .then(Commands.literal("leave")
                                        .executes(ctx -> result(ClanManager.leaveClan(player(ctx)))))
                                .then(Commands.literal("info")
                                        .executes(ctx -> {
                                            // showClanInfo returns nothing, so success is reported
                                            // as 1 whatever it displays.
                                            ClanManager.showClanInfo(player(ctx));
                                            return 1;
                                        }))
                                .then(Commands.literal("list")
                                        .executes(ctx -> {
                                            // Like info, list always counts as success.
                                            ClanManager.listAllClans(player(ctx));
                                            return 1;
                                        }))
                        )
        );

        SealedSouls.LOGGER.info("Clan commands registered!");
    }

    /**
     * getPlayerOrException throws CommandSyntaxException when the sender is not a player, for
     * example the console. Brigadier reports that as a command error, and the manager is never
     * called.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().getPlayerOrException();
    }

    /**
     * Brigadier treats the returned int as the command's result count: 1 for success, 0 when the
     * manager refused the action.
     */
    private static int result(boolean success) {
        return success ? 1 : 0;
    }
}
