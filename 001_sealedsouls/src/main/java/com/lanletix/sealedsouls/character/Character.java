/*
 * Holds the fixed description of one playable character: its id, name, icon, ability list, texts,
 * base stats, archetype and difficulty. CharacterRegistry stores each instance under its
 * lowercased id, and AbilityManager looks up abilities by id in getAbilities. The two constructors
 * differ only in lore, and every field is final, so an instance never changes after construction.
 */
package com.lanletix.sealedsouls.character;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Класс персонажа
 */
public class Character {
    private final String id;
    private final String name;
    private final ResourceLocation icon;
    private final List<Ability> abilities;
    private final String description;
    private final String lore;
    private final int health;
    private final int damage;
    private final int mana;
    private final int maxSummons;
    private final CharacterClass characterClass;
    private final double difficulty;
    
    /**
     * Without a lore argument, lore is set to an empty string rather than null, so getLore never
     * returns null for characters built this way.
     */
    public Character(String id, String name, ResourceLocation icon, List<Ability> abilities, 
                     String description, int health, int damage, int mana, int maxSummons,
                     CharacterClass characterClass, double difficulty) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        // The list reference is kept as given and getAbilities returns that same reference, so any
        // later change the caller makes to the list is seen here.
        this.abilities = abilities;
        this.description = description;
        this.lore = "";
        this.health = health;
        this.damage = damage;
        this.mana = mana;
        // maxSummons is only stored and returned here; nothing in this class limits its range.
        this.maxSummons = maxSummons;
        this.characterClass = characterClass;
        this.difficulty = difficulty;
    }
    
    public Character(String id, String name, ResourceLocation icon, List<Ability> abilities, 
                     String description, String lore, int health, int damage, int mana, int maxSummons,
                     CharacterClass characterClass, double difficulty) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.abilities = abilities;
        this.description = description;
        this.lore = lore;
        this.health = health;
        this.damage = damage;
        this.mana = mana;
        this.maxSummons = maxSummons;
        this.characterClass = characterClass;
        this.difficulty = difficulty;
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public ResourceLocation getIcon() {
        return icon;
    }
    
    public List<Ability> getAbilities() {
        return abilities;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getLore() {
        return lore;
    }
    
    public int getHealth() {
        return health;
    }
    
    public int getDamage() {
        return damage;
    }
    
    public int getMana() {
        return mana;
    }
    
    public int getMaxSummons() {
        return maxSummons;
    }
    
    public CharacterClass getCharacterClass() {
        return characterClass;
    }
    
    /**
     * Получить сложность персонажа
     */
    public double getDifficulty() {
        return difficulty;
    }
}
