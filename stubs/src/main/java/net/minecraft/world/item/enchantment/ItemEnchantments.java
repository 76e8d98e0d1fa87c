// Stand-in for Minecraft 1.21.1: ItemEnchantments (enchantment holders -> levels, the enchantments component)
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>(), true);

    final Map<Holder<Enchantment>, Integer> enchantments;
    final boolean showInTooltip;

    /**
     * Levels are not checked here, while vanilla throws on a level outside 0 to 255; the given map
     * is kept, not copied.
     */
    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        Integer l = enchantments.get(enchantment);
        // Falls back to any stored holder wrapping the same Enchantment object, so two different
        // holders of one enchantment share a level; vanilla only looks the holder up in its map.
        if (l == null) {
            for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
                if (e.getKey().value() == enchantment.value()) return e.getValue();
            }
            return 0;
        }
        return l;
    }

    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(enchantments.keySet()); }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return Collections.unmodifiableMap(enchantments).entrySet(); }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    public boolean showInTooltip() { return showInTooltip; }

    public ItemEnchantments withTooltip(boolean show) { return new ItemEnchantments(enchantments, show); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.showInTooltip == showInTooltip && e.enchantments.equals(enchantments);
    }

    @Override
    public int hashCode() { return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0); }

    @Override
    public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    /** Stand-in: NBT form {show: bool, levels: {"minecraft:sharpness": 3, ...}} (holders need a registry key). */
    public static Tag standInSave(ItemEnchantments e) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("show", e.showInTooltip);
        CompoundTag levels = new CompoundTag();
        for (Map.Entry<Holder<Enchantment>, Integer> en : e.enchantments.entrySet()) {
            en.getKey().unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), en.getValue()));
        }
        tag.put("levels", levels);
        return tag;
    }

    public static ItemEnchantments standInLoad(Tag t) {
        if (!(t instanceof CompoundTag tag)) return null;
        Registry<Enchantment> registry = BuiltInRegistries.lookup(Registries.ENCHANTMENT);
        Map<Holder<Enchantment>, Integer> map = new LinkedHashMap<>();
        CompoundTag levels = tag.getCompound("levels");
        for (String key : levels.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) continue;
            registry.getHolder(id).ifPresent(h -> map.put(h, levels.getInt(key)));
        }
        return new ItemEnchantments(map, !tag.contains("show") || tag.getBoolean("show"));
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments base) {
            enchantments.putAll(base.enchantments);
            showInTooltip = base.showInTooltip;
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.remove(enchantment); else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) { enchantments.keySet().removeIf(predicate); }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new LinkedHashMap<>(enchantments), showInTooltip); }
    }
}
