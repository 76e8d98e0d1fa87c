// Stand-in for NeoForge 21.1: lets mods change an item stack's attribute modifiers (posted by whoever computes them)
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final ItemAttributeModifiers defaultModifiers;
    private final List<ItemAttributeModifiers.Entry> entries;

    public ItemAttributeModifierEvent(ItemStack stack, ItemAttributeModifiers defaultModifiers) {
        this.stack = stack;
        this.defaultModifiers = defaultModifiers;
        this.entries = new ArrayList<>(defaultModifiers.modifiers());
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public ItemAttributeModifiers getDefaultModifiers() {
        return defaultModifiers;
    }

    public List<ItemAttributeModifiers.Entry> getModifiers() {
        return Collections.unmodifiableList(entries);
    }

    /** Adds the modifier unless one with the same attribute and id is there already. */
    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        for (ItemAttributeModifiers.Entry e : entries) {
            if (e.matches(attribute, modifier.id())) {
                return false;
            }
        }
        entries.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
        return true;
    }

    public void replaceModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        entries.removeIf(e -> e.matches(attribute, modifier.id()));
        entries.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
    }

    public boolean removeModifier(Holder<Attribute> attribute, ResourceLocation id) {
        return entries.removeIf(e -> e.matches(attribute, id));
    }

    public boolean removeIf(java.util.function.Predicate<ItemAttributeModifiers.Entry> filter) {
        return entries.removeIf(filter);
    }

    public void clearModifiers() {
        entries.clear();
    }

    /** The resulting modifiers. */
    public ItemAttributeModifiers build() {
        return new ItemAttributeModifiers(List.copyOf(entries), defaultModifiers.showInTooltip());
    }
}
