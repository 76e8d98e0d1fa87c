/*
 * Sorts an item stack into one gear category and gives each category two fixed lists of stat
 * types, a main pool and a bonus pool. fromItem maps armor by its equipment slot, then tests the
 * item's class against bows, melee weapons, shields and tools in turn, and returns null for
 * anything else. The four predicates split the eleven constants into disjoint groups: four armor,
 * two weapon, four tool and one shield, so each role answers true to exactly one of them.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.level.StatType;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

public enum GearRole {
    /**
     * Each constant takes its main pool first and its bonus pool second; both are immutable lists
     * built by List.of.
     */
    HELMET(
            List.of(StatType.HEALTH, StatType.PHYSICAL_DEFENSE, StatType.MAGIC_RESISTANCE),
            List.of(StatType.MANA, StatType.MANA_REGEN, StatType.LUCK, StatType.HEALTH_REGEN, StatType.COOLDOWN_REDUCTION)
    ),
    CHESTPLATE(
            List.of(StatType.HEALTH, StatType.PHYSICAL_DEFENSE),
            List.of(StatType.HEALTH_PERCENT, StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.SHIELD)
    ),
    LEGGINGS(
            List.of(StatType.PHYSICAL_DEFENSE, StatType.HEALTH, StatType.MOVE_SPEED),
            List.of(StatType.PHYSICAL_RESISTANCE, StatType.JUMP_HEIGHT, StatType.SHIELD_REGEN)
    ),
    BOOTS(
            List.of(StatType.MOVE_SPEED, StatType.JUMP_HEIGHT, StatType.PHYSICAL_DEFENSE),
            List.of(StatType.LUCK, StatType.HEALTH_REGEN, StatType.COOLDOWN_REDUCTION)
    ),
    MELEE_WEAPON(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.CRIT_DAMAGE, StatType.CRIT_CHANCE),
            List.of(StatType.ATTACK_SPEED, StatType.PHYSICAL_DAMAGE_PERCENT, StatType.MAGIC_DAMAGE, StatType.LUCK)
    ),
    RANGED_WEAPON(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.CRIT_CHANCE, StatType.ATTACK_SPEED),
            List.of(StatType.CRIT_DAMAGE, StatType.PHYSICAL_DAMAGE_PERCENT, StatType.LUCK)
    ),
    /**
     * The four tool roles, including MACE, are built with identical main and bonus pools.
     */
    PICKAXE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE, StatType.HEALTH_REGEN, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT)
    ),
    SHOVEL(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE, StatType.HEALTH_REGEN, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT)
    ),
    HOE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE, StatType.HEALTH_REGEN, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT)
    ),
    MACE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE, StatType.HEALTH_REGEN, StatType.MANA_REGEN, StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT)
    ),
    SHIELD(
            List.of(StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.SHIELD),
            List.of(StatType.SHIELD_REGEN, StatType.PHYSICAL_DEFENSE, StatType.COOLDOWN_REDUCTION, StatType.HEALTH_REGEN)
    );

    /**
     * The getters hand out these lists directly; since List.of lists are unmodifiable, callers
     * that try to change them get an UnsupportedOperationException.
     */
    private final List<StatType> mainPool;
    private final List<StatType> bonusPool;

    GearRole(List<StatType> mainPool, List<StatType> bonusPool) {
        this.mainPool = mainPool;
        this.bonusPool = bonusPool;
    }

    public List<StatType> getMainPool() {
        return mainPool;
    }

    public List<StatType> getBonusPool() {
        return bonusPool;
    }

    /**
     * Returns null for a null or empty stack and for any item whose class matches none of the
     * checks below, so callers must handle a null role.
     */
    public static GearRole fromItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();

        // Armor is mapped by slot rather than by class, so any ArmorItem whose slot is not HEAD,
        // CHEST, LEGS or FEET falls to the default branch and yields null.
        if (item instanceof ArmorItem armorItem) {
            EquipmentSlot slot = armorItem.getEquipmentSlot();
            return switch (slot) {
                case HEAD -> HELMET;
                case CHEST -> CHESTPLATE;
                case LEGS -> LEGGINGS;
                case FEET -> BOOTS;
                default -> null;
            };
        }

        // Each check returns on its first match, so if an item class matched several checks, the
        // earliest one would decide its role.
        if (item instanceof BowItem || item instanceof CrossbowItem) return RANGED_WEAPON;
        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem) return MELEE_WEAPON;
        if (item instanceof ShieldItem) return SHIELD;

        // Tools
        if (item instanceof PickaxeItem) return PICKAXE;
        // A mace is classed as a tool, not a weapon, so isWeapon is false for MACE.
        if (item instanceof ShovelItem) return SHOVEL;
        if (item instanceof HoeItem) return HOE;
        if (item instanceof MaceItem) return MACE;

        // Items outside every listed class, such as a fishing rod, end here and get no role.
        return null;
    }

    /**
     * Equivalent to the role coming from the armor-slot branch of fromItem.
     */
    public boolean isArmor() {
        return this == HELMET || this == CHESTPLATE || this == LEGGINGS || this == BOOTS;
    }

    public boolean isWeapon() {
        return this == MELEE_WEAPON || this == RANGED_WEAPON;
    }

    /**
     * Includes MACE, matching its placement among the tool checks in fromItem.
     */
    public boolean isTool() {
        return this == PICKAXE || this == SHOVEL || this == HOE || this == MACE;
    }

    public boolean isShield() {
        return this == SHIELD;
    }
}
