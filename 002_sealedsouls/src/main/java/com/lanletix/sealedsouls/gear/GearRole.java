/*
 * Maps each kind of equipment to a gear role and gives each role two fixed lists of stat types: a
 * main pool and a bonus pool. Callers turn an ItemStack into a role with fromItem, then read that
 * role's pools through the getters. The enum only holds the pools; it does no rolling itself. Each
 * pool is built once per constant with List.of, so it cannot be modified and is shared by every
 * caller. The four is-checks split the eleven roles into armor, weapons, tools and the shield, and
 * each role falls in exactly one of these groups.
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

/**
 * Defines the stat-flavor role of a gear item, determining which stat pool
 * it draws from when rolling main stats and bonus properties.
 * <p>
 * Also provides {@link #fromItem} to map any equipment ItemStack to its role.
 */
public enum GearRole {

    // ── Armor ──────────────────────────────────────────────────────────
    HELMET(
            List.of(StatType.HEALTH, StatType.PHYSICAL_DEFENSE, StatType.MAGIC_RESISTANCE),
            List.of(StatType.MANA, StatType.MANA_REGEN, StatType.MANA_PERCENT,
                    StatType.MANA_COST, StatType.LUCK, StatType.HEALTH_REGEN,
                    StatType.HEALTH_PERCENT, StatType.COOLDOWN_REDUCTION,
                    StatType.MAGIC_RESISTANCE, StatType.PHYSICAL_RESISTANCE,
                    StatType.CRIT_CHANCE)
    ),
    CHESTPLATE(
            List.of(StatType.HEALTH, StatType.PHYSICAL_DEFENSE),
            List.of(StatType.HEALTH_PERCENT, StatType.PHYSICAL_RESISTANCE,
                    StatType.MAGIC_RESISTANCE, StatType.SHIELD, StatType.SHIELD_PERCENT,
                    StatType.SHIELD_REGEN, StatType.HEALTH_REGEN,
                    StatType.COOLDOWN_REDUCTION, StatType.MANA, StatType.LUCK)
    ),
    LEGGINGS(
            List.of(StatType.PHYSICAL_DEFENSE, StatType.HEALTH, StatType.MOVE_SPEED),
            List.of(StatType.PHYSICAL_RESISTANCE, StatType.JUMP_HEIGHT,
                    StatType.SHIELD_REGEN, StatType.MAGIC_RESISTANCE,
                    StatType.HEALTH_REGEN, StatType.HEALTH_PERCENT,
                    StatType.COOLDOWN_REDUCTION, StatType.LUCK,
                    StatType.SHIELD, StatType.ATTACK_SPEED)
    ),
    BOOTS(
            List.of(StatType.MOVE_SPEED, StatType.JUMP_HEIGHT, StatType.PHYSICAL_DEFENSE),
            List.of(StatType.LUCK, StatType.HEALTH_REGEN, StatType.COOLDOWN_REDUCTION,
                    StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE,
                    StatType.CRIT_CHANCE, StatType.ATTACK_SPEED,
                    StatType.HEALTH, StatType.MANA_REGEN, StatType.SHIELD_REGEN)
    ),

    // ── Weapons ────────────────────────────────────────────────────────
    MELEE_WEAPON(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.CRIT_DAMAGE, StatType.CRIT_CHANCE),
            List.of(StatType.ATTACK_SPEED, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.MAGIC_DAMAGE, StatType.MAGIC_DAMAGE_PERCENT,
                    StatType.LUCK, StatType.COOLDOWN_REDUCTION,
                    StatType.HEALTH_REGEN, StatType.MANA_COST,
                    StatType.CRIT_DAMAGE)
    ),
    /**
     * Unlike MELEE_WEAPON, which lists CRIT_DAMAGE in both its pools, this role's two pools share
     * no stat. HELMET and SHIELD likewise repeat MAGIC_RESISTANCE in both of theirs.
     */
    RANGED_WEAPON(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.CRIT_CHANCE, StatType.ATTACK_SPEED),
            List.of(StatType.CRIT_DAMAGE, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.LUCK, StatType.MAGIC_DAMAGE,
                    StatType.MAGIC_DAMAGE_PERCENT, StatType.COOLDOWN_REDUCTION,
                    StatType.MANA_COST, StatType.HEALTH_REGEN,
                    StatType.MOVE_SPEED)
    ),

    // ── Tools ──────────────────────────────────────────────────────────
    PICKAXE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE,
                    StatType.HEALTH_REGEN, StatType.MANA_REGEN,
                    StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_COST,
                    StatType.JUMP_HEIGHT)
    ),
    /**
     * SHOVEL, HOE and MACE repeat PICKAXE's main and bonus lists stat for stat, so all four tool
     * roles draw from identical pools. Editing one constant's lists changes only that role.
     */
    SHOVEL(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE,
                    StatType.HEALTH_REGEN, StatType.MANA_REGEN,
                    StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_COST,
                    StatType.JUMP_HEIGHT)
    ),
    HOE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE,
                    StatType.HEALTH_REGEN, StatType.MANA_REGEN,
                    StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_COST,
                    StatType.JUMP_HEIGHT)
    ),
    MACE(
            List.of(StatType.PHYSICAL_DAMAGE, StatType.ATTACK_SPEED, StatType.MOVE_SPEED, StatType.LUCK),
            List.of(StatType.CRIT_CHANCE, StatType.CRIT_DAMAGE, StatType.MAGIC_DAMAGE,
                    StatType.HEALTH_REGEN, StatType.MANA_REGEN,
                    StatType.COOLDOWN_REDUCTION, StatType.PHYSICAL_DAMAGE_PERCENT,
                    StatType.MAGIC_DAMAGE_PERCENT, StatType.MANA_COST,
                    StatType.JUMP_HEIGHT)
    ),

    // ── Shield ─────────────────────────────────────────────────────────
    SHIELD(
            List.of(StatType.PHYSICAL_RESISTANCE, StatType.MAGIC_RESISTANCE, StatType.SHIELD),
            List.of(StatType.SHIELD_REGEN, StatType.PHYSICAL_DEFENSE,
                    StatType.COOLDOWN_REDUCTION, StatType.HEALTH_REGEN, StatType.SHIELD_PERCENT,
                    StatType.LUCK, StatType.MANA_REGEN,
                    StatType.CRIT_CHANCE, StatType.MAGIC_RESISTANCE)
    );

    // ── Fields ─────────────────────────────────────────────────────────

    private final List<StatType> mainPool;
    /**
     * Each field keeps the list exactly as passed, without copying. Across the constants, main
     * pools hold two to four stats and bonus pools nine to eleven.
     */
    private final List<StatType> bonusPool;

    GearRole(List<StatType> mainPool, List<StatType> bonusPool) {
        this.mainPool = mainPool;
        this.bonusPool = bonusPool;
    }

    /**
     * Both getters return the stored List.of instances directly, so callers get unmodifiable lists
     * and any attempt to add or remove throws.
     */
    public List<StatType> getMainPool() { return mainPool; }
    public List<StatType> getBonusPool() { return bonusPool; }

    // ── Factory Method ─────────────────────────────────────────────────

    /**
     * Determines the gear role for any equipment item.
     * <p>
     * Detection order:
     * <ol>
     *   <li>{@code instanceof ArmorItem} — armor by equipment slot</li>
     *   <li>{@code instanceof SwordItem / AxeItem / TridentItem} — melee weapon</li>
     *   <li>{@code instanceof BowItem / CrossbowItem} — ranged weapon</li>
     *   <li>{@code instanceof ShieldItem} — shield</li>
     *   <li>{@code instanceof PickaxeItem / ShovelItem / HoeItem / MaceItem} — tool</li>
     * </ol>
     *
     * @return the gear role, or {@code null} if the item is not recognized gear
     */
    public static GearRole fromItem(ItemStack stack) {
        // A null or empty stack yields no role rather than an error, so every caller must handle a
        // null result.
        if (stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();

        // Armor — determine by slot
        if (item instanceof ArmorItem armorItem) {
            // Armor is decided only by the item's equipment slot. This branch always returns, so
            // an ArmorItem never reaches the weapon, shield or tool checks below.
            return switch (armorItem.getEquipmentSlot()) {
                case HEAD -> HELMET;
                case CHEST -> CHESTPLATE;
                case LEGS -> LEGGINGS;
                case FEET -> BOOTS;
                // Armor whose slot is not one of the four armor slots gets no role.
                default -> null;
            };
        }

        // Melee weapons
        if (item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem) {
            // Axes and tridents are grouped with swords, so they draw from the melee pools rather
            // than a tool pool.
            return MELEE_WEAPON;
        }

        // Ranged weapons
        if (item instanceof BowItem || item instanceof CrossbowItem) {
            return RANGED_WEAPON;
        }

        // Shield
        if (item instanceof ShieldItem) {
            return SHIELD;
        }

        // Tools
        if (item instanceof PickaxeItem) return PICKAXE;
        if (item instanceof ShovelItem) return SHOVEL;
        if (item instanceof HoeItem) return HOE;
        // The mace is checked along with the digging tools and gets its own MACE role. As a result
        // isTool, not isWeapon, reports true for it.
        if (item instanceof MaceItem) return MACE;

        // Ordinary items and any equipment class not tested above have no role.
        return null;
    }

    // ── Convenience Checks ─────────────────────────────────────────────

    public boolean isArmor() {
        // True exactly for the four slot-based roles that the ArmorItem branch can return.
        return this == HELMET || this == CHESTPLATE || this == LEGGINGS || this == BOOTS;
    }

    public boolean isWeapon() {
        return this == MELEE_WEAPON || this == RANGED_WEAPON;
    }

    public boolean isTool() {
        // Covers the roles returned by the last instanceof chain in fromItem. Together with the
        // other checks, exactly one of isArmor, isWeapon, isTool and isShield is true for any
        // role.
        return this == PICKAXE || this == SHOVEL || this == HOE || this == MACE;
    }

    public boolean isShield() {
        return this == SHIELD;
    }
}
