/*
 * Keeps every character in a static map keyed by lowercased id, kept in insertion order. register
 * must run before lookups, and getAllCharacters returns them in the order they were registered.
 * Every lookup lowercases its argument, so callers may pass ids in any case.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.SealedSouls;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Реестр всех персонажей
 */
public class CharacterRegistry {
    
    private static final Map<String, Character> CHARACTERS = new LinkedHashMap<>();
    
    /**
     * A second call puts entries under the same keys again, so the count does not grow.
     */
    public static void register() {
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
        
        SealedSouls.LOGGER.info("Registered {} characters!", CHARACTERS.size());
    }
    
    private static void registerCharacter(Character character) {
        // A character whose id matches an earlier one, ignoring case, replaces it and keeps the
        // earlier position in the order.
        CHARACTERS.put(character.getId().toLowerCase(), character);
        SealedSouls.LOGGER.info("Registered character: {} ({} | HP: {} | DMG: {})", 
            character.getName(), 
            character.getCharacterClass().getDisplayName(),
            character.getHealth(),
            character.getDamage());
    }
    
    public static Character getCharacter(String id) {
        // A null id throws NullPointerException from toLowerCase instead of returning null.
        return CHARACTERS.get(id.toLowerCase());
    }
    
    public static Collection<Character> getAllCharacters() {
        // Returns the map's live values view, in registration order.
        return CHARACTERS.values();
    }
    
    public static boolean hasCharacter(String id) {
        return CHARACTERS.containsKey(id.toLowerCase());
    }
    
    public static int getCharacterCount() {
        return CHARACTERS.size();
    }
}
