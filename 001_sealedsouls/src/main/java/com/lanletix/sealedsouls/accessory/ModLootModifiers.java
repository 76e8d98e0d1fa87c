/*
 * Registers the codecs NeoForge uses to decode global loot modifier JSON into ArtifactLootModifier
 * and AccessoryLootModifier, under the "sealedsouls" namespace. The holders are created when the
 * class loads, but the entries reach the registry only after register(eventBus) attaches the
 * deferred register to the mod event bus, before the registry events fire.
 */
package com.lanletix.sealedsouls.accessory;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Регистрация сериализаторов глобальных лут-модификаторов. */
public class ModLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIER_SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "sealedsouls");

    /**
     * "artifact_loot" is the type id that a loot modifier JSON names to select this codec; the
     * supplier reads CODEC only when registration runs.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<ArtifactLootModifier>> ARTIFACT_LOOT
            = LOOT_MODIFIER_SERIALIZERS.register("artifact_loot", () -> ArtifactLootModifier.CODEC);

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<AccessoryLootModifier>> ACCESSORY_LOOT
            = LOOT_MODIFIER_SERIALIZERS.register("accessory_loot", () -> AccessoryLootModifier.CODEC);

    public static void register(IEventBus eventBus) {
        LOOT_MODIFIER_SERIALIZERS.register(eventBus);
    }
}
