/*
 * Adds two operator commands that change the rollable data on the item in the executing player's
 * main hand. One rerolls the item at a chosen rarity; the other adds a bonus stat. Both handlers
 * first resolve their argument and then check the held stack. They then try the accessory path
 * before the gear path: read the item's instance, change or replace it, and write it back onto the
 * stack. Each handler returns 1 on success, and returns 0 after sending the player a translated
 * error.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the {@code /sealedsouls item} admin sub-commands for
 * gear manipulation.
 * <p>
 * All commands require op level 2.
 */
public class ItemCommandManager {

    /**
     * Takes the command-registration event and builds the tree sealedsouls, item, then either
     * setrarity <rarity> or addstat <stat> <value>.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission check sits on the item node, so both sub-commands inherit it. word()
        // accepts a single unquoted token, so ids cannot contain spaces. doubleArg has no bounds,
        // so negative and zero values are accepted.
        dispatcher.register(
                Commands.literal("sealedsouls")
                        .then(Commands.literal("item")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("setrarity")
                                        .then(Commands.argument("rarity", StringArgumentType.word())
                                                .executes(ItemCommandManager::handleSetRarity)
                                        )
                                )
                                .then(Commands.literal("addstat")
                                        .then(Commands.argument("stat", StringArgumentType.word())
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                                        .executes(ItemCommandManager::handleAddStat)
                                                )
                                        )
                                )
                        )
        );

        SealedSouls.LOGGER.info("Item commands registered!");
    }

    private static int handleSetRarity(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the source is not a player, such as the server
        // console, so these commands only work for an in-game player.
        ServerPlayer player = context.getSource().getPlayerOrException();
        String rarityId = StringArgumentType.getString(context, "rarity");

        // The rarity id is checked before the hand, so an unknown id is reported even when the
        // hand is empty.
        Rarity rarity = Rarity.byId(rarityId);
        if (rarity == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.unknown_rarity", rarityId));
            return 0;
        }

        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.empty_hand"));
            return 0;
        }

        // Try accessory first
        if (stack.getItem() instanceof AccessoryItem) {
            // Once the item is an AccessoryItem, a missing instance ends the command; it does not
            // fall back to the gear path.
            AccessoryInstance instance = AccessoryItem.readInstance(stack);
            if (instance == null) {
                player.sendSystemMessage(Component.translatable("command.sealedsouls.item.not_rollable"));
                return 0;
            }
            // Reroll at the target rarity
            AccessoryInstance rerolled = AccessoryFactory.create(
                    instance.getSlotGroup(), rarity, 0.0, instance.getMaterial());
            // The fresh instance is built from the old slot group and material at the new rarity.
            // All previously rolled stats, including any added through addstat, are therefore
            // replaced, and only the upgrade level is carried over.
            rerolled.setUpgradeLevel(instance.getUpgradeLevel());
            AccessoryItem.writeInstance(stack, rerolled);
            player.sendSystemMessage(Component.translatable(
                    "command.sealedsouls.item.rarity_set",
                    Component.translatable(rarity.getTranslationKey())));
            return 1;
        }

        // Try gear
        GearInstance instance = GearManager.readInstance(stack);
        if (instance == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.not_rollable"));
            return 0;
        }

        // Gear is rerolled the same way: only the role is reused to build a new instance, and the
        // upgrade level is the one value copied across.
        GearInstance rerolled = GearFactory.create(instance.getRole(), rarity);
        rerolled.setUpgradeLevel(instance.getUpgradeLevel());
        // This write-back is what replaces the stack's stored gear data; without it the reroll
        // never reaches the item.
        GearManager.writeInstance(stack, rerolled);
        player.sendSystemMessage(Component.translatable(
                "command.sealedsouls.item.rarity_set",
                Component.translatable(rarity.getTranslationKey())));
        return 1;
    }

    private static int handleAddStat(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String statId = StringArgumentType.getString(context, "stat");
        double value = DoubleArgumentType.getDouble(context, "value");

        // The stat id is resolved before the hand is checked, and an unknown id fails with its own
        // message.
        StatType stat = StatType.byId(statId);
        if (stat == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.unknown_stat", statId));
            return 0;
        }

        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.empty_hand"));
            return 0;
        }

        // Try accessory
        if (stack.getItem() instanceof AccessoryItem) {
            AccessoryInstance instance = AccessoryItem.readInstance(stack);
            if (instance == null) {
                player.sendSystemMessage(Component.translatable("command.sealedsouls.item.not_rollable"));
                return 0;
            }
            // The stat is added to the existing instance, so its rarity and rolled stats remain.
            // The value is passed exactly as typed; for example, addstat <stat> -2.5 passes -2.5.
            instance.addBonusStat(stat, value);
            // Writing the changed instance back is what stores the added stat on the stack.
            AccessoryItem.writeInstance(stack, instance);
            player.sendSystemMessage(Component.translatable(
                    "command.sealedsouls.item.stat_added",
                    Component.translatable(stat.getTranslationKey()), value));
            return 1;
        }

        // Try gear
        GearInstance instance = GearManager.readInstance(stack);
        // As with setrarity, a stack that is neither an accessory nor readable gear is reported as
        // not rollable, and the command returns 0.
        if (instance == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.item.not_rollable"));
            return 0;
        }
        instance.addBonusStat(stat, value);
        GearManager.writeInstance(stack, instance);
        player.sendSystemMessage(Component.translatable(
                "command.sealedsouls.item.stat_added",
                Component.translatable(stat.getTranslationKey()), value));
        return 1;
    }
}
