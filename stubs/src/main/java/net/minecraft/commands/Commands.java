// Stand-in for Minecraft 1.21.1: the server's command dispatcher and how typed commands run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Predicate;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);
        public final boolean includeIntegrated, includeDedicated;
        CommandSelection(boolean integrated, boolean dedicated) { this.includeIntegrated = integrated; this.includeDedicated = dedicated; }
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSelection selection;

    /** The game's own commands are registered first (here only /give); the mod's come with RegisterCommandsEvent. */
    public Commands(CommandSelection selection) {
        this.selection = selection;
        // Only /give is registered and the selection is merely stored; Minecraft registers its
        // full command set and uses the selection to add dedicated- or integrated-only commands.
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
    }
    /** Stand-in: an integrated server's commands. */
    public Commands() { this(CommandSelection.INTEGRATED); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public CommandSelection getSelection() { return selection; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return s -> s.hasPermission(level); }

    /** Runs a typed line ("/..." or without the slash); errors are sent to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(source, line.stripTrailing());
    }

    /** Stand-in: runs the line and returns the command's result (0 on error). */
    public int performCommand(CommandSourceStack source, String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int c = Math.min(e.getInput().length(), e.getCursor());
                StringBuilder sb = new StringBuilder();
                if (c > CommandSyntaxException.CONTEXT_AMOUNT) sb.append("...");
                sb.append(e.getInput(), Math.max(0, c - CommandSyntaxException.CONTEXT_AMOUNT), c);
                sb.append(e.getInput().substring(c));
                // The marker is plain gray text here; Minecraft styles it red italic and makes the
                // line clickable to put the command back in the chat box.
                sb.append(Component.translatableWithFallback("command.context.here", "<--[HERE]").getString());
                source.sendFailure(Component.literal(sb.toString()).withStyle(ChatFormatting.GRAY));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", line, e);
            // Minecraft shows the exception message in a hover tooltip; here it is appended to the
            // failure text.
            String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command")
                    .append(": " + msg));
            return 0;
        }
    }
}
