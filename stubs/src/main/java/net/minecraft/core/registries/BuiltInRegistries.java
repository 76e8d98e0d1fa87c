// Stand-in for Minecraft 1.21.1: the game's registries (map-backed), plus a lookup by registry key
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    // Must stay first: the registries below add themselves here. Insertion order = registration order.
    private static final Map<ResourceLocation, MapRegistry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = make(Registries.ARMOR_MATERIAL, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        MapRegistry<T> r = new MapRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        ALL.put(key.location(), r);
        return r;
    }

    /** Stand-in: the registry with that key; creates an empty one on first use (modded / data-driven registries). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        MapRegistry<?> r = ALL.get(key.location());
        if (r == null) {
            r = new MapRegistry<>(key, null);
            ALL.put(key.location(), r);
        }
        return (Registry<T>) r;
    }

    /** Stand-in: the registry named by that id, or null. */
    public static synchronized Registry<?> lookup(ResourceLocation registryId) {
        return ALL.get(registryId);
    }

    /** Stand-in: every registry, in registration order. */
    public static synchronized List<Registry<?>> all() {
        return new ArrayList<>(ALL.values());
    }
}
