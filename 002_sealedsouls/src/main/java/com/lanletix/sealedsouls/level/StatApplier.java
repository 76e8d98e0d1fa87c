package com.lanletix.sealedsouls.level;

import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.gear.GearManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Applies stat bonuses to players based on their character and stat levels.
 * Handles Health, Physical Damage, Physical Defense, Attack Speed, Move Speed, Jump Height, Luck, and all new stats.
 * Also integrates with AccessoryManager for accessory-based stat bonuses.
 */
public class StatApplier
{
    // Attribute modifier IDs
    private static final ResourceLocation HEALTH_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_health");
    private static final ResourceLocation DAMAGE_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_damage");
    private static final ResourceLocation SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_speed");
    private static final ResourceLocation JUMP_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_jump");
    private static final ResourceLocation ATTACK_SPEED_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_attack_speed");
    private static final ResourceLocation LUCK_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_luck");
    private static final ResourceLocation ARMOR_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "stat_armor");
    private static final ResourceLocation GEAR_ARMOR_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_armor");
    private static final ResourceLocation GEAR_TOUGHNESS_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_toughness");
    private static final ResourceLocation GEAR_DAMAGE_TIER_MODIFIER = ResourceLocation.fromNamespaceAndPath("sealedsouls", "gear_tier_damage");

    // Stat scaling constants
    // Conversion factor: equipment bonus -> movement speed percent.
    // The resulting percent is taken of the BASE move speed, so a 25% bonus on a
    // base speed of 0.1 yields +0.025.
    private static final double EQUIP_SPEED_TO_PERCENT = 50.0;
    // Conversion factor: equipment bonus -> jump strength percent of the base jump strength
    private static final double EQUIP_JUMP_TO_PERCENT = 23.80952380952381;

    // Max caps
    private static final double MAX_RESISTANCE = 0.9;
    private static final double MAX_COOLDOWN_REDUCTION = 0.8;

    // Scale for equipment cooldown/resistance bonuses
    // Equipment provides flat bonuses, character levels get diminishing returns
    private static final double EQUIP_RESISTANCE_COOLDOWN_SCALE = 0.8;

    // Store character base stats for scaling
    private static final Map<UUID, Double> CACHED_BASE_HEALTH = new HashMap<>();
    private static final Map<UUID, Double> CACHED_BASE_DAMAGE = new HashMap<>();
    private static final Map<UUID, Double> CACHED_BASE_SPEED = new HashMap<>();
    private static final Map<UUID, Integer> CACHED_BASE_MANA = new HashMap<>();
    private static final Map<UUID, Integer> CACHED_BASE_SUMMONS = new HashMap<>();

    /**
     * Gets the total equipment bonus for a stat type from all equipped accessories and items.
     */
    private static double getEquipmentStatBonus(Player player, StatType type)
    {
        double accessoryBonus = com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalStatBonus(player, type);
        double gearBonus = GearManager.getTotalStatBonus(player, type);
        return accessoryBonus + gearBonus;
    }

    /**
     * Gets the total equipment property bonus (e.g., "+20% attack speed") for the specified stat type.
     */
    private static double getPropertyStatBonus(Player player, StatType type)
    {
        double accessoryBonus = com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalPropertyBonus(player, type);
        double gearBonus = GearManager.getTotalPropertyBonus(player, type);
        return accessoryBonus + gearBonus;
    }

    /**
     * Gets the total equipment slot bonus (e.g., "+2 summon slots").
     */
    private static double getEquipmentSlotBonus(Player player, StatType type)
    {
        double accessoryBonus = com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalSlotBonus(player, type);
        double gearBonus = GearManager.getTotalSlotBonus(player, type);
        return accessoryBonus + gearBonus;
    }

    /**
     * Apply all stats to a player based on their data.
     * Stats come from two sources:
     * - Character levels
     * - Equipment bonuses that are added on top
     *
     * IMPORTANT: This preserves player's current resource levels (mana, shield) and only
     * caps them at the new maximum. Use refreshCache() to reapply after stat changes.
     */
    public static void applyStats(Player player)
    {
        if (player == null) return;

        UUID uuid = player.getUUID();

        // Preserve current resource levels before applying stats
        int currentMana = PlayerStatsData.getCurrentMana(player);
        int currentShield = PlayerStatsData.getCurrentShield(player);

        // Apply character base stats
        applyCharacterBaseStats(player);

        // Remove old modifiers so we can reapply clean
        removeStatModifiers(player);

        applyLevelStats(player);

        // Restore current resources, capped at new maximums
        int newMaxMana = PlayerStatsData.getMaxMana(player);
        int newMaxShield = PlayerStatsData.getMaxShield(player);
        PlayerStatsData.setCurrentMana(player, Math.min(currentMana, newMaxMana));
        PlayerStatsData.setCurrentShield(player, Math.min(currentShield, newMaxShield));
    }

    /**
     * Apply level and equipment based stats on top of the character base stats.
     */
    private static void applyLevelStats(Player player)
    {
        // Get level data
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) return;

        // Get character base values for scaling equipment bonuses
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);

        double baseHealth = healthAttr != null ? healthAttr.getBaseValue() : 20.0;
        double baseDamage = damageAttr != null ? damageAttr.getBaseValue() : 1.0;
        double baseSpeed = speedAttr != null ? speedAttr.getBaseValue() : 0.1;

        // === PHYSICAL DAMAGE ===
        int physDmg = data.getStatLevel(StatType.PHYSICAL_DAMAGE);
        double bonusPhysDmg = physDmg * 0.1; // +0.1 damage per level (balanced)
        bonusPhysDmg += com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalStatBonus(player, StatType.PHYSICAL_DAMAGE); // Equipment bonus

        // === PHYSICAL DAMAGE PERCENT (balanced) ===
        // Percent of the base damage
        int physDmgPct = data.getStatLevel(StatType.PHYSICAL_DAMAGE_PERCENT);
        double bonusPhysDmgPct = physDmgPct * 0.0025; // +0.25% per level (balanced)
        bonusPhysDmgPct += getEquipmentStatBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT) * 0.01; // Same formula for equipment
        bonusPhysDmgPct += com.lanletix.sealedsouls.accessory.AccessoryResonance.statBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT) / 100.0; // Resonance also contributes

        // === ATTACK SPEED (balanced) ===
        int atkSpeed = data.getStatLevel(StatType.ATTACK_SPEED);
        double bonusAtkSpeed = atkSpeed * 0.005; // +0.5% attack speed per level (balanced)
        bonusAtkSpeed += getEquipmentStatBonus(player, StatType.ATTACK_SPEED) * 0.05; // Equipment percentage
        bonusAtkSpeed += getPropertyStatBonus(player, StatType.ATTACK_SPEED) / 100.0; // Equipment properties

        // === PHYSICAL DEFENSE ===
        int armor = data.getStatLevel(StatType.PHYSICAL_DEFENSE);
        double bonusArmor = armor * 0.1; // +0.1 armor per level (balanced)
        bonusArmor += com.lanletix.sealedsouls.accessory.AccessoryManager.getTotalStatBonus(player, StatType.PHYSICAL_DEFENSE); // Equipment bonus

        // === HEALTH (balanced) ===
        int health = data.getStatLevel(StatType.HEALTH);
        double bonusHealth = health * 0.25; // +0.25 health per level
        bonusHealth += getEquipmentStatBonus(player, StatType.HEALTH); // Equipment bonus +
        bonusHealth += getPropertyStatBonus(player, StatType.HEALTH); // properties

        // === HEALTH PERCENT (balanced) ===
        int healthPct = data.getStatLevel(StatType.HEALTH_PERCENT);
        double bonusHealthPct = healthPct * 0.01; // +1% HP per level (balanced)
        bonusHealthPct += getEquipmentStatBonus(player, StatType.HEALTH_PERCENT) * 0.01;
        bonusHealthPct += getPropertyStatBonus(player, StatType.HEALTH_PERCENT) / 100.0;

        // === MOVE SPEED (balanced) ===
        int speed = data.getStatLevel(StatType.MOVE_SPEED);
        double equipSpeedPercent = getEquipmentStatBonus(player, StatType.MOVE_SPEED) * EQUIP_SPEED_TO_PERCENT;
        double bonusSpeed = speed * 0.005; // +0.005 per level regardless of base (balanced)
        bonusSpeed += baseSpeed * (equipSpeedPercent / 100.0);
        bonusSpeed += baseSpeed * (getPropertyStatBonus(player, StatType.MOVE_SPEED) / 100.0);

        // === JUMP HEIGHT (percentage of base jump strength, like speed) ===
        int jump = data.getStatLevel(StatType.JUMP_HEIGHT);
        AttributeInstance jumpBaseAttr = player.getAttribute(Attributes.JUMP_STRENGTH);
        double baseJump = jumpBaseAttr != null ? jumpBaseAttr.getBaseValue() : 0.42;
        double equipJumpPercent = getEquipmentStatBonus(player, StatType.JUMP_HEIGHT) * EQUIP_JUMP_TO_PERCENT;
        double bonusJump = jump * 0.01;
        bonusJump += baseJump * (equipJumpPercent / 100.0);
        bonusJump += baseJump * (getPropertyStatBonus(player, StatType.JUMP_HEIGHT) / 100.0);

        // === LUCK (balanced) ===
        int luck = data.getStatLevel(StatType.LUCK);
        double bonusLuck = luck * 0.01; // +0.01 luck per level (balanced)
        bonusLuck += getEquipmentStatBonus(player, StatType.LUCK);
        bonusLuck += getPropertyStatBonus(player, StatType.LUCK);

        // === CRIT DAMAGE (balanced) ===
        int critDmg = data.getStatLevel(StatType.CRIT_DAMAGE);
        double bonusCritDmg = critDmg * 0.0025; // +0.25% per level (balanced)
        bonusCritDmg += getEquipmentStatBonus(player, StatType.CRIT_DAMAGE) * 0.01;
        bonusCritDmg += getPropertyStatBonus(player, StatType.CRIT_DAMAGE) / 100.0;

        // === CRIT CHANCE (balanced) ===
        int critChance = data.getStatLevel(StatType.CRIT_CHANCE);
        double bonusCritChance = critChance * 0.0025; // +0.25% per level (balanced)
        bonusCritChance += getEquipmentStatBonus(player, StatType.CRIT_CHANCE) * 0.01;
        bonusCritChance += getPropertyStatBonus(player, StatType.CRIT_CHANCE) / 100.0;

        // Apply attribute modifiers
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, DAMAGE_MODIFIER,
            bonusPhysDmg + (baseDamage * bonusPhysDmgPct), AttributeModifier.Operation.ADD_VALUE); // Total damage affected
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED, ATTACK_SPEED_MODIFIER, Math.max(bonusAtkSpeed, -0.90), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, ARMOR_MODIFIER, bonusArmor, AttributeModifier.Operation.ADD_VALUE);

        // Apply unique gear tier bonuses
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, GEAR_ARMOR_TIER_MODIFIER,
            GearManager.getEquippedArmorTierBonus(player), AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS, GEAR_TOUGHNESS_TIER_MODIFIER,
            GearManager.getEquippedArmorTierToughness(player), AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, GEAR_DAMAGE_TIER_MODIFIER,
            GearManager.getEquippedWeaponTierBonus(player), AttributeModifier.Operation.ADD_VALUE);

        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, HEALTH_MODIFIER,
            bonusHealth + (baseHealth * bonusHealthPct), AttributeModifier.Operation.ADD_VALUE); // Total health affected
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, Math.max(bonusSpeed, -baseSpeed * 0.80), AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.JUMP_STRENGTH, JUMP_MODIFIER, bonusJump, AttributeModifier.Operation.ADD_VALUE);
        applyAttributeModifier(player, net.minecraft.world.entity.ai.attributes.Attributes.LUCK, LUCK_MODIFIER, bonusLuck, AttributeModifier.Operation.ADD_VALUE);

        // === NEW STATS ===

        // Max Mana (character base + mana level + equipment + percent of base)
        int manaLevel = data.getStatLevel(StatType.MANA);
        int manaPctLevel = data.getStatLevel(StatType.MANA_PERCENT);
        // Get base mana from character (without level bonuses applied)
        int baseMana = CACHED_BASE_MANA.getOrDefault(player.getUUID(), 0);
        // Calculate bonus mana (independent of percent)
        double manaBonus = manaLevel * 5; // +5 mana per level
        manaBonus += getEquipmentStatBonus(player, StatType.MANA);
        manaBonus += getPropertyStatBonus(player, StatType.MANA);
        // Calculate percent bonus, applied to the base only
        double manaPctBonus = manaPctLevel * 0.01; // 1% per level
        manaPctBonus += getEquipmentStatBonus(player, StatType.MANA_PERCENT) * 0.01;
        manaPctBonus += getPropertyStatBonus(player, StatType.MANA_PERCENT) / 100.0;
        // Total: base * (1 + percent) + flat bonus
        double totalMana = baseMana + manaBonus + (baseMana * manaPctBonus);
        PlayerStatsData.setMaxMana(player, (int) totalMana);

        // Mana Regen (balanced: regen +0.2 per level)
        double manaRegen = 1.0 + (data.getStatLevel(StatType.MANA_REGEN) * 0.2);  // Base 1.0 + level bonus
        manaRegen += getEquipmentStatBonus(player, StatType.MANA_REGEN) * 0.2;
        manaRegen += getPropertyStatBonus(player, StatType.MANA_REGEN) * 0.2;
        PlayerStatsData.setManaRegen(player, manaRegen);

        // Mana Cost Reduction (diminishing returns) - balanced
        double manaCost = calculateDiminishingReturns(data.getStatLevel(StatType.MANA_COST), 0.005);  // 0.5% per level
        manaCost += getEquipmentStatBonus(player, StatType.MANA_COST) * 0.002;
        manaCost += getPropertyStatBonus(player, StatType.MANA_COST) / 100.0;
        PlayerStatsData.setManaCost(player, manaCost);

        // Health Regen (balanced: +0.05 per level, flat value like Mana Regen)
        double healthRegen = data.getStatLevel(StatType.HEALTH_REGEN) * 0.05;
        healthRegen += getEquipmentStatBonus(player, StatType.HEALTH_REGEN) * 0.05;
        healthRegen += getPropertyStatBonus(player, StatType.HEALTH_REGEN) * 0.05;
        PlayerStatsData.setHealthRegen(player, healthRegen);

        // Shield (balanced: +0.5 per flat level, plus percent)
        // flat * (1 + shield percent)
        double shieldFlat = data.getStatLevel(StatType.SHIELD) * 0.5;
        shieldFlat += getEquipmentStatBonus(player, StatType.SHIELD);
        shieldFlat += getPropertyStatBonus(player, StatType.SHIELD);
        int shieldPctLevel = data.getStatLevel(StatType.SHIELD_PERCENT);
        double shieldPercent = shieldPctLevel * 0.01; // +1% per level
        shieldPercent += getEquipmentStatBonus(player, StatType.SHIELD_PERCENT) / 100.0;
        shieldPercent += getPropertyStatBonus(player, StatType.SHIELD_PERCENT) / 100.0;
        int shieldBase = (int) Math.round(shieldFlat * (1.0 + shieldPercent));
        // Shield Regen (balanced: +0.1 per level, flat value)
        int shieldRegenLevel = data.getStatLevel(StatType.SHIELD_REGEN);
        double shieldRegen = shieldRegenLevel * 0.1;
        shieldRegen += getEquipmentStatBonus(player, StatType.SHIELD_REGEN) * 0.1;
        shieldRegen += getPropertyStatBonus(player, StatType.SHIELD_REGEN) * 0.1;

        // Cap the current shield at the new maximum
        int currentShield = PlayerStatsData.getCurrentShield(player);
        PlayerStatsData.setMaxShield(player, shieldBase);
        if (currentShield > shieldBase) {
            PlayerStatsData.setCurrentShield(player, shieldBase);
        }
        PlayerStatsData.setShieldRegen(player, shieldRegen);

        // Cooldown Reduction (diminishing returns from levels, max MAX_COOLDOWN_REDUCTION) - balanced
        // Equipment provides flat bonus that stacks on top
        double cdReductionEquip = (getEquipmentStatBonus(player, StatType.COOLDOWN_REDUCTION) * 0.002) + // Equipment bonus
                                  (getPropertyStatBonus(player, StatType.COOLDOWN_REDUCTION) / 100.0);   // Equipment properties
        cdReductionEquip *= EQUIP_RESISTANCE_COOLDOWN_SCALE; // Scale down equipment contribution
        double cdReduction = calculateDiminishingReturns(data.getStatLevel(StatType.COOLDOWN_REDUCTION), 0.005) + // 0.5% per level
                            cdReductionEquip;
        cdReduction = Math.min(cdReduction, MAX_COOLDOWN_REDUCTION);
        PlayerStatsData.setCooldownReduction(player, cdReduction);

        // Physical Resistance (diminishing returns, max MAX_RESISTANCE) - balanced
        // Equipment provides lower bonus that stacks on top of levels
        double physResEquip = (getEquipmentStatBonus(player, StatType.PHYSICAL_RESISTANCE) * 0.004) + // Equipment bonus
                              (getPropertyStatBonus(player, StatType.PHYSICAL_RESISTANCE) / 100.0);   // Equipment properties
        physResEquip *= EQUIP_RESISTANCE_COOLDOWN_SCALE; // Scale down equipment contribution
        // Magic Resistance (diminishing returns, max MAX_RESISTANCE) - balanced
        double magicResEquip = (getEquipmentStatBonus(player, StatType.MAGIC_RESISTANCE) * 0.004) +
                               (getPropertyStatBonus(player, StatType.MAGIC_RESISTANCE) / 100.0);
        magicResEquip *= EQUIP_RESISTANCE_COOLDOWN_SCALE; // Scale down equipment contribution

        double physRes = calculateDiminishingReturns(data.getStatLevel(StatType.PHYSICAL_RESISTANCE), 0.005) + // 0.5% per level
                         physResEquip;
        double magicRes = calculateDiminishingReturns(data.getStatLevel(StatType.MAGIC_RESISTANCE), 0.005) +    // 0.5% per level
                          magicResEquip;

        physRes = Math.min(physRes, MAX_RESISTANCE);
        magicRes = Math.min(magicRes, MAX_RESISTANCE);

        PlayerStatsData.setPhysicalResistance(player, physRes);
        PlayerStatsData.setMagicResistance(player, magicRes);

        // Max Summons
        // Equipment slots stack with level slots
        int summonLevel = data.getStatLevel(StatType.MAX_SUMMONS);
        double bonusSlots = summonLevel * 0.05;  // 0.05 summon slot per level
        bonusSlots += getEquipmentSlotBonus(player, StatType.MAX_SUMMONS);
        bonusSlots += getPropertyStatBonus(player, StatType.MAX_SUMMONS);
        // Get base from cache - fallback to current if cache is empty (order-safe)
        int baseSlots = CACHED_BASE_SUMMONS.getOrDefault(player.getUUID(), PlayerStatsData.getMaxSummons(player));
        // Base slots plus whole bonus slots
        int totalSlots = baseSlots + (int) Math.floor(bonusSlots);
        PlayerStatsData.setMaxSummons(player, Math.max(1, totalSlots)); // Ensure minimum 1 summon slot

        // Max Extra Guardians (balanced: +0.05 per level)
        int maxGuardians = (int)(data.getStatLevel(StatType.MAX_GUARDIANS) * 0.05  // 0.05 guardian per level
                + getEquipmentSlotBonus(player, StatType.MAX_GUARDIANS)
                + getPropertyStatBonus(player, StatType.MAX_GUARDIANS));
        PlayerStatsData.setMaxGuardians(player, maxGuardians);

        // Critical Strike Stats (balanced: +0.25% base chance per level) - flat percentages without resonance
        PlayerStatsData.setCritDamage(player, bonusCritDmg);
        PlayerStatsData.setCritChance(player, bonusCritChance);
    }

    private static void applyAttributeModifier(Player player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attributeHolder, ResourceLocation id, double amount, AttributeModifier.Operation operation)
    {
        AttributeInstance instance = player.getAttribute(attributeHolder);
        if (instance != null)
        {
            instance.removeModifier(id);
            if (amount != 0)
            {
                instance.addTransientModifier(new AttributeModifier(id, amount, operation));
            }
        }
    }

    /**
     * Calculate diminishing returns: each level is worth less than the previous
     * Uses geometric series: 1 - (1 - rate)^level
     * @param level Number of levels invested
     * @param baseRate Base rate per level (e.g., 0.005 = 0.5%)
     * @return Total fraction (stops once 99% is reached)
     */
    private static double calculateDiminishingReturns(int level, double baseRate)
    {
        if (level == 0) return 0;
        double total = 0;
        double remaining = 1.0;

        for (int i = 0; i < level; i++)
        {
            double add = remaining * baseRate;
            total += add;
            remaining -= add;

            // Stop once almost nothing remains
            if (remaining <= 0.01)
            {
                break;
            }
        }

        return total;
    }

    /**
     * Remove all stat-based attribute modifiers
     */
    private static void removeStatModifiers(Player player)
    {
        if (player == null) return;

        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null)
        {
            healthAttr.removeModifier(HEALTH_MODIFIER);
        }

        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null)
        {
            damageAttr.removeModifier(DAMAGE_MODIFIER);
            damageAttr.removeModifier(GEAR_DAMAGE_TIER_MODIFIER);
        }

        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null)
        {
            speedAttr.removeModifier(SPEED_MODIFIER);
        }

        AttributeInstance jumpAttr = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (jumpAttr != null)
        {
            jumpAttr.removeModifier(JUMP_MODIFIER);
        }

        AttributeInstance luckAttr = player.getAttribute(Attributes.LUCK);
        if (luckAttr != null)
        {
            luckAttr.removeModifier(LUCK_MODIFIER);
        }

        AttributeInstance armorAttr = player.getAttribute(Attributes.ARMOR);
        if (armorAttr != null)
        {
            armorAttr.removeModifier(ARMOR_MODIFIER);
            armorAttr.removeModifier(GEAR_ARMOR_TIER_MODIFIER);
        }

        AttributeInstance toughnessAttr = player.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (toughnessAttr != null)
        {
            toughnessAttr.removeModifier(GEAR_TOUGHNESS_TIER_MODIFIER);
        }

        AttributeInstance attackSpeedAttr = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeedAttr != null)
        {
            attackSpeedAttr.removeModifier(ATTACK_SPEED_MODIFIER);
        }
    }

    /**
     * Clear cached base stats for a player (call on character change)
     */
    public static void clearCache(Player player)
    {
        if (player == null) return;
        UUID uuid = player.getUUID();
        CACHED_BASE_HEALTH.remove(uuid);
        CACHED_BASE_DAMAGE.remove(uuid);
        CACHED_BASE_SPEED.remove(uuid);
        CACHED_BASE_MANA.remove(uuid);
        CACHED_BASE_SUMMONS.remove(uuid);
    }

    /**
     * Refresh the cached base stats and reapply all stats.
     * Use this after changes to character stats.
     * This will reapply (not double) character base stats and update caches.
     */
    public static void refreshCache(Player player)
    {
        if (player == null) return;
        clearCache(player);
        applyStats(player);
    }

    /**
     * Apply character's base stats.
     * Sets the base attribute values from the character and caches them.
     */
    private static void applyCharacterBaseStats(Player player)
    {
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);

        // Don't apply stats if no character (still in selection screen)
        if (characterId == null || characterId.isEmpty())
        {
            return;
        }

        com.lanletix.sealedsouls.character.Character character = com.lanletix.sealedsouls.character.CharacterRegistry.getCharacter(characterId);
        if (character == null) return;

        UUID uuid = player.getUUID();

        // Get and cache base stats (last applied)
        AttributeInstance healthAttr = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttr != null)
        {
            healthAttr.setBaseValue(character.getHealth());
            CACHED_BASE_HEALTH.put(uuid, (double) character.getHealth());
        }

        AttributeInstance damageAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null)
        {
            damageAttr.setBaseValue(character.getDamage());
            CACHED_BASE_DAMAGE.put(uuid, (double) character.getDamage());
        }

        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null)
        {
            // Currently allowing players to put points into this and since this is a vanilla
            // attribute, just reapplying the found base value stacks on current speed
            // Calculate stat bonuses later down the pipeline
            speedAttr.setBaseValue(0.1); // Default movement speed
            CACHED_BASE_SPEED.put(uuid, 0.1);
        }

        // Cache mana for scaling
        CACHED_BASE_MANA.put(uuid, character.getMana());
        PlayerStatsData.setMaxMana(player, character.getMana());

        // Cache base summon slots for level scaling
        CACHED_BASE_SUMMONS.put(uuid, character.getMaxSummons());
        PlayerStatsData.setMaxSummons(player, character.getMaxSummons());
    }
}
