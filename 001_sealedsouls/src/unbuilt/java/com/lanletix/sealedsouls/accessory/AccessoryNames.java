/*
 * Resolves the display name for an accessory from its slot group and focus, using a two-level
 * lookup table built once in the static initializer. Each group is registered by one call to reg
 * with eight names in fixed positional order, one per focus. getName reads that table and, when a
 * pair has no entry, builds a name from the two enums' own Russian names instead.
 */
package com.lanletix.sealedsouls.accessory;

import java.util.EnumMap;
import java.util.Map;

/**
 * Russian names for all 56 accessory variants (7 slot-groups × 8 foci).
 */
public class AccessoryNames {

    /**
     * Outer map is keyed by slot group, and each value maps focus to name. It is written only
     * while the class initializes, so under Java's class-initialization rules every later getName
     * call sees the fully built table.
     */
    private static final Map<AccessorySlotGroup, Map<AccessoryFocus, String>> NAMES =
            new EnumMap<>(AccessorySlotGroup.class);

    static {
        // HEAD
        reg(AccessorySlotGroup.HEAD,
                "Корона Войны",           // Physical
                "Диадема Чародея",        // Magic
                "Тиара Жизни",           // Health
                "Венец Маны",            // Mana
                "Венец Стража",          // Defense
                "Диадема Вихря",         // Speed
                "Диадема Фортуны",       // Luck
                "Корона Призывателя"     // Summon
        );
        // EARS
        reg(AccessorySlotGroup.EARS,
                "Серьги Воина",
                "Серьги Чародея",
                "Серьги Жизни",
                "Серьги Маны",
                "Серьги Стража",
                "Серьги Вихря",
                "Серьги Фортуны",
                "Серьги Призывателя"
        );
        // NECK
        reg(AccessorySlotGroup.NECK,
                "Ожерелье Силы",          // Physical
                "Амулет Чародея",         // Magic
                "Кулон Жизни",           // Health
                "Подвеска Маны",         // Mana
                "Оберег Стража",         // Defense
                "Подвеска Вихря",        // Speed
                "Талисман Фортуны",      // Luck
                "Ожерелье Призывателя"   // Summon
        );
        // SHOULDERS
        reg(AccessorySlotGroup.SHOULDERS,
                "Наплечники Воина",
                "Наплечники Чародея",
                "Наплечники Стойкости",
                "Наплечники Маны",
                "Наплечники Защитника",
                "Наплечники Вихря",
                "Наплечники Фортуны",
                "Наплечники Повелителя"
        );
        // RING
        reg(AccessorySlotGroup.RING,
                "Кольцо Силы",           // Physical
                "Кольцо Чародея",        // Magic
                "Кольцо Жизни",         // Health
                "Кольцо Маны",          // Mana
                "Кольцо Стойкости",     // Defense
                "Кольцо Прыти",         // Speed
                "Кольцо Фортуны",       // Luck
                "Кольцо Повелителя"     // Summon
        );
        // GLOVES
        reg(AccessorySlotGroup.GLOVES,
                "Перчатки Силы",         // Physical
                "Перчатки Чародея",      // Magic
                "Перчатки Стойкости",    // Health
                "Перчатки Маны",         // Mana
                "Перчатки Защиты",       // Defense
                "Перчатки Проворства",   // Speed
                "Перчатки Фортуны",      // Luck
                "Перчатки Повелителя"    // Summon
        );
        // ARTIFACT
        reg(AccessorySlotGroup.ARTIFACT,
                "Артефакт Разрушения",       // Physical
                "Артефакт Чар",             // Magic
                "Артефакт Жизни",           // Health
                "Артефакт Источника",       // Mana
                "Артефакт Несгибаемости",   // Defense
                "Артефакт Бури",            // Speed
                "Артефакт Провидения",      // Luck
                "Артефакт Повелителя Душ"   // Summon
        );
    }

    /**
     * Names are matched to foci purely by argument position, so swapping two arguments in a call
     * above silently attaches a name to the wrong focus. Calling reg twice for one group replaces
     * that group's earlier map.
     */
    private static void reg(AccessorySlotGroup group,
                            String physical, String magic, String health, String mana,
                            String defense, String speed, String luck, String summon) {
        // A fresh EnumMap per call keeps each group's names separate; sharing one instance would
        // let later groups overwrite earlier ones.
        Map<AccessoryFocus, String> map = new EnumMap<>(AccessoryFocus.class);
        map.put(AccessoryFocus.PHYSICAL, physical);
        map.put(AccessoryFocus.MAGIC, magic);
        map.put(AccessoryFocus.HEALTH, health);
        map.put(AccessoryFocus.MANA, mana);
        map.put(AccessoryFocus.DEFENSE, defense);
        map.put(AccessoryFocus.SPEED, speed);
        map.put(AccessoryFocus.LUCK, luck);
        map.put(AccessoryFocus.SUMMON, summon);
        // The put happens last, so a group becomes visible in NAMES only with all eight foci
        // filled.
        NAMES.put(group, map);
    }

    /**
     * Get the base Russian name for an accessory.
     */
    public static String getName(AccessorySlotGroup group, AccessoryFocus focus) {
        // The result is null when the group was never passed to reg.
        Map<AccessoryFocus, String> map = NAMES.get(group);
        // Fallback format joins the two Russian names with a colon and space, e.g. group name "A"
        // and focus name "B" give "A: B".
        if (map == null) return group.getRuName() + ": " + focus.getRuName();
        // Handles a registered group whose inner map lacks this focus, returning the same composed
        // form as the line above.
        return map.getOrDefault(focus, group.getRuName() + ": " + focus.getRuName());
    }
}
