/*
 * Maps each character id to a vanilla item used as its icon. The table is filled once, when the
 * class loads, and never changes afterward.
 */
package com.lanletix.sealedsouls.character;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Иконки персонажей (Minecraft предметы)
 */
public class CharacterIcons {
    
    private static final Map<String, Item> ICONS = new HashMap<>();
    
    static {
        ICONS.put("moonpriest", Items.GLOWSTONE_DUST);
        ICONS.put("frostfury", Items.BLUE_ICE);
        ICONS.put("corpselord", Items.ZOMBIE_SPAWN_EGG);
        ICONS.put("nightwhisper", Items.NETHERITE_SCRAP);
        ICONS.put("dreadknight", Items.WITHER_ROSE);
        ICONS.put("lifebloom", Items.SPORE_BLOSSOM);
        ICONS.put("windwing", Items.FEATHER);
        ICONS.put("vulcan", Items.MAGMA_BLOCK);
        ICONS.put("thunderlord", Items.LIGHTNING_ROD);
        ICONS.put("ironinquisitor", Items.IRON_CHESTPLATE);
    }
    
    /**
     * Получить иконку для персонажа
     */
    public static Item getIcon(String characterId) {
        // The lookup is case-sensitive, unlike CharacterRegistry, so an unknown or differently
        // cased id gets the barrier item.
        return ICONS.getOrDefault(characterId, Items.BARRIER);
    }
}
