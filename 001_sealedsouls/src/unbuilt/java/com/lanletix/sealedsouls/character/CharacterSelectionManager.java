/*
 * Handles a server player's choice of character. The first choice is free. Switching to another
 * character removes one Soul Sphere from the main inventory, and choosing the current character
 * again is refused without cost. After a change, the choice is saved, stats are applied again
 * through StatApplier, and a SyncCharacterPacket is sent to every online player.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.network.SyncCharacterPacket;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CharacterSelectionManager {

    public static boolean selectCharacter(ServerPlayer player, String characterId) {

        Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            player.sendSystemMessage(Component.literal("§cПерсонаж не найден."));
            return false;
        }

        PlayerCharacterData data = PlayerCharacterData.get(player);

        // Данные игрока могут быть ещё не загружены
        if (data == null) {
            // Unloaded data fails with no message to the player.
            return false;
        }

        String current = data.getSelectedCharacter();

        // A null or empty selection counts as no character, so no sphere is needed.
        boolean hasCharacterAlready = current != null && !current.isEmpty();

        if (hasCharacterAlready) {

            // Проверка: уже выбран
            if (current.equalsIgnoreCase(characterId)) {
                // The repeat check ignores case, so "Vulcan" and "vulcan" count as the same choice
                // and no sphere is used.
                player.sendSystemMessage(Component.literal("§7Этот персонаж уже выбран."));
                return false;
            }

            // Проверка наличия Soul Sphere
            int sphereSlot = findSoulSphere(player);

            // The sphere is removed before the new choice is saved, and only when a switch
            // actually happens.
            if (sphereSlot < 0) {
                player.sendSystemMessage(
                        Component.literal("§cНужна §dСфера Душ§c, чтобы сменить персонажа!")
                );

                return false;
            }

            // Списываем одну сферу
            player.getInventory().getItem(sphereSlot).shrink(1);
        }

        // Записываем нового персонажа
        data.setSelectedCharacter(characterId);
        // The id is saved exactly as passed, not lowercased; later lookups such as
        // CharacterRegistry lowercase it themselves.
        data.save();

        // Применяем статы
        StatApplier.applyStats(player);

        // Отправляем выбор всем игрокам онлайн
        SyncCharacterPacket packet = new SyncCharacterPacket(player.getUUID(), characterId);
        // The selecting player is in this list too, so the same packet reaches them as well.
        for (ServerPlayer onlinePlayer : player.server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(onlinePlayer, packet);
        }

        player.sendSystemMessage(
                Component.literal("§aПерсонаж выбран: §f" + character.getName())
        );

        return true;
    }

    private static int findSoulSphere(ServerPlayer player) {

        // Only the main inventory list is searched, so a sphere in the offhand or armor slots is
        // not found; the first matching slot wins.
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
