// Stand-in for Minecraft 1.21.1: Enchantments (keys of the vanilla enchantments)
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection");
    public static final ResourceKey<Enchantment> RESPIRATION = key("respiration");
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = key("aqua_affinity");
    public static final ResourceKey<Enchantment> THORNS = key("thorns");
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = key("depth_strider");
    public static final ResourceKey<Enchantment> FROST_WALKER = key("frost_walker");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    public static final ResourceKey<Enchantment> SOUL_SPEED = key("soul_speed");
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> SMITE = key("smite");
    public static final ResourceKey<Enchantment> BANE_OF_ARTHROPODS = key("bane_of_arthropods");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = key("sweeping_edge");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> FLAME = key("flame");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea");
    public static final ResourceKey<Enchantment> LURE = key("lure");
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty");
    public static final ResourceKey<Enchantment> IMPALING = key("impaling");
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> CHANNELING = key("channeling");
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> PIERCING = key("piercing");
    public static final ResourceKey<Enchantment> DENSITY = key("density");
    public static final ResourceKey<Enchantment> BREACH = key("breach");
    public static final ResourceKey<Enchantment> WIND_BURST = key("wind_burst");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");

    static {
        // The vanilla enchantments live in the (data-driven) enchantment registry from the start.
        standInBootstrap(BuiltInRegistries.lookup(Registries.ENCHANTMENT));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Stand-in: fills an enchantment registry with the vanilla enchantments (whoever builds it calls this once). */
    public static void standInBootstrap(Registry<Enchantment> registry) {
        // Each entry keeps only a name, a max level and a curse flag. The game loads enchantments
        // from data packs into a per-world registry, where each one also carries weights, costs,
        // slots, supported items, exclusive sets and effects, and curses are marked by a tag
        // rather than a flag.
        put(registry, PROTECTION, 4, false);
        put(registry, FIRE_PROTECTION, 4, false);
        put(registry, FEATHER_FALLING, 4, false);
        put(registry, BLAST_PROTECTION, 4, false);
        put(registry, PROJECTILE_PROTECTION, 4, false);
        put(registry, RESPIRATION, 3, false);
        put(registry, AQUA_AFFINITY, 1, false);
        put(registry, THORNS, 3, false);
        put(registry, DEPTH_STRIDER, 3, false);
        put(registry, FROST_WALKER, 2, false);
        put(registry, BINDING_CURSE, 1, true);
        put(registry, SOUL_SPEED, 3, false);
        put(registry, SWIFT_SNEAK, 3, false);
        put(registry, SHARPNESS, 5, false);
        put(registry, SMITE, 5, false);
        put(registry, BANE_OF_ARTHROPODS, 5, false);
        put(registry, KNOCKBACK, 2, false);
        put(registry, FIRE_ASPECT, 2, false);
        put(registry, LOOTING, 3, false);
        put(registry, SWEEPING_EDGE, 3, false);
        put(registry, EFFICIENCY, 5, false);
        put(registry, SILK_TOUCH, 1, false);
        put(registry, UNBREAKING, 3, false);
        put(registry, FORTUNE, 3, false);
        put(registry, POWER, 5, false);
        put(registry, PUNCH, 2, false);
        put(registry, FLAME, 1, false);
        put(registry, INFINITY, 1, false);
        put(registry, LUCK_OF_THE_SEA, 3, false);
        put(registry, LURE, 3, false);
        put(registry, LOYALTY, 3, false);
        put(registry, IMPALING, 5, false);
        put(registry, RIPTIDE, 3, false);
        put(registry, CHANNELING, 1, false);
        put(registry, MULTISHOT, 1, false);
        put(registry, QUICK_CHARGE, 3, false);
        put(registry, PIERCING, 4, false);
        put(registry, DENSITY, 5, false);
        put(registry, BREACH, 4, false);
        put(registry, WIND_BURST, 3, false);
        put(registry, MENDING, 1, false);
        put(registry, VANISHING_CURSE, 1, true);
    }

    private static void put(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel, boolean curse) {
        ResourceLocation id = key.location();
        if (registry.containsKey(id)) return;
        Registry.register(registry, id, new Enchantment(
                Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath()), maxLevel, curse));
    }
}
