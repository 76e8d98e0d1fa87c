/*
 * Implements the /sealedsouls command tree, which lets a player or the console assign a character
 * to a player, list the registered characters, look up a player's character and print a
 * character's details. The register method builds the Brigadier tree, and each executes lambda
 * resolves its arguments before passing control to a private handler. A handler returns 1 when it
 * succeeds and 0 when it fails, and any exception thrown while resolving arguments becomes a red
 * failure message. Every handler reads CharacterRegistry, and the code treats a translation whose
 * text equals its own key as missing, falling back to the name or description stored on the
 * Character or Ability. Only setCharacter changes state: it resets the player, stores and syncs
 * the new id, sends a packet to every online player and then applies stats.
 */
package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.AbilityForms;
import com.lanletix.sealedsouls.character.Character;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.character.CharacterStateReset;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.network.SyncCharacterPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class CommandManager {

    /**
     * Must be hooked to RegisterCommandsEvent; each branch ends in its own executes, so a bare
     * "/sealedsouls" has no handler and Brigadier reports it as incomplete.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Main command - sealedsouls
        dispatcher.register(
                Commands.literal("sealedsouls")
                        // /sealedsouls setcharacter <character_id> [player]
                        .then(Commands.literal("setcharacter")
                                .then(Commands.argument("character", StringArgumentType.word())
                                        .executes(context -> {
                                            // The player-less form targets the sender, so
                                            // getPlayerOrException throws for the console or any
                                            // other source without a player entity. The catch
                                            // turns that into a red message and result 0.
                                            try {
                                                String characterId = StringArgumentType.getString(context, "character");
                                                ServerPlayer player = context.getSource().getPlayerOrException();
                                                return setCharacter(context, characterId, player);
                                            } catch (Exception e) {
                                                // The "§c" prefix colours the exception text red.
                                                // This also covers CommandSyntaxException from
                                                // argument lookup, so the sender gets the message
                                                // instead of a stack trace.
                                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                                return 0;
                                            }
                                        })
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> {
                                                    try {
                                                        String characterId = StringArgumentType.getString(context, "character");
                                                        // EntityArgument.player() resolves exactly one
                                                        // online player, so selectors matching zero or
                                                        // several players throw and land in the catch below.
                                                        ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                        return setCharacter(context, characterId, targetPlayer);
                                                    } catch (Exception e) {
                                                        context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                                        return 0;
                                                    }
                                                })
                                        )
                                )
                        )
                        // /sealedsouls listcharacters
                        .then(Commands.literal("listcharacters")
                                .executes(context -> listCharacters(context))
                        )
                        // /sealedsouls getcharacter [player]
                        .then(Commands.literal("getcharacter")
                                .executes(context -> {
                                    // With no argument, the command reports the sender's own
                                    // character.
                                    try {
                                        ServerPlayer player = context.getSource().getPlayerOrException();
                                        return getCharacter(context, player);
                                    } catch (Exception e) {
                                        context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                        return 0;
                                    }
                                })
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> {
                                            try {
                                                ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                                return getCharacter(context, targetPlayer);
                                            } catch (Exception e) {
                                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                                return 0;
                                            }
                                        })
                                )
                        )
                        // /sealedsouls info [character_id]
                        .then(Commands.literal("info")
                                .executes(context -> {
                                    // With no argument, info shows the sender's stored character.
                                    // A null or empty id gives a translated "none" failure instead
                                    // of calling showCharacterInfo with nothing.
                                    try {
                                        ServerPlayer player = context.getSource().getPlayerOrException();
                                        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
                                        if (characterId == null || characterId.isEmpty()) {
                                            context.getSource().sendFailure(Component.translatable("command.sealedsouls.info.error.none"));
                                            return 0;
                                        }
                                        return showCharacterInfo(context, characterId);
                                    } catch (Exception e) {
                                        context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                        return 0;
                                    }
                                })
                                .then(Commands.argument("character", StringArgumentType.word())
                                        .executes(context -> {
                                            try {
                                                // The given id goes straight to showCharacterInfo,
                                                // which reports an unknown id as not found. No
                                                // stored player data is involved.
                                                String characterId = StringArgumentType.getString(context, "character");
                                                return showCharacterInfo(context, characterId);
                                            } catch (Exception e) {
                                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                                return 0;
                                            }
                                        })
                                )
                        )
        );

        // Logged once per RegisterCommandsEvent, after the whole tree has been added to the
        // dispatcher.
        SealedSouls.LOGGER.info("Sealed Souls commands registered!");
    }

    /**
     * Validates the id, checks permission, resets and stores the new character, broadcasts it,
     * prints a summary of the character to the sender and applies stats. An unknown id fails
     * before any state is touched, so a typo leaves the player unchanged.
     */
    private static int setCharacter(CommandContext<CommandSourceStack> context, String characterId, ServerPlayer player) {
        Character character = CharacterRegistry.getCharacter(characterId);

        if (character == null) {
            context.getSource().sendFailure(
                    Component.translatable("command.sealedsouls.setcharacter.error.not_found", characterId)
            );
            return 0;
        }

        // Check permission (admin or target player)
        ServerPlayer executor = null;
        // Any source without a player entity (console, command block) throws here and leaves
        // executor null, so such sources skip the permission check below and may change any
        // player.
        try {
            executor = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            // Console command, allowed
        }

        // If not console and not admin, can only change self
        if (executor != null && !executor.getUUID().equals(player.getUUID())) {
            // Permission level 2 is needed only when a player targets someone else. A player may
            // always change their own character.
            if (!executor.hasPermissions(2)) {
                context.getSource().sendFailure(
                        Component.translatable("command.sealedsouls.setcharacter.error.no_permission")
                );
                return 0;
            }
        }

        // Set character
        PlayerCharacterData data = PlayerCharacterData.get(player);
        // When no data is found for the player, a fresh PlayerCharacterData is built for them so
        // the set and sync below still have an object to work on.
        if (data == null) {
            data = new PlayerCharacterData(player);
        }

        // IMPORTANTE: Reseta estado ANTES de mudar o personagem
        CharacterStateReset.onCharacterChanged(player);

        data.setSelectedCharacter(characterId);
        data.sync();

        // Sync with all clients
        SyncCharacterPacket packet = new SyncCharacterPacket(player.getUUID(), characterId);
        // The packet carries the target's UUID and goes to every online player, the target
        // included, so every client learns about the change, not just the one whose character
        // changed.
        for (ServerPlayer onlinePlayer : player.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(onlinePlayer, packet);
        }

        // Get names for logging and display
        String playerName = player.getName().getString();
        // The console label is resolved through Component.translatable(...).getString(), which
        // returns the key itself when no translation is loaded.
        String executorName = executor != null ? executor.getName().getString() : Component.translatable("command.sealedsouls.character.executor_console").getString();

        // Get translated character name
        String localizedName = Component.translatable("character.sealedsouls." + characterId + ".name").getString();
        // Missing translations come back as the key itself, so equality with the key means "no
        // translation". Example: for id "foo" with no entry, the result is the literal
        // "character.sealedsouls.foo.name", and character.getName() is used instead.
        if (localizedName.equals("character.sealedsouls." + characterId + ".name")) {
            localizedName = character.getName(); // Fallback
        }

        String classDisplay = Component.translatable(character.getCharacterClass().getTranslationKey()).getString();
        int health = character.getHealth();
        int damage = character.getDamage();
        double difficulty = character.getDifficulty();

        String descriptionKey = "character.sealedsouls." + characterId + ".description";
        String localizedDesc = Component.translatable(descriptionKey).getString();
        if (localizedDesc.equals(descriptionKey)) {
            localizedDesc = character.getDescription(); // Fallback
        }

        // Copies into effectively final locals because sendSuccess takes a Supplier lambda, which
        // cannot capture the reassigned localizedName or localizedDesc.
        String finalLocalizedName = localizedName;
        String finalLocalizedDesc = localizedDesc;

        // Enviar mensagem formatada rica para o chat
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l" + finalLocalizedName + " §7- " + classDisplay), false);
        // Difficulty is formatted to one decimal place, so 3 prints as "3.0". Health and damage
        // are passed as raw ints into the translated stats line.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.character.stats_line", health, damage, String.format("%.1f", difficulty)), false);
        // The quoted description line appears only when the text is non-empty and is not the raw
        // key.
        if (finalLocalizedDesc != null && !finalLocalizedDesc.isEmpty() && !finalLocalizedDesc.equals(descriptionKey)) {
            context.getSource().sendSuccess(() -> Component.literal("§7\"§o" + finalLocalizedDesc + "§r§7\""), false);
        }
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.character.abilities_header"), false);

        // Listar habilidades
        String[] keys = { "X", "C", "V", "G", "B", "R", "Z" };
        int abilityIndex = 0;
        // Mapa base-id → tecla já atribuída; as formas herdam a tecla da base.
        Map<String, String> slotKeys = new HashMap<>();

        // Abilities are printed in the order getAbilities returns them, and key assignment depends
        // on that order.
        for (Ability ability : character.getAbilities()) {
            String abilityNameKey = "ability.sealedsouls." + ability.getId() + ".name";
            String abilityName = Component.translatable(abilityNameKey).getString();
            if (abilityName.equals(abilityNameKey)) {
                abilityName = ability.getName(); // Fallback
            }

            String abilityDescKey = "ability.sealedsouls." + ability.getId() + ".description";
            String abilityDesc = Component.translatable(abilityDescKey).getString();
            if (abilityDesc.equals(abilityDescKey)) {
                abilityDesc = ability.getDescription(); // Fallback
            }

            String finalAbilityName = abilityName;
            String finalAbilityDesc = abilityDesc;

            // Passive abilities print name and full description on one translated line and never
            // take a key slot.
            if (ability.isPassive()) {
                context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.character.passive_line", finalAbilityName, finalAbilityDesc), false);
            } else {
                // Forma (base|forma1) herda a tecla da base | demais ganham tecla nova.
                String baseId = AbilityForms.baseOf(ability.getId());
                String key;
                // A form reuses its base's key. If the base has not appeared earlier in the list,
                // "§7?" is shown. Example: actives A, B, an ultimate U, then a form of A give
                // A=§eX, B=§eC, U=§6Z, form=§eX.
                if (baseId != null) {
                    key = slotKeys.getOrDefault(baseId, "§7?");
                } else {
                    // The index grows only for non-ultimate base actives. Once all seven entries
                    // are used, later ones show "§e?".
                    key = ability.isUltimate() ? "§6Z"
                            : "§e" + (abilityIndex < keys.length ? keys[abilityIndex] : "?");
                    if (!ability.isUltimate()) abilityIndex++;
                    // Ultimates are stored too, so a form of an ultimate inherits "§6Z".
                    slotKeys.put(ability.getId(), key);
                }
                // Descrição curta (máx 50 caracteres)
                String shortDesc = abilityDesc;
                // The active line shows at most 50 characters. A 60-character description becomes
                // its first 50 characters plus "...", 53 in all.
                if (shortDesc.length() > 50) {
                    shortDesc = shortDesc.substring(0, 50) + "...";
                }
                String finalShortDesc = shortDesc;
                String finalKey = key;
                int finalCooldown = ability.getCooldown();
                // Cooldown is passed as the raw int from getCooldown. Unit conversion, if any, is
                // left to the translated text.
                context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.character.active_line", finalKey, finalAbilityName, finalCooldown), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalShortDesc), false);
            }
        }

        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);

        // Aplica os stats do personagem imediatamente
        if (executor != null && executor.getUUID().equals(player.getUUID())) {
            StatApplier.applyStats(player);
            // Passing true to sendSuccess also lets the game broadcast the result to other
            // operators and the server log, unlike the false used for the summary lines.
            context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.setcharacter.success.self", finalLocalizedName), true);
        } else {
            context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.setcharacter.success.other", playerName, finalLocalizedName), true);
            // Notify the target player
            StatApplier.applyStats(player);
            // The target sees the same "other" message key, filled with the executor's name (or
            // the console label) instead of their own.
            player.displayClientMessage(Component.translatable("command.sealedsouls.setcharacter.success.other", executorName, finalLocalizedName), false);
        }

        SealedSouls.LOGGER.info("Character set for {} by {}: {}", playerName, executorName, characterId);
        // The success count of 1 is returned only after data, packets, messages and stats have all
        // been handled.
        return 1;
    }

    /**
     * Prints one translated line per registered character, between header and footer rules. It
     * fails with 0 only when the registry is empty.
     */
    private static int listCharacters(CommandContext<CommandSourceStack> context) {
        Collection<Character> characters = CharacterRegistry.getAllCharacters();

        if (characters.isEmpty()) {
            context.getSource().sendFailure(
                    Component.translatable("command.sealedsouls.list.empty")
            );
            return 0;
        }

        // Header formatado
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        // The header receives the collection size as its count argument.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.listcharacters.header", characters.size()), false);
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.listcharacters.hint"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7─────────────────────────────────"), false);

        for (Character character : characters) {
            // Cor por classe
            String classColor = switch (character.getCharacterClass()) {
                case SUPPORT -> "§a";
                case WARRIOR -> "§c";
                case SPECIALIST -> "§e";
                case MAGE -> "§5";
                case CHAOS -> "§4";
                default -> "§7";
            };

            // Get translated name
            String charId = character.getId();
            // Same missing-translation test as in setCharacter: a result equal to the key falls
            // back to the registered name.
            String localizedName = Component.translatable("character.sealedsouls." + charId + ".name").getString();
            if (localizedName.equals("character.sealedsouls." + charId + ".name")) {
                localizedName = character.getName(); // Fallback
            }

            String finalLocalizedName = localizedName;
            String finalClassColor = classColor;

            String classDisplay = Component.translatable(character.getCharacterClass().getTranslationKey()).getString();
            int finalHealth = character.getHealth();
            double finalDifficulty = character.getDifficulty();

            // Formato compacto de uma linha
            context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.list.entry",
                finalLocalizedName, finalClassColor + classDisplay, finalHealth, String.format("%.1f", finalDifficulty)), false);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);

        return 1;
    }

    /**
     * Read-only detail view for any registered id. Unlike setCharacter, it prints full ability
     * descriptions, a type tag and a usage hint, and it touches no player data.
     */
    private static int showCharacterInfo(CommandContext<CommandSourceStack> context, String characterId) {
        Character character = CharacterRegistry.getCharacter(characterId);

        if (character == null) {
            context.getSource().sendFailure(
                    Component.translatable("command.sealedsouls.info.error.not_found", characterId)
            );
            return 0;
        }

        // Get translated character info
        String charId = character.getId();
        String localizedName = Component.translatable("character.sealedsouls." + charId + ".name").getString();
        if (localizedName.equals("character.sealedsouls." + charId + ".name")) {
            localizedName = character.getName(); // Fallback
        }

        String descriptionKey = "character.sealedsouls." + charId + ".description";
        String localizedDesc = Component.translatable(descriptionKey).getString();
        if (localizedDesc.equals(descriptionKey)) {
            localizedDesc = character.getDescription(); // Fallback
        }

        // Lore follows the same key-or-fallback rule as name and description, under the ".lore"
        // suffix.
        String loreKey = "character.sealedsouls." + charId + ".lore";
        String localizedLore = Component.translatable(loreKey).getString();
        if (localizedLore.equals(loreKey)) {
            localizedLore = character.getLore(); // Fallback
        }

        String classDisplay = Component.translatable(character.getCharacterClass().getTranslationKey()).getString();
        double difficulty = character.getDifficulty();
        int health = character.getHealth();
        int damage = character.getDamage();

        // Cor por classe
        String classColor = switch (character.getCharacterClass()) {
            case SUPPORT -> "§a";
            case WARRIOR -> "§c";
            case SPECIALIST -> "§e";
            case MAGE -> "§5";
            case CHAOS -> "§4";
            default -> "§7";
        };

        // Header formatado
        String finalLocalizedName = localizedName;
        String finalClassColor = classColor;
        String finalClassDisplay = classDisplay;
        double finalDifficulty = difficulty;
        int finalHealth = health;
        int finalDamage = damage;
        String finalLocalizedDesc = localizedDesc;
        String finalLocalizedLore = localizedLore;

        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l" + finalLocalizedName), false);
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.class_difficulty_line", finalClassColor + finalClassDisplay, String.format("%.1f", finalDifficulty)), false);
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.hp_damage_line", finalHealth, finalDamage), false);

        // The description and lore lines are each skipped when empty or equal to their raw key, so
        // a character without lore shows no lore line.
        if (finalLocalizedDesc != null && !finalLocalizedDesc.isEmpty() && !finalLocalizedDesc.equals(descriptionKey)) {
            context.getSource().sendSuccess(() -> Component.literal("  §7\"§o" + finalLocalizedDesc + "§r§7\""), false);
        }

        if (finalLocalizedLore != null && !finalLocalizedLore.isEmpty() && !finalLocalizedLore.equals(loreKey)) {
            context.getSource().sendSuccess(() -> Component.literal("  §7" + finalLocalizedLore), false);
        }

        // Lista compacta de habilidades
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.character.abilities_header"), false);

        // Same key assignment as in setCharacter, so both views show the same key for a given
        // ability.
        String[] keys = { "X", "C", "V", "G", "B", "R", "Z" };
        int abilityIndex = 0;
        // Mapa base-id → tecla já atribuída; as formas herdam a tecla da base.
        Map<String, String> slotKeys = new HashMap<>();

        for (Ability ability : character.getAbilities()) {
            String abilityNameKey = "ability.sealedsouls." + ability.getId() + ".name";
            String abilityName = Component.translatable(abilityNameKey).getString();
            if (abilityName.equals(abilityNameKey)) {
                abilityName = ability.getName(); // Fallback
            }

            String abilityDescKey = "ability.sealedsouls." + ability.getId() + ".description";
            String abilityDesc = Component.translatable(abilityDescKey).getString();
            if (abilityDesc.equals(abilityDescKey)) {
                abilityDesc = ability.getDescription(); // Fallback
            }

            String finalAbilityName = abilityName;
            String finalAbilityDesc = abilityDesc;
            int finalCooldown = ability.getCooldown();

            // Here passives use two lines, name then full description, with no 50-character cut.
            if (ability.isPassive()) {
                context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.passive_name_line", finalAbilityName), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalAbilityDesc), false);
            } else {
                // Forma (base|forma1) herda a tecla da base; demais ganham tecla nova.
                String baseId = AbilityForms.baseOf(ability.getId());
                String key;
                if (baseId != null) {
                    key = slotKeys.getOrDefault(baseId, "§7?");
                } else {
                    key = ability.isUltimate() ? "§6Z"
                            : "§e" + (abilityIndex < keys.length ? keys[abilityIndex] : "?");
                    if (!ability.isUltimate()) abilityIndex++;
                    slotKeys.put(ability.getId(), key);
                }
                // The tag text is translated before the lambda runs, and only its resolved string
                // is captured.
                String type = ability.isUltimate() ?
                    Component.translatable("command.sealedsouls.info.ultra_tag").getString() :
                    Component.translatable("command.sealedsouls.info.active_tag").getString();

                String finalKey = key;
                String finalType = type;
                context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.active_line",
                    finalKey, finalAbilityName, finalType, finalCooldown), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalAbilityDesc), false);
            }
        }

        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.commands_header"), false);
        // The hint is filled with the character's own id, so the suggested setcharacter command
        // matches the one that was looked up.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.info.setcharacter_hint", charId), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);

        return 1;
    }

    /**
     * Reports a player's stored character by name. The two failures keep "nothing stored" apart
     * from "stored id no longer in the registry".
     */
    private static int getCharacter(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);

        // A null or empty stored id counts as no character, and the failure message names the
        // player.
        if (characterId == null || characterId.isEmpty()) {
            context.getSource().sendFailure(
                    Component.translatable("command.sealedsouls.getcharacter.error.none", player.getName().getString())
            );
            return 0;
        }

        // A stored id may not resolve if the registry no longer holds that character, which is
        // reported as an invalid character rather than as none.
        Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            context.getSource().sendFailure(
                    Component.translatable("command.sealedsouls.getcharacter.error.invalid_character")
            );
            return 0;
        }

        // Get translated character name
        String localizedName = Component.translatable("character.sealedsouls." + characterId + ".name").getString();
        if (localizedName.equals("character.sealedsouls." + characterId + ".name")) {
            localizedName = character.getName(); // Fallback
        }
        String finalLocalizedName = localizedName;
        String finalPlayerName = player.getName().getString();

        // Passing false keeps this lookup result from being broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.getcharacter.success",
            finalPlayerName, finalLocalizedName), false);

        return 1;
    }
}
