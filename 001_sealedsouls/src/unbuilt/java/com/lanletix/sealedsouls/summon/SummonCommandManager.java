/*
 * Builds and registers the /summons command tree, whose ten literal subcommands take no arguments
 * and each act for the player who runs them. Every executor first resolves that player, then calls
 * SummonManager to change a mode, pick a target, clear summons or read them, and finally sends a
 * chat reply to the same player. Executors return 1 when they acted and 0 when there was no target
 * or no summons, and Brigadier hands that back as the command result. register only gets its
 * dispatcher from the RegisterCommandsEvent passed in, so it must be called while commands are
 * being registered.
 */
package com.lanletix.sealedsouls.summon;

import com.lanletix.sealedsouls.SealedSouls;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Команды управления призывами
 */
public class SummonCommandManager {

    /**
     * All subcommands hang off one root literal through then calls, and the root itself has no
     * executes, so /summons on its own runs nothing; only a full subcommand name reaches an
     * executor.
     */
    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();

        dispatcher.register(Commands.literal("summons")
            // /summons target - призывы атакуют цель
            .then(Commands.literal("target")
                .executes(context -> {
                    // Throws CommandSyntaxException when the source is not a player, such as the
                    // server console, so Brigadier reports a failure and SummonManager is never
                    // called.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // The search radius is fixed here instead of coming from the command, so
                    // changing the reach means editing this value.
                    double targetRange = 20.0;
                    LivingEntity target = SummonManager.getPlayerTarget(player, targetRange);

                    // A null result means getPlayerTarget found nothing within the radius;
                    // returning 0 marks the command as having had no effect.
                    if (target == null) {
                        // §c is a Minecraft formatting code for red text, and the false argument
                        // puts the message in chat instead of the action bar.
                        player.displayClientMessage(
                            Component.literal("§cНет цели в радиусе!"),
                            false
                        );
                        return 0;
                    }

                    SummonManager.setTarget(player, target);
                    player.displayClientMessage(
                        Component.literal("§aПризывы атакуют: §6" + target.getName().getString()),
                        false
                    );

                    return 1;
                })
            )

            // /summons passive - пассивный режим
            .then(Commands.literal("passive")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Every mode subcommand follows this pattern: one SummonManager setter keyed
                    // by the player, then a coloured confirmation. None of them checks whether the
                    // player has any summons, so each always returns 1.
                    SummonManager.setPassive(player);

                    player.displayClientMessage(
                        Component.literal("§7Призывы переключены в пассивный режим!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons aggressive - агрессивный режим
            .then(Commands.literal("aggressive")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setAggressive(player);

                    player.displayClientMessage(
                        Component.literal("§cПризывы переключены в агрессивный режим!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons neutral - нейтральный режим
            .then(Commands.literal("neutral")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setNeutral(player);

                    player.displayClientMessage(
                        Component.literal("§eПризывы переключены в нейтральный режим!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons defensive - защитный режим
            .then(Commands.literal("defensive")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setDefensive(player);

                    player.displayClientMessage(
                        Component.literal("§6Призывы переключены в защитный режим!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons follow - следование за игроком
            .then(Commands.literal("follow")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setFollow(player);

                    player.displayClientMessage(
                        Component.literal("§bПризывы следуют за вами!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons stay - стоять на месте
            .then(Commands.literal("stay")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setStay(player);

                    player.displayClientMessage(
                        Component.literal("§eПризывы стоят на месте!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons default - стандартный режим
            .then(Commands.literal("default")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    SummonManager.setDefault(player);

                    player.displayClientMessage(
                        Component.literal("§aПризывы переключены в обычный режим!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons clear - удалить все призывы
            .then(Commands.literal("clear")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // The count is read before clearSummons so that the reply reports how many
                    // summons existed when the command ran.
                    int count = SummonManager.getSummonCount(player);
                    SummonManager.clearSummons(player);

                    player.displayClientMessage(
                        Component.literal("§aУдалено §e" + count + " §aпризывов!"),
                        false
                    );

                    return 1;
                })
            )

            // /summons list - список призывов
            .then(Commands.literal("list")
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // When the count is 0 the command replies and returns 0 without calling
                    // getSummons.
                    int count = SummonManager.getSummonCount(player);

                    if (count == 0) {
                        player.displayClientMessage(
                            Component.literal("§cУ вас нет призывов!"),
                            false
                        );
                        return 0;
                    }

                    player.displayClientMessage(
                        Component.literal("§6§lВаши призывы (§e" + count + "§6):"),
                        false
                    );

                    // The header number comes from getSummonCount while these lines come from
                    // getSummons, so the two must agree on what counts as a summon for the header
                    // to match the listed lines.
                    for (LivingEntity summon : SummonManager.getSummons(player)) {
                        com.lanletix.sealedsouls.summon.SummonManager.SummonMode mode =
                            com.lanletix.sealedsouls.summon.SummonManager.getSummonMode(summon);

                        // This switch expression has no default, so a new SummonMode constant
                        // needs its own case here, and a null mode from getSummonMode would throw
                        // NullPointerException.
                        String modeText = switch (mode) {
                            case PASSIVE -> "§7Пассивный";
                            case AGGRESSIVE -> "§cАгрессивный";
                            case NEUTRAL -> "§eНейтральный";
                            case DEFENSIVE -> "§6Защитный";
                            case FOLLOW -> "§bСледовать";
                            case STAY -> "§eСтоять";
                            case DEFAULT -> "§aОбычный";
                            case TARGET -> "§eПо цели";
                        };

                        // Each summon gets its own chat line with its name and mode text, and the
                        // §7 after the mode text turns the closing parenthesis back to gray.
                        player.displayClientMessage(
                            Component.literal("  §7- §f" + summon.getName().getString() + " §7(" + modeText + "§7)"),
                            false
                        );
                    }

                    return 1;
                })
            )
        );

        // Logs once, after the whole tree has been registered, so the message appears only if
        // building the tree threw no exception.
        SealedSouls.LOGGER.info("Summon commands registered!");
    }
}
