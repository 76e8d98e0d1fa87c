/*
 * Builds a new accessory with a random UUID from a slot group, a focus and a rarity. The main stat
 * value is fixed by the focus and rarity, with no random roll. Then distinct bonus stats are drawn
 * from the focus's pool, and cursed rarities also get one to four distinct debuffs from a fixed
 * pool. Every value is rounded to three decimals, and ThreadLocalRandom avoids sharing one Random
 * between threads.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Создаёт случайные образцы аксессуаров.
 */
public class AccessoryFactory {

    /** Множитель основного стата. */
    private static final double MAIN_STAT_FACTOR  = 8.0;
    /** Множитель бонусного стата. */
    private static final double BONUS_STAT_FACTOR = 3.0;
    /** Множитель дебаффа. */
    private static final double DEBUFF_FACTOR     = 20.5;

    /** Пул дебаффов для проклятых предметов. */
    private static final List<StatType> DEBUFF_POOL = List.of(
        StatType.MOVE_SPEED,
        StatType.PHYSICAL_DEFENSE,
        StatType.MAGIC_RESISTANCE,
        StatType.PHYSICAL_RESISTANCE,
        StatType.HEALTH_REGEN,
        StatType.MANA_REGEN,
        StatType.COOLDOWN_REDUCTION
    );

    public static AccessoryInstance create(AccessorySlotGroup slotGroup, AccessoryFocus focus, Rarity rarity) {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Основной флат: getBase(main) * 8 * rarityMult * genScale. Без случайности.
        StatType main = focus.getMainStat();
        // Example: base value 2, rarity multiplier 1.5 and gen scale 1 give 2 * 8 * 1.5 * 1 =
        // 24.0.
        double mainBase  = main.getBaseValue() * MAIN_STAT_FACTOR * rarity.getStatMultiplier() * main.getGearGenScale();
        AccessoryInstance instance = new AccessoryInstance(
            UUID.randomUUID(), slotGroup, focus, rarity, 0,
            main, roundStat(mainBase));

        // Бонусы: случайные статы из пула фокуса, без повторов.
        // Каждый бонус: getBase(bonus) * 3 * rarityMult * (0.6 + rand(0.5)) * genScale.
        List<StatType> pool = new ArrayList<>(focus.getBonusPool());
        // The focus pool is a List.of list, so it is copied before entries are removed. Removing
        // each pick from the copy prevents duplicate bonuses. The count is capped at the pool
        // size, so a rarity asking for 7 bonuses from a five-entry pool gets 5.
        int bonusCount = Math.min(rarity.getBonusStatCount(), pool.size());
        for (int i = 0; i < bonusCount; i++) {
            StatType chosen = pool.remove(random.nextInt(pool.size()));
            // The roll factor ranges from 0.6 to just under 1.1. Example: base 1, rarity
            // multiplier 2, roll 0.5 and scale 1 give 1 * 3 * 2 * 0.85 = 5.1.
            double b = chosen.getBaseValue() * BONUS_STAT_FACTOR * rarity.getStatMultiplier()
                     * (0.6 + random.nextDouble() * 0.5)
                     * chosen.getGearGenScale();
            instance.addBonusStat(chosen, roundStat(b));
        }

        // Дебафф (только проклятые)
        if (rarity.isCursed()) {
            List<StatType> debuffPool = new ArrayList<>(DEBUFF_POOL);
            // nextInt(4) yields 0 to 3, so the count is 1 to 4. The seven-entry pool always
            // exceeds that, so the isEmpty guard never stops the loop early.
            int debuffCount = 1 + random.nextInt(4); // 1-4 дебаффа
            for (int i = 0; i < debuffCount && !debuffPool.isEmpty(); i++) {
                StatType chosen  = debuffPool.remove(random.nextInt(debuffPool.size()));
                // Debuffs ignore the rarity multiplier and gen scale. A base of 1 gives a value
                // from 10.25 up to just under 20.5.
                double mag       = chosen.getBaseValue() * DEBUFF_FACTOR * (0.5 + random.nextDouble() * 0.5);
                instance.addDebuffStat(chosen, roundStat(mag));
            }
        }

        return instance;
    }

    /** Округляем до 3 знаков. */
    private static double roundStat(double value) {
        // Example: 5.12345 becomes 5123.45, rounds to 5123, and divides back to 5.123.
        return Math.round(value * 1000.0) / 1000.0;
    }
}
