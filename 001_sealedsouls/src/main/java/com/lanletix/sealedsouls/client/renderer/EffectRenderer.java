/*
 * Client-only name tag hook that, for players other than the local one, appends a line listing
 * their active effects from ClientCharacterData, each coloured by effect id and followed by its
 * count.
 */
package com.lanletix.sealedsouls.client.renderer;

import com.lanletix.sealedsouls.client.ClientCharacterData;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class EffectRenderer {

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        Minecraft mc = Minecraft.getInstance();
        // The local player's own tag is left unchanged.
        if (player == mc.player) return;

        Map<String, Integer> effects = ClientCharacterData.getAllEffects(player.getUUID());
        if (effects.isEmpty()) return;

        // Append effect info below the name tag
        StringBuilder effectText = new StringBuilder();
        for (Map.Entry<String, Integer> entry : effects.entrySet()) {
            // Entries with a count of zero or less are skipped; if every entry is skipped, the tag
            // is left unchanged.
            if (entry.getValue() > 0) {
                if (effectText.length() > 0) effectText.append(" ");
                // For example, fear with 2 gives "§4fear §7x2": the effect name in dark red, then
                // its count in gray.
                effectText.append(getEffectColor(entry.getKey())).append(entry.getKey()).append(" §7x").append(entry.getValue());
            }
        }
        if (effectText.length() == 0) return;

        String text = effectText.toString();
        // The newline puts the effects on a second line beneath the existing name.
        event.setContent(event.getContent().copy().append(Component.literal("\n" + text)));
    }

    private static String getEffectColor(String effectId) {
        return switch (effectId) {
            case "radiation" -> "§5";
            case "fear" -> "§4";
            case "frost" -> "§b";
            case "blessing" -> "§a";
            // Unrecognised effect ids fall back to gray.
            default -> "§7";
        };
    }
}
