package com.lanletix.sealedsouls;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Клиентские настройки: полосы и счётчики на экране, подписи над головами и ощущения
 * (тряска камеры, толчок поля зрения, небо событий).
 *
 * <p>Где рисовать каждую полосу — настраивается сдвигом и масштабом, так что любой
 * может подогнать её под свой интерфейс без правки кода.</p>
 */
public final class ClientConfig {

    // Утилитный класс: храним только состояние, экземпляры не нужны.
    private ClientConfig() {
    }

    /** Построитель спеки — заполняем секция за секцией. */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec SPEC;

    // --- HUD-полосы -------------------------------------------------------
    /**
     * Настройки одной полосы на экране: видна ли вообще, куда сдвинута и как масштабирована.
     */
    public static final class Hud {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.IntValue offsetX;
        public final ModConfigSpec.IntValue offsetY;
        public final ModConfigSpec.DoubleValue scale;

        Hud(String name, String comment) {
            BUILDER.comment(comment).push(name);
            enabled = BUILDER.comment("Показывать").define("enabled", true);
            offsetX = BUILDER.comment("Сдвиг по горизонтали, пиксели (+ вправо)")
                    .defineInRange("offsetX", 0, -2000, 2000);
            offsetY = BUILDER.comment("Сдвиг по вертикали, пиксели (+ вниз)")
                    .defineInRange("offsetY", 0, -2000, 2000);
            scale = BUILDER.comment("Масштаб (1.0 — обычный); растягивается от низа-центра экрана")
                    .defineInRange("scale", 1.0D, 0.3D, 3.0D);
            BUILDER.pop();
        }
    }

    public static final Hud MANA;
    public static final Hud SHIELD;
    public static final Hud HEALTH;

    /** Щит от способностей. */
    public static final Hud ACTIVE_SHIELD;

    /** Счётчик звёздной эссенции. */
    public static final Hud STAR_ESSENCE;

    /** Шкала холода в бою с Изольдой. */
    public static final Hud COLD;

    // --- Подписи над головами ---------------------------------------------
    public static final ModConfigSpec.BooleanValue NAMEPLATE_CHARACTER;
    public static final ModConfigSpec.BooleanValue NAMEPLATE_LEVEL;

    /** Уровень над мобами. */
    public static final ModConfigSpec.BooleanValue MOB_LEVEL_TAGS;

    /**
     * Приставка элитного моба над уровнем. Отдельно от {@link #MOB_LEVEL_TAGS}.
     */
    public static final ModConfigSpec.BooleanValue MOB_ELITE_PREFIX;

    // --- Ощущения ---------------------------------------------------------
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final ModConfigSpec.BooleanValue FOV_KICK;

    /** Небо и туман событий. */
    public static final ModConfigSpec.BooleanValue EVENT_SKY;

    static {
        BUILDER.comment("Полосы и счётчики на экране. Сдвиг и масштаб — у каждой свои.")
                .push("hud");
        MANA = new Hud("mana", "Полоса маны");
        SHIELD = new Hud("shield", "Полоса пассивного щита");
        HEALTH = new Hud("health", "Полоса здоровья мода (выключена — вернётся ванильная полоса сердец)");
        ACTIVE_SHIELD = new Hud("activeShield", "Щит от способностей");
        STAR_ESSENCE = new Hud("starEssence", "Счётчик звёздной эссенции");
        COLD = new Hud("cold", "Шкала холода (бой с Изольдой)");
        BUILDER.pop();

        BUILDER.comment("Подписи над головами").push("nameplates");
        NAMEPLATE_CHARACTER = BUILDER.comment("Имя персонажа над игроками")
                .define("characterName", true);
        NAMEPLATE_LEVEL = BUILDER.comment("Уровень рядом с именем персонажа")
                .define("playerLevel", true);
        MOB_LEVEL_TAGS = BUILDER.comment("Уровень над мобами")
                .define("mobLevel", true);
        MOB_ELITE_PREFIX = BUILDER
                .comment("Приставка элитного моба (Огненный, Костяной…) над уровнем")
                .define("elitePrefix", true);
        BUILDER.pop();

        BUILDER.comment("Ощущения").push("feel");
        CAMERA_SHAKE = BUILDER
                .comment("Сила тряски камеры: 1.0 — обычная, 0 — выключена")
                .defineInRange("cameraShake", 1.0D, 0.0D, 2.0D);
        FOV_KICK = BUILDER.comment("Толчок поля зрения при рывках")
                .define("fovKick", true);
        EVENT_SKY = BUILDER.comment("Небо и туман событий (Алая луна, Туман памяти)")
                .define("eventSky", true);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    public static boolean loaded() {
        return SPEC.isLoaded();
    }

    /** Пока конфиг не загружен, любой флаг считается включённым. */
    public static boolean on(ModConfigSpec.BooleanValue value) {
        return !loaded() || value.get();
    }
}
