/*
 * Defines a fixed catalog of item properties. Each constant pairs a PropertyTarget category, a
 * minimum tier and an immutable map of StatType bonuses, where negative numbers are penalties. A
 * lowercase id is derived from the constant name. That id builds the translation keys for name and
 * description, and byId uses it to resolve a string back to a constant. Four tool constants carry
 * empty effect maps and are picked out by isMiningMechanic.
 */
package com.lanletix.sealedsouls.item;

import com.lanletix.sealedsouls.level.StatType;

import java.util.Map;

/**
 * Перечень всех свойств предметной системы.
 * Атрибуты включают различные эффекты, которые можно применить к предметам.
 */
public enum ItemProperty {

    /**
     * Map.of builds an unmodifiable map and throws IllegalArgumentException on a duplicate key, so
     * listing the same StatType twice in one entry fails when the enum class initializes.
     * Trade-off entries like this one mix a bonus with penalties: here +30 crit chance against -30
     * to both damage percents.
     */
    RECKLESS_SOUL(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.CRIT_CHANCE, 30.0,
            StatType.PHYSICAL_DAMAGE_PERCENT, -30.0,
            StatType.MAGIC_DAMAGE_PERCENT, -30.0
    )),

    WHIRLWIND_SPEED(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.ATTACK_SPEED, 100.0,
            StatType.PHYSICAL_DAMAGE_PERCENT, -35.0,
            StatType.MAGIC_DAMAGE_PERCENT, -35.0
    )),

    FLEETING_WARD(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.PHYSICAL_RESISTANCE, 30.0,
            StatType.MAGIC_RESISTANCE, 30.0,
            StatType.MOVE_SPEED, -30.0
    )),

    BATTLE_HARDENED(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.PHYSICAL_RESISTANCE, 20.0,
            StatType.MAGIC_RESISTANCE, 20.0
    )),

    ARCANE_NOURISHMENT(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MANA_REGEN, 30.0,
            StatType.MANA, 5.0
    )),

    NIMBLE_MARKSMAN(PropertyTarget.WEAPON_ONLY, 10, Map.of(
            StatType.COOLDOWN_REDUCTION, 40.0
    )),

    PRIMAL_FORCE(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.CRIT_CHANCE, 15.0
    )),

    PHANTOM_STEP(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MOVE_SPEED, 20.0
    )),

    WANDERERS_WIND(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MANA_COST, -15.0
    )),

    CALM_MIND(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MANA_PERCENT, 20.0
    )),

    FIRM_GRIP(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.PHYSICAL_RESISTANCE, 10.0
    )),

    SECOND_WIND(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.HEALTH_REGEN, 25.0
    )),

    TRAVELERS_BLESSING(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.LUCK, 10.0
    )),

    HEART_OF_ICE(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MAGIC_RESISTANCE, 15.0
    )),

    DEADLY_PRECISION(PropertyTarget.WEAPON_ONLY, 10, Map.of(
            StatType.CRIT_DAMAGE, 20.0
    )),

    QUICK_HANDS(PropertyTarget.WEAPON_ONLY, 10, Map.of(
            StatType.ATTACK_SPEED, 20.0
    )),

    CONSERVATION(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MANA_COST, -10.0
    )),

    MANA_SURGE(PropertyTarget.UNIVERSAL, 10, Map.of(
            StatType.MANA_REGEN, 15.0,
            StatType.MANA_PERCENT, 10.0
    )),

    STEEL_MUSCLES(PropertyTarget.ARMOR_OR_ACCESSORY, 10, Map.of(
            StatType.HEALTH_PERCENT, 10.0
    )),

    FRAGILE_POWER(PropertyTarget.ARMOR_OR_ACCESSORY, 10, Map.of(
            StatType.PHYSICAL_DAMAGE_PERCENT, 50.0,
            StatType.MAGIC_DAMAGE_PERCENT, 50.0,
            StatType.HEALTH_PERCENT, -50.0
    )),

    UNBREAKABLE_WILL(PropertyTarget.ARMOR_ONLY, 10, Map.of(
            StatType.PHYSICAL_RESISTANCE, 25.0
    )),

    ARCANE_BARRIER(PropertyTarget.ARMOR_ONLY, 10, Map.of(
            StatType.MAGIC_RESISTANCE, 25.0
    )),

    HEAVY_STRIDE(PropertyTarget.ARMOR_ONLY, 10, Map.of(
            StatType.SHIELD, 20.0,
            StatType.MOVE_SPEED, -10.0
    )),

    TITANS_ENDURANCE(PropertyTarget.ARMOR_OR_ACCESSORY, 10, Map.of(
            StatType.HEALTH_PERCENT, 20.0,
            StatType.SHIELD, 10.0
    )),

    WARDENS_VIGIL(PropertyTarget.ARMOR_ONLY, 10, Map.of(
            StatType.SHIELD_REGEN, 15.0
    )),

    GUARDIAN_PLATE(PropertyTarget.ARMOR_ONLY, 10, Map.of(
            StatType.PHYSICAL_RESISTANCE, 15.0,
            StatType.HEALTH_REGEN, 10.0
    )),

    /**
     * From here the minimum tier is 14 rather than 10. The magnitudes are larger, and several
     * entries grant two bonuses with no penalty.
     */
    BREATH_OF_ETERNITY(PropertyTarget.ARMOR_OR_ACCESSORY, 14, Map.of(
            StatType.HEALTH_REGEN, 40.0,
            StatType.HEALTH_PERCENT, 15.0
    )),

    WRATH_OF_THE_GODS(PropertyTarget.WEAPON_ONLY, 14, Map.of(
            StatType.PHYSICAL_DAMAGE_PERCENT, 40.0,
            StatType.MAGIC_DAMAGE_PERCENT, 40.0
    )),

    ABSOLUTE_ARMOR(PropertyTarget.ARMOR_ONLY, 14, Map.of(
            StatType.PHYSICAL_RESISTANCE, 40.0,
            StatType.MAGIC_RESISTANCE, 40.0
    )),

    INFINITE_MANA(PropertyTarget.UNIVERSAL, 14, Map.of(
            StatType.MANA_PERCENT, 50.0,
            StatType.MANA_REGEN, 50.0
    )),

    STRIDE_BEYOND(PropertyTarget.UNIVERSAL, 14, Map.of(
            StatType.MOVE_SPEED, 40.0,
            StatType.JUMP_HEIGHT, 30.0
    )),

    BLADE_OF_FATE(PropertyTarget.WEAPON_ONLY, 14, Map.of(
            StatType.CRIT_CHANCE, 40.0,
            StatType.CRIT_DAMAGE, 40.0
    )),

    ETERNAL_GUARDIAN(PropertyTarget.ARMOR_ONLY, 14, Map.of(
            StatType.SHIELD, 30.0,
            StatType.SHIELD_REGEN, 30.0
    )),

    SUMMON_OVERLORD(PropertyTarget.UNIVERSAL, 14, Map.of(
            StatType.MAX_SUMMONS, 3.0,
            StatType.MAX_GUARDIANS, 2.0
    )),

    GIFT_OF_THE_UNIVERSE(PropertyTarget.UNIVERSAL, 14, Map.of(
            StatType.LUCK, 25.0,
            StatType.COOLDOWN_REDUCTION, 30.0
    )),

    /**
     * The four tool entries have empty effect maps, so they add no stats. Their behavior must come
     * from code that checks isMiningMechanic or compares the constant directly. Their tiers
     * differ: 10, 13, 14 and 11.
     */
    DIG_AREA_3(PropertyTarget.TOOL_ONLY, 10, Map.of()),

    DIG_AREA_5(PropertyTarget.TOOL_ONLY, 13, Map.of()),

    DIG_AREA_7(PropertyTarget.TOOL_ONLY, 14, Map.of()),

    MINERS_FORTUNE(PropertyTarget.TOOL_ONLY, 11, Map.of());

    private final PropertyTarget target;
    /**
     * The lowest item tier at which this property is allowed, as listed per constant: 10, 11, 13
     * or 14.
     */
    private final int minTier;
    /**
     * Stat-to-amount map from the constructor. It is always a Map.of result, so it is read-only.
     */
    private final Map<StatType, Double> effects;

    ItemProperty(PropertyTarget target, int minTier, Map<StatType, Double> effects) {
        this.target = target;
        this.minTier = minTier;
        this.effects = effects;
    }

    public PropertyTarget getTarget() {
        return target;
    }

    public int getMinTier() {
        return minTier;
    }

    /**
     * Returns the stored map itself, not a copy. Because it came from Map.of, a caller calling put
     * or remove gets UnsupportedOperationException rather than changing the shared enum state.
     */
    public Map<StatType, Double> getEffects() {
        return effects;
    }

    /**
     * Lowercases the constant name, for example RECKLESS_SOUL becomes reckless_soul. Renaming a
     * constant therefore changes its id and every key built from it.
     */
    public String getId() {
        return this.name().toLowerCase();
    }

    /**
     * For example, DIG_AREA_5 yields property.sealedsouls.dig_area_5.name. The language files must
     * contain a matching entry for each constant.
     */
    public String getNameKey() {
        return "property.sealedsouls." + this.getId() + ".name";
    }

    public String getDescriptionKey() {
        return "property.sealedsouls." + this.getId() + ".description";
    }

    /**
     * Hard-coded list of the tool-only constants. A new mining constant is not treated as one
     * until it is added to this comparison.
     */
    public boolean isMiningMechanic() {
        return this == DIG_AREA_3 || this == DIG_AREA_5 || this == DIG_AREA_7 || this == MINERS_FORTUNE;
    }

    /**
     * Linear scan over all constants comparing ids case-insensitively, so Dig_Area_5 resolves to
     * DIG_AREA_5. A null or unknown id matches nothing and yields null, so callers must check the
     * result.
     */
    public static ItemProperty byId(String id) {
        for (ItemProperty attr : ItemProperty.values()) {
            if (attr.getId().equalsIgnoreCase(id)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Categories referenced by each constant's target. The enum only declares them, and any check
     * that an item fits its category happens elsewhere.
     */
    public enum PropertyTarget {
        UNIVERSAL,
        ARMOR_ONLY,
        WEAPON_ONLY,
        TOOL_ONLY,
        ARMOR_OR_ACCESSORY
    }
}
