// Stand-in for Minecraft 1.21.1: DataComponents (the item component types the mod uses)
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Registers each component type under minecraft:<name>, both in a local name map and in the data
 * component registry. Each value is saved as a compound with one v entry rather than in
 * Minecraft's codec forms.
 */
public class DataComponents {
    /** Stand-in: component types by id, used to read saved stacks back. */
    private static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            d -> d.copyTag(), t -> t instanceof CompoundTag c ? CustomData.of(c) : null);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", DataComponents::intTag, DataComponents::readInt);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", DataComponents::intTag, DataComponents::readInt);
    public static final DataComponentType<Integer> DAMAGE = register("damage", DataComponents::intTag, DataComponents::readInt);
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable",
            u -> boolTag(u.showInTooltip()), t -> { Boolean b = readBool(t); return b == null ? null : new Unbreakable(b); });
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            StandInComponentNbt::save, StandInComponentNbt::load);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            StandInComponentNbt::save, StandInComponentNbt::load);
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore::standInSave, ItemLore::standInLoad);
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            r -> stringTag(r.name()), t -> { String s = readString(t); try { return s == null ? null : Rarity.valueOf(s); } catch (IllegalArgumentException e) { return null; } });
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            ItemEnchantments::standInSave, ItemEnchantments::standInLoad);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments",
            ItemEnchantments::standInSave, ItemEnchantments::standInLoad);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            DataComponents::boolTag, DataComponents::readBool);
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", DataComponents::intTag, DataComponents::readInt);
    /**
     * Attribute modifiers and food always save and load as null here, so they are never written
     * out, while Minecraft persists both.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", v -> null, t -> null);
    public static final DataComponentType<FoodProperties> FOOD = register("food", v -> null, t -> null);

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> save, Function<Tag, T> load) {
        DataComponentType<T> type = DataComponentType.<T>builder().standInName("minecraft:" + name).standInNbt(save, load).build();
        BY_NAME.put("minecraft:" + name, type);
        Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    /** Stand-in: the component type with this id, or null. */
    public static DataComponentType<?> standInByName(String name) {
        return BY_NAME.get(name.contains(":") ? name : "minecraft:" + name);
    }

    // Values are saved as a small compound {v: ...} so only CompoundTag is needed.
    private static Tag intTag(Integer v) { CompoundTag c = new CompoundTag(); c.putInt("v", v); return c; }
    private static Integer readInt(Tag t) { return t instanceof CompoundTag c && c.contains("v") ? c.getInt("v") : null; }
    private static Tag boolTag(Boolean v) { CompoundTag c = new CompoundTag(); c.putBoolean("v", v); return c; }
    private static Boolean readBool(Tag t) { return t instanceof CompoundTag c && c.contains("v") ? c.getBoolean("v") : null; }
    private static Tag stringTag(String v) { CompoundTag c = new CompoundTag(); c.putString("v", v); return c; }
    private static String readString(Tag t) { return t instanceof CompoundTag c && c.contains("v") ? c.getString("v") : null; }
}
