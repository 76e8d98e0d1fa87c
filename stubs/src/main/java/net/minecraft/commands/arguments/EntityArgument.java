// Stand-in for Minecraft 1.21.1: an entity/player argument (online player names, UUIDs, @s/@p/@a/@r/@e).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.entity", "No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.selector.not_allowed", "Selector not allowed"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSingleEntity(ctx.getSource());
    }
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> c = getOptionalEntities(ctx, name);
        if (c.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return c;
    }
    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
    }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> l = getOptionalPlayers(ctx, name);
        if (l.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return l;
    }
    public static List<ServerPlayer> getOptionalPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) { reader.setCursor(start); throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader); }
            char k = reader.read();
            // Any other letter gives "Selector not allowed" here, where Minecraft reports an
            // unknown selector type.
            if ("sparea".indexOf(k) < 0) { reader.setCursor(start); throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader); }
            // Brackets inside quoted option values are counted too, so a ']' inside quotes ends
            // the options early; Minecraft parses quoted values.
            if (reader.canRead() && reader.peek() == '[') {   // selector options are read and ignored
                int depth = 0;
                while (reader.canRead()) {
                    char c = reader.read();
                    if (c == '[') depth++;
                    else if (c == ']' && --depth == 0) break;
                }
            }
            text = "@" + k;
            // Options such as limit=1 are ignored, so @a[limit=1] and @e[limit=1] are rejected
            // here, while Minecraft accepts them for a single target.
            if (single && (k == 'a' || k == 'e')) {
                reader.setCursor(start);
                throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
            }
            // Options are ignored, so @e[type=player] is rejected too, which Minecraft accepts for
            // a player argument.
            if (playersOnly && k == 'e') {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            text = reader.getString().substring(start, reader.getCursor());
            if (text.isEmpty()) throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        return new EntitySelector(text, single, playersOnly);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>(List.of("@s", "@p", "@a", "@r"));
        if (!playersOnly) options.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider p) options.addAll(p.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(options, builder);
    }

    @Override public Collection<String> getExamples() { return List.of("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498"); }
}
