/*
 * Registers the mod's sound events through one deferred register, where each static field calls
 * registerSound to queue a variable-range event keyed by the same name under the mod namespace.
 * The register method attaches that queue to the mod event bus, and until the registration event
 * fires none of the suppliers can resolve to an event.
 */
package com.lanletix.sealedsouls;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Регистрация звуков мода SealedSouls.
 * Все события зарегистрированы с переменным диапазоном слышимости.
 */
public class ModSounds {

    /**
     * Must stay above every registerSound field, because static fields initialize in text order
     * and moving it below them would leave it null when registerSound runs.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, SealedSouls.MOD_ID);

    // Heal
    public static final Supplier<SoundEvent> HEAL_SOUND_1 = registerSound("heal_sound_1");

    // Moon
    public static final Supplier<SoundEvent> FULL_MOON     = registerSound("full_moon");
    public static final Supplier<SoundEvent> LUNAR_ECLIPSE = registerSound("lunar_eclipse");

    // Ice
    public static final Supplier<SoundEvent> ICE_FURY      = registerSound("ice_fury");
    public static final Supplier<SoundEvent> GLACIER_SHIELD= registerSound("glacier_shield");
    public static final Supplier<SoundEvent> ICE_PRISON    = registerSound("ice_prison");

    // Summon - базовые
    public static final Supplier<SoundEvent> SUMMON_START   = registerSound("summon_start");
    public static final Supplier<SoundEvent> SUMMON_FINISH  = registerSound("summon_finish");
    public static final Supplier<SoundEvent> SUMMON_SKELETON= registerSound("summon_skeleton");

    // Summon - прочие
    public static final Supplier<SoundEvent> EXPLOSION      = registerSound("explosion");
    public static final Supplier<SoundEvent> RITUAL         = registerSound("ritual");
    public static final Supplier<SoundEvent> LEGION         = registerSound("legion");

    // Dreadknight
    public static final Supplier<SoundEvent> DREADKNIGHT_STRIKE      = registerSound("dreadknight_strike");
    public static final Supplier<SoundEvent> DREADKNIGHT_SHIELD      = registerSound("dreadknight_shield");
    public static final Supplier<SoundEvent> DREADKNIGHT_CHAIN       = registerSound("dreadknight_chain");
    public static final Supplier<SoundEvent> DREADKNIGHT_ULTIMATE    = registerSound("dreadknight_ultimate");

    // Lifebloom
    public static final Supplier<SoundEvent> LIFEBLOOM_PULSE         = registerSound("lifebloom_pulse");
    public static final Supplier<SoundEvent> LIFEBLOOM_VINES         = registerSound("lifebloom_vines");
    public static final Supplier<SoundEvent> LIFEBLOOM_ROOTS         = registerSound("lifebloom_roots");
    public static final Supplier<SoundEvent> LIFEBLOOM_BLOOM         = registerSound("lifebloom_bloom");
    public static final Supplier<SoundEvent> LIFEBLOOM_TREE          = registerSound("lifebloom_tree");


    /**
     * Регистрация звука с переменным диапазоном слышимости (как в vanilla).
     */
    private static Supplier<SoundEvent> registerSound(String name) {
        // The location is built eagerly and captured by the supplier, which constructs the event
        // only when the registry is populated, and registering the same name twice in this
        // register is rejected.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(SealedSouls.MOD_ID, name);
        // Variable range lets the audible distance grow with playback volume, unlike a fixed-range
        // event.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
