/*
 * Describes one ability of a character: its id and texts, cooldown, cost, range, targeting and
 * damage. The two shorter constructors pass defaults to the full constructor, which also derives
 * the icon location and the passive and ultimate flags from the id and type. AbilityManager reads
 * the cooldown, mana cost and passive flag when an ability is used.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageType;

import net.minecraft.resources.ResourceLocation;

/**
 * Класс способности
 */
public class Ability {
    private final String id;
    private final String name;
    private final String description;
    /**
     * Cooldown is in seconds; AbilityManager multiplies it by 20 to get game ticks after applying
     * the player's cooldown reduction.
     */
    private final int cooldown;
    private final AbilityType type;
    private final int manaCost;
    private final double range;
    private final boolean requiresTarget;
    private final ResourceLocation icon;
    private final boolean isPassive;
    private final boolean isUltimate;
    private final DamageType damageType;  // Тип урона способности
    private final float baseDamage;       // Базовый урон способности
    
    /**
     * Базовый конструктор
     */
    public Ability(String id, String name, String description, int cooldown, AbilityType type) {
        // Defaults are no mana cost, zero range, no target, HEAL type and 0 base damage, so
        // getDamageTypeDescription returns an empty string for these abilities.
        this(id, name, description, cooldown, type, 0, 0.0, false, DamageType.HEAL, 0f);
    }
    
    /**
     * Конструктор с manaCost
     */
    public Ability(String id, String name, String description, int cooldown, AbilityType type, int manaCost) {
        this(id, name, description, cooldown, type, manaCost, 0.0, false, DamageType.HEAL, 0f);
    }
    
    /**
     * Полный конструктор с уроном
     */
    public Ability(String id, String name, String description, int cooldown, AbilityType type, 
                   int manaCost, double range, boolean requiresTarget, DamageType damageType, float baseDamage) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cooldown = cooldown;
        this.type = type;
        this.manaCost = manaCost;
        this.range = range;
        this.requiresTarget = requiresTarget;
        // Icon path comes from the id, e.g. id "fireball" gives
        // sealedsouls:textures/abilities/fireball.png, so the id must contain only characters
        // allowed in a resource path or construction throws.
        this.icon = ResourceLocation.fromNamespaceAndPath("sealedsouls", 
                "textures/abilities/" + id + ".png");
        // ACTIVE and TOGGLE types leave both flags false.
        this.isPassive = type == AbilityType.PASSIVE;
        this.isUltimate = type == AbilityType.ULTIMATE;
        this.damageType = damageType;
        this.baseDamage = baseDamage;
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getCooldown() {
        return cooldown;
    }
    
    public AbilityType getType() {
        return type;
    }
    
    public int getManaCost() {
        return manaCost;
    }
    
    public double getRange() {
        return range;
    }
    
    public boolean requiresTarget() {
        return requiresTarget;
    }
    
    public boolean isPassive() {
        return isPassive;
    }
    
    public boolean isUltimate() {
        return isUltimate;
    }
    
    public ResourceLocation getIcon() {
        return icon;
    }
    
    /**
     * Получить тип урона способности
     */
    public DamageType getDamageType() {
        return damageType;
    }
    
    /**
     * Получить базовый урон способности
     */
    public float getBaseDamage() {
        return baseDamage;
    }
    
    /**
     * Получить описание типа урона для тултипа
     */
    public String getDamageTypeDescription() {
        // Zero or negative base damage yields no suffix; otherwise the suffix is a space, the
        // damage type's color code and name, then a gray damage word.
        if (baseDamage <= 0) {
            return "";
        }
        return " " + damageType.getColorCode() + damageType.getDisplayName() + " §7урон";
    }
}
