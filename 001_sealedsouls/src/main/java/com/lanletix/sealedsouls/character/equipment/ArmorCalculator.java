package com.lanletix.sealedsouls.character.equipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Вычисляет броню призванного моба на основе магического урона.
 * Привязано к магическому урону персонажа.
 *
 * Каждый слот брони (ботинки, поножи, нагрудник) получает лучший материал,
 * порог которого достигнут текущим значением магии.
 *
 * Схема материала (пороги магии [BOOTS, LEGGINGS, CHEST]):
 * Уровень 1: [3,4,5]    кожа
 * Уровень 2: [7,9,11]   кольчуга
 * Уровень 3: [14,17,20] железо
 * Уровень 4: [24,28,32] алмаз
 * Уровень 5: [37,42,47] незерит
 *
 * Меч (оружие) выдаётся при полном наборе (все 3 слота -- один материал).
 */
public class ArmorCalculator {

    // Пороги магии [BOOTS, LEGGINGS, CHEST] для каждого материала
    private static final int[][] ARMOR_THRESHOLDS = {
            // Уровень 1: всё тир.1 → [3,4,5]
            {3, 4, 5},
            // Уровень 2: всё тир.2 → [7,9,11]
            {7, 9, 11},
            // Уровень 3: всё тир.3 → [14,17,20]
            {14, 17, 20},
            // Уровень 4: всё тир.4 → [24,28,32]
            {24, 28, 32},
            // Уровень 5: всё тир.5 → [37,42,47]
            {37, 42, 47},
    };

    /**
     * Возвращает индекс материала для заданного слота и суммы магии.
     *
     * @param magicDamage Магический урон доступный для этого слота.
     * @param slot        0=BOOTS, 1=LEGGINGS, 2=CHEST
     * @return индекс материала 1..5 или 0 (нет брони)
     */
    public static int getArmorMaterialForSlot(float magicDamage, int slot) {
        int m = (int) Math.floor(magicDamage);
        if (m < ARMOR_THRESHOLDS[0][0]) return 0;

        for (int level = ARMOR_THRESHOLDS.length - 1; level >= 0; level--) {
            if (m >= ARMOR_THRESHOLDS[level][slot]) return level + 1;
        }
        return 0;
    }

    /**
     * Проверяет, полный ли набор брони (все 3 слота имеют одинаковый ненулевой материал).
     */
    public static boolean isFullSet(float totalMagic) {
        int m = (int) Math.floor(totalMagic);
        if (m < ARMOR_THRESHOLDS[0][2]) return false; // нужен хотя бы уровень 1 (\u22655 магии)

        int mat0 = getArmorMaterialForSlot(m, 0);
        if (mat0 == 0) return false;
        for (int slot = 1; slot < 3; slot++) {
            if (getArmorMaterialForSlot(m, slot) != mat0) return false;
        }
        return true;
    }

    /**
     * Возвращает уровень материала полного набора (1=кожа ... 5=незерит), или 0.
     */
    public static int getFullSetMaterial(float totalMagic) {
        if (!isFullSet(totalMagic)) return 0;
        return getArmorMaterialForSlot(totalMagic, 0);
    }

    /**
     * Меч соответствующего материала (при полном наборе).
     */
    public static ItemStack getSwordForSet(float totalMagic) {
        int level = getFullSetMaterial(totalMagic);
        return switch (level) {
            case 1 -> new ItemStack(Items.WOODEN_SWORD);
            case 2 -> new ItemStack(Items.STONE_SWORD);
            case 3 -> new ItemStack(Items.IRON_SWORD);
            case 4 -> new ItemStack(Items.DIAMOND_SWORD);
            case 5 -> new ItemStack(Items.NETHERITE_SWORD);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Возвращает ItemStack брони для конкретного слота и уровня.
     */
    public static ItemStack getArmorForSlot(int level, EquipmentSlot slot) {
        if (level == 0) return ItemStack.EMPTY;
        return switch (slot) {
            case FEET  -> getBoots(level);
            case LEGS  -> getLeggings(level);
            case CHEST -> getChestplate(level);
            default    -> ItemStack.EMPTY;
        };
    }

    private static ItemStack getBoots(int level) {
        return switch (level) {
            case 1 -> new ItemStack(Items.LEATHER_BOOTS);
            case 2 -> new ItemStack(Items.CHAINMAIL_BOOTS);
            case 3 -> new ItemStack(Items.IRON_BOOTS);
            case 4 -> new ItemStack(Items.DIAMOND_BOOTS);
            case 5 -> new ItemStack(Items.NETHERITE_BOOTS);
            default -> ItemStack.EMPTY;
        };
    }

    private static ItemStack getLeggings(int level) {
        return switch (level) {
            case 1 -> new ItemStack(Items.LEATHER_LEGGINGS);
            case 2 -> new ItemStack(Items.CHAINMAIL_LEGGINGS);
            case 3 -> new ItemStack(Items.IRON_LEGGINGS);
            case 4 -> new ItemStack(Items.DIAMOND_LEGGINGS);
            case 5 -> new ItemStack(Items.NETHERITE_LEGGINGS);
            default -> ItemStack.EMPTY;
        };
    }

    private static ItemStack getChestplate(int level) {
        return switch (level) {
            case 1 -> new ItemStack(Items.LEATHER_CHESTPLATE);
            case 2 -> new ItemStack(Items.CHAINMAIL_CHESTPLATE);
            case 3 -> new ItemStack(Items.IRON_CHESTPLATE);
            case 4 -> new ItemStack(Items.DIAMOND_CHESTPLATE);
            case 5 -> new ItemStack(Items.NETHERITE_CHESTPLATE);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Надевает на призванного моба броню, соответствующую магическому урону,
     * и выдаёт меч при полном наборе.
     *
     * @param summonedEntity сущность-миньон
     * @param totalMagic     полный магический урон игрока
     * @param hasBow         есть ли лук (тогда меч не выдаётся)
     */
    public static void applyArmorToSummon(LivingEntity summonedEntity, float totalMagic, boolean hasBow) {
        if (summonedEntity == null) return;
        if (!(summonedEntity instanceof Mob mob)) return;

        int magic = (int) Math.floor(totalMagic);
        if (magic < ARMOR_THRESHOLDS[0][0]) return; // нужно хотя бы 3 магии (ботинки тир.1)

        // Обходим 3 слота брони
        for (int armorSlot = 0; armorSlot < 3; armorSlot++) {
            int mat = getArmorMaterialForSlot(magic, armorSlot);
            if (mat == 0) continue;

            EquipmentSlot equipSlot = switch (armorSlot) {
                case 0  -> EquipmentSlot.FEET;
                case 1  -> EquipmentSlot.LEGS;
                case 2  -> EquipmentSlot.CHEST;
                default -> EquipmentSlot.MAINHAND;
            };

            ItemStack stack = getArmorForSlot(mat, equipSlot);
            if (!stack.isEmpty()) {
                mob.setItemSlot(equipSlot, stack);
            }
        }

        // Меч при полном наборе (+ нет лука)
        if (isFullSet(magic) && !hasBow) {
            ItemStack sword = getSwordForSet(magic);
            if (!sword.isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, sword);
            }
        }
    }
}
