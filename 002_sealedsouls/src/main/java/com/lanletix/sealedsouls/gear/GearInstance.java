/*
 * Holds one rolled gear piece's data: role, rarity, main stat and its base value, upgrade level,
 * ordered bonus and debuff maps, and a set of properties. The upgrade level scales the main stat,
 * bonuses and property effects through one linear multiplier, while debuffs stay flat. toNbt and
 * fromNbt write and read the same keys, so the two must change together, and the linked
 * collections with list tags keep insertion order across a save and load.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class GearInstance {

    /**
     * Each upgrade level adds 3% of the base values, so level 5 gives a multiplier of 1.15.
     */
    public static final double UPGRADE_PERCENT_PER_LEVEL = 0.03;
    /**
     * Cost of the first upgrade before the rarity multiplier is applied.
     */
    public static final long BASE_UPGRADE_COST = 25L;

    private final GearRole role;
    private final Rarity rarity;
    private final StatType mainStat;
    private final double mainStatBaseValue;
    /**
     * The only mutable scalar; it starts at 0 and setUpgradeLevel clamps it to non-negative
     * values.
     */
    private int upgradeLevel;
    private final Map<StatType, Double> bonusStats = new LinkedHashMap<>();
    private final Map<StatType, Double> debuffStats = new LinkedHashMap<>();
    private final Set<ItemProperty> properties = new LinkedHashSet<>();

    public GearInstance(GearRole role, Rarity rarity, StatType mainStat, double mainStatBaseValue) {
        this.role = role;
        this.rarity = rarity;
        this.mainStat = mainStat;
        this.mainStatBaseValue = mainStatBaseValue;
    }

    public GearRole getRole() { return role; }
    public Rarity getRarity() { return rarity; }
    public StatType getMainStat() { return mainStat; }
    public int getUpgradeLevel() { return upgradeLevel; }
    public void setUpgradeLevel(int level) { this.upgradeLevel = Math.max(0, level); }

    /**
     * Linear +3%-per-level multiplier shared across main, bonus, and property numeric
     * values.
     */
    private double upgradeMultiplier() {
        return 1.0 + upgradeLevel * UPGRADE_PERCENT_PER_LEVEL;
    }

    /**
     * Cost of the next upgrade level: the base cost scaled by the rarity's essence cost
     * multiplier and by (1 + level)^1.35.
     */
    public long getUpgradeCost() {
        double base = BASE_UPGRADE_COST * rarity.getEssenceCostMultiplier();
        double cost = base * Math.pow(1.0 + upgradeLevel, 1.35);
        // With a rarity multiplier of 1, level 0 costs round(25 × 1) = 25 and level 1 costs
        // round(25 × 2^1.35 ≈ 63.7) = 64.
        return Math.round(cost);
    }

    /** The item's main stat value scaled by upgrade level. */
    public double getMainStatValue() {
        return mainStatBaseValue * upgradeMultiplier();
    }
    /**
     * These return the live collections, so a caller that modifies them changes this instance.
     */
    public Map<StatType, Double> getBonusStats() { return bonusStats; }
    public Map<StatType, Double> getDebuffStats() { return debuffStats; }
    public Set<ItemProperty> getProperties() { return properties; }

    /**
     * Putting a stat that is already present replaces its value, and adding a property already in
     * the set has no effect.
     */
    public void addBonusStat(StatType stat, double value) { bonusStats.put(stat, value); }
    public void addDebuffStat(StatType stat, double value) { debuffStats.put(stat, value); }
    public void addProperty(ItemProperty p) { properties.add(p); }
    public void clearProperties() { properties.clear(); }

    /**
     * Total contribution this piece adds to the given stat:
     * — main stat (× upgrade) + bonus stat (× upgrade) − debuff (flat, never scaled).
     *
     * Property effects are tracked separately via {@link #getPropertyContribution(StatType)}.
     */
    public double getTotalContribution(StatType stat) {
        double v = 0;
        // Example: main base 10, bonus 2 and debuff 1 on the same stat at level 5 give 11.5 + 2.3
        // − 1 = 12.8.
        if (mainStat == stat) v += mainStatBaseValue * upgradeMultiplier();
        Double bonus = bonusStats.get(stat);
        if (bonus != null) v += bonus * upgradeMultiplier();
        Double debuff = debuffStats.get(stat);
        if (debuff != null) v -= debuff;
        return v;
    }

    /**
     * Sum of the given stat's effect across all properties, scaled by upgrade level.
     */
    public double getPropertyContribution(StatType stat) {
        double v = 0;
        for (ItemProperty p : properties) {
            Double val = p.getEffects().get(stat);
            // Properties with no effect for this stat add nothing.
            if (val != null) v += val * upgradeMultiplier();
        }
        return v;
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Enums are stored by name, so renaming a role, rarity or stat constant makes older saved
        // tags throw in fromNbt.
        tag.putString("Role", role.name());
        tag.putString("Rarity", rarity.name());
        tag.putString("MainStat", mainStat.name());
        tag.putDouble("MainStatBase", mainStatBaseValue);
        tag.putInt("UpgradeLevel", upgradeLevel);
        tag.put("Bonus", statMapToTag(bonusStats));
        tag.put("Debuff", statMapToTag(debuffStats));
        tag.put("Properties", propertiesToTag(properties));
        return tag;
    }

    private static ListTag statMapToTag(Map<StatType, Double> map) {
        ListTag list = new ListTag();
        for (var e : map.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("Stat", e.getKey().name());
            t.putDouble("Value", e.getValue());
            list.add(t);
        }
        return list;
    }

    private static ListTag propertiesToTag(Set<ItemProperty> properties) {
        ListTag list = new ListTag();
        for (ItemProperty p : properties) list.add(StringTag.valueOf(p.name()));
        return list;
    }

    public static GearInstance fromNbt(CompoundTag tag) {
        GearRole role = GearRole.valueOf(tag.getString("Role"));
        Rarity rarity = Rarity.valueOf(tag.getString("Rarity"));
        StatType mainStat = StatType.valueOf(tag.getString("MainStat"));
        double mainBase = tag.getDouble("MainStatBase");
        GearInstance inst = new GearInstance(role, rarity, mainStat, mainBase);
        // Goes through setUpgradeLevel, so a negative stored level loads as 0.
        inst.setUpgradeLevel(tag.getInt("UpgradeLevel"));

        // Type 10 asks for a list of compound tags, matching what statMapToTag writes.
        ListTag bonus = tag.getList("Bonus", 10);
        for (int i = 0; i < bonus.size(); i++) {
            CompoundTag t = bonus.getCompound(i);
            inst.addBonusStat(StatType.valueOf(t.getString("Stat")), t.getDouble("Value"));
        }
        ListTag debuff = tag.getList("Debuff", 10);
        for (int i = 0; i < debuff.size(); i++) {
            CompoundTag t = debuff.getCompound(i);
            inst.addDebuffStat(StatType.valueOf(t.getString("Stat")), t.getDouble("Value"));
        }
        // Type 8 asks for a list of string tags, matching what propertiesToTag writes.
        ListTag props = tag.getList("Properties", 8);
        for (int i = 0; i < props.size(); i++) {
            // Prefer the lowercase id; fall back to the enum name.
            ItemProperty p = ItemProperty.byId(props.getString(i).toLowerCase());
            // An unrecognized property name is dropped silently and loading continues, unlike the
            // role, rarity and stat names above, whose valueOf throws IllegalArgumentException.
            if (p == null) {
                try { p = ItemProperty.valueOf(props.getString(i)); } catch (IllegalArgumentException ignored) {}
            }
            if (p != null) inst.addProperty(p);
        }
        return inst;
    }
}
