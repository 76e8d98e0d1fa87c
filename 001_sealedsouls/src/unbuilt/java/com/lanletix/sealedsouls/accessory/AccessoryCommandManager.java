/*
 * Builds the "sealedsouls accessory" command tree and turns its text arguments into accessory
 * slot, focus and rarity values, leaving the real item and equipment changes to AccessoryManager.
 * Each handler resolves the target player, rejects any name for which byId returns null with a
 * failure message and result 0, and otherwise returns 1 only if the manager call succeeds.
 * Exceptions thrown inside a handler are caught and shown as red failure text. Only "list" has no
 * permission check, and it can also run without a player argument.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Команды для тестирования системы аксессуаров:
 *
 *   /sealedsouls accessory give <игрок> <слот> <фокус> <редкость>
 *   /sealedsouls accessory list <игрок>
 *   /sealedsouls accessory equip <игрок> <слот>     — надеть первый предмет из инвентаря в слот
 *   /sealedsouls accessory unequip <игрок> <слот>   — снять надетый аксессуар
 *   /sealedsouls accessory upgrade <игрок> <слот>   — улучшить надетый аксессуар
 *
 * Slots: head, ears, neck, shoulders, ring, gloves, artifact
 * Focus: physical, magic, health, mana, defense, speed, luck, summon
 * Rarity: junk, common, uncommon, fine, rare, epic, exquisite, unique, mythical,
 *         ancient, legendary, cursed, blessed, divine, cosmic, absolute
 */
public class AccessoryCommandManager {

    /**
     * Must run while commands are being registered; every subcommand hangs off one shared literal
     * root, so all five are added in a single dispatcher.register call.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Permission level 2 is required for give, equip, unequip and upgrade but not list. The
        // argument-less list form calls getPlayerOrException outside any try block, so a
        // non-player source such as the console gets Brigadier's own error instead of this class's
        // failure text.
        dispatcher.register(Commands.literal("sealedsouls")
            .then(Commands.literal("accessory")

                // /sealedsouls accessory give <player> <slot> <focus> <rarity>
                .then(Commands.literal("give")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("slot", StringArgumentType.word())
                            .then(Commands.argument("focus", StringArgumentType.word())
                                .then(Commands.argument("rarity", StringArgumentType.word())
                                    .executes(AccessoryCommandManager::give))))))

                // /sealedsouls accessory list <player>
                .then(Commands.literal("list")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(AccessoryCommandManager::list))
                    .executes(ctx -> list(ctx, ctx.getSource().getPlayerOrException())))

                // /sealedsouls accessory equip <player> <slot>
                .then(Commands.literal("equip")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("slot", StringArgumentType.word())
                            .executes(AccessoryCommandManager::equip))))

                // /sealedsouls accessory unequip <player> <slot>
                .then(Commands.literal("unequip")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("slot", StringArgumentType.word())
                            .executes(AccessoryCommandManager::unequip))))

                // /sealedsouls accessory upgrade <player> <slot>
                .then(Commands.literal("upgrade")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("slot", StringArgumentType.word())
                            .executes(AccessoryCommandManager::upgrade))))
            )
        );
    }

    /**
     * Resolves all three names before checking any of them.
     */
    private static int give(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target  = EntityArgument.getPlayer(ctx, "player");
            AccessorySlotGroup group = AccessorySlotGroup.byId(StringArgumentType.getString(ctx, "slot"));
            AccessoryFocus     focus = AccessoryFocus.byId(StringArgumentType.getString(ctx, "focus"));
            Rarity             rarity = Rarity.byId(StringArgumentType.getString(ctx, "rarity"));

            // The three null checks are combined, so one wrong name produces the same message
            // listing every valid value, without saying which argument was wrong.
            if (group == null || focus == null || rarity == null) {
                ctx.getSource().sendFailure(Component.literal(
                    "§cНеверный slot/focus/rarity. " +
                    "Slots: head, ears, neck, shoulders, ring, gloves, artifact. " +
                    "Focus: physical, magic, health, mana, defense, speed, luck, summon. " +
                    "Rarity: junk, common, uncommon, fine, rare, epic, exquisite, unique, " +
                    "mythical, ancient, legendary, cursed, blessed, divine, cosmic, absolute."));
                return 0;
            }

            // Receives the already resolved group, focus and rarity, so every value reaching it
            // has passed byId.
            AccessoryManager.give(target, group, focus, rarity);
            // The true flag on sendSuccess also relays the feedback to other operators; the list
            // feedback uses false and stays with the caller.
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§aВыдан предмет: §f" + group.getRuName() + " / " + focus.getRuName() +
                " §7[" + rarity.getRuName() + "]§a игроку " + target.getName().getString()), true);
            return 1;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Used when a player argument is given; it resolves the player and hands off to the
     * two-argument overload, which both list forms share.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        try {
            return list(ctx, EntityArgument.getPlayer(ctx, "player"));
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Returns 0 without any message when PlayerAccessoryData.get gives null. Otherwise it sends a
     * header, one line per equipped slot and a closing note.
     */
    private static int list(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        var data = PlayerAccessoryData.get(target);
        if (data == null) return 0;

        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Надето: " + target.getName().getString() + " ==="), false);
        // Lines come in the iteration order of the map from getEquipped. An empty map prints only
        // the header and the closing note. Each line shows the slot, focus, rarity and upgrade
        // level, for example "+3" when getUpgradeLevel returns 3.
        for (Map.Entry<AccessorySlot, AccessoryInstance> entry : data.getEquipped().entrySet()) {
            AccessoryInstance a = entry.getValue();
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§7" + entry.getKey().getRuName() + ": §f" + a.getFocus().getRuName() +
                " §7[" + a.getRarity().getRuName() + "] +" + a.getUpgradeLevel()), false);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("§7Ненадетые предметы-аксессуары лежат прямо в обычном инвентаре игрока."), false);
        return 1;
    }

    /**
     * Works with two kinds of slot value. The argument names a concrete AccessorySlot, while each
     * item reports an AccessorySlotGroup, and slot.accepts decides whether they fit.
     */
    private static int equip(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            AccessorySlot slot  = AccessorySlot.byId(StringArgumentType.getString(ctx, "slot"));
            if (slot == null) {
                ctx.getSource().sendFailure(Component.literal("§cНеизвестный слот."));
                return 0;
            }

            Inventory inv = target.getInventory();
            // -1 marks that no fitting item was found yet.
            int foundIndex = -1;
            // Scans every index from 0 upward and stops at the first accessory item whose group
            // the slot accepts. If two rings are carried, the one at the lower index is equipped.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.getItem() instanceof AccessoryItem accItem && slot.accepts(accItem.getSlotGroup())) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex < 0) {
                ctx.getSource().sendFailure(Component.literal("§cВ инвентаре нет подходящего предмета для этого слота."));
                return 0;
            }

            // Passes the inventory index, not the stack, so AccessoryManager works on that
            // inventory position itself. A false result returns 0 with no message sent from here.
            boolean ok = AccessoryManager.equip(target, foundIndex, slot);
            if (ok) ctx.getSource().sendSuccess(() -> Component.literal("§aНадето в слот: " + slot.getRuName()), true);
            return ok ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Checks nothing beyond the slot name. Whether anything was actually worn there is left to
     * AccessoryManager.unequip, and the success text appears only when it returns true.
     */
    private static int unequip(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            AccessorySlot slot  = AccessorySlot.byId(StringArgumentType.getString(ctx, "slot"));
            if (slot == null) {
                ctx.getSource().sendFailure(Component.literal("§cНеизвестный слот."));
                return 0;
            }
            boolean ok = AccessoryManager.unequip(target, slot);
            if (ok) ctx.getSource().sendSuccess(() -> Component.literal("§aСнято со слота: " + slot.getRuName()), true);
            return ok ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends no message of its own on success or failure, only the result code. The second argument
     * to AccessoryManager.upgrade is passed as null.
     */
    private static int upgrade(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            AccessorySlot slot  = AccessorySlot.byId(StringArgumentType.getString(ctx, "slot"));
            if (slot == null) {
                ctx.getSource().sendFailure(Component.literal("§cНеизвестный слот."));
                return 0;
            }
            // Maps the manager's boolean straight to the command result, 1 for true and 0 for
            // false.
            return AccessoryManager.upgrade(target, null, slot) ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
            return 0;
        }
    }
}
