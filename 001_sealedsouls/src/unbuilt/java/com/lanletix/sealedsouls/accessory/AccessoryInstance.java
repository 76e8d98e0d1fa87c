/*
 * Holds one rolled accessory: its id, slot group, focus, rarity, upgrade level, main stat base
 * value, and ordered maps of bonus and debuff base values. Every value it reports is a base times
 * a shared upgrade multiplier, so changing the level rescales all stats without re-rolling them.
 * The same data round-trips through NBT (toNbt/fromNbt) for item storage and through a byte buffer
 * (encode/decode) for networking. Each read side must consume fields in exactly the order its
 * write side produced them.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

public class AccessoryInstance {

    /**
     * The bonus is linear rather than compounding: level 5 gives 1 + 5 × 0.03 = 1.15 times every
     * base value.
     */
    public static final double UPGRADE_PERCENT_PER_LEVEL = 0.03;
    /**
     * Scaled by the rarity's essence multiplier and a power of the level in getUpgradeCost.
     */
    public static final long BASE_UPGRADE_COST = 25;

    private final UUID id;
    private final AccessorySlotGroup slotGroup;
    private final AccessoryFocus focus;
    private final Rarity rarity;
    /**
     * The only mutable scalar; setUpgradeLevel clamps it to 0 or more, while the constructor
     * stores whatever it is given, including values from fromNbt and decode.
     */
    private int upgradeLevel;

    private final StatType mainStat;
    private final double mainStatBaseValue;
    /**
     * Values are unscaled bases. LinkedHashMap keeps insertion order, which toNbt, encode and the
     * tooltip all iterate, so stat order survives save, load and sync.
     */
    private final Map<StatType, Double> bonusStats = new LinkedHashMap<>();
    private final Map<StatType, Double> debuffStats = new LinkedHashMap<>();

    public AccessoryInstance(UUID id, AccessorySlotGroup slotGroup, AccessoryFocus focus, Rarity rarity, int upgradeLevel, StatType mainStat, double mainStatBaseValue) {
        this.id = id;
        this.slotGroup = slotGroup;
        this.focus = focus;
        this.rarity = rarity;
        this.upgradeLevel = upgradeLevel;
        this.mainStat = mainStat;
        this.mainStatBaseValue = mainStatBaseValue;
    }

    public UUID getId() {
        return id;
    }

    public AccessorySlotGroup getSlotGroup() {
        return slotGroup;
    }

    public AccessoryFocus getFocus() {
        return focus;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public StatType getMainStat() {
        return mainStat;
    }

    /**
     * Returns the live map, so a caller that edits it changes this instance directly.
     */
    public Map<StatType, Double> getBonusStats() {
        return bonusStats;
    }

    public Map<StatType, Double> getDebuffStats() {
        return debuffStats;
    }

    /**
     * A repeated stat replaces the earlier base but keeps its original position in the map.
     */
    public void addBonusStat(StatType type, double baseValue) {
        bonusStats.put(type, baseValue);
    }

    public void addDebuffStat(StatType type, double baseValue) {
        debuffStats.put(type, baseValue);
    }

    /**
     * A negative level such as -2 is stored as 0.
     */
    public void setUpgradeLevel(int level) {
        this.upgradeLevel = Math.max(0, level);
    }

    /**
     * Level 10 gives 1 + 10 × 0.03 = 1.3.
     */
    private double upgradeMultiplier() {
        return 1.0 + upgradeLevel * UPGRADE_PERCENT_PER_LEVEL;
    }

    public double getMainStatValue() {
        return mainStatBaseValue * upgradeMultiplier();
    }

    /**
     * A stat the accessory lacks yields 0.0 rather than an error, so callers can query any
     * StatType.
     */
    public double getBonusStatValue(StatType type) {
        Double base = bonusStats.get(type);
        if (base == null) return 0.0;
        return base * upgradeMultiplier();
    }

    public double getDebuffStatValue(StatType type) {
        Double base = debuffStats.get(type);
        if (base == null) return 0.0;
        return base * upgradeMultiplier();
    }

    /**
     * The cost is 25 × rarity multiplier × (level + 1)^1.35, rounded to the nearest whole number;
     * with a multiplier of 1.0, level 0 costs 25 and level 1 costs 25 × 2.549 ≈ 63.7, which rounds
     * to 64.
     */
    public long getUpgradeCost() {
        double cost = BASE_UPGRADE_COST * rarity.getEssenceCostMultiplier()
                * Math.pow(1.0 + upgradeLevel, 1.35);
        return Math.round(cost);
    }

    /**
     * A stat can appear in several places and the parts combine: main base 10 with debuff base 4,
     * both at level 0, gives 10 − 4 = 6.
     */
    public double getTotalContribution(StatType type) {
        double value = 0.0;

        if (mainStat == type) {
            value += getMainStatValue();
        }

        if (bonusStats.containsKey(type)) {
            value += getBonusStatValue(type);
        }

        if (debuffStats.containsKey(type)) {
            value -= getDebuffStatValue(type);
        }

        return value;
    }

    /**
     * Enums are stored by name(), so renaming a constant makes older saved stacks fail in fromNbt,
     * because valueOf throws IllegalArgumentException for unknown names.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("SlotGroup", slotGroup.name());
        tag.putString("Focus", focus.name());
        tag.putString("Rarity", rarity.name());
        tag.putInt("UpgradeLevel", upgradeLevel);

        tag.putString("MainStat", mainStat.name());
        tag.putDouble("MainStatBase", mainStatBaseValue);

        tag.put("Bonus", statMapToTag(bonusStats));
        tag.put("Debuff", statMapToTag(debuffStats));
        return tag;
    }

    /**
     * Each entry becomes a compound with Stat and Value keys, and list order follows the map's
     * insertion order.
     */
    private static ListTag statMapToTag(Map<StatType, Double> map) {
        ListTag list = new ListTag();
        for (Map.Entry<StatType, Double> entry : map.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putString("Stat", entry.getKey().name());
            entryTag.putDouble("Value", entry.getValue());
            list.add(entryTag);
        }
        return list;
    }

    /**
     * 10 is the NBT compound tag type; getList returns an empty list when the key is absent or
     * holds another type, which leaves the bonus or debuff map empty.
     */
    public static AccessoryInstance fromNbt(CompoundTag tag) {
        UUID id = tag.getUUID("Id");
        AccessorySlotGroup group = AccessorySlotGroup.valueOf(tag.getString("SlotGroup"));
        AccessoryFocus focus = AccessoryFocus.valueOf(tag.getString("Focus"));
        Rarity rarity = Rarity.valueOf(tag.getString("Rarity"));
        int upgradeLevel = tag.getInt("UpgradeLevel");

        StatType mainStat = StatType.valueOf(tag.getString("MainStat"));
        double mainBase = tag.getDouble("MainStatBase");

        AccessoryInstance instance = new AccessoryInstance(id, group, focus, rarity, upgradeLevel, mainStat, mainBase);

        ListTag bonusList = tag.getList("Bonus", 10);
        for (int i = 0; i < bonusList.size(); i++) {
            CompoundTag entryTag = bonusList.getCompound(i);
            instance.addBonusStat(StatType.valueOf(entryTag.getString("Stat")), entryTag.getDouble("Value"));
        }

        ListTag debuffList = tag.getList("Debuff", 10);
        for (int i = 0; i < debuffList.size(); i++) {
            CompoundTag entryTag = debuffList.getCompound(i);
            instance.addDebuffStat(StatType.valueOf(entryTag.getString("Stat")), entryTag.getDouble("Value"));
        }

        return instance;
    }

    /**
     * The field order here is the wire format that decode reads back; each map is preceded by its
     * entry count.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(id);
        buf.writeUtf(slotGroup.name());
        buf.writeUtf(focus.name());
        buf.writeUtf(rarity.name());
        buf.writeInt(upgradeLevel);
        buf.writeUtf(mainStat.name());
        buf.writeDouble(mainStatBaseValue);

        buf.writeInt(bonusStats.size());
        for (Map.Entry<StatType, Double> entry : bonusStats.entrySet()) {
            buf.writeUtf(entry.getKey().name());
            buf.writeDouble(entry.getValue());
        }

        buf.writeInt(debuffStats.size());
        for (Map.Entry<StatType, Double> entry : debuffStats.entrySet()) {
            buf.writeUtf(entry.getKey().name());
            buf.writeDouble(entry.getValue());
        }
    }

    /**
     * Reads in exactly encode's order, using each count to know how many name/value pairs follow.
     */
    public static AccessoryInstance decode(FriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        AccessorySlotGroup group = AccessorySlotGroup.valueOf(buf.readUtf());
        AccessoryFocus focus = AccessoryFocus.valueOf(buf.readUtf());
        Rarity rarity = Rarity.valueOf(buf.readUtf());
        int upgradeLevel = buf.readInt();

        StatType mainStat = StatType.valueOf(buf.readUtf());
        double mainBase = buf.readDouble();

        AccessoryInstance instance = new AccessoryInstance(id, group, focus, rarity, upgradeLevel, mainStat, mainBase);

        int bonusSize = buf.readInt();
        for (int i = 0; i < bonusSize; i++) {
            instance.addBonusStat(StatType.valueOf(buf.readUtf()), buf.readDouble());
        }

        int debuffSize = buf.readInt();
        for (int i = 0; i < debuffSize; i++) {
            instance.addDebuffStat(StatType.valueOf(buf.readUtf()), buf.readDouble());
        }

        return instance;
    }

    /**
     * The list runs main, then bonus, then debuff stats and is not deduplicated, so a stat in more
     * than one place is listed more than once.
     */
    public List<StatType> allAffectedStats() {
        List<StatType> list = new ArrayList<>();
        list.add(mainStat);
        list.addAll(bonusStats.keySet());
        list.addAll(debuffStats.keySet());
        return list;
    }
}
