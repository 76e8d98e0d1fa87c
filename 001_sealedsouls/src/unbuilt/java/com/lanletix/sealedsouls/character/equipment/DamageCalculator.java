package com.lanletix.sealedsouls.character.equipment;

import com.lanletix.sealedsouls.accessory.AccessoryManager;
import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.level.StatType;

import net.minecraft.world.entity.player.Player;

/**
 * Вычисляет итоговый урон способностей на основе стат игрока.
 *
 * Формула:
 *   physical = base_damage + (PHYSICAL_DAMAGE * 0.1 + gear) * (1 + PHYSICAL_DAMAGE_PERCENT * 0.025 + gear% * 0.025)
 *   magic    = base_damage + (MAGIC_DAMAGE * 0.1 + gear)    * (1 + MAGIC_DAMAGE_PERCENT * 0.01 + gear% * 0.01)
 *   true     = base_damage (без бонусов)
 *   heal     = base_damage + магический бонус
 *
 * Бонусы от процентов умножаются (аддитивным образом на коэффициент), чтобы
 * при нулевых процентных стат множитель был 1.0, а не 0.0.
 *
 * Бонусы читаются не только из PlayerLevelData, но и из предметов на игроке:
 *   - Аксессуары через AccessoryManager.
 *   - Экипировка через GearManager.
 */
public class DamageCalculator {

    private static final float BASE_PERCENT     = 1.0f;

    /**
     * Считает итоговый урон способности для игрока.
     * @param player  игрок
     * @param ability способность
     * @return итоговое значение урона (может быть 0 если baseDamage=0)
     */
    public static float calculateDamage(Player player, Ability ability) {
        float base = ability.getBaseDamage();
        if (base <= 0) return 0f;

        return switch (ability.getDamageType()) {
            case PHYSICAL -> base + getPhysicalDamageBonus(player);
            case MAGIC    -> base + getMagicDamageBonus(player);
            case TRUE     -> base; // без бонусов
            case HEAL     -> base + getMagicDamageBonus(player);
        };
    }

    /**
     * Суммарный бонус одного стата от всех аксессуаров и экипировки на игроке.
     *
     * Используется как дополнение к бонусам, накопленным через обычную прокачку
     * персонажа (PlayerLevelData), и добавляется поверх базового значения.
     */
    private static double getEquipmentStatBonus(Player player, StatType type) {
        return AccessoryManager.getTotalStatBonus(player, type)
                + GearManager.getTotalStatBonus(player, type);
    }

    /**
     * Физический бонус к урону от прокачки + предметов:
     *   flat    = (PHYSICAL_DAMAGE * 0.1) + gear(PHYSICAL_DAMAGE)
     *   percent = 1.0 + (PHYSICAL_DAMAGE_PERCENT * 0.025) + gear(PHYSICAL_DAMAGE_PERCENT) * 0.025
     *   итог    = flat * percent
     */
    public static float getPhysicalDamageBonus(Player player) {
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return 0f;

        int physDmg = data.getStatLevel(StatType.PHYSICAL_DAMAGE);
        int physPct = data.getStatLevel(StatType.PHYSICAL_DAMAGE_PERCENT);

        double gearFlat = getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE);
        double gearPct  = getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT);

        float flat = physDmg * 0.1f + (float) gearFlat;
        float pct  = 1.0f + (physPct * 0.025f) + (float) (gearPct * 0.025f);

        return flat * pct;
    }

    /**
     * Магический бонус к урону от прокачки + предметов:
     *   flat    = (MAGIC_DAMAGE * 0.1) + gear(MAGIC_DAMAGE)
     *   percent = 1.0 + (MAGIC_DAMAGE_PERCENT * 0.01) + gear(MAGIC_DAMAGE_PERCENT) * 0.01
     *   итог    = flat * percent
     */
    public static float getMagicDamageBonus(Player player) {
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return 0f;

        int magicDmg = data.getStatLevel(StatType.MAGIC_DAMAGE);
        int magicPct = data.getStatLevel(StatType.MAGIC_DAMAGE_PERCENT);

        double gearFlat = getEquipmentStatBonus(player, StatType.MAGIC_DAMAGE);
        double gearPct  = getEquipmentStatBonus(player, StatType.MAGIC_DAMAGE_PERCENT);

        float flat = magicDmg * 0.1f + (float) gearFlat;
        float pct  = 1.0f + (magicPct * 0.01f) + (float) (gearPct * 0.01f);

        return flat * pct;
    }

    /**
     * Возвращает итоговое значение магического урона как целое число (для кастомных формул).
     */
    public static int getMagicDamageBonusInt(Player player) {
        return (int) Math.floor(getMagicDamageBonus(player));
    }
}
