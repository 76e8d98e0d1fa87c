/*
 * Describes one character ability as a set of final fields fixed at construction. The two shorter
 * constructors forward to the full one, which fills in the remaining fields. The constructor
 * derives three values itself: the icon location from the id, and the passive and ultimate flags
 * from the type. getDamageTypeDescription is the only method that computes anything, building a
 * colored tooltip suffix from the damage type and base damage.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Ability {
    private final String id;
    private final String name;
    private final String description;
    private final int cooldown; // in seconds
    private final AbilityType type;
    private final int manaCost;
    private final double range;
    private final boolean requiresTarget;
    private final ResourceLocation icon;
    /**
     * Set from the type in the constructor, so this flag and the ULTIMATE flag always agree with
     * getType().
     */
    private final boolean isPassive;
    private final boolean isUltimate;
    private final DamageType damageType;
    private final float baseDamage;

    /** Utility ability without base damage and without mana cost. */
    public Ability(String id, String name, String description, int cooldown, AbilityType type) {
        // Forwards a mana cost of 0, range 0.0, no target, HEAL and base damage 0. Because base
        // damage is 0, getDamageTypeDescription returns an empty string for abilities built this
        // way.
        this(id, name, description, cooldown, type, 0, 0.0, false, DamageType.HEAL, 0f);
    }

    /** Utility ability without base damage, with a declared mana cost. */
    public Ability(String id, String name, String description, int cooldown, AbilityType type, int manaCost) {
        this(id, name, description, cooldown, type, manaCost, 0.0, false, DamageType.HEAL, 0f);
    }

    public Ability(String id, String name, String description, int cooldown, AbilityType type,
                   int manaCost, double range, boolean requiresTarget,
                   DamageType damageType, float baseDamage) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.cooldown = cooldown;
        this.type = type;
        this.manaCost = manaCost;
        this.range = range;
        this.requiresTarget = requiresTarget;
        // The icon path is built from the id as given, so an id of "frost_nova" points to
        // sealedsouls:textures/abilities/frost_nova.png.
        this.icon = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/abilities/" + id + ".png");
        this.isPassive = type == AbilityType.PASSIVE;
        this.isUltimate = type == AbilityType.ULTIMATE;
        this.damageType = damageType;
        this.baseDamage = baseDamage;
    }

    // Getters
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

    public DamageType getDamageType() {
        return damageType;
    }

    public float getBaseDamage() {
        return baseDamage;
    }

    /**
     * Builds the " <Element> Damage" suffix, the element name in the damage-type color.
     * Returns "" for abilities without base damage.
     */
    public String getDamageTypeDescription() {
        // Any base damage that is zero or negative counts as no damage, so no suffix is shown.
        if (baseDamage <= 0) return "";
        // The translations are looked up at call time. With a fire color code, the result reads "
        // <color>Fire §7Damage": the element name takes the type's color, and §7 turns the word
        // that follows gray.
        return " " + damageType.getColorCode()
                + Component.translatable(damageType.getTranslationKey()).getString()
                + " §7" + Component.translatable("misc.sealedsouls.damage_word").getString();
    }
}
