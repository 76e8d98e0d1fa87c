/*
 * Builds a player-only command tree in which each subcommand calls one SummonManager method for
 * the calling player: pointing that player's summons at a looked-at entity, switching their
 * behaviour mode, removing them, or listing them with their modes. Every executor resolves the
 * calling player, acts, then answers with a translatable chat line and a Brigadier result of 1 for
 * success or 0 when nothing was done. Once the "summons" tree is registered, its child nodes are
 * attached under a second "summon" literal, so both names run the same executors.
 */
package com.lanletix.sealedsouls.summon;

import com.lanletix.sealedsouls.SealedSouls;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Handles summon command registration.
 */
public class SummonCommandManager {
    
    /**
     * Reads the dispatcher from the event and registers two root literals, "summons" and "summon",
     * which share one set of subcommand nodes.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // dispatcher.register returns the built LiteralCommandNode, kept in own so its children
        // can be reused for the alias below; none of the subcommands take arguments.
        var own = dispatcher.register(Commands.literal("summons")
                // /summon target - Set all summons to attack what player's looking at
                .then(Commands.literal("target")
                        .executes(context -> {
                            // getPlayerOrException fails the command with an error to the source
                            // when it is run by something other than a player, such as the console
                            // or a command block, so no executor reaches SummonManager without a
                            // player.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            
                            // Distance handed to SummonManager.getPlayerTarget as its search
                            // limit.
                            double range = 20.0;
                            
                            LivingEntity target = SummonManager.getPlayerTarget(player, range);
                            if (target == null) {
                                player.displayClientMessage(
                                    Component.translatable("command.sealedsouls.summon.no_target"), 
                                    false
                                );
                                // Returning 0 reports failure to Brigadier, and since setTarget is
                                // skipped, the summons keep whatever target and mode they had.
                                return 0;
                            }
                            
                            // Only reached with a non-null target, so setTarget never receives
                            // null from this command.
                            SummonManager.setTarget(player, target);
                            
                            // target.getName() is passed as a component argument, so the entity's
                            // name is rendered by the client inside the translated message.
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.attacking", 
                                    target.getName()),
                                false
                            );
                            
                            return 1;
                        })
                )
                // /summon passive - Set summons to passive mode
                .then(Commands.literal("passive")
                        .executes(context -> {
                            // Same shape for each mode literal: resolve the player, switch the
                            // player's summons through the matching SummonManager setter, and
                            // confirm with a mode-specific message key; the false flag sends the
                            // message to chat rather than the action bar.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setPassive(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_passive"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon aggressive - Set summons to aggressive mode
                .then(Commands.literal("aggressive")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setAggressive(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_aggressive"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon neutral - Set summons to neutral mode
                .then(Commands.literal("neutral")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setNeutral(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_neutral"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon defensive - Set summons to defensive mode
                .then(Commands.literal("defensive")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setDefensive(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_defensive"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon follow - Summons follow the player
                .then(Commands.literal("follow")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setFollow(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_follow"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon stay - Summons stay in place
                .then(Commands.literal("stay")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setStay(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_stay"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon default - Reset to default behavior
                .then(Commands.literal("default")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            SummonManager.setDefault(player);
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.mode_default"),
                                false
                            );
                            return 1;
                        })
                )
                // /summon clear - Clear all summons
                .then(Commands.literal("clear")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // The count is read before clearSummons runs, so the confirmation
                            // reports how many summons existed when the command was issued; moving
                            // it after the clear would change what the message shows.
                            int count = SummonManager.getSummonCount(player);
                            
                            SummonManager.clearSummons(player);
                            
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.cleared", count),
                                false
                            );
                            
                            return 1;
                        })
                )
                // /summon list - List all summons
                .then(Commands.literal("list")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int count = SummonManager.getSummonCount(player);
                            
                            // An empty list answers with a dedicated message and result 0 instead
                            // of a header reading zero followed by no entries.
                            if (count == 0) {
                                player.displayClientMessage(
                                    Component.translatable("command.sealedsouls.summon.list_empty"),
                                    false
                                );
                                return 0;
                            }
                            
                            // The header carries the same count used for the empty check; the loop
                            // below then prints one line per entity returned by getSummons.
                            player.displayClientMessage(
                                Component.translatable("command.sealedsouls.summon.list_header", count),
                                false
                            );
                            
                            for (LivingEntity summon : SummonManager.getSummons(player)) {
                                SummonManager.SummonMode mode = SummonManager.getSummonMode(summon);
                                // A switch expression over the enum without a default must name
                                // every SummonMode constant, so adding a constant to the enum
                                // fails compilation here until it gets its own case and mode_text
                                // key. Each label is flattened to a plain String with getString on
                                // the server before being passed as an argument.
                                String modeText = switch (mode) {
                                    case DEFAULT -> Component.translatable("command.sealedsouls.summon.mode_text.default").getString();
                                    case AGGRESSIVE -> Component.translatable("command.sealedsouls.summon.mode_text.aggressive").getString();
                                    case PASSIVE -> Component.translatable("command.sealedsouls.summon.mode_text.passive").getString();
                                    case NEUTRAL -> Component.translatable("command.sealedsouls.summon.mode_text.neutral").getString();
                                    case DEFENSIVE -> Component.translatable("command.sealedsouls.summon.mode_text.defensive").getString();
                                    case TARGET -> Component.translatable("command.sealedsouls.summon.mode_text.target").getString();
                                    case FOLLOW -> Component.translatable("command.sealedsouls.summon.mode_text.follow").getString();
                                    case STAY -> Component.translatable("command.sealedsouls.summon.mode_text.stay").getString();
                                };
                                // Example: two summons, one aggressive and one in stay mode, give
                                // a header with 2 and then two entry lines, each built from the
                                // summon's name and its mode label.
                                player.displayClientMessage(
                                    Component.translatable("command.sealedsouls.summon.list_entry", 
                                        summon.getName(), modeText),
                                    false
                                );
                            }
                            
                            return 1;
                        })
                )
        );
        // The game's /summon is for operators and this tree merges into it; /summons is open to all
        var alias = Commands.literal("summon");
        // then(CommandNode) attaches the already-built child nodes themselves, so target, passive,
        // list and the rest run the identical executors under both names; this must come after own
        // is registered, because that call is what produces the built children.
        own.getChildren().forEach(alias::then);
        // Registering after the children are attached means the alias arrives with its full
        // subtree.
        dispatcher.register(alias);
        
        // Logged once both roots are registered.
        SealedSouls.LOGGER.info("Summon commands registered!");
    }
}
