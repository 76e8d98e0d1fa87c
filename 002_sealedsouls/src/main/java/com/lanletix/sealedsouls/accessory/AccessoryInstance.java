/*
 * Holds one accessory's rolled state and turns it into effective stats. Main, bonus and debuff
 * values are kept as base numbers and multiplied by 1 + 0.03 × upgrade level whenever they are
 * read, so raising the level rescales every stat and property without rewriting stored values.
 * getTotalContribution and getPropertyContribution are the read paths for stat totals. The same
 * fields round-trip through NBT for saving and through FriendlyByteBuf for the network, each
 * reader matching its own writer's keys or field order.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Mutable instance of one accessory, tied to an {@link AccessorySlotGroup}.
 */
public class AccessoryInstance {

    /** Per-upgrade-level multiplier applied to every stat value (main + bonus + debuff). */
    public static final double UPGRADE_PERCENT_PER_LEVEL = 0.03;

    /** Base essence cost, scaled by rarity and upgrade level. */
    public static final long BASE_UPGRADE_COST = 25L;

    private final UUID id;
    private final AccessorySlotGroup slotGroup;
    private final Rarity rarity;
    private int upgradeLevel;
    private final StatType mainStat;
    private final double mainStatBaseValue;
    /**
     * Base values before upgrade scaling; insertion order is kept and becomes the order in NBT
     * lists and network packets. Putting the same stat again replaces its value.
     */
    private final Map<StatType, Double> bonusStats = new LinkedHashMap<>();
    /**
     * Debuff base values, subtracted rather than added in getTotalContribution.
     */
    private final Map<StatType, Double> debuffStats = new LinkedHashMap<>();

    /** Item property rolls. */
    private final java.util.Set<com.lanletix.sealedsouls.item.ItemProperty> properties
        = new java.util.LinkedHashSet<>();

    /** On-disk format version for an individually-migrated item. */
    public static final int CURRENT_VERSION = 3;
    /**
     * New instances start at the current version; fromNbt and decode overwrite it with the stored
     * one.
     */
    private int version = CURRENT_VERSION;

    /** Material id (see {@link com.lanletix.sealedsouls.accessory.AccessoryMaterials}). */
    private String material = "orb_wanderer";

    /** Optional unique artifact effect (see {@link com.lanletix.sealedsouls.accessory.ArtifactEffect}). */
    private com.lanletix.sealedsouls.accessory.ArtifactEffect artifactEffect;

    /**
     * Stores the level as given, without the clamp in setUpgradeLevel.
     */
    public AccessoryInstance(UUID id, AccessorySlotGroup slotGroup, Rarity rarity, int upgradeLevel,
                             StatType mainStat, double mainStatBaseValue) {
        this.id = id;
        this.slotGroup = slotGroup;
        this.rarity = rarity;
        this.upgradeLevel = upgradeLevel;
        this.mainStat = mainStat;
        this.mainStatBaseValue = mainStatBaseValue;
    }

    public UUID getId() { return id; }
    public AccessorySlotGroup getSlotGroup() { return slotGroup; }
    public Rarity getRarity() { return rarity; }
    public int getUpgradeLevel() { return upgradeLevel; }
    public StatType getMainStat() { return mainStat; }
    /**
     * These getters return the live maps and set, so callers that modify them change this
     * instance.
     */
    public Map<StatType, Double> getBonusStats() { return bonusStats; }
    public Map<StatType, Double> getDebuffStats() { return debuffStats; }
    public java.util.Set<com.lanletix.sealedsouls.item.ItemProperty> getProperties() { return properties; }

    public int getVersion() { return version; }
    public boolean isLegacy() { return version < CURRENT_VERSION; }
    public String getMaterial() { return material; }
    public void setMaterial(String material) { this.material = material; }
    public com.lanletix.sealedsouls.accessory.ArtifactEffect getArtifactEffect() { return artifactEffect; }
    public void setArtifactEffect(com.lanletix.sealedsouls.accessory.ArtifactEffect e) { this.artifactEffect = e; }

    public int getMaxUpgrade() {
        return AccessoryFactory.maxUpgrade(rarity);
    }

    /**
     * Zero when there is no artifact effect; otherwise the effect's value at this rarity's tier.
     */
    public double getArtifactEffectValue() {
        return artifactEffect == null ? 0.0 : artifactEffect.value(rarity.getTier());
    }

    public void addBonusStat(StatType type, double baseValue) {
        bonusStats.put(type, baseValue);
    }

    public void addDebuffStat(StatType type, double baseValue) {
        debuffStats.put(type, baseValue);
    }

    public void addProperty(com.lanletix.sealedsouls.item.ItemProperty property) {
        properties.add(property);
    }

    public void setUpgradeLevel(int level) {
        // Clamps to zero or above; with maxUpgrade returning Integer.MAX_VALUE only the lower
        // bound has effect.
        this.upgradeLevel = Math.max(0, Math.min(level, getMaxUpgrade()));
    }

    private double upgradeMultiplier() {
        // Level 10 gives 1.3, so a stored 12.0 reads as 15.6.
        return 1.0 + upgradeLevel * UPGRADE_PERCENT_PER_LEVEL;
    }

    public double getMainStatValue() {
        return mainStatBaseValue * upgradeMultiplier();
    }

    public double getBonusStatValue(StatType type) {
        Double base = bonusStats.get(type);
        // A stat with no entry reads as 0 rather than failing on the null.
        if (base == null) return 0;
        return base * upgradeMultiplier();
    }

    public double getDebuffStatValue(StatType type) {
        Double base = debuffStats.get(type);
        if (base == null) return 0;
        return base * upgradeMultiplier();
    }

    public long getUpgradeCost() {
        // Cost is 25 × rarity multiplier × (level + 1)^1.35, rounded: with a multiplier of 1,
        // level 0 costs 25 and level 1 costs 25 × 2.549 ≈ 63.7, so 64.
        double cost = (double) BASE_UPGRADE_COST
            * rarity.getEssenceCostMultiplier()
            * Math.pow(1.0 + upgradeLevel, 1.35);
        return Math.round(cost);
    }

    /**
     * Total contribution of this accessory to a stat (main + bonus − debuff).
     * Properties are NOT included — they're applied separately via
     * {@link #getPropertyContribution}.
     */
    public double getTotalContribution(StatType type) {
        // Example at level 0: a main stat of 10 on this stat and a debuff of 3.05 give 6.95; a
        // stat that is both main and bonus is counted twice.
        double total = 0;
        if (mainStat == type) total += getMainStatValue();
        if (bonusStats.containsKey(type)) total += getBonusStatValue(type);
        if (debuffStats.containsKey(type)) total -= getDebuffStatValue(type);
        return total;
    }

    /** Property bonus to a single stat — scales with this accessory's upgrade level. */
    public double getPropertyContribution(StatType type) {
        double total = 0;
        for (com.lanletix.sealedsouls.item.ItemProperty prop : properties) {
            // Each property's effect map is looked up for this stat; properties without an entry
            // add nothing, and every entry is scaled by the same upgrade multiplier.
            Double baseValue = prop.getEffects().get(type);
            if (baseValue != null) total += baseValue * upgradeMultiplier();
        }
        return total;
    }

    // ─── NBT round-trip ───────────────────────────────────────────────────

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // Enums are stored by name, so renaming a constant makes the valueOf calls in fromNbt fail
        // on saved items.
        tag.putUUID("Id", id);
        tag.putString("SlotGroup", slotGroup.name());
        tag.putString("Rarity", rarity.name());
        tag.putInt("UpgradeLevel", upgradeLevel);
        tag.putString("MainStat", mainStat.name());
        tag.putDouble("MainStatBase", mainStatBaseValue);
        tag.put("Bonus", statMapToTag(bonusStats));
        tag.put("Debuff", statMapToTag(debuffStats));
        tag.put("Properties", propertiesToTag(properties));
        tag.putInt("Version", version);
        tag.putString("Material", material);
        // The ArtifactEffect key is written only when an effect is set.
        if (artifactEffect != null) tag.putString("ArtifactEffect", artifactEffect.name());
        return tag;
    }

    /**
     * Saves properties by enum name; fromNbt also accepts ids.
     */
    private static net.minecraft.nbt.ListTag propertiesToTag(java.util.Set<com.lanletix.sealedsouls.item.ItemProperty> props) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (com.lanletix.sealedsouls.item.ItemProperty prop : props) {
            list.add(net.minecraft.nbt.StringTag.valueOf(prop.name()));
        }
        return list;
    }

    private static net.minecraft.nbt.ListTag statMapToTag(Map<StatType, Double> map) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Map.Entry<StatType, Double> e : map.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Stat", e.getKey().name());
            entry.putDouble("Value", e.getValue());
            list.add(entry);
        }
        return list;
    }

    public static AccessoryInstance fromNbt(CompoundTag tag) {
        UUID id = tag.getUUID("Id");
        AccessorySlotGroup slot = AccessorySlotGroup.fromName(tag.getString("SlotGroup"));
        // Enum.valueOf throws IllegalArgumentException on an unknown name, so one bad rarity or
        // stat name aborts loading the whole accessory.
        Rarity rarity = Rarity.valueOf(tag.getString("Rarity"));
        int level = tag.getInt("UpgradeLevel");
        StatType main = StatType.valueOf(tag.getString("MainStat"));
        double mainBase = tag.getDouble("MainStatBase");
        AccessoryInstance instance = new AccessoryInstance(id, slot, rarity, level, main, mainBase);
        net.minecraft.nbt.ListTag bonus = tag.getList("Bonus", Tag.TAG_COMPOUND);
        // Entries go back through addBonusStat in saved order, so roll order survives a save and
        // load.
        for (int i = 0; i < bonus.size(); i++) {
            CompoundTag entry = bonus.getCompound(i);
            instance.addBonusStat(StatType.valueOf(entry.getString("Stat")), entry.getDouble("Value"));
        }
        net.minecraft.nbt.ListTag debuff = tag.getList("Debuff", Tag.TAG_COMPOUND);
        for (int i = 0; i < debuff.size(); i++) {
            CompoundTag entry = debuff.getCompound(i);
            instance.addDebuffStat(StatType.valueOf(entry.getString("Stat")), entry.getDouble("Value"));
        }
        net.minecraft.nbt.ListTag props = tag.getList("Properties", Tag.TAG_STRING);
        for (int i = 0; i < props.size(); i++) {
            com.lanletix.sealedsouls.item.ItemProperty prop =
                com.lanletix.sealedsouls.item.ItemProperty.byId(props.getString(i).toLowerCase());
            // Fallback to enum-name lookup.
            if (prop == null) {
                try { prop = com.lanletix.sealedsouls.item.ItemProperty.valueOf(props.getString(i)); }
                catch (IllegalArgumentException ignored) {}
            }
            if (prop != null) instance.addProperty(prop);
        }
        // A tag without Version loads as version 1, which isLegacy reports as legacy; a tag
        // without Material keeps the default material.
        instance.version = tag.contains("Version") ? tag.getInt("Version") : 1;
        if (tag.contains("Material")) instance.material = tag.getString("Material");
        // The effect is resolved through ArtifactEffect.byName even when toNbt did not write the
        // key.
        instance.artifactEffect = com.lanletix.sealedsouls.accessory.ArtifactEffect.byName(tag.getString("ArtifactEffect"));
        return instance;
    }

    // ─── Network codec ────────────────────────────────────────────────────

    public void encode(FriendlyByteBuf buf) {
        // Field order here is the wire format and decode reads the same sequence, so adding or
        // reordering a field must change both methods together. Counts are plain ints while the
        // version is a VarInt.
        buf.writeUUID(id);
        buf.writeUtf(slotGroup.name());
        buf.writeUtf(rarity.name());
        buf.writeInt(upgradeLevel);
        buf.writeUtf(mainStat.name());
        buf.writeDouble(mainStatBaseValue);
        buf.writeInt(bonusStats.size());
        for (Map.Entry<StatType, Double> e : bonusStats.entrySet()) {
            buf.writeUtf(e.getKey().name());
            buf.writeDouble(e.getValue());
        }
        buf.writeInt(debuffStats.size());
        for (Map.Entry<StatType, Double> e : debuffStats.entrySet()) {
            buf.writeUtf(e.getKey().name());
            buf.writeDouble(e.getValue());
        }
        buf.writeInt(properties.size());
        for (com.lanletix.sealedsouls.item.ItemProperty prop : properties) {
            buf.writeUtf(prop.name());
        }
        buf.writeVarInt(version);
        buf.writeUtf(material);
        // A missing artifact effect is sent as an empty string, which decode passes to
        // ArtifactEffect.byName.
        buf.writeUtf(artifactEffect == null ? "" : artifactEffect.name());
    }

    public static AccessoryInstance decode(FriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        AccessorySlotGroup slot = AccessorySlotGroup.fromName(buf.readUtf());
        Rarity rarity = Rarity.valueOf(buf.readUtf());
        int level = buf.readInt();
        StatType main = StatType.valueOf(buf.readUtf());
        double mainBase = buf.readDouble();
        AccessoryInstance instance = new AccessoryInstance(id, slot, rarity, level, main, mainBase);
        int bonusSize = buf.readInt();
        for (int i = 0; i < bonusSize; i++) {
            StatType s = StatType.valueOf(buf.readUtf());
            instance.addBonusStat(s, buf.readDouble());
        }
        int debuffSize = buf.readInt();
        for (int i = 0; i < debuffSize; i++) {
            StatType s = StatType.valueOf(buf.readUtf());
            instance.addDebuffStat(s, buf.readDouble());
        }
        int propSize = buf.readInt();
        for (int i = 0; i < propSize; i++) {
            String name = buf.readUtf();
            // Unlike fromNbt, property names must match enum names exactly; valueOf throws on
            // anything else.
            instance.addProperty(com.lanletix.sealedsouls.item.ItemProperty.valueOf(name));
        }
        instance.version = buf.readVarInt();
        instance.material = buf.readUtf();
        instance.artifactEffect = com.lanletix.sealedsouls.accessory.ArtifactEffect.byName(buf.readUtf());
        return instance;
    }

    /** Convenience: stats touched directly by this accessory (main + bonus + debuff keys). */
    public List<StatType> allAffectedStats() {
        // Returns a new list in main, bonus, debuff order; a stat present in more than one place
        // appears more than once.
        List<StatType> stats = new java.util.ArrayList<>();
        stats.add(mainStat);
        stats.addAll(bonusStats.keySet());
        stats.addAll(debuffStats.keySet());
        return stats;
    }
}
