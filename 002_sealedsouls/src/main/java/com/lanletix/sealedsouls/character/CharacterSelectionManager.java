/*
 * Handles a server-side request to switch a player's character. selectCharacter checks the id
 * against CharacterRegistry and charges one Soul Sphere when replacing an existing pick, using the
 * slot found by findSoulSphere. It then resets the old character's state, stores and saves the new
 * id, reapplies stats and broadcasts the choice to all online players. The reset runs before the
 * new id is stored, and stats are applied after it.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.network.SyncCharacterPacket;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CharacterSelectionManager {

    /**
     * Returns true only when the switch completes. Every false path messages the player, except a
     * missing data record, which fails silently.
     */
    public static boolean selectCharacter(ServerPlayer player, String characterId) {
        Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null || !CharacterRegistry.isSelectable(characterId)) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.character.not_found"));
            return false;
        }

        PlayerCharacterData data = PlayerCharacterData.get(player);
        if (data == null) {
            return false;
        }
        String current = data.getSelectedCharacter();
        // A null or empty selection counts as no character, so the first pick skips the sphere
        // cost.
        boolean hasCharacterAlready = current != null && !current.isEmpty();

        // A change from an existing selection must be paid for with one Soul Sphere. First-time picks are free.
        if (hasCharacterAlready) {
            // The match ignores case, so re-picking the current id with different capitals is
            // rejected before any sphere is taken.
            if (current.equalsIgnoreCase(characterId)) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.character.already_selected"));
                return false;
            }
            int sphereSlot = findSoulSphere(player);
            if (sphereSlot < 0) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.character.need_soul_sphere"));
                return false;
            }
            // One item is removed from the found stack. The rest of that stack stays in its slot.
            player.getInventory().getItem(sphereSlot).shrink(1);
        }

        // Wipe the outgoing character's abilities, summons and motion before it is replaced, so none carry over.
        CharacterStateReset.onCharacterChanged(player);

        data.setSelectedCharacter(characterId);
        data.save();

        // This runs after the new id is stored, so the stats are based on the new selection.
        StatApplier.applyStats(player);

        // The same packet goes to every online player, including the selecting player, so each
        // client learns this player's pick.
        SyncCharacterPacket packet = new SyncCharacterPacket(player.getUUID(), characterId);
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(other, packet, new CustomPacketPayload[0]);
        }

        player.sendSystemMessage(Component.translatable("message.sealedsouls.character.selected", character.getName()));
        return true;
    }

    // Returns the first main-inventory slot holding a Soul Sphere, or -1.
    private static int findSoulSphere(ServerPlayer player) {
        // Only the main inventory list is searched. Armor and offhand slots are never checked.
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.getItem() instanceof SoulSphereItem) {
                return i;
            }
        }
        return -1;
    }
}
