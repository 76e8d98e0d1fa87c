package com.lanletix.sealedsouls.team;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Representa um time de jogadores.
 */
public class Team {
    private final String name;
    private final UUID owner;
    private final Set<UUID> members;
    private final Set<UUID> invitedPlayers;
    private final long createdAt;

    /**
     * Cria um novo time.
     *
     * @param name Nome do time.
     * @param owner UUID do jogador fundador do time.
     */
    public Team(String name, UUID owner) {
        this.name = name;
        this.owner = owner;
        this.members = new HashSet<>();
        this.invitedPlayers = new HashSet<>();
        this.members.add(owner);
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Retorna o nome do time.
     */
    public String getName() {
        return name;
    }

    /**
     * Retorna o UUID do dono do time.
     */
    public UUID getOwner() {
        return owner;
    }

    /**
     * Retorna todos os UUIDs de membros.
     */
    public Set<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    /**
     * Retorna os UUIDs de convidados.
     */
    public Set<UUID> getInvitedPlayers() {
        return Collections.unmodifiableSet(invitedPlayers);
    }

    /**
     * Retorna a contagem de membros.
     */
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Adiciona um membro ao time.
     *
     * @param playerUUID UUID do jogador.
     */
    public void addMember(UUID playerUUID) {
        members.add(playerUUID);
        invitedPlayers.remove(playerUUID);
    }

    /**
     * Remove um membro do time.
     *
     * @param playerUUID UUID do jogador.
     */
    public void removeMember(UUID playerUUID) {
        members.remove(playerUUID);
    }

    /**
     * Convida um jogador para o time.
     *
     * @param playerUUID UUID do jogador convidado.
     */
    public void addInvite(UUID playerUUID) {
        invitedPlayers.add(playerUUID);
    }

    /**
     * Remove um convite.
     *
     * @param playerUUID UUID do jogador.
     */
    public void removeInvite(UUID playerUUID) {
        invitedPlayers.remove(playerUUID);
    }

    /**
     * Verifica se um jogador é membro do time.
     *
     * @param playerUUID UUID do jogador.
     * @return true se o jogador for membro.
     */
    public boolean isMember(UUID playerUUID) {
        return members.contains(playerUUID);
    }

    /**
     * Verifica se um jogador é dono do time.
     *
     * @param playerUUID UUID do jogador.
     * @return true se o jogador for o dono.
     */
    public boolean isOwner(UUID playerUUID) {
        return owner.equals(playerUUID);
    }

    /**
     * Verifica se um jogador foi convidado.
     *
     * @param playerUUID UUID do jogador.
     * @return true se o jogador foi convidado.
     */
    public boolean isInvited(UUID playerUUID) {
        return invitedPlayers.contains(playerUUID);
    }

    /**
     * Verifica se o time não tem nenhum membro.
     *
     * @return true se o time estiver vazio.
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * Verifica se dois jogadores são aliados (mesmo time).
     *
     * @param player1 Primeiro jogador.
     * @param player2 Segundo jogador.
     * @return true se ambos pertencerem ao mesmo time.
     */
    public static boolean areAllies(Player player1, Player player2) {
        if (player1 == null || player2 == null) return false;
        if (player1 == player2) return true;

        Team team1 = TeamManager.getPlayerTeam(player1.getUUID());
        Team team2 = TeamManager.getPlayerTeam(player2.getUUID());

        if (team1 == null || team2 == null) return false;

        return team1.getName().equals(team2.getName());
    }

    /**
     * Converte para String.
     *
     * @return A representação em string do time.
     */
    @Override
    public String toString() {
        return String.format("Team{%s, owner=%s, members=%d}",
                name, owner.toString().substring(0, 8), members.size());
    }
}
