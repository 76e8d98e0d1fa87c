/*
 * Replaces other players' name tags with a coloured symbol followed by their name, based on the
 * character ID the client has stored for each player's UUID. The render-name-tag event calls the
 * handler. The handler looks up the ID, requires it to exist in the character registry, and then
 * maps it to a symbol and a formatting code through two switch helpers. IDs the helpers do not
 * list fall back to a grey star.
 */
package com.lanletix.sealedsouls.client.render;

import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.client.ClientCharacterData;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/**
 * Registered for the client side only, so the handler never runs on a dedicated server.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class CharacterIconRenderer {

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        // Prevent crashes by wrapping in try-catch
        try {
            // Non-player entities keep their normal tags.
            if (!(event.getEntity() instanceof Player player)) {
                return;
            }

            Minecraft mc = Minecraft.getInstance();
            // The local player's own tag is left unchanged.
            if (player == mc.player) {
                return; // Don't show for ourselves
            }

            // Get character ID safely
            String characterId = ClientCharacterData.getCharacter(player.getUUID());
            if (characterId == null || characterId.isEmpty()) {
                return;
            }

            // Get character safely
            com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
            // An ID with no registry entry leaves the tag untouched, so an unknown or stale ID
            // shows nothing rather than the default star.
            if (character == null) {
                return;
            }

            // Get character-specific symbol (simple emoji/character)
            String symbol = getCharacterSymbol(characterId);
            // The new text is the colour code, the symbol, a space, the "§r" reset so the name
            // itself is drawn unstyled, and then the plain name; "frostfury" gives "§b❄️ §rName".
            String color = getCharacterColor(characterId);

            // Just modify the name text
            event.setContent(Component.literal(color + symbol + " §r" + player.getName().getString()));
        } catch (Exception e) {
            // Silently fail to prevent crashes
        }
    }

    /**
     * Matching here ignores case, although the client data and registry lookups above use the ID
     * exactly as stored.
     */
    private static String getCharacterSymbol(String id) {
        return switch (id.toLowerCase()) {
            case "moonpriest" -> "🌙";
            case "frostfury" -> "❄️";
            case "nightshade" -> "🌑";
            case "livingstream" -> "💧";
            case "nucleareaper" -> "☢️";
            case "nightwhisper" -> "👻";
            case "rotlord" -> "💀";
            case "windwing" -> "🌪️";
            case "dreadknight" -> "⛓️";
            case "lifebloom" -> "🌸";
            default -> "⭐";
        };
    }

    /**
     * Values are Minecraft section-sign formatting codes; two different IDs share "§4".
     */
    private static String getCharacterColor(String id) {
        return switch (id.toLowerCase()) {
            case "moonpriest" -> "§a";
            case "frostfury" -> "§b";
            case "nightshade" -> "§5";
            case "livingstream" -> "§3";
            case "nucleareaper" -> "§c";
            case "nightwhisper" -> "§4";
            case "rotlord" -> "§2";
            case "windwing" -> "§e";
            case "dreadknight" -> "§4";
            case "lifebloom" -> "§d";
            default -> "§7";
        };
    }
}
