/*
 * Registers a spawn egg for the entity held in ModEntities.ISOLDE under the sealedsouls namespace.
 * register must be given the mod event bus so the deferred register creates its entries, and it
 * also attaches a creative-tab listener that adds no entries.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.entity.ModEntities;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registry for the boss mob.
 */
public final class BossItems {
    private BossItems() {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sealedsouls");

    /**
     * The supplier delays building the egg until the register fires on the bus, after ModEntities
     * has set up its holder.
     */
    public static final DeferredHolder<Item, DeferredSpawnEggItem> ISOLDE_SPAWN_EGG =
        ITEMS.register("isolde_spawn_egg", () -> new DeferredSpawnEggItem(
            ModEntities.ISOLDE,
            0xCFEFFF,   // background base
            0x2F6FD6,   // spots overlay
            new Item.Properties()));

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(BossItems::addToTabs);
    }

    private static void addToTabs(BuildCreativeModeTabContentsEvent event) {
        // No creative tab entries.
    }
}
