/*
 * Maps character ids to a vanilla item that serves as each character's icon. The table is filled
 * once in the static block when the class loads and is only read after that. getIcon looks up the
 * id and falls back to a barrier item when it finds no entry.
 */
package com.lanletix.sealedsouls.character;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Icon mapping for all characters
 */
public class CharacterIcons {

    /**
     * The keys are lowercase ids that match the keys CharacterRegistry stores.
     */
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
        ICONS.put("kvakus", Items.FROGSPAWN);
        ICONS.put("collapsar", Items.NETHER_STAR);
        ICONS.put("blooming_blade", Items.CHERRY_LEAVES);
        ICONS.put("swarm", Items.FIREWORK_ROCKET);
        ICONS.put("claret", Items.NETHERITE_HOE);
        ICONS.put("hsin", Items.SWEET_BERRIES);
        ICONS.put("symbiote", Items.INK_SAC);
    }

    /**
     * Gets the icon item for a character ID
     */
    public static Item getIcon(String characterId) {
        // The lookup is case-sensitive, unlike CharacterRegistry, so "Vulcan" gets the barrier
        // item. A null or unregistered id also gets the barrier, because HashMap accepts a null
        // key in getOrDefault.
        return ICONS.getOrDefault(characterId, Items.BARRIER);
    }
}
