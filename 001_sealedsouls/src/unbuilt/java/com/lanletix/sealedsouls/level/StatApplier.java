/*
 * Recomputes a player's attributes and custom stats from their chosen character, their allocated
 * stat levels and their accessories and gear. applyStats drives the pipeline in order. It saves
 * current mana and shield, then resets base attribute values, max mana and max summons from the
 * character. Next it strips this class's attribute modifiers and rebuilds them, together with the
 * PlayerStatsData stats, from PlayerLevelData levels plus equipment bonuses. Finally it caps mana
 * and shield at the new maximums. The level step reads max mana and max summons as its bases, so
 * it relies on the character step having run earlier in the same call.
 */
package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerLevelData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Applies stat bonuses from player level data to their attributes.
 */
public class StatApplier {

    // Ids for attribute modifiers (unique to sealedsouls)
    private static final ResourceLocation HEALTH_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_health");
    /**
     * Flat and percent damage bonuses share this one id, combined into a single ADD_VALUE amount.
     */
    private static final ResourceLocation DAMAGE_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_damage");
    private static final ResourceLocation SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_speed");
    private static final ResourceLocation JUMP_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_jump");
    /**
     * The only id applied with ADD_MULTIPLIED_BASE, so its amount is a fraction of base attack
     * speed rather than a flat value.
     */
    private static final ResourceLocation ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_attack_speed");
    private static final ResourceLocation LUCK_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_luck");
    private static final ResourceLocation ARMOR_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_armor");

    /**
     * Gear tier bonuses use ids separate from the stat ids, so ARMOR and ATTACK_DAMAGE each hold
     * two of this class's modifiers at once without one replacing the other.
     */
    private static final ResourceLocation GEAR_ARMOR_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_armor");
    private static final ResourceLocation GEAR_TOUGHNESS_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_toughness");
    private static final ResourceLocation GEAR_DAMAGE_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_damage");

    // Cache base values from character
    private static final Map<UUID, Double> CACHED_BASE_HEALTH = new HashMap<>();
    /**
     * Like the health map above, these are filled per UUID by applyCharacterBaseStats and emptied
     * by clearCache; entries for a player stay until cleared.
     */
    private static final Map<UUID, Double> CACHED_BASE_DAMAGE = new HashMap<>();
    private static final Map<UUID, Double> CACHED_BASE_SPEED = new HashMap<>();
    private static final Map<UUID, Integer> CACHED_BASE_MANA = new HashMap<>();
    private static final Map<UUID, Integer> CACHED_BASE_SUMMONS = new HashMap<>();

    /**
     * Gets total stat bonus from both accessories and equipped gear.
     */
    private static double getEquipmentStatBonus(Player player, StatType type) {
        // Returns the raw sum of both sources; callers apply each stat's own factor, e.g. percent
        // stats multiply it by 0.01, so an equipment value of 5 means 5%.
        return com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalStatBonus(player, type)
               + com.lanletix.sealedsouls.gear.GearManager.getTotalStatBonus(player, type);
    }

    /**
     * Applies all stats based on player's character and level data.
     * Current mana and shield are kept, only capped at the new maximums.
     */
    public static void applyStats(Player player) {
        // A null player is ignored, leaving every attribute and stat as it was.
        if (player == null)
            return;

        UUID uuid = player.getUUID();

        // Save current mana - player controls it
        int currentMana = PlayerStatsData.getCurrentMana(player);
        // Read before any step runs, because the level step overwrites the maxima and may itself
        // lower current shield.
        int currentShield = PlayerStatsData.getCurrentShield(player);

        // First, apply character base stats
        applyCharacterBaseStats(player);

        // Remove stat modifiers before applying (to avoid accumulation)
        removeStatModifiers(player);

        // Then, apply level stat bonuses (this sets maxMana)
        applyLevelStats(player);

        // After applyLevelStats, PlayerStatsData has new max mana
        int maxMana = PlayerStatsData.getMaxMana(player);
        // Both maxima now include the character base plus level and equipment bonuses, e.g.
        // character mana 100 may have become 130.
        int maxShield = PlayerStatsData.getMaxShield(player);

        // Restore mana - player controls it, only cap at max
        PlayerStatsData.setCurrentMana(player, Math.min(currentMana, maxMana));
        // Only ever lowers: with current mana 150 and a new max of 130 the player keeps 130, while
        // 80 stays 80; nothing is refilled.
        PlayerStatsData.setCurrentShield(player, Math.min(currentShield, maxShield));
    }

    /**
     * Applies base stats from the player's selected character.
     */
    private static void applyCharacterBaseStats(Player player) {
        // With no character selected, base values, max mana and max summons keep whatever they
        // held before, and the level step builds on those.
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        if (characterId == null || characterId.isEmpty()) {
            return;
        }

        // An id that CharacterRegistry does not know is treated the same as no character.
        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            return;
        }

        UUID uuid = player.getUUID();

        // Apply health
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null) {
            // Sets the base value rather than adding a modifier, so the character health replaces
            // the vanilla base, and the percent health bonus later scales from it.
            healthAttr.setBaseValue(character.getHealth());
            CACHED_BASE_HEALTH.put(uuid, (double) character.getHealth());
        }

        // Apply attack damage
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) {
            damageAttr.setBaseValue(character.getDamage());
            CACHED_BASE_DAMAGE.put(uuid, (double) character.getDamage());
        }

        // Apply movement speed
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // Movement speed base is a fixed 0.1 for every character, not a character value.
            speedAttr.setBaseValue(0.1);
            CACHED_BASE_SPEED.put(uuid, 0.1);
        }

        // Store mana and summons in PlayerStatsData
        CACHED_BASE_MANA.put(uuid, character.getMana());
        // Max mana and max summons start from the character here; applyLevelStats then reads them
        // back as bases and overwrites them with the boosted totals.
        PlayerStatsData.setMaxMana(player, character.getMana());

        CACHED_BASE_SUMMONS.put(uuid, character.getMaxSummons());
        PlayerStatsData.setMaxSummons(player, character.getMaxSummons());
    }

    /**
     * Applies stat bonuses from level allocations.
     * Also includes equipment bonuses (accessories + gear).
     */
    private static void applyLevelStats(Player player) {
        PlayerLevelData data = PlayerLevelData.get(player);
        // Without level data nothing is rebuilt; the modifiers were already removed, so only the
        // character base values remain on the attributes.
        if (data == null)
            return;

        // Get base values from current attributes
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Percent bonuses scale from base values, not from totals, so other modifiers never feed
        // into them; 20, 1 and 0.1 apply only if an attribute is missing.
        double baseHealth = healthAttr != null ? healthAttr.getBaseValue() : 20;
        double baseDamage = damageAttr != null ? damageAttr.getBaseValue() : 1;
        double baseSpeed = speedAttr != null ? speedAttr.getBaseValue() : 0.1;

        // ============================================================================
        // DAMAGE STATS
        // ============================================================================

        // Физ урон: +0.1 per level
        int physDmg = data.getStatLevel(StatType.PHYSICAL_DAMAGE);
        // The level part is flat: 10 levels give 1.0 damage, and the equipment value is added
        // unscaled.
        double bonusPhysDmg = physDmg * 0.1 + getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE);

        // Физ урон %: +0.25% per level
        int physDmgPct = data.getStatLevel(StatType.PHYSICAL_DAMAGE_PERCENT);
        // A fraction of base damage: 20 levels give 0.05, so a base of 4 adds 0.2 to the damage
        // modifier on top of the flat bonus.
        double bonusPhysDmgPct = physDmgPct * 0.0025 + getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT) * 0.01;

        // Скор. атаки: +0.5% per level
        int atkSpeed = data.getStatLevel(StatType.ATTACK_SPEED);
        // A fraction for ADD_MULTIPLIED_BASE: 10 levels give 0.05, making attack speed base ×
        // 1.05; each equipment point counts 0.05.
        double bonusAtkSpeed = atkSpeed * 0.005 + getEquipmentStatBonus(player, StatType.ATTACK_SPEED) * 0.05;

        // ============================================================================
        // DEFENSE STATS
        // ============================================================================

        // Физ защита: +0.1 per level
        int armor = data.getStatLevel(StatType.PHYSICAL_DEFENSE);
        double bonusArmor = armor * 0.1 + getEquipmentStatBonus(player, StatType.PHYSICAL_DEFENSE);

        // ============================================================================
        // HEALTH & MOVEMENT STATS
        // ============================================================================

        // Здоровье: +0.25 per level
        int health = data.getStatLevel(StatType.HEALTH);
        // 8 levels give 2.0 extra max health before equipment.
        double bonusHealth = health * 0.25 + getEquipmentStatBonus(player, StatType.HEALTH);

        // Здоровье %: +1% per level
        int healthPct = data.getStatLevel(StatType.HEALTH_PERCENT);
        // With base health 20 and 5 levels this is 0.05, so the health modifier adds 20 × 0.05 =
        // 1.0 on top of the flat bonus.
        double bonusHealthPct = healthPct * 0.01 + getEquipmentStatBonus(player, StatType.HEALTH_PERCENT) * 0.01;

        // Скор. передвижения: +0.005 per level
        int speed = data.getStatLevel(StatType.MOVE_SPEED);
        // Added flat onto the 0.1 base: 4 levels give 0.02, for a speed of 0.12; equipment points
        // count 0.05 each.
        double bonusSpeed = speed * 0.005 + getEquipmentStatBonus(player, StatType.MOVE_SPEED) * 0.05;

        // Высота прыжка: +0.01 per level
        int jump = data.getStatLevel(StatType.JUMP_HEIGHT);
        // Equipment points count 0.1 each, ten times as much as a level.
        double bonusJump = jump * 0.01 + getEquipmentStatBonus(player, StatType.JUMP_HEIGHT) * 0.1;

        // Удача: +0.01 per level
        int luck = data.getStatLevel(StatType.LUCK);
        double bonusLuck = luck * 0.01 + getEquipmentStatBonus(player, StatType.LUCK);

        // ============================================================================
        // CRIT STATS (stored in PlayerStatsData)
        // ============================================================================

        // Крит урон: +0.25% per level
        int critDmg = data.getStatLevel(StatType.CRIT_DAMAGE);
        // Crit values stay fractions: 40 levels give 0.1; both crit values are handed to
        // PlayerStatsData at the end of this method.
        double bonusCritDmg = critDmg * 0.0025 + getEquipmentStatBonus(player, StatType.CRIT_DAMAGE) * 0.01;

        // Крит шанс: +0.25% per level
        int critChance = data.getStatLevel(StatType.CRIT_CHANCE);
        double bonusCritChance = critChance * 0.0025 + getEquipmentStatBonus(player, StatType.CRIT_CHANCE) * 0.01;

        // Apply modifiers to attributes
        applyAttributeModifier(player, Attributes.ATTACK_DAMAGE, DAMAGE_MODIFIER,
                bonusPhysDmg + (baseDamage * bonusPhysDmgPct), AttributeModifier.Operation.ADD_VALUE);
        // Each call removes and re-adds its id, so repeated recomputes replace rather than stack.
        applyAttributeModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER, bonusAtkSpeed,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyAttributeModifier(player, Attributes.ARMOR, ARMOR_MODIFIER, bonusArmor, AttributeModifier.Operation.ADD_VALUE);
        // Tier amounts come straight from GearManager with no level scaling.
        applyAttributeModifier(player, Attributes.ARMOR, GEAR_ARMOR_TIER_MODIFIER, com.lanletix.sealedsouls.gear.GearManager.getEquippedArmorTierBonus(player), AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, Attributes.ARMOR_TOUGHNESS, GEAR_TOUGHNESS_TIER_MODIFIER, com.lanletix.sealedsouls.gear.GearManager.getEquippedArmorTierToughness(player), AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, Attributes.ATTACK_DAMAGE, GEAR_DAMAGE_TIER_MODIFIER, com.lanletix.sealedsouls.gear.GearManager.getEquippedWeaponTierBonus(player), AttributeModifier.Operation.ADD_VALUE);
        // Flat health plus percent-of-base health go in as one ADD_VALUE amount.
        applyAttributeModifier(player, Attributes.MAX_HEALTH, HEALTH_MODIFIER, bonusHealth + (baseHealth * bonusHealthPct),
                AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, bonusSpeed,
                AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, Attributes.JUMP_STRENGTH, JUMP_MODIFIER, bonusJump,
                AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, Attributes.LUCK, LUCK_MODIFIER, bonusLuck, AttributeModifier.Operation.ADD_VALUE);

        // ============================================================================
        // MANA & RESOURCE STATS (stored in PlayerStatsData)
        // ============================================================================

        // Кол-во маны: +5 per level + %
        int manaLevel = data.getStatLevel(StatType.MANA);
        int manaPctLevel = data.getStatLevel(StatType.MANA_PERCENT);

        // Get the base set from the character
        int baseMana = PlayerStatsData.getMaxMana(player);

        // Upgrade bonuses
        double manaBonus = (manaLevel * 5) + getEquipmentStatBonus(player, StatType.MANA);
        // Both sources count in percent points: 10 levels give 0.1.
        double manaPctBonus = (manaPctLevel * 0.01) + (getEquipmentStatBonus(player, StatType.MANA_PERCENT) * 0.01);

        // Formula: BaseMana + Bonus + (BaseMana * % Bonus)
        double totalMana = baseMana + manaBonus + (baseMana * manaPctBonus);
        // The base is the character mana set earlier in this call: 100 with 4 mana levels (+20)
        // and 10 percent levels (+10) gives 130; the cast drops any fraction.
        PlayerStatsData.setMaxMana(player, (int) totalMana);

        // Реген маны: +20% per level
        double manaRegen = 1.0 + (data.getStatLevel(StatType.MANA_REGEN) * 0.2)
                + (getEquipmentStatBonus(player, StatType.MANA_REGEN) * 0.2);
        // A multiplier that starts at 1.0: 3 levels give 1.6.
        PlayerStatsData.setManaRegen(player, manaRegen);

        // Потреб. маны: 0.5% per level, diminishing
        double manaCost = calculateDiminishingReturns(data.getStatLevel(StatType.MANA_COST), 0.005)
                + (getEquipmentStatBonus(player, StatType.MANA_COST) * 0.005);
        // Only the level part follows the diminishing curve; equipment adds linearly at 0.005 per
        // point outside it, so the total is not held under that curve's limit.
        PlayerStatsData.setManaCost(player, manaCost);

        // Реген здоровья: +0.05 per level
        double healthRegen = data.getStatLevel(StatType.HEALTH_REGEN) * 0.05 + getEquipmentStatBonus(player, StatType.HEALTH_REGEN) * 0.05;
        // Flat, with no base: 0 levels and no equipment give 0.
        PlayerStatsData.setHealthRegen(player, healthRegen);

        // Щит: +0.5 per level
        int shieldBase = (int) (data.getStatLevel(StatType.SHIELD) * 0.5 + getEquipmentStatBonus(player, StatType.SHIELD));
        
        // Восст. щита: +10% per level
        int shieldRegenLevel = data.getStatLevel(StatType.SHIELD_REGEN);
        double shieldRegen = (shieldRegenLevel * 0.1) + (getEquipmentStatBonus(player, StatType.SHIELD_REGEN) * 0.1);

        // Current shield is read before the new max is written, so a value above it is cut down; a
        // max built from 3 levels is (int) 1.5 = 1.
        int currentShield = PlayerStatsData.getCurrentShield(player);
        PlayerStatsData.setMaxShield(player, shieldBase);
        if (currentShield > shieldBase) {
            PlayerStatsData.setCurrentShield(player, shieldBase);
        }
        PlayerStatsData.setShieldRegen(player, shieldRegen);

        // Скор. перезарядки: 0.5% per level, diminishing
        double cdReduction = calculateDiminishingReturns(data.getStatLevel(StatType.COOLDOWN_REDUCTION), 0.005)
                + (getEquipmentStatBonus(player, StatType.COOLDOWN_REDUCTION) * 0.005);
        // Cooldown reduction uses the same curve and equipment factor as mana cost.
        PlayerStatsData.setCooldownReduction(player, cdReduction);

        // Физ/Маг сопротивление: 0.5% per level, diminishing
        double physRes = calculateDiminishingReturns(data.getStatLevel(StatType.PHYSICAL_RESISTANCE), 0.005)
                + (getEquipmentStatBonus(player, StatType.PHYSICAL_RESISTANCE) * 0.01);
        // Resistances take equipment points at 0.01 each, double the 0.005 that the first level
        // gives.
        double magicRes = calculateDiminishingReturns(data.getStatLevel(StatType.MAGIC_RESISTANCE), 0.005)
                + (getEquipmentStatBonus(player, StatType.MAGIC_RESISTANCE) * 0.01);
        PlayerStatsData.setPhysicalResistance(player, physRes);
        PlayerStatsData.setMagicResistance(player, magicRes);

        // Макс. призывных: +0.05 per level
        int summonLevel = data.getStatLevel(StatType.MAX_SUMMONS);
        // Fractional slot progress: 20 levels give exactly 1.0.
        double bonusSlots = (summonLevel * 0.05) + (getEquipmentStatBonus(player, StatType.MAX_SUMMONS) * 0.05);

        // Get base max summons from character
        int baseSlots = PlayerStatsData.getMaxSummons(player);
        // Floored, so 19 levels (0.95) add nothing; the base is the character summons set earlier
        // in this call.
        int totalSlots = baseSlots + (int) Math.floor(bonusSlots);
        // Keeps at least one summon slot even if the total falls to zero or below.
        PlayerStatsData.setMaxSummons(player, Math.max(1, totalSlots));

        // Макс. стражей: +0.05 per level
        int maxGuardians = (int) (data.getStatLevel(StatType.MAX_GUARDIANS) * 0.05 + getEquipmentStatBonus(player, StatType.MAX_GUARDIANS) * 0.05);
        // Truncated, with no base or minimum, so fewer than 20 levels and no equipment give 0
        // guardians.
        PlayerStatsData.setMaxGuardians(player, maxGuardians);

        PlayerStatsData.setCritDamage(player, bonusCritDmg);
        PlayerStatsData.setCritChance(player, bonusCritChance);

    }
    /**
     * Helper to add/update attribute modifier.
     */
    private static void applyAttributeModifier(Player player, net.minecraft.core.Holder<Attribute> attributeHolder, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        // Does nothing if the player lacks this attribute.
        AttributeInstance instance = player.getAttribute(attributeHolder);
        if (instance != null) {
            // Removing by id first means the new amount always replaces any earlier modifier with
            // the same id.
            instance.removeModifier(id);
            // A zero amount leaves the attribute without this modifier instead of adding an empty
            // one.
            if (amount != 0) {
                // Transient modifiers are not written to saved entity data, so these bonuses exist
                // only through recomputation.
                instance.addTransientModifier(new AttributeModifier(id, amount, operation));
            }
        }
    }

    /**
     * Each level adds baseValue of the remaining share; stops once the remaining share drops to 1%.
     */
    private static double calculateDiminishingReturns(int level, double baseValue) {
        // Zero levels give 0, and a negative level also gives 0 because the loop never runs.
        if (level == 0)
            return 0.0;
        double summary = 0.0;
        double currentPercent = 1.0;
        for (int i = 0; i < level; i++) {
            // Each step takes baseValue of the share still remaining, so summary always equals 1 −
            // currentPercent; with 0.005, level 1 gives 0.005 and level 3 about 0.014925.
            double added = currentPercent * baseValue;
            summary += added;
            currentPercent -= added;
            // Stopping once the remaining share is at or below 0.01 keeps the result near 0.99 at
            // most, however high the level.
            if (currentPercent <= 0.01)
                break;
        }
        return summary;
    }

    /**
     * Removes all stat modifiers from attributes before re-applying.
     */
    private static void removeStatModifiers(Player player) {
        // Guards direct calls; applyStats does not depend on this check because it tests for null
        // itself.
        if (player == null)
            return;

        // Remove HEALTH_MODIFIER (stat_health)
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        // Clears all ten ids this class adds, across eight attributes, including both gear tier
        // ids.
        if (healthAttr != null) {
            healthAttr.removeModifier(HEALTH_MODIFIER);
        }

        // Remove DAMAGE_MODIFIER (stat_damage) and GEAR_DAMAGE_TIER_MODIFIER
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) {
            damageAttr.removeModifier(DAMAGE_MODIFIER);
            damageAttr.removeModifier(GEAR_DAMAGE_TIER_MODIFIER);
        }

        // Remove SPEED_MODIFIER (stat_speed)
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.removeModifier(SPEED_MODIFIER);
        }

        // Remove JUMP_MODIFIER (stat_jump)
        AttributeInstance jumpAttr = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jumpAttr != null) {
            jumpAttr.removeModifier(JUMP_MODIFIER);
        }

        // Remove LUCK_MODIFIER (stat_luck)
        AttributeInstance luckAttr = player.getAttribute(Attributes.LUCK);
        if (luckAttr != null) {
            luckAttr.removeModifier(LUCK_MODIFIER);
        }

        // Remove ARMOR_MODIFIER (stat_armor) and GEAR_ARMOR_TIER_MODIFIER
        AttributeInstance armorAttr = player.getAttribute(Attributes.ARMOR);
        if (armorAttr != null) {
            armorAttr.removeModifier(ARMOR_MODIFIER);
            armorAttr.removeModifier(GEAR_ARMOR_TIER_MODIFIER);
        }

        // Remove GEAR_TOUGHNESS_TIER_MODIFIER
        AttributeInstance toughnessAttr = player.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughnessAttr != null) {
            toughnessAttr.removeModifier(GEAR_TOUGHNESS_TIER_MODIFIER);
        }

        // Remove ATTACK_SPEED_MODIFIER (stat_attack_speed)
        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeedAttr != null) {
            attackSpeedAttr.removeModifier(ATTACK_SPEED_MODIFIER);
        }
    }

    /**
     * Clears cached base stats for a player.
     */
    public static void clearCache(Player player) {
        if (player == null)
            return;
        UUID uuid = player.getUUID();
        // Only the cached entries go; attributes and PlayerStatsData keep their current values.
        CACHED_BASE_HEALTH.remove(uuid);
        CACHED_BASE_DAMAGE.remove(uuid);
        CACHED_BASE_SPEED.remove(uuid);
        CACHED_BASE_MANA.remove(uuid);
        CACHED_BASE_SUMMONS.remove(uuid);
    }

    /**
     * Refreshes all stats - call after character/level changes.
     */
    public static void refreshCache(Player player) {
        if (player == null)
            return;
        // The cache is emptied first, then applyStats fills it again from the current character.
        clearCache(player);
        applyStats(player);
    }
}
