// Stand-in for Minecraft 1.21.1: ItemLore item component (lines of text)
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.StandInComponentNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final int MAX_LINES = 256;

    /**
     * Here styledLines is the same unstyled copy as lines, while vanilla gives each lore line the
     * default lore style.
     */
    public ItemLore(List<Component> lines) { this(List.copyOf(lines), List.copyOf(lines)); }

    public ItemLore withLineAdded(Component line) {
        List<Component> l = new ArrayList<>(lines);
        l.add(line);
        return new ItemLore(l);
    }

    /** Stand-in: NBT form {n: count, "0": line, ...}. */
    public static Tag standInSave(ItemLore lore) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("n", lore.lines.size());
        for (int i = 0; i < lore.lines.size(); i++) tag.put(Integer.toString(i), StandInComponentNbt.save(lore.lines.get(i)));
        return tag;
    }

    public static ItemLore standInLoad(Tag t) {
        if (!(t instanceof CompoundTag tag)) return null;
        List<Component> l = new ArrayList<>();
        int n = tag.getInt("n");
        for (int i = 0; i < n; i++) {
            Component c = StandInComponentNbt.load(tag.get(Integer.toString(i)));
            if (c != null) l.add(c);
        }
        return new ItemLore(l);
    }
}
