/*
 * Lists the four kinds an ability can be, each with a Russian label; Ability derives its passive
 * and ultimate flags from these constants.
 */
package com.lanletix.sealedsouls.character;

/**
 * Типы способностей
 */
public enum AbilityType {
    PASSIVE("Пассивная"),
    ACTIVE("Активная"),
    ULTIMATE("Ультимейт"),
    TOGGLE("Переключаемая");
    
    private final String displayName;
    
    AbilityType(String displayName) { this.displayName = displayName; }
    
    public String getDisplayName() { return displayName; }
}
