/*
 * Builds the command tree for sealedsouls accessory and carries out each subcommand. give and
 * giveset are limited to permission level 2 in the tree itself. resonance, list, equip, unequip
 * and upgrade are open in the tree, and their handlers call mayTarget, so a player without that
 * level can act only on themselves. Handlers read the arguments, turn ids into slots, slot groups,
 * rarities and materials, treat an unknown id as a failure, and pass the real work to
 * AccessoryManager or PlayerAccessoryData. Results go back as translated messages, with 1 returned
 * on success and 0 on failure.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the {@code /sealedsouls accessory ...} commands.
 */
public class AccessoryCommandManager {

    /**
     * give has two executes, one after rarity and one after material, so the material may be left
     * out. giveset's count is limited to 1 through the number of slots and defaults to all of
     * them. resonance and list act on the sender when no player is named, through
     * getPlayerOrException.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.literal("sealedsouls")
                        .then(Commands.literal("accessory")
                                .then(Commands.literal("give")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("slot", StringArgumentType.word())
                                                        .then(Commands.argument("rarity", StringArgumentType.word())
                                                                .executes(AccessoryCommandManager::give)
                                                                .then(Commands.argument("material", StringArgumentType.word())
                                                                        .suggests(MATERIALS)
                                                                        .executes(AccessoryCommandManager::give))))))
                                .then(Commands.literal("giveset")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("material", StringArgumentType.word()).suggests(MATERIALS)
                                                        .then(Commands.argument("rarity", StringArgumentType.word())
                                                                .executes(c -> giveSet(c, AccessorySlot.values().length))
                                                                .then(Commands.argument("count", IntegerArgumentType.integer(1, AccessorySlot.values().length))
                                                                        .executes(c -> giveSet(c, IntegerArgumentType.getInteger(c, "count")))))))
                                )
                                .then(Commands.literal("resonance")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(c -> resonance(c, EntityArgument.getPlayer(c, "player"))))
                                        .executes(c -> resonance(c, c.getSource().getPlayerOrException())))
                                .then(Commands.literal("list")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(AccessoryCommandManager::list))
                                        .executes(c -> list(c, c.getSource().getPlayerOrException())))
                                .then(Commands.literal("equip")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("slot", StringArgumentType.word())
                                                        .executes(AccessoryCommandManager::equip))))
                                .then(Commands.literal("unequip")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("slot", StringArgumentType.word())
                                                        .executes(AccessoryCommandManager::unequip))))
                                .then(Commands.literal("upgrade")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("slot", StringArgumentType.word())
                                                        .executes(AccessoryCommandManager::upgrade))))
                        )
        );
    }

    // ── /sealedsouls accessory give <player> <slot> <rarity> [material] ──

    private static int give(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(context, "player");
            // A null from either lookup marks an unknown id and is reported below before anything
            // is created.
            AccessorySlotGroup group = AccessorySlotGroup.byId(StringArgumentType.getString(context, "slot"));
            Rarity rarity = Rarity.byId(StringArgumentType.getString(context, "rarity"));

            if (group == null || rarity == null) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.invalid_args"));
                return 0;
            }

            // The material argument is optional
            String material = "orb_wanderer";
            // On the shorter form of the command the material argument is absent, so Brigadier's
            // getString throws IllegalArgumentException and the default stays in place.
            try {
                material = StringArgumentType.getString(context, "material");
            } catch (IllegalArgumentException ignored) {
            }
            // The default goes through the same check as a typed id.
            if (!AccessoryMaterials.exists(material)) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.unknown_material", material));
                return 0;
            }

            // material is reassigned above, so the lambda needs this effectively final copy.
            String givenMaterial = material;
            AccessoryManager.give(player, group, rarity, material);
            // The true flag lets the success message also reach other operators, unlike the list
            // and resonance output, which passes false.
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.sealedsouls.accessory.given",
                    Component.translatable(group.getTranslationKey()),
                    Component.translatable(AccessoryMaterials.get(givenMaterial).getNameKey()),
                    Component.translatable(rarity.getTranslationKey()),
                    player.getName()), true);
            return 1;
        } catch (Exception e) {
            // Any exception, including a bad player selector, becomes a failure message prefixed
            // with a formatting code, and the command returns 0.
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Offers the id of every material from AccessoryMaterials.all as tab completions. As a static
     * field it is set when the class loads, before register can run, so register can use it even
     * though it is declared further down.
     */
    private static final SuggestionProvider<CommandSourceStack> MATERIALS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    AccessoryMaterials.all().stream()
                            .map(AccessoryMaterial::getId), b);

    /**
     * Equips freshly created pieces of one material and rarity into the first {@code count}
     * slots, returning any replaced pieces to the player's inventory (or dropping them).
     */
    private static int giveSet(CommandContext<CommandSourceStack> context, int count) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(context, "player");
            String material = StringArgumentType.getString(context, "material");
            Rarity rarity = Rarity.byId(StringArgumentType.getString(context, "rarity"));
            if (rarity == null || !AccessoryMaterials.exists(material)) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.unknown_material", material));
                return 0;
            }
            // A null data record ends the command with 0 and no message.
            var data = PlayerAccessoryData.get(player);
            if (data == null) return 0;

            int upgrades = 0;
            // Slots are walked in their declared order, so with a count of 2 the first two slots
            // get new pieces and the loop breaks on reaching the third. Without a count, every
            // slot is filled.
            for (AccessorySlot slot : AccessorySlot.values()) {
                if (upgrades >= count) break;
                // Pieces are made with zero luck, whereas boss drops pass the killer's luck.
                var piece = AccessoryFactory.create(slot.getGroup(), rarity, 0.0, material);
                var old = data.getEquipped().get(slot);
                // A piece already in the slot goes back to the inventory first, and is dropped at
                // the player when the inventory has no room, so the replaced piece is not
                // discarded.
                if (old != null) {
                    var returned = AccessoryItem.createStack(old);
                    if (!player.getInventory().add(returned)) player.drop(returned, false);
                }
                data.equip(slot, piece);
                upgrades++;
            }
            // Saving, reapplying stats, pushing the open menu's changes to the client and syncing
            // the accessory state each happen once, after the loop has filled the slots.
            data.save();
            StatApplier.applyStats(player);
            player.containerMenu.broadcastChanges();
            AccessoryManager.sync(player);

            // upgrades changes in the loop, so the lambda reads this final copy; it counts pieces
            // equipped, not pieces replaced.
            int given = upgrades;
            context.getSource().sendSuccess(() -> Component.translatable(
                    "command.sealedsouls.accessory.set_given", given,
                    Component.translatable(AccessoryMaterials.get(material).getNameKey()),
                    player.getName()), true);
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Debug readout for the resonance system: how many equipped pieces carry each material,
     * and which resonance effects are active.
     */
    private static int resonance(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        // Without permission level 2, a player can read only their own resonance.
        if (!mayTarget(context, player)) return 0;
        var data = PlayerAccessoryData.get(player);
        if (data == null) return 0;
        // counts maps each material id to how many equipped pieces carry it, printed as one line
        // per material.
        var counts = AccessoryResonance.counts(data.getEquipped().values());
        for (var e : counts.entrySet()) {
            // false keeps these lines to the sender and out of the operator broadcast.
            context.getSource().sendSuccess(() -> Component.literal("\u00A76")
                    .append(Component.translatable(
                            AccessoryMaterials.get(e.getKey()).getNameKey()))
                    .append("\u00A77: " + e.getValue()), false);
        }
        // Each active entry carries the threshold it reached and its effect. The switch covers all
        // three effect kinds with no default, so adding a kind will not compile until it is
        // handled here.
        for (var a : AccessoryResonance.active(player)) {
            // Mechanics that are not implemented yet are marked as WIP
            String what = switch (a.effect().kind) {
                case STAT -> a.effect().stat.name() + " " + a.effect().param("value", 0.0);
                case MECHANIC -> a.effect().id + " " + a.effect().params
                        + (AccessoryMechanics.IMPLEMENTED.contains(a.effect().id)
                                ? "" : " (WIP)");
                case SIGNATURE -> "signature " + a.effect().id;
            };
            context.getSource().sendSuccess(() -> Component.literal(
                    "\u00A77  [" + a.threshold() + "] \u00A7f" + what), false);
        }
        return 1;
    }

    /**
     * Used when a player is named. getPlayer can throw for a bad selector, and this wrapper turns
     * that into a failure message before calling the overload below.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        try {
            return list(context, EntityArgument.getPlayer(context, "player"));
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints a header, one line per equipped slot with its material, rarity and upgrade level, and
     * a footer; with nothing equipped, only the header and footer appear.
     */
    private static int list(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        if (!mayTarget(context, player)) return 0;
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return 0;

        context.getSource().sendSuccess(
                () -> Component.translatable("command.sealedsouls.accessory.list_header", player.getName()), false);
        for (var entry : data.getEquipped().entrySet()) {
            AccessoryInstance a = entry.getValue();
            context.getSource().sendSuccess(() -> Component.translatable(
                            "command.sealedsouls.accessory.list_entry",
                            Component.translatable(entry.getKey().getTranslationKey()),
                            Component.translatable(
                                    AccessoryMaterials.get(a.getMaterial()).getNameKey()),
                            Component.translatable(a.getRarity().getTranslationKey()),
                            a.getUpgradeLevel()),
                    false);
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.sealedsouls.accessory.list_footer"), false);
        return 1;
    }

    /**
     * Players may act on their own accessories; acting on another player's requires permission level 2.
     */
    private static boolean mayTarget(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        // getEntity is compared by reference, so a source with no entity, such as the server
        // console, passes only through its permission level.
        CommandSourceStack source = context.getSource();
        if (source.hasPermission(2) || source.getEntity() == target) return true;
        // The refusal reuses a vanilla translation key, and each caller returns 0 when this gives
        // false.
        source.sendFailure(Component.translatable("commands.help.failed"));
        return false;
    }

    // ── equip / unequip / upgrade ─────────────────────────────────────────────

    private static int equip(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(context, "player");
            if (!mayTarget(context, player)) return 0;
            String slotId = StringArgumentType.getString(context, "slot");
            AccessorySlot slot = AccessorySlot.byId(slotId);

            if (slot == null) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.unknown_slot"));
                return 0;
            }

            // Find first accessory item in inventory matching the requested slot
            Inventory inv = player.getInventory();
            // -1 means no matching item has been found yet. The scan walks every index of the
            // player's inventory container in order and stops at the first accessory whose slot
            // group the slot accepts.
            int foundIndex = -1;
            for (int i = 0; i < inv.getContainerSize(); ++i) {
                ItemStack stack = inv.getItem(i);
                if (stack.getItem() instanceof AccessoryItem
                        && slot.accepts(AccessoryItem.slotGroupOf(stack))) {
                    foundIndex = i;
                    break;
                }
            }
            if (foundIndex < 0) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.no_matching_item"));
                return 0;
            }

            // The found inventory index, not the stack, is handed on. When equip reports false,
            // the command returns 0 without adding a message of its own.
            boolean ok = AccessoryManager.equip(player, foundIndex, slot);
            if (ok) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.sealedsouls.accessory.equipped",
                        Component.translatable(slot.getTranslationKey())), true);
            }
            return ok ? 1 : 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }

    private static int unequip(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(context, "player");
            if (!mayTarget(context, player)) return 0;
            String slotId = StringArgumentType.getString(context, "slot");
            AccessorySlot slot = AccessorySlot.byId(slotId);

            if (slot == null) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.unknown_slot"));
                return 0;
            }

            // A false result returns 0 with no message from here.
            boolean ok = AccessoryManager.unequip(player, slot);
            if (ok) {
                context.getSource().sendSuccess(() -> Component.translatable(
                        "command.sealedsouls.accessory.unequipped",
                        Component.translatable(slot.getTranslationKey())), true);
            }
            return ok ? 1 : 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }

    private static int upgrade(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(context, "player");
            if (!mayTarget(context, player)) return 0;
            String slotId = StringArgumentType.getString(context, "slot");
            AccessorySlot slot = AccessorySlot.byId(slotId);

            if (slot == null) {
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.accessory.unknown_slot"));
                return 0;
            }

            // No success message is sent here, and the null second argument is passed through as
            // it is; the returned flag alone decides 1 or 0.
            return AccessoryManager.upgrade(player, null, slot) ? 1 : 0;
        } catch (Exception e) {
            context.getSource().sendFailure(Component.literal("\u00a7c" + e.getMessage()));
            return 0;
        }
    }
}
