/*
 * Holds the rolled data of one gear stack: role, rarity, a main stat with its value, and ordered
 * maps of bonus and debuff stats. GearFactory fills the maps through the add methods.
 * getTotalContribution folds all three parts into one number per stat. toNbt and fromNbt
 * round-trip the data through a CompoundTag, storing enums by name.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class GearInstance {

    private final GearRole role;
    private final Rarity rarity;
    private final StatType mainStat;
    private final double mainStatBaseValue;
    /**
     * LinkedHashMap keeps insertion order, so the tooltip and the NBT list follow roll order.
     */
    private final Map<StatType, Double> bonusStats = new LinkedHashMap<>();
    private final Map<StatType, Double> debuffStats = new LinkedHashMap<>();

    public GearInstance(GearRole role, Rarity rarity, StatType mainStat, double mainStatBaseValue) {
        this.role = role;
        this.rarity = rarity;
        this.mainStat = mainStat;
        this.mainStatBaseValue = mainStatBaseValue;
    }

    public GearRole getRole() { return role; }
    public Rarity getRarity() { return rarity; }
    public StatType getMainStat() { return mainStat; }
    public double getMainStatValue() { return mainStatBaseValue; }
    /**
     * These getters return the maps themselves, not copies, so changes made by callers alter this
     * instance.
     */
    public Map<StatType, Double> getBonusStats() { return bonusStats; }
    public Map<StatType, Double> getDebuffStats() { return debuffStats; }

    public void addBonusStat(StatType stat, double value) {
        // Adding a stat that is already present replaces its value rather than summing.
        bonusStats.put(stat, value);
    }

    public void addDebuffStat(StatType stat, double value) {
        debuffStats.put(stat, value);
    }

    /**
     * Returns the total gear contribution to a stat (main + bonus - debuff).
     */
    public double getTotalContribution(StatType stat) {
        double total = 0;
        // A stat can count as main, bonus and debuff at once. Example: main 18, bonus 2.5 and
        // debuff 4 give 16.5; a stat in none of them gives 0.
        if (mainStat == stat) total += mainStatBaseValue;
        Double bonus = bonusStats.get(stat);
        if (bonus != null) total += bonus;
        Double debuff = debuffStats.get(stat);
        if (debuff != null) total -= debuff;
        return total;
    }

    // --- NBT Serialization ---

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Enums are saved by name, so renaming a constant makes stacks saved earlier fail in
        // fromNbt.
        tag.putString("Role", role.name());
        tag.putString("Rarity", rarity.name());
        tag.putString("MainStat", mainStat.name());
        tag.putDouble("MainStatBase", mainStatBaseValue);

        tag.put("Bonus", statMapToTag(bonusStats));
        tag.put("Debuff", statMapToTag(debuffStats));

        return tag;
    }

    private static ListTag statMapToTag(Map<StatType, Double> map) {
        ListTag list = new ListTag();
        for (var entry : map.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString("Stat", entry.getKey().name());
            entryTag.putDouble("Value", entry.getValue());
            list.add(entryTag);
        }
        return list;
    }

    public static GearInstance fromNbt(CompoundTag tag) {
        // valueOf throws IllegalArgumentException for any name that no constant matches.
        GearRole role = GearRole.valueOf(tag.getString("Role"));
        Rarity rarity = Rarity.valueOf(tag.getString("Rarity"));
        StatType mainStat = StatType.valueOf(tag.getString("MainStat"));
        double mainBase = tag.getDouble("MainStatBase");

        GearInstance instance = new GearInstance(role, rarity, mainStat, mainBase);

        // 10 is the NBT type id for compound tags, so only a list of compounds is read here.
        ListTag bonusList = tag.getList("Bonus", 10);
        for (int i = 0; i < bonusList.size(); i++) {
            CompoundTag entryTag = bonusList.getCompound(i);
            StatType stat = StatType.valueOf(entryTag.getString("Stat"));
            double value = entryTag.getDouble("Value");
            // Entries are re-added in list order, which restores the original map order.
            instance.addBonusStat(stat, value);
        }

        ListTag debuffList = tag.getList("Debuff", 10);
        for (int i = 0; i < debuffList.size(); i++) {
            CompoundTag entryTag = debuffList.getCompound(i);
            StatType stat = StatType.valueOf(entryTag.getString("Stat"));
            double value = entryTag.getDouble("Value");
            instance.addDebuffStat(stat, value);
        }

        return instance;
    }

}
