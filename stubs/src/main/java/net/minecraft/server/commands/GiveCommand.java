// Stand-in for Minecraft 1.21.1: the game's /give <targets> <item> [<count>] (operators), into the players' inventories.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                        EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    /** Adds the items to each player's inventory in stacks; what does not fit is dropped at the player's feet. */
    private static int giveItem(CommandSourceStack source, Item item, Collection<ServerPlayer> targets, int count) {
        // The game refuses a count above 100 stacks with a failure message; this stub has no such
        // limit.
        ItemStack shown = new ItemStack(item, count);
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, shown.getMaxStackSize()));
                left -= stack.getCount();
                // The dropped item gets no owner and keeps its normal pickup delay here, whereas
                // the game lets the target pick it up at once.
                if (!player.getInventory().add(stack) || !stack.isEmpty()) player.drop(stack, false);
            }
        }
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.single", "Gave %s %s to %s",
                    count, shown.getDisplayName(), targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.multiple", "Gave %s %s to %s players",
                    count, shown.getDisplayName(), targets.size()), true);
        }
        return targets.size();
    }
}
