/*
 * Runs clan commands for the world the calling player is in: each operation looks up that world's
 * WorldClanData from the player, checks its preconditions in a fixed order, and replies only with
 * translatable messages. Membership changes are applied to the Clan object and then reported to
 * WorldClanData through addMember, removeMember or markDirty, so both stay in step. Other players
 * are found only among those online, through the server taken from the caller's level. areAllies
 * differs by reading clan data from a given level, so it also works for non-player entities such
 * as tamed pets.
 */
package com.lanletix.sealedsouls.clan;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.data.WorldClanData;
import com.lanletix.sealedsouls.data.WorldDataManager;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Static facade for clan operations. Most methods resolve the
 * {@link WorldClanData} for the player passed in through
 * {@link com.lanletix.sealedsouls.data.WorldDataManager}.
 *
 * <p>{@link #areAllies} takes an explicit {@link ServerLevel} to read the
 * clan data from instead.
 */
public class ClanManager {

    /**
     * Every player-based operation goes through this lookup. When it yields null, callers return
     * false or do nothing, without sending the player any message.
     */
    private static WorldClanData data(Player player) {
        return WorldDataManager.getClanData(player);
    }

    // =========================================================================
    // Mutating operations
    // =========================================================================

    public static boolean createClan(Player owner, String name) {
        if (owner == null) return false;
        WorldClanData data = data(owner);
        if (data == null) return false;

        UUID ownerUUID = owner.getUUID();
        // A player may belong to only one clan. This is checked before the name, so a player
        // already in a clan gets already_in_clan even when the name is also taken.
        if (data.isInAnyClan(ownerUUID)) {
            owner.sendSystemMessage(Component.translatable("message.sealedsouls.clan.already_in_clan"));
            return false;
        }
        // Uniqueness is decided by getClan, so a name counts as taken exactly when getClan finds a
        // clan under it.
        if (data.getClan(name) != null) {
            owner.sendSystemMessage(Component.translatable("message.sealedsouls.clan.name_taken"));
            return false;
        }

        // putClan registers the new clan in the world data; the creator's UUID is passed as owner.
        Clan clan = new Clan(name, ownerUUID);
        data.putClan(clan);
        owner.sendSystemMessage(Component.translatable("message.sealedsouls.clan.created", name));
        SealedSouls.LOGGER.info("Clan created: {} by {}", name, owner.getName().getString());
        return true;
    }

    public static boolean deleteClan(Player player, String name) {
        if (player == null) return false;
        WorldClanData data = data(player);
        if (data == null) return false;

        Clan clan = data.getClan(name);
        if (clan == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.clan_not_found"));
            return false;
        }
        // The owner, or anyone with permission level 2 (operator), may delete any clan by name,
        // even one they do not belong to.
        if (!clan.isOwner(player.getUUID()) && !player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.only_owner_or_op_can_delete"));
            return false;
        }

        // Members are told before removeClan runs, while the clan's member list is still in use.
        // The deleter is skipped because they get their own 'deleted' message below, and offline
        // members (null lookup) get nothing.
        for (UUID memberUUID : clan.getMembers()) {
            ServerPlayer member = findPlayerByUUID(player, memberUUID);
            if (member != null && !memberUUID.equals(player.getUUID())) {
                member.sendSystemMessage(Component.translatable("message.sealedsouls.clan.deleted_broadcast", name));
            }
        }

        data.removeClan(name);
        player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.deleted", name));
        SealedSouls.LOGGER.info("Clan deleted: {} by {}", name, player.getName().getString());
        return true;
    }

    public static boolean invitePlayer(Player inviter, String targetName) {
        if (inviter == null) return false;
        WorldClanData data = data(inviter);
        if (data == null) return false;

        UUID inviterUUID = inviter.getUUID();
        // The target must be online: findPlayer searches only connected players, matching the name
        // case-insensitively, so inviting an offline player gives player_not_found.
        ServerPlayer target = findPlayer(inviter, targetName);
        if (target == null) {
            inviter.sendSystemMessage(Component.translatable("message.sealedsouls.clan.player_not_found"));
            return false;
        }
        UUID targetUUID = target.getUUID();
        // Only membership is checked here, so any member, not just the owner, can invite.
        Clan clan = data.getPlayerClan(inviterUUID);
        if (clan == null) {
            inviter.sendSystemMessage(Component.translatable("command.sealedsouls.clan.not_in_clan"));
            return false;
        }
        // Players already in any clan cannot be invited.
        if (data.isInAnyClan(targetUUID)) {
            inviter.sendSystemMessage(Component.translatable("message.sealedsouls.clan.player_already_in_clan"));
            return false;
        }
        clan.addInvite(targetUUID);
        // The invite set lives on the Clan itself, so markDirty is needed to flag the world data
        // as changed.
        data.markDirty();
        target.sendSystemMessage(Component.translatable("message.sealedsouls.clan.invite_received",
                inviter.getName(), clan.getName()));
        inviter.sendSystemMessage(Component.translatable("message.sealedsouls.clan.invite_sent",
                target.getName()));
        SealedSouls.LOGGER.info("{} invited {} to clan {}",
                inviter.getName().getString(), target.getName().getString(), clan.getName());
        return true;
    }

    public static boolean acceptInvite(Player player) {
        if (player == null) return false;
        WorldClanData data = data(player);
        if (data == null) return false;

        UUID playerUUID = player.getUUID();
        // If several clans invited the player, only the first one in getClans().values() iteration
        // order is used.
        Clan clan = findFirstInvite(data, playerUUID);
        if (clan == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.no_invites"));
            return false;
        }
        // Checked after finding the invite, so a player who joined another clan since being
        // invited is refused.
        if (data.isInAnyClan(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.already_in_clan"));
            return false;
        }
        // The Clan and WorldClanData are both updated; changing only one would leave them
        // disagreeing about membership.
        clan.addMember(playerUUID);
        data.addMember(clan.getName(), playerUUID);
        player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.joined", clan.getName()));
        // The broadcast goes to every online member except the newcomer, who already got the
        // 'joined' message.
        for (UUID memberUUID : clan.getMembers()) {
            if (!memberUUID.equals(playerUUID)) {
                ServerPlayer member = findPlayerByUUID(player, memberUUID);
                if (member != null) {
                    member.sendSystemMessage(Component.translatable(
                            "message.sealedsouls.clan.member_joined_broadcast", player.getName()));
                }
            }
        }
        SealedSouls.LOGGER.info("{} joined clan {}", player.getName().getString(), clan.getName());
        return true;
    }

    public static boolean declineInvite(Player player) {
        if (player == null) return false;
        WorldClanData data = data(player);
        if (data == null) return false;

        UUID playerUUID = player.getUUID();
        // Only the first matching invite is removed, so a player invited by several clans declines
        // them one per call, in map iteration order.
        Clan clan = findFirstInvite(data, playerUUID);
        if (clan == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.no_invites"));
            return false;
        }
        // removeInvite changes the Clan directly, so markDirty follows.
        clan.removeInvite(playerUUID);
        data.markDirty();
        player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.invite_declined"));
        return true;
    }

    public static boolean kickMember(Player kicker, String targetName) {
        if (kicker == null) return false;
        WorldClanData data = data(kicker);
        if (data == null) return false;

        UUID kickerUUID = kicker.getUUID();
        // The clan is always the kicker's own, so an operator can only kick from a clan they
        // belong to.
        Clan clan = data.getPlayerClan(kickerUUID);
        if (clan == null) {
            kicker.sendSystemMessage(Component.translatable("command.sealedsouls.clan.not_in_clan"));
            return false;
        }
        // The owner or a level-2 operator may kick; ordinary members get only_owner_can_kick.
        if (!clan.isOwner(kickerUUID) && !kicker.hasPermissions(2)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.clan.only_owner_can_kick"));
            return false;
        }
        // Like invites, kicks need the target online, because findPlayer only sees connected
        // players.
        ServerPlayer target = findPlayer(kicker, targetName);
        if (target == null) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.clan.player_not_found"));
            return false;
        }
        UUID targetUUID = target.getUUID();
        if (!clan.isMember(targetUUID)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.clan.player_not_in_your_clan"));
            return false;
        }
        // The owner can never be kicked, either by an operator or by the owner naming themselves.
        if (clan.isOwner(targetUUID)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.clan.cannot_kick_owner"));
            return false;
        }
        // Removal updates both the Clan and the world data's membership, in the same order as in
        // leaveClan.
        clan.removeMember(targetUUID);
        data.removeMember(targetUUID);

        target.sendSystemMessage(Component.translatable("message.sealedsouls.clan.you_were_kicked", clan.getName()));
        kicker.sendSystemMessage(Component.translatable("message.sealedsouls.clan.player_kicked",
                target.getName()));

        // This runs after removal, so the kicked player is no longer listed and gets only
        // 'you_were_kicked'. The kicker is skipped because they already got 'player_kicked'.
        for (UUID memberUUID : clan.getMembers()) {
            if (!memberUUID.equals(kickerUUID)) {
                ServerPlayer member = findPlayerByUUID(kicker, memberUUID);
                if (member != null) {
                    member.sendSystemMessage(Component.translatable(
                            "message.sealedsouls.clan.player_kicked_broadcast", target.getName()));
                }
            }
        }
        return true;
    }

    public static boolean leaveClan(Player player) {
        if (player == null) return false;
        WorldClanData data = data(player);
        if (data == null) return false;

        UUID playerUUID = player.getUUID();
        Clan clan = data.getPlayerClan(playerUUID);
        if (clan == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.not_in_clan"));
            return false;
        }
        // An owner who leaves hands ownership to the first other member in getMembers() iteration
        // order. Example: members A (owner), B, C, with A leaving, gives B as the new owner. An
        // owner with no other member is refused.
        if (clan.isOwner(playerUUID)) {
            UUID newOwner = null;
            for (UUID memberUUID : clan.getMembers()) {
                if (!memberUUID.equals(playerUUID)) {
                    newOwner = memberUUID;
                    break;
                }
            }
            if (newOwner == null) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.owner_cannot_leave_alone"));
                return false;
            }
            // The member is removed before setOwner, then data.removeMember runs. markDirty
            // follows because setOwner changes the Clan directly. On this path only the new owner
            // is told, and only if online.
            clan.removeMember(playerUUID);
            clan.setOwner(newOwner);
            data.removeMember(playerUUID);
            data.markDirty();
            player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.left_ownership_transferred"));
            ServerPlayer newOwnerPlayer = findPlayerByUUID(player, newOwner);
            if (newOwnerPlayer != null) {
                newOwnerPlayer.sendSystemMessage(Component.translatable(
                        "message.sealedsouls.clan.you_are_now_owner", clan.getName()));
            }
            return true;
        }
        // On the non-owner path, the leaver is removed before the broadcast, so only the remaining
        // online members get member_left_broadcast.
        clan.removeMember(playerUUID);
        data.removeMember(playerUUID);
        player.sendSystemMessage(Component.translatable("message.sealedsouls.clan.left", clan.getName()));
        for (UUID memberUUID : clan.getMembers()) {
            ServerPlayer member = findPlayerByUUID(player, memberUUID);
            if (member != null) {
                member.sendSystemMessage(Component.translatable(
                        "message.sealedsouls.clan.member_left_broadcast", player.getName()));
            }
        }
        return true;
    }

    // =========================================================================
    // Allies / queries
    // =========================================================================

    /**
     * Two entities are allies if they are the same entity, players in the same
     * clan, a player and a pet it owns, or pets whose owners are the same player
     * or in the same clan. {@code anyLevel} is the level to read clan data from.
     */
    public static boolean areAllies(LivingEntity entity1, LivingEntity entity2, ServerLevel anyLevel) {
        if (entity1 == null || entity2 == null) return false;
        // The same reference counts as allied before any clan data is read, so it holds even when
        // data is missing.
        if (entity1 == entity2) return true;

        WorldClanData data = WorldDataManager.getClanData(anyLevel);
        if (data == null) return false;

        // Two players are allied only if both are in clans with equal names. Two clanless players
        // are never allies, and pets play no part in this case.
        if (entity1 instanceof Player p1 && entity2 instanceof Player p2) {
            Clan c1 = data.getPlayerClan(p1.getUUID());
            Clan c2 = data.getPlayerClan(p2.getUUID());
            return c1 != null && c2 != null && c1.getName().equals(c2.getName());
        }

        // A player and their own tamed animal are allied in either argument order, compared by
        // owner UUID.
        if (entity1 instanceof Player p && isOwnedBy(entity2, p)) return true;
        if (entity2 instanceof Player p && isOwnedBy(entity1, p)) return true;

        // Pets count only when getOwner resolves to a Player. A player and a clanmate's pet fall
        // through to false, because getTamedOwner returns null for the player itself.
        Player o1 = getTamedOwner(entity1);
        Player o2 = getTamedOwner(entity2);
        if (o1 != null && o2 != null) {
            Clan c1 = data.getPlayerClan(o1.getUUID());
            Clan c2 = data.getPlayerClan(o2.getUUID());
            // Pets of the same owner are allied even when that owner is in no clan. Example: a
            // wolf owned by A and a cat owned by B, with A and B both in clan "X", gives true.
            if (o1.getUUID().equals(o2.getUUID())) return true;
            return c1 != null && c2 != null && c1.getName().equals(c2.getName());
        }
        return false;
    }

    private static boolean isOwnedBy(LivingEntity entity, Player player) {
        // The UUID comparison means an owner entity that differs by reference but has the same
        // UUID still counts.
        return entity instanceof TamableAnimal tamable
                && tamable.getOwner() != null
                && tamable.getOwner().getUUID().equals(player.getUUID());
    }

    private static Player getTamedOwner(LivingEntity entity) {
        // An owner that is not a Player, or a null owner, gives null, which rules the pet out of
        // the pet-to-pet check.
        if (entity instanceof TamableAnimal tamable && tamable.getOwner() instanceof Player player) {
            return player;
        }
        return null;
    }

    // =========================================================================
    // Internals
    // =========================================================================

    /**
     * Returns the first clan whose invite list contains {@code playerUUID},
     * or null if there is none.
     */
    private static Clan findFirstInvite(WorldClanData data, UUID playerUUID) {
        // Clans are scanned in the iteration order of the map from getClans(), so which invite
        // counts as "first" depends on that map.
        for (Clan clan : data.getClans().values()) {
            if (clan.isInvited(playerUUID)) return clan;
        }
        return null;
    }

    private static ServerPlayer findPlayer(Player context, String name) {
        MinecraftServer server = serverOf(context);
        if (server == null) return null;
        // This is a linear scan over online players, and the first case-insensitive name match
        // wins.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private static ServerPlayer findPlayerByUUID(Player context, UUID uuid) {
        MinecraftServer server = serverOf(context);
        if (server == null) return null;
        // Offline UUIDs give null, which every caller treats as "not online" and skips or shows as
        // offline or unknown.
        return server.getPlayerList().getPlayer(uuid);
    }

    private static MinecraftServer serverOf(Player context) {
        // The player's own server level gives the server directly. Otherwise it falls back to
        // NeoForge's current server, and a null result makes both lookups above return null.
        if (context.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer();
        }
        return ServerLifecycleHooks.getCurrentServer();
    }

    // =========================================================================
    // Reads
    // =========================================================================

    public static void showClanInfo(Player player) {
        if (player == null) return;
        WorldClanData data = data(player);
        if (data == null) return;

        UUID playerUUID = player.getUUID();
        Clan clan = data.getPlayerClan(playerUUID);
        if (clan == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.not_in_clan"));
            return;
        }

        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.divider"));
        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.header_clan_name",
                clan.getName()));
        // The owner's name is shown only if the owner is online. Otherwise the 'offline' text
        // appears, because names are known only for connected players.
        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.owner_line",
                findPlayerByUUID(player, clan.getOwner()) != null
                        ? findPlayerByUUID(player, clan.getOwner()).getName().getString()
                        : Component.translatable("command.sealedsouls.clan.offline").getString()));
        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.members_header",
                clan.getMemberCount()));

        // Each member line holds a name (or 'unknown' when offline), an online or offline status,
        // and an owner tag that is empty for non-owners. Translated parts are turned into plain
        // strings with getString before being passed as arguments.
        for (UUID memberUUID : clan.getMembers()) {
            ServerPlayer member = findPlayerByUUID(player, memberUUID);
            String status = member != null
                    ? Component.translatable("command.sealedsouls.clan.online").getString()
                    : Component.translatable("command.sealedsouls.clan.offline_c").getString();
            String isOwner = clan.isOwner(memberUUID)
                    ? Component.translatable("command.sealedsouls.clan.owner_tag").getString()
                    : "";
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.member_line",
                    member != null
                            ? member.getName().getString()
                            : Component.translatable("command.sealedsouls.clan.unknown").getString(),
                    status, isOwner));
        }

        // The header appears whenever invites exist, but offline invitees are skipped. So the
        // header can appear with no lines under it.
        if (!clan.getInvitedPlayers().isEmpty()) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.invited_header"));
            for (UUID invitedUUID : clan.getInvitedPlayers()) {
                ServerPlayer invited = findPlayerByUUID(player, invitedUUID);
                if (invited != null) {
                    player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.invited_line",
                            invited.getName()));
                }
            }
        }
        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.divider"));
    }

    public static void listAllClans(Player player) {
        if (player == null) return;
        WorldClanData data = data(player);
        if (data == null) return;

        // The collection is a view of the clan map; its size fills the header count.
        Collection<Clan> clans = data.getClans().values();
        if (clans.isEmpty()) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.no_clans"));
            return;
        }

        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.all_clans_header",
                clans.size()));
        player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.separator"));

        for (Clan clan : clans) {
            // As in showClanInfo, the owner's name is known only while the owner is online;
            // otherwise 'unknown' is shown.
            ServerPlayer ownerPlayer = findPlayerByUUID(player, clan.getOwner());
            String ownerName = ownerPlayer != null
                    ? ownerPlayer.getName().getString()
                    : Component.translatable("command.sealedsouls.clan.unknown").getString();
            player.sendSystemMessage(Component.translatable("command.sealedsouls.clan.clan_entry",
                    clan.getName(), ownerName, clan.getMemberCount()));
        }
    }
}
