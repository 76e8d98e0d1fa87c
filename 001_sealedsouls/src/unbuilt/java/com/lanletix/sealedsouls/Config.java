/*
 * Declares the mod's config spec in two sections, all built in one static initializer: general
 * holds icon display and the illusion texture path, and gear holds rarity rolls for armor and
 * weapons. Each value handle is assigned while its section is pushed, so its key lands under that
 * section. SPEC is built only after every handle exists, and reading a handle's value needs the
 * spec to be registered and loaded elsewhere.
 */
package com.lanletix.sealedsouls;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config
{
    /**
     * Declared before SPEC and the static block so it is already non-null when the block runs,
     * since static initializers run in text order.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec SPEC;

    // Icon display settings
    public static final ModConfigSpec.BooleanValue ENABLE_ICONS;
    public static final ModConfigSpec.IntValue ICON_SIZE;

    // Summon settings
    public static final ModConfigSpec.ConfigValue<String> ILLUSION_TEXTURE_PATH;

    // Gear модификаторы (редкость/статы)
    public static final ModConfigSpec.BooleanValue ENABLE_GEAR_RARITY;
    public static final ModConfigSpec.BooleanValue GEAR_ROLL_ON_CRAFT;
    public static final ModConfigSpec.BooleanValue GEAR_ROLL_ON_FOUND;

    static {
        BUILDER.comment("Sealed Souls Configuration")
                .push("general");

        // Icon settings
        ENABLE_ICONS = BUILDER
                .comment("Enable character icons above players")
                .define("enableIcons", true);

        // Default 24, and defineInRange bounds the value to 10..50 inclusive.
        ICON_SIZE = BUILDER
                .comment("Size of the character icon in pixels")
                .defineInRange("iconSize", 24, 10, 50);

        // Summon settings
        ILLUSION_TEXTURE_PATH = BUILDER
                .comment("Path to illusion entity texture (e.g., sealedsouls:textures/entity/illusion.png)")
                .define("illusionTexture", "sealedsouls:textures/entity/illusion.png");

        BUILDER.pop();

        // === КОНФИГ РЕДКОСТИ БРОНИ/ОРУЖИЯ ===
        BUILDER.comment("Случайные характеристики (та же система редкости, что и у аксессуаров) для брони и оружия").push("gear");

        // Gear keys resolve as gear.enableGearRarity, gear.rollOnCraft and gear.rollOnFound,
        // separate from the general section closed just above.
        ENABLE_GEAR_RARITY = BUILDER
                .comment("Включает систему редкости/случайных характеристик для брони и оружия (мечи, топоры, шлемы и т.д.)")
                .define("enableGearRarity", true);

        GEAR_ROLL_ON_CRAFT = BUILDER
                .comment("Определять редкость и характеристики предмета сразу после крафта")
                .define("rollOnCraft", true);

        GEAR_ROLL_ON_FOUND = BUILDER
                .comment("Определять редкость и характеристики сразу, если предмет найден/подобран/выдан (без крафта)")
                .define("rollOnFound", true);

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

}
