/*
 * Declares one NeoForge config spec for the mod and exposes a typed handle for each setting. A
 * static initializer defines every value on the shared BUILDER, grouping them into TOML sections
 * with matched push/pop pairs: general, abilityIcons, gear, mobLeveling, playerLeveling, elites,
 * worldEvents, essence, spheres, damageNumbers and ribbonVfx. It then freezes them into SPEC. Code
 * elsewhere reads a setting through its handle's get(). For boolean switches, the on() helper lets
 * features count as enabled until the config file has been loaded.
 */
package com.lanletix.sealedsouls;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration for Sealed Souls mod.
 */
public class Config {
    /**
     * Every setting is defined on this one builder inside the static block, and all of them must
     * be defined before SPEC is built at the end of that block.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Assigned once, at the end of the static block, after all sections are closed. on() asks it
     * whether the config has loaded yet.
     */
    public static final ModConfigSpec SPEC;

    // General settings
    public static final ModConfigSpec.BooleanValue ENABLE_ICONS;
    /**
     * Pixel size, clamped by the spec to 10..50; the default is 24.
     */
    public static final ModConfigSpec.IntValue ICON_SIZE;
    /**
     * Kept as a plain string; the spec only checks that it is a string, not that the texture
     * exists.
     */
    public static final ModConfigSpec.ConfigValue<String> ILLUSION_TEXTURE_PATH;
    /** Автоатака зажатием кнопки (по готовности оружия) вместо кликов. */
    public static final ModConfigSpec.BooleanValue AUTO_ATTACK_HOLD;

    // Character ability icons — их можно раскидать по экрану, не только справа под хотбаром
    public static final ModConfigSpec.DoubleValue CHARACTER_ICONS_SCALE;
    /**
     * Free text rather than an enum, so the spec accepts any string. The names listed in the
     * abilityIcons section comment (DEFAULT, BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT,
     * LEFT_COLUMN, RIGHT_COLUMN) are the intended values.
     */
    public static final ModConfigSpec.ConfigValue<String> CHARACTER_ICONS_ANCHOR;
    /**
     * Both offsets are limited to -1000..1000 pixels, default 0.
     */
    public static final ModConfigSpec.IntValue CHARACTER_ICONS_OFFSET_X;
    public static final ModConfigSpec.IntValue CHARACTER_ICONS_OFFSET_Y;

    // Weapon ability icons (над хотбаром по умолчанию)
    public static final ModConfigSpec.DoubleValue WEAPON_ICONS_SCALE;
    /**
     * Defaults to BOTTOM_CENTER, while the character icons default to DEFAULT, so the two groups
     * start in different places on screen.
     */
    public static final ModConfigSpec.ConfigValue<String> WEAPON_ICONS_ANCHOR;
    public static final ModConfigSpec.IntValue WEAPON_ICONS_OFFSET_X;
    public static final ModConfigSpec.IntValue WEAPON_ICONS_OFFSET_Y;

    /** Всплывающие цифры урона / лечения / щита. */
    public static final ModConfigSpec.BooleanValue DAMAGE_NUMBERS_ENABLED;
    /** true — видны цифры всех рядом (чужие бои тоже), false — только урон по вам и от вас. */
    public static final ModConfigSpec.BooleanValue DAMAGE_NUMBERS_SHOW_ALL;

    /** Качество ленточных VFX. */
    public static final ModConfigSpec.EnumValue<VfxQuality> RIBBON_VFX_QUALITY;

    // Gear rarity/random stats system (armor + melee weapons) — mirrors accessories system
    public static final ModConfigSpec.BooleanValue ENABLE_GEAR_RARITY;
    /** Roll rarity + random stats on freshly crafted gear. */
    public static final ModConfigSpec.BooleanValue GEAR_ROLL_ON_CRAFT;
    /** Roll rarity + random stats on gear that arrives without going through the crafting table. */
    public static final ModConfigSpec.BooleanValue GEAR_ROLL_ON_FOUND;

    // Mob leveling — уровень враждебных мобов следует за уровнем игроков рядом
    public static final ModConfigSpec.BooleanValue ENABLE_MOB_LEVELING;
    /**
     * Block radius, limited to 8..256, default 64.
     */
    public static final ModConfigSpec.IntValue MOB_LEVEL_SCAN_RADIUS;
    /** Минимальный процент, на который моб слабее игроков рядом. */
    public static final ModConfigSpec.IntValue MOB_LEVEL_REDUCTION_MIN_PERCENT;
    /** Максимальный процент, на который моб слабее игроков рядом. */
    public static final ModConfigSpec.IntValue MOB_LEVEL_REDUCTION_MAX_PERCENT;
    /** Каждые N уровней моба из пула редкостей его экипировки отсекается самая низкая. */
    public static final ModConfigSpec.IntValue MOB_LEVEL_GEAR_TIER_EVERY_N_LEVELS;

    /** false — уровней и очков нет вообще: вложенные очки не действуют, окно прокачки не открывается, над игроками не пишется уровень. Сохранённые очки НЕ стираются — включите обратно, и всё вернётся. */
    public static final ModConfigSpec.BooleanValue ENABLE_PLAYER_LEVELING;

    // Elite mobs (префиксы: Огненный, Костяной…)
    public static final ModConfigSpec.BooleanValue ENABLE_ELITES;
    /**
     * A double in 0.0..100.0. The default 6.0 means a 6 in 100 chance for each hostile mob, per
     * the key's comment.
     */
    public static final ModConfigSpec.DoubleValue ELITE_CHANCE_PERCENT;

    // World events — switches here, manual start via command /sealedsouls event start
    public static final ModConfigSpec.BooleanValue EVENT_CRIMSON_MOON;
    public static final ModConfigSpec.BooleanValue EVENT_STARFALL;
    public static final ModConfigSpec.BooleanValue EVENT_HUNT;
    public static final ModConfigSpec.BooleanValue EVENT_MEMORY_FOG;

    // Spawner essence
    public static final ModConfigSpec.BooleanValue ESSENCE_FROM_SPAWNERS;

    // Sphere armor (аксессуары)
    public static final ModConfigSpec.BooleanValue ENABLE_SPHERE_DROPS;

    /**
     * The allowed values for RIBBON_VFX_QUALITY, which is defined with defineEnum. The file value
     * must match one of these three constants; FULL is the default.
     */
    public enum VfxQuality { FULL, REDUCED, OFF }

    static {
        // Opens the general section. Every push here is closed by a pop before the next section
        // starts; a missing pop would nest all later keys inside this section.
        BUILDER.comment("Sealed Souls Configuration")
                .push("general");

        ENABLE_ICONS = BUILDER
                .comment("Enable character icons above players")
                .define("enableIcons", true);

        ICON_SIZE = BUILDER
                .comment("Size of the character icon in pixels")
                .defineInRange("iconSize", 24, 10, 50);

        ILLUSION_TEXTURE_PATH = BUILDER
                .comment("Path to illusion entity texture (e.g., sealedsouls:textures/entity/illusion.png)")
                .define("illusionTexture", "sealedsouls:textures/entity/illusion.png");

        AUTO_ATTACK_HOLD = BUILDER
                .comment("Зажатие кнопки атаки бьёт автоматически по готовности отката оружия, вместо кликов")
                .define("autoAttackHold", false);

        // Closes general so that abilityIcons becomes a top-level section and not a child of it.
        BUILDER.pop();

        // This section comment is the only place the valid anchor names are written down, because
        // both anchor keys are plain strings.
        BUILDER.comment("Расположение и размер иконок способностей. "
                + "Варианты anchor: DEFAULT (правый нижний угол, как было раньше), BOTTOM_CENTER (над хотбаром, чуть выше голода), "
                + "BOTTOM_LEFT (левый нижний угол), BOTTOM_RIGHT (правый нижний угол), "
                + "LEFT_COLUMN (столбиком слева, по центру экрана), RIGHT_COLUMN (столбиком справа, по центру экрана)")
                .push("abilityIcons");

        // Multiplier limited to 0.3..3.0; 1.0 keeps the normal size. The weapon scale uses the
        // same range.
        CHARACTER_ICONS_SCALE = BUILDER
                .comment("Размер иконок способностей ПЕРСОНАЖА. 1.0 — обычный")
                .defineInRange("characterIconsScale", 1.0, 0.3, 3.0);

        CHARACTER_ICONS_ANCHOR = BUILDER
                .comment("Где рисовать иконки способностей ПЕРСОНАЖА")
                .define("characterIconsAnchor", "DEFAULT");

        CHARACTER_ICONS_OFFSET_X = BUILDER
                .comment("Сдвиг иконок персонажа по горизонтали, в пикселях")
                .defineInRange("characterIconsOffsetX", 0, -1000, 1000);

        CHARACTER_ICONS_OFFSET_Y = BUILDER
                .comment("Сдвиг иконок персонажа по вертикали, в пикселях")
                .defineInRange("characterIconsOffsetY", 0, -1000, 1000);

        WEAPON_ICONS_SCALE = BUILDER
                .comment("Размер иконок способностей ОРУЖИЯ. 1.0 — обычный")
                .defineInRange("weaponIconsScale", 1.0, 0.3, 3.0);

        WEAPON_ICONS_ANCHOR = BUILDER
                .comment("Где рисовать иконки способностей ОРУЖИЯ")
                .define("weaponIconsAnchor", "BOTTOM_CENTER");

        WEAPON_ICONS_OFFSET_X = BUILDER
                .comment("Сдвиг иконок оружия по горизонтали, в пикселях")
                .defineInRange("weaponIconsOffsetX", 0, -1000, 1000);

        WEAPON_ICONS_OFFSET_Y = BUILDER
                .comment("Сдвиг иконок оружия по вертикали, в пикселях")
                .defineInRange("weaponIconsOffsetY", 0, -1000, 1000);

        BUILDER.pop();

        // The gear section's three switches work together: enableGearRarity turns the system on,
        // and the two roll flags choose when rolling happens.
        BUILDER.comment("Случайные характеристики (та же система редкости, что и у аксессуаров) для брони и оружия")
                .push("gear");

        ENABLE_GEAR_RARITY = BUILDER
                .comment("Включает систему редкости/случайных характеристик для брони и оружия (мечи, топоры, шлемы и т.д.)")
                .define("enableGearRarity", true);

        // Covers freshly crafted items; rollOnFound covers items that arrive without crafting.
        // Both default to true.
        GEAR_ROLL_ON_CRAFT = BUILDER
                .comment("Определять редкость и характеристики предмета сразу после крафта")
                .define("rollOnCraft", true);

        GEAR_ROLL_ON_FOUND = BUILDER
                .comment("Определять редкость и характеристики сразу, если предмет найден/подобран/выдан (без крафта)")
                .define("rollOnFound", true);

        BUILDER.pop();

        BUILDER.comment("Уровень враждебных мобов растёт вместе с уровнем игроков рядом — сложность подстраивается под прогресс игрока")
                .push("mobLeveling");

        // The four keys after this switch tune how a mob's level is derived from nearby players.
        ENABLE_MOB_LEVELING = BUILDER
                .comment("Включает систему уровня у враждебных мобов (масштабирование сложности под уровень игроков)")
                .define("enableMobLeveling", true);

        MOB_LEVEL_SCAN_RADIUS = BUILDER
                .comment("Радиус (в блоках) поиска ближайших игроков при спавне моба для расчёта уровня области")
                .defineInRange("mobLevelScanRadius", 64, 8, 256);

        // Limited to 0..90, default 20. The spec checks each bound separately and does not compare
        // it with the maximum, whose range is 0..95 with a default of 30.
        MOB_LEVEL_REDUCTION_MIN_PERCENT = BUILDER
                .comment("Минимальный процент, на который уровень моба меньше уровня игроков рядом (напр. 20 = моб как минимум на 20% слабее)")
                .defineInRange("mobLevelReductionMinPercent", 20, 0, 90);

        MOB_LEVEL_REDUCTION_MAX_PERCENT = BUILDER
                .comment("Максимальный процент, на который уровень моба меньше уровня игроков рядом")
                .defineInRange("mobLevelReductionMaxPercent", 30, 0, 95);

        // Limited to 1..1000, default 160. The lower bound of 1 means the step can never be zero.
        MOB_LEVEL_GEAR_TIER_EVERY_N_LEVELS = BUILDER
                .comment("Каждые сколько уровней моба отсекается следующая (снизу) редкость из пула ролла его экипировки — чем выше уровень моба, тем лучше в среднем его броня/оружие")
                .defineInRange("mobLevelGearTierEveryNLevels", 160, 1, 1000);

        BUILDER.pop();

        BUILDER.comment("Уровни игроков: покупка уровней за звёздную эссенцию и очки характеристик")
                .push("playerLeveling");

        // Read through playerLeveling(). Per its comment, turning it off hides leveling but keeps
        // the saved points.
        ENABLE_PLAYER_LEVELING = BUILDER
                .comment("false — уровней и очков нет: вложенные очки не действуют, окно прокачки не открывается, над игроками не пишется уровень. Сохранённые очки НЕ стираются — включите обратно, и всё вернётся")
                .define("enablePlayerLeveling", true);

        BUILDER.pop();

        BUILDER.comment("Элитные мобы (приставки: Огненный, Костяной…)")
                .push("elites");

        ENABLE_ELITES = BUILDER
                .comment("Появляются ли элитные мобы")
                .define("enableElites", true);

        // Read alongside enableElites, which decides whether elites appear at all.
        ELITE_CHANCE_PERCENT = BUILDER
                .comment("Шанс, что враждебный моб станет элитным, %")
                .defineInRange("eliteChancePercent", 6.0, 0.0, 100.0);

        BUILDER.pop();

        // These four switches are independent, and all default to true. Per the section comment,
        // the /sealedsouls event start command can still run an event that is switched off here.
        BUILDER.comment("События мира (можно включить вручную командой /sealedsouls event start, даже если здесь выключены)")
                .push("worldEvents");

        EVENT_CRIMSON_MOON = BUILDER
                .comment("Алая луна")
                .define("crimsonMoon", true);

        EVENT_STARFALL = BUILDER
                .comment("Звездопад душ")
                .define("starfall", true);

        EVENT_HUNT = BUILDER
                .comment("Охота")
                .define("hunt", true);

        EVENT_MEMORY_FOG = BUILDER
                .comment("Туман памяти")
                .define("memoryFog", true);

        BUILDER.pop();

        BUILDER.comment("Звёздная эссенция")
                .push("essence");

        // Defaults to false, unlike most switches in this class, so mobs from spawners give no
        // essence unless this is turned on.
        ESSENCE_FROM_SPAWNERS = BUILDER
                .comment("Дают ли эссенцию мобы из спавнеров (обычных и испытательных)")
                .define("essenceFromSpawners", false);

        BUILDER.pop();

        BUILDER.comment("Сферы (аксессуары)")
                .push("spheres");

        ENABLE_SPHERE_DROPS = BUILDER
                .comment("Падают ли сферы с боссов и элиток")
                .define("enableSphereDrops", true);

        BUILDER.pop();

        BUILDER.comment("Всплывающие цифры урона, лечения и щита")
                .push("damageNumbers");

        DAMAGE_NUMBERS_ENABLED = BUILDER
                .comment("Показывать всплывающие цифры")
                .define("enabled", true);

        // Only matters while enabled is true. It chooses between showing every nearby number and
        // showing only damage dealt to or by the local player.
        DAMAGE_NUMBERS_SHOW_ALL = BUILDER
                .comment("true — все цифры рядом (чужие бои тоже), false — только урон от вас и по вам")
                .define("showAll", true);

        BUILDER.pop();

        BUILDER.comment("Ленточные разрезы и силуэты-остаточные образы")
                .push("ribbonVfx");

        // Per the key's comment, REDUCED drops the glow and uses a lower limit, and OFF disables
        // the effect.
        RIBBON_VFX_QUALITY = BUILDER
                .comment("FULL — всё со свечением, REDUCED — без свечения и с меньшим лимитом, OFF — выключено")
                .defineEnum("quality", VfxQuality.FULL);

        BUILDER.pop();

        // Must stay the last step. Any define placed after this line would not be part of SPEC.
        SPEC = BUILDER.build();
    }

    // True if the spec isn't loaded yet (called before config loads) — so features default to ON.
    public static boolean on(ModConfigSpec.BooleanValue v) {
        // Short-circuits to true while SPEC is unloaded, so a switch reads as on before the file
        // exists. For example, ENABLE_ELITES saved as false still gives true until loading
        // finishes, and false afterwards. Only BooleanValue handles go through this guard; other
        // settings read with get() directly have no such fallback.
        return !SPEC.isLoaded() || v.get();
    }

    /**
     * Shortcut used for the player-leveling switch, with the same pre-load behaviour as on().
     */
    public static boolean playerLeveling() { return on(ENABLE_PLAYER_LEVELING); }
}
