package com.lanletix.sealedsouls.team;

import com.lanletix.sealedsouls.SealedSouls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Gerencia times de jogadores via operações CRUD.
 * Convites são tratados por listas em memória.
 */
public class TeamManager {

    // Map de nome do time -> Team
    private static final Map<String, Team> TEAMS = new HashMap<>();

    // Map de UUID do jogador -> nome do time (índice reverso)
    private static final Map<UUID, String> PLAYER_TEAMS = new HashMap<>();

    // Map de UUID do jogador -> lista de UUIDs que convidaram
    private static final Map<UUID, List<UUID>> TEAM_INVITES = new HashMap<>();

    // ==================== Cleanup ====================

    /**
     * Remove convites pendentes ao logout.
     */
    public static void onPlayerLoggedOut(UUID playerUUID) {
        // Only the player's own invite queue is dropped. Any team that invited them still lists
        // their UUID as invited.
        TEAM_INVITES.remove(playerUUID);
    }

    // ==================== CRUD de Times ====================

    /**
     * Cria um novo time.
     *
     * @param owner O jogador que está criando o time.
     * @param name Nome do time.
     * @return true se a criação foi bem-sucedida.
     */
    public static boolean createTeam(Player owner, String name) {
        // A null player makes every operation return false without sending a message.
        if (owner == null) return false;

        UUID ownerUUID = owner.getUUID();

        // Verifica se o jogador já está em um time
        if (PLAYER_TEAMS.containsKey(ownerUUID)) {
            owner.sendSystemMessage(Component.translatable("message.sealedsouls.team.already_in_team"));
            return false;
        }

        // Verifica se o nome já existe
        if (TEAMS.containsKey(name)) {
            owner.sendSystemMessage(Component.translatable("message.sealedsouls.team.name_taken"));
            return false;
        }

        // Cria o time
        Team team = new Team(name, ownerUUID);
        // Team names are exact, case-sensitive map keys. TEAMS and PLAYER_TEAMS are updated
        // together so the reverse index never points at a missing name.
        TEAMS.put(name, team);
        PLAYER_TEAMS.put(ownerUUID, name);

        owner.sendSystemMessage(Component.translatable("message.sealedsouls.team.created", name));
        SealedSouls.LOGGER.info("Team created: {} by {}", name, owner.getName().getString());

        return true;
    }

    /**
     * Deleta um time (apenas dono ou OP).
     *
     * @param player O jogador que está deletando o time.
     * @param name Nome do time.
     * @return true se a deleção foi bem-sucedida.
     */
    public static boolean deleteTeam(Player player, String name) {
        if (player == null) return false;

        UUID playerUUID = player.getUUID();
        Team team = TEAMS.get(name);

        if (team == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.team_not_found"));
            return false;
        }

        // Verifica permissões: deve ser o dono ou OP
        if (!team.isOwner(playerUUID) && !player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.only_owner_or_op_can_delete"));
            return false;
        }

        // Remove todos os membros do índice
        for (UUID memberUUID : team.getMembers()) {
            // Index entries are cleared before the team is removed. Invites sent by its members
            // stay queued and later resolve to invite_expired, because their inviters no longer
            // map to a team.
            PLAYER_TEAMS.remove(memberUUID);
        }

        // Remove o time
        TEAMS.remove(name);

        player.sendSystemMessage(Component.translatable("message.sealedsouls.team.deleted", name));
        SealedSouls.LOGGER.info("Team deleted: {} by {}", name, player.getName().getString());

        return true;
    }

    // ==================== Sistema de Convites ====================

    /**
     * Convida um jogador para o time.
     *
     * @param inviter Jogador enviando o convite.
     * @param targetName Nome do jogador a ser convidado.
     * @return true se o convite foi enviado.
     */
    public static boolean invitePlayer(Player inviter, String targetName) {
        if (inviter == null) return false;

        UUID inviterUUID = inviter.getUUID();

        // Encontra o jogador
        ServerPlayer target = findPlayer(targetName);
        if (target == null) {
            inviter.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_not_found"));
            return false;
        }

        UUID targetUUID = target.getUUID();

        // Verifica se o convidador está em um time
        String teamName = PLAYER_TEAMS.get(inviterUUID);
        if (teamName == null) {
            inviter.sendSystemMessage(Component.translatable("command.sealedsouls.team.not_in_team"));
            return false;
        }

        Team team = TEAMS.get(teamName);
        // The index points to a team that no longer exists, so the call fails with no message.
        if (team == null) return false;

        // Verifica se o alvo já está em um time
        if (PLAYER_TEAMS.containsKey(targetUUID)) {
            inviter.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_already_in_team"));
            return false;
        }

        // Adiciona o convite
        team.addInvite(targetUUID);
        // Invites live in two places: the team's invited set and this per-target FIFO queue of
        // inviter UUIDs. Inviting the same player twice adds a second queue entry.
        TEAM_INVITES.computeIfAbsent(targetUUID, k -> new ArrayList<>()).add(inviterUUID);

        // Notifica o alvo
        target.sendSystemMessage(Component.translatable("message.sealedsouls.team.invite_received",
                inviter.getName(), teamName));

        // Confirma o envio do convite
        inviter.sendSystemMessage(Component.translatable("message.sealedsouls.team.invite_sent",
                target.getName()));

        SealedSouls.LOGGER.info("{} invited {} to team {}",
                inviter.getName().getString(), target.getName().getString(), teamName);

        return true;
    }

    /**
     * Aceita o convite de time mais antigo.
     *
     * @param player O jogador aceitando o convite.
     * @return true se o convite foi aceito.
     */
    public static boolean acceptInvite(Player player) {
        if (player == null) return false;

        UUID playerUUID = player.getUUID();

        if (PLAYER_TEAMS.containsKey(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.already_in_team"));
            return false;
        }

        // Obtém os convites pendentes
        List<UUID> invites = TEAM_INVITES.get(playerUUID);
        if (invites == null || invites.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.no_invites"));
            return false;
        }

        // Obtém o convite mais antigo
        UUID inviterUUID = invites.remove(0);

        // The queue stores the inviter, not the team. The team is looked up from wherever the
        // inviter is now, so an inviter who left or whose team was deleted makes the invite
        // expire.
        String teamName = PLAYER_TEAMS.get(inviterUUID);
        if (teamName == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.invite_expired"));
            return false;
        }

        Team team = TEAMS.get(teamName);
        if (team == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.team_no_longer_exists"));
            return false;
        }

        // This also catches an inviter who has since moved to another team, since that team never
        // invited this player.
        if (!team.getInvitedPlayers().contains(playerUUID)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.invite_expired"));
            return false;
        }

        // Adiciona o jogador ao time
        team.addMember(playerUUID);
        // The member set and the index change together. Other invites left in this player's queue
        // fail later because the player is now in a team.
        PLAYER_TEAMS.put(playerUUID, teamName);

        // Remove o convite
        team.removeInvite(playerUUID);

        player.sendSystemMessage(Component.translatable("message.sealedsouls.team.joined", teamName));

        // Notifica os membros do time
        for (UUID memberUUID : team.getMembers()) {
            // The joining player is skipped. Offline members get no notice.
            if (!memberUUID.equals(playerUUID)) {
                ServerPlayer member = findPlayerByUUID(memberUUID);
                if (member != null) {
                    member.sendSystemMessage(Component.translatable("message.sealedsouls.team.member_joined_broadcast",
                            player.getName()));
                }
            }
        }

        SealedSouls.LOGGER.info("{} joined team {}", player.getName().getString(), teamName);

        return true;
    }

    /**
     * Recusa o convite de time mais antigo.
     *
     * @param player O jogador recusando o convite.
     * @return true se o convite foi recusado.
     */
    public static boolean declineInvite(Player player) {
        if (player == null) return false;

        UUID playerUUID = player.getUUID();

        // Obtém os convites pendentes
        List<UUID> invites = TEAM_INVITES.get(playerUUID);
        if (invites == null || invites.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.no_invites"));
            return false;
        }

        // Remove o convite
        UUID inviterUUID = invites.remove(0);

        // Remove o convite do time
        String teamName = PLAYER_TEAMS.get(inviterUUID);
        // If the inviter no longer maps to a team, only the queue entry is dropped. Declining does
        // not require the player to be teamless.
        if (teamName != null) {
            Team team = TEAMS.get(teamName);
            if (team != null) {
                team.removeInvite(playerUUID);
            }
        }

        player.sendSystemMessage(Component.translatable("message.sealedsouls.team.invite_declined"));

        return true;
    }

    // ==================== Gerenciamento de Membros ====================

    /**
     * Expulsa um jogador do time (apenas dono ou OP).
     *
     * @param kicker O jogador expulsando.
     * @param targetName Nome do jogador a ser expulso.
     * @return true se a expulsão foi bem-sucedida.
     */
    public static boolean kickPlayer(Player kicker, String targetName) {
        if (kicker == null) return false;

        UUID kickerUUID = kicker.getUUID();

        // Obtém o time do expulsor
        String teamName = PLAYER_TEAMS.get(kickerUUID);
        if (teamName == null) {
            kicker.sendSystemMessage(Component.translatable("command.sealedsouls.team.not_in_team"));
            return false;
        }

        // The team is always the kicker's own, so even an operator can only kick from the team
        // they belong to.
        Team team = TEAMS.get(teamName);
        if (team == null) return false;

        // Verifica se é o dono ou OP
        if (!team.isOwner(kickerUUID) && !kicker.hasPermissions(2)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.team.only_owner_can_kick"));
            return false;
        }

        // Encontra o alvo
        ServerPlayer target = findPlayer(targetName);
        // The target must be online, since findPlayer only scans connected players.
        if (target == null) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_not_found"));
            return false;
        }

        UUID targetUUID = target.getUUID();

        // Verifica se o alvo está no mesmo time
        if (!team.isMember(targetUUID)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_not_in_your_team"));
            return false;
        }

        // Não pode expulsar o dono (mesmo por OP)
        if (team.isOwner(targetUUID)) {
            kicker.sendSystemMessage(Component.translatable("message.sealedsouls.team.cannot_kick_owner"));
            return false;
        }

        // Expulsa o jogador
        team.removeMember(targetUUID);
        // The member is removed before the broadcast, so the loop below never reaches the target.
        PLAYER_TEAMS.remove(targetUUID);

        target.sendSystemMessage(Component.translatable("message.sealedsouls.team.you_were_kicked", teamName));
        kicker.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_kicked", target.getName()));

        // Notifica os outros membros
        for (UUID memberUUID : team.getMembers()) {
            if (!memberUUID.equals(kickerUUID) && !memberUUID.equals(targetUUID)) {
                ServerPlayer member = findPlayerByUUID(memberUUID);
                if (member != null) {
                    member.sendSystemMessage(Component.translatable("message.sealedsouls.team.player_kicked_broadcast",
                            target.getName()));
                }
            }
        }

        return true;
    }

    /**
     * Deixa o time atual.
     *
     * @param player O jogador deixando o time.
     * @return true se saiu com sucesso.
     */
    public static boolean leaveTeam(Player player) {
        if (player == null) return false;

        UUID playerUUID = player.getUUID();

        // Obtém o time
        String teamName = PLAYER_TEAMS.get(playerUUID);
        if (teamName == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.not_in_team"));
            return false;
        }

        Team team = TEAMS.get(teamName);
        if (team == null) {
            // A dangling index entry is repaired here, but the call still reports failure.
            PLAYER_TEAMS.remove(playerUUID);
            return false;
        }

        // Se o jogador é o dono, precisa transferir a propriedade ou deletar o time
        if (team.isOwner(playerUUID)) {
            // Encontra um novo dono (primeiro membro que não seja o atual dono)
            UUID newOwner = null;
            // The new owner is the first other member in getMembers() iteration order. If there is
            // none, the team is deleted.
            for (UUID memberUUID : team.getMembers()) {
                if (!memberUUID.equals(playerUUID)) {
                    newOwner = memberUUID;
                    break;
                }
            }

            if (newOwner != null) {
                // Transfere a propriedade - reconstruindo manualmente
                team.removeMember(playerUUID);
                PLAYER_TEAMS.remove(playerUUID);

                // Recria o time com o novo dono preservando os membros e convites
                Team newTeam = new Team(teamName, newOwner);
                for (UUID memberUUID : team.getMembers()) {
                    newTeam.addMember(memberUUID);
                    // The name is unchanged, so this writes the same index value again. It keeps
                    // every remaining member pointing at the rebuilt team.
                    PLAYER_TEAMS.put(memberUUID, newTeam.getName());
                }
                for (UUID invitedUUID : team.getInvitedPlayers()) {
                    newTeam.addInvite(invitedUUID);
                }

                // Remove o time antigo e adiciona o novo
                TEAMS.remove(teamName);
                // Ownership moves by rebuilding the Team under the same name, replacing the old
                // object. Callers that fetched a Team earlier keep the old object, with the old
                // owner.
                TEAMS.put(newTeam.getName(), newTeam);

                player.sendSystemMessage(Component.translatable("message.sealedsouls.team.left_ownership_transferred"));
                return true;
            } else {
                // Deleta o time inteiro
                TEAMS.remove(teamName);
                // Only the owner is left in the index here, since no other member exists. The
                // team's pending invites fail when accepted.
                PLAYER_TEAMS.remove(playerUUID);

                player.sendSystemMessage(Component.translatable("message.sealedsouls.team.left_and_deleted"));
                return true;
            }
        } else {
            // Remove o jogador do time
            team.removeMember(playerUUID);
            PLAYER_TEAMS.remove(playerUUID);

            player.sendSystemMessage(Component.translatable("message.sealedsouls.team.left", teamName));

            // Notifica os outros membros
            for (UUID memberUUID : team.getMembers()) {
                // The leaver was already removed, so the leaver is not in this loop.
                ServerPlayer member = findPlayerByUUID(memberUUID);
                if (member != null) {
                    member.sendSystemMessage(Component.translatable("message.sealedsouls.team.member_left_broadcast",
                            player.getName()));
                }
            }

            return true;
        }
    }

    // ==================== Consultas ====================

    /**
     * Verifica se duas entidades pertencem à mesma invocação/time.
     *
     * @param entity1 Primeira entidade.
     * @param entity2 Segunda entidade.
     * @return true se as duas forem aliadas do mesmo time.
     */
    public static boolean areAllies(LivingEntity entity1, LivingEntity entity2) {
        if (entity1 == null || entity2 == null) return false;

        // An entity is always its own ally.
        if (entity1 == entity2) return true;

        // Se ambos são jogadores
        if (entity1 instanceof Player player1 && entity2 instanceof Player player2) {
            // Players are matched by team name, and two players with no team are not allies. A pet
            // and a teammate of its owner are also not allies, because ownership is not chained
            // through teams.
            Team team1 = getPlayerTeam(player1.getUUID());
            Team team2 = getPlayerTeam(player2.getUUID());

            // Both sides must resolve to an existing team.
            return team1 != null && team2 != null && team1.getName().equals(team2.getName());
        }

        // Se um jogador e uma invocação
        if (entity1 instanceof Player player && isSummoned(entity2, player)) {
            return true;
        }

        if (entity2 instanceof Player player && isSummoned(entity1, player)) {
            return true;
        }

        // Se ambas são invocações do mesmo jogador
        Player owner1 = getOwner(entity1);
        Player owner2 = getOwner(entity2);

        return owner1 != null && owner2 != null && owner1.getUUID().equals(owner2.getUUID());
    }

    /**
     * Verifica se uma entidade é uma invocação do jogador.
     *
     * @param entity A entidade a ser verificada.
     * @param player Possível dono.
     * @return true se a entidade for parte da invocação do jogador.
     */
    public static boolean isSummoned(LivingEntity entity, Player player) {
        if (entity == null || player == null) return false;

        if (entity instanceof TamableAnimal tamable) {
            // The owner is compared by UUID, so a different Player instance for the same player
            // still matches. If getOwner gives null, the pet counts as not summoned.
            return tamable.getOwner() != null &&
                   tamable.getOwner().getUUID().equals(player.getUUID());
        }

        return false;
    }

    /**
     * Obtém o jogador dono de uma entidade invocada.
     *
     * @param entity A entidade invocada.
     * @return O jogador dono, ou null.
     */
    public static Player getOwner(LivingEntity entity) {
        if (entity == null) return null;

        if (entity instanceof TamableAnimal tamable) {
            if (tamable.getOwner() instanceof Player player) {
                return player;
            }
        }

        return null;
    }

    /**
     * Obtém o time de um jogador.
     *
     * @param playerUUID UUID do jogador.
     * @return O time, ou null se não estiver em um time.
     */
    public static Team getPlayerTeam(UUID playerUUID) {
        String teamName = PLAYER_TEAMS.get(playerUUID);
        return teamName != null ? TEAMS.get(teamName) : null;
    }

    /**
     * Obtém o nome do time de um jogador.
     *
     * @param playerUUID UUID do jogador.
     * @return O nome do time, ou null.
     */
    public static String getPlayerTeamName(UUID playerUUID) {
        return PLAYER_TEAMS.get(playerUUID);
    }

    /**
     * Obtém um time pelo nome.
     *
     * @param name Nome do time.
     * @return O time, ou null.
     */
    public static Team getTeam(String name) {
        return TEAMS.get(name);
    }

    /**
     * Obtém todos os times.
     *
     * @return Uma cópia do map de todos os times.
     */
    public static Map<String, Team> getAllTeams() {
        // The copy is shallow, so the Team objects are shared with the live map.
        return new HashMap<>(TEAMS);
    }

    // ==================== Utilitários ====================

    /**
     * Encontra um jogador pelo nome.
     */
    private static ServerPlayer findPlayer(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The name match ignores case, and the first online player in list order wins.
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Encontra um jogador pelo UUID.
     */
    private static ServerPlayer findPlayerByUUID(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        // This returns null for players who are offline or when no server is running. Callers
        // treat null as offline.
        return server.getPlayerList().getPlayer(uuid);
    }

    /**
     * Exibe informações do time para um jogador.
     */
    public static void showTeamInfo(Player player) {
        if (player == null) return;

        UUID playerUUID = player.getUUID();
        String teamName = PLAYER_TEAMS.get(playerUUID);

        if (teamName == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.not_in_team"));
            return;
        }

        Team team = TEAMS.get(teamName);
        if (team == null) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.team_not_found"));
            return;
        }

        player.sendSystemMessage(Component.translatable("command.sealedsouls.team.divider"));
        player.sendSystemMessage(Component.translatable("command.sealedsouls.team.header_team_name", team.getName()));
        // If the owner is offline, a placeholder is shown instead of a name.
        String ownerName = findPlayerByUUID(team.getOwner()) != null
                ? findPlayerByUUID(team.getOwner()).getName().getString()
                : Component.translatable("command.sealedsouls.team.offline").getString();
        player.sendSystemMessage(Component.translatable("command.sealedsouls.team.owner_line", ownerName));
        player.sendSystemMessage(Component.translatable("command.sealedsouls.team.members_header", team.getMemberCount()));

        for (UUID memberUUID : team.getMembers()) {
            ServerPlayer member = findPlayerByUUID(memberUUID);
            String status = member != null
                    ? Component.translatable("command.sealedsouls.team.online").getString()
                    : Component.translatable("command.sealedsouls.team.offline_c").getString();
            String isOwner = team.isOwner(memberUUID)
                    ? Component.translatable("command.sealedsouls.team.owner_tag").getString()
                    : "";
            // Names are only resolved for online players, so offline members show as unknown.
            String memberName = member != null ? member.getName().getString() : Component.translatable("command.sealedsouls.team.unknown").getString();
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.member_line",
                    memberName, status, isOwner));
        }

        if (!team.getInvitedPlayers().isEmpty()) {
            player.sendSystemMessage(Component.translatable("command.sealedsouls.team.invited_header"));
            for (UUID invitedUUID : team.getInvitedPlayers()) {
                ServerPlayer invited = findPlayerByUUID(invitedUUID);
                // Offline invitees are left out, so the header can be followed by no lines.
                if (invited != null) {
                    player.sendSystemMessage(Component.translatable("command.sealedsouls.team.invited_line", invited.getName()));
                }
            }
        }

        player.sendSystemMessage(Component.translatable("command.sealedsouls.team.divider"));
    }
}
