/*
 * Registers one simple particle type, snowflake_1, under the mod's namespace through a deferred
 * register that must be attached to the mod event bus before the type exists.
 */
package com.lanletix.sealedsouls;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, SealedSouls.MOD_ID);

    /**
     * The false argument leaves this particle subject to the client's particle limit.
     */
    public static final Supplier<SimpleParticleType> SNOWFLAKE_1 =
            PARTICLES.register("snowflake_1",
                    () -> new SimpleParticleType(false));

    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
