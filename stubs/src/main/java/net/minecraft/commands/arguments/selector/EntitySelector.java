// Stand-in for Minecraft 1.21.1: a parsed entity target (player name, UUID, or @s/@p/@a/@r/@e).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Picks the target from the first two characters of the text alone, so bracketed arguments are
 * ignored and no permission check runs, unlike Minecraft, which applies selector arguments and
 * rejects @ selectors from sources below permission level 2. Plain text is tried as an online
 * player name, then as a UUID.
 */
public class EntitySelector {
    private final String text;      // the name / uuid, or "@s", "@p", ...
    private final boolean single;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean single, boolean playersOnly) {
        this.text = text;
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public String getText() { return text; }
    public int getMaxResults() { return single ? 1 : Integer.MAX_VALUE; }
    public boolean includesEntities() { return !playersOnly; }
    public boolean isSelfSelector() { return text.equals("@s"); }
    public boolean usesSelector() { return text.startsWith("@"); }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> players = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        Vec3 pos = source.getPosition();
        String kind = text.length() >= 2 && text.startsWith("@") ? text.substring(0, 2) : null;
        if (kind == null) {
            ServerPlayer p = source.getServer() == null ? null : source.getServer().getPlayerList().getPlayerByName(text);
            if (p != null) out.add(p);
            else {
                UUID id = tryUuid(text);
                if (id != null && source.getServer() != null) {
                    Entity e = source.getServer().getPlayerList().getPlayer(id);
                    if (e == null && source.getLevel() != null) e = source.getLevel().getEntity(id);
                    if (e != null) out.add(e);
                }
            }
        } else {
            switch (kind) {
                case "@s" -> { if (source.getEntity() != null) out.add(source.getEntity()); }
                case "@p" -> players.stream().filter(Entity::isAlive).min(Comparator.comparingDouble(p -> p.distanceToSqr(pos))).ifPresent(out::add);
                case "@a" -> out.addAll(players);
                case "@r" -> {
                    if (!players.isEmpty()) out.add(players.get(new java.util.Random().nextInt(players.size())));
                }
                case "@e" -> {
                    if (source.getLevel() != null) for (Entity e : source.getLevel().getAllEntities()) if (e.isAlive()) out.add(e);
                    // @e results come back nearest first here, while Minecraft's @e without a sort
                    // argument keeps an arbitrary order.
                    out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(pos)));
                }
                default -> throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
            }
        }
        if (playersOnly) out.removeIf(e -> !(e instanceof ServerPlayer));
        if (single && out.size() > 1) out = new ArrayList<>(out.subList(0, 1));
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> l = findEntities(source);
        if (l.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (l.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return l.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(source);
        if (l.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return l.get(0);
    }

    private static UUID tryUuid(String s) {
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    @Override public String toString() { return text; }
}
