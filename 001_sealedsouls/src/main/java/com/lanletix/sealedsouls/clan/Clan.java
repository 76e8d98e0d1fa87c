/*
 * Holds one clan's name, owner, member set and pending invites, and converts it to and from an NBT
 * CompoundTag. The constructor, and therefore load, always puts the owner into the member set.
 * addMember also clears that player's invite, so accepting an invite takes one call. Readers only
 * get unmodifiable views of the sets, so every change goes through the add and remove methods.
 */
package com.lanletix.sealedsouls.clan;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * A clan: a named group of players with one owner, its members and pending invites.
 * Saved inside {@link com.lanletix.sealedsouls.data.WorldClanData}.
 */
public class Clan {
    private final String name;
    /**
     * Not final because setOwner replaces it; the name, by contrast, is fixed for the clan's life.
     */
    private UUID owner;
    private final Set<UUID> members = new HashSet<>();
    private final Set<UUID> invitedPlayers = new HashSet<>();

    public Clan(String name, UUID owner) {
        this.name = name;
        this.owner = owner;
        this.members.add(owner);
    }

    public String getName() {
        return name;
    }

    public UUID getOwner() {
        return owner;
    }

    /** Hands the clan to another member (the owner left). */
    public void setOwner(UUID owner) {
        // Only the owner field changes; members is left as is, so the new owner counts as a member
        // only if it was added before.
        this.owner = owner;
    }

    public Set<UUID> getMembers() {
        // A read-only view over the live set: it shows later additions and removals, and any
        // attempt to modify it throws.
        return Collections.unmodifiableSet(members);
    }

    public Set<UUID> getInvitedPlayers() {
        return Collections.unmodifiableSet(invitedPlayers);
    }

    public int getMemberCount() {
        return members.size();
    }

    public void addMember(UUID playerUUID) {
        members.add(playerUUID);
        // Dropping the invite here keeps a player from being both a member and invited.
        invitedPlayers.remove(playerUUID);
    }

    public void removeMember(UUID playerUUID) {
        // Removing the owner's UUID does not clear or change the owner field.
        members.remove(playerUUID);
    }

    public void addInvite(UUID playerUUID) {
        invitedPlayers.add(playerUUID);
    }

    public void removeInvite(UUID playerUUID) {
        invitedPlayers.remove(playerUUID);
    }

    public boolean isMember(UUID playerUUID) {
        return members.contains(playerUUID);
    }

    public boolean isOwner(UUID playerUUID) {
        // equals with a null argument returns false, so a null UUID is never the owner.
        return owner.equals(playerUUID);
    }

    public boolean isInvited(UUID playerUUID) {
        return invitedPlayers.contains(playerUUID);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // These keys must stay identical to the ones load reads.
        tag.putString("Name", name);
        tag.putUUID("Owner", owner);
        tag.put("Members", saveUUIDs(members));
        tag.put("Invited", saveUUIDs(invitedPlayers));
        return tag;
    }

    public static Clan load(CompoundTag tag) {
        // The constructor already puts the owner into members; the loaded list then merges in, and
        // a repeated owner UUID collapses because members is a set.
        Clan clan = new Clan(tag.getString("Name"), tag.getUUID("Owner"));
        // If the key is missing or holds another tag type, getList yields an empty list and the
        // set stays as built.
        loadUUIDs(tag.getList("Members", Tag.TAG_STRING), clan.members);
        loadUUIDs(tag.getList("Invited", Tag.TAG_STRING), clan.invitedPlayers);
        return clan;
    }

    private static ListTag saveUUIDs(Set<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID uuid : uuids) {
            // Each UUID is written in its standard hyphenated text form, which loadUUIDs parses
            // back.
            list.add(StringTag.valueOf(uuid.toString()));
        }
        return list;
    }

    private static void loadUUIDs(ListTag list, Set<UUID> into) {
        for (int i = 0; i < list.size(); i++) {
            // UUID.fromString throws IllegalArgumentException on a malformed entry, which aborts
            // the whole load.
            into.add(UUID.fromString(list.getString(i)));
        }
    }
}
