/*
 * Registers the mod's custom sound events with NeoForge so other code can fetch them by field.
 * Each field calls registerSound while the class initialises, which queues an entry on the SOUNDS
 * deferred register and keeps the returned Supplier. The real SoundEvent objects are built only
 * when the registry event fires, after register(eventBus) has attached SOUNDS to the mod event
 * bus. Each entry's registry path and the sound's own location use the same string, so the two
 * identifiers always match.
 */
package com.lanletix.sealedsouls;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * ╔═══════════════════════════════════════════════════════════════════╗
 * ║                       MOD SOUNDS REGISTRY                          ║
 * ║                       Custom sound effects                         ║
 * ╚═══════════════════════════════════════════════════════════════════╝
 */
public class ModSounds {

    /**
     * Keyed to the sound-event registry under the mod's namespace. It must stay declared above
     * every registerSound field, because static fields initialise in textual order and
     * registerSound reads SOUNDS; moving it lower would make those calls see null.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, SealedSouls.MOD_ID);

    // ═══════════════════════════════════════════════════════════════════
    // HEAL
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> HEAL_SOUND_1 = registerSound("heal_sound_1");

    // ═══════════════════════════════════════════════════════════════════
    // MOON
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> FULL_MOON = registerSound("full_moon");

    /**
     * Each name here ends up as the path in both the registry key and the sound location, for
     * example "lunar_eclipse" becomes sealedsouls:lunar_eclipse.
     */
    public static final Supplier<SoundEvent> LUNAR_ECLIPSE = registerSound("lunar_eclipse");

    // ═══════════════════════════════════════════════════════════════════
    // ICE
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> ICE_FURY = registerSound("ice_fury");

    /**
     * A Supplier is stored rather than a SoundEvent because the event does not exist yet while
     * static fields are initialised; callers should only call get() after registration has run.
     */
    public static final Supplier<SoundEvent> GLACIER_SHIELD = registerSound("glacier_shield");

    public static final Supplier<SoundEvent> ICE_PRISON = registerSound("ice_prison");

    // ═══════════════════════════════════════════════════════════════════
    // SUMMONS
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> SUMMON_START = registerSound("summon_start");
    /**
     * Names must be unique within SOUNDS, since each one is used as the registry path for its
     * entry.
     */
    public static final Supplier<SoundEvent> SUMMON_FINISH = registerSound("summon_finish");
    public static final Supplier<SoundEvent> SUMMON_SKELETON = registerSound("summon_skeleton");

    public static final Supplier<SoundEvent> EXPLOSION = registerSound("explosion");

    public static final Supplier<SoundEvent> RITUAL = registerSound("ritual");

    public static final Supplier<SoundEvent> LEGION = registerSound("legion");

    // ═══════════════════════════════════════════════════════════════════
    // DREADKNIGHT ABILITIES
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> DREADKNIGHT_STRIKE = registerSound("dreadknight_strike");

    public static final Supplier<SoundEvent> DREADKNIGHT_SHIELD = registerSound("dreadknight_shield");

    public static final Supplier<SoundEvent> DREADKNIGHT_CHAIN = registerSound("dreadknight_chain");

    public static final Supplier<SoundEvent> DREADKNIGHT_ULTIMATE = registerSound("dreadknight_ultimate");

    // ═══════════════════════════════════════════════════════════════════
    // LIFEBLOOM ABILITIES
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> LIFEBLOOM_PULSE = registerSound("lifebloom_pulse");

    public static final Supplier<SoundEvent> LIFEBLOOM_VINES = registerSound("lifebloom_vines");

    public static final Supplier<SoundEvent> LIFEBLOOM_ROOTS = registerSound("lifebloom_roots");

    public static final Supplier<SoundEvent> LIFEBLOOM_BLOOM = registerSound("lifebloom_bloom");

    public static final Supplier<SoundEvent> LIFEBLOOM_TREE = registerSound("lifebloom_tree");

    // ═══════════════════════════════════════════════════════════════════
    // SWARM ABILITIES
    // ═══════════════════════════════════════════════════════════════════

    public static final Supplier<SoundEvent> SWARM_LAUNCH        = registerSound("swarm_launch");
    /**
     * The padded alignment in this group is only layout; these entries register the same way as
     * the ones above.
     */
    public static final Supplier<SoundEvent> SWARM_LOCKON        = registerSound("swarm_lockon");
    public static final Supplier<SoundEvent> SWARM_MINE_ARM      = registerSound("swarm_mine_arm");
    public static final Supplier<SoundEvent> SWARM_EXPLODE       = registerSound("swarm_explode");
    public static final Supplier<SoundEvent> SWARM_MINE_BOOM     = registerSound("swarm_mine_boom");
    public static final Supplier<SoundEvent> SWARM_DRONE_SUMMON  = registerSound("swarm_drone_summon");
    public static final Supplier<SoundEvent> SWARM_SHIELD_BLOCK  = registerSound("swarm_shield_block");

    // ═══════════════════════════════════════════════════════════════════
    // HELPER
    // ═══════════════════════════════════════════════════════════════════

    private static Supplier<SoundEvent> registerSound(String name) {
        // Builds sealedsouls:<name>, the identifier the SoundEvent reports as its location.
        ResourceLocation soundLocation = ResourceLocation.fromNamespaceAndPath(SealedSouls.MOD_ID, name);
        // The lambda is stored, not run now; the deferred register calls it during the sound
        // registry event. createVariableRangeEvent gives a sound whose hearing distance grows with
        // the volume it is played at, not a fixed range.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(soundLocation));
    }

    /**
     * Must be called once with the mod event bus during mod construction, as the SealedSouls
     * constructor does. Without it the queued entries are never created and every Supplier above
     * stays unbound.
     */
    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
