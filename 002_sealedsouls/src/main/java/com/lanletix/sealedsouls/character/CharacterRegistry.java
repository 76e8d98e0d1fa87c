/*
 * Keeps every character in a static map keyed by lowercased id. register() fills the map from each
 * character's factory and must run before any lookup; until then lookups return null, false or an
 * empty collection. Hiding a character from selection is separate from registration: a hidden
 * character stays registered and can still be looked up by id.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.SealedSouls;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CharacterRegistry {
    
    /**
     * Insertion order is preserved, so getAllCharacters iterates in the order the characters are
     * listed in register().
     */
    private static final Map<String, Character> CHARACTERS = new LinkedHashMap<>();
    
    /**
     * Registers all available characters with their abilities
     */
    public static void register() {
        // Register all characters
        registerCharacter(MoonpriestAbilities.create());
        registerCharacter(FrostfuryAbilities.create());
        registerCharacter(CorpseLordAbilities.create());
        registerCharacter(NightwhisperAbilities.create());
        registerCharacter(WindwingAbilities.create());
        registerCharacter(DreadknightAbilities.create());
        registerCharacter(LifebloomAbilities.create());
        registerCharacter(VulcanAbilities.create());
        registerCharacter(ThunderlordAbilities.create());
        registerCharacter(IronInquisitorAbilities.create());
        registerCharacter(KvakusAbilities.create());
        registerCharacter(CollapsarAbilities.create());
        registerCharacter(BloomingBladeAbilities.create());
        registerCharacter(SwarmAbilities.create());
        registerCharacter(ClaretAbilities.create());
        registerCharacter(HsinAbilities.create());
        registerCharacter(SymbioteAbilities.create());
        
        // The logged count is the map size, so two characters whose ids differ only in case count
        // once. Calling register() a second time replaces the entries without adding to the count.
        SealedSouls.LOGGER.info("Registered {} characters!", CHARACTERS.size());
    }
    
    /**
     * Registers a character
     */
    private static void registerCharacter(Character character) {
        // Lowercasing the key makes every lookup case-insensitive, and a later character with the
        // same key replaces the earlier one.
        CHARACTERS.put(character.getId().toLowerCase(), character);
        SealedSouls.LOGGER.info("Registered character: {} ({} | HP: {} | DMG: {})",
                character.getName(),
                character.getCharacterClass().getDisplayName(),
                character.getHealth(),
                character.getDamage());
    }

    /**
     * Gets a character by ID
     */
    public static Character getCharacter(String id) {
        // Returns null for an unregistered id. A null id throws a NullPointerException from
        // toLowerCase.
        return CHARACTERS.get(id.toLowerCase());
    }
    
    /**
     * Gets all registered characters
     */
    public static Collection<Character> getAllCharacters() {
        // Returns the map's live values view rather than a snapshot.
        return CHARACTERS.values();
    }
    
    /**
     * Characters kept in the registry but hidden from player selection.
     */
    private static final Set<String> HIDDEN_FROM_SELECTION = Set.of("claret", "hsin", "symbiote");

    /** Whether a character may be picked (not hidden). */
    public static boolean isSelectable(String id) {
        // Lowercases the id first, so "Claret" is hidden too. A null id returns false. The id is
        // not checked against the registry, so an unregistered id counts as selectable.
        return id != null && !HIDDEN_FROM_SELECTION.contains(id.toLowerCase());
    }

    /**
     * Checks if a character exists
     */
    public static boolean hasCharacter(String id) {
        // A null id throws a NullPointerException here, whereas isSelectable returns false for
        // null.
        return CHARACTERS.containsKey(id.toLowerCase());
    }
    
    /**
     * Gets total number of registered characters
     */
    public static int getCharacterCount() {
        return CHARACTERS.size();
    }
}
