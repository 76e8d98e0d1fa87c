/*
 * Registers the /sealedsouls command tree and implements its four subcommands: assigning a
 * character to a player, listing registered characters, showing one character's card, and
 * reporting a player's current character. Character data comes from CharacterRegistry, and each
 * player's selection is read from PlayerCharacterData. Assigning a character stores it, syncs the
 * data, sends a SyncCharacterPacket to every online player and applies stat modifiers through
 * StatApplier. Names and descriptions come from translation keys and fall back to the registry's
 * own strings when no translation is loaded. Each handler returns 1 on success and 0 after sending
 * a failure message, as Brigadier expects.
 */
package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.network.SyncCharacterPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class CommandManager {

    /**
     * Called with the command registration event. The whole tree hangs off one root literal, so
     * every subcommand is typed as "/sealedsouls <sub>".
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // An optional trailing argument is built by giving both the argument node and its parent
        // an executes. So "setcharacter mage" runs the parent handler, and "setcharacter mage
        // Steve" runs the child handler.
        dispatcher.register(
            Commands.literal("sealedsouls")
                // /sealedsouls setcharacter <character> [player]
                .then(Commands.literal("setcharacter")
                    .then(Commands.argument("character", StringArgumentType.word())
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(context -> {
                                try {
                                    // EntityArgument.getPlayer throws CommandSyntaxException when
                                    // the selector matches no player or more than one. The catch
                                    // turns any exception into a red failure line and a result of
                                    // 0 instead of letting it propagate.
                                    return setCharacter(context, StringArgumentType.getString(context, "character"), EntityArgument.getPlayer(context, "player"));
                                } catch (Exception e) {
                                    context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                    return 0;
                                }
                            })
                        )
                        .executes(context -> {
                            try {
                                // Without a player argument the target is the sender.
                                // getPlayerOrException throws for the console or a command block,
                                // so this form only succeeds for players.
                                return setCharacter(context, StringArgumentType.getString(context, "character"), context.getSource().getPlayerOrException());
                            } catch (Exception e) {
                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                return 0;
                            }
                        })
                    )
                )
                // /sealedsouls listcharacters
                .then(Commands.literal("listcharacters")
                    .executes(context -> listCharacters(context))
                )
                // /sealedsouls getcharacter [player]
                .then(Commands.literal("getcharacter")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> {
                            try {
                                return getCharacter(context, EntityArgument.getPlayer(context, "player"));
                            } catch (Exception e) {
                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                return 0;
                            }
                        })
                    )
                    .executes(context -> {
                        try {
                            return getCharacter(context, context.getSource().getPlayerOrException());
                        } catch (Exception e) {
                            context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                            return 0;
                        }
                    })
                )
                // /sealedsouls info [character]
                .then(Commands.literal("info")
                    .then(Commands.argument("character", StringArgumentType.word())
                        .executes(context -> {
                            try {
                                return showCharacterInfo(context, StringArgumentType.getString(context, "character"));
                            } catch (Exception e) {
                                context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                                return 0;
                            }
                        })
                    )
                    .executes(context -> {
                        try {
                            // Показываем информацию о текущем персонаже игрока
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // A null or empty id means the player has never chosen a character,
                            // and there is nothing to show.
                            String characterId = PlayerCharacterData.getCharacterForPlayer(player);
                            if (characterId == null || characterId.isEmpty()) {
                                context.getSource().sendFailure(Component.translatable("command.sealedsouls.info.error.none"));
                                return 0;
                            }
                            // From here on the player's own character goes through the same code
                            // as an id typed explicitly.
                            return showCharacterInfo(context, characterId);
                        } catch (Exception e) {
                            context.getSource().sendFailure(Component.literal("§c" + e.getMessage()));
                            return 0;
                        }
                    })
                )
        );

        SealedSouls.LOGGER.info("Sealed Souls commands registered!");
    }

    /**
     * Runs in order: look up the id, check permission, store and sync the selection, broadcast it,
     * print a summary card, apply stats, then send the short confirmation. The character id must
     * be a key known to CharacterRegistry.
     */
    private static int setCharacter(CommandContext<CommandSourceStack> context, String characterId, ServerPlayer player) {
        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        
        // Validated first, so an unknown id fails before any data is touched.
        if (character == null) {
            context.getSource().sendFailure(Component.translatable("command.sealedsouls.setcharacter.error.not_found", characterId));
            return 0;
        }

        // Проверяем права (если команда выполняется не от себя, нужны права администратора)
        ServerPlayer executor = null;
        // A non-player source makes getPlayerOrException throw, and the exception is swallowed on
        // purpose. executor then stays null, which the permission check below treats as the
        // console.
        try {
            // Пытаемся получить игрока, но это не обязательно - может быть консоль
            executor = context.getSource().getPlayerOrException();
        } catch (Exception e) {
            // Команда выполняется от консоли - это нормально
        }
        
        // Если команда выполняется не от себя, проверяем права
        if (executor != null && !executor.getUUID().equals(player.getUUID())) {
            // Проверяем, является ли executor администратором
            if (!executor.hasPermissions(2)) {
                // Level 2 is the vanilla operator level for game-master commands. A player setting
                // their own character, or the console, never reaches this check.
                context.getSource().sendFailure(Component.translatable("command.sealedsouls.setcharacter.error.no_permission"));
                return 0;
            }
        }

        // Получаем или создаем данные персонажа
        PlayerCharacterData data = PlayerCharacterData.get(player);
        // PlayerCharacterData.get can return null for a player without stored data, in which case
        // a new instance is built for that player before the selection is written.
        if (data == null) {
            data = new PlayerCharacterData(player);
        }

        // Устанавливаем персонажа
        data.setSelectedCharacter(characterId);
        // sync is called after setSelectedCharacter so that the synced state already holds the new
        // id.
        data.sync();

        // Рассылаем выбранного персонажа всем игрокам онлайн
        SyncCharacterPacket packet = new SyncCharacterPacket(player.getUUID(), characterId);
        // Every online player, the target included, gets the target's UUID and new id so each
        // client can update what it knows about that player. Players who join later are not
        // covered by this loop.
        for (ServerPlayer onlinePlayer : player.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(onlinePlayer, packet);
        }

        // Получаем имена для сообщений
        String playerName = player.getName().getString();
        // Used in the log line and in the note sent to the target.
        String executorName = (executor != null) ? executor.getName().getString() : "Консоль";
        
        // Получаем локализованное имя персонажа из переводов
        String localizedName = Component.translatable("character.sealedsouls." + characterId + ".name").getString();
        // Если получили ключ вместо перевода, используем fallback
        if (localizedName.equals("character.sealedsouls." + characterId + ".name")) {
            // Falls back to the name stored in the registry.
            localizedName = character.getName();
        }
        
        // Получаем данные персонажа для отображения
        String classDisplay = character.getCharacterClass().getDisplayName();
        int health = character.getHealth();
        int damage = character.getDamage();
        double difficulty = character.getDifficulty();
        
        // Получаем описание персонажа
        String descriptionKey = "character.sealedsouls." + characterId + ".description";
        String localizedDesc = Component.translatable(descriptionKey).getString();
        // Same key comparison as for the name; an untranslated description falls back to the
        // registry text.
        if (localizedDesc.equals(descriptionKey)) {
            localizedDesc = character.getDescription();
        }
        
        // The lambdas passed to sendSuccess may only capture effectively final locals, so
        // reassigned values are copied into final variables first.
        final String finalLocalizedName = localizedName;
        final String finalClassDisplay = classDisplay;
        final int finalHealth = health;
        final int finalDamage = damage;
        final double finalDifficulty = difficulty;
        final String finalLocalizedDesc = localizedDesc;
        final String finalPlayerName = playerName;
        final String finalExecutorName = executorName;
        final String finalCharacterName = localizedName;
        
        // Отправляем красивое информационное сообщение
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l" + finalLocalizedName + " §7- " + finalClassDisplay), false);
        // Difficulty is printed with one decimal place, so a value of 4.0 shows as "4.0" and 2.25
        // shows as "2.3".
        context.getSource().sendSuccess(() -> Component.literal("§7HP: §c" + finalHealth + " §7| Урон: §c" + finalDamage + " §7| Сложность: §e" + String.format("%.1f", finalDifficulty) + " ⭐"), false);
        // Skips the quote line when the resolved description is null or empty.
        if (finalLocalizedDesc != null && !finalLocalizedDesc.isEmpty() && !finalLocalizedDesc.equals(descriptionKey)) {
            context.getSource().sendSuccess(() -> Component.literal("§7\"§o" + finalLocalizedDesc + "§r§7\""), false);
        }
        context.getSource().sendSuccess(() -> Component.literal("§e§l▸ Способности:"), false);
        
        // Перечисляем способности с названиями клавиш
        String[] keys = {"X", "C", "V", "G", "B", "R", "Z"};
        int abilityIndex = 0;
        // Abilities are listed in the order getAbilities returns them.
        for (Ability ability : character.getAbilities()) {
            // Получаем название способности
            String abilityNameKey = "ability.sealedsouls." + ability.getId() + ".name";
            String abilityName = Component.translatable(abilityNameKey).getString();
            if (abilityName.equals(abilityNameKey)) {
                abilityName = ability.getName();
            }
            
            // Получаем описание способности
            String abilityDescKey = "ability.sealedsouls." + ability.getId() + ".description";
            String abilityDesc = Component.translatable(abilityDescKey).getString();
            if (abilityDesc.equals(abilityDescKey)) {
                abilityDesc = ability.getDescription();
            }
            
            final String finalAbilityName = abilityName;
            final String finalAbilityDesc = abilityDesc;
            
            if (ability.isPassive()) {
                // A passive ability gets no key label and keeps its full description on the same
                // line.
                context.getSource().sendSuccess(() -> Component.literal("  §7• §aПассивка: §f" + finalAbilityName + " §7- " + finalAbilityDesc), false);
            } else {
                // An ultimate is always labelled Z and does not advance abilityIndex. Any other
                // active ability takes the next entry of keys.
                String key = ability.isUltimate() ? "§6Z" : "§e" + keys[abilityIndex];
                if (!ability.isUltimate()) abilityIndex++;
                // Сокращаем описание если слишком длинное
                String shortDesc = abilityDesc;
                // Descriptions of active abilities are cut to 50 characters here. A 62-character
                // text becomes its first 50 characters plus "...", 53 characters in all.
                if (shortDesc.length() > 50) {
                    shortDesc = shortDesc.substring(0, 50) + "...";
                }
                final String finalKey = key;
                final String finalShortDesc = shortDesc;
                final int finalCooldown = ability.getCooldown();
                // The cooldown from getCooldown is printed with the seconds suffix "с".
                context.getSource().sendSuccess(() -> Component.literal("  §7• " + finalKey + " §f" + finalAbilityName + " §7(КД: §c" + finalCooldown + "с§7)"), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalShortDesc), false);
            }
        }
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        
        // Отправляем короткие сообщения в зависимости от того, кто выполнил команду
        if (executor != null && executor.getUUID().equals(player.getUUID())) {
            // Игрок выбрал персонажа сам себе
            // Применяем стат-модификаторы
            StatApplier.applyStats(player);
            
            // The true flag also broadcasts the confirmation to other operators, unlike the card
            // lines above.
            context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.setcharacter.success.self", finalCharacterName), true);
        } else {
            // Админ или консоль установили персонажа другому игроку
            context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.setcharacter.success.other", finalPlayerName, finalCharacterName), true);
            
            // Применяем стат-модификаторы и уведомляем целевого игрока
            StatApplier.applyStats(player);
            // Only another player is named to the target. When the console runs the command, the
            // target gets no chat note.
            if (executor != null && !executor.getUUID().equals(player.getUUID())) {
                player.displayClientMessage(Component.translatable("command.sealedsouls.setcharacter.success.other", finalExecutorName, finalCharacterName), false);
            }
        }

        // Logs the target's name, who set it (or "Консоль") and the raw id.
        SealedSouls.LOGGER.info("Character set for {} by {}: {}", playerName, executorName, characterId);
        return 1;
    }

    /**
     * Prints a header with the count, a hint line and one line per registered character. Returns 0
     * without printing the frame when the registry is empty.
     */
    private static int listCharacters(CommandContext<CommandSourceStack> context) {
        Collection<com.lanletix.sealedsouls.character.Character> characters = CharacterRegistry.getAllCharacters();
        
        if (characters.isEmpty()) {
            context.getSource().sendFailure(Component.literal("§cНет зарегистрированных персонажей!"));
            return 0;
        }

        // Красивое информационное сообщение
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        // The collection size fills the count placeholder in the header translation.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.listcharacters.header", characters.size()), false);
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.listcharacters.hint"), false);
        context.getSource().sendSuccess(() -> Component.literal("§7─────────────────────────────────"), false);
        
        for (com.lanletix.sealedsouls.character.Character character : characters) {
            // Maps each character class to a chat colour code. Classes not listed fall to gray.
            String classColor = switch (character.getCharacterClass()) {
                case SUPPORT -> "§a";
                case WARRIOR -> "§c";
                case SPECIALIST -> "§e";
                case MAGE -> "§5";
                case CHAOS -> "§4";
                default -> "§7";
            };
            
            // Получаем локализованное имя персонажа
            String charId = character.getId();
            // Same missing-translation fallback as in setCharacter.
            String localizedName = Component.translatable("character.sealedsouls." + charId + ".name").getString();
            if (localizedName.equals("character.sealedsouls." + charId + ".name")) {
                // Если получили ключ вместо перевода, используем fallback
                localizedName = character.getName();
            }
            
            final String finalLocalizedName = localizedName;
            final String finalClassColor = classColor;
            final String finalClassDisplay = character.getCharacterClass().getDisplayName();
            
            final int finalHealth = character.getHealth();
            final double finalDifficulty = character.getDifficulty();
            
            // Each line shows name, coloured class, HP and difficulty. Damage and abilities are
            // left to the info subcommand.
            context.getSource().sendSuccess(() -> Component.literal("  §6• " + finalLocalizedName + " §7(" + finalClassColor + finalClassDisplay + "§7) §7HP: §c" + finalHealth + " §7| Сложность: §e" + String.format("%.1f", finalDifficulty) + "⭐"), false);
        }
        
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);

        return 1;
    }

    /**
     * Prints a fuller card than setCharacter: it adds lore, marks each active ability as ultimate
     * or normal, keeps ability descriptions untruncated, and ends with the command that selects
     * the character. Returns 0 only when the id is unknown.
     */
    private static int showCharacterInfo(CommandContext<CommandSourceStack> context, String characterId) {
        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            context.getSource().sendFailure(Component.translatable("command.sealedsouls.info.error.not_found", characterId));
            return 0;
        }
        
        // Получаем локализованное имя
        String charId = character.getId();
        // Keys are built from character.getId() rather than the typed argument, though the lookup
        // succeeded with the typed id.
        String localizedName = Component.translatable("character.sealedsouls." + charId + ".name").getString();
        if (localizedName.equals("character.sealedsouls." + charId + ".name")) {
            localizedName = character.getName();
        }
        
        // Получаем локализованное описание
        String descriptionKey = "character.sealedsouls." + charId + ".description";
        String localizedDesc = Component.translatable(descriptionKey).getString();
        if (localizedDesc.equals(descriptionKey)) {
            localizedDesc = character.getDescription();
        }
        
        // Получаем локализованный лор
        String loreKey = "character.sealedsouls." + charId + ".lore";
        // Lore uses its own key and falls back to getLore.
        String localizedLore = Component.translatable(loreKey).getString();
        if (localizedLore.equals(loreKey)) {
            localizedLore = character.getLore();
        }
        
        String classDisplay = character.getCharacterClass().getDisplayName();
        double difficulty = character.getDifficulty();
        int health = character.getHealth();
        int damage = character.getDamage();
        
        // Получаем цвет для класса
        String classColor = switch (character.getCharacterClass()) {
            case SUPPORT -> "§a";
            case WARRIOR -> "§c";
            case SPECIALIST -> "§e";
            case MAGE -> "§5";
            case CHAOS -> "§4";
            default -> "§7";
        };

        // Красивое информационное сообщение
        final String finalLocalizedName = localizedName;
        final String finalClassColor = classColor;
        final String finalClassDisplay = classDisplay;
        final double finalDifficulty = difficulty;
        final int finalHealth = health;
        final int finalDamage = damage;
        final String finalLocalizedDesc = localizedDesc;
        final String finalLocalizedLore = localizedLore;
        final String finalCharId = charId;
        
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l" + finalLocalizedName), false);
        context.getSource().sendSuccess(() -> Component.literal("  " + finalClassColor + finalClassDisplay + " §7| Сложность: §e" + String.format("%.1f", finalDifficulty) + "⭐"), false);
        context.getSource().sendSuccess(() -> Component.literal("  §7HP: §c" + finalHealth + " §7| Урон: §c" + finalDamage), false);
        
        // Описание
        if (finalLocalizedDesc != null && !finalLocalizedDesc.isEmpty() && !finalLocalizedDesc.equals(descriptionKey)) {
            context.getSource().sendSuccess(() -> Component.literal("  §7\"§o" + finalLocalizedDesc + "§r§7\""), false);
        }
        
        // Лор
        if (finalLocalizedLore != null && !finalLocalizedLore.isEmpty() && !finalLocalizedLore.equals(loreKey)) {
            context.getSource().sendSuccess(() -> Component.literal("  §7" + finalLocalizedLore), false);
        }
        
        // Способности
        context.getSource().sendSuccess(() -> Component.literal("§e§l▸ Способности:"), false);
        String[] keys = {"X", "C", "V", "G", "B", "R", "Z"};
        int abilityIndex = 0;
        for (Ability ability : character.getAbilities()) {
            // Получаем название способности
            String abilityNameKey = "ability.sealedsouls." + ability.getId() + ".name";
            String abilityName = Component.translatable(abilityNameKey).getString();
            if (abilityName.equals(abilityNameKey)) {
                abilityName = ability.getName();
            }
            
            // Получаем описание способности
            String abilityDescKey = "ability.sealedsouls." + ability.getId() + ".description";
            String abilityDesc = Component.translatable(abilityDescKey).getString();
            if (abilityDesc.equals(abilityDescKey)) {
                abilityDesc = ability.getDescription();
            }
            
            final String finalAbilityName = abilityName;
            final String finalAbilityDesc = abilityDesc;
            final int finalCooldown = ability.getCooldown();
            
            if (ability.isPassive()) {
                // Passive abilities get the name on one line and the full description on the next.
                context.getSource().sendSuccess(() -> Component.literal("  §7• §aПассивка: §f" + finalAbilityName), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalAbilityDesc), false);
            } else {
                // Keys are assigned as in setCharacter. Ultimates show Z, and other active
                // abilities take X, C, V and so on in order.
                String key = ability.isUltimate() ? "§6Z" : "§e" + keys[abilityIndex];
                if (!ability.isUltimate()) abilityIndex++;
                // Labels the ability type next to its cooldown.
                String type = ability.isUltimate() ? "§cУЛЬТА" : "§7Активная";
                final String finalKey = key;
                final String finalType = type;
                context.getSource().sendSuccess(() -> Component.literal("  §7• " + finalKey + " §f" + finalAbilityName + " §7(" + finalType + " §7| КД: §c" + finalCooldown + "с§7)"), false);
                context.getSource().sendSuccess(() -> Component.literal("    §7" + finalAbilityDesc), false);
            }
        }
        
        // Команды
        context.getSource().sendSuccess(() -> Component.literal("§e§l▸ Команды:"), false);
        // The hint uses the registry id rather than the localized name, because setcharacter looks
        // characters up by id.
        context.getSource().sendSuccess(() -> Component.literal("  §7/sealedsouls setcharacter " + finalCharId + " §7- выбрать этого персонажа"), false);
        context.getSource().sendSuccess(() -> Component.literal("§6§l═══════════════════════════════════"), false);

        return 1;
    }

    /**
     * Reports which character the given player has selected, as a translated line with the
     * player's name and the character's localized name.
     */
    private static int getCharacter(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        // A null or empty stored id means no selection. The failure message names the player.
        if (characterId == null || characterId.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("command.sealedsouls.getcharacter.error.none", player.getName().getString()));
            return 0;
        }

        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        // The stored id can be one the registry no longer knows; this case gets its own failure
        // message.
        if (character == null) {
            context.getSource().sendFailure(Component.literal("§cУ игрока выбран несуществующий персонаж!"));
            return 0;
        }

        // Получаем локализованное имя персонажа
        String localizedName = Component.translatable("character.sealedsouls." + characterId + ".name").getString();
        if (localizedName.equals("character.sealedsouls." + characterId + ".name")) {
            localizedName = character.getName();
        }
        
        final String finalLocalizedName = localizedName;
        final String finalPlayerName = player.getName().getString();
        
        // Not broadcast to operators; only the sender sees the result.
        context.getSource().sendSuccess(() -> Component.translatable("command.sealedsouls.getcharacter.success", finalPlayerName, finalLocalizedName), false);

        return 1;
    }
}
